/*
 * Robolectric tests that drive ControlPlane against the host installed by StubHost.install,
 * through a real AndroidNetworkRegistry built before each test. Planes are made through plane() so
 * tearDown can close them. tearDown then closes the registry and clears every runtime link in
 * NativeBridge. The tests cover login and lease ownership, quota accounting, the restream actions
 * and their refusals, LiveBondLinkManager following network changes, and the fixed-size encrypted
 * JSON frames of NativeBridge.
 */
package in.aldefen.starbonding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ControlPlaneTest {
    private AndroidNetworkRegistry registry;
    /**
     * Every plane a test creates is kept here, so tearDown closes it even when the test fails
     * partway.
     */
    private final List<ControlPlane> planes = new ArrayList<>();

    @Before public void setUp() throws Exception {
        StubHost.install(RuntimeEnvironment.getApplication());
        // The empty lambda means network changes trigger nothing beyond the registry's own
        // bookkeeping.
        registry = new AndroidNetworkRegistry(RuntimeEnvironment.getApplication(), () -> {});
    }

    @After public void tearDown() {
        // Planes are closed before the registry they were built on.
        for (ControlPlane plane : planes) plane.close();
        registry.close();
        // NativeBridge keeps runtime links in static state, so links added by one test would
        // otherwise still be active in the next.
        NativeBridge.removeAllRuntimeLinks();
    }

    private ControlPlane plane() {
        ControlPlane plane = new ControlPlane(registry);
        planes.add(plane);
        return plane;
    }

    private ControlPlane.Result authenticate(ControlPlane plane, String user, String password, String session)
            throws Exception {
        // Only the lengths of the two byte arrays, 32 and 91, are chosen here; their contents stay
        // zero. The message listener discards everything.
        return plane.authenticate(user, password.toCharArray(), session, new byte[32], new byte[91],
                registry.entries(), message -> {});
    }

    /**
     * Returns the message of the Exception the call throws. A call that completes fails the test.
     * AssertionErrors are not Exceptions, so they pass through uncaught.
     */
    private static String failure(ThrowingCall call) {
        try {
            call.run();
        } catch (Exception ex) {
            return ex.getMessage();
        }
        fail("no error");
        return null;
    }

    interface ThrowingCall { void run() throws Exception; }

    /**
     * Here the registry holds only the loopback network, so exactly one bond socket named lo is
     * expected.
     */
    @Test public void authenticateBondsEachNetworkAndAccountsUsage() throws Exception {
        ControlPlane plane = plane();
        ControlPlane.Result result = authenticate(plane, "alice", "alice-secret", "a1");
        assertEquals(1, result.bondSockets.size());
        assertEquals("lo", result.bondNames.get(0));
        assertEquals(600, result.minutes);
        assertEquals(2097152, result.kilobytes);
        assertTrue(plane.leaseOwned());
        // Reporting 100 used returns what remains of the 2097152 granted: 2097152 - 100 = 2097052.
        assertEquals(2097152 - 100, plane.accounting("alice", "alice-secret".toCharArray(), "a1", 100, registry.entries()));
        assertTrue(plane.releaseLease("alice", "alice-secret".toCharArray(), "a1", registry.entries()));
        assertFalse(plane.leaseOwned());
    }

    /**
     * The lease is held per account. A second session is refused while b1 holds it and succeeds
     * once b1 releases it.
     */
    @Test public void wrongPasswordAndDuplicateLoginAreRefused() throws Exception {
        assertEquals("Authentication failed.", failure(() -> authenticate(plane(), "bob", "wrong", "b0")));
        ControlPlane first = plane();
        authenticate(first, "bob", "bob-secret", "b1");
        assertEquals("This account is already active in another session.",
                failure(() -> authenticate(plane(), "bob", "bob-secret", "b2")));
        assertTrue(first.releaseLease("bob", "bob-secret".toCharArray(), "b1", registry.entries()));
        assertEquals(1, authenticate(plane(), "bob", "bob-secret", "b2").bondSockets.size());
    }

    @Test public void restreamDestinationsFollowTheServerRules() throws Exception {
        ControlPlane plane = plane();
        authenticate(plane, "carol", "carol-secret", "c1");
        // Each request copies this template through toString, because JSONObject.put changes the
        // object in place.
        JSONObject request = new JSONObject().put("type", "restream").put("sessionid", "c1")
                .put("username", "carol").put("password", "carol-secret").put("active", true);
        plane.restream(new JSONObject(request.toString()).put("action", "add").put("url", "rtmp://one/live"), registry.entries());
        JSONObject two = plane.restream(new JSONObject(request.toString()).put("action", "add")
                .put("url", "rtmps://two/live"), registry.entries());
        // Two destinations are accepted. The third add below hits the limit, and an http URL is
        // refused before any count applies.
        assertEquals(2, two.getJSONArray("destinations").length());
        assertEquals("Restream destination limit reached.", failure(() -> plane.restream(new JSONObject(request.toString())
                .put("action", "add").put("url", "rtmp://three/live"), registry.entries())));
        assertEquals("The server rejected the restream URL or ingest address.", failure(() -> plane.restream(
                new JSONObject(request.toString()).put("action", "add").put("url", "http://x"), registry.entries())));
        long id = two.getJSONArray("destinations").getJSONObject(0).getLong("id");
        JSONObject off = plane.restream(new JSONObject(request.toString()).put("action", "set_active").put("id", id)
                .put("active", false), registry.entries());
        // The active field is read through RestreamActiveValue.decode, which accepts both booleans
        // and the integer 1.
        assertFalse(RestreamActiveValue.decode(off.getJSONArray("destinations").getJSONObject(0).get("active")));
        JSONObject removed = plane.restream(new JSONObject(request.toString()).put("action", "remove").put("id", id),
                registry.entries());
        // After removing the first destination by id, the rtmps one is all that is left. Removing
        // the same id again reports not found.
        assertEquals("rtmps://two/live", removed.getJSONArray("destinations").getJSONObject(0).getString("url"));
        assertEquals("Restream destination was not found.", failure(() -> plane.restream(
                new JSONObject(request.toString()).put("action", "remove").put("id", id), registry.entries())));
        // A request naming a session other than c1 is refused even with valid credentials.
        assertEquals("The authenticated session is no longer active.", failure(() -> plane.restream(
                new JSONObject(request.toString()).put("action", "list").put("sessionid", "other"), registry.entries())));
    }

    @Test public void liveLinksFollowTheNetworks() throws Exception {
        ControlPlane plane = plane();
        ControlPlane.Result result = authenticate(plane, "dave", "dave-secret", "d1");
        long handle = result.bondHandles.get(0);
        // Synchronized because the manager may log from its own thread while the test reads the
        // list.
        List<String> log = Collections.synchronizedList(new ArrayList<>());
        try (LiveBondLinkManager links = new LiveBondLinkManager(plane, result, registry.entries(), log::add)) {
            // The link is added asynchronously, so the test polls rather than checking once.
            assertTrue(StubHost.await(() -> NativeBridge.runtimeLinkActive(0, handle)));
            assertTrue(log.contains("bond link added slot=0 name=lo"));
            links.update(Collections.emptyList());
            assertTrue(StubHost.await(() -> !NativeBridge.runtimeLinkActive(0, handle)));
            // Removal is logged only after 3 scans without the network, which is why the test
            // waits after update.
            assertTrue(log.contains("bond link removed slot=0 after 3 scans"));
        }
        plane.releaseLease("dave", "dave-secret".toCharArray(), "d1", registry.entries());
    }

    @Test public void framesRejectWhatDoesNotFit() {
        // 1249 characters plus two quotes make a 1251-character JSON string, which does not fit a
        // frame, so no frame is returned.
        assertNull(NativeBridge.encryptProcessJson("\"" + "x".repeat(1249) + "\""));
        byte[] frame = NativeBridge.encryptProcessJson("{\"ok\":true}");
        // A short payload still gives a full 1280-byte frame.
        assertEquals(1280, frame.length);
        assertEquals("{\"ok\":true}", NativeBridge.decryptProcessJson(frame));
        // A frame one byte short is refused.
        assertNull(NativeBridge.decryptProcessJson(new byte[1279]));
        // Flipping one bit inside a valid frame makes decryption return null rather than altered
        // text.
        frame[100] ^= 1;
        assertNull(NativeBridge.decryptProcessJson(frame));
    }
}
