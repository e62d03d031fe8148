/*
 * Runs a form that records money received through a transfer company. It loads the balance, the
 * currency list and the transfer-company list from the server, checks the entered fields, and
 * posts them together with any attached images. Each request goes through ApiRequestTask with this
 * activity as listener, and onResponse picks a branch by action string: "getbalance",
 * "getcurrencies", "gettransferscmps" or "sendmoney". Both spinners put a prompt at position 0, so
 * spinner position p maps to row p-1 of currencies or transferCompanies. Gallery, camera and
 * contact picks come back through onActivityResult. onCreate must run initViews before any load,
 * because the callbacks use the views and the cache database that initViews creates.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.adapter.GalleryAdapter;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ArabicNumberWords;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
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

/**
 * Implements ResponseListener so that every ApiRequestTask started here reports back to this
 * instance through onResponse.
 */
public class MoneyRcvCmpActivity extends AppCompatActivity implements ResponseListener {

    private EditText amountInput, receiverNameInput, receiverMobileInput, senderNameInput,
            senderMobileInput,noteInput,transNoInput;
    private TextView balanceText,amountWordsText,percentText;
    private Spinner currencySpinner,transferCompanySpinner;
    private ArrayList<LinkedHashMap<String, Object>> currencies,transferCompanies;
    private Button sendButton;
    /**
     * serviceId comes from the "serviceId" intent extra and is sent as "srvcid". isServer is a
     * one-shot flag: refreshMyData sets it to "1", and each list loader sends it as "isserver" and
     * then resets it to "0", so only the next request carries it.
     */
    private String serviceId="0",isServer="0";
    /**
     * Request code 1 marks gallery picks in onActivityResult, apart from camera captures (2) and
     * contact picks (contactRequestCode, 409).
     */
    private int galleryRequestCode =1;
    /**
     * Holds the paths of compressed images in the order they were picked; each submit converts the
     * whole list into files and uploads them with the form.
     */
    private ArrayList<String> imagePaths;
    private GridView imagesGrid;
    /**
     * Set by camera() before the capture starts, so that the request-2 branch of onActivityResult
     * can read the photo from the same MediaStore entry.
     */
    private Uri cameraImageUri;
    public int contactRequestCode=409;
    /**
     * Holds "sender" or "rcvr", taken from the tapped view's tag; with any other value the contact
     * result is dropped.
     */
    private String contactTarget="";
    private LocalCacheDb database;
    /**
     * Extra arguments of the latest response. The list setters write rows to the local cache only
     * when the first element equals "0".
     */
    private String[] callbackArgs;
    private SessionManager prefs;

    @Override
    public void onResponse(String result, String action,String ...args) {
        // Stored before parsing so that setCurrencies and setTransferCompanies, called below, read
        // the arguments of this same response.
        callbackArgs=args;
        try {
            JSONObject resp = new JSONObject(result);
            String resultCode = resp.getString("resultCode");
            String resultDesc = resp.getString("resultDesc");

            // A resultCode of "0" means success. On any other code only "sendmoney" shows a
            // dialog; failed balance or list loads leave the screen unchanged.
            if (resultCode.equals("0")) {
                if (action.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                } else if (action.equals("getcurrencies")) {
                    ArrayList<LinkedHashMap<String, Object>> res = AppHelper.jsonDataToLinkedMaps(resp);
                    setCurrencies(res);
                } else if (action.equals("gettransferscmps")) {
                    ArrayList<LinkedHashMap<String, Object>> res = AppHelper.jsonDataToLinkedMaps(resp);
                    setTransferCompanies(res);
                } else if (action.equals("sendmoney")) {
                    // The message is the app name, a comma, then the server's description and a
                    // newline, for example "AppName, done\n".
                    String strResult = getResources().getString(R.string.app_name)+", "+resultDesc + "\n";
                    // Records in general preferences that a submit succeeded, before the form is
                    // cleared for the next entry.
                    prefs.putGeneralPref("isserversubmit","1");
                    clearForm();
                    // A response that includes inserted_id gets the receipt dialog, which adds a
                    // print button keyed by that id; any other success gets the plain note dialog.
                    if(resp.has("inserted_id") && resp.get("inserted_id")!=null) {
                        showReceiptDialog(strResult,resp.getString("transno"),resp.getString("inserted_id"));
                    }else{
                        showNoteDialog(strResult);
                    }
                }
            } else {
                if (action.equals("sendmoney")) {
                    AppHelper.showInfoDialog(this, getResources().getString(R.string.app_name), resultDesc);
                }
            }
        }catch (Exception e) {
            // getString throws when a key is missing or the text is not JSON, so any such reply
            // skips the branches above and shows this toast instead.
            Toast.makeText(this, "" + "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        // Runs after every response of every action, success or failure, and undoes the disable
        // done in sendMoney.
        sendButton.setEnabled(true);
    }

    /**
     * Replaces the list and rebuilds the adapter with a prompt followed by each row's curr_name.
     * With two rows, spinner position 2 maps to currencies.get(1).
     */
    public void setCurrencies(ArrayList<LinkedHashMap<String, Object>> currencyRows){
        this.currencies = currencyRows;
        // cache the rows locally only when they came from a fresh request
        if(currencyRows!=null && currencyRows.size()>0 && callbackArgs!=null && callbackArgs[0].equals("0")) {
            database.saveRows(database.currenciesTable,currencyRows);
            // The database is closed right after each save; the next save call uses the same
            // database object again.
            database.close();
        }
        ArrayList<String> currenciesNames = new ArrayList<String>();
        currenciesNames.add("اختر العملة");
        for (int i=0;i< currencyRows.size();i++) {
            currenciesNames.add(currencyRows.get(i).get("curr_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item,currenciesNames);
        currencySpinner.setAdapter(adapter);
    }

    /**
     * Resetting both spinners to 0 puts them back on the prompt, so sendMoney refuses to submit
     * until they are chosen again; the currency listener skips position 0, so no balance load
     * follows.
     */
    public void clearForm(){
        amountInput.setText("");
        receiverMobileInput.setText("");
        receiverNameInput.setText("");
        senderMobileInput.setText("");
        senderNameInput.setText("");
        noteInput.setText("");
        currencySpinner.setSelection(0);
        transferCompanySpinner.setSelection(0);
        transNoInput.setText("");
    }

    /**
     * Posts curid to the "getbalancebycurid" endpoint under action "getbalance"; onResponse puts
     * the reply's resultDesc text into balanceText. onCreate calls it with "0" before any currency
     * is chosen.
     */
    public void loadBalance(String currencyId){
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("curid", currencyId);
        String[] urls = AppHelper.pairToArray("getbalancebycurid","POST");
        ApiRequestTask postTask = new ApiRequestTask(this, fields,null,null,"getbalance");
        postTask.listener = this;
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Works like setCurrencies but lists transfer_name values and caches into transfersCmpsTable.
     * Spinner position p maps to transferCompanies.get(p-1).
     */
    public void setTransferCompanies(ArrayList<LinkedHashMap<String, Object>> companyRows){
        this.transferCompanies = companyRows;
        if(companyRows!=null && companyRows.size()>0 && callbackArgs!=null && callbackArgs[0].equals("0")) {
            database.saveRows(database.transfersCmpsTable,companyRows);
            database.close();
        }
        ArrayList<String> companyNames = new ArrayList<String>();
        companyNames.add("اختر شركة الحوالة");
        for (int i=0;i< companyRows.size();i++) {
            companyNames.add(companyRows.get(i).get("transfer_name").toString());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item,companyNames);
        transferCompanySpinner.setAdapter(adapter);
    }

    /**
     * Finds the views and wires the listeners. The cache database is named appName + "db" + the
     * logged-in client_id, so each client keeps its own cached lists.
     */
    public void initViews(){
        transNoInput = (EditText) findViewById(R.id.transno);
        transferCompanySpinner = findViewById(R.id.listcmps);
        prefs = new SessionManager(this);
        database = new LocalCacheDb(this,AppHelper.appName+"db"+ prefs.getLogin("client_id"));
        imagePaths = new ArrayList<>();
        sendButton = (Button) findViewById(R.id.btnsend);
        imagesGrid = (GridView) findViewById(R.id.imageslayout);
        percentText = (TextView) findViewById(R.id.txtpercent);
        amountWordsText = (TextView) findViewById(R.id.txtnumbertoar);
        amountInput = (EditText) findViewById(R.id.amount);
        receiverNameInput = (EditText) findViewById(R.id.receivername);
        receiverMobileInput = (EditText) findViewById(R.id.receivermobile);
        senderNameInput = (EditText) findViewById(R.id.sendername);
        senderMobileInput = (EditText) findViewById(R.id.sendermobile);
        noteInput = (EditText) findViewById(R.id.note);
        balanceText = (TextView) findViewById(R.id.txtbalance);
        currencySpinner = (Spinner) findViewById(R.id.listcurrency);
        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt and has no row; skipping it avoids reading index -1.
                if(position>0) {
                    String currencyId = currencies.get(position - 1).get("id").toString();
                    loadBalance(currencyId);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing "1500" with a currency selected shows the Arabic words for 1500 followed
                // by the spinner's item text.
                String txt = amountInput.getText().toString();
                // Clearing the field leaves the previous words in place, because the text is only
                // updated for a whole amount that fits a long.
                if(AppHelper.isWholeAmount(txt)) {
                    String amountWords = ArabicNumberWords.toArabicWords(Long.parseLong(txt));
                    // The currency suffix is read only when the amount changes, so choosing
                    // another currency later leaves the words as they are until the amount is
                    // edited.
                    if (currencySpinner.getSelectedItemPosition() > 0) {
                        amountWords += " " + currencySpinner.getSelectedItem();
                    }
                    amountWordsText.setText(amountWords);
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        });
    }

    /**
     * Shows a message in the custom_popup_note layout, whose buttons close the dialog, copy the
     * text to the clipboard, or share it.
     */
    public void showNoteDialog(final String note){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater l = getLayoutInflater();
        View vi = l.inflate(R.layout.custom_popup_note, null);
        ((TextView)vi.findViewById(R.id.txtnotepopup)).setText(note);
        builder.setCancelable(true);
        builder.setView(vi);
        builder.create();
        // The shown dialog is kept in a final local so the close button's listener can dismiss it;
        // the buttons are wired on the inflated view after it is shown.
        final AlertDialog dialog = builder.show();

        ((Button)vi.findViewById(R.id.btnclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button)vi.findViewById(R.id.btncopy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clipboard failures are swallowed, and in that case no toast appears.
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    // The note serves as both the clip label and the clip text.
                    ClipData clip = ClipData.newPlainText(note, note);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MoneyRcvCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                }catch (Exception e){}
            }
        });
        ((Button)vi.findViewById(R.id.btnsend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the note as plain text to any app that accepts ACTION_SEND; it starts
                // directly, with no chooser built here.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, note);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
    }

    /**
     * Same dialog as showNoteDialog, plus a print button that opens the receipt for inserted_id
     * inside the app.
     */
    public void showReceiptDialog(final String note,final String transno,final String inserted_id){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater l = getLayoutInflater();
        View vi = l.inflate(R.layout.custom_popup_note, null);
        ((TextView)vi.findViewById(R.id.txtnotepopup)).setText(note);
        builder.setCancelable(true);
        builder.setView(vi);
        builder.create();
        final AlertDialog dialog = builder.show();

        ((Button)vi.findViewById(R.id.btnclose)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button)vi.findViewById(R.id.btncopy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(note, note);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(MoneyRcvCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                }catch (Exception e){}
            }
        });
        ((Button)vi.findViewById(R.id.btnsend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, note);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        ((Button)vi.findViewById(R.id.btnprint)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL does not carry the stored token. It carries a random 8-character key and
                // the MD5 hex of key followed by token, so each print link has a new key and hash.
                String token = prefs.getLogin("token");
                String key=AppHelper.randomAlphanumeric(8);
                String newToken = AppHelper.md5Hex(key+token);
                String cid = prefs.getLogin("client_id");

                // The id is the inserted_id from the submit response, and uid is the logged-in
                // client_id.
                String url = AppHelper.baseUrl+"page/print?id="+inserted_id+"&s=1&j=1&uid="+cid+"&token="+newToken+"&key="+key+"&sap=1&sm=";
                Intent i= new Intent();
                // The receipt opens in WebActivity, which receives the URL in the "url" extra and
                // an empty "sm" extra.
                i.setClass(MoneyRcvCmpActivity.this,WebActivity.class);
                i.putExtra("url",url);
                i.putExtra("sm","");
                startActivity(i);
            }
        });
    }

    /**
     * Checks run in a fixed order and the first failure sets err, which the dialog at the end
     * shows. Currency and company come first, then amount, transfer number, receiver name,
     * receiver mobile and sender name. The sender mobile may be empty but must be 9 characters
     * when given; the receiver mobile is required and must be 9 characters. For example,
     * "77123456" (8 characters) is rejected.
     */
    public void sendMoney(View view) {
        String err=null;
        if(currencySpinner.getSelectedItemPosition()<=0){
            err="من فضلك اختر العملة";
        }else if(transferCompanySpinner.getSelectedItemPosition()<=0){
            err="من فضلك اختر شركة الحوالة";
        }else {
            String amount = amountInput.getText().toString();
            // Subtracting 1 removes the prompt offset; the checks above ensure both positions are
            // at least 1 here.
            String currencyId = currencies.get(currencySpinner.getSelectedItemPosition() - 1).get("id").toString();
            String transfersCmpID = transferCompanies.get(transferCompanySpinner.getSelectedItemPosition() - 1).get("id").toString();
            String recivername = receiverNameInput.getText().toString();
            String rcvirno = receiverMobileInput.getText().toString();
            String sendername = senderNameInput.getText().toString();
            String mobileno = senderMobileInput.getText().toString();
            String mpayan = noteInput.getText().toString();
            String transno = transNoInput.getText().toString();
            if (amount.equals("")) {
                err = "من فضلك اكتب المبلغ ";
            } else if (transno.equals("")) {
                err = "من فضلك اكتب رقم الحوالة ";
            } else if (recivername.equals("")) {
                err = "من فضلك اكتب اسم المستفيد";
            } else if (rcvirno.equals("")) {
                err = "من فضلك اكتب رقم موبايل المستفيد";
            } else if (sendername.equals("")) {
                err = "من فضلك اكتب اسم المرسل";
            } else if (!mobileno.equals("") && mobileno.length() != 9) {
                err = "رقم تلفون المرسل يجب ان يكون تسعة ارقام فقط";
            } else if (!rcvirno.equals("") && rcvirno.length() != 9) {
                err = "رقم تلفون المستلم يجب ان يكون تسعة ارقام فقط";
            } else {
                final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                fields.put("extamount", amount);
                fields.put("sendername", sendername);
                fields.put("mobileno", mobileno);
                fields.put("recivername", recivername);
                fields.put("rcvirno", rcvirno);
                fields.put("mpayan", mpayan);
                fields.put("curid", currencyId);
                fields.put("srvcid", serviceId);
                fields.put("transno", transno);
                fields.put("transnameid", transfersCmpID);

                // When the "ispasscode" preference is "1", the request is built inside the
                // Callable that showPasscodePopup receives; otherwise it is sent at once. Both
                // paths post the same fields and images to "submit" under action "sendmoney".
                if (prefs.getGeneral("ispasscode").equals("1")) {
                    AppHelper.showPasscodePopup(this, fields, new Callable<Void>() {
                        @Override
                        public Void call() {
                            String[] urls = AppHelper.pairToArray("submit", "POST");
                            File[] files = AppHelper.listToFiles(imagePaths);
                            ApiRequestTask postTask = new ApiRequestTask(MoneyRcvCmpActivity.this, fields, files, null, "sendmoney");
                            postTask.listener = MoneyRcvCmpActivity.this;
                            postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                            // Disabling the button stops further taps from starting a second
                            // submit until onResponse enables it again.
                            sendButton.setEnabled(false);
                            return null;
                        }
                    });
                } else {
                    String[] urls = AppHelper.pairToArray("submit", "POST");
                    File[] files = AppHelper.listToFiles(imagePaths);
                    ApiRequestTask postTask = new ApiRequestTask(this, fields, files, null, "sendmoney");
                    postTask.listener = this;
                    postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
                    sendButton.setEnabled(false);
                }
                // A started request returns here with err still null, so the error dialog below
                // runs only after a failed check.
                return;
            }
        }
        AppHelper.showInfoDialog(this, "", err);
    }

    @Override
    public void onBackPressed() {
        // finish() is called after the default back handling.
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode== Activity.RESULT_OK){
            if(requestCode==galleryRequestCode){
                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                // A missing cursor, an empty result or a missing DATA column adds no image; each
                // path closes the cursor.
                if(cursor!=null && cursor.getCount()>=1) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    if(columnIndex<0){
                        cursor.close();
                        return;
                    }
                    String imgDecodableString = cursor.getString(columnIndex);
                    cursor.close();
                    // The compressed copy's path is stored. The grid adapter is rebuilt over the
                    // whole list each time, then the grid height is set from it.
                    imgDecodableString = AppHelper.compressImage(imgDecodableString);
                    this.imagePaths.add(imgDecodableString);
                    GalleryAdapter adapter = new GalleryAdapter(this, this.imagePaths);
                    this.imagesGrid.setAdapter(adapter);
                    AppHelper.setGridViewHeight(this.imagesGrid, 3);
                } else if (cursor != null) {
                    cursor.close();
                }
            }
            if(requestCode==2){
                String imgPath = "";
                try {
                    // The bitmap is decoded before the path is looked up, so any Throwable raised
                    // by the decode also skips the lookup.
                    MediaStore.Images.Media.getBitmap(getContentResolver(), cameraImageUri);
                    imgPath = AppHelper.getPathFromUri(cameraImageUri,this);
                } catch (Throwable e) {
                }
                imgPath = AppHelper.compressImage(imgPath);
                this.imagePaths.add(imgPath);
                GalleryAdapter adapter = new GalleryAdapter(this, this.imagePaths);
                this.imagesGrid.setAdapter(adapter);
                AppHelper.setGridViewHeight(this.imagesGrid, 3);
            }
            // Reads the picked phone row's NUMBER column and writes the cleaned number into the
            // mobile field chosen by contactTarget.
            if(requestCode==this.contactRequestCode){
                String mobNo = "";
                Cursor cursor = managedQuery(data.getData(), null, null,null, null);
                cursor.moveToFirst();
                // strip formatting characters and the country prefix
                mobNo = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // Example: "+967 77-123-4567" loses its dashes to become "+967 771234567";
                // removing "+967" gives " 771234567", and removing spaces gives "771234567", 9
                // characters that pass sendMoney's length check.
                mobNo = mobNo.replace("-","");
                mobNo = mobNo.replace(")","");
                mobNo = mobNo.replace("(","");
                mobNo = mobNo.replace("+967","");
                mobNo = mobNo.replace("00967","");
                mobNo = mobNo.replace(" ","");
                EditText et=null;
                // contactTarget comes from the tapped view's tag in selectContactNumber.
                if (this.contactTarget.equals("sender")){
                    et=this.senderMobileInput;
                }else if(this.contactTarget.equals("rcvr")){
                    et=this.receiverMobileInput;
                }else{
                    return;
                }
                et.setText(mobNo);
            }
        }
    }

    /**
     * When camera permission is missing, it explains why in a dialog, requests the permission with
     * code 1 and returns without starting a capture; a later tap, once permission is granted,
     * starts it.
     */
    public void camera(View view) {
        List<String> permissions = new ArrayList<>();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.CAMERA);
            AppHelper.showInfoDialog(this,"اذونات","\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0629 \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u066b \u0644\u0630\u0627\u0644\u0643 \u064a\u062c\u0628 \u0645\u0646\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0644\u0627\u0644\u062a\u0642\u0627\u0637 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646");
        }
        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
        values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
        // Creates a MediaStore entry first and passes its URI as EXTRA_OUTPUT, so the camera
        // writes the full image there; request code 2 routes the result to the camera branch.
        this.cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        startActivityForResult(cameraIntent, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_money_rcv_cmp);
        prefs = new SessionManager(this);
        if(!prefs.ensureLoggedIn()){ return; }

        this.serviceId = getIntent().getExtras().getString("serviceId");
        initViews();
        AppHelper.setupActionBarWithButtons(this,getIntent().getExtras().getString("title"),"rcvmoneymanually");
        // Balance "0" is requested before a currency is chosen; the two list loads go out with
        // isServer still "0".
        loadBalance("0");
        loadCurrencies();
        loadTransferCompanies();
    }

    /**
     * isServer is set before each load because each load resets it to "0". Without the second
     * assignment, the company request would send "0".
     */
    public void refreshMyData(){
        this.isServer="1";
        loadCurrencies();
        this.isServer="1";
        loadTransferCompanies();
    }

    /**
     * Reads isServer and resets it before the request starts, so a "1" set by refreshMyData
     * applies only to this one request.
     */
    public void loadCurrencies(){
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("isserver",this.isServer);
        this.isServer="0";
        String[] urls = AppHelper.pairToArray("getcurrencies","POST");
        ApiRequestTask postTask = new ApiRequestTask(this, fields,null,null,"getcurrencies");
        postTask.listener = this;
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Opens the gallery picker under request code 1, after the same explain-and-request permission
     * flow as camera, here for write-storage permission.
     */
    public void studio(View view) {
        List<String> permissions = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppHelper.showInfoDialog(this,"اذونات","\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0627\u062a \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0648\u0627\u0644\u0643\u062a\u0627\u0628\u0629\u066b \u064a\u062a\u0645 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0642\u0631\u0627\u0621 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0644\u0644\u062a\u062d\u0645\u064a\u0644\u060c \u0648\u0643\u0630\u0627\u0644\u0643 \u064a\u062a\u0645 \u062a\u062e\u0632\u064a\u0646 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0627\u0644\u0645\u0639\u0627\u0644\u062c\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0645\u0646 \u0627\u0644\u0630\u0627\u0643\u0631\u0629");
        }

        if (!permissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 1);
            return;
        }
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, this.galleryRequestCode);
    }

    /**
     * The tapped view's tag must be set to "sender" or "rcvr"; picking from the phone-number
     * content URI gives a row with the NUMBER column that onActivityResult reads.
     */
    public void selectContactNumber(View view) {
        contactTarget = view.getTag().toString();
        startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI),this.contactRequestCode);
    }

    /**
     * Works like loadCurrencies, using action "gettransferscmps", and also resets isServer to "0"
     * before the request starts.
     */
    public void loadTransferCompanies(){
        LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        fields.put("isserver",this.isServer);
        this.isServer="0";
        String[] urls = AppHelper.pairToArray("gettransferscmps","POST");
        ApiRequestTask postTask = new ApiRequestTask(this, fields,null,null,"gettransferscmps");
        postTask.listener = this;
        postTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }
}
