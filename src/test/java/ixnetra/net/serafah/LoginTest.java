/*
 * Runs the login, registration, password reset, slider and info screens under Robolectric against
 * the server in ServerRule. It checks the session preferences, the server State and the dialogs
 * shown. Before each test the fake key store is installed because the login screen uses the
 * AndroidKeyStore provider. The login helper only fills in and submits the form, so callers then
 * wait for the activity to finish or for a dialog, since the reply is handled later.
 */
package ixnetra.net.serafah;

import static ixnetra.net.serafah.ServerRule.dialogText;
import static ixnetra.net.serafah.ServerRule.next;
import static ixnetra.net.serafah.ServerRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import ixnetra.net.serafah.util.SessionManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Logging in, registering, resetting a password and the info pages, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Reads the same preferences the app writes, so login results can be checked after the screens
     * close.
     */
    private final SessionManager session = new SessionManager(context);

    @Before
    public void keyStore() {
        FakeAndroidKeyStore.install();
    }

    /**
     * Returns right after the click; the server reply has not been handled yet.
     */
    private LoginActivity login(String user, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.usernameInput.setText(user);
        activity.passwordInput.setText(password);
        activity.findViewById(R.id.btnlogin).performClick();
        return activity;
    }

    @Test
    public void aKnownUserLogsInAndNextTimeWithThePasswordOnly() {
        LoginActivity activity = login("ali", "1234");
        ServerRule.waitFor(activity::isFinishing);
        next(activity, MainActivity.class);
        // A successful login stores the client id and the same token the server recorded for the
        // client.
        assertEquals("1", session.getLogin("client_id"));
        assertEquals(rule.server.state.client("1").get("token"), session.getLogin("token"));

        // With lwpass set, the next login screen hides the user name field and shows txtshowun
        // instead, so only the password is typed.
        session.putGeneralPref("lwpass", "yes");
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, again.usernameInput.getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.txtshowun).getVisibility());
        again.passwordInput.setText("1234");
        again.findViewById(R.id.btnlogin).performClick();
        ServerRule.waitFor(again::isFinishing);
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() {
        login("ali", "9999");
        ServerRule.waitFor(() -> dialogText(android.R.id.message).equals("اسم الدخول او كلمة السر غير صحيحة"));
        // The failed login leaves the session without a client id.
        assertEquals("", session.getLogin("client_id"));
    }

    @Test
    public void anEmptyFieldShowsTheDialogAndSendsNothing() {
        login("ali", "");
        // The dialog appears at once, before any request, so no wait is needed.
        assertEquals("يجب كتابة اسم الدخول وكلمة السر", dialogText(android.R.id.message));
        // Sleeping and then idling the main looper gives any sent request time to finish; the
        // client's server token staying empty shows no login happened.
        SystemClock.sleep(300);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("", rule.server.state.client("1").get("token"));
    }

    @Test
    public void theSliderShowsTheStandInsImages() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ViewPager slider = activity.findViewById(R.id.viewPager);
        // The adapter has one page more than the server's slider rows.
        ServerRule.waitFor(() -> slider.getAdapter().getCount() == 1 + rule.server.state.rows("slider").size());
    }

    @Test
    public void theSliderStopsTurningWhenTheScreenCloses() {
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        ViewPager slider = screen.get().findViewById(R.id.viewPager);
        ServerRule.waitFor(() -> slider.getAdapter().getCount() > 1);
        // Closing the screen must leave exactly one Timer thread fewer than while the slider was
        // turning.
        long turning = timers();
        screen.pause().stop().destroy();
        ServerRule.waitFor(() -> timers() == turning - 1);
    }

    /**
     * Counts java.util.Timer threads by their default names, which start with "Timer-".
     */
    private static long timers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void aRegisteredClientCanLogIn() {
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        start.gotoregister(null);
        RegisterActivity register = next(start, RegisterActivity.class);
        // Values pair with the inputs by index.
        String[] values = {"نبيل حسن", "بقالة الخير", "776543210", "nabil", "5555"};
        int[] inputs = {R.id.fullname, R.id.tradename, R.id.mobile, R.id.username, R.id.password};
        for (int i = 0; i < inputs.length; i++) type(register, inputs[i], values[i]);
        register.register(null);
        ServerRule.waitFor(register::isFinishing);

        LoginActivity activity = login("nabil", "5555");
        ServerRule.waitFor(activity::isFinishing);
        // The session holds the id the server gave the newly registered username.
        assertEquals(rule.server.state.clientByUsername("nabil").get("id"), session.getLogin("client_id"));
    }

    @Test
    public void aResetPasswordGoesToTheAccountsMobileOnly() {
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        start.gotoresetpass(null);
        ResetPassActivity reset = next(start, ResetPassActivity.class);
        type(reset, R.id.username, "omar");
        type(reset, R.id.mobile, "770000000");
        reset.resetPass(null);
        // A mobile number that does not belong to the account is refused, and its password stays
        // 1111.
        ServerRule.waitFor(() -> dialogText(android.R.id.message).equals("اسم الدخول او رقم الجوال غير صحيح"));
        assertEquals("1111", rule.server.state.client("2").get("password"));

        type(reset, R.id.mobile, "772345678");
        reset.resetPass(null);
        ServerRule.waitFor(() -> dialogText(android.R.id.message).startsWith("تم ارسال كلمة السر الجديدة"));
        List<Map<String, String>> sms = rule.server.state.outbox();
        // The SMS ends with the new password the server stored for the account.
        assertTrue(sms.get(sms.size() - 1).get("text").endsWith(rule.server.state.client("2").get("password")));
    }

    @Test
    public void anInfoPageShowsTheStandInsText() {
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The view tagged bank opens the info page, which shows the siteinfo row's bank text as
        // its one line.
        start.getWindow().getDecorView().findViewWithTag("bank").performClick();
        InfoActivity info = next(start, InfoActivity.class);
        LinearLayout rows = info.findViewById(R.id.lindetail);
        ServerRule.waitFor(() -> rows.getChildCount() == 1);

        assertEquals(rule.server.state.rows("siteinfo").get(0).get("bank"), ((TextView) rows.getChildAt(0)).getText().toString());
        assertEquals("معلومات التحويل", info.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void thePrivacyLinkOpensTheSitesPage() throws Exception {
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        start.privacypolicy(null);
        Intent browser = shadowOf(start).getNextStartedActivity();
        // The browser intent's data is an address on the server, and its page must contain the
        // privacy text from siteinfo.
        String page = new String(new java.net.URL(browser.getDataString()).openStream().readAllBytes(), "UTF-8");
        assertTrue(page.contains(rule.server.state.rows("siteinfo").get(0).get("privacy")));
    }
}
