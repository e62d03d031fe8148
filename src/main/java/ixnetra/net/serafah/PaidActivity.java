/*
 * Runs a screen where the user enters a 9-digit mobile number, looks up its balance and packages,
 * pays an amount or a package, and activates, removes or renews packages. Each action validates
 * the number, fills a parameter map and runs an ApiRequestTask on the thread pool under a tag.
 * Results come back through onResponse, which branches on that tag, updates the views and turns
 * the buttons back on. The offer arrays built by populateOffers are shared by spinner selection,
 * clickSolfa, activeOffer and paidOffer, all indexed by spinner position. onCreate must set prefs
 * before initViews, because initViews builds the cache database name from the session and binds
 * every view the other methods use.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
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

/**
 * Registers itself as the ResponseListener of every ApiRequestTask it starts, so the tag passed to
 * each task is the only way onResponse can tell the replies apart.
 */
public class PaidActivity extends AppCompatActivity implements ResponseListener {
    public EditText mobileInput;
    public Spinner offersSpinner;
    public EditText amountInput;
    /**
     * Set from the "typepaid" field of the "querybalance" and "querybagat" replies; nothing in
     * this class reads it back.
     */
    public String typePaid = "";
    public TextView statusText, priceNote, nameText, mobileStatusText, balanceText;
    public Button queryButton, activeButton, confirmButton, billBalanceButton, checkSolfaButton;
    /**
     * Three parallel arrays built together by populateOffers, with one more slot than there are
     * offers, so that index i in each refers to the same spinner row i and index 0 is the
     * placeholder row.
     */
    public String[] offerNames, offerKeys, offerPrices;
    /**
     * Amount proposed to the user: the selected offer's price, plus 120 when the solfa box is
     * checked. Written to amountInput, where the user may still edit it before paying.
     */
    public double totalAmount = 0;
    /**
     * Offer id of the last list row whose cancel or renew button was pressed.
     */
    public String selectedKey = "";
    public CheckBox solfaCheckBox;
    /**
     * Request code passed to startActivityForResult in selectContactNumber; onActivityResult
     * handles only results carrying this code.
     */
    public static int contactRequestCode = 409;
    /**
     * pendingRow is the list row whose cancel or renew button was pressed last, stored together
     * with selectedKey.
     */
    public LinearLayout bagatList, pendingRow;
    /**
     * Name shown for the current number, taken from the "getnametel" reply or from the contact
     * picker. The payment dialogs fall back to it when the phone's contacts give no name.
     */
    String lastName = "";
    private LocalCacheDb dbHelper;
    /**
     * Holds the varargs that ApiRequestTask hands back with the latest reply. A first element of
     * "0" is the condition for saving a returned balance into the local cache.
     */
    private String[] lastArgs;
    SessionManager prefs;
    /**
     * Sent once as "isserver" by fetchBalance and then reset to "0", so only the request that
     * follows refreshMyData carries "1".
     */
    private String serverFlag = "0";

    /**
     * Inserts separators into a compact digit string by position: a dash after indexes 3 and 5, a
     * space after 7, and a colon after 9 and 11. For example "12345678901234" becomes "1234-56-78
     * 90:12:34". An empty input returns "", and a null input throws NullPointerException at the
     * equals call.
     */
    public String formatDateTime(String input) {
        String result = "";
        if (!input.equals("")) {
            char[] chars = input.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                String part = String.valueOf(chars[i]);
                // Each separator is appended after the character at that index, so shorter inputs
                // simply end early. "12345" becomes "1234-5".
                if (i == 3 || i == 5)
                    part += "-";
                if (i == 7)
                    part += " ";
                if (i == 9 || i == 11)
                    part += ":";
                result += part;
            }
        }
        return result;
    }

    /**
     * Must run after prefs is set: the database name joins the app name, "db" and the session's
     * client_id, which gives each logged-in client its own cache file.
     */
    public void initViews() {
        dbHelper = new LocalCacheDb(this, AppHelper.appName + "db" + prefs.getLogin("client_id"));
        balanceText = (TextView) findViewById(R.id.txtbalance);
        mobileInput = (EditText) findViewById(R.id.numbertel);
        queryButton = (Button) findViewById(R.id.btnQuery);
        statusText = (TextView) findViewById(R.id.txtResponsebaga);
        offersSpinner = (Spinner) findViewById(R.id.listOffers);
        priceNote = (TextView) findViewById(R.id.txtnoteprice);
        amountInput = (EditText) findViewById(R.id.amount);
        solfaCheckBox = (CheckBox) findViewById(R.id.checksolfa);
        confirmButton = (Button) findViewById(R.id.btnConfirmpaid);
        mobileStatusText = (TextView) findViewById(R.id.txtStatusMobile);
        activeButton = (Button) findViewById(R.id.btnActive);
        bagatList = (LinearLayout) findViewById(R.id.listQueryBagat);
        billBalanceButton = (Button) findViewById(R.id.btnBillBalance);
        checkSolfaButton = (Button) findViewById(R.id.btnCheckSolfa);
        nameText = (TextView) findViewById(R.id.txtnametel);
        // The watcher computes the trimmed length of the number on each change but does not use
        // it, so typing causes no request and no view change.
        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int length = mobileInput.getText().toString().trim().length();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Shared by activeOffer and the list row buttons, which pass "New", "Remove" or "Renew" as the
     * action. The number must be non-empty, parse as a number and be exactly 9 characters,
     * otherwise only the status text changes and nothing is sent.
     */
    public void sendOfferAction(String action, String key) {
        String number = mobileInput.getText().toString();
        if (number.equals("") || !AppHelper.isParsableDouble(number) || number.length() != 9) {
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
            return;
        }
        statusText.setText("جاري تنفيذ العملية...");
        // Disabled here so the same action cannot be sent twice; onResponse turns it back on once
        // the "actionbaga" reply has been handled.
        activeButton.setEnabled(false);
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("action", action);
        data.put("bagakey", key);
        data.put("mobile", number);
        // The endpoint name and HTTP method are packed into a String array and passed as the
        // task's execute arguments. The parameter map goes to the constructor.
        String[] config = AppHelper.pairToArray("actionoffermobile", "POST");

        ApiRequestTask task = new ApiRequestTask(this, data, null, null, "actionbaga");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config);
    }

    /**
     * Every request in this screen reports back here, and the tag tells which request it was. The
     * buttons are re-enabled at the end even when parsing throws, because the catch only shows the
     * error and control falls through. Only "getbalance" and "getnametel" return before that point.
     */
    @Override
    public void onResponse(String result, String tag, final String... requestData) {
        // Saved before any branch so that the balance-caching checks further down can read the
        // first element sent back with this reply.
        lastArgs = requestData;
        // The name lookup reply has no resultCode. It is handled on its own and returns before the
        // buttons are touched.
        if (tag.equals("getnametel")) {
            try {
                JSONObject json = new JSONObject(result);
                String name = json.getString("Name");
                // A name containing "!" is treated as "no name found", and the phone's own
                // contacts are searched instead. An empty contact result clears the label.
                if (!name.contains("!"))
                    nameText.setText(name);
                else {
                    name = AppHelper.getContactName(mobileInput.getText().toString().trim(), PaidActivity.this);
                    if (!name.isEmpty())
                        nameText.setText(name);
                    else {
                        name = "";
                        nameText.setText(name);
                    }
                }
                lastName = name;
            } catch (Exception e) {

                // A reply that cannot be parsed, or that lacks "Name", falls back to the same
                // contact lookup as a name containing "!".
                String name = AppHelper.getContactName(mobileInput.getText().toString().trim(), PaidActivity.this);
                if (!name.isEmpty())
                    nameText.setText(name);
                else {
                    name = "";
                    nameText.setText(name);
                }
                lastName = name;
            }
            return;
        }

        JSONObject json;
        try {
            json = new JSONObject(result);
            String code = json.getString("resultCode");
            String desc = json.getString("resultDesc");
            // Only a resultCode of "0" runs the success branches. Any other code only shows
            // resultDesc, and only for the four tags listed in the else branch.
            if (code.equals("0")) {
                ArrayList<HashMap<String, String>> records;
                // A balance query fills two things from one reply: the "data" array becomes the
                // spinner's offers, and the "offers" array becomes the list of the number's
                // current packages.
                if (tag.equals("querybalance")) {
                    JSONArray dataArray = json.getJSONArray("data");
                    records = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator<?> keys = obj.keys();
                        while (keys.hasNext()) {
                            // Each JSON object is flattened to a String map using toString on
                            // every value, so numbers and nested objects arrive as text. A key
                            // whose get throws is skipped rather than failing the whole record.
                            String keyStr = (String) keys.next();
                            String value = "";
                            try {
                                Object tempVal = obj.get(keyStr);
                                if (tempVal != null)
                                    value = tempVal.toString();
                                map.put(keyStr, value);
                            } catch (JSONException e) {
                            }
                        }
                        records.add(map);
                    }
                    populateOffers(records);
                    typePaid = json.getString("typepaid");
                    mobileStatusText.setText(desc);
                    statusText.setText("");
                    // Shows the payment controls as soon as offers arrive, before any spinner
                    // choice. Selecting an offer later sets the same views visible again.
                    showPaymentFields();

                    JSONArray offerArray = json.getJSONArray("offers");
                    records = new ArrayList<>();
                    for (int i = 0; i < offerArray.length(); i++) {
                        JSONObject obj = offerArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator<?> keys = obj.keys();
                        while (keys.hasNext()) {
                            String keyStr = (String) keys.next();
                            String value = "";
                            try {
                                Object tempVal = obj.get(keyStr);
                                if (tempVal != null)
                                    value = tempVal.toString();
                                map.put(keyStr, value);
                            } catch (JSONException e) {
                            }
                        }
                        records.add(map);
                    }
                    // The package list is rebuilt only when "offers" has entries; an empty array
                    // leaves any earlier list on screen.
                    if (records.size() > 0)
                        showBagatList(records);
                }
                // A successful package payment clears the amount field and, if the reply includes
                // "balance", shows the new balance and may cache the reply.
                if (tag.equals("paidoffer")) {
                    statusText.setText(desc);
                    amountInput.setText("");
                    if (json.has("balance")) {
                        balanceText.setText(json.getString("balance"));
                        if (lastArgs != null && lastArgs[0].equals("0")) {
                            // jsonDataToLinkedMaps turns the reply into rows for myBankTable, and
                            // the helper is closed straight after the write.
                            dbHelper.saveRows(dbHelper.myBankTable, AppHelper.jsonDataToLinkedMaps(json));
                            dbHelper.close();
                        }
                    }
                }
                if (tag.equals("actionbaga"))
                    statusText.setText(desc);
                if (tag.equals("billbalance")) {
                    statusText.setText(desc);
                    amountInput.setText("");
                    if (json.has("balance")) {
                        balanceText.setText(json.getString("balance"));
                        if (lastArgs != null && lastArgs[0].equals("0")) {
                            dbHelper.saveRows(dbHelper.myBankTable, AppHelper.jsonDataToLinkedMaps(json));
                            dbHelper.close();
                        }
                    }
                }
                // Unlike "querybalance", this reply only refreshes the package list and the
                // number's status text; the spinner is left unchanged.
                if (tag.equals("querybagat")) {
                    JSONArray dataArray = json.getJSONArray("data");
                    records = new ArrayList<>();
                    for (int i = 0; i < dataArray.length(); i++) {
                        JSONObject obj = dataArray.getJSONObject(i);
                        HashMap<String, String> map = new HashMap<>();
                        Iterator<?> keys = obj.keys();
                        while (keys.hasNext()) {
                            String keyStr = (String) keys.next();
                            String value = "";
                            try {
                                Object tempVal = obj.get(keyStr);
                                if (tempVal != null)
                                    value = tempVal.toString();
                                map.put(keyStr, value);
                            } catch (JSONException e) {
                            }
                        }
                        records.add(map);
                    }

                    if (records.size() > 0) {
                        showBagatList(records);
                    }

                    typePaid = json.getString("typepaid");
                    mobileStatusText.setText(desc);
                    statusText.setText("");
                }
                // The account balance reply shows resultDesc as the balance text and returns
                // early, so the buttons keep whatever enabled state they had.
                if (tag.equals("getbalance")) {
                    balanceText.setText(desc);
                    if (lastArgs != null && lastArgs[0].equals("0")) {
                        dbHelper.saveRows(dbHelper.myBankTable, AppHelper.jsonDataToLinkedMaps(json));
                        dbHelper.close();
                    }
                    return;
                }
            } else {
                if (tag.equals("paidoffer"))
                    statusText.setText(desc);
                if (tag.equals("actionbaga"))
                    statusText.setText(desc);
                if (tag.equals("billbalance"))
                    statusText.setText(desc);
                if (tag.equals("querybalance"))
                    statusText.setText(desc);
            }
            // Runs whatever the resultCode, because it sits outside the code check. A reply
            // without "solfa" throws and ends in the generic read-error message.
            if (tag.equals("checksolfa"))
                if (json.getString("solfa").equals("2")) {
                    AppHelper.showInfoDialog(PaidActivity.this, "فحص السلفة", "الرقم متسلف");
                    // The 120 is added only when the box was not already checked, so repeated
                    // checks on the same number do not add it twice.
                    if (!solfaCheckBox.isChecked()) {
                        solfaCheckBox.setChecked(true);
                        totalAmount += 120;
                        priceNote.setText("سيتم تسديد الرقم بملغ:" + totalAmount + ". يمكنك تعديل المبلغ!");
                        amountInput.setText(String.valueOf(totalAmount));
                    }
                } else
                    AppHelper.showInfoDialog(PaidActivity.this, "فحص السلفة", "الرقم غير متسلف");

        } catch (Exception e) {
            // Any parse error, missing field or exception thrown inside a branch ends here.
            // Control then falls through to re-enable the buttons.
            statusText.setText("خطأ اثناء قراءة البيانات");
        }
        queryButton.setEnabled(true);
        confirmButton.setEnabled(true);
        activeButton.setEnabled(true);
        billBalanceButton.setEnabled(true);
        checkSolfaButton.setEnabled(true);
    }

    /**
     * Rebuilds all three offer arrays and a new spinner adapter from the "baga_key", "baga_arname"
     * and "baga_price" fields. The display text is "name / price". For example, two records give
     * arrays of length 3, with index 0 holding the placeholder key "0" and price "0".
     */
    public void populateOffers(ArrayList<HashMap<String, String>> records) {
        offerKeys = new String[records.size() + 1];
        offerNames = new String[records.size() + 1];
        offerPrices = new String[records.size() + 1];

        // The placeholder row keeps spinner positions one ahead of record positions, and its "0"
        // key is what paidOffer checks to reject a payment with no package chosen.
        offerKeys[0] = "0";
        offerNames[0] = "اختر الباقة";
        offerPrices[0] = "0";

        if (records.size() > 0) {
            int index = 1;
            for (int i = 0; i < records.size(); i++) {
                HashMap<String, String> map = records.get(i);
                String key = map.get("baga_key");
                String name = map.get("baga_arname");
                String price = map.get("baga_price");
                String value = name + " / " + price;

                offerNames[index] = value;
                offerKeys[index] = key;
                offerPrices[index] = price;
                index++;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_expandable_list_item_1, offerNames);
        offersSpinner.setAdapter(adapter);
        offersSpinner.setVisibility(View.VISIBLE);
        offersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Position 0 is the placeholder and changes nothing. Otherwise the price is parsed
                // with Double.parseDouble, so a price of "500" with the solfa box checked gives
                // 620.0 and the field shows "620.0". A price that is not a number throws
                // NumberFormatException here.
                if (pos != 0) {
                    totalAmount = Double.parseDouble(offerPrices[pos]);
                    if (solfaCheckBox.isChecked())
                        totalAmount += 120;
                    priceNote.setText("سيتم تسديد الرقم بملغ:" + totalAmount + ". يمكنك تعديل المبلغ!");
                    amountInput.setText(String.valueOf(totalAmount));
                    priceNote.setVisibility(View.VISIBLE);
                    solfaCheckBox.setVisibility(View.VISIBLE);
                    confirmButton.setVisibility(View.VISIBLE);
                    amountInput.setVisibility(View.VISIBLE);
                    activeButton.setVisibility(View.VISIBLE);
                    billBalanceButton.setVisibility(View.VISIBLE);
                    checkSolfaButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        });
    }

    /**
     * Reads the key at the spinner's current position, so with the placeholder selected the key
     * "0" is sent with the "New" action.
     */
    public void activeOffer(View v) {
        int listIndex = offersSpinner.getSelectedItemPosition();
        String key = offerKeys[listIndex];
        sendOfferAction("New", key);
    }

    /**
     * Makes the amount field, the solfa box, the price note and the four action buttons visible
     * together; none of them is hidden again in this class.
     */
    public void showPaymentFields() {
        priceNote.setVisibility(View.VISIBLE);
        solfaCheckBox.setVisibility(View.VISIBLE);
        confirmButton.setVisibility(View.VISIBLE);
        amountInput.setVisibility(View.VISIBLE);
        activeButton.setVisibility(View.VISIBLE);
        billBalanceButton.setVisibility(View.VISIBLE);
        checkSolfaButton.setVisibility(View.VISIBLE);
    }

    /**
     * Clears the container first, so each reply replaces the list instead of appending to it. Each
     * record becomes a bordered vertical row with a text line and a button bar. Dates go through
     * formatDateTime, so a record missing a date field throws there.
     */
    public void showBagatList(ArrayList<HashMap<String, String>> records) {
        bagatList.removeAllViews();
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Width 0 with equal weights makes the two buttons share the bar's width evenly. The same
        // params object is set on both buttons.
        LinearLayout.LayoutParams halfWidthParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        halfWidthParams.weight = 50;
        for (HashMap<String, String> map : records) {
            // Captured as final so each row's click listeners send the id of that row's own
            // record, not of the last record in the loop.
            final String offerId = map.get("offerId");
            String offerName = map.get("offerName");
            String startDate = formatDateTime(map.get("offerStartDate"));
            String endDate = formatDateTime(map.get("offerEndDate"));

            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(LinearLayout.VERTICAL);
            final TextView infoText = new TextView(this);
            Button cancelButton = new Button(this);
            Button renewButton = new Button(this);
            LinearLayout buttonRow = new LinearLayout(this);
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            buttonRow.setLayoutParams(containerParams);
            cancelButton.setLayoutParams(halfWidthParams);
            renewButton.setLayoutParams(halfWidthParams);
            final LinearLayout row = rowLayout;
            cancelButton.setTextColor(Color.parseColor("#e20b4a"));
            renewButton.setTextColor(Color.parseColor("#1b5e72"));

            infoText.setText(offerName + "/ start date:" + startDate + "/ end date: " + endDate);
            cancelButton.setTag(offerId);
            cancelButton.setText("الغاء");
            renewButton.setText("تحديث");
            buttonRow.addView(cancelButton);
            buttonRow.addView(renewButton);
            rowLayout.addView(infoText);
            rowLayout.addView(buttonRow);
            rowLayout.setBackgroundResource(R.drawable.bordershape);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A null "offerId" in the record shows the error text instead of sending a
                    // request.
                    String id = null;
                    if (offerId != null)
                        id = offerId;
                    if (id != null) {
                        sendOfferAction("Remove", id);
                        selectedKey = id;
                        pendingRow = row;
                    } else
                        statusText.setText("خطاء");
                }
            });
            renewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String id = null;
                    if (offerId != null)
                        id = offerId;
                    if (id != null) {
                        sendOfferAction("Renew", id);
                        selectedKey = id;
                        pendingRow = row;
                    } else
                        statusText.setText("خطاء");
                }
            });
            bagatList.addView(rowLayout);
        }
        statusText.setText("");
    }

    /**
     * Checks run in order: the number must be 9 characters and numeric, then the amount must parse
     * and must not be exactly the text "0". Only then is a confirmation dialog shown. Nothing is
     * sent until the user accepts it.
     */
    public void billBalance(View view) {
        String customerNumber = mobileInput.getText().toString();
        final String amount = amountInput.getText().toString();
        if (customerNumber.equals("") || !AppHelper.isParsableDouble(customerNumber)
                || customerNumber.length() != 9)
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
        else if (!AppHelper.isParsableDouble(amount) || amount.equals("0"))
            statusText.setText("المبلغ غير صحيح");
        else {
            String dialogTitle;
            dialogTitle = "تسديد رصيد يمن موبايل";
            // The dialog prefers the name saved on the phone for this number and uses lastName
            // only when that lookup returns empty.
            String itemName = AppHelper.getContactName(customerNumber, this);
            String details = "سيتم تسديد الرقم:" + customerNumber + ". بمبلغ: " + amount
                    + "\n" + (itemName.isEmpty() && !lastName.isEmpty() ? lastName : itemName)
                    + "\nهل توافق؟";
            final String finalCustomerNumber = customerNumber, finalAmount = amount;
            new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(details)
                    .setIcon(R.drawable.ic_info)
                    .setIcon(R.drawable.ic_info)
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final LinkedHashMap<String, String> requestParams = new LinkedHashMap<String, String>();
                            requestParams.put("mobile", finalCustomerNumber);
                            requestParams.put("amount", finalAmount);
                            // Check if passcode is required
                            if (prefs.getGeneral("ispasscode").equals("1")) {
                                AppHelper.showPasscodePopup(PaidActivity.this, requestParams, new Callable() {
                                    @Override
                                    public Object call() {
                                        statusText.setText("جاري التحميل...");
                                        // Re-enabled by onResponse, which turns the five action
                                        // buttons back on for any reply that reaches the end of
                                        // that method.
                                        billBalanceButton.setEnabled(false);
                                        String[] requestConfig = AppHelper.pairToArray("mobilebillbalance", "POST");
                                        ApiRequestTask apiTask = new ApiRequestTask(PaidActivity.this, requestParams, null, null, "billbalance");
                                        apiTask.listener = PaidActivity.this;
                                        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestConfig);
                                        return null;
                                    }
                                });
                            } else {
                                // No passcode needed — proceed directly
                                statusText.setText("جاري التحميل...");
                                billBalanceButton.setEnabled(false);
                                String[] requestConfig = AppHelper.pairToArray("mobilebillbalance", "POST");
                                ApiRequestTask apiTask = new ApiRequestTask(PaidActivity.this, requestParams, null, null, "billbalance");
                                apiTask.listener = PaidActivity.this;
                                apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestConfig);
                            }
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * Asks for the logged-in account's own balance, not the typed number's. The reply is handled
     * under "getbalance", which writes resultDesc to balanceText.
     */
    public void fetchBalance() {
        LinkedHashMap<String, String> data = new LinkedHashMap<>();
        data.put("isserver", serverFlag);
        // Reset right after being read, so a "1" set by refreshMyData applies to exactly one
        // request.
        serverFlag = "0";
        String[] config = AppHelper.pairToArray("getbalancebycurid", "POST");
        ApiRequestTask task = new ApiRequestTask(this, data, null, null, "getbalance");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, config);
    }

    /**
     * Sends only the number. The "checksolfa" reply may check the solfa box and add 120 to the
     * amount, and it always shows an information dialog when parsing succeeds.
     */
    public void checkSolfa(View view) {
        String customerNumber = mobileInput.getText().toString();
        if (customerNumber.equals("") || !AppHelper.isParsableDouble(customerNumber)
                || customerNumber.length() != 9)
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
        else {
            statusText.setText("جاري التحميل...");
            checkSolfaButton.setEnabled(false);
            LinkedHashMap<String, String> requestParams = new LinkedHashMap<>();
            requestParams.put("mobile", customerNumber);
            String[] requestConfig = AppHelper.pairToArray("checksolfa", "POST");
            ApiRequestTask apiTask = new ApiRequestTask(this, requestParams, null, null, "checksolfa");
            apiTask.listener = this;
            apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestConfig);
        }
    }

    /**
     * Recomputes the total from the selected offer's price instead of adding or subtracting, so
     * unchecking the box drops the 120 again. For example, a price of 300 gives 420.0 when checked
     * and 300.0 when unchecked. With the placeholder selected the price is "0", giving 120.0 or
     * 0.0.
     */
    public void clickSolfa(View view) {
        int listIndex = offersSpinner.getSelectedItemPosition();
        totalAmount = Double.parseDouble(offerPrices[listIndex]);
        if (solfaCheckBox.isChecked())
            totalAmount += 120;
        priceNote.setText("سيتم تسديد الرقم بملغ:" + totalAmount + ". يمكنك تعديل المبلغ!");
        amountInput.setText(String.valueOf(totalAmount));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hides the soft keyboard when a touch lifts or moves outside the focused EditText, and
        // skips web views. The event is passed on to super in every case, so the touch still
        // reaches its target.
        View focusView = getCurrentFocus();
        if (focusView != null && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_MOVE) && focusView instanceof EditText &&
                !focusView.getClass().getName().startsWith("android.webkit.")) {
            int[] pos = new int[]{0, 0};
            focusView.getLocationOnScreen(pos);
            // Converts the raw screen point into the view's parent coordinates, so it can be
            // compared with getLeft, getRight, getTop and getBottom. For example, with left 10 and
            // screen x 50, a raw x of 200 gives 160, which is outside when right is 100.
            float x = (event.getRawX() + focusView.getLeft()) - pos[0];
            float y = (event.getRawY() + focusView.getTop()) - pos[1];
            if (x < focusView.getLeft() || x > focusView.getRight() || y < focusView.getTop() || y > focusView.getBottom())
                AppHelper.hideKeyboard(this);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Ignores cancelled picks and results from other requests. data is read only after both
        // checks pass.
        if (resultCode == Activity.RESULT_OK && requestCode == contactRequestCode) {
            // data is the result returned from ContactsContract.
            Uri contactUri = data.getData();

            // The picker was opened on the phone-number content URI, so the chosen row has the
            // Phone.NUMBER column read below.
            Cursor cursor = managedQuery(contactUri, null, null, null, null);
            cursor.moveToFirst();

            int column = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER);
            String selectedNumber = cursor.getString(column);
            // Strips formatting characters and the +967 or 00967 prefixes before spaces are
            // removed, so "(12) 345-678" becomes "12345678". A prefix written with a space inside
            // it is not matched and is kept.
            selectedNumber = selectedNumber.replace("-", "");
            selectedNumber = selectedNumber.replace(")", "");
            selectedNumber = selectedNumber.replace("(", "");
            selectedNumber = selectedNumber.replace("+967", "");
            selectedNumber = selectedNumber.replace("00967", "");
            selectedNumber = selectedNumber.replace(" ", "");
            mobileInput.setText(selectedNumber);
            // The name label and lastName are set from a contact lookup on the cleaned number, and
            // may be empty.
            selectedNumber = AppHelper.getContactName(selectedNumber, PaidActivity.this);
            nameText.setText(selectedNumber);
            lastName = selectedNumber;
        }
    }

    @Override
    public void onBackPressed() {
        // Call super
        super.onBackPressed();
        // finish is called after super.onBackPressed, so the screen is closed even though back
        // handling has already run.
        this.finish();
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paid);
        // Session Manager
        prefs = new SessionManager(this);
        // When the session check fails, the method returns before initViews, so no views are bound
        // and no balance request is sent.
        if (!prefs.ensureLoggedIn())
            return;
        // Init views
        initViews();
        // Action bar initialisation
        AppHelper.setupActionBarWithButtons(PaidActivity.this, "رصيد وباقات يمن موبايل", "paid");
        // Fetch user data
        fetchBalance();
    }

    /**
     * The offer key is read from the spinner position before validation. A number shorter or
     * longer than 9 characters, or a placeholder or empty key, stops here with a status message.
     * The amount is sent exactly as typed, and the dialog title is the selected offer's display
     * text.
     */
    public void paidOffer(View view) {
        String customerNumber = mobileInput.getText().toString();
        final String amount = amountInput.getText().toString();
        int itemIndex = offersSpinner.getSelectedItemPosition();
        final String offerKey = offerKeys[itemIndex];
        if (customerNumber.equals("") || !AppHelper.isParsableDouble(customerNumber)
                || customerNumber.length() != 9)
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
        else if (offerKey.equals("0") || offerKey.equals(""))
            statusText.setText("من فضلك اختر الباقة المطلوبة");
        else {
            String dialogTitle;
            dialogTitle = "";
            dialogTitle += offerNames[itemIndex];
            String itemName = AppHelper.getContactName(customerNumber, this);
            String details = "سيتم تسديد الرقم:" + customerNumber + ". بمبلغ: " + amount
                    + " ريال يمني \n" + (itemName.isEmpty() && !lastName.isEmpty() ? lastName : itemName)
                    + "\nهل توافق؟";
            final String finalCustomerNumber = customerNumber;
            new AlertDialog.Builder(this)
                    .setTitle(dialogTitle)
                    .setMessage(details)
                    .setIcon(R.drawable.ic_info)
                    .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            final LinkedHashMap<String, String> requestParams = new LinkedHashMap<>();
                            requestParams.put("mobile", finalCustomerNumber);
                            requestParams.put("amount", amount);
                            requestParams.put("offer_key", offerKey);
                            // Check if passcode is required
                            if (prefs.getGeneral("ispasscode").equals("1")) {
                                AppHelper.showPasscodePopup(PaidActivity.this, requestParams, new Callable() {
                                    @Override
                                    public Object call() {
                                        // confirmButton is disabled while the payment runs and
                                        // turned back on in onResponse.
                                        confirmButton.setEnabled(false);
                                        statusText.setText("جاري التنفيذ...");
                                        String[] requestConfig = AppHelper.pairToArray("billwactive", "POST");
                                        ApiRequestTask apiTask = new ApiRequestTask(PaidActivity.this, requestParams, null, null, "paidoffer");
                                        apiTask.listener = PaidActivity.this;
                                        apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestConfig);
                                        return null;
                                    }
                                });
                            } else {
                                // No passcode needed — proceed directly
                                confirmButton.setEnabled(false);
                                statusText.setText("جاري التنفيذ...");
                                String[] requestConfig = AppHelper.pairToArray("billwactive", "POST");
                                ApiRequestTask apiTask = new ApiRequestTask(PaidActivity.this, requestParams, null, null, "paidoffer");
                                apiTask.listener = PaidActivity.this;
                                apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestConfig);
                            }
                        }
                    })
                    .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert).show();
        }
    }

    /**
     * No button is disabled for this request. The reply rebuilds the package list and updates the
     * number's status without touching the offer spinner.
     */
    public void queryBagat(View view) {
        String customerNumber = mobileInput.getText().toString();
        if (customerNumber.equals("") || !AppHelper.isParsableDouble(customerNumber)
                || customerNumber.length() != 9)
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
        else {
            statusText.setText("جاري التحميل...");
            LinkedHashMap<String, String> requestParams = new LinkedHashMap<>();
            requestParams.put("mobile", customerNumber);
            String[] requestConfig = AppHelper.pairToArray("android/queryBagat", "POST");
            ApiRequestTask apiTask = new ApiRequestTask(this, requestParams, null, null, "querybagat");
            apiTask.listener = this;
            apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestConfig);
        }
    }

    /**
     * Disables queryButton until the reply arrives. A successful reply fills the offer spinner,
     * shows the payment controls and lists the number's current packages.
     */
    public void queryBalance(View view) {
        String customerNumber = mobileInput.getText().toString();
        if (customerNumber.equals("") || !AppHelper.isParsableDouble(customerNumber)
                || customerNumber.length() != 9)
            statusText.setText("قم بكتابة رقم التلفون بشكل صحيح");
        else {
            queryButton.setEnabled(false);
            statusText.setText("جاري التحميل...");
            LinkedHashMap<String, String> requestParams = new LinkedHashMap<>();
            requestParams.put("mobile", customerNumber);
            String[] requestConfig = AppHelper.pairToArray("mobilequerybalance", "POST");
            ApiRequestTask apiTask = new ApiRequestTask(this, requestParams, null, null, "querybalance");
            apiTask.listener = this;
            apiTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestConfig);
        }
    }

    /**
     * Marks the next balance request with "isserver" = "1", which fetchBalance resets after
     * sending.
     */
    public void refreshMyData() {
        serverFlag = "1";
        fetchBalance();
    }

    /**
     * Opens the system picker limited to phone entries, and the result returns to onActivityResult
     * under contactRequestCode.
     */
    public void selectContactNumber(View view) {
        // Fire an intent to pick a contact
        Intent intent = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, contactRequestCode);
    }
}
