package in.aldefen.starbonding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Resumes the service with the stored credentials after this app's package has been replaced,
 * if auto-resume is enabled.
 */
public final class PackageReplacedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Reacts only to a replacement of this app's own package; Android sends this action to the
        // replaced app alone, with no package data.
        if (!Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) return;
        SecureCredentialStore store = new SecureCredentialStore(context);
        if (!store.autoResume()) return;
        String username = store.username();
        String password = store.password();
        // Missing credentials turn auto-resume off so later replacements do not keep trying.
        if (username.isEmpty() || password.isEmpty()) {
            store.setAutoResume(false);
            return;
        }
        context.startForegroundService(new Intent(context, StarBondingService.class)
                .setAction("in.aldefen.starbonding.START")
                .putExtra("username", username)
                .putExtra("password", password)
                .putExtra("remember", false));
    }
}
