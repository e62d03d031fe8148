/*
 * Shows and saves the user's settings: a lock toggle, a fingerprint toggle, a passcode on/off
 * toggle and a button that adds the home-screen widget. loadSettings fills the toggles from
 * SessionManager general prefs, and the click handlers write them straight back. The passcode
 * toggle works differently: a click stores the wanted state in pendingPasscodeState, puts the
 * toggle back and opens a dialog. The typed passcode goes to the server through ApiRequestTask,
 * and only a successful reply in onResponse saves the new state and moves the toggle.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.yrbso.NoteAppWidget;

import android.app.Dialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity implements ResponseListener{

    private SessionManager prefs;
    private ToggleButton lwpToggle;
    private ToggleButton fingerToggle;
    private ToggleButton passcodeToggle;
    /**
     * The passcode state, "1" or "0", that waits for server confirmation; it is set just before
     * the dialog opens and is read again in onResponse.
     */
    private String pendingPasscodeState="";
    private TextView passcodeResultText;

    /**
     * The open passcode dialog; submitPasscode and onResponse read its views, so it has to be
     * shown before either of them runs.
     */
    private Dialog passcodeDialog;

    /**
     * Opens ChangePassCodeActivity with an explicit intent; this screen passes nothing to it.
     */
    public void changePassCode(View v) {

        Intent i = new Intent();
        i.setClass(this, ChangePassCodeActivity.class);
        startActivity(i);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AppHelper.setupActionBarWithButtons(this, "الاعدادات", "");
        // Binds the toggles and creates prefs; the click handlers below use prefs, so they depend
        // on this having run.
        loadSettings();
    }

    private void loadSettings(){
        lwpToggle = (ToggleButton)findViewById(R.id.lwptgl);
        prefs = new SessionManager(this);

        fingerToggle = (ToggleButton)findViewById(R.id.finger);

        passcodeToggle = (ToggleButton) findViewById(R.id.onoroffpasscode);

        // Only the exact stored value "yes" (or "1" for the two keys below) checks a toggle; any
        // other value leaves it unchecked.
        String lwpass = prefs.getGeneral("lwpass");
        if (lwpass.equals("yes")) lwpToggle.setChecked(true);
        else lwpToggle.setChecked(false);

        String usingFinger = prefs.getGeneral("isfinger");
        if (usingFinger.equals("1")) fingerToggle.setChecked(true);
        else fingerToggle.setChecked(false);

        String usingPassCode = prefs.getGeneral("ispasscode");
        if (usingPassCode.equals("1")) passcodeToggle.setChecked(true);
        else passcodeToggle.setChecked(false);
    }

    public void onToggleLwpClicked(View view) {
        // Is the toggle on?
        boolean on = ((ToggleButton)view).isChecked();

        // Writes the stored value at once, using the same "yes"/"no" values that loadSettings
        // reads back.
        if (on) prefs.putGeneralPref("lwpass", "yes");
        else prefs.putGeneralPref("lwpass", "no");
    }

    public void onToggleFingerClicked(View view) {
        boolean on = ((ToggleButton)view).isChecked();

        if (on) prefs.putGeneralPref("isfinger", "1");
        else prefs.putGeneralPref("isfinger", "0");
    }


    /**
     * Builds a new dialog on every call and replaces the field, so the result text and the input
     * always belong to the latest dialog. Cancel closes it and changes no state.
     */
    public void showPasscodeDialog() {
        passcodeDialog = new Dialog(SettingsActivity.this);
        passcodeDialog.setContentView(R.layout.dialog_layout_passcode);
        passcodeDialog.setTitle("تأكيد الرمز السري");

        Button dialogOkBtn = (Button) passcodeDialog
                .findViewById(R.id.dialog_ok);

        passcodeResultText = (TextView) passcodeDialog.findViewById(R.id.txtlblres);

        Button dialogCancelBtn = (Button) passcodeDialog
                .findViewById(R.id.dialog_cancel);

        dialogCancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                passcodeDialog.cancel();
            }
        });

        dialogOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submitPasscode();
            }
        });
        passcodeDialog.show();
    }


    public void submitPasscode() {
        // Reads the passcode from the dialog's own view tree, not from the activity layout.
        String txtPasscode = ((EditText)passcodeDialog.findViewById(R.id.passcode)).getText().toString();
        // An empty field shows a message and sends no request.
        if (txtPasscode.equals("")) {
            AppHelper.showInfoDialog(SettingsActivity.this, "", "اكتب من فضلك الرمز السري");
            return;
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // isserver is fixed at "1" for this request.
        params.put("isserver", "1");
        params.put("passcode", txtPasscode);

        String[] reqData = AppHelper.pairToArray("confirmpasscode", "POST");
        // The "confirmpasscode" tag passed here is the requestedData value that onResponse checks
        // before it changes any passcode state.
        ApiRequestTask asyncTask = new ApiRequestTask(this,params, null,null,"confirmpasscode");
        asyncTask.listener = this;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }


    @Override
    public void onResponse(String response, String requestedData, String... hasLocalCacheStatus) {
        try {
            JSONObject resData = new JSONObject(response);
            String resultCode = resData.getString("resultCode");
            String resultDesc = resData.getString("resultDesc");
            // A resultCode of "0" means success; any other code shows resultDesc in the dialog and
            // as a toast.
            if (resultCode.equals("0")) {
                if (requestedData.equals("confirmpasscode")) {
                    if (resData.has("passcode")) {
                        if (resData.get("passcode") != null) {
                            // Both prefs are written only when the reply holds a passcode key. The
                            // client copy of the passcode comes from the server reply, not from
                            // the typed text.
                            prefs.putGeneralPref("ispasscode", pendingPasscodeState);
                            prefs.putGeneralPref("clntpasscode", resData.getString("passcode"));
                            if (pendingPasscodeState.equals("1")) passcodeToggle.setChecked(true);
                            else passcodeToggle.setChecked(false);
                            passcodeDialog.cancel();
                        }
                    }

                    // Shows resultDesc even when the dialog was cancelled just above.
                    passcodeResultText.setText(resultDesc);
                }
            } else {
                passcodeResultText.setText(resultDesc);
                Toast.makeText(SettingsActivity.this, "" + resultDesc, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            // Bad JSON or a missing resultCode or resultDesc key ends here, and nothing is saved.
            e.printStackTrace();
            Toast.makeText(SettingsActivity.this,
                    "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    public void onToggleOnOffPasscodeClicked(View view) {
        boolean on = ((ToggleButton) view).isChecked();
        // The click has already flipped the toggle, so it is put back to its old state right away.
        // It changes only after the server confirms, and cancelling the dialog leaves it
        // unchanged.
        if (on) {
            pendingPasscodeState = "1";
            passcodeToggle.setChecked(false);
            this.showPasscodeDialog();
        } else {
            pendingPasscodeState="0";
            passcodeToggle.setChecked(true);
            this.showPasscodeDialog();
        }
    }

    public void enablewidget(View v) {
        // requestPinAppWidget exists from API 26 (Android O), where the launcher is asked to pin
        // the widget. Older versions only get instructions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppHelper.showInfoDialog(this, "", "قم باضافة تطبيق مصغر  الى شاشة الهاتف الخاصة بك، يظهر رصيدك المتبقي وازرار مختصرة للتنقل السريع!");
            AppWidgetManager mAppWidgetManager = this.getSystemService(AppWidgetManager.class);
            ComponentName myProvider = new ComponentName(this, NoteAppWidget.class);

            Bundle b= new Bundle();
            // call back
            Intent pinnedWidgetCallbackIntent = new Intent(this, NoteAppWidget.class);
            // Broadcasts to NoteAppWidget once the launcher has pinned the widget;
            // FLAG_IMMUTABLE: Android 12 and later refuse a PendingIntent without a mutability flag.
            PendingIntent successCallback = PendingIntent.getBroadcast(this, 0, pinnedWidgetCallbackIntent, PendingIntent.FLAG_IMMUTABLE);

            // Passes an empty options Bundle. The launcher may show its own confirmation or
            // decline, and successCallback fires only after a pin.
            mAppWidgetManager.requestPinAppWidget(myProvider, b, successCallback);

        } else {
            // Only a message is shown on this path; no request is made.
            AppHelper.showInfoDialog(this, "", "قم باضافة تطبيق مصغر من قسم التطبيقات المصغرة في شاشة الهاتف الخاصة بك، يظهر رصيدك المتبقي وازرار مختصرة للتنقل السريع!");
        }
    }
}
