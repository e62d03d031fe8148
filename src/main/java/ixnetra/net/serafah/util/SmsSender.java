/*
 * Opens the device's SMS app, addressed to a receiver number from AppHelper.smsReceiver and
 * prefilled with a message. getSmsNumber picks the number and sendSms builds the intent.
 */
package ixnetra.net.serafah.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public class SmsSender {

    public Boolean isSent = false;
    public Boolean isFailed = false;

    /**
     * smsReceiver is a comma-separated list. A single entry is returned as it is; otherwise the
     * first entry is the fallback.
     */
    public String getSmsNumber(Context context) {
        String sms = AppHelper.smsReceiver;
        String[] smsNumbers = sms.split(",");
        if (smsNumbers.length == 1) {
            return smsNumbers[0];
        } else {
            String saba = "".trim();
            if (!saba.equals("") && saba.contains("7") && saba.length() == 9) {
                String saba2 = saba.substring(0, 2);
                if (saba2.equals("77")) {
                    for (String number : smsNumbers) {
                        String com = number.substring(0, 2);
                        if (com.equals("77")) {
                            return number;
                        }
                    }
                } else if (saba2.equals("71")) {
                    for (String number : smsNumbers) {
                        String com = number.substring(0, 2);
                        if (com.equals("71")) {
                            return number;
                        }
                    }
                } else if (saba2.equals("73")) {
                    for (String number : smsNumbers) {
                        String com = number.substring(0, 2);
                        if (com.equals("73")) {
                            return number;
                        }
                    }
                } else if (saba2.equals("70")) {
                    for (String number : smsNumbers) {
                        String com = number.substring(0, 2);
                        if (com.equals("70")) {
                            return number;
                        }
                    }
                }
                return smsNumbers[0];
            }
            return smsNumbers[0];
        }
    }

    public void sendSms(Context context, String message) {

        try {
            // ACTION_SENDTO with an smsto: URI hands the message to the user's SMS app for
            // composing rather than sending it directly. The number is URI-encoded first.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("smsto:" + Uri.encode(getSmsNumber(context))));
            intent.putExtra("sms_body", message);
            context.startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(context, "لا يوجد تطبيق افتراضي للرسايل في جهازك!", Toast.LENGTH_SHORT).show();
        }

    }
}
