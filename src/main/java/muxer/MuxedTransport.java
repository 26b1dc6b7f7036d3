/*
 * Multiplexes mplex streams over one Noise-secured stream. open and the MuxedConnection methods go
 * through send, which frames, encrypts and writes under a lock. receive takes each incoming Noise
 * frame, decrypts it and hands back payloads tagged with their stream. Both directions share the
 * streams map, where an id opened here and the same id opened by the peer stay apart.
 */
package muxer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import channel.Stream;
import net.p2p.StreamSession;
import net.p2p.Transport;
import noise.CipherState;
import noise.NoiseCodec;
import noise.SecureConnection;
import noise.SecuredConnectionFactory;
import utils.ByteUtils;

/**
 * mplex (/mplex/6.7.0) over a secured stream: each Noise frame holds mplex frames (a varint
 * header of stream id and flag, a varint length, the data), and each mplex stream is a
 * MuxedConnection whose data holds its own varint-length-prefixed frames.
 */
public class MuxedTransport implements Transport {

    /**
     * mplex flags, held in the low three bits of a frame header.
     */
    static final int NEW_STREAM = 0;
    static final int MESSAGE_RECEIVER = 1;
    static final int MESSAGE_INITIATOR = 2;
    static final int CLOSE_RECEIVER = 3;
    static final int CLOSE_INITIATOR = 4;

    private final Stream stream;
    private final CipherState sendCipher;
    private final CipherState receiveCipher;
    private final Map<Long, MuxedConnection> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger();

    public MuxedTransport(Stream stream, CipherState sendCipher, CipherState receiveCipher) {
        this.stream = stream;
        this.sendCipher = sendCipher;
        this.receiveCipher = receiveCipher;
    }

    @Override
    public StreamSession getSession() {
        return SecureConnection.create(new SecuredConnectionFactory(stream, sendCipher, receiveCipher));
    }

    @Override
    public TransportType getType() {
        return TransportType.MUXED;
    }

    Stream getStream() {
        return stream;
    }

    /**
     * Both sides count ids from 0, so the side is part of the key: id 3 opened here is 7, and id 3
     * opened by the peer is 6.
     */
    private static long key(long id, boolean initiator) {
        return id * 2 + (initiator ? 1 : 0);
    }

    MuxedConnection open() {
        MuxedConnection connection = new MuxedConnection(this, nextId.getAndIncrement(), true);
        streams.put(key(connection.getId(), true), connection);
        // The NEW_STREAM data is the id as decimal text, for example "0" for the first stream.
        send(connection.getId(), NEW_STREAM, Integer.toString(connection.getId()).getBytes());
        return connection;
    }

    /**
     * Encrypts and writes one mplex frame; one at a time, as the cipher's nonce counts them.
     */
    synchronized void send(long id, int flag, byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: id 5 with MESSAGE_INITIATOR gives header 5 << 3 | 2 = 42.
        ByteUtils.writeVarint(out, (id << 3) | flag);
        ByteUtils.writeVarint(out, data.length);
        out.writeBytes(data);
        try {
            // Encryption and the length prefix wrap the whole mplex frame; any failure is rethrown
            // as IllegalStateException.
            stream.write(NoiseCodec.prefixLength(NoiseCodec.encrypt(sendCipher, out.toByteArray())));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Decrypts one Noise frame and returns the frames it carries for each mplex stream; a new
     * stream of the other side is opened on the way.
     */
    public List<Map.Entry<MuxedConnection, byte[]>> receive(byte[] frame) throws Exception {
        List<Map.Entry<MuxedConnection, byte[]>> frames = new ArrayList<>();
        // The receive cipher advances with each call, so frames must be passed in the order they
        // arrived.
        ByteBuffer buffer = ByteBuffer.wrap(NoiseCodec.decrypt(receiveCipher, frame));
        while (buffer.hasRemaining()) {
            long header = ByteUtils.readVarint(buffer);
            byte[] data = new byte[ByteUtils.readPlainLength(buffer)];
            buffer.get(data);
            // Header 42 splits back into id 5 and flag 2.
            long id = header >>> 3;
            int flag = (int) (header & 7);
            // the sender's flag tells whose stream it is: MESSAGE_INITIATOR comes from its opener
            boolean ours = flag == MESSAGE_RECEIVER || flag == CLOSE_RECEIVER;
            if (flag == NEW_STREAM) {
                // The NEW_STREAM data is ignored; the stream is filed under the peer's side by its
                // id.
                streams.put(key(id, false), new MuxedConnection(this, (int) id, false));
            } else if (flag == MESSAGE_RECEIVER || flag == MESSAGE_INITIATOR) {
                MuxedConnection connection = streams.get(key(id, ours));
                // Data for an unknown stream is dropped. CLOSE flags and flags 5 to 7 yield
                // nothing and leave the map as it is.
                if (connection != null) {
                    // One mplex message may hold several length-prefixed inner frames, and each is
                    // returned as its own entry.
                    for (ByteBuffer inner : ByteUtils.splitFrames(ByteBuffer.wrap(data))) {
                        frames.add(new AbstractMap.SimpleEntry<>(connection, inner.array()));
                    }
                }
            }
        }
        return frames;
    }
}
