/*
 * Supplies UndertowTransport under the name "undertow", creating a new, unstarted instance on each
 * create call.
 */
package de.dn.jsd.transport.undertow;

import de.dn.jsd.api.transport.Transport;
import de.dn.jsd.api.transport.TransportFactory;

/** Factory for {@link UndertowTransport}. */
public final class UndertowTransportFactory implements TransportFactory {
    @Override
    public String name() {
        return "undertow";
    }

    @Override
    public Transport create() {
        return new UndertowTransport();
    }
}
