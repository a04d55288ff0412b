/*
 * Wraps one Undertow WebSocket channel, together with an id assigned by UndertowTransport and a
 * slot for per-connection user data.
 */
package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.transport.WsChannel;

import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.io.IOException;

/** An Undertow WebSocket channel as a {@link WsChannel}. */
final class UndertowWsChannel implements WsChannel {
    private final String id;
    private final WebSocketChannel channel;
    /**
     * Volatile because the value may be set on one thread and read on WebSocket threads.
     */
    private volatile Object userData;

    UndertowWsChannel(String id, WebSocketChannel channel) {
        this.id = id;
        this.channel = channel;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public void send(String text) {
        // Sends asynchronously with no completion callback, so send returns before delivery and
        // write failures are not reported to the caller.
        WebSockets.sendText(text, channel, null);
    }

    @Override
    public void close() {
        try {
            // Sends a close frame; an IOException is swallowed, so close never throws.
            channel.sendClose();
        } catch (IOException ignored) {
        }
    }

    @Override
    public boolean isOpen() {
        return channel.isOpen();
    }

    @Override
    public String socketAddress() {
        java.net.InetSocketAddress addr = channel.getSourceAddress();
        // Formats "host:port", or "unknown" when either the address or its host is missing.
        return addr == null || addr.getAddress() == null
            ? "unknown" : addr.getAddress().getHostAddress() + ":" + addr.getPort();
    }

    @Override
    public void setUserData(Object data) {
        this.userData = data;
    }

    @Override
    public Object userData() {
        return userData;
    }
}
