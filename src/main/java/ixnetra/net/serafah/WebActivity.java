/*
 * Shows the page whose address comes in the "url" intent extra, in a WebView with JavaScript
 * turned off, and keeps link navigation inside the view. An "sm" extra equal to "1" skips the
 * wide-viewport and zoom setup. The pdf and print button handlers both pass the loaded page to the
 * system print service, where the user can print it or save it as a PDF.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.AppHelper;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebActivity extends AppCompatActivity {

    private WebView webView;
    private TextView pdfTextView;
    /**
     * These empty defaults are used when the intent has no extras or lacks the key, so loadUrl and
     * equals get a string.
     */
    private String pageUrl = "";
    private String simpleMode = "";

    private void printPage(WebView pageWeb) {
        // getSystemService may return null, which is why print is called only after the check
        // below.
        PrintManager printManager = (PrintManager) this.getSystemService(Context.PRINT_SERVICE);

        PrintDocumentAdapter printAdapter = pageWeb.createPrintDocumentAdapter();

        // The print job is named after the app, followed by an export label.
        String jobName = getString(R.string.app_name) + " " + "تصدير";
        if (printManager != null) {
            printManager.print(jobName, printAdapter, null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        AppHelper.setupActionBarWithButtons(this, "الطباعة والتصدير", "");
        // read page url and simple-mode flag
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.get("url") != null) {
            pageUrl = extras.getString("url");
        }

        if (extras != null && extras.get("sm") != null) {
            simpleMode = extras.getString("sm");
        }

        //--init vars--
        webView = findViewById(R.id.webView);
        pdfTextView = findViewById(R.id.txtpdf);

        //--Disabling JavaScript Execution
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(false);

        webView.canGoBack();

        //--Prevent to open page on browser
        WebViewClient webViewClient = new WebViewClient() {
            // Loading the link in this same view and returning true keeps navigation inside the
            // app instead of handing the link to a browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            public void onPageFinished(WebView view, String url) {
            }

            public void onLoadResource(WebView view, String url) {
            }
        };
        webView.setWebViewClient(webViewClient);

        //-- normal mode or desktop mode
        if (!simpleMode.equals("1")) {
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);

            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(false);
        }
        webView.loadUrl(this.pageUrl);
    }

    public void pdf(View view) {
        // Printing runs only on API levels above KITKAT; on older devices the button does nothing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            printPage(webView);
        }
    }

    public void print(View view) {
        // pdf ignores its View argument, so passing null is enough to reuse the same print path.
        pdf(null);
    }

}
