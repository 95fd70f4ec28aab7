/*
 * The networks a session can bond: Android's own, followed through ConnectivityManager callbacks,
 * and the secondary Ethernet links of RootEthernetNetworkManager. Each is an Entry keyed by its
 * handle; every change calls the owner's callback. connect and resolve send traffic through the
 * network that a handle names.
 */
package in.aldefen.starbonding;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkRequest;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps one handle-keyed map of bondable networks fed by two sources, Android's network callbacks
 * and RootEthernetNetworkManager, and routes connect and resolve to whichever source owns a
 * handle. Android networks go through put, which derives IPv4 and IPv6 flags from the link
 * addresses and also keeps the Network object for socket binding. Ethernet links get only an
 * Entry, because ethernet carries their traffic itself. Both sources share onLost, and every
 * recorded change ends in the owner's onChange, which runs after this object's monitor is
 * released.
 */
final class AndroidNetworkRegistry implements RootEthernetNetworkManager.Listener, AutoCloseable {
    public static final class Entry {
        public final long handle;
        public final String name;
        public final boolean ipv4;
        public final boolean ipv6;

        Entry(long handle, String name, boolean ipv4, boolean ipv6) {
            this.handle = handle; this.name = name; this.ipv4 = ipv4; this.ipv6 = ipv6;
        }
    }

    private final ConnectivityManager connectivity;
    private final Runnable onChange;
    /**
     * Insertion-ordered, so entries() lists networks in the order first seen; a later put for the
     * same handle replaces the Entry but keeps its place.
     */
    private final Map<Long, Entry> entries = new LinkedHashMap<>();
    /**
     * Holds only Android networks; Ethernet handles are sent to ethernet before this map is
     * consulted.
     */
    private final Map<Long, Network> networks = new HashMap<>();
    private final RootEthernetNetworkManager ethernet;
    private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
        // getLinkProperties returns null for a network that has already gone, and put then records
        // nothing.
        @Override public void onAvailable(Network network) { put(network, connectivity.getLinkProperties(network)); }
        @Override public void onLinkPropertiesChanged(Network network, LinkProperties properties) { put(network, properties); }
        @Override public void onLost(Network network) { AndroidNetworkRegistry.this.onLost(network.getNetworkHandle()); }
    };

    /** Starts with the networks Android already has, so a session can begin at once. */
    AndroidNetworkRegistry(Context context, Runnable onChange) {
        this.connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.onChange = onChange;
        // Existing networks are recorded before the callback is registered, and a later
        // onAvailable for one of them just replaces its Entry. onChange can already run here,
        // before the owner holds the registry.
        for (Network network : connectivity.getAllNetworks()) put(network, connectivity.getLinkProperties(network));
        connectivity.registerNetworkCallback(new NetworkRequest.Builder().build(), callback);
        ethernet = new RootEthernetNetworkManager(context, this);
        ethernet.start();
    }

    private void put(Network network, LinkProperties properties) {
        // Without properties there is no interface name or address to report, so nothing is stored
        // and no change is signalled.
        if (properties == null) return;
        boolean ipv4 = false, ipv6 = false;
        // A flag is set when any link address has that family; for example, one IPv4 address and
        // one link-local IPv6 address set both flags.
        for (LinkAddress address : properties.getLinkAddresses()) {
            ipv4 |= address.getAddress() instanceof Inet4Address;
            ipv6 |= address.getAddress() instanceof Inet6Address;
        }
        long handle = network.getNetworkHandle();
        synchronized (this) {
            networks.put(handle, network);
            entries.put(handle, new Entry(handle, properties.getInterfaceName(), ipv4, ipv6));
        }
        // Runs outside the lock, so the owner's callback can call entries() or take its own locks
        // without holding this monitor.
        onChange.run();
    }

    @Override public void onAvailable(RootEthernetNetworkManager.Link link) {
        // Ethernet links are recorded as IPv4-only and get no Network; connect and resolve hand
        // them to ethernet instead.
        synchronized (this) { entries.put(link.handle, new Entry(link.handle, link.name, true, false)); }
        onChange.run();
    }

    @Override public void onLost(long handle) {
        synchronized (this) {
            networks.remove(handle);
            // An unknown handle returns before onChange, so losing a network that was never
            // recorded raises no change.
            if (entries.remove(handle) == null) return;
        }
        onChange.run();
    }

    /**
     * Returns a copy, so callers can iterate while callbacks keep changing the map.
     */
    synchronized List<Entry> entries() { return new ArrayList<>(entries.values()); }

    /**
     * Throws once onLost has removed the handle, so a connect or resolve on a vanished network
     * fails rather than reusing a stale Network.
     */
    private synchronized Network network(long handle) throws Exception {
        Network network = networks.get(handle);
        if (network == null) throw new Exception("Android network is no longer available");
        return network;
    }

    /** Connects through the network of the handle; the timeout also applies to reads. */
    Socket connect(long handle, InetAddress address, int port, int timeoutMs) throws Exception {
        if (ethernet.owns(handle)) return ethernet.connect(handle, address, port, timeoutMs);
        Network network = network(handle);
        Socket socket = new Socket();
        try {
            // Binding has to happen while the socket is unconnected, so that the connection leaves
            // through this network rather than the default route.
            network.bindSocket(socket);
            socket.connect(new InetSocketAddress(address, port), timeoutMs);
            socket.setSoTimeout(timeoutMs);
            return socket;
        } catch (Exception ex) {
            // On any failure the socket is closed and the original exception is rethrown, so no
            // half-open socket is left behind.
            try { socket.close(); } catch (Exception ignored) {}
            throw ex;
        }
    }

    /** Resolves the host with the DNS of the network of the handle. */
    List<InetAddress> resolve(long handle, String host) throws Exception {
        if (ethernet.owns(handle)) return Arrays.asList(ethernet.resolve(handle, host));
        return Arrays.asList(network(handle).getAllByName(host));
    }

    @Override public void close() {
        // An unregister error is swallowed so that ethernet is still closed.
        try { connectivity.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
        ethernet.close();
    }
}
