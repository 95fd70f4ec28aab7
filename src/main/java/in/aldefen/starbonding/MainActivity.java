/*
 * The app's one screen, built in code: the sign-in form while no session runs, otherwise the Home,
 * Restream and Diagnostics pages with a Logout button. It follows the service's snapshots and the
 * update manager while visible; restream calls run off the UI thread.
 */
package in.aldefen.starbonding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rebuilds the whole view tree on every render from a few fields (signIn, page, destinations,
 * restreamError) plus what the service and update manager report at that moment. Service snapshots
 * and update events arrive off the UI thread and are moved onto it before any field or view is
 * touched. Restream calls go through one background thread and post their result back, and that
 * result re-renders only if the Restream page is still showing. Start, Stop and Logout are sent to
 * the service as intents, and the screen switches at once rather than waiting for a snapshot.
 */
public final class MainActivity extends Activity
        implements StarBondingService.Listener, SoftwareUpdateManager.Listener {
    /**
     * The page drawn under the navigation row while signed in; choosing Restream also starts a
     * fresh list fetch.
     */
    private enum Page {HOME, RESTREAM, DIAGNOSTICS}

    /**
     * One restream request: it returns the destination list from the reply or throws, and it
     * always runs on background.
     */
    interface RestreamCall { List<RestreamDestination> run() throws Exception; }

    /**
     * A single thread, so restream calls run one at a time in the order they were tapped, and
     * their replies are applied in that order.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    private LinearLayout content;
    private Page page = Page.HOME;
    /**
     * True while the sign-in form is shown. It is set when a session ends or on Logout, and
     * cleared by Start.
     */
    private boolean signIn;
    private SoftwareUpdateManager updates;
    /**
     * Null means the list is still loading. It is replaced only by a successful reply, so a failed
     * call keeps the previous list on screen.
     */
    private List<RestreamDestination> destinations;
    /**
     * Message of the last restream failure; the next successful call resets it to an empty
     * message.
     */
    private String restreamError = "";

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        updates = SoftwareUpdateManager.get(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(16);
        content.setPadding(pad, pad, pad, pad);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(getColor(R.color.page_background));
        scroll.addView(content);
        setContentView(scroll);
        // If the service already runs a session, for example when the activity is recreated, the
        // pages are shown instead of the form.
        signIn = !StarBondingService.running();
    }

    @Override protected void onResume() {
        super.onResume();
        // Listeners are added here and removed in onPause, so callbacks only arrive while the
        // screen is visible; the render below picks up anything missed while paused.
        StarBondingService.addListener(this);
        updates.addListener(this);
        render();
    }

    @Override protected void onPause() {
        StarBondingService.removeListener(this);
        updates.removeListener(this);
        super.onPause();
    }

    @Override public void onSessionChanged(SessionSnapshot snapshot) {
        runOnUiThread(() -> {
            // A session that ends while the pages are showing switches to the form once. Other
            // snapshots re-render every page except Restream, whose rebuild would discard text
            // typed into the URL field. While the form shows, snapshots are ignored so its fields
            // are not rebuilt under the user.
            boolean ended = snapshot.state == SessionSnapshot.State.STOPPED
                    || snapshot.state == SessionSnapshot.State.FAILURE;
            if (ended && !signIn) {
                signIn = true;
                render();
            } else if (!signIn && page != Page.RESTREAM) {
                render();
            }
        });
    }

    @Override public void onSoftwareUpdateChanged() {
        // Only Home shows update state, so other pages ignore update events.
        runOnUiThread(() -> { if (!signIn && page == Page.HOME) render(); });
    }

    /**
     * Converts dp to pixels; for example, at density 2.75, dp(16) is 44 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Appends to content and returns the view so that callers can restyle it, for example to
     * change its text size.
     */
    private TextView text(String value, int color) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextColor(getColor(color));
        view.setPadding(0, dp(4), 0, dp(4));
        content.addView(view);
        return view;
    }

    /**
     * A zero width with weight 1 makes every button in a row take an equal share of the width. An
     * icon id of 0 gives a plain text button; otherwise the icon sits above a smaller label.
     */
    private Button button(LinearLayout parent, String label, int icon, View.OnClickListener action) {
        Button button = new Button(this);
        button.setText(label);
        if (icon != 0) {
            button.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
            button.setTextSize(11);
            button.setPadding(0, dp(6), 0, dp(6));
        }
        button.setOnClickListener(action);
        button.setAllCaps(false);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * A LinearLayout is horizontal by default, so buttons added here sit side by side.
     */
    private LinearLayout row() {
        LinearLayout row = new LinearLayout(this);
        content.addView(row);
        return row;
    }

    private EditText field(String hint, int type) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(type);
        content.addView(field);
        return field;
    }

    private void render() {
        // Every render starts from an empty content view, so all page state has to live in fields,
        // not in views.
        content.removeAllViews();
        if (signIn) {
            renderSignIn();
            return;
        }
        LinearLayout nav = row();
        button(nav, "Home", R.drawable.nav_home, v -> show(Page.HOME));
        button(nav, "Restream", R.drawable.nav_restream, v -> show(Page.RESTREAM));
        button(nav, "Diagnostics", R.drawable.nav_diagnostics, v -> show(Page.DIAGNOSTICS));
        button(nav, "Logout", R.drawable.nav_logout, v -> logout());
        if (page == Page.HOME) renderHome();
        else if (page == Page.RESTREAM) renderRestream();
        else renderDiagnostics();
    }

    private void show(Page next) {
        page = next;
        // The old list is dropped so that Loading… shows at once; the list reply re-renders the
        // page later through restream.
        if (next == Page.RESTREAM) {
            destinations = null;
            restream(() -> StarBondingService.restream("list", 0, "", false));
        }
        render();
    }

    private void renderSignIn() {
        // The form is prefilled from stored credentials, and the box starts at the stored
        // auto-resume choice.
        SecureCredentialStore store = new SecureCredentialStore(this);
        text("StarBonding", R.color.brand_maroon).setTextSize(24);
        EditText username = field("Username", InputType.TYPE_CLASS_TEXT);
        username.setText(store.username());
        EditText password = field("Password", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText(store.password());
        CheckBox remember = new CheckBox(this);
        remember.setText("Remember");
        remember.setChecked(store.autoResume());
        content.addView(remember);
        SessionSnapshot last = StarBondingService.snapshot();
        // Shows the last session's failure message, if any, so the reason for returning to the
        // form stays visible.
        TextView error = text(last.state == SessionSnapshot.State.FAILURE ? last.message : "", R.color.brand_maroon);
        button(row(), "Start", 0, v -> {
            // The username is trimmed but the password is sent exactly as typed.
            String user = username.getText().toString().trim();
            String pass = password.getText().toString();
            if (user.isEmpty() || pass.isEmpty()) {
                error.setText("Enter your username and password.");
                return;
            }
            // The credentials and the Remember choice go to the service as extras, and the service
            // does the sign-in.
            startForegroundService(new Intent(this, StarBondingService.class)
                    .setAction(StarBondingService.ACTION_START).putExtra("username", user)
                    .putExtra("password", pass).putExtra("remember", remember.isChecked()));
            // Switches to Home before the service reports anything, so the first snapshot lands on
            // the Home page.
            signIn = false;
            page = Page.HOME;
            render();
        });
    }

    private void renderHome() {
        // Reads the service's latest snapshot directly rather than the one passed to
        // onSessionChanged, so every render shows the current state.
        SessionSnapshot snapshot = StarBondingService.snapshot();
        text(snapshot.state + ": " + snapshot.message, R.color.ui_text).setTextSize(18);
        text("Upload " + snapshot.totalUploadKbps + " kbps · CPU " + snapshot.cpuPercent + "%", R.color.ui_text);
        StringBuilder links = new StringBuilder("Links:");
        for (AndroidNetworkRegistry.Entry entry : snapshot.links) links.append(' ').append(entry.name);
        text(links.toString(), R.color.ui_muted);
        ThroughputGraphView graph = new ThroughputGraphView(this, StarBondingService.uploadSamples());
        content.addView(graph, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(160)));
        text("RTMP ingest", R.color.brand_teal);
        for (LocalInterfaceAddress address : LocalInterfaceAddress.snapshot()) {
            text(address.rtmpUrl + "   key: " + address.streamKey, R.color.ui_text);
        }
        text(updates.message(), R.color.ui_muted);
        LinearLayout actions = row();
        button(actions, "Check", 0, v -> updates.checkAsync());
        // Install is offered only once the update manager reports READY.
        if (updates.state() == SoftwareUpdateManager.State.READY) {
            button(actions, "Install", 0, v -> updates.requestInstall(this));
        }
        button(actions, "Stop", 0, v -> stopSession());
    }

    private void renderRestream() {
        text("Restream destinations", R.color.brand_teal).setTextSize(18);
        // There are three cases: no reply yet (null), an empty reply, or one row per destination.
        if (destinations == null) text("Loading…", R.color.ui_muted);
        else if (destinations.isEmpty()) text("No destinations.", R.color.ui_muted);
        else for (RestreamDestination destination : destinations) {
            text(destination.url, R.color.ui_text);
            LinearLayout row = row();
            // The lambda captures this destination, so the request sets the opposite of the state
            // shown when the page was drawn.
            button(row, destination.active ? "Turn off" : "Turn on", 0, v -> restream(() ->
                    StarBondingService.restream("set_active", destination.id, "", !destination.active)));
            button(row, "Remove", 0, v -> restream(() ->
                    StarBondingService.restream("remove", destination.id, "", false)));
        }
        EditText url = field("rtmp:// URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        button(row(), "Add", 0, v -> {
            // The URL is read when Add is tapped, trimmed, and added as active.
            String value = url.getText().toString().trim();
            restream(() -> StarBondingService.restream("add", 0, value, true));
        });
        text(restreamError, R.color.brand_maroon);
    }

    private void restream(RestreamCall call) {
        background.execute(() -> {
            // The call runs on background; its result and error are copied into final locals so
            // the UI-thread lambda can capture them.
            List<RestreamDestination> result = null;
            String error = "";
            try {
                result = call.run();
            } catch (Exception ex) {
                error = ex.getMessage();
            }
            List<RestreamDestination> shown = result;
            String message = error;
            runOnUiThread(() -> {
                // A null result means the call failed, so the shown list is kept and only the
                // error changes.
                if (shown != null) destinations = shown;
                restreamError = message;
                // Replies that arrive after the user has left Restream or signed out update the
                // fields without redrawing.
                if (!signIn && page == Page.RESTREAM) render();
            });
        });
    }

    private void renderDiagnostics() {
        String version;
        try {
            // If the package lookup fails, the version is shown as unknown instead of breaking the
            // page.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ex) {
            version = "unknown";
        }
        text("Version " + version + " (" + ReleaseInfo.RELEASE_DATE + ")", R.color.ui_text);
        text("Networks", R.color.brand_teal);
        for (AndroidNetworkRegistry.Entry entry : StarBondingService.networks()) {
            text(entry.name + (entry.ipv4 ? " IPv4" : "") + (entry.ipv6 ? " IPv6" : ""), R.color.ui_text);
        }
        text("Log", R.color.brand_teal);
        for (String line : StarBondingService.log()) text(line, R.color.ui_muted);
    }

    private void stopSession() {
        // Uses startService, not startForegroundService; the service handles STOP on its worker
        // thread.
        startService(new Intent(this, StarBondingService.class).setAction(StarBondingService.ACTION_STOP));
    }

    private void logout() {
        // The session is stopped and the stored credentials are cleared, and the form appears at
        // once without waiting for the STOPPED snapshot.
        stopSession();
        new SecureCredentialStore(this).forget();
        signIn = true;
        render();
    }
}
