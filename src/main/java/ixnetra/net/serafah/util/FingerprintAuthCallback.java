/*
 * Receives the fingerprint sensor's results for LoginActivity. authenticate starts a scan with
 * this object as its callback. A match decrypts the saved name and password into the form's fields
 * and runs the activity's login, while a miss or an error only shows a toast.
 */
package ixnetra.net.serafah.util;

import ixnetra.net.serafah.LoginActivity;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.Toast;

/**
 * Fingerprint login: a recognised finger fills the credentials saved at the last login into the
 * login form and logs in with them.
 */
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {

    private final LoginActivity activity;
    private final SessionManager session;

    public FingerprintAuthCallback(LoginActivity activity, SessionManager session) {
        this.activity = activity;
        this.session = session;
    }

    public void authenticate(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject) {
        manager.authenticate(cryptoObject, new CancellationSignal(), 0, this, null);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The values under un and up are stored encrypted, so the key-store cipher turns them back
        // into text before they are put in the fields.
        RsaKeyStoreCipher cipher = new RsaKeyStoreCipher(activity);
        activity.usernameInput.setText(cipher.decrypt(session.getGeneral("un")));
        activity.passwordInput.setText(cipher.decrypt(session.getGeneral("up")));
        activity.login(null);
    }

    @Override
    public void onAuthenticationFailed() {
        Toast.makeText(activity, "لم يتم التعرف على البصمة، حاول مرة اخرى", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence message) {
        // The message comes from the system and is shown as given.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
