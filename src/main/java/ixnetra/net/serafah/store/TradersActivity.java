package ixnetra.net.serafah.store;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.EndlessScrollListener;
import ixnetra.net.serafah.util.ResponseListener;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Screen that lists traders in pages, asking the server for the rows after the last id it holds. A
 * refresh or a search sets lastId back to "0" and page to 0, so the first page replaces the list
 * and later pages are appended.
 */
public class TradersActivity extends AppCompatActivity implements ResponseListener {

    public ArrayList<HashMap<String, String>> traders;

    public SwipeRefreshLayout swipeRefresh;
    public ListView listView;

    /**
     * Id of the last trader shown; sent as "lastid" so the server returns the rows after it.
     */
    public String lastId = "0";
    /**
     * 0 means the next response replaces the list, above 0 means it is appended. Loading more
     * raises it; a refresh or a search sets it back to 0.
     */
    public int page = 0;

    public TraderAdapter adapter;
    public ArrayList<HashMap<String, String>> fetchedTraders;

    private EditText searchInput;
    private String pendingId = "0";
    private String[] requestArgs;
    private pl.droidsonroids.gif.GifImageView loadingDialog;


    // initialize components
    public void initViews() {

        //initialize search input, list and refresh layout
        searchInput = (EditText) this.findViewById(R.id.search);
        listView = (ListView) this.findViewById(R.id.list);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A pull to refresh starts over from the first page.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastId = "0";
                page = 0;
                loadTraders();
            }
        });
    }


    @Override
    public void onResponse(String response, String tag, String... params) {

        // Kept for a later call, though nothing in this class reads it back.
        requestArgs = params;
        String message = "", resultCode = "";

        try {

            JSONObject responseObj = new JSONObject(response);

            //fetch response data
            resultCode = responseObj.getString("resultCode");
            message = responseObj.getString("resultDesc");

            // Only resultCode "0" with tag "gettraders" updates the list. Any other code falls
            // through to the message popup below.
            switch (resultCode) {
                case "0": { //success

                    switch (tag) {

                        case "gettraders": {

                            //parse traders list data
                            fetchedTraders = AppHelper.jsonDataToHashMaps(responseObj);
                            //update UI
                            showTraders();

                        }
                        break;

                    }
                }
                break;

                default: //error, warning or info messages
                    break;
            }
        } catch (Exception ex) {
            // A parse failure empties resultCode, so the popup still shows, with this text
            // instead of the server's.
            resultCode = "";
            message = "خطأ اثناء قراءة البيانات";
            ex.printStackTrace();
        }

        if (!resultCode.equals("0")) //show message popup
            AppHelper.showConfirmPopup(this, message, null, null, 1);

        // Runs on every outcome so the spinner and the loader overlay never stay on screen after a
        // reply.
        swipeRefresh.setRefreshing(false);
        AppHelper.removeLoader(this, loadingDialog);

    }


    /**
     * Either replaces or appends the list depending on page, then records the id of the last
     * fetched row so the next request carries on from it.
     */
    public void showTraders() {

        //prepare last id to fetch data
        if (page > 0) {
            if (fetchedTraders.size() > 0)
                lastId = fetchedTraders.get(fetchedTraders.size() - 1).get("id");
        } else {
            // The fetched list becomes the adapter's backing list, so a later addAll on traders
            // changes what the adapter shows.
            traders = fetchedTraders;
            if (traders.size() > 0)
                lastId = traders.get(traders.size() - 1).get("id");
        }

        if (traders != null && traders.size() > 0) {

            if (page > 0) {  //add returned results to the current list
                traders.addAll(fetchedTraders);
                adapter.notifyDataSetChanged(); //update list

            } else {  //display at first time for specific page
                adapter = new TraderAdapter(this, R.layout.pr_trader_row, traders);
                listView.setAdapter(adapter);
            }

            //set scroll view listener to detect last item
            listView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {

                    //fetch more traders when the last page was full
                    if (TradersActivity.this.page > 0) {
                        if (fetchedTraders.size() == 30) {
                            TradersActivity.this.page++;
                            loadTraders();
                        }
                    } else {
                        if (traders.size() == 30) {
                            TradersActivity.this.page++;
                            loadTraders();
                        }
                    }
                }
            });

        } else {
            // An empty first page clears the old rows, so a search with no matches leaves an empty
            // list rather than stale results.
            if (page == 0 && adapter != null) {
                traders.clear();
                adapter.notifyDataSetChanged(); //update list
                listView.setAdapter(null);
            }
        }
        swipeRefresh.setRefreshing(false);
    }


    //load traders
    public void loadTraders() {

        //show loading dialog
        loadingDialog = AppHelper.showLoaderOverlay(this);

        LinkedHashMap<String, String> dataMap = new LinkedHashMap<>();

        dataMap.put("isserver", "1");

        dataMap.put("lastid", lastId);
        // The current search text goes with every page request, so later pages keep the same
        // filter.
        dataMap.put("txtsearch", searchInput.getText().toString());

        //send request
        pendingId = "0";
        String[] requestValues = AppHelper.pairToArray("gettraders", "POST");
        ApiRequestTask requestTask = new ApiRequestTask(this, dataMap, null, null, "gettraders");
        requestTask.listener = this;
        requestTask.execute(requestValues);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traders);

        //build action bar
        AppHelper.setupActionBarWithButtons(this, "المتاجر", "");

        //init page controls
        initViews();

        //display traders
        loadTraders();

    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    //search by key
    public void search(View view){
        // A new search starts from the first page so its results replace the current list.
        lastId = "0";
        page = 0;
        loadTraders();
    }

    //open the administration store products
    public void traderAdmin(View view){
        Intent intent = new Intent();
        intent.putExtra("catid", "");
        intent.putExtra("catname", "متجر الإدارة");
        intent.putExtra("fullpathcat", "متجر الإدارة");
        intent.putExtra("traderid", "0");
        intent.setClass(this, ProductsActivity.class);
        startActivity(intent);
    }
}
