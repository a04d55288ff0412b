package de.dn.jsd.api.transport;

/** A server that carries HTTP and WebSocket traffic to a {@link TransportHandler}. */
public interface Transport {
    void start(TransportSettings settings, TransportHandler handler) throws Exception;

    /**
     * Once stopped, connections to the bound port are refused.
     */
    void stop();

    /** The port the server listens on; for port 0 the one the OS chose. */
    int boundPort();
}
