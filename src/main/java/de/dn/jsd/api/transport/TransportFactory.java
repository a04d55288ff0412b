package de.dn.jsd.api.transport;

/** Creates a {@link Transport}; found through {@link java.util.ServiceLoader} and picked by its name. */
public interface TransportFactory {
    /**
     * Matched exactly against the requested name; the first match wins.
     */
    String name();

    Transport create();
}
