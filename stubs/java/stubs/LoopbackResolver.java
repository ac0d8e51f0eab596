/*
 * Stand-in for the name service of the test JVM (registered in
 * stubs/resources/META-INF/services): every name is this machine, 127.0.0.1, so that the app's
 * backend, whose address is hidden in its code, is reached at the server stand-in
 * (BackendStandIn), and no lookup leaves the machine.
 */
package stubs;

import java.net.InetAddress;
import java.net.spi.InetAddressResolver;
import java.net.spi.InetAddressResolverProvider;
import java.util.stream.Stream;

public class LoopbackResolver extends InetAddressResolverProvider {

    @Override
    public InetAddressResolver get(Configuration configuration) {
        return new InetAddressResolver() {
            @Override
            public Stream<InetAddress> lookupByName(String host, LookupPolicy lookupPolicy) throws java.net.UnknownHostException {
                // Ignores the lookup policy and never fails, unlike the built-in resolver, which
                // throws for unresolvable names.
                return Stream.of(InetAddress.getByAddress(host, new byte[]{127, 0, 0, 1}));
            }

            @Override
            public String lookupByAddress(byte[] addr) {
                return "localhost";
            }
        };
    }

    @Override
    public String name() {
        return "loopback";
    }
}
