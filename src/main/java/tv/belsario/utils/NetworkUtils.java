/*
 * Finds the device's IPv4 address by walking the JVM's network interfaces. A SocketException is
 * logged and turned into an empty string, so the result is never null. The class holds no state.
 */
package tv.belsario.utils;

import androidx.annotation.NonNull;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetworkUtils {

    private static final String LOG_TAG = "NetworkUtils";

    public NetworkUtils() {
    }

    /**
     * The IPv4 address of the first interface that is up and not loopback, or "" when there is
     * none.
     */
    @NonNull
    public String getIPV4Address() {
        try {
            // Interfaces are checked in enumeration order: the first qualifying interface wins,
            // and within it the first IPv4 address; IPv6 addresses are passed over.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // Only SocketException is caught; after logging it, control falls through to the
            // empty-string return.
            Logger.w(LOG_TAG, "Failed to read the network interfaces: " + e.getLocalizedMessage());
        }
        // Reached both after a caught SocketException and when the loops find no match.
        return "";
    }
}
