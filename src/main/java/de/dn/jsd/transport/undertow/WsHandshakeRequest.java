/*
 * Builds an HttpRequest from a completed WebSocket handshake, where no HttpServerExchange is
 * available. The constructor derives every field up front. Path and cookies go through
 * UndertowHttpRequest's helpers, headers come from the handshake exchange, the query string is
 * parsed by hand, and the address comes from the channel.
 */
package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.transport.HttpRequest;

import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The WebSocket upgrade request as a transport-neutral {@link HttpRequest} — it has no body. */
final class WsHandshakeRequest implements HttpRequest {
    private final String path;
    private final Map<String, String> headers;
    private final Map<String, List<String>> query;
    private final Map<String, String> cookies;
    private final String socketAddress;
    private final boolean secure;

    WsHandshakeRequest(WebSocketHttpExchange exchange, WebSocketChannel channel, String basePath) {
        // Drops everything after the first "?" before stripping the base path.
        this.path = UndertowHttpRequest.stripBasePath(exchange.getRequestURI().split("\\?")[0], basePath);

        Map<String, String> head = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (values != null && !values.isEmpty()) {
                // Header names are lowercased and only the first value is kept; names with no
                // values are skipped.
                head.put(name.toLowerCase(), values.get(0));
            }
        });
        this.headers = Map.copyOf(head);

        Map<String, List<String>> q = new LinkedHashMap<>();
        String qs = exchange.getQueryString();
        if (qs != null && !qs.isEmpty()) {
            // Example: "a=1&a=2&b" gives a=["1","2"] and b=[""]. Names and values are URL-decoded
            // as UTF-8, so "+" becomes a space.
            for (String pair : qs.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.computeIfAbsent(decode(name), k -> new java.util.ArrayList<>()).add(decode(value));
            }
        }
        this.query = Map.copyOf(q);

        Map<String, String> jar = new LinkedHashMap<>();
        for (String part : UndertowHttpRequest.splitCookieHeader(head.get("cookie"))) {
            int eq = part.indexOf('=');
            // eq > 0 requires a non-empty name, so parts like "=x" or "flag" are dropped; a
            // repeated name keeps its last value.
            if (eq > 0) {
                jar.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
            }
        }
        this.cookies = Map.copyOf(jar);

        java.net.SocketAddress source = channel.getSourceAddress();
        this.socketAddress = source instanceof java.net.InetSocketAddress inet
            ? inet.getAddress().getHostAddress() + ":" + inet.getPort() : String.valueOf(source);
        String scheme = exchange.getRequestScheme();
        // Both the WebSocket and the HTTP spelling of the secure scheme count as secure.
        this.secure = "wss".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static String decode(String value) {
        return java.net.URLDecoder.decode(value, java.nio.charset.StandardCharsets.UTF_8);
    }

    @Override
    public String method() {
        // A WebSocket handshake is always a GET request, and body() below is always empty.
        return "GET";
    }

    @Override
    public String path() {
        return path;
    }

    @Override
    public Map<String, List<String>> query() {
        return query;
    }

    @Override
    public Optional<String> queryValue(String name) {
        List<String> values = query.get(name);
        return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
    }

    @Override
    public Map<String, String> headers() {
        return headers;
    }

    @Override
    public Optional<String> header(String name) {
        return Optional.ofNullable(headers.get(name.toLowerCase()));
    }

    @Override
    public Map<String, String> cookies() {
        return cookies;
    }

    @Override
    public String socketAddress() {
        return socketAddress;
    }

    @Override
    public boolean secure() {
        return secure;
    }

    @Override
    public byte[] body() {
        return new byte[0];
    }
}
