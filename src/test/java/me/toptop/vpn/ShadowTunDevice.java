// Test stand-in for the system's TUN device and socket protection, which the JVM host lacks. The
// builder's address, route and DNS calls (Android's InetAddress parsing) return the builder,
// establish() gives a descriptor on a temporary file, and protect(fd) records the descriptor.
package me.toptop.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Replaces VpnService.protect with a recorder, so tests can see which descriptors the core asked
 * to exclude.
 */
@Implements(VpnService.class)
public class ShadowTunDevice extends ShadowVpnService {
    /**
     * Static and never cleared here, so its contents build up across tests in one JVM.
     */
    public static final Set<Integer> protectedFds = new HashSet<>();

    @Implementation
    protected boolean protect(int fd) {
        protectedFds.add(fd);
        // Always reports success, so the core never sees protect fail.
        return true;
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @RealObject private VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            // Ignores its arguments and returns the real builder, so chained calls keep working.
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws IOException {
            // Opening a temporary file read-write gives establish a real descriptor, whose number
            // the tests compare with the core config; deleteOnExit removes the file when the JVM
            // ends.
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
