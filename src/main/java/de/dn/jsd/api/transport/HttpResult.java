package de.dn.jsd.api.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The reply to an HTTP request: status, headers, Set-Cookie values and a body, or a stream that writes the body
 *  itself. */
public record HttpResult(int status, Map<String, String> headers, List<String> setCookies, byte[] body,
                         Optional<StreamingBody> stream) {

    /** A body written straight to the response. */
    @FunctionalInterface
    public interface StreamingBody {
        /**
         * May write and flush in several pieces; the client still gets them joined as one body.
         */
        void writeTo(OutputStream out) throws IOException;
    }
}
