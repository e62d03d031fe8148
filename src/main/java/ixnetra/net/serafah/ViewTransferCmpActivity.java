/*
 * Lets a user look up an incoming money transfer by transfer company and transfer number, then
 * record its receipt with customer photos taken by the camera or picked from the gallery. onCreate
 * requests the balance and the company list. Every request runs as an ApiRequestTask with this
 * activity as listener, and onResponse dispatches on the result type it was tagged with. A
 * successful lookup fills the amount, currency, sender, receiver, notes and service fields, which
 * rcvTransfer later sends back together with every path in imagePaths. The search button is
 * disabled while a lookup or receipt request runs and is enabled again in onResponse.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.adapter.GalleryAdapter;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.ResponseListener;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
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
 * Implements ResponseListener so that each ApiRequestTask started here reports its result back to
 * onResponse on this instance.
 */
public class ViewTransferCmpActivity extends AppCompatActivity implements ResponseListener {

    private TextView balanceText;
    private Spinner companySpinner;
    private LocalCacheDb localDb;
    private SessionManager prefs;
    private Button searchButton;
    private TextView detailsText;
    private EditText transferNoInput;
    private LinearLayout receiveLayout;
    private GridView imagesGrid;
    /**
     * Paths of compressed images, one appended per gallery pick or camera capture; the whole list
     * is turned into files and sent with each lookup and receipt request.
     */
    private ArrayList<String> imagePaths;
    /**
     * Request code for the gallery pick; the camera uses the literal 2, which is how
     * onActivityResult tells the two results apart.
     */
    private int pickImageRequestCode = 1;
    /**
     * MediaStore entry created before the camera starts; the camera writes the photo to it and
     * onActivityResult reads it back from here.
     */
    private Uri cameraImageUri;
    /**
     * Sent as "isserver" by loadCompanies and reset to "0" right after, so only the load started
     * from refreshMyData carries "1".
     */
    private String serverFlag = "0";
    /**
     * Rows of the last company response; spinner position p maps to companies.get(p - 1) because
     * position 0 is the placeholder entry.
     */
    private ArrayList<LinkedHashMap<String, Object>> companies;
    /**
     * Set from the "serviceId" intent extra in onCreate, then replaced by "rcvsrcvid" after a
     * successful lookup that includes "item_extamount".
     */
    private String serviceId = "0";

    /**
     * These fields are filled from a successful lookup response and sent back by rcvTransfer;
     * mobileNo and receiverIrNo are not reassigned in this class and go out with their initial
     * values.
     */
    private String senderName = "";
    private String mobileNo = "77*******";
    private String receiverName = "";
    private String receiverIrNo =  "77*******";
    private String notes = "";
    private String amount = "";
    private String currencyId = "";
    public int pendingRequestCode = 409;
    private String extraText = "";
    /**
     * Request arguments of the latest response, kept so showCompanies can decide whether to cache
     * the company rows.
     */
    private String[] responseArgs;

    /**
     * Must run after setContentView, since it looks up views in the inflated layout.
     */
    public void initViews() {
        balanceText = (TextView) findViewById(R.id.txtbalance);
        detailsText = (TextView) findViewById(R.id.txtresdetail);
        receiveLayout = findViewById(R.id.linrcv);
        transferNoInput = findViewById(R.id.transno);
        companySpinner = (Spinner) findViewById(R.id.listcmps);
        prefs = new SessionManager(this);
        // The cache name joins the app name, "db" and the client id, so client "15" gets appName +
        // "db15" and each client has its own cache.
        localDb = new LocalCacheDb(this, AppHelper.appName + "db" + prefs.getLogin("client_id"));
        imagePaths = new ArrayList<String>();

        searchButton = (Button) findViewById(R.id.btnsearch);
        imagesGrid = (GridView) findViewById(R.id.imageslayout);

    }

    /**
     * Posts curid to "getbalancebycurid"; the task is tagged "getbalance", so onResponse writes
     * resultDesc straight into the balance text.
     */
    public void loadBalance(String curId) {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("curid", curId);
        String[] requestArgs = AppHelper.pairToArray("getbalancebycurid", "POST");

        ApiRequestTask request = new ApiRequestTask(this, params, null, null, "getbalance");
        request.listener = this;
        request.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, requestArgs);

    }

    /**
     * Same dialog as showNote plus a print button; receiverSrcId is put into the print page URL.
     */
    public void showNoteWithPrint(String noteMessage, String extraMessage, String receiverSrcId)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflaterView = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        TextView noteTextView = inflaterView.findViewById(R.id.txtnotepopup);
        noteTextView.setText(noteMessage);
        builder.setCancelable(true);
        builder.setView(inflaterView);
        builder.create();
        // show() returns the dialog the close button dismisses; the listeners are set on the
        // inflated view after showing, since the buttons live in that view.
        final AlertDialog dialog = builder.show();

        Button btnClose = inflaterView.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnCopy = inflaterView.findViewById(R.id.btncopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // The message is used both as the clip label and as the copied text.
                    ClipData clip = ClipData.newPlainText(noteMessage, noteMessage);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ViewTransferCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }

            }
        });
        Button btnSend = inflaterView.findViewById(R.id.btnsend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shares the message as text/plain through ACTION_SEND, leaving the target app to
                // the system.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, noteMessage);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });

        Button btnPrint = inflaterView.findViewById(R.id.btnprint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored token never goes into the URL: a fresh random 8-character key is
                // prepended to it and only the MD5 hex of that string plus the key are sent.
                String token = prefs.getLogin("token");
                String key = AppHelper.randomAlphanumeric(8);
                token = AppHelper.md5Hex(key + token);
                String uid = prefs.getLogin("client_id");

                // receiverSrcId is the inserted_id of the receive.
                String url = AppHelper.baseUrl + "page/print?id=" + receiverSrcId + "&s=1&j=1&uid=" + uid + "&token=" + token + "&key=" + key + "&sap=1&sm=";
                // The print page is opened inside WebActivity through its "url" extra.
                Intent intent = new Intent();
                intent.setClass(ViewTransferCmpActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("sm", "");
                startActivity(intent);
            }
        });
    }

    /**
     * Every response must be JSON with "resultCode" and "resultDesc"; "0" means success, and any
     * exception from parsing or a missing key ends in the read-error toast.
     */
    @Override
    public void onResponse(String result, String resultType, String... requestArgs) {
        responseArgs = requestArgs;

        try {
            JSONObject responseObj = new JSONObject(result);
            String resultCode = responseObj.getString("resultCode");
            String resultDesc = responseObj.getString("resultDesc");
            // Failures are shown only for lookup and receipt; a failed balance or company load is
            // dropped silently.
            if (resultCode.equals("0")) {
                if (resultType.equals("getbalance")) {
                    balanceText.setText(resultDesc);
                } else if (resultType.equals("gettransferscmps")) {
                    ArrayList<LinkedHashMap<String, Object>> responseData = AppHelper.jsonDataToLinkedMaps(responseObj);
                    showCompanies(responseData);
                } else if (resultType.equals("viewtransfer")) {
                    String noteMessage = getResources().getString(R.string.app_name) + ", \n";
                    noteMessage += resultDesc + "\n";
                    prefs.putGeneralPref("isserversubmit", "1");
                    // opt gives null when the key is absent, so the receive panel and the stored
                    // transfer fields are only set when the response includes "item_extamount".
                    if(responseObj.opt("item_extamount") != null)
                    {
                        receiveLayout.setVisibility(View.VISIBLE);
                        detailsText.setText(noteMessage);

                        // One try covers all six reads, so a missing key stops at that field: if
                        // "notes" is absent, amount, currency, receiver and sender are set while
                        // notes and serviceId keep their earlier values.
                        try {
                            amount = responseObj.get("amount").toString();
                            currencyId = responseObj.get("curid").toString();
                            receiverName = responseObj.get("rcvr").toString();
                            senderName = responseObj.get("sender").toString();
                            notes = responseObj.get("notes").toString();
                            serviceId = responseObj.getString("rcvsrcvid");
                        } catch (Exception e) { }


                    }

                    showNote(noteMessage);
                } else if (resultType.equals("rcvtransfer")) {

                    String noteMessage = getResources().getString(R.string.app_name) + ", ";
                    noteMessage += resultDesc + "\n";
                    prefs.putGeneralPref("isserversubmit", "1");
                    // After a receipt the form is reset: details and transfer number cleared and
                    // the spinner back on its placeholder.
                    detailsText.setText("");
                    transferNoInput.setText("");
                    companySpinner.setSelection(0);

                    // get() throws for an absent key, so has() guards it; the printable receipt is
                    // offered only when the server returns "inserted_id".
                    if(responseObj.has("inserted_id") && responseObj.get("inserted_id")!= null) {
                        String serviceSrcId = responseObj.getString("inserted_id");
                        showNoteWithPrint(noteMessage, "", serviceSrcId);
                    }
                    else
                        showNote(noteMessage);

                }
            } else {
                // Error text for lookup and receipt goes to an info dialog titled with the app
                // name.
                if (resultType.equals("viewtransfer") || resultType.equals("rcvtransfer")) {
                    AppHelper.showInfoDialog(this, getResources().getString(R.string.app_name), resultDesc);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // Runs for every response type, including balance and company loads, and also after the
        // error toast.
        searchButton.setEnabled(true);

    }

    /**
     * Caches the rows in the local database only when the first of the response's request
     * arguments equals "0"; the null check guards only that caching, as the loop below needs a
     * non-null array.
     */
    public void showCompanies(ArrayList<LinkedHashMap<String, Object>> array) {
        companies = array;
        if (array != null && array.size() > 0 && responseArgs != null) {
            if (responseArgs[0].equals("0")) {
                localDb.saveRows(localDb.transfersCmpsTable, array);
                localDb.close();
            }
        }

        ArrayList<String> values = new ArrayList<String>();
        // Index 0 is the placeholder that both viewTransfer and rcvTransfer reject, so company i
        // lands at spinner position i + 1.
        values.add("اختر شركة الحوالة");

        for (int i = 0; i < array.size(); i++) {
            values.add(array.get(i).get("transfer_name").toString());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.support_simple_spinner_dropdown_item, values);
        companySpinner.setAdapter(adapter);

    }

    /**
     * Tagged "gettransferscmps", so onResponse converts the rows and hands them to showCompanies.
     */
    public void loadCompanies() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("isserver", serverFlag);
        serverFlag = "0";
        String[] requestArgs = AppHelper.pairToArray("gettransferscmps", "POST");

        ApiRequestTask request = new ApiRequestTask(this, params, null, null, "gettransferscmps");
        request.listener = this;
        request.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, requestArgs);
    }

    /**
     * Message dialog with close, copy and share buttons, used for lookup results and for receipts
     * without an inserted id.
     */
    public void showNote(String note)
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View inflaterView = getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        TextView noteTextView = inflaterView.findViewById(R.id.txtnotepopup);
        noteTextView.setText(note);
        builder.setCancelable(true);
        builder.setView(inflaterView);
        builder.create();
        final AlertDialog dialog = builder.show();

        Button btnClose = inflaterView.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnCopy = inflaterView.findViewById(R.id.btncopy);
        btnCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText(note, note);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(ViewTransferCmpActivity.this, "تم النسخ", Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }

            }
        });
        Button btnSend = inflaterView.findViewById(R.id.btnsend);
        btnSend.setOnClickListener(new View.OnClickListener() {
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
     * Without camera permission it explains, asks for it with request code 1 and returns without
     * opening the camera; the camera opens only on a later call once permission is granted.
     */
    public void camera(View view) {

        List<String> permissionsNeeded = new ArrayList<String>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
            AppHelper.showInfoDialog(this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0629 \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u066b \u0644\u0630\u0627\u0644\u0643 \u064a\u062c\u0628 \u0645\u0646\u062d \u0627\u0644\u062a\u0637\u0628\u064a\u0642 \u0635\u0644\u0627\u062d\u064a\u0629 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0643\u0627\u0645\u064a\u0631\u0627 \u0644\u0627\u0644\u062a\u0642\u0627\u0637 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u0642\u0629 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646");
        }
        if(!permissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
            return;
        }

        ContentValues cValue = new ContentValues();
        cValue.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
        cValue.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
        // An empty MediaStore entry is created first and passed as EXTRA_OUTPUT, so the captured
        // photo is written to that URI rather than returned in the result intent.
        cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cValue);
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        // Request code 2 marks a camera capture in onActivityResult
        startActivityForResult(cameraIntent, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            if (requestCode == pickImageRequestCode) {
                // The picked URI is resolved to a file path through the DATA column; with no row
                // or no such column the pick is dropped.
                Uri selectedImage = data.getData();

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                if (cursor == null || cursor.getCount() < 1) {
                    if (cursor != null) cursor.close();
                    return;
                }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) {
                    cursor.close();
                    return;
                }

                String picturePath = AppHelper.compressImage(cursor.getString(columnIndex));
                cursor.close();
                imagePaths.add(picturePath);

                GalleryAdapter galleryAdapter = new GalleryAdapter(this, imagePaths);
                imagesGrid.setAdapter(galleryAdapter);
                AppHelper.setGridViewHeight(imagesGrid, 3);


            }

            // If getBitmap or the path lookup throws, picturePath stays empty and that empty path
            // is still compressed and appended.
            if (requestCode == 2) {
                String picturePath = "";
                try {
                    MediaStore.Images.Media.getBitmap(this.getContentResolver(), cameraImageUri);
                    picturePath = AppHelper.getPathFromUri(cameraImageUri, this);
                } catch (Throwable ee) {
                    picturePath = "";
                }
                picturePath = AppHelper.compressImage(picturePath);
                imagePaths.add(picturePath);

                GalleryAdapter galleryAdapter = new GalleryAdapter(this, imagePaths);
                imagesGrid.setAdapter(galleryAdapter);
                AppHelper.setGridViewHeight(imagesGrid, 3);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * When ensureLoggedIn fails it returns before initViews, so views, cache and the initial loads
     * are skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_transfer_cmp);
        prefs = new SessionManager(this);
        if (!prefs.ensureLoggedIn()) {
            return;
        }
        // Needs "serviceId" and "title" extras in the launching intent.
        serviceId = getIntent().getExtras().getString("serviceId");
        initViews();

        AppHelper.setupActionBarWithButtons(this, getIntent().getExtras().getString("title"), "viewmoneymanually");

        // Balance for currency "0" and the company list go out in parallel on the thread pool, so
        // their responses may arrive in either order.
        loadBalance("0");
        loadCompanies();

    }

    /**
     * Checks the company then the transfer number; any failed check falls through to the info
     * dialog at the end, and on success the fields from the last lookup are sent with the transfer
     * number and company id.
     */
    public void rcvTransfer(View view) {

        String msg = "";
        if (companySpinner.getSelectedItemPosition() <= 0)
            msg = "من فضلك اختر شركة الحوالة";
        else {
            // Spinner position 3 selects companies.get(2), since position 0 is the placeholder.
            String selectedCompanyId = companies.get(companySpinner.getSelectedItemPosition() - 1).get("id").toString();
            String transferNo = transferNoInput.getText().toString();
            if (transferNo.equals(""))
                msg = "من فضلك اكتب رقم الحوالة ";
            else {

                LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
                params.put("extamount", amount);
                params.put("sendername", senderName);
                params.put("mobileno", mobileNo);
                params.put("recivername", receiverName);
                params.put("rcvirno", receiverIrNo);
                params.put("mpayan", notes);
                params.put("curid", currencyId);
                params.put("srvcid", serviceId);
                params.put("transno", transferNo);
                params.put("transnameid", selectedCompanyId);

                // Receipt and lookup share the "submit" endpoint; only the tag and parameters
                // differ.
                final String[] requestArgs = AppHelper.pairToArray("submit", "POST");
                final File[] imageFiles = AppHelper.listToFiles(imagePaths);

                // Ask for the passcode first when it is enabled
                if(prefs.getGeneral("ispasscode").equals("1"))
                {
                    // With the passcode pref set to "1", the request is started only when the
                    // popup invokes call(), which runs submit().
                    AppHelper.showPasscodePopup(this, params, new Callable() {
                        public Void submit() {
                        ApiRequestTask request = new ApiRequestTask(ViewTransferCmpActivity.this, params, imageFiles, null, "rcvtransfer");
                        request.listener = ViewTransferCmpActivity.this;
                        request.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, requestArgs);
                        searchButton.setEnabled(false);
                        return null;
                    }
                        @Override
                        public Object call() {
                            return submit();
                        }
                    });
                }
                else {
                    ApiRequestTask request = new ApiRequestTask(ViewTransferCmpActivity.this, params, imageFiles, null, "rcvtransfer");
                    request.listener = ViewTransferCmpActivity.this;
                    request.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, requestArgs);
                    searchButton.setEnabled(false);
                }


                // Leaves before the info dialog, since msg is still empty on this path.
                return;


            }
        }

        AppHelper.showInfoDialog(this, "", msg);
    }

    /**
     * Forces one company load with "isserver" set to "1"; loadCompanies resets the flag
     * afterwards.
     */
    public void refreshMyData() {
        serverFlag = "1";
        loadCompanies();
    }

    /**
     * Same permission pattern as camera, for storage; once granted it opens the gallery with
     * pickImageRequestCode.
     */
    public void studio(View view) {
        List<String> permissionsNeeded = new ArrayList<String>();
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            permissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppHelper.showInfoDialog(this, "اذونات", "\u0647\u0630\u0647 \u0627\u0644\u0645\u064a\u0632\u0627\u062a \u062a\u062a\u0637\u0644\u0628 \u0627\u0630\u0646 \u0644\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0644\u0642\u0631\u0627\u0621\u0629 \u0648\u0627\u0644\u0643\u062a\u0627\u0628\u0629\u066b \u064a\u062a\u0645 \u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0630\u0627\u0643\u0631\u0629 \u0627\u0644\u0647\u0627\u062a\u0641 \u0644\u0642\u0631\u0627\u0621 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0644\u0644\u062a\u062d\u0645\u064a\u0644\u060c \u0648\u0643\u0630\u0627\u0644\u0643 \u064a\u062a\u0645 \u062a\u062e\u0632\u064a\u0646 \u0635\u0648\u0631 \u0627\u0644\u0628\u0637\u0627\u064a\u0642 \u0627\u0644\u0634\u062e\u0635\u064a\u0629 \u0627\u0644\u0645\u0639\u0627\u0644\u062c\u0629 \u0644\u0644\u0632\u0628\u0648\u0646 \u0627\u0644\u062a\u064a \u062a\u062e\u062a\u0627\u0631\u0647\u0627 \u0645\u0646 \u0627\u0644\u0630\u0627\u0643\u0631\u0629");
        }
        if(!permissionsNeeded.isEmpty()){
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[permissionsNeeded.size()]), 1);
            return;
        }

        startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), pickImageRequestCode);
    }

    /**
     * Validates like rcvTransfer but sends only service id, transfer number, company id and the
     * images, tagged "viewtransfer"; details are cleared first and the search button stays
     * disabled until onResponse.
     */
    public void viewTransfer(View view) {

        String msg = "";
        if (companySpinner.getSelectedItemPosition() <= 0) {
            msg = "من فضلك اختر شركة الحوالة";
            AppHelper.showInfoDialog(this, "", msg);
            return;
        }

        String transferNo = transferNoInput.getText().toString();
        if (transferNo.equals("")) {
            msg = "من فضلك اكتب رقم الحوالة ";
            AppHelper.showInfoDialog(this, "", msg);
            return;
        }

        String selectedCompanyId = companies.get(companySpinner.getSelectedItemPosition() - 1).get("id").toString();

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("srvcid", serviceId);
        params.put("transno", transferNo);
        params.put("transnameid", selectedCompanyId);

        String[] requestArgs = AppHelper.pairToArray("submit", "POST");
        File[] imageFiles = AppHelper.listToFiles(imagePaths);

        detailsText.setText("");

        ApiRequestTask request = new ApiRequestTask(this, params, imageFiles, null, "viewtransfer");
        request.listener = this;
        request.executeOnExecutor(ApiRequestTask.THREAD_POOL_EXECUTOR, requestArgs);
        searchButton.setEnabled(false);
    }
}
