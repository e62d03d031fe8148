/*
 * Lets a logged-in user convert an amount between two currencies. onCreate binds the views through
 * setupViews and then requests the balance and the currency list. Every request goes through
 * ApiRequestTask with this activity as listener, and onResponse dispatches on the action string to
 * fill the spinners, show the balance, store the change price, or reset the form after a
 * conversion. Choosing a currency in either spinner asks for the pair's price, and typing an
 * amount multiplies it by the stored price into the converted field. Spinner position minus one
 * indexes the shared currencies list, so both spinners must be built from the same list.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ChngCurrActivity extends AppCompatActivity implements ResponseListener {
    private EditText amountField;
    private EditText changedAmountField;
    private TextView balanceText;
    private TextView chngPriceText;
    private Spinner fromSpinner;
    private Spinner toSpinner;
    /**
     * Default title, replaced by the "title" intent extra in onCreate when one is given.
     */
    private String title = "تعديل حوالة اإكسبرس";
    /**
     * Rows from the "getcurrencies" reply; row i matches spinner position i+1, because each
     * spinner puts a prompt at position 0.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencies;
    /**
     * Price per unit from "getcurrchangeprice", kept as text; "0" means no price is loaded, and
     * updateChangedAmount does nothing while it holds "0".
     */
    private String chngPrice = "0";
    /**
     * Button that started the last conversion; it is disabled while that request runs and
     * re-enabled by onResponse after any reply.
     */
    private Button changeButton;
    /**
     * Varargs of the latest reply; the fill methods read its first element to decide whether to
     * cache the currency rows.
     */
    private String[] responseArgs;
    private LocalCacheDb dbHelper;
    /**
     * Sent as "isserver" by loadCurrencies, which resets it to "0" right after use.
     */
    private String serverFlag = "0";

    public void setupViews() {

        changedAmountField = (EditText) findViewById(R.id.amtchnged);
        amountField = (EditText) findViewById(R.id.amt);
        balanceText = (TextView) findViewById(R.id.txtbalance);
        fromSpinner = (Spinner) findViewById(R.id.fcurrspin);
        toSpinner = (Spinner) findViewById(R.id.tcurrspin);
        chngPriceText = (TextView) findViewById(R.id.chngpricetxt);
        // The cache database name ends with the logged-in client id, so each client id gets its
        // own database.
        dbHelper = new LocalCacheDb(this, AppHelper.appName + "db" + new SessionManager(this).getLogin("client_id"));


        toSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry, so only a real currency asks for a price;
                // loadChangePrice also waits until both spinners hold a real choice.
                if (position > 0) {
                    loadChangePrice();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        fromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    loadChangePrice();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reads the field rather than s; empty, "0" or non-numeric text returns early and
                // leaves the previous converted value in place.
                String amt = amountField.getText().toString();
                if (amt.equals("") || amt.equals("0") || !AppHelper.isParsableDouble(amt)) {
                    return;
                }
                updateChangedAmount();


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void loadBalance(String currId) {

        // onCreate calls this with an empty id; the reply's resultDesc is shown as the balance
        // text as it stands.
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("curid", currId);

        String[] urlArgs = AppHelper.pairToArray("getbalancebycurid", "POST");
        ApiRequestTask asyncApiTask = new ApiRequestTask(this, params, null, null, "getbalance");
        asyncApiTask.listener = this;
        asyncApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlArgs);
    }

    @Override
    public void onResponse(String result, String action, String... args) {
        // Stored before parsing so the fill methods, called below for "getcurrencies", see this
        // reply's args.
        responseArgs = args;
        try {
            JSONObject jObject = new JSONObject(result);

            String resultCode = jObject.getString("resultCode");
            String resultDesc = jObject.getString("resultDesc");

            // A non-"0" code shows resultDesc in a dialog whatever the action; a "0" reply with an
            // action not handled below changes nothing.
            if (resultCode.equals("0")) {
                if (action.equals("getcurrencies")) {
                    currencies = AppHelper.jsonDataToLinkedMaps(jObject);
                    fillFromSpinner(currencies);
                    fillToSpinner(currencies);
                } else if (action.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                } else if (action.equals("getcurrchangeprice")) {
                    // If the reply lacks "chngprice", the previous price stays, which on the first
                    // load is still "0".
                    if (jObject.has("chngprice")) {
                        this.chngPrice = jObject.getString("chngprice");
                    }
                    chngPriceText.setText(resultDesc);
                    // An amount typed before both currencies were chosen is converted at the new
                    // price.
                    String amt = amountField.getText().toString();
                    if (!amt.equals("") && AppHelper.isParsableDouble(amt)) {
                        updateChangedAmount();
                    }
                } else if (action.equals("dochngcurrproccess")) {
                    // Clears both amount fields and returns both spinners to their prompts before
                    // the success message is shown.
                    resetForm();
                    AppHelper.showConfirmDialog(ChngCurrActivity.this, "", resultDesc, 1, null, null);
                }
            } else {
                AppHelper.showConfirmDialog(ChngCurrActivity.this, "", resultDesc, 1, null, null);
            }
        } catch (Exception e) {
            Toast.makeText(this, "" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }

        // Runs after success, failure and parse errors alike, so a reply never leaves the button
        // disabled; it is null until the first conversion attempt.
        if(this.changeButton !=null)
            this.changeButton.setEnabled(true);
    }

    public void fillFromSpinner(ArrayList<LinkedHashMap<String, Object>> list) {
        this.currencies = list;
        // Rows are written to the local cache only when the reply's first arg is "0"; each fill
        // method makes this check and saves the list.
        if (list != null && list.size() > 0) {
            if (responseArgs != null && responseArgs[0].equals("0")) {
                this.dbHelper.saveRows(this.dbHelper.currenciesTable, list);
                this.dbHelper.close();
            }
        }
        // Prompt first, then one entry per row by "curr_name"; for example three currencies give
        // four entries.
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("اختر من عملة");
        for (int i = 0; i < list.size(); i++) {
            spinnerArray.add(list.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        fromSpinner.setAdapter(adapter);
    }

    public void updateChangedAmount() {
        if (this.chngPrice.equals("0"))
            return;
        // Example: amount "100" and price "0.5" give 0.5 * 100 = 50.0, written as "50.0"; callers
        // check beforehand that the amount text parses.
        Double amt = Double.parseDouble(amountField.getText().toString());
        Double cngprice = Double.parseDouble(chngPrice);
        Double result = cngprice * amt;
        changedAmountField.setText(String.valueOf(result));
    }

    public void fillToSpinner(ArrayList<LinkedHashMap<String, Object>> list) {
        this.currencies = list;
        if (list != null && list.size() > 0) {
            if (responseArgs != null && responseArgs[0].equals("0")) {
                this.dbHelper.saveRows(this.dbHelper.currenciesTable, list);
                this.dbHelper.close();
            }
        }
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("اختر إلى عملة");
        for (int i = 0; i < list.size(); i++) {
            spinnerArray.add(list.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        toSpinner.setAdapter(adapter);
    }

    /**
     * Sends the current serverFlag and then resets it to "0".
     */
    public void loadCurrencies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", this.serverFlag);
        this.serverFlag = "0";

        String[] urlArgs = AppHelper.pairToArray("getcurrencies", "POST");
        ApiRequestTask asyncApiTask = new ApiRequestTask(this, params, null, null, "getcurrencies");
        asyncApiTask.listener = this;
        asyncApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlArgs);
    }

    public void changeCurrency(View view) {
        this.changeButton = (Button) view;
        // Currencies are checked before the amount, and the button is disabled only after both
        // checks pass, so rejected input leaves it usable.
        if (fromSpinner.getSelectedItemPosition() <= 0 || toSpinner.getSelectedItemPosition() <= 0) {
            AppHelper.showConfirmDialog(this, "", "اختر من عملة وإلى عملة", 1, null, null);
            return;
        }

        String amt = amountField.getText().toString();
        if (amt.equals("") || amt.equals("0") || !AppHelper.isParsableDouble(amt)) {
            AppHelper.showConfirmDialog(this, "", "المبلغ غير صحيح", 1, null, null);
            return;
        }
        view.setEnabled(false);
        // Position minus one skips the prompt; for example spinner position 2 maps to currencies
        // index 1.
        String fCurrId = this.currencies.get(fromSpinner.getSelectedItemPosition() - 1).get("id").toString();
        String tCurrId = this.currencies.get(toSpinner.getSelectedItemPosition() - 1).get("id").toString();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Conversion and price requests send "isserver" as "1" regardless of serverFlag, yet both
        // still reset serverFlag to "0".
        params.put("isserver", "1");
        params.put("fcurr", fCurrId);
        params.put("tcurr", tCurrId);
        params.put("amt", amt);
        this.serverFlag = "0";

        String[] urlArgs = AppHelper.pairToArray("dochngcurrproccess", "POST");
        ApiRequestTask asyncApiTask = new ApiRequestTask(this, params, null, null, "dochngcurrproccess");
        asyncApiTask.listener = this;
        asyncApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlArgs);
    }

    public void loadChangePrice() {
        // Returns quietly until both spinners hold real currencies, so the first selection alone
        // sends nothing.
        if (fromSpinner.getSelectedItemPosition() <= 0 || toSpinner.getSelectedItemPosition() <= 0) {
            return;
        }

        String fCurrId = this.currencies.get(fromSpinner.getSelectedItemPosition() - 1).get("id").toString();
        String tCurrId = this.currencies.get(toSpinner.getSelectedItemPosition() - 1).get("id").toString();

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", "1");
        params.put("fcurr", fCurrId);
        params.put("tcurr", tCurrId);
        this.serverFlag = "0";

        String[] urlArgs = AppHelper.pairToArray("getcurrchangeprice", "POST");
        ApiRequestTask asyncApiTask = new ApiRequestTask(this, params, null, null, "getcurrchangeprice");
        asyncApiTask.listener = this;
        asyncApiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlArgs);

    }

    public void resetForm() {
        // The amount is cleared last; its watcher sees empty text and returns, so the converted
        // field stays empty.
        fromSpinner.setSelection(0);
        toSpinner.setSelection(0);
        changedAmountField.setText("");
        amountField.setText("");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chng_curr);

        SessionManager checker = new SessionManager(this);
        if (!checker.ensureLoggedIn()) {
            return;
        }

        // An optional "title" extra replaces the default title before the action bar is set up.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            if (b.get("title") != null) {
                title = b.getString("title");
            }
        }
        // setupViews must run before the loads, since it binds the views that onResponse writes
        // into and creates the dbHelper that the fill methods use; a failed login check returns
        // above, so no request is sent.
        setupViews();
        AppHelper.setupActionBarWithButtons(this, this.title, "changecurr");
        loadBalance("");
        loadCurrencies();
    }
}
