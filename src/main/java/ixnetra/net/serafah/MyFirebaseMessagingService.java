/*
 * Handles an incoming push message. It sets a server-note flag in preferences, passes the message
 * text to the notes widget and to a floating service, and then posts a notification with the
 * message's title. The widget step and the floating-service step each have their own catch, so a
 * failure in either still lets the notification be shown.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(com.google.firebase.messaging.RemoteMessage remoteMessage) {


        try
        {

            // Four random digits serve as this notification's id.
            String notID = AppHelper.randomDigits(4);

            // data from push server
            SessionManager preference = new SessionManager(this);
            String message = remoteMessage.getData().get("message");
            // The flag is written before the widget, service and notification steps, so it is
            // stored even if those fail.
            preference.putGeneralPref("isservernote","1");
            try {
                AppHelper.updateNotesWidget(this, message);
            }catch (Exception e){}

            try{
                AppHelper.startFloatingService(this,getResources().getString(R.string.app_name),message,"");
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
            AppHelper.showOrderNotification(this, notID,remoteMessage.getData().get("title"), message, "", "notes");

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }

}
