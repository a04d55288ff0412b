package de.dn.jsd.api.transport;

/** An open WebSocket connection, as the transport hands it to the framework. */
public interface WsChannel {
    String id();

    void send(String text);

    void close();

    boolean isOpen();

    /** The peer's "host:port". */
    String socketAddress();

    /**
     * A slot for the framework's own per-connection state.
     */
    void setUserData(Object data);

    Object userData();
}
