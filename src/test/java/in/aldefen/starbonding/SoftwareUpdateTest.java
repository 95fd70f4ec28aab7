/*
 * Tests SoftwareUpdateManager against UpdateServerStub. Before each test the singleton is cleared
 * by reflection and rebuilt for a fresh activity. After each test the stub's static fields are
 * restored. check() starts checkAsync and polls until the state leaves IDLE and CHECKING. The
 * cases cover a matching version, a newer version that is downloaded and served through
 * SoftwareUpdateProvider, and a hash mismatch.
 */
package in.aldefen.starbonding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SoftwareUpdateTest {
    private Activity activity;
    private SoftwareUpdateManager updates;
    private File directory;

    @Before public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubHost.install(activity);
        // Clearing the static instance makes get build a new manager bound to this test's
        // activity, with no state from earlier tests.
        Field instance = SoftwareUpdateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        updates = SoftwareUpdateManager.get(activity);
        directory = new File(activity.getCacheDir(), "software-updates");
    }

    @After public void tearDown() {
        // These are static, so a value set by one test would otherwise leak into the next.
        UpdateServerStub.advertised = UpdateServerStub.VERSION_NAME;
        UpdateServerStub.hashOverride = null;
    }

    private SoftwareUpdateManager.State check() throws Exception {
        updates.checkAsync();
        // The await result is not checked; a timeout shows up as a wrong state in the caller's
        // assertion.
        StubHost.await(() -> updates.state() != SoftwareUpdateManager.State.IDLE
                && updates.state() != SoftwareUpdateManager.State.CHECKING);
        return updates.state();
    }

    @Test public void sameVersionIsCurrent() throws Exception {
        UpdateServerStub.advertised = "1.0.0";
        assertEquals(SoftwareUpdateManager.State.CURRENT, check());
        assertEquals("Software is up to date.", updates.message());
    }

    @Test public void newerVersionIsVerifiedAndInstalledThroughTheProvider() throws Exception {
        assertEquals(SoftwareUpdateManager.State.READY, check());
        assertEquals("1.0.1", updates.availableVersion());
        assertTrue(new File(directory, "starbonding.apk").isFile());
        // Without permission to install packages, the first request returns false and opens the
        // unknown-sources settings screen instead.
        assertFalse(updates.requestInstall(activity));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(updates.requestInstall(activity));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is handed out as a content URI under the provider's authority, with read
        // permission granted on the intent.
        assertEquals("content://in.aldefen.starbonding.updates/starbonding.apk", install.getData().toString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider must be registered with Robolectric before the resolver can open the URI.
        Robolectric.setupContentProvider(SoftwareUpdateProvider.class, "in.aldefen.starbonding.updates");
        try (ParcelFileDescriptor file = activity.getContentResolver().openFileDescriptor(install.getData(), "r")) {
            assertEquals(new File(directory, "starbonding.apk").length(), file.getStatSize());
        }
        try {
            // Opening for writing must fail; the provider serves the file in mode r only.
            activity.getContentResolver().openFileDescriptor(install.getData(), "w");
            fail("written");
        } catch (FileNotFoundException expected) {
            // only mode r is served
        }
    }

    @Test public void wrongHashFailsAndLeavesNoPartialFile() throws Exception {
        // The advertised hash is replaced by 64 hex digits that the download is expected not to
        // match. The partial file must then be gone.
        UpdateServerStub.hashOverride = "0".repeat(64);
        assertEquals(SoftwareUpdateManager.State.FAILED, check());
        assertEquals("Update check unavailable.", updates.message());
        assertFalse(new File(directory, "starbonding.apk.part").exists());
    }
}
