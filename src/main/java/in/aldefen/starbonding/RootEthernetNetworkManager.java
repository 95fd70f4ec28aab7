/*
 * Brings up extra wired Ethernet interfaces (eth1 to eth31) that Android itself does not manage,
 * gives each a DHCP address through a root shell, and installs a per-interface routing table plus
 * a source-address rule. A one-second scan loop finds eligible interfaces, waits for them to
 * settle, and hands each to an acquire task. The acquire task runs DHCP, sets up routes, builds a
 * numeric handle and publishes a Link. Both run on a small worker pool and share the links,
 * handles, firstSeen and acquiring maps under the object's lock. Callers then use a handle to open
 * sockets or resolve names that leave through that interface, and the Listener hears about links
 * appearing and disappearing.
 */
package in.aldefen.starbonding;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.VpnService;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class RootEthernetNetworkManager implements AutoCloseable {
    /**
     * Callbacks run on worker threads, outside the lock; onLost receives only the handle because
     * the Link has already been removed from the maps.
     */
    interface Listener { void onAvailable(Link link); void onLost(long handle); }
    /**
     * Immutable snapshot of one acquired interface; renewAt is an elapsedRealtime millisecond
     * deadline after which scan starts another DHCP round.
     */
    static final class Link { final long handle; final String name; final Inet4Address address; final int prefix; final List<InetAddress> dns; final int table; final int priority; final long renewAt;
        Link(long h, String n, Inet4Address a, int p, List<InetAddress> d, int t, int r, long renew) { handle = h; name = n; address = a; prefix = p; dns = d; table = t; priority = r; renewAt = renew; }
    }
    /**
     * Bit 62 is set in every handle built by acquire.
     */
    private static final long SYNTHETIC_MASK = 0x4000000000000000L;
    /**
     * A newly seen interface, or one whose acquisition just failed, waits this long before DHCP is
     * tried.
     */
    private static final long SETTLE_MS = 3_000;
    /**
     * Must match the text the hook script prints, so lease lines can be picked out from other
     * udhcpc output.
     */
    private static final String DHCP_PREFIX = "ZT_DHCP|";
    private final Context context; private final VpnService vpn; private final ConnectivityManager connectivity; private final Listener listener;
    /**
     * One thread runs the fixed-delay scan while acquire tasks run alongside it on the pool.
     */
    private final ScheduledExecutorService worker = Executors.newScheduledThreadPool(2);
    /**
     * Both maps hold the same Link objects and are always changed together under this lock.
     */
    private final Map<String, Link> links = new HashMap<>(); private final Map<Long, Link> handles = new HashMap<>();
    /**
     * firstSeen holds the time an interface was first eligible or last failed; acquiring holds
     * names with a DHCP task in flight, so no interface gets two at once.
     */
    private final Map<String, Long> firstSeen = new HashMap<>(); private final Set<String> acquiring = new HashSet<>();
    /**
     * closed is volatile because scan reads it without taking the lock.
     */
    private final SecureRandom random = new SecureRandom(); private final File dhcpScript; private volatile boolean closed;
    /**
     * vpn is set only when the context is a VpnService, so sockets are protected and bypass the
     * VPN only in that case.
     */
    RootEthernetNetworkManager(Context c, Listener l) { context = c.getApplicationContext(); vpn = c instanceof VpnService ? (VpnService) c : null; connectivity = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE); listener = l; dhcpScript = new File(context.getFilesDir(), "secondary-ethernet-udhcpc.sh"); }

    /**
     * If the DHCP hook cannot be written, scanning never starts. Otherwise the first scan runs at
     * once and each later one runs 1 s after the previous one ends.
     */
    void start() { try { writeDhcpScript(); } catch (Exception e) { Log.i("StarBonding", "secondary Ethernet DHCP unavailable: " + safe(e)); return; } worker.scheduleWithFixedDelay(this::scan, 0, 1, TimeUnit.SECONDS); }
    /**
     * Maps are emptied under the lock, but cleanup shell commands and callbacks run after it is
     * released. Every link loses its address here.
     */
    @Override public void close() { closed = true; worker.shutdownNow(); final List<Link> removed; synchronized (this) { removed = new ArrayList<>(links.values()); links.clear(); handles.clear(); firstSeen.clear(); acquiring.clear(); } for (Link l : removed) { cleanup(l, true); listener.onLost(l.handle); } }
    synchronized Link find(long handle) { return handles.get(handle); }
    synchronized boolean owns(long handle) { return handles.containsKey(handle); }

    /**
     * Binding to the link's source address makes the "from address" rule route through the link's
     * table. The socket is protected before connect, the same timeout then applies to reads, and
     * any failure closes the socket before rethrowing.
     */
    Socket connect(long handle, InetAddress destination, int port, int timeoutMs) throws Exception {
        Link l = find(handle); if (l == null) throw new Exception("Secondary Ethernet link is no longer available");
        Socket s = new Socket(); try { s.bind(new InetSocketAddress(l.address, 0));
            if (vpn != null && !vpn.protect(s)) throw new Exception("Unable to protect secondary Ethernet socket");
            s.connect(new InetSocketAddress(destination, port), timeoutMs); s.setSoTimeout(timeoutMs); return s;
        } catch (Exception e) { try { s.close(); } catch (Exception ignored) {} throw e; }
    }

    /**
     * IPv4 literals skip DNS. Otherwise each IPv4 server of the link is tried in order and the
     * first non-empty answer wins. Empty answers are not errors, so if every server answers empty
     * the "no usable DNS server" message is thrown.
     */
    InetAddress[] resolve(long handle, String host) throws Exception {
        Link l = find(handle); if (l == null) throw new Exception("Secondary Ethernet link is no longer available");
        if (isIpv4Literal(host)) return new InetAddress[]{InetAddress.getByName(host)};
        Exception last = null; for (InetAddress server : l.dns) { if (!(server instanceof Inet4Address)) continue;
            try { List<InetAddress> answers = queryA(l, server, host); if (!answers.isEmpty()) return answers.toArray(new InetAddress[0]); }
            catch (Exception e) { last = e; }
        }
        throw new Exception(last == null ? "Secondary Ethernet has no usable DNS server" : "Secondary Ethernet DNS did not respond");
    }

    /**
     * Each pass drops links that are no longer valid, then schedules DHCP for settled new
     * interfaces and for links whose renewal time has passed.
     */
    private void scan() {
        if (closed) return;
        try {
            Set<String> managed = androidManagedInterfaces();
            // Does nothing when the sysfs directory cannot be listed.
            File[] nics = new File("/sys/class/net").listFiles(); if (nics == null) return;
            List<String> physical = new ArrayList<>();
            // The pattern admits eth1 to eth31 only. An interface also needs to be absent from
            // Android's networks, up, and have carrier.
            for (File nic : nics) { String n = nic.getName(); if (!n.matches("eth(?:[1-9]|[12][0-9]|3[01])")) continue; NetworkInterface ni = NetworkInterface.getByName(n); if (!managed.contains(n) && ni != null && ni.isUp() && hasCarrier(nic)) physical.add(n); }
            Collections.sort(physical); Set<String> physicalSet = new HashSet<>(physical); List<Link> dropped = new ArrayList<>();
            // A link is dropped when its interface lost eligibility, became Android-managed, or no
            // longer carries the leased address. Pruning firstSeen restarts the settle timer for
            // an interface that disappears and comes back.
            synchronized (this) { for (String n : new ArrayList<>(links.keySet())) if (!physicalSet.contains(n) || managed.contains(n) || !hasAddress(links.get(n))) { Link l = links.remove(n); handles.remove(l.handle); dropped.add(l); } firstSeen.keySet().retainAll(physicalSet); }
            // When Android has taken the interface over, only the rule and table are removed and
            // the address is left in place.
            for (Link l : dropped) { cleanup(l, !managed.contains(l.name)); listener.onLost(l.handle); }
            long now = SystemClock.elapsedRealtime();
            for (String n : physical) {
                // Example: an interface first seen at t=10000 is skipped until t=13000.
                // acquiring.add returning false means a task is already running.
                synchronized (this) {
                    // new interfaces must stay up for SETTLE_MS before DHCP; known ones are renewed at half the lease
                    Link existing = links.get(n); if (existing == null) { long first = firstSeen.containsKey(n) ? firstSeen.get(n) : now; firstSeen.put(n, first); if (now - first < SETTLE_MS || !acquiring.add(n)) continue; }
                    else if (now < existing.renewAt || !acquiring.add(n)) continue;
                }
                // DHCP and shell work happen in the task, not under the lock.
                worker.execute(() -> acquire(n));
            }
        } catch (Exception e) { Log.i("StarBonding", "secondary Ethernet scan deferred: " + safe(e)); }
    }

    /**
     * On failure, firstSeen is reset so a new interface waits SETTLE_MS again. An existing link
     * keeps its old renewAt and is retried on the next scan. acquiring is always cleared in
     * finally.
     */
    private void acquire(String name) {
        try {
            DhcpLease lease = dhcp(name); int index = NetworkInterface.getByName(name).getIndex(); if (index <= 0) throw new Exception("interface disappeared");
            // Example: eth2 with index 5 gives table 18105 and priority 11102. The priority comes
            // from the eth number (1 to 31), so it stays below 11200 and is unique per interface.
            int table = 18100 + index, priority = 11100 + Integer.parseInt(name.substring(3));
            // set -e stops at the first failing command. The rule is deleted before it is added so
            // renewals do not stack duplicates, and "|| true" keeps a missing rule from aborting
            // the script.
            String script = "set -e\nip -4 addr replace " + lease.address.getHostAddress() + "/" + lease.prefix + " dev " + name + "\n"
                    + "ip route flush table " + table + "\n" + "ip route replace " + networkPrefix(lease.address, lease.prefix) + " dev " + name + " src " + lease.address.getHostAddress() + " table " + table + "\n"
                    + "ip route replace default via " + lease.gateway.getHostAddress() + " dev " + name + " table " + table + "\n" + "ip rule del priority " + priority + " 2>/dev/null || true\n"
                    + "ip rule add priority " + priority + " from " + lease.address.getHostAddress() + " lookup " + table + "\n";
            if (!RootCommand.run(script, 10, 4096).successful()) throw new Exception("route setup failed");
            // handle = marker bit | interface index << 32 | IPv4 address
            byte[] bytes = lease.address.getAddress(); long handle = SYNTHETIC_MASK | ((long) index & 0xffffL) << 32 | ((long)(bytes[0] & 0xff) << 24) | ((long)(bytes[1] & 0xff) << 16) | ((long)(bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
            // The link renews at half the lease, but no sooner than 30 s: a 600 s lease renews
            // after 300 s, a 40 s lease after 30 s.
            long renewAt = SystemClock.elapsedRealtime() + Math.max(30, lease.leaseSeconds / 2) * 1000L;
            Link fresh = new Link(handle, name, lease.address, lease.prefix, lease.dns, table, priority, renewAt), old = null; boolean stale;
            // Clearing firstSeen means a later drop and reappearance settles again from scratch.
            // Once close() has run, the link is not published but cleaned up here.
            synchronized (this) { stale = closed; if (!stale) { old = links.put(name, fresh); if (old != null) handles.remove(old.handle); handles.put(handle, fresh); firstSeen.remove(name); } }
            if (stale) { cleanup(fresh, true); return; }
            // Only a changed handle counts as a lost link. The old address is then deleted,
            // because the script has already installed the new one.
            if (old != null && old.handle != handle) { removeAddress(old); listener.onLost(old.handle); }
            // onAvailable fires on every success, renewals included, but only the first
            // acquisition is logged.
            listener.onAvailable(fresh); if (old == null) Log.i("StarBonding", "secondary Ethernet ready: " + name);
        } catch (Exception e) { synchronized (this) { firstSeen.put(name, SystemClock.elapsedRealtime()); } Log.i("StarBonding", "secondary Ethernet pending: " + name + " reason=" + safe(e)); }
        finally { synchronized (this) { acquiring.remove(name); } }
    }

    /**
     * Parsed result of one udhcpc run; dns is unmodifiable and never empty.
     */
    private static final class DhcpLease { final Inet4Address address; final int prefix; final Inet4Address gateway; final List<InetAddress> dns; final long leaseSeconds;
        DhcpLease(Inet4Address a, int p, Inet4Address g, List<InetAddress> d, long lt) { address = a; prefix = p; gateway = g; dns = d; leaseSeconds = lt; } }
    /**
     * udhcpc runs in the foreground under "timeout 12" and exits after one lease attempt. The hook
     * prints the lease as a pipe-separated line.
     */
    private DhcpLease dhcp(String name) throws Exception {
        String command = "timeout 12 /vendor/bin/busybox udhcpc -f -q -n -t 3 -T 2 -i " + name + " -s " + quote(dhcpScript.getAbsolutePath());
        RootCommand.Result result = RootCommand.run(command, 14, 8192); String selected = null;
        // The last matching line wins. With no lease line, the error tells a clean run apart from
        // a failed one.
        for (String line : result.output.split("\\n")) if (line.startsWith(DHCP_PREFIX)) selected = line; if (selected == null) throw new Exception(result.successful() ? "DHCP returned no lease" : "DHCP failed");
        // The -1 limit keeps trailing empty fields, so an empty lease field still yields 8 parts.
        // Field 2 must name the same interface.
        String[] parts = selected.split("\\|", -1); if (parts.length != 8 || !name.equals(parts[2])) throw new Exception("invalid DHCP lease");
        // Only the first router becomes the gateway. An empty router list throws, which fails the
        // whole acquisition.
        Inet4Address address = ipv4(parts[3]), gateway = ipv4(first(parts[5])); int prefix = prefix(parts[4]); List<InetAddress> dns = new ArrayList<>();
        // Servers are space-separated. When none are given, a fixed fallback address is used.
        for (String value : parts[6].trim().split(" +")) if (!value.isEmpty()) dns.add(ipv4(value)); if (dns.isEmpty()) dns.add(InetAddress.getByName("1.1.1.1"));
        // An empty or non-numeric lease becomes 600 s. At most 10 digits cannot overflow a long.
        long lease = parts[7].matches("[0-9]{1,10}") ? Long.parseLong(parts[7]) : 600; return new DhcpLease(address, prefix, gateway, Collections.unmodifiableList(dns), lease);
    }
    /**
     * The hook reacts only to bound and renew and prints event, interface, ip, subnet, router, dns
     * and lease in that order. It is synced to disk and made executable for the owner only before
     * any DHCP run.
     */
    private void writeDhcpScript() throws Exception { String script = "#!/system/bin/sh\ncase \"$1\" in\n  bound|renew) printf 'ZT_DHCP|%s|%s|%s|%s|%s|%s|%s\\n' \"$1\" \"$interface\" \"$ip\" \"$subnet\" \"$router\" \"$dns\" \"$lease\" ;;\nesac\n";
        try (FileOutputStream out = new FileOutputStream(dhcpScript, false)) { out.write(script.getBytes(StandardCharsets.US_ASCII)); out.getFD().sync(); } if (!dhcpScript.setExecutable(true, true)) throw new Exception("cannot make DHCP hook executable"); }
    /**
     * Sends a single query with no retry and waits 2500 ms for one reply from a socket bound to
     * the link and protected like connect's.
     */
    private List<InetAddress> queryA(Link l, InetAddress server, String host) throws Exception {
        // The random id is read back from the header so the reply can be matched to this query.
        byte[] query = buildDnsQuery(host); int id = ((query[0] & 255) << 8) | (query[1] & 255);
        try (DatagramSocket s = new DatagramSocket(null)) { s.bind(new InetSocketAddress(l.address, 0)); if (vpn != null && !vpn.protect(s)) throw new Exception("Unable to protect DNS socket");
            s.setSoTimeout(2500); DatagramPacket out = new DatagramPacket(query, query.length, server, 53); s.send(out);
            byte[] answer = new byte[1500]; DatagramPacket in = new DatagramPacket(answer, answer.length); s.receive(in); return parseDnsA(answer, in.getLength(), id);
        }
    }
    /**
     * Accepts letters, digits, dots and hyphens, at most 253 chars, with no leading or trailing
     * dot or hyphen. The header sets id, flags 0x0100 and one question, with all other counts
     * zero.
     */
    private byte[] buildDnsQuery(String host) throws Exception { if (host == null || host.length() > 253 || !host.matches("(?i)[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?")) throw new Exception("invalid DNS name");
        ByteArrayOutputStream out = new ByteArrayOutputStream(); int id = random.nextInt(65536); out.write(id >>> 8); out.write(id); out.write(0x01); out.write(0x00); out.write(0); out.write(1); out.write(new byte[6]);
        // Each label is length-prefixed, so "a.b" becomes 1 'a' 1 'b'. An empty label (from "..")
        // or one over 63 bytes throws.
        for (String label : host.split("\\.")) { byte[] bytes = label.getBytes(StandardCharsets.US_ASCII); if (bytes.length == 0 || bytes.length > 63) throw new Exception("invalid DNS name"); out.write(bytes.length); out.write(bytes); }
        // Root terminator, then type 1 and class 1.
        out.write(0); out.write(0); out.write(1); out.write(0); out.write(1); return out.toByteArray(); }
    /**
     * Rejects short replies, a mismatched id or a non-zero low nibble of byte 3. It skips the
     * questions (name plus 4 bytes), then reads each answer's name and 10 fixed bytes. Only 4-byte
     * type 1 class 1 records are kept, so the result may be empty.
     */
    private static List<InetAddress> parseDnsA(byte[] data, int length, int id) throws Exception { if (length < 12 || u16(data,0) != id || (data[3] & 15) != 0) throw new Exception("invalid DNS response");
        int questions = u16(data,4), answers = u16(data,6), at = 12; List<InetAddress> result = new ArrayList<>();
        for (int i = 0; i < questions; i++) { at = skipName(data, length, at) + 4; if (at > length) throw new Exception("truncated DNS response"); }
        for (int i = 0; i < answers; i++) { at = skipName(data, length, at); if (at + 10 > length) throw new Exception("truncated DNS response"); int type = u16(data,at), klass = u16(data,at+2), dataLen = u16(data,at+8); at += 10; int end = at + dataLen; if (end > length) throw new Exception("truncated DNS response"); if (type == 1 && klass == 1 && dataLen == 4) result.add(InetAddress.getByAddress(new byte[]{data[at],data[at+1],data[at+2],data[at+3]})); at = end; }
        return result; }
    /**
     * Returns the offset after a name. A compression pointer takes two bytes and is not followed.
     * The loop stops after 128 labels, and an oversized or overrunning label throws.
     */
    private static int skipName(byte[] data, int length, int at) throws Exception { for (int guard = 0; guard < 128 && at < length; guard++) { int len = data[at] & 255; if (len == 0) return at + 1; if ((len & 192) == 192) { if (at + 1 < length) return at + 2; break; } if (len > 63 || at + 1 + len > length) break; at += 1 + len; } throw new Exception("invalid DNS name encoding"); }
    /**
     * Big-endian: bytes 0x01 0x02 give 258.
     */
    private static int u16(byte[] data, int at) { return ((data[at] & 255) << 8) | (data[at + 1] & 255); }
    /**
     * Each command tolerates absent state and errors are swallowed, so cleanup never throws.
     */
    private void cleanup(Link l, boolean removeAddress) { String script = "ip rule del priority " + l.priority + " 2>/dev/null || true\nip route flush table " + l.table + " 2>/dev/null || true\n" + (removeAddress ? "ip -4 addr del " + l.address.getHostAddress() + "/" + l.prefix + " dev " + l.name + " 2>/dev/null || true\n" : ""); try { RootCommand.run(script, 5, 1024); } catch (Exception ignored) {} }
    private void removeAddress(Link l) { try { RootCommand.run("ip -4 addr del " + l.address.getHostAddress() + "/" + l.prefix + " dev " + l.name + " 2>/dev/null || true", 5, 1024); } catch (Exception ignored) {} }
    /**
     * Names of every interface Android has a network on; scan leaves these alone.
     */
    private Set<String> androidManagedInterfaces() { Set<String> result = new HashSet<>(); for (Network n : connectivity.getAllNetworks()) { LinkProperties p = connectivity.getLinkProperties(n); if (p != null && p.getInterfaceName() != null) result.add(p.getInterfaceName()); } return result; }
    /**
     * Carrier is present only when the sysfs file reads "1". Read errors count as no carrier.
     */
    private static boolean hasCarrier(File nic) { try { return "1".equals(readSmall(new File(nic, "carrier"))); } catch (Exception ignored) { return false; } }
    /**
     * False when the interface is gone, down, lacks the address, or any lookup throws.
     */
    private static boolean hasAddress(Link l) { try { NetworkInterface ni = NetworkInterface.getByName(l.name); if (ni == null || !ni.isUp()) return false; Enumeration<InetAddress> addresses = ni.getInetAddresses(); while (addresses.hasMoreElements()) if (l.address.equals(addresses.nextElement())) return true; } catch (Exception ignored) {} return false; }
    /**
     * Reads at most 16 bytes, enough for single-value sysfs files.
     */
    private static String readSmall(File f) throws Exception { byte[] b = new byte[16]; try (FileInputStream in = new FileInputStream(f)) { int n = in.read(b); return n <= 0 ? "" : new String(b, 0, n, StandardCharsets.US_ASCII).trim(); } }
    /**
     * Rejects anything that is not a dotted-quad IPv4 literal.
     */
    private static Inet4Address ipv4(String s) throws Exception { InetAddress a = InetAddress.getByName(s); if (!(a instanceof Inet4Address) || !isIpv4Literal(s)) throw new Exception("invalid IPv4 DHCP value"); return (Inet4Address) a; }
    private static boolean isIpv4Literal(String s) { if (s == null || !s.matches("[0-9]{1,3}(?:\\.[0-9]{1,3}){3}")) return false; for (String p : s.split("\\.")) if (Integer.parseInt(p) > 255) return false; return true; }
    private static String first(String list) throws Exception { String first = list.trim().split(" +", 2)[0]; if (first.isEmpty()) throw new Exception("missing DHCP gateway"); return first; }
    private static int prefix(String mask) throws Exception { byte[] b = ipv4(mask).getAddress(); int prefix = 0; boolean ended = false; for (byte raw : b) { for (int bit = 7; bit >= 0; bit--) { boolean set = (raw & (1 << bit)) != 0; if (ended && set) throw new Exception("invalid DHCP netmask"); if (set) prefix++; else ended = true; } } return prefix; }
    private static String networkPrefix(Inet4Address address, int prefix) throws Exception { byte[] b = address.getAddress(); for (int i = 0; i < 4; i++) { int bits = prefix - i * 8; int mask = bits >= 8 ? 255 : bits <= 0 ? 0 : (255 << (8 - bits)) & 255; b[i] &= mask; } return InetAddress.getByAddress(b).getHostAddress() + "/" + prefix; }
    /**
     * Wraps the path in single quotes and turns each ' into '\'' so the shell sees it as one word.
     */
    private static String quote(String s) { return "'" + s.replace("'", "'\\''") + "'"; }
    /**
     * Falls back to the class name, flattens CR/LF to spaces and turns other non-printable ASCII
     * into ? so each log entry stays on one line.
     */
    private static String safe(Throwable t) { String m = t.getMessage(); if (m == null || m.isEmpty()) m = t.getClass().getSimpleName(); return m.replace('\r', ' ').replace('\n', ' ').replaceAll("[^ -~]", "?"); }
}
