package de.dn.jsd.api.transport;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Optional;
import java.util.function.BiPredicate;

import javax.net.ssl.SSLContext;

/**
 * What the framework hands to {@link Transport#start}.
 * <ul>
 *   <li>{@code basePath}: "" for none; {@code webSocketPath}: the whole request path, base path included.
 *   <li>{@code connectionFilter}: tests (source, destination); null for none.
 *   <li>{@code sslContext} wins over {@code tlsKeystorePath}; with neither, plain HTTP.
 * </ul>
 */
public record TransportSettings(int port, String bindAddress, String basePath, String webSocketPath,
                                Optional<String> devServerUrl,
                                BiPredicate<InetSocketAddress, InetSocketAddress> connectionFilter,
                                Optional<SSLContext> sslContext, Optional<String> tlsKeystorePath,
                                Optional<String> tlsKeystorePassword, List<InetSocketAddress> extraHttpListeners) {
}
