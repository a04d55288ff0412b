/*
 * Adapts one Undertow exchange to the HttpRequest interface. The constructor copies path, headers,
 * query parameters and cookies into immutable maps up front, while the body is pulled from the
 * exchange lazily and cached. The static helpers stripBasePath and splitCookieHeader are also used
 * by WsHandshakeRequest, so both request kinds report paths and cookies the same way.
 */
package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.JsdException;
import de.dn.jsd.api.transport.HttpRequest;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.Cookie;
import io.undertow.util.HeaderValues;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The Undertow {@link HttpServerExchange} as a transport-neutral {@link HttpRequest}. The body is read once, on
 *  first access. */
final class UndertowHttpRequest implements HttpRequest {
    private final HttpServerExchange exchange;
    private final String path;
    private final Map<String, String> headers;
    private final Map<String, List<String>> query;
    private final Map<String, String> cookies;
    /**
     * Null until body() first runs; afterwards it holds the bytes read, so later calls return the
     * same array.
     */
    private byte[] body;

    UndertowHttpRequest(HttpServerExchange exchange, String basePath) {
        this.exchange = exchange;
        this.path = stripBasePath(exchange.getRequestPath(), basePath);

        Map<String, String> head = new LinkedHashMap<>();
        for (HeaderValues hv : exchange.getRequestHeaders()) {
            // Names are lowercased and only the first value of each header is kept, which lets
            // header() match case-insensitively by lowercasing its argument.
            head.put(hv.getHeaderName().toString().toLowerCase(), hv.getFirst());
        }
        this.headers = Map.copyOf(head);

        Map<String, List<String>> q = new LinkedHashMap<>();
        exchange.getQueryParameters().forEach((name, values) -> q.put(name, List.copyOf(values)));
        this.query = Map.copyOf(q);

        Map<String, String> jar = new LinkedHashMap<>();
        for (Cookie cookie : exchange.requestCookies()) {
            jar.put(cookie.getName(), cookie.getValue());
        }
        this.cookies = Map.copyOf(jar);
    }

    /** Strips the "context path" base path off the request, so handlers see site-relative paths. */
    static String stripBasePath(String path, String basePath) {
        if (basePath == null || basePath.isEmpty()) {
            return path;
        }
        // With basePath "/app": "/app" gives "/", and "/app/x" gives "/x". "/application" is
        // returned unchanged, because the prefix is only stripped when a slash follows it.
        if (path.equals(basePath)) {
            return "/";
        }
        if (path.startsWith(basePath + "/")) {
            return path.substring(basePath.length());
        }
        return path;
    }

    @Override
    public String method() {
        return exchange.getRequestMethod().toString();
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
        // Returns the first value of the parameter; an unknown name and an empty value list both
        // give an empty Optional.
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
        // Formats "host:port" from the numeric address, or "unknown" when Undertow reports no
        // source address.
        return exchange.getSourceAddress() == null ? "unknown"
            : exchange.getSourceAddress().getAddress().getHostAddress()
            + ":" + exchange.getSourceAddress().getPort();
    }

    @Override
    public boolean secure() {
        return "https".equalsIgnoreCase(exchange.getRequestScheme());
    }

    @Override
    public byte[] body() {
        if (body == null) {
            // The request stream can be consumed only once, hence the caching. A null stream is
            // treated as an empty body, and read failures surface as JsdException.
            try (InputStream in = exchange.getInputStream()) {
                body = in == null ? new byte[0] : in.readAllBytes();
            } catch (IOException e) {
                throw new JsdException("Could not read the request body", e);
            }
        }
        return body;
    }

    static List<String> splitCookieHeader(String header) {
        List<String> parts = new ArrayList<>();
        if (header == null) {
            return parts;
        }
        // Example: "a=1; ;b=2" yields ["a=1", "b=2"]. Blank segments are dropped, and a null
        // header gives an empty list.
        for (String part : header.split(";")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                parts.add(trimmed);
            }
        }
        return parts;
    }
}
