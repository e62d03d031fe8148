/*
 * Lets a logged-in client move an amount of a chosen currency from their own balance to another
 * client's account, identified by a numeric id or picked from a name search. Each lookup and the
 * transfer itself run as an ApiRequestTask tagged with a request name, and every reply comes back
 * through onResponse, which branches on that name to fill the currency spinner, the balance, the
 * recipient's name, the search matches or the transfer result. The currency list must arrive
 * before a transfer or fee check can run, since both read the chosen spinner position back into
 * the stored currency rows. Server-side refresh and local caching are steered by two pieces of
 * shared state: isServerFlag going out, and the flags of the latest reply coming in.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ArabicNumberWords;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ResponseListener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransferActivity extends AppCompatActivity implements ResponseListener {
    /**
     * Set to this activity at the end of onCreate, so it refers to the most recently created
     * instance.
     */
    public static Context instance;
    public EditText toClientInput,amountInput,balanceInput,payanInput;
    public TextView clientNameView,balanceView,resultView;
    public Button transferButton;
    /**
     * Name shown for the recipient in the transfer confirmation; filled by a successful name
     * lookup or a picked search match, and cleared when a lookup fails.
     */
    public String agentName = "";
    /**
     * Currency rows in the spinner's order without its prompt entry, so spinner position p maps to
     * index p-1; stays null until the first currencies reply arrives.
     */
    private ArrayList<LinkedHashMap<String,Object>> currencies; // Store currencies list
    private Spinner currencySpinner;
    private LinearLayout clientsLayout;
    private TextView amountWordsView;
    private LocalCacheDb cacheDb;
    private String curId = "0"; //currency to make transactions in it
    /**
     * Sent as "isserver" by the next balance or currency request and reset to "0" as soon as it is
     * read, so only one request takes a "1" from a single assignment.
     */
    private String isServerFlag="0";
    private SessionManager prefs;
    /**
     * Flags of the most recent reply; the local cache is written only when the first flag is "0".
     */
    private String[] serverFlags;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer);

        prefs = new SessionManager(this);
        // When the session check fails, setup stops here and every view field stays null.
        if (!prefs.ensureLoggedIn()) return;
        prefs = new SessionManager(this);
        // One cache database per logged-in client, named from the app name plus the client id.
        cacheDb = new LocalCacheDb(this, AppHelper.appName+"db"+prefs.getLogin("client_id"));
        AppHelper.setupActionBarWithButtons(this, "تحويل الى حساب","transfer");

        clientNameView = findViewById(R.id.txtname);
        resultView = findViewById(R.id.txtresult);
        transferButton = findViewById(R.id.btntransfer);
        toClientInput = findViewById(R.id.toclient_id);
        amountInput = findViewById(R.id.amount);
        balanceInput = findViewById(R.id.balance);
        balanceView = findViewById(R.id.txtbalance);
        clientsLayout = findViewById(R.id.linclients);
        currencySpinner = findViewById(R.id.listcurrency);
        amountWordsView = findViewById(R.id.txtarnumber);
        payanInput = findViewById(R.id.payan);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Read before the first balance request below, so an incoming currency id is what that
            // request asks for; without it curId stays "0".
            if (bundle.containsKey("curid")) this.curId = bundle.getString("curid");
        }
        loadCurrencies();
        loadBalance(curId);
        // Listener for client ID focus change
        toClientInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Looking up the name on focus loss means each digit typed does not trigger a
                // request.
                if (!hasFocus) {
                    String clientId = toClientInput.getText().toString();
                    if(!clientId.isEmpty()) loadClientName(clientId);
                }
            }
        });
        toClientInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txt = toClientInput.getText().toString();
                // Numeric text is treated as an account id and left for the focus listener;
                // anything else triggers a name search on every keystroke.
                if(!txt.equals("") && !AppHelper.isParsableDouble(txt)) {
                    // non-numeric text: search clients by name
                    searchClientsByName(txt);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt and leaves curId and the shown balance unchanged.
                if(position>0) {
                    curId = currencies.get(position-1).get("id").toString();
                    loadBalance(curId);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String txt = amountInput.getText().toString();
                // Only whole amounts that fit a long are spelled out; a decimal such as "12.5",
                // which transfer accepts, leaves the words as they were.
                if(AppHelper.isWholeAmount(txt)) {
                    amountWordsView.setText(ArabicNumberWords.toArabicWords(Long.parseLong(txt)));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        instance = this;
        if (bundle != null) {
            String tocid = bundle.getString("tocid");
            if(tocid!=null && !tocid.equals("")) {
                loadClientName(tocid);
                // Setting the text fires the text watcher, but a numeric id starts no name search.
                toClientInput.setText(tocid);
            }
        }
    }
    /**
     * loadCurrencies resets isServerFlag to "0", so it is set to "1" again so the balance request
     * also carries the refresh flag.
     */
    public void refreshMyData() {
        isServerFlag = "1";
        loadCurrencies();
        isServerFlag = "1";
        loadBalance(curId);
    }
    /**
     * Checks the recipient id, then that the amount is present, then that it parses; only when all
     * pass does it ask for confirmation, and the chosen transfer runs in performTransfer. Any
     * failure shows the one matching message instead.
     */
    public void transfer(View view) {
        String tocid = toClientInput.getText().toString();
        String amount = amountInput.getText().toString();
        String msg = "";
        if(tocid.isEmpty()) {
            msg = "من فضلك اكتب رقم العميل!";
        } else if(amount.isEmpty()) {
            msg = "من فضلك اكتب المبلغ المراد تحويله!";
        } else if(!AppHelper.isParsableDouble(amount)) {
            msg = "المبلغ غير صحيح!";
        } else {
            // Without a chosen currency the message falls back to a fixed currency label, though
            // performTransfer will still reject the transfer.
            String cname = currencySpinner.getSelectedItemPosition()>0?""+currencySpinner.getSelectedItem():"ريال يمني";
            new AlertDialog.Builder(this)
                    .setTitle("تحويل رصيد")
                    .setMessage("سيتم تحويل من رصيدك مبلغ وقدره:" + amount + cname+" الى حساب الوكيل: "+agentName + ".\n هل توافق؟")

                    .setIcon(R.drawable.ic_info)
                    .setIcon(R.drawable.ic_info)
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            //confirm transfer from client to agent
                            performTransfer(tocid,amount);
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            // Returns so the error dialog below is shown only for a failed check.
            return;
        }
        AppHelper.showInfoDialog(this,"خطأ",msg);
    }
    /**
     * Needs a chosen currency and an amount that parses; it sends a "transferinside" request under
     * the name "daily", so its reply is handled by the "daily" branch of onResponse.
     */
    public void performTransfer(String tocid,String amount) {
        int pos = currencySpinner.getSelectedItemPosition();
        String msg = "";
        if(pos<=0) msg = "يجب اختيار العملة";
        else {
            if(AppHelper.isParsableDouble(amount)) {
                // Re-reads the spinner instead of using curId, so the currency sent is the one
                // visible at confirmation time.
                final String curid = currencies.get(currencySpinner.getSelectedItemPosition()-1).get("id").toString();
                LinkedHashMap<String, String> params = new LinkedHashMap<>();
                params.put("tocid", tocid);
                params.put("amount", amount);
                params.put("curid", curid);
                params.put("payan", payanInput.getText().toString());
                String[] requests = AppHelper.pairToArray("transferinside", "POST");
                // With the passcode setting on, the request is sent only from the callback that
                // runs after the passcode popup; otherwise it is sent straight away.
                if(prefs.getGeneral("ispasscode").equals("1")) {
                    AppHelper.showPasscodePopup(this, params, new Callable<Void>() {
                        @Override
                        public Void call() {
                            resultView.setText("جاري التنفيذ...");
                            // Disabled until the "daily" reply re-enables it, so a second tap
                            // cannot send a duplicate transfer while one is pending.
                            transferButton.setEnabled(false);
                            ApiRequestTask requestTask = new ApiRequestTask(TransferActivity.this, params, null, null, "daily");
                            requestTask.listener = TransferActivity.this;
                            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
                            return null;
                        }
                    });
                } else {

                    resultView.setText("جاري التنفيذ...");
                    transferButton.setEnabled(false);
                    ApiRequestTask requestTask = new ApiRequestTask(TransferActivity.this, params, null, null, "daily");
                    requestTask.listener = TransferActivity.this;
                    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requests);
                }
                return;
            } else {
                msg = "يجب كتابة المبلغ";
            }
        }
        AppHelper.showInfoDialog(this,"تحويل الى حساب",msg);
    }
    /**
     * Clears the group and leaves a single checked button, collapsing a search list to the match
     * the user picked.
     */
    public void addClientRadioButton(String text, String id, RadioGroup radioGroup) {

        radioGroup.removeAllViews();
        RadioButton radioButton = new RadioButton(this);
        radioButton.setText(text);
        radioButton.setTag(id);
        radioGroup.addView(radioButton);
        radioButton.setChecked(true);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();
        // Only acts on a lift or drag while a text field that is not a web view has focus.
        if (view != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && view instanceof EditText && !view.getClass().getName().startsWith("android.webkit.")) {
            int[] scrcoords = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Turns the raw screen point into the focused view's parent coordinates. For example,
            // a view at screen x 100 with left 20, touched at raw x 50, gives 50+20-100 = -30,
            // which is left of 20, so the keyboard is hidden.
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];
            if (x < view.getLeft() || x > view.getRight() || y < view.getTop() || y > view.getBottom())
                AppHelper.hideKeyboard(this);
        }
        return super.dispatchTouchEvent(ev);
    }
    /**
     * Asks the server about the amount and recipient under the name "checkpercent"; on success
     * showConfirmDialog shows the server's text, and choosing yes there goes through transfer and
     * its own confirmation.
     */
    public void checkPercent(View view) {
        if(currencySpinner.getSelectedItemPosition()<=0) {
            AppHelper.showInfoDialog(this,"","من فضلك اختر العملة");
            return;
        }
        String amount = amountInput.getText().toString();
        if(!AppHelper.isParsableDouble(amount)) {
            AppHelper.showInfoDialog(this,"","من فضلك اكتب المبلغ ");
            return;
        }
        String tocid = toClientInput.getText().toString();
        if(!AppHelper.isParsableDouble(tocid)) {
            AppHelper.showInfoDialog(this,"","من فضلك اكتب حساب العميل المراد التحويل له ");
            return;
        }
        String curid = currencies.get(currencySpinner.getSelectedItemPosition()-1).get("id").toString();

        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("curid",curid);
        params.put("amount",amount);
        params.put("tocid",tocid);
        // This request always asks for the server side, whatever isServerFlag holds.
        params.put("isserver","1");
        final String[] REQUEST_URLS = AppHelper.pairToArray("getprcnttrasferin", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(this, params, null, null, "checkpercent");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_URLS);
    }

    public void loadBalance(String curid) {
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("curid",curid);
        // The flag is read into the request before being reset, so a refresh applies to this call
        // only.
        params.put("isserver",isServerFlag);isServerFlag = "0";
        final String[] REQUEST_URLS = AppHelper.pairToArray("getbalancebycurid", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(this, params, null, null, "getbalance");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_URLS);
    }
    // Load currency data into Spinner
    public void loadCurrencies() {
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("isserver",isServerFlag);isServerFlag = "0";
        final String[] REQUEST_URLS = AppHelper.pairToArray("getcurrencies", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(this, params, null, null, "getcurrencies");
        requestTask.listener = this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_URLS);
    }
    public void populateCurrencySpinner(ArrayList<LinkedHashMap<String,Object>> data) {
        currencies = data;
        // Saves rows to the cache only when the reply's first flag is "0" and the list is not
        // empty; with no reply flags yet nothing is saved.
        if(data != null && data.size()>0 && serverFlags != null && serverFlags[0].equals("0")) {
            cacheDb.saveRows(cacheDb.currenciesTable,data);
            cacheDb.close();
        }
        ArrayList<String> list = new ArrayList<>();
        list.add("اختر العملة");
        String curid="";
        int cursor = -1;
        Bundle extras = getIntent().getExtras();
        // Reuses the currency id from the launching intent to preselect a row; an id with
        // non-digit characters is ignored.
        curid = extras != null ? extras.getString("curid") : null;
        for(int i = 0; i< data.size(); i++) {
            list.add(data.get(i).get("curr_name").toString());
            if(curid != null && AppHelper.isDigitsOnly(curid)) {
                // Values were stored as strings by onResponse, so this string comparison can
                // match; if ids repeat, the last matching row wins. For example, curid "2" with
                // row ids "1","2" gives cursor 1.
                if (data.get(i).get("id").equals(curid)) cursor = i;
            }
        }
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,R.layout.support_simple_spinner_dropdown_item, list);
        currencySpinner.setAdapter(dataAdapter);
        // Spinner position 0 is the "choose currency" prompt, so list index i sits at position
        // i+1; with no match (-1) the prompt stays selected.
        if(cursor>=0) currencySpinner.setSelection(cursor+1);
    }

    /**
     * Reply arrives as "getclient"; on success the name is shown and stored as agentName, on
     * failure both are replaced with the error text and an empty name.
     */
    public void loadClientName(String id) {
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("tocid",id);
        final String[] REQUEST_URLS = AppHelper.pairToArray("getclientnamebyid", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(TransferActivity.this, params, null, null, "getclient");
        requestTask.listener = TransferActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_URLS);
    }
    public void searchClientsByName(String name) {
        LinkedHashMap<String,String> params = new LinkedHashMap<>();
        params.put("txtnameclient",name);
        final String[] REQUEST_URLS = AppHelper.pairToArray("getclientsbyname", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(TransferActivity.this, params, null, null, "getclientbyname");
        requestTask.listener = TransferActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, REQUEST_URLS);
    }
    /**
     * Replaces any previous results with a fresh radio group; an empty or null list leaves an
     * empty group in the layout.
     */
    public void showClientMatches(ArrayList<HashMap<String,String>> clientsList) {
        clientsLayout.removeAllViews();
        RadioGroup radioGroup = new RadioGroup(this);
        if(clientsList != null && clientsList.size()>0) {
            for (int i = 0; i < clientsList.size(); i++) {
                RadioButton radioButton = new RadioButton(this);
                // Joins the full name and trade name; a missing key shows as the text null.
                final String name = clientsList.get(i).get("full_name")+"/ "+clientsList.get(i).get("trade_name");
                radioButton.setText(name);
                final String id = clientsList.get(i).get("id");
                radioButton.setTag(id);
                radioGroup.addView(radioButton);
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Filling the id field fires the text watcher, but a numeric id starts no
                        // new name search.
                        toClientInput.setText(id);
                        clientNameView.setText(name);
                        agentName = name;
                        // Collapses the list to the chosen match so the other results disappear.
                        addClientRadioButton(name, id, radioGroup);
                    }
                });
            }
        }
        clientsLayout.addView(radioGroup);
    }


    @Override
    public void onResponse(String result,String requestName,String... flags) {
        // Stored before parsing so populateCurrencySpinner, called below, sees this reply's flags.
        serverFlags = flags;
        try {
            JSONObject jso = new JSONObject(result);
            // Missing resultCode or resultDesc throws and lands in the catch, which still
            // re-enables the button.
            String resultCode = jso.getString("resultCode");
            String resultDesc = jso.getString("resultDesc");
            if(resultCode.equals("0")) {
                if(requestName.equals("checkpercent")) {
                    // No return follows, so this reply also reaches the shared re-enable at the
                    // end.
                    showConfirmDialog(resultDesc);
                }
                if(requestName.equals("daily")) {
                    resultView.setText(resultDesc);
                    transferButton.setEnabled(true);
                    // org.json getString throws when the key is absent, so a reply without a
                    // balance goes to the catch below.
                    if(jso.getString("balance") != null) {
                        balanceView.setText(jso.getString("balance"));
                        AppHelper.refreshBalanceWidget(this,jso.getString("balance"));
                        //cache my data
                        if(serverFlags != null && serverFlags[0].equals("0")) {
                            cacheDb.saveRows(cacheDb.myBankTable, AppHelper.jsonDataToLinkedMaps(jso));
                            cacheDb.close();
                        }
                    }
                    // Records a general preference under the key "isserverdaily" once a transfer
                    // reply has been handled.
                    prefs.putGeneralPref("isserverdaily","1");
                } else if(requestName.equals("getclient")) {
                    clientNameView.setText(resultDesc);
                    agentName = resultDesc;
                    // Returns early, skipping the final re-enable; a name lookup does not change
                    // the button.
                    return;
                } else if(requestName.equals("getbalance")) {

                    // The balance is written to both the balance input and the label, and the
                    // home-screen widget is updated with the same text.
                    balanceInput.setText(resultDesc);
                    AppHelper.refreshBalanceWidget(this,resultDesc);
                    transferButton.setEnabled(true);
                    balanceView.setText(resultDesc);
                    //cache my data
                    if(serverFlags != null && serverFlags[0].equals("0")) {
                        cacheDb.saveRows(cacheDb.myBankTable, AppHelper.jsonDataToLinkedMaps(jso));
                        cacheDb.close();
                    }
                } else if(requestName.equals("getclientbyname")) {
                    JSONArray dataarr;
                    dataarr = jso.getJSONArray("data");
                    ArrayList<HashMap<String,String>> dataList = new ArrayList<>();
                    // Every value is turned into a string, so numeric ids from the server become
                    // text.
                    for(int i=0;i<dataarr.length();i++){
                        JSONObject obj = dataarr.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<String, String>();
                        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                            String key = it.next();
                            try {
                                map.put(key, obj.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        dataList.add(map);
                    }
                    showClientMatches(dataList);
                    // Returns before the shared re-enable, like the other lookup replies.
                    return;
                } else if(requestName.equals("getcurrencies")) {
                    JSONArray dataarr;
                    dataarr = jso.getJSONArray("data");
                    ArrayList<LinkedHashMap<String,Object>> dataList = new ArrayList<>();
                    // Rows keep the server's key order in a LinkedHashMap, and all values are
                    // stored as strings.
                    for(int i=0;i<dataarr.length();i++){
                        JSONObject obj = dataarr.getJSONObject(i);
                        LinkedHashMap<String,Object> map = new LinkedHashMap<String, Object>();
                        for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                            String key = it.next();
                            try {
                                map.put(key, obj.get(key).toString());
                            } catch (JSONException e) {
                            }
                        }
                        dataList.add(map);
                    }
                    populateCurrencySpinner(dataList);
                    return;
                }
            } else {
                // A failed lookup clears agentName, so a later confirmation names no recipient
                // instead of a stale one.
                if(requestName.equals("getclient")||requestName.equals("getclientbyname")) {
                    clientNameView.setText(resultDesc);
                    agentName = "";
                    transferButton.setEnabled(true);
                } else if(requestName.equals("daily")) {
                    resultView.setText(resultDesc);
                    transferButton.setEnabled(true);
                } else if(requestName.equals("getbalance")) {
                    balanceInput.setText(resultDesc);
                    transferButton.setEnabled(true);
                }
            }
        } catch (Exception e) {
            // Logs the raw reply text for any parse or handling failure; the method then falls
            // through to the re-enable below.
            Log.w("mdata","res:"+result);
            e.printStackTrace();
        }
        // re-enable the button after errors and unhandled responses
        transferButton.setEnabled(true);
    }
    /**
     * Yes calls transfer, which validates again and shows a second confirmation before anything is
     * sent.
     */
    public void showConfirmDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("تأكيد");
        builder.setMessage(msg);
        builder.setPositiveButton("نعم",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                transfer(transferButton);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("لا",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create().show();
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Finishes after the default back handling, which for an activity already does the same.
        finish();
    }

    /**
     * Opens the contacts screen and passes this activity's class under "transferClass".
     */
    public void gotoContacts(View view) {
        Intent intent = new Intent();
        intent.putExtra("transferClass", TransferActivity.class);
        intent.setClass(this, ContactsActivity.class);

        startActivity(intent);
    }
}
