/*
 * Robolectric tests that drive the account, login, settings, pass-code and transfer screens
 * against the server ServerRule provides. They check what the screens show and what changed in the
 * server's state or in the saved settings. Each test starts logged in as client 1 with a fake key
 * store installed. The screens load and submit in the background, so the tests poll until an
 * answer has arrived.
 */
package ixnetra.net.serafah;

import static ixnetra.net.serafah.ServerRule.dialogText;
import static ixnetra.net.serafah.ServerRule.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.RsaKeyStoreCipher;
import ixnetra.net.serafah.util.SessionManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

/** Account details, login name and password, settings, the pass code and fingerprint login, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * The rule supplies rule.server, whose state the tests read to check passwords, login names,
     * pass codes and balances.
     */
    @Rule
    public ServerRule rule = new ServerRule();
    private final Context context = RuntimeEnvironment.getApplication();
    private final SessionManager session = new SessionManager(context);

    @Before
    public void logIn() {
        // Installed first because the saved credentials un and up go through the key-store cipher,
        // which the tests also use to encrypt and decrypt.
        FakeAndroidKeyStore.install();
        rule.login("1");
    }

    private static void waitForDialog(String text) {
        ServerRule.waitFor(() -> dialogText(android.R.id.message).equals(text));
    }

    @Test
    public void accountShowsTheStandInsDetails() {
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ViewGroup details = activity.findViewById(R.id.lindetail);
        // The details arrive from the server after setup, so the test waits for a first child
        // before reading any.
        ServerRule.waitFor(() -> details.getChildCount() > 0);

        // Indexes 3 and 8 depend on the order in which AccountActivity adds the detail rows.
        assertEquals("رقم العقد: C-1001", ((TextView) details.getChildAt(3)).getText().toString());
        assertEquals("مبلغ القرض: 500000 ريال يمني ", ((TextView) details.getChildAt(8)).getText().toString());
        assertEquals("ali", ((EditText) activity.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aChangedPasswordLogsInAndTheOldOneNoLonger() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.currpass, "1234");
        type(account, R.id.newpass, "5678");
        type(account, R.id.cnewpass, "5678");
        account.updatePass(null);
        waitForDialog("تم تحديث كلمة السر");
        // The new password is also saved encrypted under up, which is the value fingerprint login
        // later types in.
        assertEquals("5678", new RsaKeyStoreCipher(context).decrypt(session.getGeneral("up")));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.username, "ali");
        type(login, R.id.password, "1234");
        login.login(new View(login));
        // The old password 1234 is now refused by the server.
        waitForDialog("اسم الدخول او كلمة السر غير صحيحة");
        type(login, R.id.password, "5678");
        login.login(new View(login));
        ServerRule.waitFor(() -> login.isFinishing());
        // A successful login finishes the login screen and starts MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aWrongCurrentPasswordIsRefused() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(account, R.id.currpass, "9999");
        type(account, R.id.newpass, "5678");
        type(account, R.id.cnewpass, "5678");
        account.updatePass(null);
        waitForDialog("كلمة السر الحالية غير صحيحة");

        // The server still holds 1234, and up is expected to stay empty, so a refused change
        // writes nothing locally.
        assertEquals("1234", rule.server.state.client("1").get("password"));
        assertEquals("", session.getGeneral("up"));
    }

    @Test
    public void aChangedLoginNameIsSavedForTheNextLogin() {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The field is filled from the server after setup; a name typed before that answer could
        // be overwritten by it.
        ServerRule.waitFor(() -> ((EditText) account.findViewById(R.id.username)).getText().toString().equals("ali"));
        type(account, R.id.username, "ali.s");
        account.updateUsername(null);
        waitForDialog("تم تحديث اسم الدخول");

        assertEquals("ali.s", rule.server.state.client("1").get("username"));
        // The new name is saved encrypted under un for fingerprint login.
        assertEquals("ali.s", new RsaKeyStoreCipher(context).decrypt(session.getGeneral("un")));
    }

    @Test
    public void settingsSwitchPasswordOnlyLoginAndFingerprintAndAddTheWidget() {
        // The saved login name is in place before the settings screen opens, and the login screen
        // reads it back at the end.
        session.putGeneralPref("client_username", new ixnetra.net.serafah.util.AesCipher().encrypt("ali"));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Per the test's name, these two clicks switch on password-only login and fingerprint
        // login.
        settings.findViewById(R.id.lwptgl).performClick();
        settings.findViewById(R.id.finger).performClick();
        assertEquals("1", session.getGeneral("isfinger"));
        settings.enablewidget(null);
        assertTrue(dialogText(android.R.id.message).startsWith("قم باضافة تطبيق مصغر"));

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With password-only login on, the username field is hidden but already holds the saved
        // name.
        assertEquals(View.GONE, login.findViewById(R.id.username).getVisibility());
        assertEquals("ali", login.usernameInput.getText().toString());
    }

    @Test
    public void thePassCodeTurnsOnOnlyOnceTheServerConfirmsIt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.onoroffpasscode).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.passcode)).setText("000000");
        dialog.findViewById(R.id.dialog_ok).performClick();
        // A wrong code leaves ispasscode unset and the dialog open, so the same dialog is used
        // again for the right code.
        ServerRule.waitFor(() -> dialogText(R.id.txtlblres).equals("الرمز السري غير صحيح"));
        assertEquals("", session.getGeneral("ispasscode"));

        ((EditText) dialog.findViewById(R.id.passcode)).setText("123456");
        dialog.findViewById(R.id.dialog_ok).performClick();
        ServerRule.waitFor(() -> session.getGeneral("ispasscode").equals("1"));
        // The toggle is checked only after the server has accepted the code.
        assertTrue(((android.widget.ToggleButton) settings.findViewById(R.id.onoroffpasscode)).isChecked());
    }

    @Test
    public void withThePassCodeOnATransferGoesOnOnlyWithTheRightOne() {
        // Turned on before the transfer screen opens, so the transfer asks for the code.
        session.putGeneralPref("ispasscode", "1");
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class).setup().get();
        Spinner currencies = transfer.findViewById(R.id.listcurrency);
        // Waits for the currencies to load so that position 1 exists.
        ServerRule.waitFor(() -> currencies.getCount() > 1);
        currencies.setSelection(1);
        // Sends 1000 to client 4. Client 4's balance in currency 1 starts at 400000 and must not
        // move on a wrong code.
        transfer.performTransfer("4", "1000");
        Dialog popup = ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.passcode)).setText("999999");
        popup.findViewById(R.id.dialog_ok).performClick();
        ServerRule.waitFor(() -> dialogText(R.id.txtlblres).equals("الرمز السري غير صحيح"));
        assertEquals("400000", rule.server.state.balance("4", "1").toPlainString());

        ((EditText) popup.findViewById(R.id.passcode)).setText("123456");
        popup.findViewById(R.id.dialog_ok).performClick();
        // 400000 plus the 1000 sent gives 401000, and the popup then closes.
        ServerRule.waitFor(() -> rule.server.state.balance("4", "1").toPlainString().equals("401000"));
        assertFalse(popup.isShowing());
    }

    @Test
    public void changingThePassCode() {
        ChangePassCodeActivity activity = Robolectric.buildActivity(ChangePassCodeActivity.class).setup().get();
        type(activity, R.id.currpass, "123456");
        type(activity, R.id.newpass, "654321");
        type(activity, R.id.cnewpass, "654321");
        activity.change(null);
        waitForDialog("تم تغيير الرمز السري");
        // The server's account row for client 1 now holds the new code.
        assertEquals("654321", rule.server.state.find("account", "client_id", "1").get("passcode"));

        // Sending the same fields again fails, because 123456 is no longer the current code.
        activity.change(null);
        waitForDialog("الرمز السري الحالي غير صحيح");
    }

    private static ShadowFingerprintManager sensor(FingerprintManager manager) {
        // Shadow.extract returns the Robolectric shadow behind the manager, whose setters fake the
        // sensor's state.
        return Shadow.extract(manager);
    }

    /** Fingerprint on, the last login's credentials saved, and a sensor with an enrolled finger. */
    private LoginActivity fingerprintLogin() {
        session.putGeneralPref("isfinger", "1");
        session.putGeneralPref("un", AppHelper.encryptForDevice("ali", context));
        session.putGeneralPref("up", AppHelper.encryptForDevice("1234", context));
        // The permission, detected hardware, one enrolled finger and a secure lock screen are all
        // set before the activity is built, so it is created with them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager sensor = context.getSystemService(FingerprintManager.class);
        sensor(sensor).setIsHardwareDetected(true);
        sensor(sensor).setDefaultFingerprints(1);
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void aRecognisedFingerLogsInWithTheSavedCredentials() {
        LoginActivity login = fingerprintLogin();
        // The simulated match should log in with the saved ali and 1234 and finish the login
        // screen.
        sensor(context.getSystemService(FingerprintManager.class)).authenticationSucceeds();
        ServerRule.waitFor(() -> login.isFinishing());

        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnknownFingerIsToldSo() {
        LoginActivity login = fingerprintLogin();
        sensor(context.getSystemService(FingerprintManager.class)).authenticationFails();
        // Idling the main looper runs the pending work, so the toast is shown before it is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals("لم يتم التعرف على البصمة، حاول مرة اخرى", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
