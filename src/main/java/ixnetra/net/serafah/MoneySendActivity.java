/*
 * Collects a money transfer (currency, city, optional place, amount, sender and receiver names and
 * mobiles, a note and attached images), confirms it with the user and posts it to the server.
 * Every server call is an ApiRequestTask with this activity as listener, and onResponse routes
 * each reply by its action tag to fill the spinners, balance, commission, looked-up names or the
 * send result. Each spinner shows a placeholder at position 0, so a selected position p maps to
 * index p-1 in currencyList, cityList or placeList. serverFlag is a one-shot value: each loader
 * sends it and then resets it to "0". Gallery and camera images are compressed into imagePaths and
 * sent as files with the transfer.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.adapter.GalleryAdapter;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ArabicNumberWords;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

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

public class MoneySendActivity extends AppCompatActivity implements
        ResponseListener {

    /**
     * Session store read for login values (client id, name, mobile, token) and general settings
     * such as the passcode switch; initViews assigns it a second time.
     */
    private SessionManager prefs;
    private Spinner currencySpinner;
    private Spinner citySpinner;
    private Spinner placeSpinner;
    private EditText amountEdit;
    private EditText noteEdit;
    private TextView balanceText;
    private TextView commissionText;
    private TextView amountWordsText;

    private EditText senderNameEdit;
    private EditText senderMobileEdit;

    private EditText receiverNameEdit;
    private EditText receiverMobileEdit;

    /**
     * Rows from the last currencies response. The spinner shows them after a placeholder, so
     * spinner position 2 reads currencyList.get(1).
     */
    private ArrayList<LinkedHashMap<String, Object>> currencyList;
    private ArrayList<LinkedHashMap<String, Object>> cityList;
    private ArrayList<LinkedHashMap<String, Object>> placeList;

    /**
     * Request code matched in onActivityResult for a gallery pick. Camera captures use the literal
     * 2 and contact picks use contactRequestCode.
     */
    private int galleryRequestCode = 1;
    private LocalCacheDb localDb;

    /**
     * Sent as "isserver" by the currency, city and place loaders. Each loader resets it to "0"
     * right after reading it, so a "1" affects only the next request.
     */
    private String serverFlag = "0";
    private GridView imageGrid;
    /**
     * Paths of compressed images in the order they were added. They back the preview grid and
     * become the file parts of the send request.
     */
    private ArrayList<String> imagePaths;
    private Button sendButton;
    /**
     * MediaStore entry created by camera() before capture; onActivityResult reads the photo back
     * from it for request code 2.
     */
    private Uri photoUri;
    public int contactRequestCode = 409;
    /**
     * Tag of the tapped picker view, either "sender" or "rcvr". It decides which mobile field gets
     * the picked number.
     */
    private String pickerTarget = "";
    /**
     * Extra arguments of the most recent response. The setCurrencies/setPlaces/setCities methods
     * check element 0 to decide whether to cache rows locally.
     */
    private String[] resultArgs;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_send);
        prefs = new SessionManager(this);
        // When the session check fails, no views are bound and no requests start.
        if (!prefs.ensureLoggedIn()) {
            return;
        }
        initViews();
        // The launching intent must carry a "title" extra, which is used as the action bar title.
        String title = getIntent().getExtras().getString("title");
        AppHelper.setupActionBarWithButtons(MoneySendActivity.this, title, "sendmoney");

        // The four requests run in parallel on the thread pool, so their replies can reach
        // onResponse in any order. The balance starts with currency id "0" and places with an
        // empty city id.
        loadBalance("0");
        loadCurrencies();
        loadCities();
        loadPlaces("");
    }

    public void initViews() {
        prefs = new SessionManager(MoneySendActivity.this);
        // The cache database name ends with the client id, so each logged-in client gets a
        // separate local database.
        localDb = new LocalCacheDb(MoneySendActivity.this, AppHelper.appName + "db" + prefs.getLogin("client_id"));
        imagePaths = new ArrayList<>();
        sendButton = (Button) findViewById(R.id.btnsend);
        imageGrid = (GridView) findViewById(R.id.imageslayout);
        commissionText = (TextView) findViewById(R.id.txtpercent);
        amountWordsText = (TextView) findViewById(R.id.txtnumbertoar);

        amountEdit = (EditText) findViewById(R.id.amount);
        receiverNameEdit = (EditText) findViewById(R.id.receivername);
        receiverMobileEdit = (EditText) findViewById(R.id.receivermobile);


        senderNameEdit = (EditText) findViewById(R.id.sendername);
        senderNameEdit.setText(prefs.getLogin("client_name"));
        senderMobileEdit = (EditText) findViewById(R.id.sendermobile);
        senderMobileEdit.setText(prefs.getLogin("mobile"));

        noteEdit = (EditText) findViewById(R.id.note);
        balanceText = (TextView) findViewById(R.id.txtbalance);

        citySpinner = (Spinner) findViewById(R.id.listcity);
        placeSpinner = (Spinner) findViewById(R.id.listplace);
        currencySpinner = (Spinner) findViewById(R.id.listcurrency);

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {
                // Position 0 is the placeholder and triggers nothing. For example, position 3
                // reads the id of currencyList.get(2), reloads the balance, and reloads the
                // commission only when an amount has been typed.
                if (pos > 0) {
                    String curid = currencyList.get(pos - 1).get("id").toString();
                    loadBalance(curid);

                    if (!amountEdit.getText().toString().equals("")) {
                        loadCommission(curid);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

                // Choosing a city first sets an empty place list, which leaves only the
                // placeholder, then requests that city's places and shows the place spinner.
                if (pos > 0) {
                    String cityid = cityList.get(pos - 1).get("id").toString();
                    ArrayList<LinkedHashMap<String, Object>> places = new ArrayList<>();
                    setPlaces(places);
                    loadPlaces(cityid);
                    placeSpinner.setVisibility(View.VISIBLE);
                }

                // The commission request carries the chosen city id, so a city change re-fetches
                // balance and commission when a currency is already chosen.
                if (pos > 0 && currencyList.size() > 0 && currencySpinner.getSelectedItemPosition() > 0) {
                    String curid = currencyList.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
                    loadBalance(curid);

                    if (!amountEdit.getText().toString().equals("")) {
                        loadCommission(curid);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });


        amountEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String amount = amountEdit.getText().toString();
                // Only whole amounts that fit a long are spelled out.
                if (AppHelper.isWholeAmount(amount)) {
                    // Example: typing "1500" sets the label to the spelled-out words. When a
                    // currency is chosen, its display text is appended, because getSelectedItem
                    // returns the spinner's string entry.
                    long value = Long.parseLong(amount);
                    String ar = ArabicNumberWords.toArabicWords(value);
                    if (currencySpinner.getSelectedItemPosition() > 0) {
                        ar = ar + " " + currencySpinner.getSelectedItem();
                    }
                    amountWordsText.setText(ar);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        amountEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On leaving the amount field with a currency chosen, the commission is requested
                // even if the amount is blank; the typed text is sent as is.
                if (!hasFocus && currencySpinner.getSelectedItemPosition() > 0) {
                    String curid = currencyList.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
                    loadCommission(curid);
                }
            }
        });

        receiverMobileEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                String mobile = receiverMobileEdit.getText().toString();
                // A lookup fires only when the text is exactly nine characters, the same length
                // sendMoney requires. A tenth character does not fire one.
                if (mobile.length() == 9) {
                    lookupReceiverName(mobile);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        senderMobileEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                String mobile = senderMobileEdit.getText().toString();
                if (mobile.length() == 9) {
                    lookupSenderName(mobile);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * The action tag "getcurrencies" is what onResponse matches to route the reply to
     * setCurrencies.
     */
    public void loadCurrencies() {
        LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("isserver", serverFlag);
        // Reset right after reading so later loads do not inherit a "1" set by refreshMyData.
        serverFlag = "0";
        String[] urlParts = AppHelper.pairToArray("getcurrencies", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                null, null, "getcurrencies");
        requestTask.listener = MoneySendActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
    }

    /**
     * An empty id is passed from onCreate and refreshMyData. A city id is passed from the city
     * spinner listener.
     */
    public void loadPlaces(String id) {

        LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("isserver", serverFlag);
        serverFlag = "0";
        mdata.put("cityid", id);

        String[] urlParts = AppHelper.pairToArray("getplaces", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                null, null, "getplaces");
        requestTask.listener = MoneySendActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
    }

    /**
     * Posts the amount text, currency id and city id to "getmoneypercentadmin". The reply is
     * tagged "getadminpercent", and onResponse matches that tag, not the endpoint name.
     */
    public void loadCommission(String curid) {
        LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("amount", amountEdit.getText().toString());
        mdata.put("curid", curid);
        // Defaults to "0" when no city is chosen. Otherwise the chosen city id replaces it, read
        // at spinner position minus one.
        mdata.put("cityid", "0");
        if (cityList.size() > 0 && citySpinner.getSelectedItemPosition() > 0) {
            mdata.put("cityid", cityList.get(citySpinner.getSelectedItemPosition() - 1).get("id").toString());
        }
        String[] urlParts = AppHelper.pairToArray("getmoneypercentadmin", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                null, null, "getadminpercent");
        requestTask.listener = MoneySendActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
    }

    /**
     * The reply is routed to setCities, which rebuilds the city spinner.
     */
    public void loadCities() {
        LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("isserver", serverFlag);
        serverFlag = "0";
        String[] urlParts = AppHelper.pairToArray("getcities", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                null, null, "getcities");
        requestTask.listener = MoneySendActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
    }

    /**
     * Fired by the sender mobile watcher. A non-empty returned name overwrites the sender name
     * field.
     */
    public void lookupSenderName(String mobile) {
        LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("mobile", mobile);
        String[] urlParts = AppHelper.pairToArray("getsendername", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                null, null, "getsendername");
        requestTask.listener = MoneySendActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
    }

    /**
     * Fired by the receiver mobile watcher. A non-empty returned name overwrites the receiver name
     * field.
     */
    public void lookupReceiverName(String mobile) {
        LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("mobile", mobile);
        String[] urlParts = AppHelper.pairToArray("getreceivername", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                null, null, "getreceivername");
        requestTask.listener = MoneySendActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
    }

    /**
     * The reply's resultDesc becomes the balance text and is also passed to the balance widget
     * refresh.
     */
    public void loadBalance(String curid) {

        LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("curid", curid);

        String[] urlParts = AppHelper.pairToArray("getbalancebycurid", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                null, null, "getbalance");
        requestTask.listener = MoneySendActivity.this;
        requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
    }

    /**
     * Sets the flag before each loader because every loader resets it to "0". A single assignment
     * would reach only loadCurrencies.
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadCurrencies();
        serverFlag = "1";
        loadCities();
        serverFlag = "1";
        loadPlaces("");
    }

    /**
     * Opens the phone-number picker. onActivityResult writes the number into the sender or
     * receiver field according to pickerTarget, taken from the tapped view's tag ("sender"/"rcvr").
     */
    public void selectContactNumber(View view) {
        // The tapped view must have a tag; its text selects the target field when the picked
        // number comes back.
        pickerTarget = view.getTag().toString();
        Intent i = new Intent(Intent.ACTION_PICK,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(i, contactRequestCode);
    }


    /**
     * Empties every field, including the sender fields that initViews prefilled from the login,
     * and moves all spinners back to the placeholder. The pos > 0 checks in the listeners make
     * that a no-op for requests.
     */
    public void clearForm() {

        amountEdit.setText("");
        receiverMobileEdit.setText("");
        receiverNameEdit.setText("");
        senderMobileEdit.setText("");
        senderNameEdit.setText("");
        noteEdit.setText("");
        citySpinner.setSelection(0);
        currencySpinner.setSelection(0);
        placeSpinner.setSelection(0);
    }

    public void sendMoney(View v) {
        // Currency and city are checked before anything reads their ids, because position 0 would
        // give index -1.
        if (currencySpinner.getSelectedItemPosition() <= 0) {
            AppHelper.showInfoDialog(this, "", "من فضلك اختر العملة");
            return;
        }


        if (citySpinner.getSelectedItemPosition() <= 0) {
            AppHelper.showInfoDialog(this, "", "من فضلك اختر المدينة");
            return;
        }

        String amount = amountEdit.getText().toString();
        String curid = currencyList.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
        String cityid = cityList.get(citySpinner.getSelectedItemPosition() - 1).get("id").toString();
        // "0" is sent when no place is chosen; the place is the only optional selection.
        String pid = "0";
        if (placeSpinner.getSelectedItemPosition() > 0) {
            pid = placeList.get(placeSpinner.getSelectedItemPosition() - 1).get("id").toString();
        }
        String receivername = receiverNameEdit.getText().toString();
        String receivermobile = receiverMobileEdit.getText().toString();
        String sendername = senderNameEdit.getText().toString();
        String sendermobile = senderMobileEdit.getText().toString();
        String note = noteEdit.getText().toString();

        if (amount.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب المبلغ ");
            return;
        }

        if (receivername.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب اسم المستفيد");
            return;
        }

        if (receivermobile.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب رقم موبايل المستفيد");
            return;
        }

        if (sendername.equals("")) {
            AppHelper.showInfoDialog(this, "", "من فضلك اكتب اسم المرسل");
            return;
        }

        // Empty mobiles pass this check. The receiver mobile was already rejected when empty, so
        // in practice it must be nine characters, while the sender mobile may be empty or nine
        // characters.
        if (!sendermobile.equals("") && sendermobile.length() != 9) {
            AppHelper.showInfoDialog(this, "", "رقم تلفون المرسل يجب ان يكون تسعة ارقام فقط");
            return;
        }

        if (!receivermobile.equals("") && receivermobile.length() != 9) {
            AppHelper.showInfoDialog(this, "", "رقم تلفون المستلم يجب ان يكون تسعة ارقام فقط");
            return;
        }
        // Declared final so the confirmation callbacks below can capture the request body.
        final LinkedHashMap<String, String> mdata = new LinkedHashMap<>();
        mdata.put("amount", amount);
        mdata.put("cityid", cityid);
        mdata.put("pid", pid);
        mdata.put("sendername", sendername);
        mdata.put("sendermobile", sendermobile);
        mdata.put("receivername", receivername);
        mdata.put("receivermobile", receivermobile);
        mdata.put("note", note);
        mdata.put("curid", curid);
        final String[] urlParts = AppHelper.pairToArray("sendmoney", "POST");
        // Files are taken from imagePaths now, so images added while the dialog is open are not
        // sent.
        final File[] filesParts = AppHelper.listToFiles(imagePaths);

        String curname = "ريال يمني";
        if (currencySpinner.getSelectedItemPosition() > 0) {
            curname = currencySpinner.getSelectedItem().toString();
        }

        String message = "المبلغ: " + amount + " " + curname + "\n";
        // Shows whatever the last commission reply wrote, or the field's current text if no reply
        // has come yet.
        message = message + "العمولة: " + commissionText.getText() + "\n";
        message = message + "المستلم: " + receivername + "\n";
        message = message + "المرسل: " + sendername + "\n";
        message = message + "هل توافق؟" + "\n";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("ارسال حوالة اكسبرس")
                .setMessage(message).setIcon(R.drawable.ic_info)
                .setIcon(R.drawable.ic_info)
                .setPositiveButton("موافق",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // When the passcode setting is "1", the request is sent only once
                                // the popup invokes the callback. Otherwise it is sent right away.
                                if (prefs.getGeneral("ispasscode").equals("1")) {
                                    AppHelper.showPasscodePopup(MoneySendActivity.this, mdata, new Callable() {
                                        @Override
                                        public Object call() {
                                            ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                                                    filesParts, null, "sendmoney");
                                            requestTask.listener = MoneySendActivity.this;
                                            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
                                            // The button stays disabled until onResponse
                                            // re-enables it.
                                            sendButton.setEnabled(false);
                                            return null;
                                        }
                                    });

                                } else {
                                    // Same request as the passcode path, with the images attached
                                    // as file parts.
                                    ApiRequestTask requestTask = new ApiRequestTask(MoneySendActivity.this, mdata,
                                            filesParts, null, "sendmoney");
                                    requestTask.listener = MoneySendActivity.this;
                                    requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlParts);
                                    sendButton.setEnabled(false);
                                }


                            }

                        })
                .setNegativeButton("الغاء",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }


    @Override
    public void onResponse(String result, String action, String... args) {
        // Saved before parsing so the set methods called below can read resultArgs[0].
        resultArgs = args;
        try {
            JSONObject jobMain = new JSONObject(result);
            String resultCode = jobMain.getString("resultCode");
            String resultDesc = jobMain.getString("resultDesc");
            // resultCode "0" means success. resultDesc carries the balance for "getbalance" and
            // the confirmation text for "sendmoney".
            if (resultCode.equals("0")) {
                if (action.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                    AppHelper.refreshBalanceWidget(MoneySendActivity.this, resultDesc);
                } else if (action.equals("getcurrencies")) {
                    setCurrencies(AppHelper.jsonDataToLinkedMaps(jobMain));
                } else if (action.equals("getcities")) {
                    setCities(AppHelper.jsonDataToLinkedMaps(jobMain));
                } else if (action.equals("getplaces")) {
                    setPlaces(AppHelper.jsonDataToLinkedMaps(jobMain));
                } else if (action.equals("getadminpercent")) {
                    // The commission is shown both in the form label and in a dialog.
                    String percent = jobMain.getString("percent");
                    commissionText.setText("مبلغ العمولة: " + percent);
                    AppHelper.showInfoDialog(this, "عمولة الارسال", "مبلغ العمولة: " + percent);
                } else if (action.equals("sendmoney")) {
                    String message = getResources().getString(R.string.app_name) + ", " + resultDesc + "\n استلمها من أي وكيل لنا! ";
                    // Stores "1" under "isserversendmoney" in the general preferences before the
                    // form is cleared.
                    prefs.putGeneralPref("isserversendmoney", "1");
                    clearForm();
                    // The transfer number from the reply is kept for the dialog's print button.
                    showNoteDialog(message, jobMain.getString("trnum"));
                } else if (action.equals("getreceivername")) {
                    // Only a non-empty name replaces what the user typed.
                    if (jobMain.getString("name") != null && !jobMain.getString("name").equals("")) {
                        receiverNameEdit.setText(jobMain.getString("name"));
                    }
                } else if (action.equals("getsendername")) {
                    if (jobMain.getString("name") != null && !jobMain.getString("name").equals("")) {
                        senderNameEdit.setText(jobMain.getString("name"));
                    }
                }
            } else {
                // For other actions, a failure code is ignored without any message.
                if (action.equals("sendmoney")) {
                    AppHelper.showInfoDialog(this, "ارسال حوالة", resultDesc);
                }
            }
        } catch (Exception ex) {

        }
        // Runs after every reply, successful, failed or unparseable. A reply to any action
        // re-enables the send button, and any exception thrown while parsing is swallowed.
        sendButton.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Make sure the request was successful
        if (resultCode == RESULT_OK) {
            if (requestCode == galleryRequestCode) {

                // The picked image's path is read from MediaStore's DATA column. The method
                // returns without adding anything when the query is empty or the column is
                // missing.
                Uri imgUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(imgUri, filePathColumn, null, null, null);
                if (cursor == null || cursor.getCount() < 1)
                    return;
                cursor.moveToFirst();

                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) // no column index
                    return;


                String picturePath = cursor.getString(columnIndex);
                cursor.close();
                String outputPath = AppHelper.compressImage(picturePath);

                // The compressed copy's path is added, not the original path.
                imagePaths.add(outputPath);


                // A new adapter over the whole list is set on each addition, then the grid height
                // is recomputed with the value 3.
                GalleryAdapter adapter = new GalleryAdapter(MoneySendActivity.this, imagePaths);
                imageGrid.setAdapter(adapter);

                AppHelper.setGridViewHeight(imageGrid, 3);
            }
            if (requestCode == 2) {
                String picturePath = "";

                try {
                    // The returned bitmap is discarded; the path is resolved from photoUri. Any
                    // failure here is swallowed and picturePath stays "".
                    MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
                    picturePath = AppHelper.getPathFromUri(photoUri, MoneySendActivity.this);
                } catch (Throwable e) {
                }

                String outputPath = AppHelper.compressImage(picturePath);
                imagePaths.add(outputPath);

                GalleryAdapter adapter = new GalleryAdapter(MoneySendActivity.this, imagePaths);
                imageGrid.setAdapter(adapter);
                AppHelper.setGridViewHeight(imageGrid, 3);
            }

            // Contact picks come back as a phone-data row whose NUMBER column is read.
            if (requestCode == contactRequestCode) {
                Uri contactData = data.getData();
                Cursor c = this.managedQuery(contactData, null, null, null, null);
                c.moveToFirst();
                String number = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Example: "+967 712-345-678" loses "-" to give "+967 712345678", then "+967" to
                // give " 712345678", then the space to give "712345678". Setting that text makes
                // the mobile watcher fire a name lookup.
                number = number.replace("-", "");
                number = number.replace(")", "");
                number = number.replace("(", "");
                number = number.replace("+967", "");
                number = number.replace("00967", "");
                number = number.replace(" ", "");
                // Any other tag value leaves both fields untouched.
                if (pickerTarget.equals("sender")) {
                    senderMobileEdit.setText(number);
                } else if (pickerTarget.equals("rcvr")) {
                    receiverMobileEdit.setText(number);
                }
            }
        }
    }

    /**
     * Stores the rows, then caches them in currenciesTable only when the list is non-empty and the
     * last response's first argument is "0"; the database is closed after the save. The display
     * list puts a placeholder before the "curr_name" values, so spinner position p maps to data
     * index p-1.
     */
    public void setCurrencies(ArrayList<LinkedHashMap<String, Object>> data) {
        currencyList = data;
        if (data != null && data.size() > 0) {
            if (resultArgs != null && resultArgs[0].equals("0")) {
                localDb.saveRows(localDb.currenciesTable, data);
                localDb.close();
            }
        }

        List<String> datadsply = new ArrayList<>();
        datadsply.add("اختر العملة");
        for (int i = 0; i < data.size(); i++) {
            datadsply.add(data.get(i).get("curr_name").toString());
        }

        // Creating adapter for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, datadsply);
        // attaching data adapter to spinner
        currencySpinner.setAdapter(adapter);

    }

    /**
     * Same flow as setCurrencies, using placesTable and "place_name". The empty list passed by the
     * city listener skips caching and leaves only the placeholder.
     */
    public void setPlaces(ArrayList<LinkedHashMap<String, Object>> data) {
        placeList = data;
        if (data != null && data.size() > 0) {
            if (resultArgs != null && resultArgs[0].equals("0")) {
                localDb.saveRows(localDb.placesTable, data);
                localDb.close();
            }
        }

        List<String> datadsply = new ArrayList<>();
        datadsply.add("اختر المنطقة");
        for (int i = 0; i < data.size(); i++) {
            datadsply.add(data.get(i).get("place_name").toString());
        }

        // Creating adapter for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, datadsply);
        // attaching data adapter to spinner
        placeSpinner.setAdapter(adapter);

    }

    /**
     * Same flow as setCurrencies, using citiesTable and "city_name".
     */
    public void setCities(ArrayList<LinkedHashMap<String, Object>> data) {
        cityList = data;
        if (data != null && data.size() > 0) {
            if (resultArgs != null && resultArgs[0].equals("0")) {
                localDb.saveRows(localDb.citiesTable, data);
                localDb.close();
            }
        }
        List<String> datadsply = new ArrayList<>();
        datadsply.add("اختر المدينة");
        for (int i = 0; i < data.size(); i++) {
            datadsply.add(data.get(i).get("city_name").toString());
        }

        // Creating adapter for spinner
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.support_simple_spinner_dropdown_item, datadsply);
        // attaching data adapter to spinner
        citySpinner.setAdapter(adapter);

    }

    /**
     * Without storage write permission, this shows an explanation, requests the permission and
     * returns, so the user must tap again after granting it. With permission, it opens the gallery
     * picker handled by onActivityResult.
     */
    public void studio(View v) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        int studioPermission = ContextCompat.checkSelfPermission(MoneySendActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (studioPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppHelper.showInfoDialog(MoneySendActivity.this, "اذونات", "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة\u066b يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة");
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(MoneySendActivity.this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    1);
            return;
        }

        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(i, galleryRequestCode);
    }

    /**
     * Without camera permission, this explains, requests and returns like studio. With permission,
     * it creates an empty MediaStore image entry and passes its URI as EXTRA_OUTPUT, so the camera
     * writes the photo there and request code 2 reads it back.
     */
    public void camera(View v) {
        List<String> listPermissionsNeeded = new ArrayList<>();
        int cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);

        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA);
            AppHelper.showInfoDialog(this, "اذونات", "هذه الميزة تتطلب اذن لاستخدام الكامير\u066b لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون");
        }

        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]),
                    1);
            return;
        }

        String fileName = "صورة جديدة";

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
        photoUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(intent, 2);
    }

    /**
     * Shows the send confirmation in a custom popup with four buttons. Close dismisses the dialog
     * returned by show(). Copy puts the note on the clipboard, using the note as both label and
     * text. Share sends the note as plain text. Print opens the transfer's print page.
     */
    public void showNoteDialog(final String note, final String trnum) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.custom_popup_note, null);

        TextView txt = (TextView) dialogLayout.findViewById(R.id.txtnotepopup);

        txt.setText(note);
        builder.setCancelable(true);
        builder.setView(dialogLayout);
        builder.create();

        final AlertDialog dialog = builder.show();

        Button btnclose = (Button) dialogLayout.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button btncopy = (Button) dialogLayout.findViewById(R.id.btncopy);
        btncopy.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager myClipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData myClip = ClipData.newPlainText(note, note);
                    myClipboard.setPrimaryClip(myClip);
                    Toast.makeText(MoneySendActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                }
            }
        });


        Button btnsend = (Button) dialogLayout.findViewById(R.id.btnsend);
        btnsend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, note);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        Button btnprint = (Button) dialogLayout.findViewById(R.id.btnprint);
        btnprint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                String token = prefs.getLogin("token");
                // A fresh 8-character key is hashed together with the login token, and the URL
                // carries the hash and the key instead of the token itself.
                String key = AppHelper.randomAlphanumeric(8);
                String tokenenc = AppHelper.md5Hex(key + token);
                String uid = prefs.getLogin("client_id");
                // The URL is built from AppHelper.baseUrl, the transfer number and the client id,
                // and WebActivity opens it through the "url" extra.
                String url = AppHelper.baseUrl + "app/mexp/print?trnum=" + trnum + "&s=5&t=out&uid=" + uid + "&token=" + tokenenc + "&key=" + key + "&sap=1&sm=";
                Intent intent = new Intent();
                intent.setClass(MoneySendActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("sm", "");
                startActivity(intent);
            }
        });
    }

}
