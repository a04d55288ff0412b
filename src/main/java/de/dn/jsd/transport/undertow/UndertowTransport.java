/*
 * Runs an Undertow server for the transport-neutral TransportHandler. start builds one root
 * handler that routes each exchange, configures the listeners, starts the server and records the
 * bound port; stop shuts the server down. Ordinary HTTP requests are wrapped as
 * UndertowHttpRequest and answered from the handler's HttpResult. Each accepted WebSocket upgrade
 * gets an UndertowWsChannel, whose receive and close events are forwarded to the handler.
 * boundPort is only meaningful after start returns.
 */
package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.api.transport.Transport;
import de.dn.jsd.api.transport.TransportHandler;
import de.dn.jsd.api.transport.TransportSettings;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.BlockingHandler;
import io.undertow.server.handlers.proxy.LoadBalancingProxyClient;
import io.undertow.server.handlers.proxy.ProxyHandler;
import io.undertow.util.StatusCodes;
import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.CloseMessage;
import io.undertow.websockets.core.WebSocketChannel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnio.Options;

/**
 * The Undertow implementation of {@link Transport}.
 * <ul>
 *   <li><b>Connection filter.</b> If set, a refused connection is closed before any routing.
 *   <li><b>HTTP.</b> A blocking dispatcher: the request is handled on a worker thread by the
 *   {@link TransportHandler}, so the reply can be written synchronously. A streaming result is copied to the
 *   response stream inside the handler. If a dev server URL is set, requests under the dev prefix are proxied to it.
 *   <li><b>TLS.</b> An explicit SSL context wins; else a listener built from the keystore; else plain HTTP.
 *   <li><b>WebSockets.</b> The handshake handler on the configured path, once the {@link TransportHandler} accepted
 *   the upgrade; its callbacks are invoked directly from the WebSocket threads.
 *   <li><b>Extra HTTP listeners.</b> Added with the same handler.
 * </ul>
 */
public final class UndertowTransport implements Transport {
    private static final Logger log = LoggerFactory.getLogger(UndertowTransport.class);

    private static final String DEV_PREFIX = "/jsd/dev/";

    /**
     * Feeds the channel ids "ws1", "ws2", ... across every WebSocket opened by this transport
     * instance.
     */
    private final AtomicLong channelCounter = new AtomicLong();
    private Undertow server;
    private int boundPort;

    @Override
    public void start(TransportSettings settings, TransportHandler handler) throws Exception {
        String basePath = settings.basePath();
        String wsPath = settings.webSocketPath();

        // Built once and reused for every accepted upgrade; per-message deflate lets clients
        // negotiate compressed frames.
        io.undertow.websockets.WebSocketProtocolHandshakeHandler wsHandler =
            Handlers.websocket(callback(settings, handler))
                .addExtension(new io.undertow.websockets.extensions.PerMessageDeflateHandshake());

        // Null when no dev server URL is configured, which the root handler checks before
        // proxying.
        HttpHandler devProxy = settings.devServerUrl().isPresent()
            ? devProxy(settings.devServerUrl().get())
            : null;

        // BlockingHandler moves the exchange off the IO thread, so serveHttp may block on the
        // handler and on stream writes.
        HttpHandler httpHandler = new BlockingHandler(exchange -> serveHttp(exchange, handler, basePath));

        java.util.function.BiPredicate<java.net.InetSocketAddress, java.net.InetSocketAddress> connectionFilter =
            settings.connectionFilter();

        // Routing order matters. The connection filter runs first, then the exact WebSocket path,
        // then the dev prefix, and everything else falls through to the blocking HTTP handler.
        HttpHandler root = exchange -> {
            if (connectionFilter != null && !allowed(connectionFilter, exchange)) {
                exchange.getConnection().close();
                return;
            }
            String path = exchange.getRequestPath();
            // The WebSocket path is compared with the full request path, base path included, and
            // must match exactly.
            if (path.equals(wsPath)) {
                // The upgrade decision is made on a plain HTTP view of the exchange before any
                // handshake happens; a refusal answers 403 with a short text body.
                HttpRequest probe = new UndertowHttpRequest(exchange, basePath);
                if (handler.acceptWebSocket(probe)) {
                    wsHandler.handleRequest(exchange);
                } else {
                    exchange.setStatusCode(StatusCodes.FORBIDDEN);
                    exchange.getResponseSender().send("WebSocket upgrade refused");
                }
                return;
            }
            // With basePath "/app", the dev proxy takes every path starting with "/app/jsd/dev/".
            if (devProxy != null && path.startsWith(basePath + DEV_PREFIX)) {
                devProxy.handleRequest(exchange);
                return;
            }
            httpHandler.handleRequest(exchange);
        };

        // Sets the listen backlog to 1024 connections and enables HTTP/2 on all listeners.
        var builder = Undertow.builder()
            .setSocketOption(Options.BACKLOG, 1024)
            .setServerOption(UndertowOptions.ENABLE_HTTP2, true)
            .setHandler(root);

        // TLS precedence: a ready SSL context wins over a keystore path, and the main listener
        // uses plain HTTP only when neither is set.
        if (settings.sslContext().isPresent()) {
            builder.addHttpsListener(settings.port(), settings.bindAddress(), settings.sslContext().get());
        } else if (settings.tlsKeystorePath().isPresent()) {
            builder.addHttpsListener(settings.port(), settings.bindAddress(),
                sslContext(settings.tlsKeystorePath().get(), settings.tlsKeystorePassword().orElse("")));
        } else {
            builder.addHttpListener(settings.port(), settings.bindAddress());
        }
        // Extra listeners are always plain HTTP, whatever TLS the main listener uses, and they
        // share the same root handler.
        for (var extra : settings.extraHttpListeners()) {
            builder.addHttpListener(extra.getPort(), extra.getHostString());
        }

        server = builder.build();
        server.start();
        // Read after start, so that a requested port of 0 resolves to the real one.
        boundPort = readBoundPort(settings.port());
        log.debug("Undertow started on {}:{} (basePath='{}', ws='{}')",
            settings.bindAddress(), boundPort, basePath, wsPath);
    }

    private static boolean allowed(java.util.function.BiPredicate<java.net.InetSocketAddress, java.net.InetSocketAddress> filter,
                                   HttpServerExchange exchange) {
        try {
            // A filter that throws is treated as a refusal: the error is logged and the connection
            // closed, so an exception never lets a request through.
            return filter.test(exchange.getSourceAddress(), exchange.getDestinationAddress());
        } catch (RuntimeException e) {
            log.warn("Connection filter failed - request refused", e);
            return false;
        }
    }

    /** Reads the port chosen by the server — for {@code port = 0} that is the OS-assigned one. */
    private int readBoundPort(int requested) {
        // Takes the first listener reported with an inet address, falling back to the requested
        // port when none has one.
        for (Undertow.ListenerInfo info : server.getListenerInfo()) {
            if (info.getAddress() instanceof java.net.InetSocketAddress inet) {
                return inet.getPort();
            }
        }
        return requested;
    }

    private WebSocketConnectionCallback callback(TransportSettings settings, TransportHandler handler) {
        return (exchange, channel) -> {
            UndertowWsChannel wrapper = new UndertowWsChannel("ws" + channelCounter.incrementAndGet(), channel);
            // The handshake request is captured per connection, so onOpen can see the upgrade's
            // headers, cookies and query.
            HttpRequest upgrade = new WsHandshakeRequest(exchange, channel, settings.basePath());
            // Ensures onClose fires at most once, whether the peer sends a close frame or the
            // channel closes without one.
            AtomicBoolean closed = new AtomicBoolean();
            // onOpen runs before the receive listener is installed and receives are resumed, so no
            // message reaches the handler for a channel it has not yet seen opened.
            handler.onOpen(wrapper, upgrade);
            channel.getReceiveSetter().set(new AbstractReceiveListener() {
                @Override
                protected void onFullTextMessage(WebSocketChannel c, BufferedTextMessage message) {
                    try {
                        // An exception from onMessage is reported through onError rather than
                        // propagating into Undertow's receive loop.
                        handler.onMessage(wrapper, message.getData());
                    } catch (RuntimeException e) {
                        handler.onError(wrapper, e);
                    }
                }

                @Override
                protected void onError(WebSocketChannel c, Throwable t) {
                    handler.onError(wrapper, t);
                    // After the handler is notified, the listener's default error handling still
                    // runs.
                    super.onError(c, t);
                }

                @Override
                protected void onCloseMessage(CloseMessage msg, WebSocketChannel c) {
                    if (closed.compareAndSet(false, true)) {
                        handler.onClose(wrapper, msg.getCode(), msg.getReason());
                    }
                }
            });
            channel.addCloseTask(c -> {
                if (closed.compareAndSet(false, true)) {
                    // Reached only when no close frame was processed first; 1006 is the WebSocket
                    // code for abnormal closure.
                    handler.onClose(wrapper, 1006, "closed");
                }
            });
            // Receives stay suspended until this point, after all callbacks are in place.
            channel.resumeReceives();
        };
    }

    private void serveHttp(HttpServerExchange exchange, TransportHandler handler, String basePath) {
        HttpRequest request = new UndertowHttpRequest(exchange, basePath);
        HttpResult result = handler.handleHttp(request);

        exchange.setStatusCode(result.status());
        for (Map.Entry<String, String> header : result.headers().entrySet()) {
            // put replaces any header of the same name. Set-Cookie values below are added instead,
            // so each cookie becomes its own header line.
            exchange.getResponseHeaders().put(new io.undertow.util.HttpString(header.getKey()), header.getValue());
        }
        for (String cookie : result.setCookies()) {
            exchange.getResponseHeaders().add(io.undertow.util.Headers.SET_COOKIE, cookie);
        }

        if (result.stream().isPresent()) {
            try (OutputStream out = exchange.getOutputStream()) {
                // The result writes straight to the response stream. An IOException here is only
                // logged at debug level and never reaches the handler.
                result.stream().get().writeTo(out);
            } catch (IOException e) {
                log.debug("Streamed response ended: {}", e.toString());
            }
            return;
        }
        byte[] body = result.body();
        // An empty body ends the exchange with no content; otherwise the bytes are sent in one
        // call.
        if (body.length == 0) {
            exchange.endExchange();
        } else {
            exchange.getResponseSender().send(ByteBuffer.wrap(body));
        }
    }

    /** Development mode: everything under the dev prefix is proxied to the dev server. */
    private HttpHandler devProxy(String devServerUrl) throws Exception {
        // One backend host with up to four connections per IO thread, and each proxied request may
        // take at most 30000 ms. An invalid URL makes start fail with a URISyntaxException.
        LoadBalancingProxyClient client = new LoadBalancingProxyClient()
            .addHost(new URI(devServerUrl))
            .setConnectionsPerThread(4);
        log.info("Development mode: proxying {}* to {}", DEV_PREFIX, devServerUrl);
        return ProxyHandler.builder().setProxyClient(client).setMaxRequestTime(30000).build();
    }

    /** Builds a server-side SSL context from a keystore file of the default keystore type. */
    private static SSLContext sslContext(String keystorePath, String password) {
        try {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = Files.newInputStream(Path.of(keystorePath))) {
                ks.load(in, password.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make the context use the platform
            // defaults. Any failure while loading or initialising is rethrown as JsdException
            // naming the keystore path.
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new JsdException("Could not load the TLS keystore " + keystorePath, e);
        }
    }

    @Override
    public void stop() {
        // Clearing the field makes a second stop a no-op; boundPort keeps its last value.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public int boundPort() {
        return boundPort;
    }
}
