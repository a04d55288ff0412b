package de.dn.jsd.api.transport;

/** The framework's side of a {@link Transport}: it answers HTTP requests and WebSocket events. */
public interface TransportHandler {
    HttpResult handleHttp(HttpRequest request);

    /** Whether the WebSocket upgrade may go ahead; if not, the transport answers 403. */
    boolean acceptWebSocket(HttpRequest request);

    void onOpen(WsChannel channel, HttpRequest upgrade);

    /**
     * Any reply goes back through channel.send.
     */
    void onMessage(WsChannel channel, String text);

    void onError(WsChannel channel, Throwable error);

    /**
     * Called once per connection, with the code the peer sent, such as 4000.
     */
    void onClose(WsChannel channel, int code, String reason);
}
