/*
 * Tests the app's push and widget code under Robolectric, logged in as client 1 with one
 * NoteAppWidget placed before each test, checking results against the ServerRule's server state.
 * The token test starts FirebaseIDService and waits for a device row carrying that token. The push
 * test runs MyFirebaseMessagingService, then runs the FloatingNoteService intent it queued to read
 * the overlay view. The overlay test builds MainActivity twice to check the permission screen is
 * asked for only once. The balance test pays through TransferActivity and waits for the widget's
 * balance text to change.
 */
package ixnetra.net.serafah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Spinner;
import android.widget.TextView;

import ixnetra.net.serafah.Services.FloatingNoteService;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.yrbso.NoteAppWidget;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Device token, pushed messages (widget, floating note, notification) and the balance on the widget. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * A new rule for each test; its server.state is read directly to check the rows the app wrote.
     */
    @Rule
    public ServerRule rule = new ServerRule();
    /**
     * The app's own application context, so the session below and the app code under test work on
     * the same context; the assertions on getDeviceToken and getGeneral rely on this.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(context);
    /**
     * The id of the widget placed before each test; widgetText always reads this widget, and its
     * argument is a view id inside it.
     */
    private int widget;

    @Before
    public void logInWithAWidgetPlaced() {
        // Client 1 is the account whose device row and balance the tests check.
        rule.login("1");
        // createWidget inflates R.layout.note_app_widget for a new NoteAppWidget instance and
        // returns its id.
        widget = shadowOf(AppWidgetManager.getInstance(context)).createWidget(NoteAppWidget.class, R.layout.note_app_widget);
    }

    private String widgetText(int id) {
        // Looks the view up again on every call, so a waitFor condition built on it sees the
        // widget's later updates.
        return ((TextView) shadowOf(AppWidgetManager.getInstance(context)).getViewFor(widget).findViewById(id)).getText().toString();
    }

    @Test
    public void aNewDeviceTokenIsRegisteredWithTheServer() {
        // The token arrives as an intent extra; startCommand runs onStartCommand with flags 0 and
        // start id 1.
        Robolectric.buildService(FirebaseIDService.class, new Intent().putExtra("token", "dev-token-7")).create().startCommand(0, 1);
        // Registration completes asynchronously, so the row is awaited before it is read.
        ServerRule.waitFor(() -> !rule.server.state.where("device", "device_token", "dev-token-7").isEmpty());

        assertEquals("1", rule.server.state.where("device", "device_token", "dev-token-7").get(0).get("client_id"));
        assertEquals("dev-token-7", session.getDeviceToken());
    }

    @Test
    public void aPushedMessageReachesTheWidgetTheFloatingNoteAndANotification() {
        // The floating-note half of this test assumes overlay permission has been granted.
        ShadowSettings.setCanDrawOverlays(true);
        Intent push = new Intent().putExtra("title", "اشعار").putExtra("message", "تم ايداع 5000 في حسابك");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        // Handling the push sets the session's isservernote flag to 1.
        assertEquals("1", session.getGeneral("isservernote"));
        assertEquals("تم ايداع 5000 في حسابك", widgetText(R.id.appwidget_text));
        // The first posted notification is the one checked.
        Notification notification = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("اشعار", shadowOf(notification).getContentTitle().toString());
        // The saved intent shows that tapping the notification opens MainActivity with isnote set
        // to 1.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("1", opens.getStringExtra("isnote"));

        // The push only queues FloatingNoteService; the test runs that intent itself to see the
        // view the service adds.
        Intent floating = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingNoteService.class.getName(), floating.getComponent().getClassName());
        FloatingNoteService service = Robolectric.buildService(FloatingNoteService.class, floating).create().startCommand(0, 1).get();
        // Shadow.extract gives the window manager's shadow, which records each added view; get(0)
        // is the first one.
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        View note = windows.getViews().get(0);
        assertEquals("تم ايداع 5000 في حسابك", ((TextView) note.findViewById(R.id.floating_text)).getText().toString());
    }

    @Test
    public void theMainScreenAsksOnceToShowNotesOverOtherApps() {
        // setup() runs create, start and resume; the first run must start the overlay permission
        // screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(main).getNextStartedActivity().getAction());
        // A second MainActivity in the same test must not ask again; next may be null or another
        // activity.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertTrue(next == null || !Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(next.getAction()));
    }

    @Test
    public void theWidgetShowsTheBalanceAfterAPayment() {
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        Spinner currencies = transfer.findViewById(R.id.listcurrency);
        // The currency spinner fills from the server; index 1 is chosen once more than one row is
        // present.
        ServerRule.waitFor(() -> currencies.getCount() > 1);
        currencies.setSelection(1);
        // Client 1's starting balance as the widget formats it, a plain number followed by the
        // currency name.
        String before = "1500000 ريال يمني";
        ServerRule.waitFor(() -> widgetText(R.id.appwidget_balance).equals(before));
        // Sends 1000 to client 4; the test waits only for the text to change, then compares it
        // with the server's balance rather than a fixed figure.
        transfer.performTransfer("4", "1000");
        ServerRule.waitFor(() -> !widgetText(R.id.appwidget_balance).equals(before));

        // toPlainString keeps the figure free of exponent notation, so it matches the widget's
        // plain number.
        assertEquals(rule.server.state.balance("1", "1").toPlainString() + " ريال يمني", widgetText(R.id.appwidget_balance));
    }
}
