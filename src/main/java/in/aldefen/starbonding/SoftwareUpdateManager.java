/*
 * Checks a fixed HTTPS endpoint for a newer app version, downloads and verifies the package, and
 * then lets an activity hand it to the system installer. One shared instance owns a single worker
 * thread, and both the hourly schedule and checkAsync lead into check, which publishes every state
 * change to the listeners. check fetches the version text and compares it with the installed
 * versionName. It then fetches the expected SHA-256, streams the package to a partial file while
 * hashing it, inspects the package's identity and signers, and renames the file into place.
 * requestInstall acts only once state is READY, and it serves that file through
 * SoftwareUpdateProvider.
 */
package in.aldefen.starbonding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

final class SoftwareUpdateManager {
    enum State {IDLE, CHECKING, CURRENT, READY, FAILED}

    interface Listener { void onSoftwareUpdateChanged(); }
    /**
     * Upper bound of 250 MiB (262,144,000 bytes), checked against both the advertised length and
     * the bytes actually read.
     */
    private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
    private static final String VERSION_URL = "https://updates.example/android.version";
    private static final String HASH_URL = "https://updates.example/android.sha256";
    private static final String APK_URL = "https://updates.example/app.apk";
    private static volatile SoftwareUpdateManager instance;

    private final Context context;
    /**
     * Every check runs on this one thread, so two checks never overlap even when the schedule and
     * a manual request coincide.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * True from the moment checkAsync admits a request until check returns; a request arriving in
     * that window is dropped, not queued.
     */
    private final AtomicBoolean checking = new AtomicBoolean();
    /**
     * Elapsed-realtime start of the last admitted check; zero means none has run yet, which lets
     * the very first request through the throttle.
     */
    private final AtomicLong lastCheckStartedMs = new AtomicLong();
    private volatile State state = State.IDLE;
    private volatile String message = "Update check has not run.";
    private volatile String availableVersion = "";
    /**
     * Set only after the package passed every check and was moved into place; a later failed check
     * leaves it set, but state is then no longer READY.
     */
    private volatile File verifiedApk;

    private SoftwareUpdateManager(final Context context) {
        this.context = context.getApplicationContext();
        // The first automatic check fires one hour after construction and then hourly, and each
        // run passes through the same throttle as manual requests.
        worker.scheduleAtFixedRate(this::checkAsync, 1, 1, TimeUnit.HOURS);
    }

    /**
     * Double-checked creation on the volatile field: only the first caller's context is used,
     * reduced to its application context.
     */
    static SoftwareUpdateManager get(final Context context) {
        SoftwareUpdateManager value = instance;
        if (value == null) {
            synchronized (SoftwareUpdateManager.class) {
                value = instance;
                if (value == null) { value = new SoftwareUpdateManager(context); instance = value; }
            }
        }
        return value;
    }

    /**
     * Calls the listener once immediately, on the caller's thread, so it can show the current
     * state before any change happens.
     */
    void addListener(final Listener listener) { listeners.addIfAbsent(listener); listener.onSoftwareUpdateChanged(); }
    void removeListener(final Listener listener) { listeners.remove(listener); }
    State state() { return state; }
    String message() { return message; }
    String availableVersion() { return availableVersion; }

    void checkAsync() {
        final long requestMs = SystemClock.elapsedRealtime();
        final long lastStartedMs = lastCheckStartedMs.get();
        // Ignore requests made within 30 seconds of the previous check.
        if (lastStartedMs > 0 && requestMs - lastStartedMs < 30_000) return;
        // Claims the single in-flight slot; the timestamp is recorded only after winning it, so a
        // rejected request doesn't push back the throttle.
        if (!checking.compareAndSet(false, true)) return;
        lastCheckStartedMs.set(requestMs);
        worker.execute(() -> {
            // Clearing the flag in finally means an unexpected throw from check still lets later
            // requests in.
            try { check(); } finally { checking.set(false); }
        });
    }

    boolean requestInstall(final Activity activity) {
        final File apk = verifiedApk;
        if (state != State.READY || apk == null || !apk.isFile()) return false;
        // Without permission to install packages, it opens this app's settings page and returns
        // false; the caller has to call again once the user grants it.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName())));
            return false;
        }
        // The installer opens the package through the provider's content URI, and the read grant
        // flag gives it access to that single URI.
        final Uri apkUri = SoftwareUpdateProvider.uri(activity);
        activity.startActivity(new Intent(Intent.ACTION_VIEW)
            .setDataAndType(apkUri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        return true;
    }

    private void check() {
        publish(State.CHECKING, "Checking for software updates.");
        File temporary = null;
        try {
            final PackageInfo installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            final SoftwareVersion current = SoftwareVersion.parse(installed.versionName);
            final SoftwareVersion latest = SoftwareVersion.parse(fetchText(VERSION_URL, 128));
            if (current == null || latest == null) throw new Exception("The update version is invalid.");
            // An equal or older remote version counts as current: 1.4.0 against an installed 1.4.0
            // publishes CURRENT without downloading anything.
            if (latest.compareTo(current) <= 0) { publish(State.CURRENT, "Software is up to date."); return; }
            // Surrounding whitespace and upper case are normalised away so the text compares with
            // hex, which always emits lower case.
            final String expectedSha = fetchText(HASH_URL, 256).trim().toLowerCase(Locale.US);
            // Must be exactly 64 hex digits, the length of a SHA-256 digest written as text.
            if (!expectedSha.matches("[0-9a-f]{64}")) throw new Exception("The update hash is invalid.");
            final File directory = new File(context.getCacheDir(), "software-updates");
            if (!directory.exists() && !directory.mkdirs()) throw new Exception("Unable to create update storage.");
            // Downloading into a .part file means the final name only ever holds a package that
            // passed both the hash check and the package check.
            temporary = new File(directory, "starbonding.apk.part");
            final File verified = new File(directory, "starbonding.apk");
            downloadApk(temporary, expectedSha);
            verifyPackage(temporary, latest);
            try {
                // Replaces any older verified file, trying an atomic rename first and falling back
                // to a plain move where the file system does not support it.
                Files.move(temporary.toPath(), verified.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (final AtomicMoveNotSupportedException exception) {
                Files.move(temporary.toPath(), verified.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            verifiedApk = verified;
            availableVersion = latest.toString();
            publish(State.READY, "Update " + availableVersion + " ready \u2014 tap to install.");
        } catch (final Exception ignored) {
            // Any failure (network, parsing or verification) deletes the partial file and reports
            // the same FAILED message; the cause is not kept.
            if (temporary != null && temporary.isFile()) temporary.delete();
            publish(State.FAILED, "Update check unavailable.");
        }
    }

    private void downloadApk(final File temporary, final String expectedSha) throws Exception {
        final HttpsURLConnection connection = open(APK_URL);
        try {
            final long contentLength = connection.getContentLengthLong();
            // The server must send a positive Content-Length within the limit; an unknown length
            // reads as -1 and is rejected here.
            if (contentLength <= 0 || contentLength > MAX_APK_BYTES) throw new Exception("Update size is invalid.");
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            long total = 0;
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream output = new FileOutputStream(temporary, false)) {
                final byte[] buffer = new byte[64 * 1024];
                // Each chunk is hashed and written in the same pass, and the running total
                // enforces the limit even if the server sends more than it announced.
                for (int count; (count = input.read(buffer)) >= 0;) {
                    if (count == 0) continue;
                    total += count;
                    if (total > MAX_APK_BYTES) throw new Exception("Update exceeds the size limit.");
                    digest.update(buffer, 0, count);
                    output.write(buffer, 0, count);
                }
                // Forces the bytes to storage before the later rename exposes them under the
                // verified name.
                output.getFD().sync();
            }
            // A short body simply ends the stream without error, so comparing the total with
            // Content-Length is what catches truncation.
            if (total != contentLength || !hex(digest.digest()).equals(expectedSha))
                throw new Exception("Update integrity check failed.");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Compares the archive with the installed app: same package name, a versionName equal to the
     * advertised one, a strictly higher version code, and an identical set of signing
     * certificates.
     */
    private void verifyPackage(final File file, final SoftwareVersion expected) throws Exception {
        final PackageManager packageManager = context.getPackageManager();
        final PackageInfo candidate = packageManager.getPackageArchiveInfo(
            file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        final PackageInfo installed = packageManager.getPackageInfo(
            context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (candidate == null || !context.getPackageName().equals(candidate.packageName))
            throw new Exception("Update package identity is invalid.");
        final SoftwareVersion version = SoftwareVersion.parse(candidate.versionName);
        // For example, an archive named 2.0.1 fails when 2.0.0 was advertised, even though it is
        // newer.
        if (version == null || version.compareTo(expected) != 0 ||
                candidate.getLongVersionCode() <= installed.getLongVersionCode())
            throw new Exception("Update package version is invalid.");
        if (!signatureSet(candidate).equals(signatureSet(installed)))
            throw new Exception("Update signing identity is invalid.");
    }

    /**
     * Reduces each signer certificate to a SHA-256 hex string so the two sets compare by equals
     * regardless of order; missing signer info throws.
     */
    private static Set<String> signatureSet(final PackageInfo info) throws Exception {
        final Signature[] signatures = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        if (signatures == null || signatures.length == 0) throw new Exception("Package signing identity is missing.");
        final Set<String> digests = new HashSet<>();
        for (final Signature signature : signatures)
            digests.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return digests;
    }

    private String fetchText(final String address, final int maximum) throws Exception {
        final HttpsURLConnection connection = open(address);
        try {
            // An announced length over the limit is rejected up front; an unknown length of -1
            // passes and is bounded by the read loop instead.
            if (connection.getContentLength() > maximum) throw new Exception("Update metadata is too large.");
            try (InputStream input = new BufferedInputStream(connection.getInputStream())) {
                // The spare byte is what reveals an oversize body: with maximum 128 the buffer
                // holds 129, and reaching 129 throws.
                final byte[] bytes = new byte[maximum + 1];
                int total = 0;
                for (int count; (count = input.read(bytes, total, bytes.length - total)) > 0;) {
                    total += count;
                    if (total > maximum) throw new Exception("Update metadata is too large.");
                }
                return new String(bytes, 0, total, StandardCharsets.US_ASCII);
            }
        } finally {
            connection.disconnect();
        }
    }

    private HttpsURLConnection open(final String address) throws Exception {
        final URL url = new URL(address);
        if (!"https".equalsIgnoreCase(url.getProtocol())) throw new Exception("HTTPS is required.");
        final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(30_000);
        // Redirects are not followed, so a 3xx answer fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.connect();
        // Disconnects here because the caller never receives the connection on this path.
        if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("Update server returned an error.");
        }
        return connection;
    }

    static String hex(final byte[] bytes) {
        final StringBuilder output = new StringBuilder(bytes.length * 2);
        // Masking with 0xff maps a negative byte into 0 to 255, so byte -1 prints as ff.
        for (final byte value : bytes) output.append(String.format(Locale.US, "%02x", value & 0xff));
        return output.toString();
    }

    /**
     * Only called from check, which runs on the worker thread, so listeners are notified on that
     * thread.
     */
    private void publish(final State newState, final String newMessage) {
        state = newState;
        message = newMessage;
        for (final Listener listener : listeners) listener.onSoftwareUpdateChanged();
    }
}
