/*
 * Lets the user check the account balance and query or pay a phone bill through the "telyemen"
 * endpoint. Each request goes through ApiRequestTask with a tag, and all replies come back to
 * onResponse, which branches on that tag to fill the balance, result or name views. Successful
 * balance replies are saved in a per-client LocalCacheDb when the task's first status value is
 * "0". The query and bill buttons are disabled while a request is running and are enabled again at
 * the end of onResponse. A contact picker fills the phone number and name.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.LinkedHashMap;

import org.json.JSONObject;

public class TelActivity extends AppCompatActivity implements ResponseListener {

    private SessionManager prefs;
    public TextView resultText;
    public EditText phoneInput;
    public EditText amountInput;
    public Button queryButton;
    public Button billButton;
    public TextView balanceText;
    public TextView nameText;
    private LocalCacheDb dbHelper;
    /**
     * Sent as isserver by the next balance request only: refreshMyData sets it to "1" and
     * fetchBalance resets it to "0" once it is in the params.
     */
    private String serverFlag = "0";
    /**
     * Status values from the last reply; element 0 decides whether the reply is written to the
     * local cache.
     */
    private String[] responseArgs;

    public void fetchBalance() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", serverFlag);
        // The reset comes after the put, so a refresh sends "1" once and later calls send "0".
        serverFlag = "0";
        String[] reqData = AppHelper.pairToArray("getbalancebycurid", "POST");
        ApiRequestTask asyncTask = new ApiRequestTask(this, params, null, null, "getbalance");
        asyncTask.listener = this;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    /**
     * Sends the raw text of both fields with no checks; bill and query do their own validation
     * first. act is "bill" or "query", and both callers send an empty num.
     */
    public void sendTelPayment(String act, String issync) {
        String amount = amountInput.getText().toString();
        String number = phoneInput.getText().toString();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("action", act);
        params.put("mobile", number);
        params.put("amount", amount);
        params.put("num", issync);
        String[] reqData = AppHelper.pairToArray("telyemen", "POST");
        ApiRequestTask asyncTask = new ApiRequestTask(this, params, null, null, "telyemen");
        asyncTask.listener = this;
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, reqData);
    }

    @Override
    public void onResponse(String response, String requestedData, String... hasLocalCacheStatus) {
        responseArgs = hasLocalCacheStatus;
        // Replies to name lookups are handled separately and return early. When the name contains
        // "!" or the JSON is invalid, the name comes from AppHelper.getContactName for the typed
        // number, or stays empty.
        if (requestedData.equals("getnametel")) {
            try {
                JSONObject result = new JSONObject(response);
                String customerName = result.getString("Name");
                if (!customerName.contains("!")) {
                    nameText.setText(customerName);
                    this.contactName = customerName;
                } else {
                    String savedName = AppHelper.getContactName(phoneInput.getText().toString().trim(), this);
                    if (!savedName.isEmpty()) {
                        nameText.setText(savedName);
                        this.contactName = savedName;
                    } else {
                        nameText.setText("");
                        this.contactName = "";
                    }
                }
            } catch (Exception e) {
                // Invalid JSON or a missing Name key takes the same contact-book fallback as a
                // name containing "!".
                String savedName = AppHelper.getContactName(phoneInput.getText().toString().trim(), this);
                if (!savedName.isEmpty()) {
                    nameText.setText(savedName);
                    this.contactName = savedName;
                } else {
                    nameText.setText("");
                    this.contactName = "";
                }
            }
            return;
        }
        // Replies to getbalance and telyemen need resultCode and resultDesc; if either is missing,
        // a toast is shown.
        try {
            JSONObject resData = new JSONObject(response);
            String resultCode = resData.getString("resultCode");
            String resultDesc = resData.getString("resultDesc");
            if (resultCode.equals("0")) {
                // A successful getbalance shows resultDesc as the balance. A successful telyemen
                // shows resultDesc as the result and reads the balance from the separate "balance"
                // key.
                if (!requestedData.equals("telyemen")) {
                    if (requestedData.equals("getbalance")) {
                        balanceText.setText(resultDesc);
                        // The null check guards replies that arrive without status values; with
                        // status "0" the reply is saved to myBankTable and the database is closed.
                        if (responseArgs != null && responseArgs[0].equals("0")) {
                            dbHelper.saveRows(dbHelper.myBankTable, AppHelper.jsonDataToLinkedMaps(resData));
                            dbHelper.close();
                        }
                    }
                } else {
                    resultText.setText(resultDesc);
                    // getString throws when "balance" is missing, so such a reply ends in the
                    // toast. The buttons are still enabled again below.
                    if (resData.getString("balance") != null) {
                        balanceText.setText(resData.getString("balance"));
                        if (responseArgs != null && responseArgs[0].equals("0")) {
                            dbHelper.saveRows(dbHelper.myBankTable, AppHelper.jsonDataToLinkedMaps(resData));
                            dbHelper.close();
                        }
                    }
                }
            } else {

                // On failure, resultDesc goes to whichever view matches the request tag.
                if (requestedData.equals("telyemen")) {
                    resultText.setText(resultDesc);
                }
                if (requestedData.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                }

            }
        } catch (Exception e2) {
            Toast.makeText(TelActivity.this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }
        // Runs after the catch, so a parse error also turns the buttons back on. Only getnametel
        // replies return before this.
        billButton.setEnabled(true);
        queryButton.setEnabled(true);
    }

    /**
     * Checks in order: empty amount, an amount that does not parse as a double (for example
     * "12a"), then an empty phone. The first failure shown wins, and the number itself is never
     * checked for format.
     */
    public void bill(View v) {
        String amount = amountInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String message = "";
        if (amount.isEmpty()) {
            message = "من فضلك اكتب المبلغ !";
        } else if (!AppHelper.isParsableDouble(amount)) {
            message = "المبلغ غير صحيح!";
        } else if (!phone.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("تسديد تيليمن")
                    .setMessage("سيتم تسديد مبلغ: " + amount + " ريال من رصيدك! هل توافق؟")
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The bill button is disabled only after the user confirms, so cancelling
                    // leaves it enabled.
                    billButton.setEnabled(false);
                    resultText.setText("جاري التنفيذ...");
                    sendTelPayment("bill", "");
                }
            })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // Skips the error dialog, because the valid path only shows the confirmation.
            return;
        } else {
            message = "اكتب رقم الهاتف من فضلك!";
        }
        AppHelper.showInfoDialog(TelActivity.this, "خطأ", message);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View v = getCurrentFocus();
        // Touches outside the focused EditText hide the keyboard, and web views are skipped.
        if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && (v instanceof EditText) && !v.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            v.getLocationOnScreen(scrcoords);
            // Turns the raw screen touch into the view's parent coordinates. With the view at
            // screen x 100, getLeft 20 and a touch at raw x 150, x is 70, which is inside only
            // when getRight is at least 70.
            float x = ev.getRawX() + v.getLeft() - scrcoords[0];
            float y = ev.getRawY() + v.getTop() - scrcoords[1];
            if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                AppHelper.hideKeyboard(TelActivity.this);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tel);
        setTitle("تيليمن");
        AppHelper.setupActionBarWithButtons(this, "تيليمن", "tel");
        this.prefs = new SessionManager(this);
        // The database name includes the logged-in client_id, so each client keeps a separate
        // cache.
        this.dbHelper = new LocalCacheDb(this, AppHelper.appName + "db" + this.prefs.getLogin("client_id"));
        this.resultText = (TextView) findViewById(R.id.txtresult);
        this.phoneInput = (EditText) findViewById(R.id.numbertel);
        this.amountInput = (EditText) findViewById(R.id.amount);
        this.queryButton = (Button) findViewById(R.id.btnquery);
        this.billButton = (Button) findViewById(R.id.btnbill);
        this.balanceText = (TextView) findViewById(R.id.txtbalance);
        this.nameText = (TextView) findViewById(R.id.txtnametel);
        this.phoneInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence charsequence, int i, int j, int k) {
                phoneInput.getText().toString().trim().length();
            }

            public void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
            }

            public void afterTextChanged(Editable editable) {
            }
        });
        // Loads the balance right away with isserver "0".
        fetchBalance();
    }

    public void query(View v) {
        if (this.phoneInput.getText().toString().isEmpty()) {
            AppHelper.showInfoDialog(this, "خطأ", "اكتب رقم الهاتف من فضلك!");
            return;
        }
        // Only the phone is checked before a query; the amount field is sent as it is.
        this.queryButton.setEnabled(false);
        this.resultText.setText("جاري التنفيذ...");
        sendTelPayment("query", "");
    }

    public void refreshMyData() {
        // Asks for the next balance request to go with isserver "1".
        this.serverFlag = "1";
        fetchBalance();
    }

    /**
     * Request code that matches the contact-pick result in onActivityResult.
     */
    public static int REQUEST_CONTACT_PICK = 409;
    String contactName="";

    public void selectContactNumber(View view) {
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CONTACT_PICK);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the fields as they are.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CONTACT_PICK) {
            // Reads the first row of the picked phone entry; the NUMBER column must exist or
            // getColumnIndexOrThrow throws.
            Cursor cursor = managedQuery(data.getData(), null, null, null, null);
            cursor.moveToFirst();
            // Dashes, parentheses, spaces and the +967 or 00967 prefix are removed, so
            // "+967 (77) 123-4567" becomes "771234567".
            String number = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "").replace(" ", "");
            phoneInput.setText(number);
            // The name is looked up with the cleaned number, and an empty result clears the name
            // view.
            String savedName = AppHelper.getContactName(number, this);
            nameText.setText(savedName);
            this.contactName = savedName;
        }
    }


}
