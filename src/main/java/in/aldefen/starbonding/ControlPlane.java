/*
 * Runs a client session against a process server and an assigned server, using a set of Android
 * networks. authenticate first gets an allocation from the process server. It then health-checks
 * the offered servers over IPv6 and then IPv4, opens the session on the first server that answers,
 * and connects one bonded socket per usable network, each to the assigned port plus a slot index.
 * Each request is sent as one write and answered by one fixed-size NativeBridge frame, and it is
 * tried network by network until one replies. Open sockets sit in a shared list so close can
 * cancel work from another thread, and leaseOwned tells releaseLease whether a server lease may
 * still be held.
 */
package in.aldefen.starbonding;

import java.io.EOFException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class ControlPlane implements AutoCloseable {
    /**
     * Result of a successful authenticate; the four bond lists are parallel, so index i of each
     * describes the same bonded link.
     */
    static final class Result {
        final int minutes; final long kilobytes; final int restreamLimit;
        final int serverBuffer;
        final String endpoint; final String serverIpv4; final String serverIpv6;
        final int port; final byte[] association;
        final List<Socket> bondSockets;
        final List<Integer> bondSlots;
        final List<Long> bondHandles;
        final List<String> bondNames;
        Result(int minutes, long kilobytes, int restreamLimit, int serverBuffer, String endpoint,
               String serverIpv4, String serverIpv6, int port, byte[] association,
               List<Socket> bondSockets, List<Integer> bondSlots,
               List<Long> bondHandles, List<String> bondNames) {
            this.minutes=minutes; this.kilobytes=kilobytes; this.restreamLimit=restreamLimit;
            this.serverBuffer=serverBuffer;
            this.endpoint=endpoint; this.serverIpv4=serverIpv4; this.serverIpv6=serverIpv6;
            this.port=port; this.association=association; this.bondSockets=bondSockets;
            this.bondSlots=bondSlots; this.bondHandles=bondHandles; this.bondNames=bondNames;
        }
    }
    /**
     * Receives a progress message from authenticate before each phase begins.
     */
    interface Stage {
        void update(String message);
    }

    /**
     * Set only by close; loops check it between attempts and stop with an InterruptedException.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Copy-on-write, so close can iterate it while another thread adds or removes sockets.
     */
    private final CopyOnWriteArrayList<Socket> sockets =
            new CopyOnWriteArrayList<>();
    private final AndroidNetworkRegistry networks;
    /**
     * Volatile because authenticate and releaseLease may run on other threads than the one reading
     * leaseOwned().
     */
    private volatile boolean leaseOwned;

    ControlPlane(AndroidNetworkRegistry networks) { this.networks = networks; }

    private void track(Socket socket) { sockets.add(socket); }
    /**
     * Swallows close errors so that a caller in a finally or catch block keeps its own exception.
     */
    private void untrack(Socket socket) {
        sockets.remove(socket);
        try { socket.close(); } catch (Exception ignored) {}
    }

    /**
     * Maps a server disposition code to a message for the user; any code not listed falls through
     * to the generic invalid-response text.
     */
    private static String userDisposition(String disposition) {
        if ("authentication_failed".equals(disposition)) return "Authentication failed.";
        if ("duplicate_login".equals(disposition)) return "This account is already active in another session.";
        if ("retry".equals(disposition) || "reset".equals(disposition)) return "Server requested retry.";
        return "Invalid process-server response.";
    }

    /**
     * Turns a null NativeBridge result into an exception carrying the given message.
     */
    private static String required(String value, String error) throws Exception {
        if (value == null) throw new Exception(error);
        return value;
    }

    /**
     * True if at least one network can reach the given address family.
     */
    private static boolean supports(List<AndroidNetworkRegistry.Entry> entries, boolean ipv6) {
        for (AndroidNetworkRegistry.Entry entry : entries) {
            if (ipv6 ? entry.ipv6 : entry.ipv4) return true;
        }
        return false;
    }

    private static InetAddress addressFor(String literal) throws Exception {
        return InetAddress.getByName(literal);
    }

    /**
     * Does one round trip: connect over the network's handle, write the whole request, then block
     * until exactly FRAME_BYTES arrive. The socket is tracked while in use so close can abort a
     * blocked read, and the finally block always closes it, whether the call succeeds or fails.
     */
    private byte[] exchange(AndroidNetworkRegistry.Entry entry, InetAddress address, int port,
                            byte[] request, int timeoutMillis) throws Exception {
        Socket socket = networks.connect(entry.handle, address, port, timeoutMillis);
        track(socket);
        try {
            OutputStream out = socket.getOutputStream();
            out.write(request);
            out.flush();
            byte[] response = new byte[NativeBridge.FRAME_BYTES];
            readExact(socket.getInputStream(), response);
            return response;
        } finally {
            untrack(socket);
        }
    }

    /**
     * Tries every IPv6-capable network before any IPv4-capable one, and the first completed
     * exchange wins. For each network only the first resolved address of the wanted family is
     * used, because the inner loop either returns on it or throws out to the catch.
     */
    private byte[] exchangeHost(List<AndroidNetworkRegistry.Entry> entries, String host, int port,
                                byte[] request, int timeoutMillis) throws Exception {
        Exception lastError = null;
        for (boolean preferIpv6 : new boolean[]{true, false}) {
            for (AndroidNetworkRegistry.Entry entry : entries) {
                // Checked before each network so that close stops the search between attempts.
                if (cancelled.get()) throw new InterruptedException("Stopped");
                if ((preferIpv6 && !entry.ipv6) || (!preferIpv6 && !entry.ipv4)) continue;
                try {
                    List<InetAddress> candidates = networks.resolve(entry.handle, host);
                    for (InetAddress address : candidates) {
                        if (preferIpv6 != (address instanceof Inet6Address)) continue;
                        return exchange(entry, address, port, request, timeoutMillis);
                    }
                } catch (Exception ex) {
                    lastError = ex;
                }
            }
        }
        // lastError stays null when nothing was attempted, such as no resolved address of either
        // family, so the message separates nothing to try from every attempt failed.
        throw new Exception(lastError == null ? "No usable network path to process server."
                : "Process server did not respond on any Android network.");
    }

    /**
     * Same fallback as exchangeHost but for one fixed IP literal, so there is no resolution per
     * network and only networks of the literal's family are tried.
     */
    private byte[] exchangeLiteral(List<AndroidNetworkRegistry.Entry> entries, String literal,
                                   int port, byte[] request, int timeoutMillis) throws Exception {
        InetAddress target = addressFor(literal);
        Exception lastError = null;
        for (AndroidNetworkRegistry.Entry entry : entries) {
            if (cancelled.get()) throw new InterruptedException("Stopped");
            if ((target instanceof Inet6Address && !entry.ipv6)
                    || (target instanceof Inet4Address && !entry.ipv4)) continue;
            try {
                return exchange(entry, target, port, request, timeoutMillis);
            } catch (Exception ex) {
                lastError = ex;
            }
        }
        throw new Exception(lastError == null ? "No compatible network for assigned server."
                : "Assigned server did not respond on any Android network.");
    }

    /**
     * A single read may return fewer bytes than asked, so this loops until the buffer is full; a
     * -1 before that means the peer closed early.
     */
    private static void readExact(InputStream in, byte[] buffer) throws Exception {
        int offset = 0;
        while (offset < buffer.length) {
            int n = in.read(buffer, offset, buffer.length - offset);
            if (n < 0) throw new EOFException("Connection closed before complete response");
            offset += n;
        }
    }

    /**
     * Requires exactly 64 hex digits, in either case, and packs each pair into one byte. For
     * example, "a3" gives hi 10 and lo 3, so (10 << 4) | 3 = 163.
     */
    private static byte[] decodeHex(String value) throws Exception {
        if (value.length() != 64) throw new Exception("Invalid bond association signature.");
        byte[] out = new byte[32];
        for (int i=0;i<32;i++) {
            int hi = Character.digit(value.charAt(i*2), 16);
            int lo = Character.digit(value.charAt(i*2 + 1), 16);
            if (hi < 0 || lo < 0) throw new Exception("Invalid bond association signature.");
            out[i] = (byte)((hi << 4) | lo);
        }
        return out;
    }

    /**
     * Reports usage to the process server and returns the kilobytes left. A reply without ok set
     * to true counts as rejected, and getLong throws if kb_remaining is absent.
     */
    long accounting(String username, char[] password, String sessionId, long kbUsed,
                    List<AndroidNetworkRegistry.Entry> networks) throws Exception {
        byte[] request = NativeBridge.encryptProcessJson(new JSONObject()
                .put("type", "accounting").put("sessionid", sessionId)
                .put("username", username).put("password", new String(password))
                .put("kb_used", kbUsed).toString());
        if (request == null) throw new Exception("Unable to build accounting request.");
        String response = NativeBridge.decryptProcessJson(exchangeHost(networks,
                "control.example", 8200, request,
                3000));
        if (response == null) throw new Exception("Invalid accounting response.");
        JSONObject json = new JSONObject(response);
        if (!json.optBoolean("ok", false)) throw new Exception("Session accounting was rejected.");
        return json.getLong("kb_remaining");
    }

    Result authenticate(String username, char[] password, String sessionId, byte[] hardwareKey,
                        byte[] devicePublicKeyDer, List<AndroidNetworkRegistry.Entry> networkList,
                        Stage stage) throws Exception {
        // Keeps only networks with at least one address family, capped at 32 to match slots 0
        // through 31.
        List<AndroidNetworkRegistry.Entry> usable = new ArrayList<>();
        for (AndroidNetworkRegistry.Entry entry : networkList) {
            if (entry.ipv4 || entry.ipv6) {
                usable.add(entry);
                if (usable.size() == 32) break;
            }
        }
        if (usable.isEmpty()) throw new Exception("No addressed Android network is available.");
        byte[] allocationRequest = NativeBridge.buildAllocationRequest(username, new String(password),
                sessionId, hardwareKey, devicePublicKeyDer);
        if (allocationRequest == null) throw new Exception("Unable to build the authenticated device request.");
        stage.update("Contacting process server…");
        byte[] allocationResponse = exchangeHost(usable, "control.example",
                8200, allocationRequest, 5000);
        // required turns a null parse result into an exception before JSONObject can be given
        // null.
        JSONObject allocation = new JSONObject(required(NativeBridge.parseAllocationResponse(allocationResponse),
                "Invalid process-server response."));
        String disposition = allocation.getString("disposition");
        // retry and reset also set leaseOwned, though they then fail below, so releaseLease still
        // runs; other dispositions leave the flag as it was.
        if ("accepted".equals(disposition) || "retry".equals(disposition) || "reset".equals(disposition)) {
            leaseOwned = true;
        }
        if (!"accepted".equals(disposition)) throw new Exception(userDisposition(disposition));
        JSONArray servers = allocation.getJSONArray("servers");
        if (servers.length() == 0) throw new Exception("Process server returned no assigned server.");

        stage.update("Validating assigned server…");
        int selected = -1;
        String selectedEndpoint = null;
        Exception lastError = null;
        // IPv6 pass over all servers, then IPv4 pass. The selected < 0 condition stops both passes
        // after the first healthy server. For example, with A offering only a failing IPv6 and B
        // offering only IPv4, the first pass fails on A and the second skips A and selects B.
        for (boolean preferIpv6 : new boolean[]{true, false}) {
            for (int i = 0; i < servers.length() && selected < 0; i++) {
                String endpoint = servers.getJSONObject(i)
                        .optString(preferIpv6 ? "ipv6" : "ipv4");
                // A server without this family's address, or no network able to reach that family,
                // is skipped without recording an error.
                if (endpoint.isEmpty() || !supports(usable, preferIpv6)) continue;
                try {
                    // The health request is built from the server's index in the list.
                    byte[] health = NativeBridge.buildHealthRequest(i);
                    if (NativeBridge.validateHealthResponse(exchangeLiteral(usable, endpoint,
                            19033, health, 3000))) {
                        selected = i;
                        selectedEndpoint = endpoint;
                    }
                } catch (Exception ex) {
                    lastError = ex;
                }
            }
        }
        // lastError also stays null when health replies arrived but all failed validation, so that
        // case gets the no-compatible-address message.
        if (selected < 0) {
            throw new Exception(lastError == null ? "No compatible assigned-server address."
                    : "Assigned server did not respond over IPv6 or IPv4.");
        }

        JSONObject endpoint = servers.getJSONObject(selected);
        int port = endpoint.getInt("port");
        // Links use port + slot for slots 0 through 31, so the top allowed base is 65504 + 31 =
        // 65535.
        if (port <= 0 || port > 65504) {
            throw new Exception("Assigned server returned an invalid 32-link port range.");
        }
        stage.update("Establishing StarBonding session…");
        // The session request goes to the base port of the address family that passed the health
        // check.
        byte[] assignedResponse = exchangeLiteral(usable, selectedEndpoint, port,
                NativeBridge.buildAssignedRequest(selected, username), 5000);
        JSONObject assigned = new JSONObject(required(NativeBridge.parseAssignedResponse(assignedResponse),
                "Invalid assigned-server response."));
        // getBoolean throws if either flag is missing, so a partial reply also fails here.
        if (!assigned.getBoolean("accepted") || !assigned.getBoolean("v2")) {
            throw new Exception("Assigned server refused the compatible session request.");
        }

        // Decoded to 32 bytes, which are written as the first bytes on every bonded link.
        byte[] association = decodeHex(assigned.getString("association"));
        stage.update("Connecting bonded links…");
        List<Socket> links = new ArrayList<>();
        List<Integer> slots = new ArrayList<>();
        List<Long> handles = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // slot rises in the finally block for every usable network, even a skipped or failed one.
        // So a network's slot always equals its index in usable; for example, the third network
        // uses port + 2 even if the second failed.
        int slot = 0;
        for (AndroidNetworkRegistry.Entry network : usable) {
            if (cancelled.get()) throw new InterruptedException("Stopped");
            // Uses IPv6 when both the network and server have it, otherwise IPv4 if the network
            // has it; an empty host skips the network, and the finally still advances slot.
            String host = network.ipv6 && !endpoint.optString("ipv6").isEmpty()
                    ? endpoint.optString("ipv6")
                    : (network.ipv4 ? endpoint.optString("ipv4") : "");
            try {
                if (host.isEmpty()) continue;
                InetAddress address = addressFor(host);
                Socket socket = networks.connect(network.handle, address,
                        port + slot, 5000);
                track(socket);
                try {
                    socket.getOutputStream().write(association);
                    socket.getOutputStream().flush();
                    // A timeout of zero lets the long-lived link block on reads with no timeout.
                    socket.setSoTimeout(0);
                } catch (Exception ex) {
                    // A failed write closes this socket and rethrows to the catch below, which
                    // drops the error so the remaining networks are still tried.
                    untrack(socket);
                    throw ex;
                }
                // Successful links stay tracked, so close still closes them until
                // transferBondSocket is called.
                links.add(socket);
                slots.add(slot);
                handles.add(network.handle);
                names.add(network.name);
            } catch (Exception ignore) {
            } finally {
                slot++;
            }
        }
        if (links.isEmpty()) throw new Exception("No Android Network established a bonded transport.");
        // getInt and getLong throw if any allocation figure is missing, which fails the whole call
        // even after links are connected.
        return new Result(allocation.getInt("minutes"), allocation.getLong("kilobytes"),
                allocation.getInt("restreamLimit"), allocation.getInt("serverBuffer"), selectedEndpoint,
                endpoint.optString("ipv4"), endpoint.optString("ipv6"), port, association, links,
                slots, handles, names);
    }

    /**
     * Sets cancelled first so the loops stop, then closes each tracked socket, which unblocks any
     * read in progress.
     */
    @Override public void close() {
        cancelled.set(true);
        for (Socket socket : sockets) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        sockets.clear();
    }

    /**
     * Reconnects one slot after authentication, choosing the host and port + slot the same way
     * authenticate does but with a 1000 ms connect timeout. The returned socket stays tracked
     * until the caller calls transferBondSocket or closes it.
     */
    Socket connectBondLink(Result authenticated, AndroidNetworkRegistry.Entry network,
                           int slot) throws Exception {
        if (authenticated == null || network == null || slot < 0
                || slot >= 32) {
            throw new Exception("Invalid live bond link request.");
        }
        if (cancelled.get()) throw new InterruptedException("Stopped");
        // serverIpv6 and serverIpv4 come from optString, so they are never null, only possibly
        // empty.
        String host = network.ipv6 && !authenticated.serverIpv6.isEmpty()
                ? authenticated.serverIpv6
                : (network.ipv4 ? authenticated.serverIpv4 : "");
        if (host.isEmpty()) throw new Exception("No compatible assigned-server address for link.");
        Socket socket = networks.connect(network.handle, addressFor(host),
                authenticated.port + slot, 1000);
        track(socket);
        try {
            socket.getOutputStream().write(authenticated.association);
            socket.getOutputStream().flush();
            socket.setSoTimeout(0);
            return socket;
        } catch (Exception ex) {
            untrack(socket);
            throw ex;
        }
    }

    boolean leaseOwned() { return leaseOwned; }

    /**
     * Never throws: any failure returns false, and leaseOwned is cleared only when the server
     * replies with ok set to true.
     */
    boolean releaseLease(String username, char[] password, String sessionId,
                         List<AndroidNetworkRegistry.Entry> networks) {
        try {
            byte[] request = NativeBridge.encryptProcessJson(new JSONObject()
                    .put("type", "logout").put("sessionid", sessionId)
                    .put("username", username).put("password", new String(password)).toString());
            if (request == null) return false;
            String response = NativeBridge.decryptProcessJson(exchangeHost(networks,
                    "control.example", 8200, request,
                    3000));
            boolean ok = response != null && new JSONObject(response).optBoolean("ok", false);
            if (ok) leaseOwned = false;
            return ok;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Forwards the caller's JSON to the process server unchanged; a null from encryption is
     * reported as an oversized request.
     */
    JSONObject restream(JSONObject request, List<AndroidNetworkRegistry.Entry> networks)
            throws Exception {
        byte[] encrypted = NativeBridge.encryptProcessJson(request.toString());
        if (encrypted == null) throw new Exception("Restream request is too large.");
        String response = NativeBridge.decryptProcessJson(exchangeHost(networks,
                "control.example", 8200, encrypted,
                5000));
        if (response == null) throw new Exception("Invalid restream response.");
        JSONObject json = new JSONObject(response);
        if (!json.optBoolean("ok", false)) {
            throw new Exception(restreamError(json.optString("error")));
        }
        return json;
    }

    /**
     * Maps server error codes to user messages; any unknown or empty code gets the generic failure
     * text.
     */
    private static String restreamError(String code) {
        if ("restream_limit_reached".equals(code)) return "Restream destination limit reached.";
        if ("session_not_owned".equals(code)) return "The authenticated session is no longer active.";
        if ("not_found".equals(code)) return "Restream destination was not found.";
        if ("invalid_url_or_ingestip2".equals(code) ||
                "invalid_ingestip2".equals(code)) return "The server rejected the restream URL or ingest address.";
        if ("authentication_failed".equals(code)) return "Restream authentication failed.";
        return "Restream request failed.";
    }

    /**
     * Stops tracking without closing, so a later close leaves a socket that another owner now
     * holds.
     */
    void transferBondSocket(Socket socket) {
        sockets.remove(socket);
    }
}
