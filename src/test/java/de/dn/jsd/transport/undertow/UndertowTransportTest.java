package de.dn.jsd.transport.undertow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.api.transport.Transport;
import de.dn.jsd.api.transport.TransportFactory;
import de.dn.jsd.api.transport.TransportHandler;
import de.dn.jsd.api.transport.TransportSettings;
import de.dn.jsd.api.transport.WsChannel;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.Function;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the transport as the framework does, found by name, on loopback port 0, and drives it over the wire. */
class UndertowTransportTest {
    /**
     * Holds each transport that start created, including ones whose start threw, so stopAll
     * reaches them even when an assertion fails partway through a test.
     */
    private final List<Transport> started = new ArrayList<>();
    /**
     * One handler serves every transport in a test, so its queues gather traffic from all
     * listeners and transports alike.
     */
    private final Recorder handler = new Recorder();
    /** HTTP/1.1, as browsers speak plain http: on an h2c upgrade Undertow answers a refused connection with 500. */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    @AfterEach
    void stopAll() {
        started.forEach(Transport::stop);
    }

    @Test
    void foundByNameAnswersOnItsBoundPortUntilStopped() throws Exception {
        Transport transport = start(settings("", Optional.empty(), null, Optional.empty(), Optional.empty(), List.of()));
        assertTrue(transport.boundPort() > 0);
        assertEquals("ok", get("http://127.0.0.1:" + transport.boundPort() + "/").body());

        transport.stop();
        // Once stopped, the port no longer accepts connections, so the client fails with an
        // IOException instead of getting a response.
        assertThrows(IOException.class, () -> get("http://127.0.0.1:" + transport.boundPort() + "/"));
    }

    @Test
    void requestReachesTheHandlerAndItsResultComesBack() throws Exception {
        int port = startPlain("/app");
        // Set before the request goes out, because the server thread reads the reply function
        // while it handles the request.
        handler.reply = r -> new HttpResult(201, Map.of("X-Reply", "r"), List.of("s=1; Path=/"),
            "made".getBytes(StandardCharsets.UTF_8), Optional.empty());
        HttpResponse<String> response = client.send(java.net.http.HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + port + "/app/hi?x=1&x=2"))
            .header("Cookie", "a=b").header("X-Test", "v").POST(BodyPublishers.ofString("hello")).build(),
            BodyHandlers.ofString());

        // Waits at most five seconds; if nothing arrives, poll returns null and the next assertion
        // fails.
        HttpRequest seen = handler.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("POST", seen.method());
        // The base path "/app" is stripped, so "/app/hi" reaches the handler as "/hi".
        assertEquals("/hi", seen.path());
        assertEquals(List.of("1", "2"), seen.query().get("x"));
        // The name is given in mixed case and must still find the header sent as "X-Test".
        assertEquals(Optional.of("v"), seen.header("x-TEST"));
        assertEquals(Map.of("a", "b"), seen.cookies());
        assertEquals("hello", new String(seen.body(), StandardCharsets.UTF_8));
        assertTrue(seen.socketAddress().startsWith("127.0.0.1:"));
        assertEquals(201, response.statusCode());
        // The JDK client looks up response headers regardless of case, so "x-reply" finds the
        // "X-Reply" header the handler set.
        assertEquals(Optional.of("r"), response.headers().firstValue("x-reply"));
        assertEquals(Optional.of("s=1; Path=/"), response.headers().firstValue("set-cookie"));
        assertEquals("made", response.body());

        // An empty byte array with no stream must still give a complete 200 response with an empty
        // body.
        handler.reply = r -> new HttpResult(200, Map.of(), List.of(), new byte[0], Optional.empty());
        HttpResponse<String> empty = get("http://127.0.0.1:" + port + "/app/empty");
        assertEquals(200, empty.statusCode());
        assertEquals("", empty.body());
    }

    @Test
    void streamingResultArrivesWhole() throws Exception {
        int port = startPlain("");
        // The byte array is empty and the stream supplies the body; its three chunks are flushed
        // one by one, and the client has to receive them joined as "one two three".
        handler.reply = r -> new HttpResult(200, Map.of(), List.of(), new byte[0], Optional.of(out -> {
            for (String chunk : List.of("one ", "two ", "three")) {
                out.write(chunk.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }));
        assertEquals("one two three", get("http://127.0.0.1:" + port + "/stream").body());
    }

    @Test
    void webSocketUpgradeMessagesAndClose() throws Exception {
        int port = startPlain("/app");
        // "/app/ws" equals the webSocketPath that settings builds for base path "/app".
        URI uri = URI.create("ws://127.0.0.1:" + port + "/app/ws?room=7");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket.Listener listener = new WebSocket.Listener() {
            @Override
            public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                received.add(data.toString());
                // Asks for the next message; without it, the client stops delivering text after
                // the first frame.
                ws.request(1);
                return null;
            }
        };

        handler.acceptWebSocket = false;
        ExecutionException refused = assertThrows(ExecutionException.class,
            () -> client.newWebSocketBuilder().buildAsync(uri, listener).get(5, TimeUnit.SECONDS));
        // A refused upgrade fails the build future, and its cause carries the server's 403
        // response.
        assertEquals(403, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode());

        handler.acceptWebSocket = true;
        WebSocket ws = client.newWebSocketBuilder().header("Cookie", "s=1").buildAsync(uri, listener)
            .get(5, TimeUnit.SECONDS);
        // Recorder.onOpen queues the upgrade request, which shows the stripped path, the query
        // string and the cookie sent with the handshake.
        HttpRequest upgrade = handler.requests.poll(5, TimeUnit.SECONDS);
        assertEquals("/ws", upgrade.path());
        assertEquals(Optional.of("7"), upgrade.queryValue("room"));
        assertEquals(Map.of("s", "1"), upgrade.cookies());
        assertEquals("open", handler.events.poll(5, TimeUnit.SECONDS));

        ws.sendText("hi", true).get(5, TimeUnit.SECONDS);
        assertEquals("message hi", handler.events.poll(5, TimeUnit.SECONDS));
        assertEquals("echo hi", received.poll(5, TimeUnit.SECONDS));

        // Closing with code 4000 must reach onClose with that code.
        ws.sendClose(4000, "bye").get(5, TimeUnit.SECONDS);
        assertEquals("close 4000", handler.events.poll(5, TimeUnit.SECONDS));
        // Waits one more second to confirm that no second close or error event follows.
        assertNull(handler.events.poll(1, TimeUnit.SECONDS), "onClose once");
    }

    @Test
    void connectionFilterRefusesBeforeAnyRouting() throws Exception {
        // One filter refuses the connection and the other throws. Both must keep the connection
        // from being served, so the client sees an IOException.
        List<BiPredicate<InetSocketAddress, InetSocketAddress>> filters = List.of(
            (source, destination) -> false,
            (source, destination) -> { throw new IllegalStateException("filter broke"); });
        for (var filter : filters) {
            Transport transport = start(settings("", Optional.empty(), filter, Optional.empty(), Optional.empty(),
                List.of()));
            assertThrows(IOException.class, () -> get("http://127.0.0.1:" + transport.boundPort() + "/"));
        }
        // No request reached the handler, so neither filter let routing begin.
        assertTrue(handler.requests.isEmpty());
    }

    @Test
    void devModeProxiesTheDevPrefixToTheDevServer() throws Exception {
        // Port 0 lets the OS pick a free port, and the server answers with "dev " plus the path it
        // received.
        HttpServer dev = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dev.createContext("/", exchange -> {
            byte[] reply = ("dev " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        dev.start();
        try {
            int port = start(settings("/app", Optional.of("http://127.0.0.1:" + dev.getAddress().getPort()), null,
                Optional.empty(), Optional.empty(), List.of())).boundPort();
            // A path under the base path plus "/jsd/dev/" is forwarded with its full path, base
            // path included.
            assertEquals("dev /app/jsd/dev/main.js", get("http://127.0.0.1:" + port + "/app/jsd/dev/main.js").body());
            // "/jsd/other" is outside the dev prefix, so it reaches the Recorder and gets the
            // default "ok".
            assertEquals("ok", get("http://127.0.0.1:" + port + "/app/jsd/other").body());
        } finally {
            dev.stop(0);
        }
    }

    @Test
    void tlsFromAKeystoreOrAnExplicitContext(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("server.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
            "-genkeypair", "-alias", "jsd", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1",
            "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "secret", "-keypass", "secret")
            .inheritIO().start();
        assertEquals(0, keytool.waitFor());
        SSLContext context = context(keystore);
        // The client trusts the certificate through the same keystore, so the self-signed server
        // certificate is accepted.
        HttpClient tlsClient = HttpClient.newBuilder().sslContext(context).build();

        int port = start(settings("", Optional.empty(), null, Optional.empty(), Optional.of(keystore.toString()),
            List.of())).boundPort();
        assertEquals("ok", get(tlsClient, "https://127.0.0.1:" + port + "/").body());
        // The request that arrived over TLS must report secure() as true.
        assertTrue(handler.requests.poll(5, TimeUnit.SECONDS).secure());

        // This path does not exist; with an explicit SSLContext present it must be ignored, and
        // the second server still serves TLS.
        Optional<String> missing = Optional.of(dir.resolve("missing.p12").toString());
        int explicit = start(settings("", Optional.empty(), null, Optional.of(context), missing, List.of())).boundPort();
        assertEquals("ok", get(tlsClient, "https://127.0.0.1:" + explicit + "/").body());

        // With no SSLContext, the missing keystore has to make start throw JsdException. The
        // transport is already in the started list, so stopAll still stops it.
        assertThrows(JsdException.class,
            () -> start(settings("", Optional.empty(), null, Optional.empty(), missing, List.of())));
    }

    @Test
    void extraListenerIsServedByTheSameHandler() throws Exception {
        int extraPort;
        // Binding port 0 on loopback borrows a free port number; try-with-resources closes the
        // socket so the transport can bind that port next.
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            extraPort = free.getLocalPort();
        }
        start(settings("", Optional.empty(), null, Optional.empty(), Optional.empty(),
            List.of(new InetSocketAddress("127.0.0.1", extraPort))));
        // The extra listener uses the same handler as the main port, so the Recorder answers "ok"
        // and records the request.
        assertEquals("ok", get("http://127.0.0.1:" + extraPort + "/extra").body());
        assertEquals("/extra", handler.requests.poll(5, TimeUnit.SECONDS).path());
    }

    @Test
    void stripBasePathStripsOnlyAWholeLeadingSegment() {
        // "/app" is not a whole segment of "/apple", so nothing is stripped.
        assertEquals("/apple", UndertowHttpRequest.stripBasePath("/apple", "/app"));
        // Stripping the whole path leaves "/" rather than an empty string.
        assertEquals("/", UndertowHttpRequest.stripBasePath("/app", "/app"));
        // An empty base path leaves the path as it is.
        assertEquals("/app/a", UndertowHttpRequest.stripBasePath("/app/a", ""));
    }

    private int startPlain(String basePath) throws Exception {
        return start(settings(basePath, Optional.empty(), null, Optional.empty(), Optional.empty(), List.of()))
            .boundPort();
    }

    private Transport start(TransportSettings settings) throws Exception {
        // Finds the factory the way the framework does; orElseThrow fails the test when no
        // provider is named "undertow".
        TransportFactory factory = ServiceLoader.load(TransportFactory.class).stream()
            .map(ServiceLoader.Provider::get).filter(f -> f.name().equals("undertow")).findFirst().orElseThrow();
        Transport transport = factory.create();
        // Recorded before start, so a start that throws still leaves the transport for stopAll to
        // stop.
        started.add(transport);
        transport.start(settings, handler);
        return transport;
    }

    private static TransportSettings settings(String basePath, Optional<String> devServerUrl,
                                              BiPredicate<InetSocketAddress, InetSocketAddress> filter,
                                              Optional<SSLContext> sslContext, Optional<String> keystore,
                                              List<InetSocketAddress> extra) {
        return new TransportSettings(0, "127.0.0.1", basePath, basePath + "/ws", devServerUrl, filter, sslContext,
            keystore, Optional.of("secret"), extra);
    }

    private HttpResponse<String> get(String url) throws Exception {
        return get(client, url);
    }

    /**
     * Static so the TLS test can pass its own client that trusts the test certificate.
     */
    private static HttpResponse<String> get(HttpClient client, String url) throws Exception {
        return client.send(java.net.http.HttpRequest.newBuilder(URI.create(url)).build(), BodyHandlers.ofString());
    }

    /** The keystore's key for the server, and its certificate as the client's trust. */
    private static SSLContext context(Path keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "secret".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null as the random source lets the JDK use its default.
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        return context;
    }

    /** Records what reaches the framework's side; answers "ok" unless a test sets its reply. */
    private static final class Recorder implements TransportHandler {
        /**
         * Receives both plain HTTP requests and WebSocket upgrade requests, in the order they
         * reach the handler.
         */
        final BlockingQueue<HttpRequest> requests = new LinkedBlockingQueue<>();
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        /**
         * Volatile because test threads set it while server threads read it.
         */
        volatile Function<HttpRequest, HttpResult> reply = r -> new HttpResult(200, Map.of(), List.of(),
            "ok".getBytes(StandardCharsets.UTF_8), Optional.empty());
        volatile boolean acceptWebSocket = true;

        @Override
        public HttpResult handleHttp(HttpRequest request) {
            // Reads the body on the handler's thread before queuing the request; the test checks
            // body() later from its own thread.
            request.body();
            requests.add(request);
            return reply.apply(request);
        }

        @Override
        public boolean acceptWebSocket(HttpRequest request) {
            return acceptWebSocket;
        }

        @Override
        public void onOpen(WsChannel channel, HttpRequest upgrade) {
            requests.add(upgrade);
            events.add("open");
        }

        @Override
        public void onMessage(WsChannel channel, String text) {
            events.add("message " + text);
            // The "echo " prefix lets the test tell the server's reply apart from the text it
            // sent.
            channel.send("echo " + text);
        }

        @Override
        public void onError(WsChannel channel, Throwable error) {
            events.add("error " + error);
        }

        @Override
        public void onClose(WsChannel channel, int code, String reason) {
            // Only the code is recorded, so the test asserts the close code and not the reason.
            events.add("close " + code);
        }
    }
}
