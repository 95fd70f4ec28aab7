/*
 * The start: runs the app in Robolectric as its host, with the stand-ins of stubs/ and one loopback
 * network. It opens MainActivity, signs in with the demo account, prints the visible texts of each
 * screen and writes a PNG of the window to target/starbonding.png. Not a test: the README's start
 * command runs it alone.
 */
package in.aldefen.starbonding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StarBondingHost {
    /** The visible texts of a view tree, one a line: [hint: field], (button), <graph>. */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof ViewGroup) {
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
            return out.toString();
        }
        if (view instanceof EditText) return "[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]\n";
        if (view instanceof Button) return "(" + ((Button) view).getText() + ")\n";
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        if (view instanceof ThroughputGraphView) return "<" + view.getContentDescription() + ">\n";
        return "";
    }

    /** The first view of the type whose text (or hint, for a field) is the label. */
    static <T extends TextView> T find(View view, Class<T> type, String label) {
        if (type.isInstance(view) && (label.contentEquals(((TextView) view).getText())
                || view instanceof EditText && label.contentEquals(((EditText) view).getHint()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, label);
            if (found != null) return found;
        }
        return null;
    }

    private static void print(String title, View root) {
        System.out.println("== " + title + "\n" + texts(root));
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubHost.install(app);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View root = controller.get().getWindow().getDecorView();
        print("Sign-in", root);
        find(root, EditText.class, "Username").setText("demo");
        find(root, EditText.class, "Password").setText("demo-secret");
        find(root, Button.class, "Start").performClick();
        ServiceController<StarBondingService> service = Robolectric.buildService(StarBondingService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        StubHost.await(() -> StarBondingService.snapshot().state == SessionSnapshot.State.ACTIVE);
        print("Home", root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/starbonding.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(StarBondingService.log());
        find(root, Button.class, "Restream").performClick();
        StubHost.await(() -> !texts(root).contains("Loading"));
        print("Restream", root);
        find(root, Button.class, "Diagnostics").performClick();
        print("Diagnostics", root);
        find(root, Button.class, "Logout").performClick();
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        StubHost.await(() -> StarBondingService.snapshot().state == SessionSnapshot.State.STOPPED);
        print("After logout", root);
    }
}
