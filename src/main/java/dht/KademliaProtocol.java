/*
 * Serves Kademlia requests on one stream over a RecordStore. start announces the protocol id.
 * After that, each frame is parsed as one Message and answered with exactly one Message, which
 * keeps the request's type value even for types not handled here.
 */
package dht;

import java.nio.ByteBuffer;

import com.google.protobuf.ByteString;

import multiaddr.ContentId;
import multiaddr.PeerKey;
import net.p2p.ProtocolCodec;
import net.p2p.StreamSession;
import utils.ByteUtils;

/**
 * The Kademlia DHT's answering side over the record store. PUT_VALUE stores the record's value
 * (an encoded public key) and echoes the request; GET_VALUE answers the record under the key
 * (a ContentId), or no record; every other type gets an empty message of its type.
 */
public class KademliaProtocol implements ProtocolCodec {

    private final RecordStore store;

    public KademliaProtocol(RecordStore store) {
        this.store = store;
    }

    @Override
    public void processFrame(StreamSession connection, ByteBuffer buffer) throws Exception {
        Message request = Message.parseFrom(buffer);
        // setTypeValue copies the raw number. A type unknown to this code becomes UNRECOGNIZED in
        // the switch, falls to default, and still goes back with its number.
        Message.Builder answer = Message.newBuilder().setTypeValue(request.getTypeValue());
        switch (request.getType()) {
            case PUT_VALUE: {
                byte[] value = request.getRecord().getValue().toByteArray();
                // The request's key is not used. The entry is filed under whatever id the store
                // takes from the PeerKey.
                store.putRecord(PeerKey.fromPublicKey(PeerKey.parsePublicKey(value)));
                // The whole request, record included, is echoed as the reply.
                answer = request.toBuilder();
                break;
            }
            case GET_VALUE: {
                PeerKey found = store.getRecord(new ContentId(request.getKey().toByteArray()));
                answer.setKey(request.getKey());
                // When nothing is stored, the reply carries only the type and the key, with no
                // record field.
                if (found != null) {
                    answer.setRecord(Record.newBuilder().setKey(request.getKey()).setValue(
                            ByteString.copyFrom(PeerKey.encodePublicKey(found.getPublicKey()))));
                }
                break;
            }
            default:
                break;
        }
        connection.write(ByteUtils.encodeMessage(answer.build()));
    }

    @Override
    public void start(StreamSession connection) {
        connection.write(ByteUtils.encodeStrings(getProtocolId()));
    }

    @Override
    public String getProtocolId() {
        return "/ipfs/kad/1.0.0";
    }
}
