/*
 * UI tests of MainActivity. open() installs the host and shows the activity. Widgets are then
 * found by class and label through StarBondingHost.find, and all shown text is read through texts.
 * Robolectric only records the service intent the activity starts. The test therefore builds
 * StarBondingService from that intent itself and later delivers the logout intent to the same
 * controller. Checks that follow background work poll with StubHost.await.
 */
package in.aldefen.starbonding;

import static in.aldefen.starbonding.StarBondingHost.find;
import static in.aldefen.starbonding.StarBondingHost.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private View open() throws Exception {
        StubHost.install(app);
        // The decor view is the root searched by find and texts.
        return Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
    }

    private void signIn(View root, String user, String password) {
        find(root, EditText.class, "Username").setText(user);
        find(root, EditText.class, "Password").setText(password);
        find(root, Button.class, "Start").performClick();
    }

    @Test public void emptyFieldsAreRefused() throws Exception {
        View root = open();
        signIn(root, "alice", "");
        assertTrue(texts(root).contains("Enter your username and password."));
        // No recorded service intent shows the empty password stopped sign-in before any service
        // was started.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test public void signInRestreamAndLogout() throws Exception {
        View root = open();
        signIn(root, "demo", "demo-secret");
        // The START intent the activity sent is fed to a service built here, with start id 1.
        ServiceController<StarBondingService> service = Robolectric.buildService(StarBondingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(StubHost.await(() -> texts(root).contains("ACTIVE: Bonded 1 links")));
        assertTrue(texts(root).contains("Links: lo"));
        assertTrue(texts(root).contains("<Total upload throughput graph"));

        find(root, Button.class, "Restream").performClick();
        assertTrue(StubHost.await(() -> texts(root).contains("No destinations.")));
        // An ftp URL is refused by the server, and its message is shown in the restream view.
        find(root, EditText.class, "rtmp:// URL").setText("ftp://wrong");
        find(root, Button.class, "Add").performClick();
        assertTrue(StubHost.await(() -> texts(root).contains("The server rejected the restream URL")));
        find(root, EditText.class, "rtmp:// URL").setText("rtmp://example.test/live");
        find(root, Button.class, "Add").performClick();
        // The row shows the URL followed by its toggle label on the next line.
        assertTrue(StubHost.await(() -> texts(root).contains("rtmp://example.test/live\n(Turn off)")));
        find(root, Button.class, "Remove").performClick();
        assertTrue(StubHost.await(() -> texts(root).contains("No destinations.")));

        find(root, Button.class, "Diagnostics").performClick();
        assertTrue(texts(root).contains("Version 1.0.0 (2026-09-25)\nNetworks\nlo IPv4"));

        // Credentials are saved first so that logout is seen to clear them: an empty username
        // field and auto-resume off.
        new SecureCredentialStore(app).saveCredentials("demo", "demo-secret");
        find(root, Button.class, "Logout").performClick();
        // Logout sends a new intent; it goes to the same service controller with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(StubHost.await(() -> StarBondingService.snapshot().state == SessionSnapshot.State.STOPPED));
        assertNotNull(find(root, Button.class, "Start"));
        assertEquals("", find(root, EditText.class, "Username").getText().toString());
        assertFalse(new SecureCredentialStore(app).autoResume());
    }
}
