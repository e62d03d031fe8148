package ixnetra.net.serafah.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ixnetra.net.serafah.LoginActivity;

/**
 * The logged-in client (id, names, token, mobile) and the app's general settings, kept in one
 * preferences file. Every getter answers "" for a value that was never set.
 */
public class SessionManager {

    private static final String LOGIN_PREFIX = "login_";
    private static final String SELECTED_IDS = "selectedids";
    private final Context context;
    private final SharedPreferences preferences;

    public SessionManager(Context context) {
        this.context = context;
        // Login keys and general keys share one private preferences file named after the app; the
        // login_ prefix keeps them apart.
        preferences = context.getSharedPreferences(AppHelper.appName, Context.MODE_PRIVATE);
    }

    public void saveLogin(String clientId, String clientName, String tradeName, String token, String mobile) {
        // apply() writes to disk in the background, but getters on this file see the new values at
        // once.
        preferences.edit()
                .putString(LOGIN_PREFIX + "client_id", clientId)
                .putString(LOGIN_PREFIX + "client_name", clientName)
                .putString(LOGIN_PREFIX + "trade_name", tradeName)
                .putString(LOGIN_PREFIX + "token", token)
                .putString(LOGIN_PREFIX + "mobile", mobile)
                .apply();
    }

    public String getLogin(String key) {
        return preferences.getString(LOGIN_PREFIX + key, "");
    }

    public String getGeneral(String key) {
        return preferences.getString(key, "");
    }

    public void putGeneralPref(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /** True when a client is logged in; otherwise opens the login screen and answers false. */
    public boolean ensureLoggedIn() {
        // Both the client id and the token must be present; if either is missing, the user is sent
        // to login.
        if (!getLogin("client_id").equals("") && !getLogin("token").equals("")) {
            return true;
        }
        openLogin();
        return false;
    }

    /** Forgets the logged-in client (the general settings stay) and goes back to the login screen. */
    public void logout() {
        SharedPreferences.Editor editor = preferences.edit();
        // Only login_ keys are removed, so general settings such as the saved un/up credentials,
        // the fingerprint flag and the device token survive logout.
        for (String key : preferences.getAll().keySet()) {
            if (key.startsWith(LOGIN_PREFIX)) {
                editor.remove(key);
            }
        }
        editor.apply();
        openLogin();
    }

    private void openLogin() {
        // NEW_TASK lets a non-activity context start the screen, and CLEAR_TASK drops the back
        // stack so Back cannot return to a logged-in screen.
        context.startActivity(new Intent(context, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    public List<String> getSelectedIds() {
        String ids = getGeneral(SELECTED_IDS);
        // The ids are stored as one comma-joined string. "" means none, because splitting "" would
        // give one empty id.
        if (ids.equals("")) {
            return new ArrayList<>();
        }
        return new ArrayList<>(Arrays.asList(ids.split(",")));
    }

    /**
     * Duplicates are skipped and the order of first addition is kept. Ids must not contain commas,
     * since commas separate them in storage.
     */
    public void addSelectedId(String id) {
        List<String> ids = getSelectedIds();
        if (!ids.contains(id)) {
            ids.add(id);
        }
        putGeneralPref(SELECTED_IDS, TextUtils.join(",", ids));
    }

    public void removeSelectedId(String id) {
        List<String> ids = getSelectedIds();
        // This removes the first match only; add skips duplicates, so there is at most one.
        ids.remove(id);
        putGeneralPref(SELECTED_IDS, TextUtils.join(",", ids));
    }

    public String getAndroidId() {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    public String getDeviceToken() {
        return getGeneral("device_token");
    }

    public void saveDeviceToken(String token) {
        putGeneralPref("device_token", token);
    }

    /** The request signature: the hash of the request time, the device and the session token. */
    public String hashParts(String time, String device, String token) {
        // The parts are concatenated with no separator, so their order matters: time "12", device
        // "ab" and token "t9" hash the string "12abt9".
        return AppHelper.md5Hex(time + device + token);
    }
}
