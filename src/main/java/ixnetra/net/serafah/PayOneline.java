/*
 * Lets a logged-in user pay an invoice from their balance into another account. The user picks a
 * currency, types or scans an account number, invoice number and amount, and confirms, and a
 * transferinside request is sent. Every server call goes through ApiRequestTask with this activity
 * as listener. onResponse routes each reply by its request tag to update the balance, the client
 * name, the currency spinner or the payment result. The currency list in cur and the spinner share
 * an index offset by one placeholder entry, and isserver is a one-shot flag read by the next load
 * request.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ArabicNumberWords;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ResponseListener;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayOneline extends AppCompatActivity implements ResponseListener {


    private TextView amountwords,clientname,balance;
    private EditText tocid,invoicenum,amount;
    /**
     * Currency rows from the server, in list order; spinner position i (i > 0) maps to cur.get(i -
     * 1), because populateCurrencies puts a placeholder at position 0.
     */
    private ArrayList<LinkedHashMap<String, Object>> cur;
    private Spinner currency;
    /**
     * Currency id of the last spinner choice; refreshMyData reloads the balance for it, and it
     * stays "0" until a currency is picked.
     */
    private String curid = "0";
    private Button paybtn;
    /**
     * Tag of the view that started the last scan, which onActivityResult uses to choose the field
     * that receives the scanned text.
     */
    private String scantofield = "";
    private ProgressBar progressbar;
    private LocalCacheDb db;
    private SessionManager session;
    /**
     * One-shot flag sent with the next currency or balance request; each of those loads resets it
     * to "0" right after reading it.
     */
    private String isserver = "0";
    /**
     * Extra values passed with the latest reply; rows are cached in the local database only when
     * the first entry is "0".
     */
    private String[] responseArgs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Returns before the layout is set when there is no login, so none of the views, the
        // database or the requests below are set up.
        if(!new SessionManager(this).ensureLoggedIn()) return;

        setContentView(R.layout.activity_pay_oneline);
        SessionManager preference = new SessionManager(this);
        session = preference;
        // The cache database name includes the client id, so each logged-in client gets a separate
        // cache.
        db = new LocalCacheDb(this, AppHelper.appName+ "db" + preference.getLogin("client_id"));
        AppHelper.setupActionBarWithButtons(this,  getResources().getString(R.string.mobilepay), "payonline");
        bindUI();
        // The first balance load sends an empty currency id, since no currency has been picked
        // yet.
        loadBalance("");
        loadCurrencies();
    }

    private void bindUI()
    {
        amountwords = findViewById(R.id.txtnumarabic);
        currency = findViewById(R.id.listcurrency);
        balance = findViewById(R.id.txtbalance);
        tocid = findViewById(R.id.tocid);
        invoicenum = findViewById(R.id.invoicenumber);
        amount = findViewById(R.id.amount);
        paybtn = findViewById(R.id.btnpay);
        clientname = findViewById(R.id.txtclientname);
        tocid.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Looks up the account holder's name when the account field loses focus, and skips
                // an empty entry.
                if (!b) {

                    String cid = tocid.getText().toString();
                    if (!cid.isEmpty()) {
                        loadClientName(cid);
                    }
                }
            }
        });
        progressbar = findViewById(R.id.progressbar);
        currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Position 0 is the placeholder; for example, position 2 selects cur.get(1) and
                // reloads the balance for that row's id.
                if (i > 0) {
                    LinkedHashMap<String, Object> s = cur.get(i-1);
                    String curid = s.get("id").toString();
                    PayOneline.this.curid = curid;
                    loadBalance(curid);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        amount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only whole amounts that fit a long are spelled out; a decimal such as "12.5",
                // which pay() accepts, leaves the words as they were.
                String numberStr = amount.getText().toString();
                if(AppHelper.isWholeAmount(numberStr)) {
                    String ar = ArabicNumberWords.toArabicWords(Long.parseLong(numberStr));
                    // Appends the selected currency name after the words only when a real currency
                    // is chosen, not the placeholder.
                    if(currency.getSelectedItemPosition()>0)
                    {
                        ar = ar + " " + currency.getSelectedItem();
                    }
                    amountwords.setText(ar);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void loadCurrencies() {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("isserver", isserver);
        // Reset right after use, so a flag set by refreshMyData affects only this one request.
        isserver = "0";
        String[] configdata = AppHelper.pairToArray("getcurrencies", "POST");
        ApiRequestTask checker = new ApiRequestTask(this, param,null,null, "getcurrencies");
        checker.listener = this;
        checker.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, configdata);
    }

    public void loadBalance(String curid) {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("curid", curid);
        param.put("isserver",isserver);
        isserver = "0";
        String[] configdata = AppHelper.pairToArray("getbalancebycurid", "POST");
        // Replies to this request arrive with the tag "getbalance", not the endpoint name, and
        // onResponse matches on the tag.
        ApiRequestTask checker = new ApiRequestTask(this, param,null,null, "getbalance");
        checker.listener = this;
        checker.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, configdata);
    }

    /**
     * All requests share this callback; tag is the one passed to ApiRequestTask and
     * tells the replies apart.
     */
    @Override
    public void onResponse(String response, String tag, String... out) {
        // Stored before the reply is routed, because populateCurrencies reads it from this field
        // instead of taking a parameter.
        responseArgs = out;
        try {
            JSONObject responseobject = new JSONObject(response);
            String val = responseobject.getString("resultCode");
            String msg = responseobject.getString("resultDesc");
            // A resultCode of "0" means success; resultDesc is the message in every case, and for
            // getbalance and getclient it is the value shown.
            if (val.equals("0")) {
                if (tag.equals("getbalance")) {
                    balance.setText(msg);

                    if(responseArgs!=null) {
                        // Rows are cached only when the first extra value is "0", and the database
                        // is closed after each save.
                        if (responseArgs[0].equals("0")) {
                            ArrayList<LinkedHashMap<String, Object>> data = AppHelper.jsonDataToLinkedMaps(responseobject);
                            db.saveRows(db.myBankTable,data);
                            db.close();
                        }
                    }
                }
                else if (tag.equals("getclient")) {
                    clientname.setText(msg);
                }
                if (tag.equals("getcurrencies")) {
                    JSONArray dataarray = responseobject.getJSONArray("data");
                    ArrayList<LinkedHashMap<String, Object>> mylist = new ArrayList<LinkedHashMap<String, Object>>();
                    // Each data entry becomes a map from its keys to string values; a key whose
                    // value cannot be read is skipped.
                    for (int i = 0; i < dataarray.length(); i++) {
                        JSONObject d2 = dataarray.getJSONObject(i);
                        LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
                        Iterator<String> keysItr = d2.keys();
                        while (keysItr.hasNext()) {

                            String key = keysItr.next();
                            try {
                                map.put(key, d2.get(key).toString());
                            } catch (JSONException e) {
                                // Something went wrong!
                            }

                        }
                        mylist.add(map);
                    }

                    populateCurrencies(mylist);
                    // Returning here skips the final lines that re-enable the pay button and hide
                    // the progress bar.
                    return;

                }//currencies
                else if (tag.equals("transferinside")) {
                    // A reply without "balance" leaves the shown balance as it is.
                    if(responseobject.has("balance"))
                    {
                        balance.setText(responseobject.getString("balance"));

                        if(responseArgs!=null) {
                            if (responseArgs[0].equals("0")) {
                                ArrayList<LinkedHashMap<String, Object>> data = AppHelper.jsonDataToLinkedMaps(responseobject);
                                db.saveRows(db.myBankTable,data);
                                db.close();
                            }
                        }

                    }
                    // The dialog cannot be dismissed without its button, which opens
                    // GallaryActivity with section "10", sets the isserverpay preference and
                    // closes this screen.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    builder.setMessage(msg).setCancelable(false).setTitle(""+getResources().getString(R.string.mobilepay))
                            .setPositiveButton("تم", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent();
                                    intent.setClass(PayOneline.this, GallaryActivity.class);
                                    intent.putExtra("section","10");
                                    session.putGeneralPref("isserverpay","1");
                                    startActivity(intent);
                                    PayOneline.this.finish();
                                }
                            });
                    androidx.appcompat.app.AlertDialog alert11 = builder.create();
                    alert11.show();
                }
            } else {
                // A failed payment is reported in a dialog; failures of the other requests get a
                // short toast.
                if (tag.equals("transferinside")) {
                    AppHelper.showInfoDialog(this, "" +getResources().getString(R.string.mobilepay), msg);
                } else {
                    Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
                }

            }


        } catch (Exception ex) {
            // Any JSON or other error while handling the reply ends up here, and the button and
            // progress bar are still reset below.
            Toast.makeText(this, "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }

        // Undoes the state set by pay's confirm button, so another payment can be tried after any
        // reply other than the currency list.
        paybtn.setEnabled(true);
        progressbar.setVisibility(View.GONE);

    }

    public void populateCurrencies(ArrayList<LinkedHashMap<String, Object>> mylist) {
        cur = mylist;
        // The list is cached only when it is non-empty and the reply's first extra value is "0";
        // the spinner is rebuilt either way.
        if (mylist!=null && mylist.size()>0) {
            if(responseArgs!=null) {
                if (responseArgs[0].equals("0")) {
                    db.saveRows(db.currenciesTable, mylist);
                    db.close();
                }
            }
        }
            ArrayList<String> list = new ArrayList<String>();
            // The placeholder goes at index 0, which shifts every currency one place against cur.
            list.add("اختر العملة");
            for (int i = 0; i < mylist.size(); i++) {
                LinkedHashMap<String, Object> data = mylist.get(i);
                list.add(data.get("curr_name").toString());
            }
            ArrayAdapter<String> adp2 = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, list);
            currency.setAdapter(adp2);
    }


    public void loadClientName(String id) {
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        param.put("tocid", id);
        String[] configdata = AppHelper.pairToArray("getclientnamebyid", "POST");
        // The reply carries the tag "getclient", and onResponse shows its resultDesc as the client
        // name.
        ApiRequestTask checker = new ApiRequestTask(this, param, null,null, "getclient");
        checker.listener = this;
        checker.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, configdata);
    }






public void pay(View view)
{
    String tocidval = tocid.getText().toString();
    String invoicenumval = invoicenum.getText().toString();
    String amountval = amount.getText().toString();


    String title = getResources().getString(R.string.mobilepay);
    String msg = "";
    // Checks run in order, and only the first failing one shows a dialog: currency first, then
    // account number and invoice number as digits only, then an amount that parses as a double.
    if (currency.getSelectedItemPosition()<=0) {

        AppHelper.showInfoDialog(this,"" +getResources().getString(R.string.mobilepay) ,"يجب اختيار العملة");
}
    else {
        // The currency id sent with the payment comes from the current spinner choice here, not
        // from the curid field.
        LinkedHashMap<String, Object> s = cur.get(currency.getSelectedItemPosition() - 1);
        String curid = s.get("id").toString();

        if (tocidval.equals("") || !AppHelper.isDigitsOnly(tocidval)) {
            msg = "يجب التقاط او كتابة رقم حساب المركز";
            AppHelper.showInfoDialog(this, title, msg);
        } else if (invoicenumval.equals("") || !AppHelper.isDigitsOnly(invoicenumval)) {
            msg = "يجب التقاط او كتابة رقم الفاتورة";
            AppHelper.showInfoDialog(this, title, msg);
        } else if (amountval.equals("") || !AppHelper.isParsableDouble(amountval)) {
            msg = "يجب التقاط او كتابة مبلغ الفاتورة";
            AppHelper.showInfoDialog(this, title, msg);
        } else {
            String alertmsg = "";
            // The confirmation text includes the amount, the currency name, the client name as
            // shown on screen, and the invoice number.
            alertmsg = "سيتم خصم من رصيدك مبلغ وقدره:" + amountval + ((currency.getSelectedItemPosition() <= 0) ? "ريال يمني" : currency.getSelectedItem().toString()) +
                    " الى حساب الوكيل: " + clientname.getText() + "  لدفع قيمة الفاتورة رقم " + " " + invoicenumval+"  ." + "\n" +" هل توافق؟";
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.mobilepay))
                    .setMessage(alertmsg)
                    .setIcon(R.drawable.ic_info)
                    .setIcon(R.drawable.ic_info)

                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // Stays disabled until onResponse handles the reply, so a second
                            // payment cannot be submitted while this one is pending.
                            paybtn.setEnabled(false);
                            progressbar.setVisibility(View.VISIBLE);


                            LinkedHashMap<String, String> param = new LinkedHashMap<>();
                            param.put("tocid", tocidval);
                            param.put("amount", amountval);
                            param.put("invoice", invoicenumval);
                            param.put("curid",curid);
                            String[] configdata = AppHelper.pairToArray("transferinside", "POST");
                            ApiRequestTask checker = new ApiRequestTask(PayOneline.this, param, null,null, "transferinside");
                            checker.listener = PayOneline.this;
                            checker.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, configdata);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }
}

    /**
     * Each load resets isserver to "0", so the flag is set again before the balance load; for
     * example, if no currency has been picked yet, the balance is reloaded for curid "0".
     */
    public void refreshMyData() {
        isserver = "1";
        loadCurrencies();
        isserver = "1";
        loadBalance(this.curid);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    public void scanToReader(View view)
    {
        // The clicked view's tag names the target field; only "tocid", "invoicenumber" and
        // "amount" are handled, and any other tag drops the result.
        scantofield = view.getTag().toString();
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed scan leaves every field unchanged.
        if (resultCode == RESULT_OK) {
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if(result != null) {

                String results = result.getContents();
                String format = result.getFormatName();

                if(scantofield.equals("tocid"))
                {
                    tocid.setText(results);
                    // Setting the text does not fire the focus listener, so the client name is
                    // looked up here directly.
                    loadClientName(results);
                }
                else if(scantofield.equals("invoicenumber"))
                {
                    invoicenum.setText(results);
                }
                else if(scantofield.equals("amount"))
                {
                    // Setting the amount fires the text watcher, which spells it out.
                    amount.setText(results);
                }


            }
        }
    }

}
