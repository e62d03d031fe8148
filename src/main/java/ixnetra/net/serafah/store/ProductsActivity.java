/*
 * Shows a paged, pull-to-refresh list of store products filtered by category, search text and
 * trader, with per-row cart, favourite and trader-rating actions. The starting filters come from
 * intent extras, and a ready-made list passed as the "list" extra is shown without a first
 * request. Each request puts its POST fields in a LinkedHashMap and passes them to an
 * ApiRequestTask whose listener is this activity; onResponse then routes the JSON reply by mode.
 * lastId and pageNumber carry the paging state between loadProducts, onResponse and
 * displayProducts. The vote dialog reports its outcome in its own text view instead of a popup.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class ProductsActivity extends AppCompatActivity implements ResponseListener {

    private EditText searchField;
    /**
     * products is the list behind the adapter and grows page by page; fetchedProducts holds only
     * the latest page, or the list handed in through the intent.
     */
    public ArrayList<HashMap<String, String>> products, fetchedProducts;
    public ListView listView;
    public ProductAdapter adapter;
    private String requestStatus = "0";
    /**
     * lastId is the paging cursor sent as lastid, with "0" for the first page; categoryId and
     * categoryName come from the catid and catname extras.
     */
    public String lastId = "0", categoryId = "", categoryName = "";
    public int pageNumber = 0;
    private pl.droidsonroids.gif.GifImageView loadingDialog;
    /**
     * traderId comes from the traderid extra and is sent with every list request; it stays "" when
     * that extra is absent.
     */
    private String favState = "", traderId = "";
    private TextView favTextView;
    private String[] callbackArgs;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Kept as fields so the button handlers and onResponse can reach the open dialog and its
     * result line.
     */
    private android.app.AlertDialog voteDialog;
    private TextView voteResultView;

    public void initViews() {
        searchField = findViewById(R.id.search);
        listView = findViewById(R.id.list);
        swipeRefresh = findViewById(R.id.swiperefresh);
        swipeRefresh.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        lastId = "0";
                        pageNumber = 0;
                        loadProducts();
                    }
                }
        );
    }

    /**
     * Builds and shows the rating dialog for one trader. The OK handler captures traderId and
     * sends the checked radio button's label as the vote. The dialog stays open after a vote so
     * the server's reply can appear in its result line; only No or cancelling closes it.
     */
    public void showVoteDialog(String traderId, String traderName) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.pr_vote_trader, null);
        builder.setCancelable(true);
        builder.setView(view);
        builder.create();
        voteDialog = builder.show();
        Button btnNo = (Button)view.findViewById(R.id.btno);
        Button btnOk = (Button)view.findViewById(R.id.btnok);
        voteResultView = (TextView)view.findViewById(R.id.resvote);
        TextView traderNameTextView = (TextView)view.findViewById(R.id.tradername);
        traderNameTextView.setText(traderName);
        RadioGroup radVote = (RadioGroup)view.findViewById(R.id.votesradio);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voteDialog.dismiss();
            }
        });
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedId = radVote.getCheckedRadioButtonId();
                // getCheckedRadioButtonId returns -1 when nothing is checked, so the vote is
                // refused with a prompt and no request is sent.
                if (selectedId <= 0) {
                	voteResultView.setText("من فضلك اختر درجة للتصويت");
                    return;
                }
                // No loader overlay is shown for votes; this status text is replaced by the
                // server's resultDesc when the reply arrives.
                voteResultView.setText("جاري التنفيذ...");
                String vote = ((RadioButton)view.findViewById(selectedId)).getText().toString();

                LinkedHashMap<String, String> links = new LinkedHashMap<>();
                links.put("isserver", "1");
                links.put("traderid", traderId);
                links.put("vote", vote);
                requestStatus = "0";
                String[] data = AppHelper.pairToArray("votetrader", "POST");
                ApiRequestTask apiRequestTask = new ApiRequestTask(ProductsActivity.this, links, null, null, "votetrader");
                apiRequestTask.listener = ProductsActivity.this;
                apiRequestTask.execute(data);
            }
        });
    }

    /**
     * Routes each reply by mode. resultDesc starts as a fixed read-error message, so a reply that
     * cannot be parsed still has text to show.
     */
    @Override
    public void onResponse(String resultData, String mode, String... args) {
        callbackArgs = args;
        String resultCode = "", resultDesc = "خطأ اثناء قراءة البيانات";
        try {
            JSONObject jsonObject = new JSONObject(resultData);
            resultCode = jsonObject.getString("resultCode");
            resultDesc = jsonObject.getString("resultDesc");

            if (resultCode.equals("0")) {
                if (mode.equals("addtofav")) { //favorite
                    AppHelper.showConfirmPopup(this, resultDesc, null, null, 1);
                    // Example: the tag "fav12@done" turns blue and becomes "fav12@undone", while a
                    // tag ending in "@undone" turns gray and ends in "@done"; the next click sends
                    // the new state.
                    if (favState.equals("done")) {
                        favTextView.setTextColor(Color.parseColor("#2196f3")); //blue
                        favTextView.setTag(favTextView.getTag().toString().replace("done", "undone"));
                    } else {
                        favTextView.setTextColor(Color.parseColor("#545251")); //gray
                        favTextView.setTag(favTextView.getTag().toString().replace("undone", "done"));
                    }
                }
                else if (mode.equals("getproducts")) { //list
                    fetchedProducts = AppHelper.jsonDataToHashMaps(jsonObject);
                    displayProducts();
                }
                else if (mode.equals("addtocart")) { //cart
                    AppHelper.showConfirmPopup(this, resultDesc, null, null, 1);
                }
                else if (mode.equals("votetrader")) {
                    voteResultView.setText(resultDesc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            resultCode = "";
            resultDesc = "خطأ اثناء قراءة البيانات";
        }

        // A failed or unparsable vote reply is shown in the dialog's result line; any other
        // failure goes to a popup.
        if (!resultCode.equals("0")) {
            if (mode.equals("votetrader")) {
                voteResultView.setText(resultDesc);
            } else {
                AppHelper.showConfirmPopup(this, resultDesc, null, null, 1);
            }
        }

        // Runs after every reply, so the refresh spinner and the latest overlay are cleared and
        // favState is reset.
        favState = "";
        swipeRefresh.setRefreshing(false);
        AppHelper.removeLoader(this, loadingDialog);
    }

    public void displayProducts() {
        // Page 0 replaces the list with the fetched rows; later pages only move the cursor here
        // and are appended below. Example: a first page ending with id 130 sets lastId to "130".
        if (pageNumber > 0) {
            if (fetchedProducts.size() > 0)
                lastId = fetchedProducts.get(fetchedProducts.size() - 1).get("id");
        } else {
            products = fetchedProducts;
            if (products.size() > 0)
                lastId = products.get(products.size() - 1).get("id");
        }

        // The adapter is built only on page 0, so appending on later pages depends on it already
        // existing.
        if (products != null && products.size() > 0) {
            if (pageNumber > 0) {
                products.addAll(fetchedProducts);
                adapter.notifyDataSetChanged();
            }
            else {
                adapter = new ProductAdapter(this, R.layout.pr_row_item, products);
                listView.setAdapter(adapter);
            }

            // Installed again after each display. Thirty rows count as a full page, and a full
            // page raises pageNumber and requests rows after lastId. For example, pages of 30, 30
            // and 12 rows load three pages and then stop.
            listView.setOnScrollListener(new EndlessScrollListener() { //AbsListView.OnScrollListener
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (pageNumber > 0) {
                        if (fetchedProducts.size() == 30) {
                            pageNumber++;
                            loadProducts();
                        }
                    }
                    else if (products.size() == 30) { //scroll down > load more products
                        pageNumber++;
                        loadProducts();
                    }
                }
            });
        } else if (pageNumber == 0 && adapter != null) {
            products.clear();
            adapter.notifyDataSetChanged(); //refresh list
            listView.setAdapter(null);
        }
        swipeRefresh.setRefreshing(false);
    }

    public void loadProducts() {
        loadingDialog = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> links = new LinkedHashMap<>();
        links.put("isserver", "1");
        links.put("catid", categoryId);
        links.put("lastid", lastId);
        links.put("txtsearch", searchField.getText().toString()); //search text
        // The trader filter is sent even when empty, in which case its value is "".
        links.put("traderid", traderId);
        requestStatus = "0";
        String[] data = AppHelper.pairToArray("getproducts", "POST");
        // The mode "getproducts" matches the onResponse branch that parses this reply.
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, links, null, null, "getproducts");
        apiRequestTask.listener = this;
        apiRequestTask.execute(data);
    }

    public void cart(View v) { //cart
        String parentTag = v.getTag().toString();
        String[] tagData = parentTag.split("@");
        String productId = tagData[0].replace("cart", "");
        // The cart button sits two levels below the row, and the quantity field there is found by
        // the tag "qty<id>": the tag "cart57@…" leads to "qty57". The field's text is sent as it
        // is.
        ViewGroup row = (ViewGroup) ((ViewGroup) v.getParent()).getParent(); //where the qty field is
        EditText editText = (EditText)AppHelper.findViewsByTag(row, "qty"+productId).get(0);
        String qty = editText.getText().toString();

        loadingDialog = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> links = new LinkedHashMap<>();
        links.put("isserver", "1");
        links.put("productid", productId);
        links.put("qty", qty);

        requestStatus = "0";
        String[] data = AppHelper.pairToArray("addtocart", "POST");
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, links, null, null, "addtocart");
        apiRequestTask.listener = this;
        apiRequestTask.execute(data);
    }

    public void fav(View v) { //favorite
        // Kept so onResponse can recolour and retag this view after the server confirms.
        favTextView = (TextView)v;
        String parentTag = v.getTag().toString();
        String[] tagData = parentTag.split("@");
        String productId = tagData[0].replace("fav", "");
        String fav = tagData[1];
        favState = fav;

        loadingDialog = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> links = new LinkedHashMap<>();
        links.put("isserver", "1");
        links.put("productid", productId);
        links.put("fav", fav);
        requestStatus = "0";
        String[] data = AppHelper.pairToArray("addtofav", "POST");
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, links, null, null, "addtofav");
        apiRequestTask.listener = this;
        apiRequestTask.execute(data);
    }

    public void minus(View v) {
        // The quantity field shares the minus button's direct parent, and the tag is "minus<id>"
        // with no '@' part.
        String productId = v.getTag().toString().replace("minus", "");
        ViewGroup parent = (ViewGroup) v.getParent(); //where the qty field is
        EditText editText = (EditText)AppHelper.findViewsByTag(parent, "qty"+productId).get(0);
        int qty = Integer.parseInt(editText.getText().toString());

        // The count stops at 0: 1 becomes 0, and 0 stays 0.
        if (qty < 1)
            return;

        qty--;
        editText.setText(String.valueOf(qty));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_products2);
        initViews();

        // With no extras at all, neither branch below runs, and the list stays empty until a
        // refresh or a search.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.get("catid") != null)
                categoryId = bundle.getString("catid");
            if (bundle.get("catname") != null)
                categoryName = bundle.getString("catname");
            if (bundle.get("traderid") != null)
                traderId = bundle.getString("traderid");
            // A passed list is shown directly as page 0 without any network call; otherwise the
            // first page is requested with the filters read just above, which must be set before
            // loadProducts sends them.
            if (bundle.get("list") != null) {
                fetchedProducts = (ArrayList)bundle.get("list");
                displayProducts();
            } else {
                loadProducts();
            }
        }

        // The action bar shows the category name, or an empty title when no "catname" extra was
        // given.
        AppHelper.setupActionBarWithButtons(this, categoryName, "");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void plus(View v) {
        String productId = v.getTag().toString().replace("plus", "");
        ViewGroup parent = (ViewGroup) v.getParent(); //where the qty field is
        EditText editText = (EditText)AppHelper.findViewsByTag(parent, "qty"+productId).get(0);
        int qty = Integer.parseInt(editText.getText().toString());
        // No upper bound is applied; non-numeric text makes parseInt throw before this step.
        qty++;
        editText.setText(String.valueOf(qty));
    }

    //search products
    public void search(View v) {
        // Resetting the cursor and the page makes the reply replace the list with the filtered
        // results.
        lastId = "0";
        pageNumber = 0;
        loadProducts();
    }

    public void vote(View v) {
        // The tag has the form "<x>@<traderId>@<traderName>"; the first field is not used here.
        String[] tagData = v.getTag().toString().split("@");
        showVoteDialog(tagData[1], tagData[2]);
    }

}
