/*
 * Reassembles stream bytes into frames and routes each frame by its transport's type. Two buffers
 * carry state between calls: pending holds bytes not yet consumed, and frame holds a frame whose
 * header is read but whose body is still arriving. The transport is looked up again before every
 * frame, because handling one frame can switch the stream to a secured or muxed transport, and the
 * next frame must be read with that one. Any failure outside a muxed sub-stream goes to onError.
 */
package framing;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

import channel.Stream;
import muxer.MuxedConnection;
import muxer.MuxedTransport;
import net.p2p.ProtocolHandler;
import net.p2p.StreamSession;
import net.p2p.Transport;
import noise.SecureConnection;

/**
 * Feeds one stream's bytes to a ProtocolHandler: the stream's current Transport cuts them into
 * frames (a frame may come in pieces, or several in one piece); a multistream token goes to
 * handleProtocol, any other frame to handleMessage. Secured frames are decrypted first, and
 * each frame they hold is handed on the same way (muxed ones with their mplex stream as the
 * session). The end of the stream goes to init.
 */
public class Handler implements Consumer<Stream.Data> {

    private final ProtocolHandler handler;
    /**
     * Starts empty, and between calls it is always flipped, ready for reading.
     */
    private ByteBuffer pending = ByteBuffer.allocate(0);
    /**
     * Null between frames. Otherwise it is an array-backed buffer of the frame's length, with its
     * position at the bytes filled so far.
     */
    private ByteBuffer frame;

    public Handler(ProtocolHandler handler) {
        this.handler = handler;
    }

    @Override
    public void accept(Stream.Data data) {
        Stream stream = data.stream();
        StreamSession session = handler.getTransport(stream).getSession();
        try {
            // Example: 3 bytes left from the last call plus 5 new ones give an 8-byte buffer, old
            // bytes first, flipped to position 0 and limit 8.
            pending = ByteBuffer.allocate(pending.remaining() + data.bytes().length)
                    .put(pending).put(data.bytes()).flip();
            while (true) {
                Transport transport = handler.getTransport(stream);
                session = transport.getSession();
                if (frame == null) {
                    // The reader moves a duplicate. If the header is incomplete and it throws,
                    // pending keeps its position, and the partial header waits for more bytes.
                    ByteBuffer view = pending.duplicate();
                    try {
                        frame = Transport.createReader(transport).read(view);
                    } catch (RuntimeException incomplete) {
                        // Every RuntimeException from the reader is treated as an incomplete
                        // header and ends this pass until more bytes arrive.
                        break;
                    }
                    pending.position(view.position());
                }
                // Copies as much body as is available. Example: a 10-byte frame already holding 4
                // bytes, with 3 bytes pending, gives a count of 3, and the frame waits for the
                // next call.
                int count = Math.min(frame.remaining(), pending.remaining());
                // This absolute bulk put moves neither position, so both positions are advanced by
                // hand on the next two lines.
                frame.put(frame.position(), pending, pending.position(), count);
                frame.position(frame.position() + count);
                pending.position(pending.position() + count);
                if (frame.hasRemaining()) {
                    break;
                }
                // Clearing frame before dispatch means a failure inside dispatch still leaves the
                // next call reading a fresh header.
                byte[] bytes = frame.array();
                frame = null;
                dispatch(transport, session, bytes);
            }
            // The end of the stream is reported only after every complete frame in this piece has
            // been dispatched. Bytes of an unfinished frame are never delivered.
            if (data.fin()) {
                handler.init(stream);
            }
        } catch (Throwable throwable) {
            // Errors, including those from init, go to onError with the last session fetched. That
            // may belong to a transport switched in by an earlier frame.
            handler.onError(session, throwable);
        }
    }

    private void dispatch(Transport transport, StreamSession session, byte[] bytes)
            throws Exception {
        switch (transport.getType()) {
            // Handshake frames skip the token check and are always passed on as messages.
            case HANDSHAKE:
                handler.handleMessage(session, ByteBuffer.wrap(bytes));
                break;
            case SECURED:
                // Each decrypted inner frame is checked for a multistream token on its own.
                for (ByteBuffer inner : ((SecureConnection) session).decryptFrames(ByteBuffer.wrap(bytes))) {
                    handle(session, inner.array());
                }
                break;
            case MUXED:
                for (Map.Entry<MuxedConnection, byte[]> inner : ((MuxedTransport) transport).receive(bytes)) {
                    try {
                        handle(inner.getKey(), inner.getValue());
                    } catch (Throwable throwable) {
                        // an error of one mplex stream ends that stream only
                        handler.onError(inner.getKey(), throwable);
                    }
                }
                break;
            default:
                // PLAIN frames, and any other type, reach handle as they arrived.
                handle(session, bytes);
        }
    }

    /**
     * A token is "na" or starts with '/', and ends with a newline; no protobuf message starts so.
     */
    private void handle(StreamSession session, byte[] bytes) throws Exception {
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Example: "/ipfs/id/1.0.0\n" is passed on as the protocol /ipfs/id/1.0.0, and "na\n" as
        // na. A frame without the trailing newline is passed on as a message.
        if (text.endsWith("\n") && (text.startsWith("/") || text.equals("na\n"))) {
            handler.handleProtocol(session, text.substring(0, text.length() - 1));
        } else {
            handler.handleMessage(session, ByteBuffer.wrap(bytes));
        }
    }
}
