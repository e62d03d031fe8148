/*
 * Posts the entered username and mobile to the server's resetpass call and shows the reply's
 * description in a dialog. resetPass builds the request and makes this activity the listener of
 * the ApiRequestTask. onResponse shows resultDesc whether the reply reports success or failure,
 * and the screen stays open either way.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/** A forgotten password: the server sends a new one by SMS to the account's mobile. */
public class ResetPassActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Used both as the action bar title and as the title of every reply dialog.
     */
    private static final String TITLE = "استعادة كلمة السر";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pass);
        AppHelper.setupActionBarWithButtons(this, TITLE, "");
    }

    public void resetPass(View view) {
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        postData.put("username", ((EditText) findViewById(R.id.username)).getText().toString());
        postData.put("mobile", ((EditText) findViewById(R.id.mobile)).getText().toString());
        ApiRequestTask task = new ApiRequestTask(this, postData, null, null, "resetpass");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("resetpass", "POST"));
    }

    @Override
    public void onResponse(String json, String apiName, String... extraData) {
        try {
            AppHelper.showInfoDialog(this, TITLE, new JSONObject(json).getString("resultDesc"));
        } catch (Exception ex) {
            // A reply that is not JSON or has no resultDesc gets only this short toast instead of
            // the dialog.
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }
}
