/*
 * Lets a logged-in user change a six-digit passcode. change validates the three text fields in
 * order and either shows the first failing message in a dialog or posts them as a "changepasscode"
 * request. ApiRequestTask runs that request on the thread pool and calls back onResponse, which
 * reads resultCode and resultDesc from the JSON reply and shows resultDesc. onCreate binds the
 * three field references; if the session check fails it returns before binding them.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ChangePassCodeActivity extends AppCompatActivity implements ResponseListener {

    private EditText currPassField;
    private EditText newPassField;
    private EditText confirmPassField;
    private String defaultTitle = "تغيير الرمز السري";

    /**
     * Shows resultDesc in a dialog for any non-"0" code, and for this screen's "changepasscode"
     * action it shows it even on success, so the user sees the server's outcome of every parsed
     * change reply. A reply that is not JSON or lacks either key lands in the catch and shows a
     * short toast instead.
     */
    @Override
    public void onResponse(String result, String action,String... args) {

        try {
            JSONObject jObject = new JSONObject(result);

            String resultCode = jObject.getString("resultCode");
            String resultDesc = jObject.getString("resultDesc");

            if (!resultCode.equals("0") || action.equals("changepasscode")) {
                AppHelper.showConfirmDialog(this, defaultTitle, resultDesc, 1, null, null);
            }
        } catch (Exception e) {
            Toast.makeText(this, "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void change(View v) {
        String currPass = currPassField.getText().toString();
        String newPass = newPassField.getText().toString();
        String cnewPass = confirmPassField.getText().toString();
        String title = defaultTitle;
        String msg = "";

        // Checks run in this order and only the first failure is reported; for example "12345" in
        // the current field reports the current-passcode length even if the new fields also
        // differ. Length counts characters, and digits are not checked here.
        if (currPass.length() != 6) {
            msg = "كلمة السر الحالية يجب ان تكون ستة ارقام";
        } else if (newPass.length() != 6) {
            msg = "كلمة السر الجديدة يجب ان تكون ستة ارقام";
        } else if (cnewPass.length() != 6) {
            msg = "تأكيد كلمة السر الجديدة يجب ان تكون ستة ارقام";
        } else if (!newPass.equals(cnewPass)) {
            msg = "تأكيد كلمة السر الجديدة غير مطابقة";
        } else {
            // Reached only when all four checks pass; the return below skips the local dialog, so
            // the result reaches the user through onResponse.
            LinkedHashMap<String, String> params = new LinkedHashMap<>();
            params.put("currpass", currPass);
            params.put("newpass", newPass);
            params.put("cnewpass", cnewPass);

            String[] urlArgs = AppHelper.pairToArray("changepasscode", "POST");
            ApiRequestTask asyncApiTask = new ApiRequestTask(this, params, null,null, "changepasscode");
            asyncApiTask.listener = this;
            asyncApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlArgs);
            return;
        }
        AppHelper.showConfirmDialog(this, title, msg, 1, null, null);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass_code);

        SessionManager checker = new SessionManager(this);
        if (!checker.ensureLoggedIn()) {
            return;
        }

        AppHelper.setupActionBarWithButtons(this, defaultTitle, "");
        currPassField = (EditText) findViewById(R.id.currpass);
        newPassField = (EditText) findViewById(R.id.newpass);
        confirmPassField = (EditText) findViewById(R.id.cnewpass);
    }
}
