/*
 * Foreground service that runs one bonded session: START authenticates over every usable network,
 * hands the bond links to the runtime and keeps them matching the networks; while ACTIVE it samples
 * telemetry every second and reports usage every minute; STOP tears the session down and frees the
 * lease. All session work runs on one worker thread. The published state (latest snapshot, log,
 * upload samples) lives in static members that the activity reads in-process.
 */
package in.aldefen.starbonding;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onStartCommand queues START and STOP on the single worker thread, which also runs the
 * once-a-second sample and the once-a-minute account, so setup, teardown and telemetry never run
 * at the same time. start builds a Session around a new AndroidNetworkRegistry and a random
 * session id and publishes it through the static session field; establish then fills in plane,
 * result and links in that order. Network changes arrive through the registry's callback instead
 * of the worker, and only refresh the link manager and the snapshot. Every state change goes
 * through publish, which numbers the snapshot and notifies each listener. A stalled media path
 * makes recycle run establish again on the same Session.
 */
public final class StarBondingService extends Service {
    static final String ACTION_START = "in.aldefen.starbonding.START";
    static final String ACTION_STOP = "in.aldefen.starbonding.STOP";
    private static final String DEVICE_KEY_ALIAS = "starbonding.device.v1";
    private static final String CHANNEL = "session";
    private static final int NOTIFICATION_ID = 1;
    /**
     * The log keeps its newest 200 lines; the sample history keeps 120 values, which is two
     * minutes at one sample a second.
     */
    private static final int LOG_LIMIT = 200;
    private static final int SAMPLE_LIMIT = 120;

    /**
     * Called on whichever thread publishes: the worker, or the registry's network callback thread.
     */
    interface Listener { void onSessionChanged(SessionSnapshot snapshot); }

    /** What a running session needs; published so the activity can reach the restream calls. */
    private static final class Session {
        final String username; final String password; final String sessionId;
        final AndroidNetworkRegistry registry;
        /**
         * These fields are volatile because the activity's restream calls and the discovery server
         * read them from other threads while the worker sets them.
         */
        volatile ControlPlane plane;
        volatile ControlPlane.Result result;
        volatile LiveBondLinkManager links;
        Session(String username, String password, String sessionId, AndroidNetworkRegistry registry) {
            this.username = username; this.password = password; this.sessionId = sessionId; this.registry = registry;
        }
    }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * log, samples and generation are guarded by the class monitor, which the static synchronized
     * methods and publish both take.
     */
    private static final ArrayDeque<String> log = new ArrayDeque<>();
    private static final ArrayDeque<Long> samples = new ArrayDeque<>();
    /**
     * Grows by one with each publish, so later snapshots carry larger numbers.
     */
    private static long generation;
    private static volatile SessionSnapshot snapshot =
            new SessionSnapshot(SessionSnapshot.State.STOPPED, "Not connected.", 0, 0, Collections.emptyList(), 0);
    /**
     * Set by start before establish runs and cleared by closeSession; running() and the static
     * readers only see whether it is present.
     */
    private static volatile Session session;

    /**
     * The single thread that runs start, stop, sample, account and recycle, so the telemetry
     * fields below need no lock.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private UsernameDiscoveryServer discovery;
    private final TelemetrySmoother smoother = new TelemetrySmoother();
    /**
     * lastTx starts at -1, which equals TrafficStats.UNSUPPORTED, so no rate is computed before
     * resetTelemetry sets a real baseline.
     */
    private long lastTx = -1, lastRx = -1, lastCpuMs, lastTickMs, reportedTx;
    private boolean uploaded;
    private int exhaustedSamples;

    static SessionSnapshot snapshot() { return snapshot; }
    static void addListener(Listener listener) { listeners.addIfAbsent(listener); }
    static void removeListener(Listener listener) { listeners.remove(listener); }
    static boolean running() { return session != null; }

    static synchronized List<String> log() { return new ArrayList<>(log); }

    static synchronized void log(String entry) {
        // %tT formats the current time as hours:minutes:seconds before the entry; once there are
        // more than 200 lines, the oldest are dropped.
        log.addLast(String.format(Locale.US, "%tT %s", System.currentTimeMillis(), entry));
        while (log.size() > LOG_LIMIT) log.removeFirst();
    }

    static synchronized long[] uploadSamples() {
        // Copies the history oldest first, so the graph receives a stable array while sampling
        // goes on.
        long[] values = new long[samples.size()];
        int index = 0;
        for (long value : samples) values[index++] = value;
        return values;
    }

    static List<AndroidNetworkRegistry.Entry> networks() {
        Session current = session;
        // Empty when no session runs, because the registry exists only inside a Session.
        return current == null ? Collections.emptyList() : current.registry.entries();
    }

    /** One restream call on the active session; the reply's destinations in order. */
    static List<RestreamDestination> restream(String action, long id, String url, boolean active) throws Exception {
        Session current = session;
        // plane is set before authentication finishes, so restream calls can reach the server even
        // while the session is still STARTING.
        if (current == null || current.plane == null) throw new Exception("No active session.");
        JSONObject reply = current.plane.restream(new JSONObject().put("type", "restream")
                .put("action", action).put("sessionid", current.sessionId).put("username", current.username)
                .put("password", current.password).put("id", id).put("url", url).put("active", active),
                current.registry.entries());
        // A reply without a destinations array gives an empty list. An item without an id throws,
        // and the exception reaches the caller.
        JSONArray list = reply.optJSONArray("destinations");
        List<RestreamDestination> destinations = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            destinations.add(new RestreamDestination(item.getLong("id"),
                    RestreamActiveValue.decode(item.get("active")), item.optString("url")));
        }
        return destinations;
    }

    private static void publish(SessionSnapshot.State state, String message, long kbps, int cpu) {
        SessionSnapshot next;
        // The snapshot is built and stored under the class lock, so generation order matches store
        // order. Listeners are called after the lock is released.
        synchronized (StarBondingService.class) {
            Session current = session;
            next = new SessionSnapshot(state, message, kbps, cpu,
                    current == null ? Collections.emptyList() : current.registry.entries(), ++generation);
            snapshot = next;
        }
        for (Listener listener : listeners) listener.onSessionChanged(next);
    }

    private void publish(SessionSnapshot.State state, String message) {
        // Keeps the last rate and CPU figures and also replaces the notification text with the
        // message.
        publish(state, message, snapshot.totalUploadKbps, snapshot.cpuPercent);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, notification(message));
    }

    @Override public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Session", NotificationManager.IMPORTANCE_LOW));
        // The discovery server answers with the username only once authentication has produced a
        // result; before that, it answers with an empty string.
        discovery = new UsernameDiscoveryServer(() -> {
            Session current = session;
            return current == null || current.result == null ? "" : current.username;
        });
        discovery.start();
        // The first sample runs after one second and the first report after sixty seconds; both
        // return early unless the session is ACTIVE.
        worker.scheduleAtFixedRate(this::sample, 1, 1, TimeUnit.SECONDS);
        worker.scheduleAtFixedRate(this::account, 60, 60, TimeUnit.SECONDS);
    }

    private Notification notification(String message) {
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.maroon_star)
                .setContentTitle("StarBonding").setContentText(message).setOngoing(true).build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs for every command, STOP included, so a start through
        // startForegroundService is always followed by a foreground notification.
        startForeground(NOTIFICATION_ID, notification(snapshot.message));
        String action = intent == null ? null : intent.getAction();
        if (ACTION_START.equals(action)) {
            String username = intent.getStringExtra("username");
            String password = intent.getStringExtra("password");
            boolean remember = intent.getBooleanExtra("remember", false);
            // The extras are read on the main thread, and the session work itself is queued on the
            // worker.
            worker.execute(() -> start(username, password, remember));
        } else if (ACTION_STOP.equals(action)) {
            worker.execute(this::stop);
        }
        return START_NOT_STICKY;
    }

    private void start(String username, String password, boolean remember) {
        // A new START replaces any running session, and the old one is torn down first.
        if (session != null) closeSession();
        publish(SessionSnapshot.State.STARTING, "Starting session…");
        // Registry callbacks that fire while it is being built run before session is set to it and
        // so see no session.
        Session current = new Session(username, password, UUID.randomUUID().toString(),
                new AndroidNetworkRegistry(this, this::networksChanged));
        session = current;
        try {
            establish(current);
            // The usage baseline becomes the transmit counter that establish just reset.
            // Credentials are saved only after a successful establish.
            reportedTx = lastTx;
            if (remember) new SecureCredentialStore(this).saveCredentials(username, password);
        } catch (Exception ex) {
            fail(ex);
        }
    }

    /** Authenticates, hands every bond socket to the runtime and starts the link manager. */
    private void establish(Session current) throws Exception {
        ControlPlane plane = new ControlPlane(current.registry);
        // The plane is stored before authenticate so that restream and closeLinks can reach it,
        // even if authentication later fails. Progress messages are published as STARTING.
        current.plane = plane;
        ControlPlane.Result result = plane.authenticate(current.username, current.password.toCharArray(),
                current.sessionId, hardwareKey(), devicePublicKeyDer(), current.registry.entries(),
                message -> publish(SessionSnapshot.State.STARTING, message));
        for (int i = 0; i < result.bondSockets.size(); i++) {
            Socket socket = result.bondSockets.get(i);
            // fromSocket holds a duplicate of the socket's descriptor. detachFd takes ownership of
            // that duplicate, so closing the wrapper and then the socket leaves the fd open for
            // the runtime.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromSocket(socket);
            int fd = descriptor.detachFd();
            descriptor.close();
            plane.transferBondSocket(socket);
            socket.close();
            // addRuntimeLink refuses a negative fd or a slot outside 0 to 31; the fd is then
            // adopted and closed so that it is not left open.
            if (!NativeBridge.addRuntimeLink(fd, result.bondSlots.get(i), result.bondHandles.get(i),
                    result.bondNames.get(i))) {
                ParcelFileDescriptor.adoptFd(fd).close();
            }
        }
        // result is set only after every socket has been handed over, so the discovery server
        // starts giving the username out at this point.
        current.result = result;
        current.links = new LiveBondLinkManager(plane, result, current.registry.entries(), StarBondingService::log);
        // The counters are rebaselined so the first sample measures from here and not from before
        // authentication.
        resetTelemetry();
        log("session active: " + result.bondSockets.size() + " links to " + result.endpoint + ":" + result.port);
        publish(SessionSnapshot.State.ACTIVE, String.format(Locale.US, "Bonded %d links; %d minutes, %s available.",
                result.bondSockets.size(), result.minutes, data(result.kilobytes)));
    }

    private static String data(long kilobytes) {
        // For example, 5120 kilobytes becomes "5.0 MB".
        return String.format(Locale.US, "%.1f MB", kilobytes / 1024.0);
    }

    private void fail(Exception ex) {
        // Exceptions without a message are reported by their class name.
        String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
        log("session failed: " + message);
        // FAILURE is published before closeSession, so this snapshot still lists the session's
        // networks.
        publish(SessionSnapshot.State.FAILURE, message);
        closeSession();
        // DETACH leaves the notification with the failure message showing after the service stops.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    /**
     * Runs on the registry's callback thread, not the worker. It refreshes the link manager and
     * republishes the current state so that the snapshot's network list changes.
     */
    private void networksChanged() {
        Session current = session;
        if (current == null) return;
        LiveBondLinkManager links = current.links;
        if (links != null) links.update(current.registry.entries());
        SessionSnapshot last = snapshot;
        publish(last.state, last.message, last.totalUploadKbps, last.cpuPercent);
    }

    private void stop() {
        if (session == null) {
            // Without a session, the service still reports STOPPED so that the screen shows a
            // settled state.
            publish(SessionSnapshot.State.STOPPED, "Not connected.");
        } else {
            publish(SessionSnapshot.State.STOPPING, "Stopping session…");
            closeSession();
            log("session stopped");
            publish(SessionSnapshot.State.STOPPED, "Session stopped.");
        }
        // REMOVE drops the notification after a deliberate stop.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /** Closes the links, frees an owned lease, closes the plane and the registry. */
    private void closeSession() {
        Session current = session;
        if (current == null) return;
        closeLinks(current);
        current.registry.close();
        // session is cleared only after links, lease and registry are closed, so publish calls
        // made during teardown still see the session.
        synchronized (StarBondingService.class) { session = null; }
    }

    private void closeLinks(Session current) {
        // The link manager is closed first, then the lease is released while the plane is still
        // open, then the plane is closed and the runtime links are removed. recycle calls this
        // without clearing the session.
        if (current.links != null) current.links.close();
        ControlPlane plane = current.plane;
        if (plane != null) {
            if (plane.leaseOwned()) plane.releaseLease(current.username, current.password.toCharArray(),
                    current.sessionId, current.registry.entries());
            plane.close();
        }
        NativeBridge.removeAllRuntimeLinks();
    }

    private void resetTelemetry() {
        lastTx = TrafficStats.getUidTxBytes(Process.myUid());
        lastRx = TrafficStats.getUidRxBytes(Process.myUid());
        lastCpuMs = Process.getElapsedCpuTime();
        lastTickMs = SystemClock.elapsedRealtime();
        // uploaded starts false so the stall check waits until something has actually been sent.
        uploaded = false;
        exhaustedSamples = 0;
    }

    /** Once a second while ACTIVE: upload rate, CPU share and the media recovery count. */
    private void sample() {
        Session current = session;
        if (current == null || snapshot.state != SessionSnapshot.State.ACTIVE) return;
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        long rx = TrafficStats.getUidRxBytes(Process.myUid());
        long now = SystemClock.elapsedRealtime(), cpuMs = Process.getElapsedCpuTime();
        // elapsed is at least 1 ms, so the divisions below cannot divide by zero.
        long elapsed = Math.max(1, now - lastTickMs);
        // CPU share is CPU time over wall time; for example, 250 ms of CPU in 1000 ms gives 25.
        int cpu = (int) Math.min(100, Math.max(0, (cpuMs - lastCpuMs) * 100 / elapsed));
        boolean available = tx != TrafficStats.UNSUPPORTED && lastTx != TrafficStats.UNSUPPORTED;
        // Bytes times 8 over milliseconds gives kilobits per second; for example, 125000 bytes in
        // 1000 ms gives 1000 kbps. Unsupported counters give -1, which the smoother receives as
        // unavailable.
        long kbps = available ? Math.max(0, tx - lastTx) * 8 / elapsed : -1;
        long shown = smoother.update(kbps, available);
        if (available) {
            synchronized (StarBondingService.class) {
                samples.addLast(kbps);
                while (samples.size() > SAMPLE_LIMIT) samples.removeFirst();
            }
            // The stall counter's inputs are whether nothing more was sent after earlier uploads
            // and whether nothing was received.
            exhaustedSamples = MediaRecoveryPolicy.nextSamples(exhaustedSamples,
                    uploaded && tx == lastTx, rx == lastRx);
            uploaded |= tx > lastTx;
        }
        lastTx = tx; lastRx = rx; lastCpuMs = cpuMs; lastTickMs = now;
        // Publishes every second while ACTIVE, so Home re-renders each second. The shown rate is
        // clamped at 0.
        publish(SessionSnapshot.State.ACTIVE, snapshot.message, Math.max(0, shown), cpu);
        // recycle runs on the worker after this sample is published.
        if (MediaRecoveryPolicy.shouldRecycle(exhaustedSamples)) recycle(current);
    }

    /** Re-authenticates the session once when the media path has stalled. */
    private void recycle(Session current) {
        log("media stalled: re-authenticating");
        publish(SessionSnapshot.State.RETRY, "Media stalled; reconnecting…");
        // closeLinks releases an owned lease and closes the plane. establish then authenticates
        // again with the same session id and registry, and any failure ends the session through
        // fail.
        closeLinks(current);
        try {
            establish(current);
        } catch (Exception ex) {
            fail(ex);
        }
    }

    /** Every 60 s while ACTIVE: reports the kilobytes sent since the last report. */
    private void account() {
        Session current = session;
        if (current == null || current.plane == null || snapshot.state != SessionSnapshot.State.ACTIVE) return;
        long tx = TrafficStats.getUidTxBytes(Process.myUid());
        // For example, a reportedTx of 1000000 and a tx of 3097152 report 2048 KB. An unsupported
        // counter or a missing baseline reports 0.
        long used = tx == TrafficStats.UNSUPPORTED || reportedTx < 0 ? 0 : Math.max(0, tx - reportedTx) / 1024;
        try {
            long remaining = current.plane.accounting(current.username, current.password.toCharArray(),
                    current.sessionId, used, current.registry.entries());
            // The baseline advances only after a successful report, so the bytes from a failed
            // report are counted in the next one.
            reportedTx = tx;
            ControlPlane.Result result = current.result;
            publish(SessionSnapshot.State.ACTIVE, String.format(Locale.US, "Bonded %d links; %s remaining.",
                    result == null ? 0 : result.bondSockets.size(), data(remaining)));
        } catch (Exception ex) {
            log("accounting: " + ex.getMessage());
        }
    }

    private byte[] hardwareKey() throws Exception {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // Gives a 32-byte SHA-256 digest of ANDROID_ID, the same for every session on this device;
        // String.valueOf hashes a null id as the text "null".
        return MessageDigest.getInstance("SHA-256").digest(String.valueOf(id).getBytes(StandardCharsets.UTF_8));
    }

    /** X.509 DER of the device key pair, made in AndroidKeyStore on first use. */
    private static byte[] devicePublicKeyDer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key pair is made once under its alias and reused by later sessions; only the public
        // key ever leaves the keystore.
        if (keyStore.containsAlias(DEVICE_KEY_ALIAS)) {
            return keyStore.getCertificate(DEVICE_KEY_ALIAS).getPublicKey().getEncoded();
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setDigests(KeyProperties.DIGEST_SHA256).build());
        return generator.generateKeyPair().getPublic().getEncoded();
    }

    @Override public void onDestroy() {
        discovery.close();
        // shutdownNow drops queued tasks and interrupts the one running.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * The service is only started with intents, never bound, so it returns no binder.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
