/*
 * When Firebase issues a new instance token, stores it in the session and posts it to the server
 * as "registerdeviceandroid"; any exception is swallowed.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;

import android.os.AsyncTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.util.LinkedHashMap;

public class FirebaseIDService extends FirebaseInstanceIdService {
    private void sendTokenToServer(String deviceToken) {

        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("device_token", deviceToken);

        String request[] = AppHelper.pairToArray("registerdeviceandroid", "POST");

        ApiRequestTask task = new ApiRequestTask(this, map, null, null,"registerdeviceandroid");
        // No listener is set, so the reply is not handled; the serial executor runs this request
        // after any earlier serial tasks.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, request);

    }

    @Override
    public void onTokenRefresh() {
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        try {
            SessionManager prefs = new SessionManager(this);
            prefs.saveDeviceToken(deviceToken);
            sendTokenToServer(deviceToken);
        }
        catch(Exception ex){}
    }
}
