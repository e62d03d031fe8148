/*
 * Screen for a direct currency sale or purchase. The intent's "opt" extra picks the flow. Every
 * ApiRequestTask reply comes back to onResponse, which dispatches on the request-type tag.
 * Choosing a currency fills both price fields from that currency's row and fetches its balance,
 * and text watchers keep the disabled local-amount field equal to price times amount. submit
 * checks the fields, disables its button and posts the order; onResponse turns the button back on
 * and, on success, clears the form.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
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

@SuppressWarnings("unchecked")
public class CurrBSActivity extends AppCompatActivity implements ResponseListener {

    private TextView balanceText;
    private Spinner currencySpinner;

    private SessionManager     prefs;
    private LocalCacheDb       db;

    private EditText          amountInput, amountYerInput, sellPriceInput, buyPriceInput;

    /**
     * Rows from the last "getcurrencies" reply, in server order; spinner position p maps to row p
     * - 1 because position 0 holds the prompt item.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencies;
    /**
     * Sent as "isserver" by the next loadBalance call only, which resets it to "0"; refreshMyData
     * sets it to "1" for a single request.
     */
    private String serverFlag = "0";
    private Button submitButton;
    /**
     * opt comes from the launching intent and stays fixed; title is chosen from opt in onCreate
     * and is empty for any opt other than "0" or "1".
     */
    private String opt = "", title = "";
    /**
     * Extra arguments of the latest reply; populateCurrencies writes to the local cache only when
     * element 0 is "0".
     */
    private String[]        responseArgs;
    /**
     * Must run after setContentView because it looks up views; it also opens the per-client cache
     * database named from appName, "db" and the stored client_id.
     */
    public void setupViews(){
        prefs       = new SessionManager(this);
        db          = new LocalCacheDb(this, AppHelper.appName + "db" + prefs.getLogin("client_id"));
        balanceText    = findViewById(R.id.txtbalance);
        currencySpinner = findViewById(R.id.listcurrency);
        amountInput    = findViewById(R.id.amount);
        amountYerInput = findViewById(R.id.amountyer);
        // The local amount is only computed, never typed, so the field is disabled.
        amountYerInput.setEnabled(false);
        sellPriceInput = findViewById(R.id.ps);
        buyPriceInput  = findViewById(R.id.pb);

        // Recomputes the local amount from the sell price without flooring, e.g. 3.5 * 12.345
        // shows 43.2075; it also fires when onItemSelected fills this field programmatically.
        sellPriceInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String p = sellPriceInput.getText().toString(),
                        amt = amountInput.getText().toString();
                if(p.equals("") || !AppHelper.isParsableDouble(p))
                    return;
                if(amt.equals("") || !AppHelper.isParsableDouble(amt))
                    return;
                // Text that is no number yet, such as "." or "-", leaves the local amount as it is.
                Double price = Double.parseDouble(p),
                        amount  = Double.parseDouble(amt),
                        val = price * amount;
                amountYerInput.setText(String.valueOf(val));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same as the sell-price watcher but reads the buy price; whichever price field changed
        // last sets the local amount, until updateYerAmount runs.
        buyPriceInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String p = buyPriceInput.getText().toString(),
                        amt = amountInput.getText().toString();
                if(p.equals("") || !AppHelper.isParsableDouble(p))
                    return;
                if(amt.equals("") || !AppHelper.isParsableDouble(amt))
                    return;
                Double price = Double.parseDouble(p),
                        amount  = Double.parseDouble(amt),
                        val = price * amount;
                amountYerInput.setText(String.valueOf(val));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        amountInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // In the sale flow (opt "0") the local amount follows the buy price, otherwise the
                // sell price, floored to two decimals; this must match updateYerAmount.
                String p = (opt.equals("0") ? buyPriceInput : sellPriceInput).getText().toString(),
                        amt = amountInput.getText().toString();
                if(p.equals("") || !AppHelper.isParsableDouble(p))
                    return;
                if(amt.equals("") || !AppHelper.isParsableDouble(amt))
                    return;
                Double price = Double.parseDouble(p),
                        amount  = Double.parseDouble(amt),
                        val = price * amount;
                // Floors to two decimals: 2.5 * 10.007 = 25.0175, times 100 gives 2501.75, floored
                // to 2501, shown as 25.01; negative values move down, e.g. -1.234 becomes -1.24.
                val = Math.floor(val * 100) / 100;
                amountYerInput.setText(String.valueOf(val));
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt item; submit's success handler also resets to it, and
                // this return leaves the cleared fields alone.
                if (position <= 0)
                    return;
                // show only the price field that matches the operation
                amountYerInput.setVisibility(View.VISIBLE);
                // With any other opt, neither branch runs and both price fields keep their layout
                // visibility.
                if(opt.equals("0"))  {
                    sellPriceInput.setVisibility(View.GONE);
                    buyPriceInput.setVisibility(View.VISIBLE);
                }
                else if(opt.equals("1"))  {
                    buyPriceInput.setVisibility(View.GONE);
                    sellPriceInput.setVisibility(View.VISIBLE);
                }

                // Shift past the prompt item to reach the matching row in currencies.
                int index = position - 1;
                // get balance
                loadBalance(currencies.get(index).get("id").toString());
                String ps = currencies.get(index).get("curr_price").toString(),
                        pb = currencies.get(index).get("curr_buy").toString();
                // Each setText fires its field's watcher, so the local amount is briefly the sell
                // total and then the buy total.
                sellPriceInput.setText(ps);
                buyPriceInput.setText(pb);
                // Runs after both setText calls so that the final local amount uses the price
                // chosen by opt, floored, whichever watcher fired last.
                updateYerAmount();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });
    }

    /**
     * Posts "getbalancebycurid" with the currency id and the current serverFlag; the reply arrives
     * later in onResponse under the tag "getbalance" and replaces balanceText. onCreate and
     * refreshMyData pass "0" as the id.
     */
    public void loadBalance(String curid) {

        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("curid", curid);
        map.put("isserver", serverFlag);
        // Reset straight away, so a forced "1" applies to this one request only.
        serverFlag = "0";
        String request[] = AppHelper.pairToArray("getbalancebycurid", "POST");

        ApiRequestTask task = new ApiRequestTask(this, map, null,  null, "getbalance");
        task.listener = this;
        // On the thread pool, balance and currency requests can run at the same time, and their
        // replies may arrive in either order.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Shows the server's message with close, copy, share and print buttons; id goes into the print
     * URL.
     */
    public void showNotePopup(final String text,  String lines, final String id) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View row = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        TextView tv = row.findViewById(R.id.txtnotepopup);
        tv.setText(text);

        builder.setCancelable(true);
        builder.setView(row);
        builder.create();
        // show() returns the dialog that the close button later dismisses.
        final AlertDialog dialog = builder.show();

        Button btn = row.findViewById(R.id.btnclose);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btnCopy = (Button)row.findViewById(R.id.btncopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Copies the message to the clipboard and confirms with a toast; any exception is
                // ignored and no toast appears.
                try
                {
                    ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(text, text);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(CurrBSActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();

                } catch (Exception e) {
                }
            }
        });

        Button btnSend = row.findViewById(R.id.btnsend);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_SEND with text/plain lets the user pick an app to share the message.
                Intent intent= new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TEXT,text);
                intent.setType("text/plain");
                startActivity(intent);
            }
        });

        Button btnPrint = row.findViewById(R.id.btnprint);
        btnPrint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {


                // A random 8-character key and the MD5 of key plus the stored login token are put
                // in the URL; the stored token itself does not appear in it.
                String length = "8";
                String tk = prefs.getLogin("token");
                String key = AppHelper.randomAlphanumeric(Integer.parseInt(length));
                String token = AppHelper.md5Hex(key + tk);
                String uid = prefs.getLogin("client_id");
                // The page is always requested with s=-1, j=1, sap=1 and an empty sm, and
                // WebActivity receives sm as an empty string.
                String url = AppHelper.baseUrl + "page/print?id=" + id + "&s=" + "-1" + "&j=" + "1" +
                        "&uid=" + uid + "&token=" + token + "&key=" + key + "&sap=" + "1" +
                        "&sm=";
                Intent intent = new Intent();
                intent.setClass(CurrBSActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("sm", "");
                startActivity(intent);
            }
        });
    }
    /**
     * Handles the replies to balance, currency-list and order requests by their tag; resultCode
     * "0" is success and any other code shows resultDesc in a dialog. A reply that is not JSON, or
     * lacks either key, ends in the error toast.
     */
    @Override
    public void onResponse(String result, String requestType, String... args) {
        // Stored before parsing so that populateCurrencies, called below, can read it.
        responseArgs = args;
        try {
            JSONObject jobj = new JSONObject(result);
            String resultCode = jobj.getString("resultCode"), resultDesc = jobj.getString("resultDesc");
            if(resultCode.equals("0")){
                if(requestType.equals("getbalance"))
                    balanceText.setText(resultDesc);
                else if(requestType.equals("getcurrencies")) {
                    populateCurrencies(AppHelper.jsonDataToLinkedMaps(jobj));
                }
                else if(requestType.equals("currbsat")) {
                    // opt returns null when the key is absent, so the popup with print and share
                    // appears only when the server returns an inserted id.
                    if(jobj.opt("inserted_id") != null)
                        showNotePopup(resultDesc, "", jobj.getString("inserted_id"));
                    else
                        AppHelper.showConfirmDialog(this, title, resultDesc, 1, null, null);
                    // Each cleared field fires its watcher, which returns early on empty text;
                    // resetting the spinner to the prompt returns early in onItemSelected.
                    amountYerInput.setText("");
                    amountInput.setText("");
                    sellPriceInput.setText("");
                    buyPriceInput.setText("");
                    currencySpinner.setSelection(0);
                }
            }
            else {
                AppHelper.showConfirmDialog(this, title, resultDesc, 1, null, null);
            }
        } catch (Exception ex) {
            Toast.makeText(this, "" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }
        // Placed after the try/catch so the button comes back on after every reply, including
        // errors and parse failures; it stays null until the first submit.
        if(submitButton != null)
            submitButton.setEnabled(true);
    }

    /**
     * Keeps the rows for index lookup and rebuilds the spinner: prompt first, then each curr_name
     * in row order, so item i + 1 stands for row i.
     */
    public void populateCurrencies(ArrayList<LinkedHashMap<String, Object>> data) {
        currencies = data;
        // Caching needs a non-empty list and stored reply arguments; the database is closed after
        // each save.
        if(data != null && data.size() > 0 && responseArgs != null)
            if(responseArgs[0].equals("0")) {
                db.saveRows(db.currenciesTable, data);
                db.close();
            }
        ArrayList<String> spinnerlst = new ArrayList<String>();
        spinnerlst.add("اختر العملة");

        for (int i = 0; i < data.size(); i++) {
            spinnerlst.add(data.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                CurrBSActivity.this, R.layout.support_simple_spinner_dropdown_item,
                spinnerlst);
        currencySpinner.setAdapter(adapter);
    }

    /**
     * Local amount = price * amount, floored to two decimals, e.g. 3.5 * 12.345 = 43.2075 becomes
     * 43.2; returns early on any empty or non-numeric field.
     */
    public void updateYerAmount() {
        // Uses the same price field that onItemSelected makes visible: buy price for opt "0", sell
        // price otherwise.
        String p = (opt.equals("0") ? buyPriceInput : sellPriceInput).getText().toString(),
                amt = amountInput.getText().toString();
        if(p.equals("") || !AppHelper.isParsableDouble(p))
            return;
        if(amt.equals("") || !AppHelper.isParsableDouble(amt))
            return;
        Double price = Double.parseDouble(p),
                amount  = Double.parseDouble(amt),
                val = price * amount;
        val = Math.floor(val * 100) / 100;
        amountYerInput.setText(String.valueOf(val));
    }

    /**
     * Always sends isserver "1", whatever serverFlag holds, and resets serverFlag to "0"; the
     * reply is handled by populateCurrencies.
     */
    public void loadCurrencies() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>(1);
        map.put("isserver", "1");
        serverFlag = "0";

        String request[] = AppHelper.pairToArray("getcurrencies", "POST");
        ApiRequestTask task = new ApiRequestTask(this, map, null, null,"getcurrencies");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * opt is read before setupViews, so the listeners see the final flow; the first balance
     * request uses id "0" and runs alongside the currency list request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_curr_bs);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without this check a missing "opt" key would not replace the empty default.
            if(extras.get("opt") != null)
                opt = extras.getString("opt");
        }
        setupViews();
        if(opt.equals("0"))
            title = "بيع عملة مباشر";
        else if(opt.equals("1"))
            title = "شراء عملة مباشر";
        AppHelper.setupActionBarWithButtons(this, title, "currbs");
        loadBalance("0");
        loadCurrencies();
    }

    /**
     * loadCurrencies resets serverFlag to "0", so the second assignment is what makes loadBalance
     * send "1".
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadCurrencies();
        serverFlag = "1";
        loadBalance("0");
    }

    /**
     * Click handler for the submit button, which it keeps so that onResponse can re-enable it.
     * Checks run in order (currency, foreign amount, local amount, sell price, buy price); the
     * first failure shows a dialog and returns with the button still enabled.
     */
    public void submit(View v) {
        submitButton = (Button)v;
        String amt = amountInput.getText().toString(),
            amtYer = amountYerInput.getText().toString(),
            priceSale = sellPriceInput.getText().toString(),
            priceBuy = buyPriceInput.getText().toString();
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppHelper.showConfirmDialog(this, title, "من فضلك اختر العملة", 1,null, null);
            return;
        }

        // Resolves the selected spinner item to the currency's id, one below the spinner position.
        String currid = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        // check the other inputs
        if(amt.equals("") || amt.equals("0") || !AppHelper.isParsableDouble(amt)){
            // Zero is caught only as the exact strings tested, e.g. "0" fails here while "0.0"
            // passes; both prices are checked even though only one is shown.
            AppHelper.showConfirmDialog(this, title, "المبلغ في العملة الاجنبية غير صحيح", 1,null, null);
            return;
        }
        if(amtYer.equals("") || amtYer.equals("0") || !AppHelper.isParsableDouble(amtYer)){
            AppHelper.showConfirmDialog(this, title, "المبلغ في العملة المحلية غير صحيح", 1,null, null);
            return;
        }
        if(priceSale.equals("") || priceSale.equals("0") || priceSale.equals("0.00") || !AppHelper.isParsableDouble(priceSale)){
            AppHelper.showConfirmDialog(this, title, "سعر البيع غير صحيح", 1,null, null);
            return;
        }
        if(priceBuy.equals("") || priceBuy.equals("0") || priceBuy.equals("0.00") || !AppHelper.isParsableDouble(priceBuy)){
            AppHelper.showConfirmDialog(this, title, "سعر الشراء غير صحيح", 1,null, null);
            return;
        }
        // Disabled before the request so repeated taps cannot post the same order twice;
        // onResponse re-enables it.
        submitButton.setEnabled(false);
        // all inputs correct
        LinkedHashMap<String, String> map = new LinkedHashMap<>(6);
        // Six parameters are posted: currency id, both amounts, both prices and opt; the reply is
        // tagged "currbsat".
        map.put("crid", currid);
        map.put("amt", amt);
        map.put("amtyer", amtYer);
        map.put("psale", priceSale);
        map.put("pbuy", priceBuy);
        map.put("opt", opt);
        String url[] = AppHelper.pairToArray("currbsat", "POST");


        ApiRequestTask task = new ApiRequestTask(this, map, null , null,"currbsat");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
}
