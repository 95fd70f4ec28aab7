/*
 * Robolectric tests of StarBondingService and its helpers. The service is driven only through
 * START and STOP intents, and its progress is polled through the static
 * StarBondingService.snapshot(). Other checks cover the username discovery socket and usage
 * accounting across a media re-authentication, using shadowed traffic counters. Resuming after a
 * package update through the manifest's receiver is tested too. Pure-function checks cover
 * SecureCredentialStore, TelemetrySmoother, MediaRecoveryPolicy, SoftwareVersion,
 * RestreamActiveValue and UsernameDiscoveryServer.responseFor.
 */
package in.aldefen.starbonding;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.TrafficStats;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class StarBondingServiceTest {
    private Application app;
    private long handle;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The handle of the network StubHost installs; tests use it to check runtime link slot 0.
        handle = StubHost.install(app).getNetworkHandle();
    }

    private ServiceController<StarBondingService> start(String user, String password, boolean remember) {
        // The remember extra decides whether credentials are stored for resuming.
        return Robolectric.buildService(StarBondingService.class, new Intent(app, StarBondingService.class)
                .setAction("in.aldefen.starbonding.START").putExtra("username", user)
                .putExtra("password", password).putExtra("remember", remember)).create().startCommand(0, 1);
    }

    private static boolean reaches(SessionSnapshot.State state) throws Exception {
        return StubHost.await(() -> StarBondingService.snapshot().state == state);
    }

    private static void stop(ServiceController<StarBondingService> service) throws Exception {
        // STOP goes to the same controller with start id 2, and the helper waits until the session
        // reports STOPPED.
        service.withIntent(new Intent("in.aldefen.starbonding.STOP")).startCommand(0, 2);
        assertTrue(reaches(SessionSnapshot.State.STOPPED));
    }

    /**
     * Connects over loopback, sends the request signature, then reads until the server closes. The
     * reply is the signed-in username in UTF-8.
     */
    private static String discoveredUsername() throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), UsernameDiscoveryServer.PORT)) {
            socket.getOutputStream().write(UsernameDiscoveryServer.REQUEST_SIGNATURE);
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test public void startBondsServesTheUsernameAndStopFreesTheLease() throws Exception {
        ServiceController<StarBondingService> service = start("erin", "erin-secret", false);
        assertTrue(reaches(SessionSnapshot.State.ACTIVE));
        assertTrue(NativeBridge.runtimeLinkActive(0, handle));
        assertEquals("lo", StarBondingService.snapshot().links.get(0).name);
        assertEquals("erin", discoveredUsername());
        stop(service);
        // Once stopped, the link is gone. Starting the same account again succeeds, which shows
        // the lease was freed.
        assertFalse(NativeBridge.runtimeLinkActive(0, handle));
        ServiceController<StarBondingService> again = start("erin", "erin-secret", false);
        assertTrue(reaches(SessionSnapshot.State.ACTIVE));
        stop(again);
    }

    @Test public void wrongPasswordEndsInFailure() throws Exception {
        start("erin", "wrong", true);
        assertTrue(reaches(SessionSnapshot.State.FAILURE));
        assertEquals("Authentication failed.", StarBondingService.snapshot().message);
        // Even with remember set, a failed login leaves no stored password.
        assertEquals("", new SecureCredentialStore(app).password());
    }

    /** The device's per-uid traffic counters, as the test sets them. */
    @Implements(TrafficStats.class)
    public static class ShadowUidTraffic {
        /**
         * Volatile because the service reads these counters from its worker thread while the test
         * writes them.
         */
        static volatile long tx, rx;
        @Implementation protected static long getUidTxBytes(int uid) { return tx; }
        @Implementation protected static long getUidRxBytes(int uid) { return rx; }
    }

    @Test @Config(shadows = ShadowUidTraffic.class)
    public void usageSentBeforeAMediaRecycleIsReported() throws Exception {
        // Both counters start at 1 MiB (1 << 20 = 1048576 bytes).
        ShadowUidTraffic.tx = ShadowUidTraffic.rx = 1 << 20;
        ServiceController<StarBondingService> service = start("dave", "dave-secret", false);
        assertTrue(reaches(SessionSnapshot.State.ACTIVE));
        // 10 MiB more are sent while received bytes stay the same. The test then waits for the
        // service to log a media stall and re-authenticate.
        ShadowUidTraffic.tx += 10 << 20;
        assertTrue(StubHost.await(() -> StarBondingService.log().stream()
                .anyMatch(entry -> entry.endsWith("media stalled: re-authenticating"))));
        // account is private and must run on the service's own worker, so it is reached by
        // reflection and submitted there. get() blocks until it has finished.
        Field worker = StarBondingService.class.getDeclaredField("worker");
        Method account = StarBondingService.class.getDeclaredMethod("account");
        worker.setAccessible(true);
        account.setAccessible(true);
        ((ScheduledExecutorService) worker.get(service.get())).submit(() -> account.invoke(service.get())).get();
        // The remaining figure must include the 10 MiB sent before the re-authentication.
        assertEquals("Bonded 1 links; 502.0 MB remaining.", StarBondingService.snapshot().message);
        stop(service);
    }

    /** Delivers MY_PACKAGE_REPLACED to the manifest's receiver for it, as Android does. */
    private Intent replaced() throws Exception {
        // Each receiver the package manager lists for the action is created by reflection and its
        // onReceive called directly. The next recorded service intent, or null, is returned.
        Intent intent = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance())
                    .onReceive(app, intent);
        }
        return shadowOf(app).getNextStartedService();
    }

    @Test public void rememberedCredentialsResumeAfterAnUpdate() throws Exception {
        ServiceController<StarBondingService> service = start("alice", "alice-secret", true);
        assertTrue(reaches(SessionSnapshot.State.ACTIVE));
        stop(service);
        Intent resume = replaced();
        // The resume intent carries the credentials saved by the remembered start.
        assertEquals("in.aldefen.starbonding.START", resume.getAction());
        assertEquals("alice", resume.getStringExtra("username"));
        assertEquals("alice-secret", resume.getStringExtra("password"));
        ServiceController<StarBondingService> resumed =
                Robolectric.buildService(StarBondingService.class, resume).create().startCommand(0, 1);
        assertTrue(reaches(SessionSnapshot.State.ACTIVE));
        stop(resumed);
    }

    @Test public void missingCredentialsTurnAutoResumeOff() throws Exception {
        SecureCredentialStore store = new SecureCredentialStore(app);
        store.setAutoResume(true);
        // With auto-resume set but no credentials, nothing is started and the flag is turned off.
        assertNull(replaced());
        assertFalse(store.autoResume());
    }

    @Test public void credentialStoreKeepsAndForgets() throws Exception {
        SecureCredentialStore store = new SecureCredentialStore(app);
        assertFalse(store.autoResume());
        // A non-ASCII password must round-trip. Saving credentials also turns auto-resume on, and
        // forget clears both.
        store.saveCredentials("ana", "pässword");
        assertEquals("ana", store.username());
        assertEquals("pässword", store.password());
        assertTrue(store.autoResume());
        store.forget();
        assertEquals("", store.username());
        assertFalse(store.autoResume());
    }

    @Test public void telemetryAndRecoveryRules() {
        TelemetrySmoother smoother = new TelemetrySmoother();
        // -1 is returned for an update whose second argument is false.
        assertEquals(-1, smoother.update(50, false));
        long[] shown = {smoother.update(10, true), smoother.update(20, true), smoother.update(30, true),
                smoother.update(40, true), smoother.update(-5, true)};
        // Over these samples the shown value changes only on every second one, and the negative
        // sample leaves it at 25.
        assertArrayEquals(new long[] {10, 15, 15, 25, 25}, shown);
        int samples = 0;
        // Three samples with both flags true reach the recycle threshold. A false second flag
        // resets the count to 0.
        for (int i = 0; i < 3; i++) samples = MediaRecoveryPolicy.nextSamples(samples, true, true);
        assertTrue(MediaRecoveryPolicy.shouldRecycle(samples));
        assertEquals(0, MediaRecoveryPolicy.nextSamples(samples, true, false));
        // At Integer.MAX_VALUE the count stays there instead of overflowing.
        assertEquals(Integer.MAX_VALUE, MediaRecoveryPolicy.nextSamples(Integer.MAX_VALUE, true, true));
    }

    @Test public void versionActiveValueAndDiscoveryRules() {
        // Parts compare as numbers, so 10 beats 9 even though "1.10" sorts before "1.9" as text.
        assertTrue(SoftwareVersion.parse("1.10.0").compareTo(SoftwareVersion.parse("1.9.9")) > 0);
        // Surrounding spaces and a hyphen suffix are dropped.
        assertEquals("2.0.1", SoftwareVersion.parse(" 2.0.1-beta ").toString());
        // Refused: fewer or more than three parts, an empty part, a sign, a letter and a ten-digit
        // part.
        for (String bad : new String[] {"1.2", "1.2.", "1.2.3.4", "+1.2.3", "1.a.3", "1234567890.0.0"}) {
            assertNull(bad, SoftwareVersion.parse(bad));
        }
        assertTrue(RestreamActiveValue.decode(1));
        assertFalse(RestreamActiveValue.decode(false));
        // A fraction, the string "1" and null each throw IllegalArgumentException.
        for (Object bad : new Object[] {0.5, "1", null}) {
            try {
                RestreamActiveValue.decode(bad);
                throw new AssertionError(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
        assertArrayEquals("ana".getBytes(StandardCharsets.UTF_8),
                UsernameDiscoveryServer.responseFor(UsernameDiscoveryServer.REQUEST_SIGNATURE, "ana"));
        // An empty username gives an empty reply, and so does a 16-byte request that is not the
        // signature.
        assertEquals(0, UsernameDiscoveryServer.responseFor(UsernameDiscoveryServer.REQUEST_SIGNATURE, "").length);
        assertEquals(0, UsernameDiscoveryServer.responseFor(new byte[16], "ana").length);
    }
}
