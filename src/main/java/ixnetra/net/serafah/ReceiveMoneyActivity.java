/*
 * Looks up a money transfer by its number, shows its details, collects images from the camera or
 * gallery, and submits the receipt to the server. findTrnum checks the typed number and calls
 * searchTransfer, whose reply reaches onResponse and then showTransferDetails, which builds
 * read-only rows and appends a new send button. That button calls submitTransfer, which posts the
 * registration fields and the collected image files; its reply also lands in onResponse, told
 * apart by the action string. camera and studio launch capture or pick intents, and
 * onActivityResult compresses each result, appends its path to imagePaths and rebinds the grid.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.adapter.GalleryAdapter;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.util.ResponseListener;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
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
 * Registers itself as the listener of every ApiRequestTask it starts, so both the lookup and the
 * submission reply come back through onResponse on this instance.
 */
public class ReceiveMoneyActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Created in onCreate and again in initViews; supplies the login values used for printing and
     * the general flags read when submitting.
     */
    private SessionManager session;
    private TextView waitText;

    private EditText trNumberInput;
    private GridView imageGrid;
    private LinearLayout detailLayout;

    private EditText regNumInput, regTypeInput, regIssueInput, regDateInput, regAddressInput, regByInput;

    private LinearLayout imagesLayout;
    private Button sendButton;

    /**
     * Only appended to in this class and created once in initViews, so images collected for one
     * search remain attached if another transfer is searched in the same activity instance.
     */
    private ArrayList<String> imagePaths;
    /**
     * Tags the gallery pick intent; the camera intent uses the literal 2, and onActivityResult
     * tells the two apart by these codes.
     */
    private int pickRequestCode = 1;
    /**
     * Holds the MediaStore row created before the camera launches; onActivityResult reads the
     * photo back from it, so it must keep its value until the result arrives.
     */
    private Uri cameraImageUri;

    /**
     * Called from onCreate only after the login check passes; until then every view field here is
     * null.
     */
    private void initViews() {
        session = new SessionManager(this);
        imagePaths = new ArrayList<>();

        imagesLayout = (LinearLayout) findViewById(R.id.linimages);
        imageGrid = (GridView) findViewById(R.id.imageslayout);

        waitText = (TextView) findViewById(R.id.txtwait);

        trNumberInput = (EditText) findViewById(R.id.trnum);

        detailLayout = (LinearLayout) findViewById(R.id.lindetail);


        regNumInput = (EditText) findViewById(R.id.regnum);
        regTypeInput = (EditText) findViewById(R.id.regtype);
        regIssueInput = (EditText) findViewById(R.id.regissue);
        regDateInput = (EditText) findViewById(R.id.regdate);
        regAddressInput = (EditText) findViewById(R.id.regaddress);
        regByInput = (EditText) findViewById(R.id.regby);

    }

    /**
     * Builds a new button on each call; searchTransfer and findTrnum remove the current one by
     * reference before a new lookup, so repeated searches do not stack buttons.
     */
    private void addSendButton() {
        sendButton = new Button(this);
        sendButton.setText("تسليم");
        TableLayout.LayoutParams param = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        sendButton.setLayoutParams(param);
        sendButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        sendButton.setTextColor(getResources().getColor(R.color.white));
        // Appended after the views already inside imagesLayout, so it sits below the image grid
        // and is hidden whenever that layout is hidden.
        imagesLayout.addView(sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitTransfer();
            }
        });
    }

    /**
     * Rows are appended in call order, so the order of addDetailRow calls is the order shown on
     * screen.
     */
    private void addDetailRow(String text) {
        TextView txt = new TextView(this);
        txt.setText(text);
        txt.setBackgroundResource(R.drawable.txtlines);
        txt.setPadding(10, 25, 10, 25);
        detailLayout.addView(txt);
    }

    private void submitTransfer() {
        // Re-enabled at the end of onResponse, which blocks a second submission while the request
        // is running.
        sendButton.setEnabled(false);
        final LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("trnum", trNumberInput.getText().toString());

        params.put("regnum", regNumInput.getText().toString());
        params.put("regtype", regTypeInput.getText().toString());
        params.put("regissue", regIssueInput.getText().toString());
        params.put("regdate", regDateInput.getText().toString());
        params.put("regaddress", regAddressInput.getText().toString());
        params.put("regby", regByInput.getText().toString());

        final String[] requestInfo = AppHelper.pairToArray("receivemoney", "POST");
        // Files are built from imagePaths at click time, so only images added before the tap are
        // uploaded.
        final File[] files = AppHelper.listToFiles(imagePaths);

        // When the session flag ispasscode is "1", the upload only starts from the callback after
        // showPasscodePopup. Otherwise it starts immediately. Both paths send the same params, files
        // and request code, so onResponse handles them alike.
        if (session.getGeneral("ispasscode").equals("1")) {
            // Captures the final params, files and requestInfo so the upload can start later from
            // the popup with the same values.
            Callable callback = new Callable() {
                @Override
                public Object call() {
                    ApiRequestTask apiRequestTask = new ApiRequestTask(ReceiveMoneyActivity.this, params, files, null, "receivemoney");
                    apiRequestTask.listener = ReceiveMoneyActivity.this;
                    apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);
                    return null;
                }
            };
            AppHelper.showPasscodePopup(this, params, callback);
        } else {
            ApiRequestTask apiRequestTask = new ApiRequestTask(this, params, files, null, "receivemoney");
            apiRequestTask.listener = ReceiveMoneyActivity.this;
            apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);
        }
    }

    /**
     * Clears the previous result, locks the number field and shows a waiting text; onResponse
     * clears the text and unlocks the field whatever the outcome.
     */
    public void searchTransfer(String trnum) {
        imagesLayout.setVisibility(LinearLayout.GONE);
        detailLayout.removeAllViews();
        imagesLayout.removeView(sendButton);

        trNumberInput.setEnabled(false);
        waitText.setText("انتظر جاري البحث...");
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("trnum", trnum);

        // The endpoint name and method go to the task as executor arguments, while the action
        // string passed to the constructor is what onResponse later matches on.
        String[] requestInfo = AppHelper.pairToArray("getmoneyinfobytrnum", "POST");
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, params, null, null, "getmoneyinfobytrnum");
        apiRequestTask.listener = this;
        apiRequestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);
    }

    /**
     * Shows the success note with only the close and print buttons visible; copy and send are
     * hidden. Print opens the receipt page for trnum in WebActivity.
     */
    public void showNotePopup(String message, final String trnum) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View layoutView = getLayoutInflater().inflate(R.layout.custom_popup_note, null);

        TextView txtnote = (TextView) layoutView.findViewById(R.id.txtnotepopup);
        txtnote.setText(message);

        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(layoutView);
        dialogBuilder.create();

        // show() builds and displays the dialog; its returned instance is the one the close button
        // dismisses.
        final AlertDialog alertDialog = dialogBuilder.show();
        Button btnclose = (Button) layoutView.findViewById(R.id.btnclose);
        btnclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        Button btncopy = (Button) layoutView.findViewById(R.id.btncopy);
        btncopy.setVisibility(Button.GONE);
        Button btnsend = (Button) layoutView.findViewById(R.id.btnsend);
        btnsend.setVisibility(Button.GONE);
        Button btnprint = (Button) layoutView.findViewById(R.id.btnprint);

        btnprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The raw token is not put in the URL: a random 8-character key is prepended and
                // the pair is MD5-hashed, e.g. key "a1b2c3d4" with token T sends md5Hex("a1b2c3d4"
                // + T) together with key=a1b2c3d4.
                String token = session.getLogin("token");
                String key = AppHelper.randomAlphanumeric(8);
                String mixed = AppHelper.md5Hex(key + token);
                String clientid = session.getLogin("client_id");
                String sm = "";
                String url = AppHelper.baseUrl
                        + "app/mexp/print?trnum=" + trnum
                        + "&s=5&t=in"
                        + "&uid=" + clientid
                        + "&token=" + mixed
                        + "&key=" + key
                        + "&sap=" + "1"
                        + "&sm=" + sm;

                // WebActivity receives the built URL and the same sm value as extras.
                Intent intent = new Intent();
                intent.setClass(ReceiveMoneyActivity.this, WebActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("sm", sm);
                startActivity(intent);
            }
        });


    }

    /**
     * Handles both searches ("getmoneyinfobytrnum") and submissions ("receivemoney"), routed by
     * the action string given to ApiRequestTask. Any JSON or parsing exception shows the
     * reading-error toast, and the UI reset after the try still runs, so the input and button
     * never stay disabled.
     */
    @Override
    public void onResponse(String data, String action, String... params) {
        try {
            JSONObject json = new JSONObject(data);
            String resultCode = json.getString("resultCode");
            String resultDesc = json.getString("resultDesc");
            // Only a resultCode of "0" counts as success; any other code shows resultDesc in a
            // dialog titled for the action that failed.
            if (resultCode.equals("0")) {
                if (action.equals("getmoneyinfobytrnum")) {
                    // A reply without rcvprcnt shows the details without the commission row.
                    if (json.opt("rcvprcnt") != null) {
                        // Added before showTransferDetails runs, so the commission row appears
                        // above the transfer number.
                        addDetailRow("عمولة التسليم: " + json.getString("rcvprcnt"));
                    }
                    showTransferDetails(AppHelper.jsonDataToLinkedMaps(json));
                } else if (action.equals("receivemoney")) {
                    // Hiding the button and the image area after success means the same transfer
                    // can only be submitted again after a new search rebuilds them.
                    sendButton.setVisibility(View.GONE);
                    imagesLayout.setVisibility(LinearLayout.GONE);
                    // Stores "1" under isserverreceivemoney in the session's general preferences
                    // after every successful submission.
                    session.putGeneralPref("isserverreceivemoney", "1");
                    showNotePopup("تم تسليم الحوالة بنجاح!", trNumberInput.getText().toString());
                }
            } else {

                if (action.equals("getmoneyinfobytrnum")) {
                    AppHelper.showInfoDialog(this, "ايجاد حوالة", resultDesc);
                } else if (action.equals("receivemoney")) {
                    AppHelper.showInfoDialog(this, "تسليم حوالة", resultDesc);
                }
            }
        } catch (Exception ex) {
            Toast.makeText(this, "خطأ اثناء قراءة البيانات", Toast.LENGTH_SHORT).show();
        }
        // Runs after success, error codes and parse failures alike.
        waitText.setText("");

        trNumberInput.setEnabled(true);
        // A search reply can arrive before any send button exists, so the null check avoids
        // touching a button that was never created.
        if (sendButton != null) {
            sendButton.setEnabled(true);
        }
    }

    /**
     * Uses only the first record of the list; a null or empty list shows the not-found dialog and
     * adds no rows or button.
     */
    public void showTransferDetails(ArrayList<LinkedHashMap<String, Object>> details) {
        if (details != null && details.size() > 0) {
            LinkedHashMap<String, Object> d = details.get(0);

            addDetailRow("رقم الحوالة: " + d.get("tr_number"));
            addDetailRow("مبلغ الحوالة: " + d.get("tr_amount"));
            addDetailRow("عملة الحوالة: " + d.get("currencyname"));
            addDetailRow("اسم المستفيد: " + d.get("tr_reciever_name"));

            // Optional values are skipped when missing, empty or the literal text "null"; e.g. a
            // tr_reciever_mobile of "null" adds no mobile row.
            if (!(d.get("tr_reciever_mobile") == null || d.get("tr_reciever_mobile").equals("") || d.get("tr_reciever_mobile").toString().equals("null"))) {
                addDetailRow("رقم موبايل المستفيد: " + d.get("tr_reciever_mobile"));
            }
            addDetailRow("اسم المرسل: " + d.get("tr_sender_name"));
            if (!(d.get("tr_sender_mobile") == null || d.get("tr_sender_mobile").equals("") || d.get("tr_sender_mobile").toString().equals("null"))) {
                addDetailRow("رقم موبايل المرسل: " + d.get("tr_sender_mobile"));
            }
            addDetailRow("المدينة: " + d.get("cityname"));
            if (!(d.get("placename") == null || d.get("placename").equals("") || d.get("placename").toString().equals("null"))) {
                addDetailRow("المنطقة: " + d.get("placename"));
            }
            addDetailRow("الوكيل المرسل: " + d.get("fromclientname"));
            if (!(d.get("toclientname") == null || d.get("toclientname").equals("") || d.get("toclientname").toString().equals("null"))) {
                addDetailRow("الوكيل المسلم: " + d.get("toclientname"));
            }
            addDetailRow("تأريخ الارسال: " + d.get("tr_date_created"));
            // This check covers only null and "null", so an empty tr_date_get still adds a
            // delivery-date row with no value.
            if (!(d.get("tr_date_get") == null || d.get("tr_date_get").toString().equals("null"))) {
                addDetailRow("تأريخ التسليم: " + d.get("tr_date_get"));
            }
            // The send button is added for every found transfer, but when tr_isGet is "1" the
            // whole image area, button included, is hidden straight away.
            addSendButton();
            imagesLayout.setVisibility(LinearLayout.VISIBLE);
            if ((d.get("tr_isGet").equals("1"))) {
                imagesLayout.setVisibility(LinearLayout.GONE);
            }
        } else {
            AppHelper.showInfoDialog(this, "تسليم الحوالات", "رقم الحوالة غير موجود");
        }
    }


    /**
     * When the camera permission is missing, it explains, requests it and returns; this class does
     * not override onRequestPermissionsResult, so the user must tap again after granting.
     */
    public void camera(View view) {
        List<String> pemissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pemissions.add(Manifest.permission.CAMERA);
            AppHelper.showInfoDialog(this, "اذونات", "هذه الميزة تتطلب اذن لاستخدام الكامير\u066b لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون");
        }
        if (!pemissions.isEmpty()) {
            String[] arr = new String[pemissions.size()];
            arr = pemissions.toArray(arr);
            ActivityCompat.requestPermissions(this, arr, 1);
            return;
        }
        // An empty MediaStore image row is inserted first and passed as EXTRA_OUTPUT, so the
        // camera app writes the full photo to that URI instead of returning a thumbnail.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
        values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
        cameraImageUri = getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
        int cameraRequest = 2;
        startActivityForResult(intent, cameraRequest);
    }

    /**
     * Clears the previous result, then accepts numbers of at least four characters: "123" shows
     * the too-short dialog, while "1234" starts searchTransfer.
     */
    public void findTrnum(View view) {
        imagesLayout.setVisibility(LinearLayout.GONE);
        detailLayout.removeAllViews();
        imagesLayout.removeView(sendButton);

        String trnum = trNumberInput.getText().toString();
        if (!trnum.equals("") && (trnum.length() >= 4)) {
            searchTransfer(trnum);
        } else {
            AppHelper.showInfoDialog(this, "", "رقم الحوالة قصير جداً");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pick and capture results are ignored, leaving imagePaths unchanged.
        if (resultCode == RESULT_OK) {

            //////Studio
            if (requestCode == pickRequestCode) {
                // Resolves the picked URI to a file path through the DATA column, and stores the
                // path that compressImage returns rather than the picked file's own path.
                Uri selectedImageUri = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                Cursor cursor = this.getContentResolver().query(selectedImageUri, filePathColumn, null, null, null);
                if (cursor == null || cursor.getCount() < 1) {
                    return; // no cursor or no record
                }
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) // no column index
                    return;
                String realPath = AppHelper.compressImage(cursor.getString(columnIndex));
                cursor.close();
                imagePaths.add(realPath);
                // The adapter is rebuilt over the whole list each time, so the grid always shows
                // every collected image.
                GalleryAdapter adapter = new GalleryAdapter(this, imagePaths);
                imageGrid.setAdapter(adapter);
                AppHelper.setGridViewHeight(imageGrid, 3);
            }
            String imagePath = "";
            //////Camera
            if (requestCode == 2) {
                try {
                    // The loaded bitmap is not kept; if this call or the path lookup throws, the
                    // error is ignored and imagePath keeps its empty value when passed to
                    // compressImage.
                    MediaStore.Images
                            .Media.getBitmap(this.getContentResolver(), cameraImageUri);
                    imagePath = AppHelper.getPathFromUri(cameraImageUri, this);
                } catch (Throwable e) {

                }

                String realPath = AppHelper.compressImage(imagePath);
                imagePaths.add(realPath);
                GalleryAdapter adapter = new GalleryAdapter(this, imagePaths);
                imageGrid.setAdapter(adapter);
                AppHelper.setGridViewHeight(imageGrid, 3);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Closes the screen after the default back handling.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receive_money);
        session = new SessionManager(this);
        // If the user is not logged in, onCreate returns before the action bar and views are set
        // up.
        if (!session.ensureLoggedIn()) {
            return;
        }
        AppHelper.setupActionBarWithButtons(this, "تسليم الحوالات", "");
        initViews();
    }

    /**
     * Follows the same permission pattern as camera with the storage permission, then opens the
     * gallery picker tagged with pickRequestCode.
     */
    public void studio(View view) {
        List<String> pemissions = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            pemissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            AppHelper.showInfoDialog(this, "اذونات", "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة\u066b يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة");
        }
        if (!pemissions.isEmpty()) {
            String[] arr = new String[pemissions.size()];
            arr = pemissions.toArray(arr);
            ActivityCompat.requestPermissions(this, arr, 1);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, pickRequestCode);
    }
}
