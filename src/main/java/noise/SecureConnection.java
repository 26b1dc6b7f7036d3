package noise;

import net.p2p.Connection;
import net.p2p.StreamSession;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import channel.Stream;

import utils.ByteUtils;

/**
 * Wraps a stream in the Noise transport ciphers from a finished handshake. write encrypts each
 * message with the send cipher, prefixes a two-byte length and writes it to the stream.
 * decryptFrames decrypts received data with the receive cipher before splitting it into frames.
 * Attributes, id and close pass straight through to the stream.
 */
public class SecureConnection implements StreamSession {

    private final Stream connection;

    private final CipherState sendCipher;
    private final CipherState receiveCipher;


    private SecureConnection(Stream connection,
                             CipherState sendCipher,
                             CipherState receiveCipher) {
        this.connection = connection;
        this.sendCipher = sendCipher;
        this.receiveCipher = receiveCipher;
    }

    /**
     * Each call builds a new session from the factory's stream and cipher objects, so sessions
     * from one factory share those objects.
     */
    public static SecureConnection create(SecuredConnectionFactory factory) {
        return new SecureConnection(factory.getConnection(), factory.getSendCipher(),
                factory.getReceiveCipher());
    }


    private void completeClose(CompletableFuture<StreamSession> future, Stream stream, Throwable throwable) {
        if (throwable != null) {
            future.completeExceptionally(throwable);
        } else {
            future.complete(this);
        }
    }


    private void completeWrite(CompletableFuture<StreamSession> future, Stream stream, Throwable throwable) {
        if (throwable != null) {
            future.completeExceptionally(throwable);
        } else {
            future.complete(this);
        }
    }

    @Override
    public Object getAttribute(String name) {
        return connection.getAttribute(name);
    }

    @Override
    public void setAttribute(String name, Object value) {
        connection.setAttribute(name, value);
    }

    @Override
    public CompletableFuture<StreamSession> write(byte[] msg) {
        CompletableFuture<StreamSession> future = new CompletableFuture<>();
        // Errors from encryption or framing are caught and reported through the returned future
        // rather than thrown. Otherwise the future completes with this session, or with the error,
        // once the stream write finishes.
        try {
            byte[] encMsg = NoiseCodec.prefixLength(NoiseCodec.encrypt(sendCipher, msg));
            connection.write(encMsg).whenComplete(
                    (stream, throwable) -> completeWrite(future, stream, throwable)
            );
        } catch (Throwable throwable) {
            future.completeExceptionally(throwable);
        }

        return future;
    }


    @Override
    public void close() {
        connection.close();
    }

    @Override
    public int getId() {
        return connection.getId();
    }

    @Override
    public CompletableFuture<StreamSession> read() {
        CompletableFuture<StreamSession> future = new CompletableFuture<>();
        connection.close().whenComplete(
                (stream, throwable) -> completeClose(future, stream, throwable)
        );

        return future;
    }

    @Override
    public Connection getConnection() {
        return new app.libp2p.tls.SecureConnection(connection.getConnection());
    }

    @Override
    public boolean isInitiator() {
        // Even stream ids count as initiator: id 4 gives true and id 7 gives false.
        return getId() % 2 == 0;
    }

    public Stream getStream() {
        return connection;
    }

    public CipherState getReceiveCipher() {
        return receiveCipher;
    }

    public CipherState getSendCipher() {
        return sendCipher;
    }

    public List<ByteBuffer> decryptFrames(ByteBuffer msg) throws Exception {
        // Decrypts the backing array of msg as a single ciphertext and passes the plaintext to
        // ByteUtils.splitFrames.
        return ByteUtils.splitFrames(ByteBuffer.wrap(NoiseCodec.decrypt(receiveCipher, msg.array())));
    }
}
