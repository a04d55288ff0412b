package de.dn.jsd.api;

/** An unchecked failure of the framework or one of its plug-ins. */
public class JsdException extends RuntimeException {
    /**
     * Keeps the cause, so a plug-in's own failure stays in the stack trace.
     */
    public JsdException(String message, Throwable cause) {
        super(message, cause);
    }
}
