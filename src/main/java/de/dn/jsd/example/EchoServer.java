/*
 * Looks up the transport factory named "undertow" through ServiceLoader, builds TransportSettings
 * from system properties and starts the transport with a handler that echoes HTTP requests and
 * WebSocket text. When no such factory is found, main prints a message and exits with status 1;
 * otherwise it starts the transport, registers a shutdown hook that stops it and prints the bound
 * port. The handler keeps no state: every reply is built from the request or message in hand.
 */
package de.dn.jsd.example;

import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.api.transport.Transport;
import de.dn.jsd.api.transport.TransportFactory;
import de.dn.jsd.api.transport.TransportHandler;
import de.dn.jsd.api.transport.TransportSettings;
import de.dn.jsd.api.transport.WsChannel;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Does the framework's part and no more: finds the transport named "undertow", starts it with settings from
 *  system properties and echoes HTTP requests and WebSocket messages. */
public final class EchoServer {
    private static final Logger log = LoggerFactory.getLogger(EchoServer.class);

    public static void main(String[] args) throws Exception {
        // The first provider whose name matches is used; with several matching providers on the
        // class path, ServiceLoader's order decides.
        Optional<TransportFactory> factory = ServiceLoader.load(TransportFactory.class).stream()
            .map(ServiceLoader.Provider::get)
            .filter(f -> f.name().equals("undertow"))
            .findFirst();
        if (factory.isEmpty()) {
            System.err.println("No transport named \"undertow\" on the class path");
            System.exit(1);
        }
        Transport transport = factory.get().create();

        String basePath = System.getProperty("jsd.basePath", "");
        // Integer.getInteger falls back to 8080 when jsd.port is unset or not a number. The
        // WebSocket path defaults to the base path plus "/ws", so a base of "/app" gives
        // "/app/ws". No connection filter and no SSLContext are passed, so TLS comes only from a
        // keystore named in jsd.keystore.
        TransportSettings settings = new TransportSettings(
            Integer.getInteger("jsd.port", 8080),
            System.getProperty("jsd.bind", "localhost"),
            basePath,
            System.getProperty("jsd.wsPath", basePath + "/ws"),
            property("jsd.devServerUrl"),
            null,
            Optional.empty(),
            property("jsd.keystore"),
            property("jsd.keystorePassword"),
            List.of());

        transport.start(settings, new Echo());
        // The hook is registered only after start returned, so a start that throws never registers
        // it.
        Runtime.getRuntime().addShutdownHook(new Thread(transport::stop));
        System.out.println("Listening on port " + transport.boundPort());
    }

    private static Optional<String> property(String name) {
        // An empty property counts as unset, so -Djsd.keystore= leaves the keystore empty and the
        // server speaks plain HTTP.
        return Optional.ofNullable(System.getProperty(name)).filter(v -> !v.isEmpty());
    }

    /** Gives back each request and message. */
    private static final class Echo implements TransportHandler {
        @Override
        public HttpResult handleHttp(HttpRequest request) {
            // The query and cookie maps appear in their toString form, and the body is decoded as
            // UTF-8 whatever its Content-Type says.
            String text = request.method() + " " + request.path() + "\nquery: " + request.query()
                + "\ncookies: " + request.cookies()
                + "\nbody: " + new String(request.body(), StandardCharsets.UTF_8) + "\n";
            return new HttpResult(200, Map.of("Content-Type", "text/plain; charset=UTF-8"), List.of(),
                text.getBytes(StandardCharsets.UTF_8), Optional.empty());
        }

        @Override
        public boolean acceptWebSocket(HttpRequest request) {
            return true;
        }

        @Override
        public void onOpen(WsChannel channel, HttpRequest upgrade) {
            log.info("{} opened from {}", channel.id(), channel.socketAddress());
        }

        @Override
        public void onMessage(WsChannel channel, String text) {
            channel.send(text);
        }

        @Override
        public void onError(WsChannel channel, Throwable error) {
            log.warn("{} failed", channel.id(), error);
        }

        @Override
        public void onClose(WsChannel channel, int code, String reason) {
            log.info("{} closed: {} {}", channel.id(), code, reason);
        }
    }
}
