package ixnetra.net.serafah.Services;

import ixnetra.net.serafah.util.SessionManager;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the main screen: when the app is swiped away from the recent apps, the session ends
 * (the next start logs in again).
 */
public class OnClearFromRecentService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Not sticky: the system does not restart the service just to keep it running.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Blank values overwrite the saved login, so the next start finds no session.
        new SessionManager(this).saveLogin("", "", "", "", "");
        stopSelf();
    }
}
