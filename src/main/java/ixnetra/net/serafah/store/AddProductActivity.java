/*
 * Lets the user create a product, or edit one when a product id arrives in the launch intent. The
 * user fills a form, attaches images from the camera or gallery, and the product is posted with
 * ApiRequestTask. onCreate calls initViews before it reads the intent extras, because loading and
 * the form both need the views bound. Every server request names an action, and the single
 * onResponse callback branches on it: loading fills the form through fillProductForm, deleting
 * removes the matching image block, and adding clears or keeps the form. Picked and captured
 * images are compressed, collected in imagePaths and shown in the grid until submit sends them as
 * files.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.AesCipher;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;
import ixnetra.net.serafah.imageloader.ImageLoader;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

public class AddProductActivity extends AppCompatActivity implements ResponseListener {
    private SessionManager session;
    private EditText nameField, priceField, qtyField, statusField, descriptionField;
    private GridView imagesGrid;
    private Button submitButton, galleryButton, cameraButton;
    /**
     * Content URI that camera() inserts for the capture to write into; onActivityResult reads it
     * back under request code 1888, so it must hold its value between those two calls.
     */
    public Uri imageUri;
    private Typeface iconFont;
    private String defaultStatus = "0";
    private ArrayList<String> imagePaths;
    private AesCipher requestEncoder;
    private GifImageView loadingView;
    private ImageLoader imageLoader;
    private LinearLayout imagesLayout;
    /**
     * Does nothing on click; initViews gives it to selectImagesButton, so taps on that button have
     * no effect.
     */
    private View.OnClickListener emptyClickListener = new View.OnClickListener() {
        public void onClick(View view) {
            return;
        }
    };

    public LinearLayout photoRegLayout;
    public Button selectImagesButton;
    /**
     * Request code whose result carries a "data" string extra of image paths separated by "|";
     * each path is compressed and added to imagePaths.
     */
    private final int multiPickRequestCode = 1520;
    /**
     * Request code used by studio() for a single gallery pick; the result's data URI is resolved
     * to a file path.
     */
    private final int pickRequestCode = 2630;
    private String categoryPath = "";
    private String categoryId = "";
    /**
     * Empty for a new product and set from the "pid" extra when editing. submit always sends it,
     * and onResponse treats any value other than "" or "0" as an edit.
     */
    private String productId = "";
    private String note = "";
    private String[] responseExtras;
    private TextView categoryNameView;
    /**
     * Rows parsed from the getproductinfo reply; fillProductForm reads only the first row.
     */
    private ArrayList<HashMap<String, String>> productInfoList;

    /**
     * Resolves a content URI to a file path by querying it and reading the MediaStore DATA column
     * of the first row; onActivityResult uses it for the camera capture.
     */
    public String getPathFromUri(Uri contentUri) {
        String res = null;
        Cursor cursor = this.getContentResolver().query(contentUri, null, null, null, null);
        cursor.moveToFirst();
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        res = cursor.getString(column_index);
        cursor.close();
        return res;
    }

    /**
     * Starts the fetch of the product named by productId. The reply reaches onResponse with action
     * "getproductinfo", which fills the form, and the overlay shown here is removed at the end of
     * onResponse.
     */
    public void loadProductInfo() {
        loadingView = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> postData = new LinkedHashMap<>();
        postData.put("isserver", "1");
        postData.put("productid", productId);
        String[] Task_Pair = AppHelper.pairToArray("getproductinfo", "POST");
        // The last argument is the action name that onResponse compares against, and the listener
        // is set before execute so the reply comes back to this activity.
        ApiRequestTask apiReq = new ApiRequestTask(this, postData, null, null, "getproductinfo");
        apiReq.listener = this;
        apiReq.execute(Task_Pair);
    }


    @Override
    public void onResponse(String resp, String action, String... params) {
        String code = "";
        String msg = "";
        responseExtras = params;
        try {
            // The reply must be JSON with resultCode and resultDesc; bad JSON or a missing key
            // throws into the catch below. A resultCode of "0" means success.
            JSONObject jsonObj = new JSONObject(resp);
            code = jsonObj.getString("resultCode");
            msg = jsonObj.getString("resultDesc");
            if (code.equals("0")) {
                if (action.equals("addproduct")) {
                    // When editing (productId neither empty nor "0") the form stays filled; for a
                    // new product it is cleared for the next entry. In both cases the server
                    // message is shown.
                    if (!productId.equals("") && !productId.equals("0")) {

                    } else {
                        clearForm();
                    }
                    AppHelper.showConfirmPopup(this, msg, null, null, 1);
                } else if (action.equals("getproductinfo")) {
                    productInfoList = AppHelper.jsonDataToHashMaps(jsonObj);
                    fillProductForm();
                } else if (action.equals("deleteimg")) {
                    // The server echoes the lintag sent with the delete request; it equals the tag
                    // set on one image block in fillProductForm, and that block is hidden and
                    // removed.
                    String lintag = jsonObj.getString("lintag");
                    int childCount = imagesLayout.getChildCount();
                    for (int j = 0; j < childCount; j++) {
                        View v = imagesLayout.getChildAt(j);
                        if (v != null && v.getTag() != null) {
                            if (v.getTag().toString().equals(lintag)) {
                                v.setVisibility(View.GONE);
                                imagesLayout.removeView(v);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            code = "";
            msg = "خطأ اثناء قراءة البيانات";
            ex.printStackTrace();
        }
        // Any failure ends up here: a non-"0" resultCode, or an exception, which empties code
        // and replaces msg with the read-error text.
        if (!code.equals("0")) {
            AppHelper.showConfirmPopup(this, msg, null, null, 1);
        }
        // Runs after every reply, success or not, so the button disabled in submit and the overlay
        // shown by each request are always reset.
        submitButton.setEnabled(true);
        AppHelper.removeLoader(AddProductActivity.this, loadingView);

    }


    /**
     * Binds the views and creates the helpers; it must run after setContentView and before any
     * other method touches these fields, which is the order onCreate uses.
     */
    public void initViews() {
        requestEncoder = new AesCipher();
        session = new SessionManager(this);
        // Icon font applied to the trash buttons built in fillProductForm.
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        imageLoader = new ImageLoader(this);
        imagesLayout = (LinearLayout)findViewById(R.id.linimgs);
        categoryNameView = (TextView) findViewById(R.id.catname);
        nameField = (EditText) findViewById(R.id.name);
        priceField = (EditText) findViewById(R.id.price);
        qtyField = (EditText) findViewById(R.id.qty);
        statusField = (EditText) findViewById(R.id.status);
        descriptionField = (EditText) findViewById(R.id.description);
        submitButton = (Button) findViewById(R.id.btnsbmit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                submit();
            }
        });
        selectImagesButton = (Button) findViewById(R.id.btnselectimagesop);
        photoRegLayout = (LinearLayout) findViewById(R.id.photo_reg);
        imagesGrid = (GridView) findViewById(R.id.grddisplayimgsop);
        selectImagesButton.setOnClickListener(emptyClickListener);
        // Starts empty, gains compressed paths from onActivityResult and is emptied by clearForm.
        imagePaths = new ArrayList<>();
        galleryButton = (Button) findViewById(R.id.btnopengallery);
        cameraButton = (Button) findViewById(R.id.btncamera);
    }

    /**
     * Resets the form after a successful add: the text fields, the collected image paths, the
     * server image blocks, and the grid, which shows nothing once its adapter is null.
     */
    public void clearForm() {
        nameField.setText("");
        priceField.setText("");
        qtyField.setText("");
        statusField.setText("");
        descriptionField.setText("");
        imagePaths.clear();
        imagesLayout.removeAllViews();
        imagesGrid.setAdapter(null);
    }


    //open camera
    public void camera(View view) {

        // Collects the permissions still missing. Without the camera permission it shows an
        // explanation dialog and requests the permission, and the camera does not start in this
        // call.
        List<String> permList = new ArrayList<>();
        int camperm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
        if (camperm != PackageManager.PERMISSION_GRANTED) {
            permList.add(android.Manifest.permission.CAMERA);
            String[] dialogTexts = { "اذونات", "هذه الميزة تتطلب اذن لاستخدام الكامير٫ لذالك يجب منح التطبيق صلاحية استخدام الكاميرا لالتقاط صور البطاقة الشخصية للزبون" };
            AppHelper.showInfoDialog(this, dialogTexts[0], dialogTexts[1]);
        }

        if (!permList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permList.toArray(new String[permList.size()]), 1);
        } else {

            // Inserts an empty MediaStore image entry first so the camera app writes the photo to
            // imageUri; onActivityResult then reads that same URI under request code 1888.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "صورة جديدة");
            values.put(MediaStore.Images.Media.DESCRIPTION, "من الكاميرا");
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, 1888);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);
        initViews();
        // Extras: "fullpathcat" is the category label, "catid" the category id, and "pid" puts the
        // screen into edit mode.
        Bundle extras = getIntent().getExtras();
        AppHelper.setupActionBarWithButtons(this, "اضافة منتج", "");
        if (extras != null) {
            if (extras.get("fullpathcat") != null) {
                categoryPath = extras.getString("fullpathcat");
                categoryNameView.setText(categoryPath);
            }
            if (extras.get("catid") != null) {
                categoryId = extras.getString("catid");
            }

            // With a product id, the product is loaded and the button and title are relabelled;
            // this second setupActionBarWithButtons call replaces the title set above.
            if (extras.get("pid") != null) {
                productId = extras.getString("pid");
                loadProductInfo();
                submitButton.setText("حفظ");
                AppHelper.setupActionBarWithButtons(this, "تحديث", "");
            }
        }
    }

    /**
     * Copies the first fetched row into the fields and the category values, then builds one block
     * for each accepted entry in the comma-separated path_img value.
     */
    public void fillProductForm() {
        if (productInfoList != null && productInfoList.size() > 0) {
            HashMap<String, String> row = productInfoList.get(0);
            nameField.setText(row.get("product_name"));
            priceField.setText(row.get("price"));
            qtyField.setText(row.get("qty"));
            statusField.setText(row.get("isactive"));
            descriptionField.setText(row.get("description"));
            categoryPath = row.get("group_name");
            categoryId = row.get("cat_id");
            String[] images = row.get("path_img").split(",");
            LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imgParams.setMargins(10, 10, 10, 10);

            LinearLayout.LayoutParams linLp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            final String id = row.get("id");

            int len = images.length;
            for (int i = 0; i < len; i++) {
                final String path = images[i];
                // Entries that AppHelper.isDigitsOnly rejects get no block.
                if (AppHelper.isDigitsOnly(path)) {
                    ImageView img = new ImageView(this);
                    img.setLayoutParams(imgParams);
                    // Each block is a vertical LinearLayout with the trash icon above the image.
                    img.setPadding(10, 10, 101, 10);
                    LinearLayout lin = new LinearLayout(this);
                    lin.setOrientation(LinearLayout.VERTICAL);
                    lin.setLayoutParams(linLp);
                    TextView icoBtn = new TextView(this);
                    icoBtn.setTextSize(30);
                    icoBtn.setText(AppHelper.getStringResource(this, "fa_trash"));
                    icoBtn.setTypeface(iconFont);
                    lin.addView(icoBtn);
                    // The tag is AppHelper.md5Hex of "lin#" + product id + "#" + image entry, so
                    // product 5 with image 12 hashes "lin#5#12". It is sent with the delete
                    // request and matched against the reply in onResponse.
                    final String lintag = AppHelper.md5Hex("lin#" + row.get("id") + "#" + path);
                    lin.setTag(lintag);
                    // Tapping the trash icon posts a deleteimage request for this image; the reply
                    // comes back under the action "deleteimg", which onResponse uses to find the
                    // block.
                    icoBtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            loadingView = AppHelper.showLoaderOverlay(AddProductActivity.this);
                            LinkedHashMap<String, String> postData = new LinkedHashMap<>();
                            postData.put("isserver", "1");
                            postData.put("productid", id);
                            postData.put("path", path);
                            postData.put("lintag", lintag);
                            String[] Task_Pair = AppHelper.pairToArray("deleteimage", "POST");
                            ApiRequestTask apiReq = new ApiRequestTask(AddProductActivity.this, postData, null, null, "deleteimg");
                            apiReq.listener = AddProductActivity.this;
                            apiReq.execute(Task_Pair);
                        }
                    });
                    lin.addView(img);
                    imagesLayout.addView(lin);
                    // Builds a command joined with "&&&" that holds the client id, image entry,
                    // device id, version code and API key. It is encrypted with AesCipher and
                    // passed as the text query parameter of the image URL.
                    String cmd = "method=displayimage&&&client_id=" + session.getLogin("client_id") + "&&&id=" + path + "&&&app=android&&&&&&device_number=" + session.getAndroidId() + "&&&version_number=" + AppHelper.getVersionCode(this) + "&&&key=" + AppHelper.apiKey;
                    String enc_cmd = requestEncoder.encrypt(cmd);
                    imageLoader.displayImage(AppHelper.baseUrl + "App/action?text=" + enc_cmd, img);
                }
            }

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored. Each request code below adds compressed paths
        // to imagePaths and rebuilds the grid adapter from the whole list.
        if (resultCode == RESULT_OK) {
            if (requestCode == multiPickRequestCode) {
                String upath = data.getStringExtra("data");
                String[] paths = upath.split("\\|");
                int plen = paths.length;
                for (int i = 0; i < plen; i++) {
                    upath = paths[i];
                    upath = AppHelper.compressImage(upath);
                    imagePaths.add(upath);
                }
                GalleryAdapter galleryAdapter = new GalleryAdapter(this, imagePaths);
                imagesGrid.setAdapter(galleryAdapter);
                AppHelper.setGridViewHeight(imagesGrid, 3);

            }

            // Camera result: the photo is at imageUri, which camera() set, and not in the returned
            // intent.
            if (requestCode == 1888) {
                String path = "";
                try {
                    MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    path = getPathFromUri(imageUri);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                path = AppHelper.compressImage(path);
                imagePaths.add(path);
                GalleryAdapter galleryAdapter = new GalleryAdapter(this, imagePaths);
                imagesGrid.setAdapter(galleryAdapter);
                AppHelper.setGridViewHeight(imagesGrid, 3);
            }
            if (requestCode == pickRequestCode) {
                Uri uri = data.getData();
                String filePath = "";
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                // Get the cursor
                Cursor cursor = this.getContentResolver().query(uri, filePathColumn, null, null, null);
                // Move to first row
                if (cursor != null && cursor.getCount() >= 1) {
                    cursor.moveToFirst();
                } else {
                    if (cursor != null) cursor.close();
                    return;
                }
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                if (columnIndex < 0) { // no column index
                    cursor.close();
                    return;
                }
                filePath = cursor.getString(columnIndex);
                cursor.close();
                filePath = AppHelper.compressImage(filePath);
                imagePaths.add(filePath);
                GalleryAdapter galleryAdapter = new GalleryAdapter(this, imagePaths);
                imagesGrid.setAdapter(galleryAdapter);
                AppHelper.setGridViewHeight(imagesGrid, 3);
            }

        }
    }

    /**
     * Gallery counterpart of camera(): without the write-storage permission it explains and
     * requests it, and otherwise it opens the image picker under pickRequestCode.
     */
    public void studio(View view) {

        List<String> permList = new ArrayList<>();
        int writePerm = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePerm != PackageManager.PERMISSION_GRANTED) {
            permList.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            String[] dialogTexts = { "اذونات", "هذه الميزات تتطلب اذن لاستخدام ذاكرة الهاتف للقراءة والكتابة٫ يتم استخدام ذاكرة الهاتف لقراء صور البطايق الشخصية للزبون التي تختارها للتحميل، وكذالك يتم تخزين صور البطايق الشخصية المعالجة للزبون التي تختارها من الذاكرة" };
            AppHelper.showInfoDialog(this, dialogTexts[0], dialogTexts[1]);
        }

        if (!permList.isEmpty()) {
            ActivityCompat.requestPermissions(this, permList.toArray(new String[permList.size()]), 1);

        } else {

            Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(pickPhoto, pickRequestCode);
        }
    }


    /**
     * Validates the form in order and shows only the first failure. On success it disables the
     * button and posts all fields, with the images as files.
     */
    public void submit() {
        String pname = nameField.getText().toString();
        String pprice = priceField.getText().toString();
        String pqty = qtyField.getText().toString();
        String pdesc = descriptionField.getText().toString();
        String psts = statusField.getText().toString();
        String msg = "";
        boolean err = false;
        // The name needs at least 10 characters: "Blue shirt" (10) passes and "Shirt" (5) fails.
        // The description check below needs 20.
        if (pname.equals("") || pname.length() < 10) {
            err = true;
            msg = "اسم المنتج قصير جدا";
        }
        else if (pprice.equals("") || !AppHelper.isParsableDouble(pprice)) {
            err = true;
            msg = "يجب كتابة سعر المنتج";
        }
        else if (!AppHelper.isParsableDouble(pqty)) {
            err = true;
            msg = "يجب كتابة الكمية للمنتج";
        }
        else if (pdesc.equals("") || pdesc.length() < 20) {
            err = true;
            msg = "وصف المنتج قصير جدا";
        }
        else if (!psts.equals("0") && !psts.equals("1")) {
            err = true;
            msg = "حالة المنتج يجب ان تكون قيمة (0,1)";
        }
        else if (imagePaths.size() <= 0) {
            err = true;
            msg = "يجب تحميل صورة للمنتج";
        }
        else if (categoryId.equals("")) {
            err = true;
            msg = "يجب اختيار التصنيف";
        }
        if (err) {
            AppHelper.showConfirmPopup(this, msg, null, null, 1);
        } else {
            // Stays disabled until onResponse runs, which stops a second submit while the request
            // is in flight.
            submitButton.setEnabled(false);
            File[] images = AppHelper.listToFiles(imagePaths);

            loadingView = AppHelper.showLoaderOverlay(this);

            LinkedHashMap<String, String> postData = new LinkedHashMap<>();
            postData.put("isserver", "1");
            postData.put("name", pname);
            postData.put("price", pprice);
            postData.put("qty", pqty);
            postData.put("status", psts);
            postData.put("desc", pdesc);
            postData.put("catid", categoryId);
            // Sent empty for a new product and with the loaded id when editing.
            postData.put("productid", productId);

            String[] Task_Pair = AppHelper.pairToArray("addproduct", "POST");
            ApiRequestTask apiReq = new ApiRequestTask(AddProductActivity.this, postData, images, null, "addproduct");
            apiReq.listener = AddProductActivity.this;
            apiReq.execute(Task_Pair);
        }
    }


}
