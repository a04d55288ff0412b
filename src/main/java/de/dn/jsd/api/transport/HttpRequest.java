package de.dn.jsd.api.transport;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** An HTTP request as the transport hands it to the framework, with the base path stripped off its path. Header
 *  names are lower case. */
public interface HttpRequest {
    String method();

    /**
     * The base path goes only as a whole leading segment: "/app/hi" under "/app" gives "/hi".
     */
    String path();

    /**
     * A repeated name keeps every value in order: "?x=1&x=2" gives x = ["1", "2"].
     */
    Map<String, List<String>> query();

    Optional<String> queryValue(String name);

    Map<String, String> headers();

    Optional<String> header(String name);

    Map<String, String> cookies();

    /** The peer's "host:port". */
    String socketAddress();

    boolean secure();

    byte[] body();
}
