package muxer;

/**
 * The protocol context a connection handler is handed with a connection.
 */
public interface MuxerHandler {
}
