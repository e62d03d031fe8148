/*
 * Collects the five registration fields from the screen, posts them to the server's registerclient
 * call and reports the reply. onCreate picks the action bar title from the intent's "new" extra.
 * register reads the inputs in FIELDS order and starts an ApiRequestTask with this activity as its
 * listener. onResponse then reads resultCode: "0" shows the description as a toast and closes the
 * screen, and any other code shows it in a dialog under the same title.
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

/**
 * A new client account (from the login screen), or a new point of sale under the logged-in
 * manager (ClientsActivity, extra "new").
 */
public class RegisterActivity extends AppCompatActivity implements ResponseListener {

    /**
     * FIELDS and INPUTS are parallel arrays: the key at index i is posted with the text of the
     * view at the same index, so both must keep the same length and order.
     */
    private static final String[] FIELDS = {"full_name", "trade_name", "mobile", "username", "password"};
    private static final int[] INPUTS = {R.id.fullname, R.id.tradename, R.id.mobile, R.id.username, R.id.password};
    /**
     * A field rather than a constant because onResponse reuses it as the dialog title, and
     * onCreate may replace it before the action bar is set up.
     */
    private String title = "حساب جديد";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        if (getIntent().hasExtra("new")) {
            title = "اضافة نقطة بيع";
        }
        AppHelper.setupActionBarWithButtons(this, title, "");
    }

    public void register(View view) {
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        for (int i = 0; i < FIELDS.length; i++) {
            postData.put(FIELDS[i], ((EditText) findViewById(INPUTS[i])).getText().toString());
        }
        ApiRequestTask task = new ApiRequestTask(this, postData, null, null, "registerclient");
        task.listener = this;
        // Runs on the thread pool rather than AsyncTask's serial executor, so it does not wait
        // behind other tasks. The pair gives the API call name and the HTTP method.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppHelper.pairToArray("registerclient", "POST"));
    }

    @Override
    public void onResponse(String json, String apiName, String... extraData) {
        try {
            JSONObject reply = new JSONObject(json);
            if (reply.getString("resultCode").equals("0")) {
                Toast.makeText(this, reply.getString("resultDesc"), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                AppHelper.showInfoDialog(this, title, reply.getString("resultDesc"));
            }
        } catch (Exception ex) {
            // A reply that is not JSON or lacks resultCode or resultDesc lands here, and the
            // screen stays open.
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }
}
