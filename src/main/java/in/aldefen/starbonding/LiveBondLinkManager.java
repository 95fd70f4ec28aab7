/*
 * Keeps the bonded links matched to the current Android networks after authentication. A single
 * scheduled thread runs reconcile every second on the latest list from update. It drops links
 * whose network changed handle or was absent for MISSING_SCAN_LIMIT scans, and connects each
 * eligible network whose slot lacks a live native link. slots maps a network identity to one of 32
 * positions, seeded from the authentication Result, and connectedHandles records which handle the
 * native runtime holds per slot. The maps and array are touched only by the constructor and that
 * thread.
 */
package in.aldefen.starbonding;

import android.os.ParcelFileDescriptor;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class LiveBondLinkManager implements AutoCloseable {
    interface Logger { void add(String entry); }

    /**
     * With the one-second period, a network missing for three scans in a row loses its link; one
     * reappearance resets the count.
     */
    private static final int MISSING_SCAN_LIMIT = 3;

    private final ControlPlane plane;
    private final ControlPlane.Result assignment;
    private final Logger logger;
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Entries are added but never removed here, so an identity keeps its slot, and therefore its
     * port, across disappearances.
     */
    private final Map<String, Integer> slots = new HashMap<>();
    private final Map<String, Integer> missingScans = new HashMap<>();
    private final Map<String, String> lastFailure = new HashMap<>();
    /**
     * Indexed by slot; Long.MIN_VALUE means the native runtime holds no link for that slot.
     */
    private final long[] connectedHandles =
            new long[32];
    /**
     * Replaced whole by update and copied at the start of each scan, so a scan sees one consistent
     * list.
     */
    private volatile List<AndroidNetworkRegistry.Entry> networks = new ArrayList<>();
    private volatile boolean closed;

    LiveBondLinkManager(ControlPlane plane, ControlPlane.Result assignment,
                        List<AndroidNetworkRegistry.Entry> initial, Logger logger) {
        this.plane = plane;
        this.assignment = assignment;
        this.logger = logger;
        this.networks = new ArrayList<>(initial);
        Arrays.fill(connectedHandles, Long.MIN_VALUE);
        // Seeds from the Result's parallel lists so that links made during authentication keep
        // their slots.
        for (int i = 0; i < assignment.bondSlots.size(); i++) {
            int slot = assignment.bondSlots.get(i);
            long handle = assignment.bondHandles.get(i);
            slots.put(identity(assignment.bondNames.get(i), handle), slot);
            connectedHandles[slot] = handle;
        }
        // First scan runs at once; a single-thread executor means scans never overlap.
        worker.scheduleAtFixedRate(this::reconcile, 0L, 1L, TimeUnit.SECONDS);
    }

    /**
     * Prefers the interface name so a network that returns with a new handle maps to the same
     * slot. For example, name wlan0 gives "interface:wlan0", and a null or empty name falls back
     * to the unsigned handle.
     */
    private static String identity(String name, long handle) {
        return name != null && !name.isEmpty()
                ? "interface:" + name
                : "handle:" + Long.toUnsignedString(handle);
    }

    private static boolean eligible(AndroidNetworkRegistry.Entry entry) {
        return entry != null && (entry.ipv4 || entry.ipv6);
    }

    /**
     * Returns the lowest slot from 0 to 31 not held by any identity, or null when all 32 are
     * taken.
     */
    private Integer allocateSlot() {
        boolean[] used = new boolean[32];
        for (int slot : slots.values()) {
            if (slot >= 0 && slot < used.length) used[slot] = true;
        }
        for (int i = 0; i < used.length; i++) {
            if (!used[i]) return i;
        }
        return null;
    }

    /**
     * Adopting the raw descriptor gives it an owner whose close releases it.
     */
    private static void closeFd(int fd) {
        try {
            ParcelFileDescriptor.adoptFd(fd).close();
        } catch (Exception ignored) {}
    }

    private void reconcile() {
        if (closed) return;
        try {
            List<AndroidNetworkRegistry.Entry> current = new ArrayList<>(networks);
            Map<String, AndroidNetworkRegistry.Entry> active = new HashMap<>();
            for (AndroidNetworkRegistry.Entry entry : current) {
                if (eligible(entry)) active.put(identity(entry.name, entry.handle), entry);
            }

            for (Map.Entry<String, Integer> stored : new ArrayList<>(slots.entrySet())) {
                String id = stored.getKey();
                int slot = stored.getValue();
                long connected = connectedHandles[slot];
                AndroidNetworkRegistry.Entry entry = active.get(id);
                // The miss count keeps rising after removal; the link is removed only once and
                // only if one exists.
                if (entry == null) {
                    int missed = missingScans.getOrDefault(id, 0) + 1;
                    missingScans.put(id, missed);
                    if (missed >= MISSING_SCAN_LIMIT && connected != Long.MIN_VALUE) {
                        NativeBridge.removeRuntimeLink(slot, connected);
                        connectedHandles[slot] = Long.MIN_VALUE;
                        logger.add("bond link removed slot=" + slot +
                                " after " + missed + " scans");
                    }
                } else {
                    missingScans.remove(id);
                    // Same identity but a new handle means a different network, so the old link is
                    // dropped at once and the second pass reconnects it.
                    if (connected != Long.MIN_VALUE && connected != entry.handle) {
                        NativeBridge.removeRuntimeLink(slot, connected);
                        connectedHandles[slot] = Long.MIN_VALUE;
                    }
                }
            }

            Set<String> attempted = new HashSet<>();
            for (AndroidNetworkRegistry.Entry entry : current) {
                if (!eligible(entry)) continue;
                String id = identity(entry.name, entry.handle);
                // Several entries with one identity, such as a shared interface name, get only the
                // first one connected per scan.
                if (!attempted.add(id)) continue;
                Integer slot = slots.get(id);
                if (slot == null) {
                    slot = allocateSlot();
                    if (slot == null) continue;
                    slots.put(id, slot);
                }
                long connected = connectedHandles[slot];
                // A link is kept only if the handle matches and the runtime reports it active;
                // anything else is removed and retried each scan.
                if (connected == entry.handle
                        && NativeBridge.runtimeLinkActive(slot, entry.handle)) {
                    lastFailure.remove(id);
                    continue;
                }
                if (connected != Long.MIN_VALUE) {
                    NativeBridge.removeRuntimeLink(slot, connected);
                    connectedHandles[slot] = Long.MIN_VALUE;
                }
                connect(id, slot, entry);
            }
        } catch (Throwable throwable) {
            logger.add("live bond reconciliation failed: " + safe(throwable));
        }
    }

    private void connect(String id, int slot, AndroidNetworkRegistry.Entry entry) {
        try {
            Socket socket = plane.connectBondLink(assignment, entry, slot);
            int nativeFd = -1;
            try {
                // fromSocket holds a duplicate of the socket's descriptor; detachFd takes that raw
                // number out so closing the wrapper does not close it.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(socket);
                nativeFd = descriptor.detachFd();
                descriptor.close();
                // Removed from ControlPlane tracking so that its close no longer reaches this
                // socket.
                plane.transferBondSocket(socket);
                socket.close(); // close only the Java wrapper; the detached descriptor stays open
                if (!NativeBridge.addRuntimeLink(nativeFd, slot, entry.handle,
                        entry.name)) {
                    throw new Exception("native runtime rejected link");
                }
                // from here on the descriptor is owned by the native runtime and not closed here
                nativeFd = -1;
                connectedHandles[slot] = entry.handle;
                lastFailure.remove(id);
                logger.add("bond link added slot=" + slot + " name=" + entry.name);
            } catch (Throwable throwable) {
                // A non-negative nativeFd means the runtime never took the descriptor, so it is
                // closed here; the socket is also closed for failures before the detach.
                if (nativeFd >= 0) closeFd(nativeFd);
                try { socket.close(); } catch (Exception ignored) {}
                throw throwable;
            }
        } catch (Exception ex) {
            String message = safe(ex);
            // put returns the previous message, so the same failure repeated every second is
            // logged only once, until the reason changes or a connect succeeds.
            if (!message.equals(lastFailure.put(id, message))) {
                logger.add("bond link pending slot=" + slot +
                        " name=" + entry.name + " reason=" + message);
            }
        }
    }

    /**
     * Takes effect at the next scan.
     */
    void update(List<AndroidNetworkRegistry.Entry> values) {
        networks = new ArrayList<>(values);
    }

    /**
     * shutdownNow interrupts a running scan, and closed stops any scan that starts afterwards;
     * native links are not removed here.
     */
    @Override public void close() {
        closed = true;
        worker.shutdownNow();
    }

    /**
     * Keeps log lines on one line: CR and LF become spaces, and any character outside printable
     * ASCII becomes '?', so é turns into ?. An empty or null message becomes the exception's
     * simple class name.
     */
    private static String safe(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isEmpty()) {
            message = throwable.getClass().getSimpleName();
        }
        return message.replace('\r', ' ').replace('\n', ' ')
                .replaceAll("[^ -~]", "?");
    }
}
