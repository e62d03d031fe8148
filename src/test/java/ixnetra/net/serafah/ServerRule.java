package ixnetra.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;

import java.util.Map;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Runs the server stand-in on loopback for one test and points the app at it. */
public class ServerRule extends ExternalResource {

    public StubServer server;
    /** The stand-in's state, which its request threads change while they hold it. */
    private static Object state = new Object();

    @Override
    protected void before() throws Throwable {
        // The port is read back through baseUrl below rather than fixed here.
        server = StubServer.start(0);
        // AppHelper.baseUrl is static, so every request the app makes during this test goes to
        // this server.
        AppHelper.baseUrl = server.baseUrl();
        // waitFor is static and locks this object, so it must be the running server's state.
        // Without it, conditions would read rows while request threads change them.
        state = server.state;
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (requests answer on background threads). */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        // The budget is 10 seconds per wait; past it the test fails with "timed out" rather than
        // hanging.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Replies land as work posted to the main looper, so it is idled before each check.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition runs under the same lock the request threads hold, so it never sees a
            // half-made change.
            synchronized (state) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            // The pause gives the request threads time to answer between polls.
            SystemClock.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Logs the seed client in: a token on its row at the stand-in and its fields in the session. */
    public void login(String id) {
        Map<String, String> c = server.state.client(id);
        c.put("token", "tok" + id);
        new SessionManager(RuntimeEnvironment.getApplication()).saveLogin(id, c.get("full_name"), c.get("trade_name"), "tok" + id, c.get("mobile"));
    }

    /** Starts the screen with these string extras (name, value, name, value...). */
    public static <T extends Activity> T start(Class<T> screen, String... extras) {
        Intent intent = new Intent();
        // Extras come in pairs. An odd count throws ArrayIndexOutOfBoundsException on the last
        // name.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        // setup() takes the activity through create, start and resume, so its views exist when it
        // is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The screen the activity started last, checked to be this one. */
    public static Intent started(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it gives, so a second call sees the one after.
        // With none started it is null and the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The next screen the activity starts, built and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    public static void type(Activity a, int id, String text) { ((EditText) a.findViewById(id)).setText(text); }

    public static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    public static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    /** Clicks the view and lets the main looper run what it posted. */
    public static void click(View view) {
        view.performClick();
        // A condition that is already true idles the main looper once and returns at once.
        waitFor(() -> true);
    }

    /** Waits for a new dialog and gives it. */
    public static Dialog dialogAfter(Dialog before) {
        // The dialog is compared by identity with before, so one already showing is not taken for
        // the new one. A null before accepts the first dialog shown.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the dialog's positive button (android or androidx). */
    public static void yes(Dialog d) {
        // The two AlertDialog classes are unrelated. Any other Dialog type fails the cast.
        click(d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE));
    }

    public static String message(Dialog d) { return ((TextView) d.findViewById(android.R.id.message)).getText().toString(); }

    /** The text of this view in the latest dialog, or "" if no dialog shows or it has no such view. */
    public static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty string stands for both "no dialog" and "no such view", so callers cannot tell
        // them apart.
        if (dialog == null || !dialog.isShowing()) return "";
        TextView view = dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }
}
