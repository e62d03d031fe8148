/*
 * Shows one product passed in the intent as a map of string fields, and lets the user add it to
 * the cart, mark it as a favourite and vote for its trader. onCreate must call initViews before
 * bindProduct, which fills the views, loads each image through an encrypted request URL and sets
 * the favourite colour and state. cart, fav and the vote dialog each post a command through
 * ApiRequestTask with this activity as listener, and onResponse branches on the command name.
 * favState, favButton, voteResultView and loadingDialog are shared between these senders and
 * onResponse.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.imageloader.ImageLoader;
import ixnetra.net.serafah.util.AesCipher;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class DetailActivity extends AppCompatActivity implements ResponseListener {

    /**
     * Product fields from the "map" extra. Null when that extra is absent, in which case
     * bindProduct never runs.
     */
    private HashMap<String, String> product;
    /**
     * Id sent with cart and favourite requests. It comes from the separate "id" extra, not from
     * the product map.
     */
    private String productId = "";
    private LinearLayout imagesLayout;
    private ImageLoader imageLoader;
    private AesCipher requestEncoder;
    private TextView favButton;
    private TextView cartButton;

    private SessionManager session;
    private TextView nameView;
    private TextView priceView;
    private TextView descriptionView;
    private TextView dateView;
    private TextView traderView;
    private TextView qtyView;
    private TextView voteView;
    private Typeface iconFont;
    private pl.droidsonroids.gif.GifImageView loadingDialog;
    /**
     * Holds "done" or "undone". It is sent as the fav parameter and flipped in onResponse after a
     * successful addtofav reply.
     */
    private String favState = "";
    private TextView voteResultView;
    /**
     * Kept as a field so the cancel button's listener can dismiss the dialog that was shown.
     */
    private AlertDialog voteDialog;


    /**
     * Must run after setContentView, because every lookup uses the inflated layout. It must also
     * run before bindProduct, which uses the session, requestEncoder and imageLoader created here.
     */
    public void initViews() {

        requestEncoder = new AesCipher();
        session = new SessionManager(this);
        iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        nameView = (TextView) findViewById(R.id.name);
        imagesLayout = (LinearLayout) findViewById(R.id.linimgs);
        imageLoader = new ImageLoader(this);
        dateView = (TextView) findViewById(R.id.date);
        traderView = (TextView) findViewById(R.id.trader);
        priceView = (TextView) findViewById(R.id.price);
        voteView = (TextView) findViewById(R.id.vote);
        descriptionView = (TextView) findViewById(R.id.description);
        qtyView = (TextView) findViewById(R.id.qtyt);
        cartButton = (TextView) findViewById(R.id.cart);
        favButton = (TextView) findViewById(R.id.fav);
        cartButton.setText(AppHelper.getStringResource(this, "fa_shopping_cart"));
        cartButton.setTypeface(iconFont);
        favButton.setText(AppHelper.getStringResource(this, "fa_star"));
        favButton.setTypeface(iconFont);
        voteView = (TextView) findViewById(R.id.vote);
    }

    /**
     * Inflates pr_vote_trader into a cancellable dialog that shows the trader name. OK posts a
     * votetrader request, and the dialog stays open so onResponse can write the server's answer
     * into voteResultView.
     */
    public void showVoteDialog(String traderId, String tradername) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(DetailActivity.this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.pr_vote_trader, null);
        alertDialog.setCancelable(true);
        alertDialog.setView(dialogView);
        alertDialog.create();
        voteDialog = alertDialog.show();

        Button cancel = (Button) dialogView.findViewById(R.id.btno);
        Button ok = (Button) dialogView.findViewById(R.id.btnok);
        voteResultView = (TextView) dialogView.findViewById(R.id.resvote);
        TextView tdn = (TextView) dialogView.findViewById(R.id.tradername);
        tdn.setText(tradername);

        final RadioGroup radiovotes = (RadioGroup) dialogView.findViewById(R.id.votesradio);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteDialog.dismiss();

            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int selectedId = radiovotes.getCheckedRadioButtonId();

                // getCheckedRadioButtonId returns -1 when nothing is checked, so the user is asked
                // to pick a grade and no request is sent.
                if (selectedId <= 0) {

                    voteResultView.setText("من فضلك اختر درجة للتصويت");


                } else {
                    voteResultView.setText("جاري التنفيذ...");

                    // find the radiobutton by returned id
                    RadioButton radioButton = (RadioButton) dialogView.findViewById(selectedId);
                    // The vote sent is the label text of the checked radio button.
                    final String vote = radioButton.getText().toString();

                    LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
                    map.put("isserver", "1");
                    map.put("traderid", traderId);
                    map.put("vote", vote);
                    loadState = "0";
                    String cmd = "votetrader";
                    String data[] = AppHelper.pairToArray(cmd, "POST");
                    ApiRequestTask task = new ApiRequestTask(DetailActivity.this, map, null, null, cmd);
                    task.listener = DetailActivity.this;
                    task.execute(data);
                }


            }
        });


    }

    private String[] responseArgs;

    private String loadState = "0";

    @Override
    public void onResponse(String resp, String cmd, String... args) {

        responseArgs = args;
        String resultCode = "";
        String resultDesc;
        try {
            JSONObject jsonObj = new JSONObject(resp);
            resultCode = jsonObj.getString("resultCode");
            resultDesc = jsonObj.getString("resultDesc");

            // A zero code is handled per command: favourite and cart show the server message in a
            // popup, and a vote writes it into the open dialog. Any other code shows the message
            // in a popup for every command.
            if (resultCode.equals("0")) {

                if (cmd.equals("addtofav")) {
                    AppHelper.showConfirmPopup(DetailActivity.this, resultDesc, null, null, 1);
                    // Example: a product loaded with no favcid starts grey with "done". After a
                    // successful toggle the star turns blue and favState becomes "undone", ready
                    // to send on the next tap.
                    if (favState.equals("done")) {
                        favButton.setTextColor(Color.parseColor("#2196f3"));
                        favState = "undone";
                    } else {
                        favButton.setTextColor(Color.parseColor("#545251"));
                        favState = "done";
                    }

                } else if (cmd.equals("addtocart")) {
                    AppHelper.showConfirmPopup(DetailActivity.this, resultDesc, null, null, 1);

                } else if (cmd.equals("votetrader")) {

                    voteResultView.setText(resultDesc);
                }

            } else {
                AppHelper.showConfirmPopup(DetailActivity.this, resultDesc, null, null, 1);
            }

        } catch (Exception e) {

            e.printStackTrace();
            // Any JSON parse error or missing field lands here and is reported with a fixed
            // read-error toast.
            resultDesc = "خطأ اثناء قراءة البيانات";
            Toast.makeText(DetailActivity.this, "" + resultDesc, Toast.LENGTH_SHORT).show();

        }
        // Runs after every reply, success or not, to take down the overlay shown by cart or fav.
        AppHelper.removeLoader(DetailActivity.this, loadingDialog);
    }

    /**
     * A missing path_img, client_id or date_created throws, because those values are used without
     * a null check.
     */
    public void bindProduct() {
        nameView.setText(product.get("product_name"));
        String imgs = product.get("path_img");
        // Only non-empty, all-digit parts become images. For "12,,x,7" two ImageViews are added,
        // for ids 12 and 7.
        String imgsArr[] = imgs.split(",");
        for (String imgId : imgsArr) {
            if (!imgId.equals("") && AppHelper.isDigitsOnly(imgId)) {
                ImageView imageView = new ImageView(DetailActivity.this);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                layoutParams.setMargins(10, 10, 10, 10);
                imageView.setLayoutParams(layoutParams);
                imageView.setPadding(10, 10, 101, 10);
                imagesLayout.addView(imageView);
                // The request string joins its fields with "&&&" and carries the session's client
                // id, the device id, the app version code and the API key. The whole string is
                // encrypted and sent as the text parameter.
                String iPart = "method=displayimage&&&client_id=" + session.getLogin("client_id") + "&&&id=" + imgId
                        +
                        "&&&app=android&&&&&&device_number=" + session.getAndroidId() + "&&&version_number=" + AppHelper.getVersionCode(DetailActivity.this)
                        +
                        "&&&key=" + AppHelper.apiKey;
                String enc = requestEncoder.encrypt(iPart);
                String url = AppHelper.baseUrl + "App/action?text=" + enc;
                imageLoader.displayImage(url, imageView);
            }

        }
        qtyView.setText("الكمية: " + product.get("qty"));
        descriptionView.setText("#وصف المنتج#\n \n" + product.get("description"));
        priceView.setText("السعر: " + AppHelper.formatAmountString(product.get("price")) + " " + "YER");
        String name = product.get("clientname");
        // A client_id of "0" is shown with the administration label instead of a client name.
        if (product.get("client_id").equals("0")) {
            name = "الإدارة";
        }
        traderView.setText("التاجر: "+name);
        // Shows the first ten characters of date_created; a shorter value throws
        // StringIndexOutOfBoundsException.
        dateView.setText("تأريخ اضافة المنتج: "+product.get("date_created").substring(0, 10));
        String votes = "0";
        // resvote keeps only the part before any dot: "4.7" shows 4 and "12" shows 12. A missing,
        // "null" or zero value shows a dash.
        if (product.get("resvote") != null && !product.get("resvote").equals("null")) {
            if (product.get("resvote").contains(".")) {
                String parts[] = product.get("resvote").split("\\.");
                votes = parts[0];
            } else {
                votes = product.get("resvote");
            }
        }
        if (votes.equals("0")) {
            votes = "—";
        }
        voteView.setText(AppHelper.getStringResource(DetailActivity.this, "fa_thumbs_o_up") + " " + votes + " " + AppHelper.getStringResource(DetailActivity.this, "fa_thumbs_o_down"));

        voteView.setTypeface(iconFont);
        // Copied into a final local so the click listener can pass the displayed trader name to
        // the vote dialog.
        final String traderName = name;
        voteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVoteDialog(product.get("client_id"), traderName);
            }
        });
        String favcid = product.get("favcid");
        // A favcid that is null, empty, "0" or "null" draws the grey star with favState "done".
        // Any other value draws the blue star with "undone".
        if (favcid == null || favcid.equals("0")||favcid.equals("")||favcid.equals("null")) {
            favButton.setTextColor(Color.parseColor("#545251"));
            favState = "done";

        } else {
            favButton.setTextColor(Color.parseColor("#2196f3"));
            favState = "undone";

        }


    }

    /**
     * Sends the quantity field's text unchanged, together with productId. The loader overlay shown
     * here is removed in onResponse.
     */
    public void cart(View view) {
        EditText qtyEt = findViewById(R.id.qty);
        String qty = qtyEt.getText().toString();
        loadingDialog = AppHelper.showLoaderOverlay(DetailActivity.this);
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("isserver", "1");
        map.put("productid", productId);
        map.put("qty", qty);
        loadState = "0";
        String cmd = "addtocart";
        String data[] = AppHelper.pairToArray(cmd, "POST");
        ApiRequestTask task = new ApiRequestTask(this, map, null, null, cmd);
        task.listener = this;
        task.execute(data);
    }

    public void fav(View view) {
        // The tapped view replaces favButton, so onResponse recolours the button that was pressed.
        favButton = (TextView) view;
        loadingDialog = AppHelper.showLoaderOverlay(DetailActivity.this);
        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("isserver", "1");
        map.put("productid", productId);
        map.put("fav", favState);
        loadState = "0";
        String cmd = "addtofav";
        String data[] = AppHelper.pairToArray(cmd, "POST");
        ApiRequestTask task = new ApiRequestTask(DetailActivity.this, map, null, null, cmd);
        task.listener = DetailActivity.this;
        task.execute(data);
    }

    /**
     * Stops at zero: from 1 the field becomes 0, and from 0 it stays 0. Integer.parseInt throws
     * NumberFormatException if the field is empty or not a whole number.
     */
    public void minus(View view) {
        EditText qtyEt = findViewById(R.id.qty);
        String qty = qtyEt.getText().toString();
        int qtyInt = Integer.parseInt(qty);
        if (qtyInt < 1) {
            return;
        }
        qtyInt = qtyInt - 1;
        qtyEt.setText(String.valueOf(qtyInt));
    }

    /**
     * Adds one with no upper bound, parsing the field the same way as minus.
     */
    public void plus(View view) {
        EditText qtyEt = findViewById(R.id.qty);
        String qty = qtyEt.getText().toString();
        int qtyInt = Integer.parseInt(qty);
        qtyInt = qtyInt + 1;
        qtyEt.setText(String.valueOf(qtyInt));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail2);
        initViews();
        AppHelper.setupActionBarWithButtons(DetailActivity.this, "التفاصيل", "");
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // bindProduct runs only when the map extra is present, after initViews has created the
            // views it fills.
            if (extras.get("map") != null) {
                product = (HashMap<String, String>) extras.get("map");
                bindProduct();
            }
            if (extras.get("id") != null) {
                productId = extras.getString("id");
            }
        }
    }


}
