/*
 * Shopping-cart screen that loads cart rows from the server in pages, shows them in a list with a
 * running total, and lets the user change quantities, remove rows, toggle favourites, rate a
 * trader and pay for the whole cart. Each user action builds a POST field map, starts an
 * ApiRequestTask tagged with an action name and registers this activity as its listener.
 * onResponse then branches on that action name to update the list, the total or the open dialog.
 * Fields carry context from each request to its response: removeIndex for deletions, favView and
 * favState for favourites, dialog and its result views for the dialogs, and lastId with pageIndex
 * for paging.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.EndlessScrollListener;
import ixnetra.net.serafah.util.ResponseListener;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Implements ResponseListener so that every ApiRequestTask started here reports back through
 * onResponse.
 */
public class CartActivity extends androidx.appcompat.app.AppCompatActivity
        implements ResponseListener {
    private EditText searchInput;
    private pl.droidsonroids.gif.GifImageView loadingView;
    private TextView sumView;
    private String[] responseArgs;
    private Button submitButton;
    private AlertDialog dialog;
    private TextView  voteResultView, paidResultView, favView;
    /**
     * favState holds the favourite state sent by fav() until its response has recoloured the view,
     * and is reset to empty after every response.
     */
    private String requestState = "0", favState="";
    /**
     * Id of the last row received, sent as lastid so the server continues after it; "0" asks for
     * the first page.
     */
    public String lastId = "0";
    /**
     * Zero means the next response replaces the list; above zero means it is appended.
     */
    public int pageIndex = 0;
    public String catId = "", pendingText = "";
    /**
     * fetchedItems is the latest page from the server; cartItems is what the adapter shows, and
     * after a first-page load both name the same list.
     */
    public ArrayList<HashMap<String, String>> fetchedItems, cartItems;
    public ListView listView;
    public SwipeRefreshLayout swipeRefresh;
    public CartAdapter cartAdapter;
    /**
     * Set by cart() so the deletefromcart response knows which row to drop from cartItems.
     */
    private int removeProductId=0, removeIndex = 0;
    /**
     * Running cart total as a plain numeric string; updateTotal parses it as is, without stripping
     * commas.
     */
    private String total="0";

    /**
     * Must run after setContentView and before loadCart, which reads searchInput; a
     * pull-to-refresh resets paging so the reload replaces the list.
     */
    public void bindViews() {
        sumView = findViewById(R.id.sum);
        searchInput = findViewById(R.id.search);
        listView = findViewById(R.id.list);
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastId = "0"; pageIndex = 0;
                loadCart();
            }
        });
    }
    /**
     * Parses the stored total and newAmount (commas removed), adds or subtracts, then stores and
     * displays the result; any typ other than "plus" or "minus" keeps the value and only rewrites
     * the label. Example: total "1500.0", newAmount "1,250", "minus" gives 250.0.
     */
    public void updateTotal(String newAmount, String typ){
        Double last =  Double.parseDouble(total);
        Double amount =  Double.parseDouble(newAmount.replace(",",""));
        if(typ.equals("plus")){
            last = last + amount;
        }else if(typ.equals("minus")){
            last = last - amount;
        }
        total = String.valueOf(last);
        sumView.setText("الإجمالي: "+ AppHelper.formatAmountString(String.valueOf(last))+" YER");
    }
    @Override
    public void onResponse(String result, String action, String... args) {
        responseArgs = args;
        String reportMessage = "";
        String resCode = "";
        try {
            JSONObject jObject = new JSONObject(result);
            resCode = jObject.getString("resultCode");
            reportMessage = jObject.getString("resultDesc");

            if (resCode.equals("0")) {
                if (action.equals("addtofav")) {
                    AppHelper.showConfirmPopup(this, reportMessage, null, null, 1);
                    // favState is the value that was sent; after a successful "done" the view
                    // turns blue and its tag flips to "undone", so the next tap sends the opposite
                    // state.
                    if(favState.equals("done")){
                        favView.setTextColor(Color.parseColor("#2196f3"));
                        favView.setTag(favView.getTag().toString().replace("done","undone"));
                    }else{
                        favView.setTextColor(Color.parseColor("#545251"));
                        favView.setTag(favView.getTag().toString().replace("undone","done"));
                    }
                }
                else if (action.equals("getproductscart")) {
                    // The allsum value must be a plain number, since updateTotal later parses
                    // total without removing separators.
                    fetchedItems = AppHelper.jsonDataToHashMaps(jObject);
                    total = jObject.get("allsum").toString();
                    sumView.setText("الاجمالي: "+ AppHelper.formatAmountString(jObject.get("allsum").toString())+" YER");
                    refreshList();
                }else if (action.equals("deletefromcart")) {
                    AppHelper.showConfirmPopup(this, reportMessage, null, null, 1);
                    // Only acts when cart() stored a product id; the row is removed by the index
                    // captured then, so the list must not have been reordered in between.
                    if(removeProductId > 0) {
                        HashMap<String, String> removed = cartItems.remove(removeIndex);
                        // Subtracts that row's quantity times its price; for example qtycart "3"
                        // and price "200" subtract 600.0.
                        updateTotal(String.valueOf(Double.parseDouble(removed.get("qtycart")) * Double.parseDouble(removed.get("price"))), "minus");
                        cartAdapter.notifyDataSetChanged();

                    }
                }else if (action.equals("addtocart")) {
                    AppHelper.showConfirmPopup(this, reportMessage, null, null, 1);
                }
                else if (action.equals("paidcart")) {
                    // After payment the list is emptied and the total is subtracted from itself,
                    // so the label shows zero.
                    dialog.dismiss();
                    AppHelper.showConfirmPopup(this, reportMessage, null, null,1);
                    cartAdapter.clear();
                    cartItems.clear();
                    cartAdapter.notifyDataSetChanged();
                    updateTotal(total, "minus");
                }
                else if (action.equals("votetrader")) {
                    voteResultView.setText(reportMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resCode = "";
            reportMessage = "خطأ اثناء قراءة البيانات";
        }
        // Vote and payment errors are written inside their open dialogs; errors for other actions
        // go to a popup.
        if (!resCode.equals("0")) {
            if (action.equals("votetrader")) {
                voteResultView.setText(reportMessage);
            }else if (action.equals("paidcart")) {
                paidResultView.setText(reportMessage);
            } else
                AppHelper.showConfirmPopup(this, reportMessage, null, null, 1);
        }
        // Runs after every response, success or not, so the loader, refresh spinner and pay button
        // never stay stuck.
        favState = "";
        swipeRefresh.setRefreshing(false);
        AppHelper.removeLoader(this, loadingView);
        if (submitButton != null) submitButton.setEnabled(true);
    }

    /**
     * On the first page, fetchedItems becomes cartItems and gets a new adapter; later pages are
     * appended to cartItems. lastId always comes from the last row of the newest page.
     */
    public void refreshList() {
        if (pageIndex > 0) {
            if (fetchedItems.size() > 0)
                lastId = fetchedItems.get(fetchedItems.size() - 1).get("id");
        } else {
            cartItems = fetchedItems;
            if (cartItems.size() > 0)
                lastId = cartItems.get(cartItems.size() - 1).get("id");
        }
        if (cartItems != null && cartItems.size() > 0) {
            if (pageIndex > 0) {
                cartItems.addAll(fetchedItems);
                cartAdapter.notifyDataSetChanged();
            } else {
                cartAdapter = new CartAdapter(this, R.layout.pr_row_item_cart, cartItems);
                listView.setAdapter(cartAdapter);
            }
            listView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // A full page of 30 rows suggests more exist; a shorter page ends paging.
                    // Example: first page 30 rows loads page 1, which brings 12 rows, so no
                    // further request is made.
                    if (pageIndex > 0
                            ? fetchedItems.size() == 30
                            : cartItems.size() == 30) {
                        pageIndex++;
                        loadCart();
                    }
                }
            });
        } else {
            // An empty first page clears rows still shown from an earlier load; an empty later
            // page leaves the list unchanged.
            if (pageIndex == 0 && cartAdapter != null){
                cartItems.clear(); cartAdapter.clear();cartAdapter.notifyDataSetChanged();
            }
        }
        swipeRefresh.setRefreshing(false);
    }
    /**
     * Stores the shown dialog in the dialog field shared with showPaidDialog and keeps
     * voteResultView so onResponse can write the server reply into this dialog.
     */
    public void showVoteDialog(String id, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.pr_vote_trader, null);

        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.create();
        dialog = builder.show();
        Button btnNo = dialogView.findViewById(R.id.btno);
        Button btnOk = dialogView.findViewById(R.id.btnok);

        voteResultView = dialogView.findViewById(R.id.resvote);

        TextView lblName = dialogView.findViewById(R.id.tradername);
        lblName.setText(name);

        RadioGroup group = dialogView.findViewById(R.id.votesradio);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = group.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is selected, which this check
                // catches.
                if(selectedId <= 0){
                    voteResultView.setText("من فضلك اختر درجة للتصويت");
                }
                else{
                    voteResultView.setText("جاري التنفيذ...");
                    RadioButton radioButton = dialogView.findViewById(selectedId);
                    // The vote sent is the label text of the chosen radio button, so the layout's
                    // button texts are the values the server receives.
                    String vote = radioButton.getText().toString();
                    LinkedHashMap<String, String> fieldMaps = new LinkedHashMap<String, String>();
                    fieldMaps.put("isserver", "1");
                    fieldMaps.put("traderid", id);
                    fieldMaps.put("vote", vote);
                    requestState = "0";
                    String[] getStoreUrl = AppHelper.pairToArray("android/voteTrader", "POST");
                    ApiRequestTask getStoreTask = new ApiRequestTask(CartActivity.this, fieldMaps, null, null, "votetrader");
                    getStoreTask.listener = CartActivity.this;
                    getStoreTask.execute(getStoreUrl);
                }
            }
        });
    }
    /**
     * Uses the current lastId and search text as they stand, so callers reset lastId and pageIndex
     * first when they want a fresh list; the loader it shows is removed in onResponse.
     */
    public void loadCart() {
        loadingView = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> fieldMaps = new LinkedHashMap<String, String>();
        fieldMaps.put("isserver", "1");
        fieldMaps.put("catid", catId);
        fieldMaps.put("lastid", lastId);
        fieldMaps.put("txtsearch", searchInput.getText().toString());
        requestState = "0";
        String[] getStoreUrl = AppHelper.pairToArray("getproductscart", "POST");
        ApiRequestTask getStoreTask = new ApiRequestTask(this, fieldMaps, null, null, "getproductscart");
        getStoreTask.listener = this;
        getStoreTask.execute(getStoreUrl);
    }
    /**
     * The tag is expected as cart<productId>@...@<listIndex>; for "cart17@a@4" the product id is
     * 17 and the stored row index is 4. The quantity field is found by tag two view levels up.
     */
    public void cart(View view) {
        String tag = view.getTag().toString();
        String productId = tag.split("@")[0].replace("cart","");
        ViewGroup parent = ((ViewGroup) ((ViewGroup) view.getParent()).getParent());
        String qtyval =  ((EditText) AppHelper.findViewsByTag(parent, "qty" + productId).get(0)).getText().toString();
        removeProductId = Integer.parseInt(productId);
        removeIndex = Integer.parseInt(tag.split("@")[2]);
        loadingView = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> fieldMaps = new LinkedHashMap<String, String>();
        fieldMaps.put("isserver", "1");
        fieldMaps.put("productid", productId);
        fieldMaps.put("qty", qtyval);

        requestState = "0";
        String[] getStoreUrl = AppHelper.pairToArray("deletefromcart", "POST");
        ApiRequestTask getStoreTask = new ApiRequestTask(this, fieldMaps, null, null, "deletefromcart");
        getStoreTask.listener = this;
        getStoreTask.execute(getStoreUrl);
    }
    /**
     * Keeps the dialog's result view and OK button in fields so onResponse can show the reply and
     * re-enable the button.
     */
    public void showPaidDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.pr_confirm_paid_cart, null);
        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.create();
        dialog = builder.show();
        Button btnNo = dialogView.findViewById(R.id.btno);
        Button btnOk = dialogView.findViewById(R.id.btnok);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        final EditText addressField = dialogView.findViewById(R.id.rcvraddress);
        final EditText nameField = dialogView.findViewById(R.id.rcvrname);
        final EditText mobileField = dialogView.findViewById(R.id.rcvrmobile);
        final CheckBox payLaterBox = dialogView.findViewById(R.id.paidlater);

        paidResultView = dialogView.findViewById(R.id.respaid);
        submitButton = btnOk;

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The shown amount is the local running total, kept by plus, minus and removal;
                // it may differ from the server total if a plus or minus request failed.
                AppHelper.showConfirmPopup(CartActivity.this, "سيتم خصم مبلغ من رصيدكم: " + total+" YER "+" هل توافق؟ ", new Callable<Object>() {
                    public Void call() {
                        String address = addressField.getText().toString();
                        String name = nameField.getText().toString();
                        String mobile = mobileField.getText().toString();
                        String paidLater = "";
                        // paidlater is "1" when the box is ticked and an empty string otherwise.
                        if(payLaterBox.isChecked()){
                            paidLater = "1";
                        }

                        // Address and name need at least 10 characters and mobile at least 6; the
                        // length test already rejects empty text. Only when all three pass is the
                        // button disabled and the request sent.
                        if(address.equals("") || address.length() < 10){
                            paidResultView.setText("من فضلك اكتب عنوان المستلم بشكل كامل، مع معلم واضح في العنوان");
                        }
                        else if(name.equals("") || name.length() < 10){
                            paidResultView.setText("من فضلك اكتب اسم المستلم الرباعي مع اللقب");
                        }
                        else if(mobile.equals("") || mobile.length() < 6){
                            paidResultView.setText("من فضلك اكتب رقم هاتف المستلم");
                        }
                        else {
                            submitButton.setEnabled(false);
                            paidResultView.setText("جاري التنفيذ...");
                            LinkedHashMap<String, String> fieldMaps = new LinkedHashMap<String, String>();
                            fieldMaps.put("isserver", "1");
                            fieldMaps.put("address", address);
                            fieldMaps.put("name", name);
                            fieldMaps.put("mobile", mobile);
                            fieldMaps.put("paidlater", paidLater);

                            String[] getStoreUrl = AppHelper.pairToArray("paidcart", "POST");
                            ApiRequestTask getStoreTask = new ApiRequestTask(CartActivity.this, fieldMaps, null, null, "paidcart");
                            getStoreTask.listener = CartActivity.this;
                            getStoreTask.execute(getStoreUrl);
                        }
                        return null;
                    }
                }, null, 0);
            }
        });
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
    /**
     * The tag is expected as fav<productId>@<state>; for "fav9@done" product 9 is sent with fav
     * "done". favView is kept so the response can recolour this exact view.
     */
    public void fav(View view) {
        favView = (TextView)view;
        String val = view.getTag().toString().split("@")[1];
        String productId = view.getTag().toString().split("@")[0].replace("fav","");
        favState = val;
        loadingView = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> fieldMaps = new LinkedHashMap<String, String>();
        fieldMaps.put("isserver", "1");
        fieldMaps.put("productid", productId);
        fieldMaps.put("fav", val);
        requestState = "0";
        String[] getStoreUrl = AppHelper.pairToArray("addtofav", "POST");
        ApiRequestTask getStoreTask = new ApiRequestTask(this, fieldMaps, null, null, "addtofav");
        getStoreTask.listener = this;
        getStoreTask.execute(getStoreUrl);
    }

    /**
     * The quantity field holds an integer; at 0 it returns before any change or request, so the
     * quantity never goes below zero.
     */
    public void minus(View view) {
        String id = view.getTag().toString().replace("minus", "");
        ViewGroup parent = (ViewGroup) view.getParent();
        EditText qty = (EditText) AppHelper.findViewsByTag(parent, "qty" + id).get(0);
        int qtyval =  Integer.parseInt(qty.getText().toString());
        if(qtyval >= 1){
            qtyval = qtyval - 1;
        }
        else{
            return;
        }
        qty.setText(String.valueOf(qtyval));
        // Writing the new quantity into the row map keeps it in step, so a later deletion
        // subtracts the right amount.
        cartItems.get(listView.getPositionForView(view)).put("qtycart", String.valueOf(qtyval));
        TextView sumItemView = (TextView) AppHelper.findViewsByTag(((ViewGroup) parent.getParent()), "sumitem" + id).get(0);
        // The unit price comes from the row's price label with "YER", spaces and commas removed;
        // for example "1,200 YER" gives 1200.
        String pricestr = ((TextView) AppHelper.findViewsByTag(((ViewGroup) parent.getParent()), "price" + id).get(0)).getText().toString().replace("YER", "").replace(" ","").replace(",","");
        double price = Double.parseDouble(pricestr);
        double sum = qtyval*(price);
        sumItemView.setText(String.valueOf(sum));

        // The total drops by one unit price right away, before the server answers the request
        // below.
        updateTotal(pricestr,"minus");
        loadingView = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> fieldMaps = new LinkedHashMap<String, String>();
        fieldMaps.put("isserver", "1");
        fieldMaps.put("productid", id);
        // Sends a change of -1 through the same addtocart action that plus() uses with +1.
        fieldMaps.put("qty", "-1");
        requestState = "0";
        String[] getStoreUrl = AppHelper.pairToArray("addtocart", "POST");
        ApiRequestTask getStoreTask = new ApiRequestTask(this, fieldMaps, null, null, "addtocart");
        getStoreTask.listener = this;
        getStoreTask.execute(getStoreUrl);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        bindViews();
        AppHelper.setupActionBarWithButtons(this,"سلة المشتريات","cart");
        loadCart();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Mirrors minus() with no upper limit: raises the quantity by one, updates the row sum and the
     * total at once, then sends a change of +1.
     */
    public void plus(View view) {
        String id = view.getTag().toString().replace("plus", "");
        ViewGroup parent = (ViewGroup) view.getParent();
        EditText qty = (EditText) AppHelper.findViewsByTag(parent, "qty" + id).get(0);
        int qtyval =  Integer.parseInt(qty.getText().toString());
        qtyval = qtyval + 1;
        qty.setText(String.valueOf(qtyval));
        cartItems.get(listView.getPositionForView(view)).put("qtycart", String.valueOf(qtyval));
        TextView sumItemView = (TextView) AppHelper.findViewsByTag(((ViewGroup) parent.getParent()), "sumitem" + id).get(0);
        String pricestr = ((TextView) AppHelper.findViewsByTag(((ViewGroup) parent.getParent()), "price" + id).get(0)).getText().toString().replace("YER", "").replace(" ","").replace(",","");
        double price = Double.parseDouble(pricestr);
        double sum = qtyval*(price);
        sumItemView.setText(String.valueOf(sum));

        updateTotal(pricestr,"plus");
        loadingView = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> fieldMaps = new LinkedHashMap<String, String>();
        fieldMaps.put("isserver", "1");
        fieldMaps.put("productid", id);
        fieldMaps.put("qty", "1");
        requestState = "0";
        String[] getStoreUrl = AppHelper.pairToArray("addtocart", "POST");
        ApiRequestTask getStoreTask = new ApiRequestTask(this, fieldMaps, null, null, "addtocart");
        getStoreTask.listener = this;
        getStoreTask.execute(getStoreUrl);

    }

    /**
     * Resets paging so the search result replaces the list instead of being appended to it.
     */
    public void search(View view) {
        lastId = "0"; pageIndex = 0;
        loadCart();
    }
    /**
     * Only opens the payment dialog; the payment request itself is sent from the dialog's
     * confirmation.
     */
    public void submit(View view) {
        showPaidDialog();
    }
    /**
     * The tag is expected as <anything>@<traderId>@<name>; the second and third parts become the
     * trader id and the name shown in the vote dialog.
     */
    public void vote(View view) {
        String traderid = view.getTag().toString().split("@")[1];
        final String name = view.getTag().toString().split("@")[2];
        showVoteDialog(traderid, name);
    }
}
