/*
 * Lists the user's own store products in a paged, pull-to-refresh list, and lets each row be
 * edited, deleted, favourited or added to the cart with a chosen quantity. Each server call has
 * the same shape: a handler shows a loader overlay, fills a LinkedHashMap of POST fields and runs
 * an ApiRequestTask with this activity as listener. onResponse later routes the JSON reply by its
 * mode string. Paging uses a cursor: lastId holds the id of the last row received, and pageNumber
 * tells displayProducts whether to replace the list (0) or append to it. Row buttons find their
 * product through view tags made of a prefix plus the id, sometimes followed by '@' and more
 * fields, so the row views must carry tags in that form.
 */
package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.EndlessScrollListener;
import ixnetra.net.serafah.util.ResponseListener;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MyProductsActivity  extends AppCompatActivity implements ResponseListener {

    /**
     * Its text is sent as txtsearch with every list request, so a refresh or a scroll-load keeps
     * the current filter.
     */
    private EditText searchField;
    /**
     * products is the list the adapter shows, and it grows across pages; fetchedProducts holds
     * only the latest page parsed from the server.
     */
    public ArrayList<HashMap<String, String>> products, fetchedProducts;
    public ListView listView;
    public ProductAdapter adapter;
    private String requestStatus = "0";
    /**
     * lastId is the paging cursor sent as lastid, where "0" asks for the first page; categoryId is
     * sent as catid.
     */
    public String lastId = "0", categoryId = "", categoryName = "";
    /**
     * At 0 the next list reply replaces the list; any higher value makes it append.
     */
    public int pageNumber = 0;
    /**
     * Holds the overlay from the most recent request; each new request overwrites it, and
     * onResponse removes the one stored here.
     */
    private pl.droidsonroids.gif.GifImageView loadingDialog;
    /**
     * Set by fav to the tag's second field and cleared after every response, so it only describes
     * the pending favourite request.
     */
    private String favState = "";
    private TextView favTextView;
    /**
     * Set by delete from the clicked row's tag and read when the deleteproduct reply arrives, so
     * that row can be dropped locally.
     */
    private int deleteProductId = 0, deleteIndex = 0;
    private String[] callbackArgs;
    public SwipeRefreshLayout swipeRefresh;

    public void initViews() {
        searchField = findViewById(R.id.search);
        listView = findViewById(R.id.list);
        swipeRefresh = findViewById(R.id.swiperefresh);
        // A pull resets the cursor and the page so the reply replaces the whole list instead of
        // being appended.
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
     * Handles every reply from ApiRequestTask, branching on mode. resultDesc starts as a fixed
     * read-error message, so a reply that cannot be parsed still has text to show.
     */
    @Override
    public void onResponse(String resultData, String mode, String... args) {
        callbackArgs = args;
        String resultCode = "", resultDesc = "خطأ اثناء قراءة البيانات";
        try {
            JSONObject jsonObject = new JSONObject(resultData);
            resultCode = jsonObject.getString("resultCode");
            resultDesc = jsonObject.getString("resultDesc");

            // Only a resultCode of "0" counts as success; any other code skips these branches and
            // reaches the error popup below.
            if (resultCode.equals("0")) {
                if (mode.equals("addtofav")) { //favorite
                    AppHelper.showConfirmPopup(this, resultDesc, null, null, 1);
                    // Example: the tag "fav12@done" turns the text blue and becomes
                    // "fav12@undone", so the next click sends "undone"; the else branch does the
                    // reverse and turns it gray.
                    if (favState.equals("done")) {
                        favTextView.setTextColor(Color.parseColor("#2196f3")); //blue
                        favTextView.setTag(favTextView.getTag().toString().replace("done", "undone"));
                    } else {
                        favTextView.setTextColor(Color.parseColor("#545251")); //gray
                        favTextView.setTag(favTextView.getTag().toString().replace("undone", "done"));
                    }
                }
                else if (mode.equals("getmyproducts")) { //list
                    fetchedProducts = AppHelper.jsonDataToHashMaps(jsonObject);
                    displayProducts();
                }
                else if (mode.equals("addtocart")) { //cart
                    AppHelper.showConfirmPopup(this, resultDesc, null, null, 1);
                }
                else if (mode.equals("deleteproduct")) { //delete
                    AppHelper.showConfirmPopup(this, resultDesc, null, null, 1);
                    // The row is removed from the local list only after the server confirms, using
                    // the index taken from the row's tag, so no reload is needed.
                    if (deleteProductId > 0) {
                        products.remove(deleteIndex);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } catch (Exception e) {
            resultCode = "";
            resultDesc = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        if (!resultCode.equals("0")) {
            AppHelper.showConfirmPopup(this, resultDesc, null, null, 1);
        }

        // These steps run after every reply, whether it succeeded or not, so the spinner and the
        // latest overlay are cleared and a stale favState cannot affect a later reply.
        favState = "";
        swipeRefresh.setRefreshing(false);
        AppHelper.removeLoader(this, loadingDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_products);
        initViews();

        // The action bar is set up with the title and the store's buttons before the first page
        // is requested.
        AppHelper.setupActionBarWithButtons(this, "متجري", "mypaidproducts");
        // The first page is requested with the initial cursor "0" and pageNumber 0, so its reply
        // builds a new adapter.
        loadProducts();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //add product button: opens the category picker
    public void addproduct(View v) {
        Intent autoAdd = new Intent();
        autoAdd.putExtra("isaddprod", "1");
        autoAdd.setClass(this, CategoryActivity.class);
        startActivity(autoAdd);
    }

    public void displayProducts() {
        // On a later page only the cursor moves here; on page 0 the fetched page becomes the whole
        // list. Example: a first reply with ids 101 to 130 sets lastId to "130".
        if (pageNumber > 0) {
            if (fetchedProducts.size() > 0)
                lastId = fetchedProducts.get(fetchedProducts.size() - 1).get("id");
        }
        else {
            products = fetchedProducts;
            if (products.size() > 0)
                lastId = products.get(products.size() - 1).get("id");
        }

        // The adapter is built only on page 0; later pages append to the same list and just notify
        // it, so an adapter must exist before pageNumber rises above 0.
        if (products != null && products.size() > 0) {
            if (pageNumber > 0) {
                products.addAll(fetchedProducts);
                adapter.notifyDataSetChanged();
            }
            else {
                adapter = new ProductAdapter(this, R.layout.pr_row_item, products);
                listView.setAdapter(adapter);
            }

            // The listener is replaced after each display. Thirty rows count as a full page: a
            // page-0 list of 30 moves to page 1 and asks for rows after lastId, and a later page
            // of 30 does the same. A shorter page, such as 12 rows, stops further loads.
            // pageNumber is raised before loadProducts so that the reply is appended.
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
        // LinkedHashMap keeps the POST fields in insertion order.
        LinkedHashMap<String, String> links = new LinkedHashMap<>();
        links.put("isserver", "1");
        links.put("catid", categoryId);
        links.put("lastid", lastId);
        links.put("txtsearch", searchField.getText().toString()); //search text
        requestStatus = "0";
        String[] data = AppHelper.pairToArray("getmyproducts", "POST");
        // The mode "getmyproducts" matches the onResponse branch that parses this reply into
        // fetchedProducts.
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, links, null, null, "getmyproducts");
        apiRequestTask.listener = this;
        apiRequestTask.execute(data);
    }

    public void cart(View v) { //cart
        // The part before '@' is "cart" followed by the id, so "cart57" gives productId "57".
        String parentTag = v.getTag().toString();
        String[] tagData = parentTag.split("@");
        String productId = tagData[0].replace("cart", "");
        // The button sits two levels below the row, so the quantity field tagged "qty57" is
        // searched from the grandparent; get(0) takes the first match.
        ViewGroup row = (ViewGroup) ((ViewGroup) v.getParent()).getParent(); //where the qty field is
        EditText editText = (EditText)AppHelper.findViewsByTag(row, "qty"+productId).get(0);
        // The quantity text is sent unchanged, without being parsed.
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

    public void delete(View v) {
        String parentTag = v.getTag().toString();
        String[] tagData = parentTag.split("@");
        // The tag has the form "delete<id>@<row index>", so "delete57@3" stores id 57 and index 3.
        // Both parts go through Integer.parseInt, which throws NumberFormatException on
        // non-numeric text.
        String productId = tagData[0].replace("delete", "");
        deleteProductId = Integer.parseInt(productId);
        deleteIndex = Integer.parseInt(tagData[1]);

        loadingDialog = AppHelper.showLoaderOverlay(this);
        LinkedHashMap<String, String> links = new LinkedHashMap<>();
        links.put("isserver", "1");
        links.put("productid", productId);
        requestStatus = "0";
        String[] data = AppHelper.pairToArray("deleteproduct", "POST");
        ApiRequestTask apiRequestTask = new ApiRequestTask(this, links, null, null, "deleteproduct");
        apiRequestTask.listener = this;
        apiRequestTask.execute(data);
    }

    public void edit(View v) {
        // Only the id before '@' is used: "edit57@…" opens AddProductActivity with pid "57".
        String[] tagData = v.getTag().toString().split("@");
        String clickedProductId = tagData[0].replace("edit", "");
        Intent editProd = new Intent();
        editProd.putExtra("pid", clickedProductId); //product id
        editProd.setClass(this, AddProductActivity.class);
        startActivity(editProd);
    }

    public void fav(View v) { //favorite
        // The clicked view is kept so onResponse can recolour and retag it after the server
        // confirms.
        favTextView = (TextView)v;
        String parentTag = v.getTag().toString();
        String[] tagData = parentTag.split("@");
        String productId = tagData[0].replace("fav", "");
        // The second tag field is the current state, and it is sent unchanged as the fav value.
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
        // Unlike cart, the tag here is "minus<id>" with no '@' part, and the quantity field sits
        // under the button's direct parent.
        String productId = v.getTag().toString().replace("minus", "");
        ViewGroup parent = (ViewGroup) v.getParent(); //where the qty field is
        EditText editText = (EditText)AppHelper.findViewsByTag(parent, "qty"+productId).get(0);
        int qty = Integer.parseInt(editText.getText().toString());

        // The count stops at 0: a field showing 1 becomes 0, and 0 stays 0. Non-numeric text makes
        // parseInt throw before this check.
        if (qty < 1)
            return;

        qty--;
        editText.setText(String.valueOf(qty));
    }

    public void plus(View v) {
        String productId = v.getTag().toString().replace("plus", "");
        ViewGroup parent = (ViewGroup) v.getParent(); //where the qty field is
        EditText editText = (EditText)AppHelper.findViewsByTag(parent, "qty"+productId).get(0);
        int qty = Integer.parseInt(editText.getText().toString());
        // No upper bound is applied.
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

}
