/*
 * Lists paid products in a table, or the client's purchases when a "clnt" extra is given, and can
 * send a snapshot of the screen to the system print service. fetchProducts posts the search text,
 * client id and lastId cursor, and the reply reaches onResponse and then showTable. showTable
 * appends rows, moves the cursor to the last row's id and records the page size in itemCount.
 * onScroll asks for the next page when the bottom is reached and the last page looked full. print
 * draws the main layout into a bitmap, writes it as a single-page PDF in the cache directory, and
 * passes that file to FilePrintAdapter.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MyPaidProductsActivity extends AppCompatActivity implements ResponseListener, ScrollListener {

    public ArrayList<HashMap<String, String>> paidProducts;

    private EditText searchEdit;
    private pl.droidsonroids.gif.GifImageView loadingView;
    private ScrollViewExt scrollView;
    private TableLayout productTable;

    private String requestCursor = "0";
    public String lastId = "0";
    /**
     * lastIdValue holds the same cursor as an int, parsed from each row's id.
     */
    public int lastIdValue = 0;
    /**
     * The size of the last page shown; onScroll reads it to decide whether more may follow, and
     * clears it while a request is pending.
     */
    private int itemCount = 0;

    private String[] lastArgs;
    private String clientId = "", pageTitle = "مبيعاتي";

    /**
     * The bitmap matches the view's current size, so the view must be laid out already; a zero
     * width or height makes Bitmap.createBitmap throw. The background, or white when there is
     * none, is drawn first so transparent areas do not print as black.
     */
    public static Bitmap captureView(View v) {
        Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        Drawable drawable = v.getBackground();
        if (drawable != null) {
            drawable.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        v.draw(canvas);
        return bmp;
    }

    private void printBitmap(Bitmap bmp) {
        // PdfDocument needs API 19. On older versions the user only sees a toast.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)// if it is Android SDK >
            // 19, then use pdf file
        {
            PdfDocument document = new PdfDocument();

            // One page the size of the bitmap, so each pixel maps to one PDF point and the whole
            // capture fits on a single page.
            PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(
                    bmp.getWidth(), bmp.getHeight(), 1).create();

            PdfDocument.Page page = document.startPage(pageInfo);

            Canvas canvas = page.getCanvas();

            Paint paint = new Paint();
            paint.setColor(Color.parseColor("#ffffff"));
            canvas.drawPaint(paint);

            bmp = Bitmap.createScaledBitmap(bmp, bmp.getWidth(), bmp.getHeight(), true);

            paint.setColor(Color.BLUE);
            canvas.drawBitmap(bmp, 0, 0, null);
            document.finishPage(page);

            // The timestamp in the file name keeps each export in its own file, so a new export
            // does not overwrite the previous one.
            String targetPdf = getCacheDir() + "/invo_no_" + String.valueOf(System.currentTimeMillis()) + ".pdf";
            File filePath = new File(targetPdf);
            try (FileOutputStream out = new FileOutputStream(filePath)) {
                document.writeTo(out);
            } catch (IOException e) {
                e.printStackTrace();

                Toast.makeText(MyPaidProductsActivity.this, "Something wrong: " + e.toString(), Toast.LENGTH_LONG).show();
            }

            // close the document
            document.close();

            PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);

            FilePrintAdapter printAdapter = new FilePrintAdapter(MyPaidProductsActivity.this, targetPdf);

            String jobName = getString(R.string.app_name) + " تصدير";

            //Start a print job, passing in a PrintDocumentAdapter implementation
            //to handle the generation of a print document
            if (printManager != null) {
                printManager.print(jobName, printAdapter, null);
            }
        } else {
            Toast.makeText(this, "الاصدار للجهاز الخاص بك لا يدعم هذه الميزة", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A header cell gets a second background resource that replaces the bordered one set above;
     * other styling is the same.
     */
    public TextView createCell(String str, boolean isHeader) {
        TextView txt = new TextView(this);
        txt.setText(str);
        txt.setGravity(Gravity.CENTER);
        txt.setBackgroundResource(R.drawable.pr_border_row_table);
        txt.setPadding(10, 4, 10, 4);

        txt.setTextColor(Color.parseColor("#000000"));

        if (isHeader) {
            txt.setBackgroundResource(R.drawable.pr_border_row_table_bk);
        }

        return txt;
    }

    public void initViews() {
        productTable = (TableLayout) findViewById(R.id.table);
        searchEdit = (EditText) findViewById(R.id.search);
        scrollView = (ScrollViewExt) findViewById(R.id.scroll);
        scrollView.setScrollViewListener(this);
    }

    @Override
    public void onScroll(ScrollViewExt scrollView, int x, int y, int oldX, int oldY) {
        // We take the last son in the scrollview
        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
        // The distance from the bottom of the visible area to the bottom of the content. Example:
        // a child bottom of 2000, a height of 800 and scrollY of 1200 give 0, which means the
        // bottom is reached.
        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

        // if diff is zero, then the bottom has been reached
        if (diff == 0) {
            // Loads more only when the last page had at least 50 rows, which is treated as meaning
            // more may follow. itemCount is cleared until that page arrives, so further scroll
            // events at the bottom do not ask for the same page again.
            if (itemCount >= 50) {
                itemCount = 0;
                fetchProducts();
            }
        }
    }

    @Override
    public void onResponse(String response, String action, String... args) {
        lastArgs = args;

        JSONObject json;
        String resultCode = "", resultDesc = "";
        try {
            json = new JSONObject(response);
            resultCode = json.getString("resultCode");
            resultDesc = json.getString("resultDesc");

            if (resultCode.equals("0")) {
                if (action.equals("getpaidproducts")) {
                    paidProducts = AppHelper.jsonDataToHashMaps(json);
                    showTable();
                }
            }
        } catch (Exception e) {
            resultCode = "";
            resultDesc = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        if (!resultCode.equals("0")) {
            AppHelper.showConfirmPopup(MyPaidProductsActivity.this, resultDesc, null, null, 1);
        }

        AppHelper.removeLoader(MyPaidProductsActivity.this, loadingView);
    }

    /**
     * Rows are always appended and a header row is added on each call. Loading a second page
     * therefore adds another header; a new search clears the table first. An empty reply
     * changes nothing, including itemCount.
     */
    public void showTable() {
        if (paidProducts != null && paidProducts.size() > 0) {
            itemCount = paidProducts.size();

            TableRow.LayoutParams rowParam =
                    new TableRow.LayoutParams(
                            TableRow.LayoutParams.MATCH_PARENT,
                            TableRow.LayoutParams.WRAP_CONTENT);

            TableRow headerRow = new TableRow(this);
            headerRow.setLayoutParams(rowParam);

            headerRow.addView(createCell("المنتج", true));
            headerRow.addView(createCell("السعر", true));
            headerRow.addView(createCell("الكمية", true));
            headerRow.addView(createCell("الاجمالي", true));

            productTable.addView(headerRow);

            for (int i = 0; i < paidProducts.size(); i++) {
                HashMap<String, String> cell = paidProducts.get(i);

                TableRow row = new TableRow(this);
                row.setLayoutParams(rowParam);

                row.addView(createCell(cell.get("product_name"), false));
                row.addView(createCell(cell.get("price"), false));
                row.addView(createCell(cell.get("qty"), false));
                row.addView(createCell(cell.get("sumitem"), false));

                productTable.addView(row);

                // Overwritten for each row, so after the loop both cursor fields hold the id of
                // the last row shown, which the next fetchProducts sends as "lastid". A
                // non-numeric id makes parseInt throw here.
                lastId = cell.get("id");
                lastIdValue = Integer.parseInt(cell.get("id"));
            }
        }
    }

    public void fetchProducts() {
        loadingView = AppHelper.showLoaderOverlay(MyPaidProductsActivity.this);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", "1");
        params.put("lastid", lastId);
        params.put("txtsearch", searchEdit.getText().toString());
        // clientId stays "" unless the activity was started with a "clnt" extra.
        params.put("clnt", clientId);

        requestCursor = "0";
        final String[] urls = AppHelper.pairToArray("getpaidproducts", "POST");
        final ApiRequestTask apiRequestTask = new ApiRequestTask(MyPaidProductsActivity.this,
                params, null, null, "getpaidproducts");
        apiRequestTask.listener = this;
        apiRequestTask.execute(urls);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_paid_products);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        // A "clnt" extra switches the screen to that client's purchases with a different title;
        // without it the user's own sales are listed.
        if (extras != null) {
            if (extras.get("clnt") != null) {
                clientId = extras.getString("clnt");
                pageTitle = "مشترياتي";
            }
        }

        // initViews must come before fetchProducts, which reads searchEdit and relies on the
        // scroll listener being set up for paging.
        initViews();

        AppHelper.setupActionBarWithButtons(MyPaidProductsActivity.this,
                pageTitle, "currmypaidproducts");

        fetchProducts();
    }

    public void print(View view) {
        // Only the content under relmain at its current size is printed, which is the part of the
        // table that is laid out, not the rows still waiting to load.
        View content = getWindow().findViewById(R.id.relmain);

        printBitmap(captureView(content));
    }

    /**
     * Resets the cursor to the first page and empties the table for the results.
     */
    public void search(View view) {
        lastId = "0";
        lastIdValue = 0;
        productTable.removeAllViews();

        fetchProducts();
    }
}
