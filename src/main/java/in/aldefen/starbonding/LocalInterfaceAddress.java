/*
 * Lists the device's IPv4 addresses on interfaces that are up and pairs each with an RTMP ingest
 * URL and a fixed stream key. snapshot walks every network interface, skips those that are down or
 * unreadable, filters each address through shouldInclude and wraps survivors with from. It then
 * sorts and freezes the list, and each call takes a fresh reading.
 */
package in.aldefen.starbonding;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

/** Immutable local IPv4 interface address. */
public final class LocalInterfaceAddress {
    /**
     * Name of the interface the address was read from; it is the second sort key.
     */
    public final String interfaceName;
    public final String ipAddress;
    /** RTMP ingest URL assembled from {@link #ipAddress}. */
    public final String rtmpUrl;
    /** Fixed StarBonding RTMP stream key used with {@link #rtmpUrl}. */
    public final String streamKey;
    /**
     * True for loopback addresses, which sort after all others because false orders before true.
     */
    public final boolean loopback;

    private LocalInterfaceAddress(String interfaceName, String ipAddress, String rtmpUrl,
                                  String streamKey, boolean loopback) {
        this.interfaceName = interfaceName;
        this.ipAddress = ipAddress;
        this.rtmpUrl = rtmpUrl;
        this.streamKey = streamKey;
        this.loopback = loopback;
    }

    static LocalInterfaceAddress from(String interfaceName, InetAddress address) {
        String host = address.getHostAddress();
        // An empty string stands in for a null host so the URL never contains the text null.
        String displayHost = host == null ? "" : host;
        return new LocalInterfaceAddress(
                interfaceName,
                displayHost,
                "rtmp://" + displayHost + "/live",
                "starbonding",
                address.isLoopbackAddress());
    }

    /**
     * An interface whose state cannot be read counts as down, so snapshot skips it instead of
     * failing.
     */
    private static boolean isUp(NetworkInterface networkInterface) {
        try {
            return networkInterface.isUp();
        } catch (SocketException ignored) {
            return false;
        }
    }

    /**
     * Loopback addresses pass this filter and are only pushed to the end by the sort; the wildcard
     * and multicast addresses are dropped.
     */
    static boolean shouldInclude(InetAddress address) {
        return address instanceof Inet4Address
                && !address.isAnyLocalAddress()
                && !address.isMulticastAddress();
    }

    /**
     * Returns an unmodifiable list of IPv4 addresses on interfaces that are up, non-loopback first,
     * then ordered by interface name and address; empty if the interfaces cannot be read.
     */
    public static List<LocalInterfaceAddress> snapshot() {
        ArrayList<LocalInterfaceAddress> addresses = new ArrayList<>();
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration means there are no interfaces to read, which yields an empty
            // list.
            if (interfaces == null) return Collections.emptyList();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!isUp(networkInterface)) continue;
                Enumeration<InetAddress> candidates = networkInterface.getInetAddresses();
                while (candidates.hasMoreElements()) {
                    InetAddress candidate = candidates.nextElement();
                    if (shouldInclude(candidate)) {
                        addresses.add(from(networkInterface.getName(), candidate));
                    }
                }
            }
        } catch (SocketException ignored) {
            // A failure partway through discards addresses already gathered instead of returning a
            // partial list.
            return Collections.emptyList();
        }
        // For interfaces lo, wlan0 and eth0, the order becomes eth0, wlan0, then lo.
        addresses.sort(Comparator
                .comparing((LocalInterfaceAddress value) -> value.loopback)
                .thenComparing(value -> value.interfaceName)
                .thenComparing(value -> value.ipAddress));
        return Collections.unmodifiableList(addresses);
    }
}
