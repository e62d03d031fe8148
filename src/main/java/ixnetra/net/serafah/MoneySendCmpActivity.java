/*
 * Collects a manual money transfer through a chosen transfer provider and submits it to the server
 * together with optional photos. onCreate checks the login, wires the form in initViews and sends
 * parallel requests for the balance, the currency list and the provider list. Every reply comes
 * back through onResponse, which picks its branch by the task key and then fills spinners, fields
 * or dialogs. Both spinners start with a prompt entry, so the rows in currencies and transfers are
 * read at spinner position minus one. Changing the amount, currency or provider asks the server
 * for the commission, and sendMoney validates, confirms, may ask for a passcode, and posts the
 * form with the picked images before a receipt dialog offers copy, share or print.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.adapter.GalleryAdapter;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ArabicNumberWords;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MoneySendCmpActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Request code for the gallery picker, matched in onActivityResult; the camera uses the
     * literal 2 and the contact picker uses contactRequestCode.
     */
    private int galleryRequestCode = 1;
    /**
     * Extra arguments of the most recent server reply; a first element of "0" lets showCurrencies,
     * showTransfers and the send branch copy the received rows into the local cache.
     */
    private String[] lastArgs = null;
    /**
     * Paths of the compressed images picked so far; the grid adapter is rebuilt from this list
     * after each addition, and it becomes the file list of the submit request.
     */
    private ArrayList<String> imagePaths;
    private EditText noteField, senderMobileField, senderNameField, receiverMobileField, receiverNameField;
    private Button sendButton;
    /**
     * Media store entry created before the camera starts; the camera writes into it, and the
     * result branch for code 2 reads the image path back from it.
     */
    private Uri photoUri;
    private GridView imagesGrid;
    private SessionManager prefs;
    private LocalCacheDb db;
    /**
     * Value sent as "isserver" by loadCurrencies and loadTransfers; each resets it to "0" right
     * after reading it, so a "1" set by refreshMyData affects only the next request.
     */
    private String serverFlag = "0";
    private EditText amountField;
    private Spinner currencySpinner, transferSpinner;
    /**
     * Rows behind the two spinners in display order: row k matches spinner position k + 1 because
     * position 0 is the prompt. Both stay null until their lists arrive.
     */
    private ArrayList<LinkedHashMap<String, Object>> currencies, transfers;
    private TextView balanceText, percentText, amountWordsText;
    private EditText adminPercentField, agentPercentField, totalPercentField;
    /**
     * Request code for the phone contact picker started by selectContactNumber.
     */
    public int contactRequestCode = 409;
    /**
     * Tag of the view that opened the contact picker; "sender" or "rcvr" chooses the mobile field
     * that receives the number, and any other value drops the number.
     */
    private String contactTarget = "";
    /**
     * Service id read from the launching intent in onCreate and sent with the transfer as
     * "srvcid".
     */
    private String serviceId = "0";

    /**
     * Binds the views, creates the session and local cache, and attaches all listeners; it must
     * run after setContentView. The listeners read currencies and transfers, which onResponse
     * fills later, but they act only on positions above 0, which exist only once a list has
     * arrived.
     */
    public void initViews() {
        adminPercentField = (EditText) findViewById(R.id.prcntadmin);
        agentPercentField = (EditText) findViewById(R.id.prcntwakeel);
        totalPercentField = (EditText) findViewById(R.id.sumprcnt);
        transferSpinner = (Spinner) findViewById(R.id.listcmps);
        prefs = new SessionManager(this);
        // The cache database name ends with the logged-in client id, so each client on the device
        // gets its own cache.
        db = new LocalCacheDb(this, AppHelper.appName + "db" + prefs.getLogin("client_id"));
        imagePaths = new ArrayList<>();
        sendButton = (Button) findViewById(R.id.btnsend);
        imagesGrid = (GridView) findViewById(R.id.imageslayout);
        percentText = (TextView) findViewById(R.id.txtpercent);
        amountWordsText = (TextView) findViewById(R.id.txtnumbertoar);
        amountField = (EditText) findViewById(R.id.amount);
        receiverNameField = (EditText) findViewById(R.id.receivername);
        receiverMobileField = (EditText) findViewById(R.id.receivermobile);
        senderNameField = (EditText) findViewById(R.id.sendername);
        // Sender name and mobile start with the values stored at login; clearForm later empties
        // them instead of restoring them.
        senderNameField.setText(prefs.getLogin("client_name"));
        senderMobileField = (EditText) findViewById(R.id.sendermobile);
        senderMobileField.setText(prefs.getLogin("mobile"));
        noteField = (EditText) findViewById(R.id.note);
        balanceText = (TextView) findViewById(R.id.txtbalance);
        currencySpinner = (Spinner) findViewById(R.id.listcurrency);
        transferSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt and is ignored. A commission check is attempted only
                // once some amount text exists, and checkPercent applies its own further guards.
                if (i > 0) {
                    if (!amountField.getText().toString().equals("")) {
                        checkPercent();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i > 0) {
                    // Position i maps to row i - 1. Picking a currency reloads the balance in that
                    // currency and, if an amount is typed, asks for the commission again.
                    String currencyId = currencies.get(i - 1).get("id").toString();
                    loadBalance(currencyId);
                    if (!amountField.getText().toString().equals("")) {
                        checkPercent();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        amountField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String number = amountField.getText().toString();
                // Only a whole amount that fits a long is spelled out; other text leaves the
                // previous words shown. The currency name is appended only when a real currency
                // is selected.
                if (AppHelper.isWholeAmount(number)) {
                    String txt = ArabicNumberWords.toArabicWords(Long.parseLong(number));
                    if (currencySpinner.getSelectedItemPosition() > 0) {
                        txt += " " + currencySpinner.getSelectedItem();
                    }
                    amountWordsText.setText(txt);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Leaving the amount field asks for the commission; checkPercent returns silently until a
        // currency, a provider and a parsable amount are all present.
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (!focused) {
                    checkPercent();
                }
            }
        });
        agentPercentField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The total keeps the admin value as it stands unless both fields hold text, in
                // which case the two are summed as doubles. Example: admin "1.5" and agent "0.5"
                // give "2.0". With agent empty the total is "1.5", and with admin empty it is "".
                String admin = adminPercentField.getText().toString();
                String agent = agentPercentField.getText().toString();
                String total = admin;
                if (!admin.equals("") && !agent.equals("")) {
                    Double pAdmin = Double.parseDouble(admin);
                    Double pAgent = Double.parseDouble(agent);
                    total = String.valueOf(pAdmin + pAgent);
                }
                totalPercentField.setText(total);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        receiverMobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String rcvrMobile = receiverMobileField.getText().toString();
                // The lookup fires each time the text is exactly 9 characters long. The reply
                // fills the receiver name only when the server returns a non-empty name.
                if (rcvrMobile.length() == 9) {
                    loadReceiverName(rcvrMobile);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        senderMobileField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String sndrMobile = senderMobileField.getText().toString();
                // Same 9-character trigger as the receiver field, here filling the sender name
                // from the server.
                if (sndrMobile.length() == 9) {
                    loadSenderName(sndrMobile);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Shows the result text in a popup with buttons to close it, copy the text to the clipboard,
     * or hand the text to any app that accepts plain text through ACTION_SEND. It is used after a
     * successful transfer whose reply has no transfer number.
     */
    public void showNoteDialog(final String note) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MoneySendCmpActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_popup_note, null);
        final TextView noteText = (TextView) dialogView.findViewById(R.id.txtnotepopup);
        noteText.setText(note);
        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.create();
        // show() both builds and displays the dialog; the returned instance is what the close
        // button dismisses.
        final AlertDialog dialog = builder.show();
        Button btnClose = (Button) dialogView.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btnCopy = (Button) dialogView.findViewById(R.id.btncopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The note serves as both the clip label and the content. Any failure while
                    // copying is swallowed, and in that case no toast appears.
                    ClipData data = ClipData.newPlainText(note, note);
                    cmb.setPrimaryClip(data);
                    Toast.makeText(MoneySendCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        });
        Button btnShare = (Button) dialogView.findViewById(R.id.btnsend);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, note);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }

    /**
     * Same popup as showNoteDialog, plus a print button that opens the server's print page for
     * insertedId inside WebActivity.
     */
    public void showNoteWithPrint(final String note, String transNo, final String insertedId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(MoneySendCmpActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.custom_popup_note, null);
        final TextView noteText = (TextView) dialogView.findViewById(R.id.txtnotepopup);
        noteText.setText(note);
        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.create();
        final AlertDialog dialog = builder.show();
        Button btnClose = (Button) dialogView.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        Button btnCopy = (Button) dialogView.findViewById(R.id.btncopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText(note, note);
                    cmb.setPrimaryClip(data);
                    Toast.makeText(MoneySendCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {

                }
            }
        });
        Button btnShare = (Button) dialogView.findViewById(R.id.btnsend);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, note);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        Button btnPrint = (Button) dialogView.findViewById(R.id.btnprint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw session token never goes into the URL. A fresh random 8-character key is
                // sent with the MD5 hex of the key followed by the token. For key K and token T,
                // the URL carries key=K and token=md5(K+T).
                String token = prefs.getLogin("token");
                String key = AppHelper.randomAlphanumeric(8);
                String hash = AppHelper.md5Hex(key + token);
                String clientId = prefs.getLogin("client_id");
                String url = AppHelper.baseUrl + "page/print?id=" + insertedId + "&s=1&j=1&uid=" + clientId + "&token=" + hash + "&key=" + key + "&sap=1&sm=";
                Intent intent = new Intent();
                intent.setClass(MoneySendCmpActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("sm", "");
                startActivity(intent);
            }
        });
    }

    @Override
    public void onResponse(String response, String taskKey, String... args) {
        // Saved before parsing so that the show methods called below can read its first element.
        lastArgs = args;
        try {
            JSONObject obj = new JSONObject(response);
            String resultCode = obj.getString("resultCode");
            String resultDesc = obj.getString("resultDesc");

            // Only resultCode "0" counts as success. On any other code, only sendmoney and
            // checkpercent show the server's message; list loads, balance and name lookups fail
            // silently.
            if (resultCode.equals("0")) {
                if (taskKey.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                    AppHelper.refreshBalanceWidget(this, resultDesc);
                } else if (taskKey.equals("getcurrencies")) {
                    showCurrencies(AppHelper.jsonDataToLinkedMaps(obj));
                } else if (taskKey.equals("gettransferscmps")) {
                    showTransfers(AppHelper.jsonDataToLinkedMaps(obj));
                } else if (taskKey.equals("checkpercent")) {
                    // For commission replies, resultDesc is both parsed for the percentage and
                    // shown in full, in the text view and in a dialog.
                    showPercentFromMessage(resultDesc);
                    percentText.setText(resultDesc);
                    AppHelper.showInfoDialog(this, "عمولة الارسال", resultDesc);

                } else if (taskKey.equals("sendmoney")) {
                    // A successful transfer replaces the shown balance and the balance widget with
                    // the reply's value. The reply's data rows go into myBankTable when the first
                    // reply argument is "0".
                    if (obj.getString("balance") != null) {
                        balanceText.setText(obj.getString("balance"));
                        AppHelper.refreshBalanceWidget(this, obj.getString("balance"));
                        if (lastArgs != null && lastArgs[0].equals("0")) {
                            db.saveRows(db.myBankTable, AppHelper.jsonDataToLinkedMaps(obj));
                            db.close();
                        }
                    }
                    String txt = getResources().getString(R.string.app_name) + ", " + resultDesc + "\n";
                    // Marks the general preference isserversubmit as "1" and empties the form
                    // before the receipt dialog appears.
                    prefs.putGeneralPref("isserversubmit", "1");
                    clearForm();

                    // A reply carrying "transno" gets the dialog with printing, keyed by
                    // inserted_id; any other reply gets the plain dialog.
                    if (obj.has("transno") && obj.get("transno") != null) {
                        showNoteWithPrint(txt, obj.getString("transno"), obj.getString("inserted_id"));
                    } else {
                        showNoteDialog(txt);
                    }
                } else if (taskKey.equals("getreceivername")) {
                    // A name lookup overwrites the field only when the server returns a non-empty
                    // name, so a typed name survives an unknown number.
                    if (obj.getString("name") != null && !obj.getString("name").equals("")) {
                        receiverNameField.setText(obj.getString("name"));
                    }
                } else if (taskKey.equals("getsendername")) {
                    if (obj.getString("name") != null && !obj.getString("name").equals("")) {
                        senderNameField.setText(obj.getString("name"));
                    }
                }
            } else {
                if (taskKey.equals("sendmoney")) {
                    AppHelper.showInfoDialog(this, "ارسال حوالة", resultDesc);
                } else if (taskKey.equals("checkpercent")) {
                    AppHelper.showInfoDialog(this, "عمولة الارسال", resultDesc);
                }
            }
        } catch (Exception e) {
            // Any exception while reading the reply, such as malformed JSON or a missing key, ends
            // in a short toast and a stack trace.
            Toast.makeText(this, "" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Runs after every reply, including failures, so the send button that sendMoney disabled
        // is enabled again whatever the outcome.
        sendButton.setEnabled(true);
    }

    /**
     * Keeps the rows and rebuilds the currency spinner: the prompt sits at position 0, followed by
     * each row's curr_name in list order. Setting the new adapter replaces any earlier selection.
     */
    public void showCurrencies(ArrayList<LinkedHashMap<String, Object>> list) {
        currencies = list;
        // Rows are cached only for a non-empty list when the reply's first argument is "0". The
        // database is closed right after each save.
        if (list != null && list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {
            db.saveRows(db.currenciesTable, list);
            db.close();
        }
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("اختر العملة");
        for (int i = 0; i < list.size(); i++) {
            spinnerArray.add(list.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        currencySpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Empties all text fields and puts both spinners back on the prompt entry. The sender fields
     * end up empty, not at the login values set in initViews.
     */
    public void clearForm() {
        amountField.setText("");
        receiverMobileField.setText("");
        receiverNameField.setText("");
        senderMobileField.setText("");
        senderNameField.setText("");
        noteField.setText("");
        currencySpinner.setSelection(0);
        transferSpinner.setSelection(0);
    }

    /**
     * Takes the text after the first colon and uses its second space-separated token. Example: "x:
     * 2.5 %" gives " 2.5 %", which splits into "", "2.5", "%", so "2.5" is written into the admin
     * and total fields. Text without a colon or with too few tokens throws, and onResponse catches
     * this as a read error.
     */
    public void showPercentFromMessage(String txt) {
        String[] arr = txt.split(":");
        String percent = arr[1].split(" ")[1].trim();
        adminPercentField.setText(percent);
        totalPercentField.setText(percent);
    }

    /**
     * Mirrors showCurrencies for transfer providers: labels come from transfer_name, and rows are
     * cached in transfersCmpsTable under the same condition.
     */
    public void showTransfers(ArrayList<LinkedHashMap<String, Object>> list) {
        transfers = list;
        if (list != null && list.size() > 0 && lastArgs != null && lastArgs[0].equals("0")) {
            db.saveRows(db.transfersCmpsTable, list);
            db.close();
        }
        ArrayList<String> spinnerArray = new ArrayList<String>();
        spinnerArray.add("اختر شركة الحوالة");
        for (int i = 0; i < list.size(); i++) {
            spinnerArray.add(list.get(i).get("transfer_name").toString());
        }
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, spinnerArray);
        transferSpinner.setAdapter(spinnerArrayAdapter);
    }

    /**
     * Requests the currency list; the reply arrives in onResponse under "getcurrencies" and goes
     * to showCurrencies.
     */
    public void loadCurrencies() {
        String[] urls = AppHelper.pairToArray("getcurrencies", "POST");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("isserver", serverFlag);
        // Reset immediately so that only the call following refreshMyData sends "1".
        serverFlag = "0";
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, "getcurrencies");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Requests the balance for a currency id; onCreate passes "0" before any currency is chosen.
     * The reply, under task key "getbalance", updates the balance text and the balance widget.
     */
    public void loadBalance(String currencyId) {
        String[] urls = AppHelper.pairToArray("getbalancebycurid", "POST");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("curid", currencyId);
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, "getbalance");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Starts the camera for an ID photo once the CAMERA permission is held. Without it, the method
     * shows an explanation, requests the permission with code 1 and returns without launching, so
     * a later tap is what opens the camera.
     */
    public void camera(View view) {

        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(MoneySendCmpActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
            AppHelper.showInfoDialog(MoneySendCmpActivity.this, "اذونات", "هذه الميزة تتطلب اذن لاستخدام الكامير٫ لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون");
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(MoneySendCmpActivity.this, permissions.toArray(new String[permissions.size()]),
                    1);
            return;
        } else {

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
            values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
            // An empty image entry is created in external media first; the camera writes into that
            // URI through EXTRA_OUTPUT, and result code 2 reads it back through photoUri.
            this.photoUri = this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.photoUri);
            startActivityForResult(intent, 2);
            return;
        }

    }

    /**
     * Asks the server for the commission on the current currency, amount and provider. Each guard
     * returns silently, so listeners may call it on every change. The request always sends
     * isserver "1", and the reply is handled under "checkpercent".
     */
    public void checkPercent() {
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            return;
        }
        String amount = amountField.getText().toString();
        if(!AppHelper.isParsableDouble(amount)){
            return;
        }
        if (transferSpinner.getSelectedItemPosition() <= 0) {
            return;
        }
        String currencyId = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        String transferId = transfers.get(transferSpinner.getSelectedItemPosition() - 1).get("id").toString();
        String[] urls = AppHelper.pairToArray("getpercenttosendmanually", "POST");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("curid", currencyId);
        map.put("amount", amount);
        map.put("isserver", "1");
        map.put("transnameid", transferId);
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, "checkpercent");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Requests the provider list for showTransfers and resets serverFlag in the same way as
     * loadCurrencies.
     */
    public void loadTransfers() {
        String[] urls = AppHelper.pairToArray("gettransferscmps", "POST");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("isserver", serverFlag);
        serverFlag = "0";
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, "gettransferscmps");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Looks up a receiver name by mobile number; the reply is handled under "getreceivername".
     */
    public void loadReceiverName(String rcvrMobile) {
        String[] urls = AppHelper.pairToArray("getreceivername", "POST");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("mobile", rcvrMobile);
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, "getreceivername");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Looks up a sender name by mobile number; the reply is handled under "getsendername".
     */
    public void loadSenderName(String sndrMobile) {
        String[] urls = AppHelper.pairToArray("getsendername", "POST");
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("mobile", sndrMobile);
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, "getsendername");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or camera leaves the images and fields untouched.
        if (resultCode == RESULT_OK) {
            // The gallery URI is resolved to a file path through the DATA column, compressed by
            // AppHelper and appended. The grid adapter is then rebuilt over all paths. An empty
            // query or a missing column returns without change.
            if (requestCode == galleryRequestCode) {
                Uri imageUri = data.getData();
                String[] projection = {MediaStore.Images.ImageColumns.DATA};
                Cursor cursor = getContentResolver().query(imageUri, projection, null, null, null);
                if (cursor == null || cursor.getCount() < 1) {
                    return; // no cursor or no record
                }
                cursor.moveToFirst(); // move to the first item
                int columnIndex = cursor.getColumnIndex(projection[0]);
                if (columnIndex < 0) { // no column index
                    return;
                }

                String imagePath = AppHelper.compressImage(cursor.getString(columnIndex));
                imagePaths.add(imagePath);
                GalleryAdapter adapter = new GalleryAdapter(this, imagePaths);
                imagesGrid.setAdapter(adapter);
                AppHelper.setGridViewHeight(imagesGrid, 3);
            }
            if (requestCode == 2) {
                String picturePath = "";
                try {
                    // Loading the bitmap and resolving the path share one catch. If either throws,
                    // picturePath stays empty, and that empty path still goes to compressImage and
                    // into the list.
                    MediaStore.Images.Media.getBitmap(this.getContentResolver(), photoUri);
                    picturePath = AppHelper.getPathFromUri(photoUri, this);
                } catch (Throwable e) {
                }
                String imagePath = AppHelper.compressImage(picturePath);
                imagePaths.add(imagePath);
                GalleryAdapter adapter = new GalleryAdapter(this, imagePaths);
                imagesGrid.setAdapter(adapter);
                AppHelper.setGridViewHeight(imagesGrid, 3);
            }
            if (requestCode == contactRequestCode) {
                // Reads the NUMBER column of the first row of the picked phone entry.
                Cursor c = managedQuery(data.getData(), null, null, null, null);
                c.moveToFirst();
                String number = c.getString(
                        c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Strips formatting and the country prefix. Example: "+967 77-123-4567" becomes
                // "+967 771234567", then " 771234567", and after the space removal below,
                // "771234567".
                number = number.replace("-", "").replace(")", "").replace("(", "").replace("+967", "").replace("00967", "");
                number = number.replace(" ", "");
                // Setting the text fires that field's watcher, so a 9-character result starts a
                // name lookup at once.
                if (contactTarget.equals("sender")) {
                    senderMobileField.setText(number);
                } else if (contactTarget.equals("rcvr")) {
                    receiverMobileField.setText(number);
                }

            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish is called after the default back handling as well.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_send_cmp);
        // The session is created before the login check; if ensureLoggedIn fails, onCreate returns
        // before any view is wired or any request is sent. initViews later replaces prefs with a
        // new SessionManager.
        prefs = new SessionManager(this);
        if (!prefs.ensureLoggedIn()) return;
        // The launching intent must carry extras with "serviceId" and "title".
        serviceId= getIntent().getExtras().getString("serviceId");

        this.initViews();
        AppHelper.setupActionBarWithButtons(this, getIntent().getExtras().getString("title"), "sendmoneymanually");

        // The three requests run in parallel on the thread pool, so their replies may arrive in
        // any order; onResponse handles each one by its task key.
        loadBalance("0");
        loadCurrencies();
        loadTransfers();
    }

    /**
     * Sets the flag twice because loadCurrencies resets it to "0" after reading it; without the
     * second assignment, loadTransfers would send "0".
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadCurrencies();
        serverFlag = "1";
        loadTransfers();
    }

    /**
     * Opens the system picker over phone numbers; the choice comes back in onActivityResult under
     * contactRequestCode.
     */
    public void selectContactNumber(View v) {
        // the view's tag tells which mobile field receives the picked number
        contactTarget = v.getTag().toString();
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, contactRequestCode);
    }

    /**
     * Checks in a fixed order and stops at the first failure with its message: currency, provider,
     * amount, receiver name, receiver mobile, sender name, then the mobile lengths. The sender
     * mobile may be empty but otherwise must be 9 characters. The receiver mobile is required and
     * must be 9 characters.
     */
    public void sendMoney(View view) {
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppHelper.showInfoDialog(this, "", "من فضلك اختر العملة");
            return;
        }
        if (transferSpinner.getSelectedItemPosition() <= 0) {
            AppHelper.showInfoDialog(this, "", "من فضلك اختر شركة الحوالة");
            return;
        }
        String amount = amountField.getText().toString();
        // Both positions were checked above 0, and entries past the prompt exist only after the
        // matching list arrived, so position - 1 is a valid row.
        String curid = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        String rcvrn = receiverNameField.getText().toString();
        String rcvrm = receiverMobileField.getText().toString();
        String sndrn = senderNameField.getText().toString();
        String sndrm = senderMobileField.getText().toString();
        String note = noteField.getText().toString();
        String transferId = transfers.get(transferSpinner.getSelectedItemPosition() - 1).get("id").toString();
        if (amount.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب المبلغ ");
            return;
        }
        if (rcvrn.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب اسم المستفيد");
            return;
        }
        if (rcvrm.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب رقم موبايل المستفيد");
            return;
        }
        if (sndrn.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب اسم المرسل");
            return;
        }
        if (!sndrm.equals("") && sndrm.length() != 9) {
            AppHelper.showInfoDialog(this, "", "رقم تلفون المرسل يجب ان يكون تسعة ارقام فقط");
            return;
        }
        if (!rcvrm.equals("") && rcvrm.length() != 9) {
            AppHelper.showInfoDialog(this, "", "رقم تلفون المستلم يجب ان يكون تسعة ارقام فقط");
            return;
        }
        // Declared final so the dialog callbacks can read it. sumprcnt is the total field as it
        // stands, which is empty if no commission reply has filled it.
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("amount", amount);
        params.put("sendername", sndrn);
        params.put("mobileno", sndrm);
        params.put("recivername", rcvrn);
        params.put("rcvirno", rcvrm);
        params.put("mpayan", note);
        params.put("curid", curid);
        params.put("srvcid",serviceId);
        params.put("transnameid",transferId);
        params.put("sumprcnt", totalPercentField.getText().toString());

        // The confirmation shows the amount with the selected currency label, the last commission
        // text, the receiver and the sender.
        String msg = "المبلغ: " + amount + " " + (currencySpinner.getSelectedItemPosition() > 0 ? currencySpinner.getSelectedItem().toString() : "ريال يمني") + "\n";
        msg += "العمولة: " + percentText.getText() + "\n";
        msg += "المستلم: " + rcvrn + "\n";
        msg += "المرسل: " + sndrn + "\n";
        msg += "هل توافق؟\n";
        new AlertDialog.Builder(MoneySendCmpActivity.this)
                .setTitle("ارسال حوالة")
                .setMessage(msg).setIcon(R.drawable.ic_info).setIcon(R.drawable.ic_info)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // When the general preference ispasscode is "1", the submission is wrapped
                        // in a Callable that the passcode popup runs; otherwise it starts at once.
                        // Both paths post the same params and images to "submit".
                        if (prefs.getGeneral("ispasscode").equals("1")) {
                            AppHelper.showPasscodePopup(MoneySendCmpActivity.this, params, new Callable<Void>() {
                                public Void call() {
                                    String[] urls = AppHelper.pairToArray("submit", "POST");
                                    File[] files = AppHelper.listToFiles(imagePaths);
                                    ApiRequestTask task = new ApiRequestTask(MoneySendCmpActivity.this, params, files, null, "sendmoney");
                                    task.listener = MoneySendCmpActivity.this;
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                                    // Disabled after the request starts; onResponse enables it
                                    // again once any reply arrives, which prevents a second submit
                                    // while one is running.
                                    sendButton.setEnabled(false);
                                    return null;
                                }
                            });
                        } else {
                            String[] urls = AppHelper.pairToArray("submit", "POST");
                            File[] files = AppHelper.listToFiles(imagePaths);
                            ApiRequestTask task = new ApiRequestTask(MoneySendCmpActivity.this, params, files, null, "sendmoney");
                            task.listener = MoneySendCmpActivity.this;
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                            sendButton.setEnabled(false);
                        }
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog, and nothing is sent.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Opens the gallery picker once WRITE_EXTERNAL_STORAGE is held. It follows the camera's
     * pattern: explain, request with code 1 and return, or launch under galleryRequestCode.
     */
    public void studio(View view) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppHelper.showInfoDialog(this, "اذونات", "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة٫ يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة");
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]),
                    1);
            return;
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, galleryRequestCode);
            return;
        }
    }
}
