/*
 * Runs the requesting side of identify over one new stream on an existing connection. A
 * ProtocolHandler made for each call turns stream events into completion of one future. The first
 * message completes it, and a refusal, an error or an early end fails it. Whichever comes first
 * wins, because a CompletableFuture completes only once. The raw message is then turned into a
 * PeerInfo on the given executor.
 */
package identify;

import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executor;

import channel.Stream;
import multiaddr.Multiaddr;
import multiaddr.PeerId;
import net.p2p.Connection;
import net.p2p.PeerInfo;
import net.p2p.ProtocolHandler;
import net.p2p.StreamSession;
import tls.TlsIdentity;
import utils.ByteUtils;

public final class Futures {

    private Futures() {
    }

    /**
     * Asks the connection's peer for its identify message on a new stream; the PeerInfo is made
     * on the executor. The answer to the multistream header is not looked at (a StreamHandler
     * answers it "na"); "na" to the identify token, an error, or the end of the stream before
     * the message fails the future.
     */
    public static CompletableFuture<PeerInfo> identify(Executor executor, Connection connection) {
        CompletableFuture<IdentifyMessage> answer = new CompletableFuture<>();
        ProtocolHandler handler = new ProtocolHandler() {
            // Counts the multistream tokens seen so far. Only a na after the first token means
            // identify was refused.
            private int tokens;

            @Override
            public void handleMessage(StreamSession session, ByteBuffer data) throws Exception {
                answer.complete(IdentifyMessage.parseFrom(data));
                // The stream is closed as soon as the one message arrives. Its later end then
                // finds the future already done and changes nothing.
                session.close();
            }

            @Override
            public void handleProtocol(StreamSession session, String protocol) {
                tokens++;
                // Example: "/multistream/1.0.0" then "na" give counts 1 and 2, so the second token
                // fails the request, while a lone first na is ignored.
                if (tokens > 1 && protocol.equals("na")) {
                    onError(session, new ProtocolException("identify not supported"));
                }
            }

            @Override
            public void init(Stream stream) {
                // Runs at the end of the stream. If a message already arrived, this call has no
                // effect.
                answer.completeExceptionally(new ConnectException("no identify message"));
            }

            @Override
            public void onError(StreamSession session, Throwable throwable) {
                answer.completeExceptionally(throwable);
                session.close();
            }
        };
        // Both tokens go out in one write right after the stream opens. A failure to open the
        // stream or to write fails the answer too.
        connection.newStream(handler)
                .thenCompose(session -> session.write(
                        ByteUtils.encodeStrings("/multistream/1.0.0", "/ipfs/id/1.0.0")))
                .exceptionally(throwable -> {
                    answer.completeExceptionally(throwable);
                    return null;
                });
        // A failure inside toPeerInfo fails only the returned future; answer itself still holds
        // the parsed message.
        return answer.thenApplyAsync(Futures::toPeerInfo, executor);
    }

    private static PeerInfo toPeerInfo(IdentifyMessage message) {
        PeerId peerId = TlsIdentity.peerIdOf(message.getPublicKey().toByteArray());
        // A message with no usable public key fails here with NullPointerException.
        Objects.requireNonNull(peerId, "no public key");
        try {
            // The observed and listen addresses are all tied to the peer id taken from the
            // message's key.
            Multiaddr observed = Multiaddr.parseBuffer(peerId,
                    message.getObservedAddr().asReadOnlyByteBuffer());
            return new PeerInfo(peerId, message.getAgentVersion(), message.getProtocolVersion(),
                    Multiaddr.parseAll(peerId, message.getListenAddrsList()),
                    message.getProtocolsList(), observed);
        } catch (UnknownHostException exception) {
            // UnknownHostException is checked, so it is wrapped to leave the function. The
            // returned future then fails with it as the cause.
            throw new CompletionException(exception);
        }
    }
}
