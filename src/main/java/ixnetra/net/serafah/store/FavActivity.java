/*
 * Shows the user's favourite products as a paged list with pull-to-refresh, search, quantity
 * steppers, add-to-cart, favourite toggling and a trader rating dialog. Every server call goes
 * through an ApiRequestTask tagged with an action name, and all replies return to onResponse,
 * which uses that name to choose the follow-up. For favourites, fetchFavorites sends lastId as the
 * cursor and showList either replaces or extends the list depending on pageIndex. Button handlers
 * read the product id, state and row position from the tapped view's tag, split on "@", and keep
 * them in fields until the reply arrives.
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
import java.util.List;

import org.json.JSONObject;

public class FavActivity extends AppCompatActivity implements ResponseListener {

    public ProductAdapter adapter;
    /**
     * The list behind the adapter; on the first page it is the same object as pageItems, and
     * removals and appends act on it.
     */
    public ArrayList<HashMap<String, String>> favorites;
    /**
     * The page most recently received. showList and the scroll listener compare its size with 30
     * to decide whether more may follow.
     */
    public ArrayList<HashMap<String, String>> pageItems;

    private EditText searchEdit;
    public SwipeRefreshLayout swipeRefresh;
    public ListView listView;
    private pl.droidsonroids.gif.GifImageView loadingView;

    private TextView favView, voteResult;

    private String requestCursor = "0";
    /**
     * The cursor sent as "lastid"; "0" asks for the first page, and otherwise it holds the id of
     * the last item shown.
     */
    public String lastId = "0";
    public int pageIndex = 0;
    public String categoryId = "";
    public String extraFilter = "";

    /**
     * The favourite state read from the tapped tag. onResponse uses it to choose which way to flip
     * the button and then clears it.
     */
    private String pendingFavState = "";

    private AlertDialog voteDialog;

    /**
     * Parsed from the tapped favourite button's tag. itemPosition is the row that is removed once
     * an un-favourite succeeds.
     */
    private int productId = 0, itemPosition = 0;

    private String[] lastArgs;

    public void initViews() {
        searchEdit = (EditText) findViewById(R.id.search);
        listView = (ListView) findViewById(R.id.list);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // A pull refresh returns to the first page; if lastId were kept, the request would
        // continue after the old last item and showList would append.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                lastId = "0";
                pageIndex = 0;
                fetchFavorites();
            }
        });
    }

    /**
     * traderId is sent with the vote and traderName is only displayed. The reply is written into
     * voteResult inside this dialog, not shown in a popup.
     */
    public void showVoteDialog(final String traderId, String traderName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FavActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.pr_vote_trader, null);

        builder.setCancelable(true);
        builder.setView(dialogView);
        builder.create();
        voteDialog = builder.show();

        Button btnno = (Button) dialogView.findViewById(R.id.btno);
        Button btnok = (Button) dialogView.findViewById(R.id.btnok);

        voteResult = (TextView) dialogView.findViewById(R.id.resvote);
        final TextView trader = (TextView) dialogView.findViewById(R.id.tradername);

        trader.setText(traderName);

        final RadioGroup votesradio = (RadioGroup) dialogView.findViewById(R.id.votesradio);

        btnno.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                voteDialog.dismiss();
            }
        });

        btnok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getCheckedRadioButtonId returns -1 when no rating is chosen, so the check below
                // rejects an empty choice.
                int rdselected = votesradio.getCheckedRadioButtonId();

                if (rdselected > 0) {
                    voteResult.setText("جاري التنفيذ...");

                    // The vote value sent is the label text of the chosen radio button, not its
                    // id.
                    String vote = ((RadioButton) dialogView.findViewById(rdselected))
                            .getText().toString();

                    LinkedHashMap<String, String> params = new LinkedHashMap<>();
                    params.put("isserver", "1");
                    params.put("traderid", traderId);
                    params.put("vote", vote);

                    requestCursor = "0";
                    final String[] urls = AppHelper.pairToArray("votetrader", "POST");
                    final ApiRequestTask apiRequestTask =
                            new ApiRequestTask(FavActivity.this, params, null, null, "votetrader");
                    apiRequestTask.listener = FavActivity.this;
                    apiRequestTask.execute(urls);
                } else {
                    voteResult.setText("من فضلك اختر درجة للتصويت");
                }
            }
        });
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
                if (action.equals("addtofav")) {
                    AppHelper.showConfirmPopup(FavActivity.this, resultDesc, null, null, 1);
                    // The tag holds the state before the tap. Example: tag "fav12@done@3" becomes
                    // "fav12@undone@3" with the blue colour. Any other state turns grey, is
                    // rewritten to "done" and removes row 3 from this list.
                    if (pendingFavState.equals("done")) {
                        favView.setTextColor(Color.parseColor("#2196f3"));
                        favView.setTag(favView.getTag().toString().replace("done", "undone"));
                    } else {
                        favView.setTextColor(Color.parseColor("#545251"));

                        favView.setTag(favView.getTag().toString().replace("undone", "done"));

                        if (productId > 0) {
                            favorites.remove(itemPosition);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (action.equals("getfav")) {
                    // Only the page is stored here; showList decides whether it replaces or
                    // extends the list, using pageIndex.
                    pageItems = AppHelper.jsonDataToHashMaps(json);
                    showList();
                } else if (action.equals("addtocart")) {
                    AppHelper.showConfirmPopup(FavActivity.this, resultDesc, null, null, 1);
                } else if (action.equals("votetrader")) {
                    voteResult.setText(resultDesc);
                }
            }
        } catch (Exception e) {
            // Whatever resultCode was parsed before the exception, the generic read-error message
            // below is shown.
            resultCode = "";
            resultDesc = "خطأ اثناء قراءة البيانات";
            e.printStackTrace();
        }

        if (!resultCode.equals("0")) {
            if (action.equals("votetrader")) {
                voteResult.setText(resultDesc);
            } else {
                AppHelper.showConfirmPopup(FavActivity.this, resultDesc, null, null, 1);
            }
        }

        pendingFavState = "";

        swipeRefresh.setRefreshing(false);
        AppHelper.removeLoader(FavActivity.this, loadingView);
    }

    /**
     * On the first page (pageIndex 0) the received items become the list and a new adapter is
     * created. On later pages the items are appended and lastId is set to the last received id,
     * which becomes the next request's cursor. Loading more raises pageIndex.
     */
    public void showList() {
        if (pageIndex > 0) {
            if (pageItems.size() > 0) {
                lastId = pageItems.get(pageItems.size() - 1).get("id");
            }
        } else {
            favorites = pageItems;

            if (favorites.size() > 0) {
                lastId = favorites.get(favorites.size() - 1).get("id");
            }
        }

        // After a later page arrives, favorites still holds the earlier pages, so this check is
        // about the whole list and not only the new page.
        if (favorites != null && favorites.size() > 0) {
            if (pageIndex > 0) {
                favorites.addAll(pageItems);
                adapter.notifyDataSetChanged();
            } else {
                adapter = new ProductAdapter(FavActivity.this, R.layout.pr_row_item, favorites);
                listView.setAdapter(adapter);
            }

            // A listener is installed on each call. Example: a first page of exactly 30 items
            // raises pageIndex to 1 and fetches after lastId; a later page of 29 stops further
            // loading.
            listView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    if (pageIndex > 0) {
                        if (pageItems.size() == 30) {
                            pageIndex++;
                            fetchFavorites();
                        }
                    } else {
                        if (favorites.size() == 30) {
                            pageIndex++;
                            fetchFavorites();
                        }
                    }
                }
            });
        } else {
            // An empty first page, for example a search with no match, empties the existing
            // adapter and detaches it. An empty later page leaves the list as it is.
            if (pageIndex == 0) {
                if (adapter != null) {
                    favorites.clear();
                    adapter.notifyDataSetChanged();

                    listView.setAdapter(null);
                }
            }
        }

        swipeRefresh.setRefreshing(false);
    }

    public void fetchFavorites() {
        loadingView = AppHelper.showLoaderOverlay(FavActivity.this);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", "1");
        // categoryId starts as "" and is sent as is; lastId carries the paging cursor chosen by
        // the callers.
        params.put("catid", categoryId);
        params.put("lastid", lastId);
        params.put("txtsearch", searchEdit.getText().toString());

        requestCursor = "0";
        final String[] urls = AppHelper.pairToArray("getfav", "POST");
        final ApiRequestTask apiRequestTask =
                new ApiRequestTask(FavActivity.this, params, null, null, "getfav");
        apiRequestTask.listener = this;
        apiRequestTask.execute(urls);
    }

    public void cart(View view) {
        String tag = view.getTag().toString();
        // Example: a tag starting "cart7@" gives id "7". The quantity field tagged "qty7" is
        // searched for under the button's grandparent, so the row layout must keep that nesting.
        String id = tag.split("@")[0].replace("cart", "");

        List<View> views = AppHelper.findViewsByTag(
                (ViewGroup) ((ViewGroup) view.getParent()).getParent(), "qty" + id);
        String qty = ((EditText) views.get(0)).getText().toString();

        loadingView = AppHelper.showLoaderOverlay(FavActivity.this);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", "1");
        params.put("productid", id);
        params.put("qty", qty);

        requestCursor = "0";
        final String[] urls = AppHelper.pairToArray("addtocart", "POST");
        final ApiRequestTask apiRequestTask =
                new ApiRequestTask(FavActivity.this, params, null, null, "addtocart");
        apiRequestTask.listener = this;
        apiRequestTask.execute(urls);
    }

    public void fav(View view) {
        favView = ((TextView) view);
        String tag = view.getTag().toString();
        tag = tag.split("@")[0];
        // The tag is expected to have three "@"-separated parts: "fav<id>", the current state and
        // the row position; fewer parts throw an ArrayIndexOutOfBoundsException.
        String fav = view.getTag().toString().split("@")[1];
        pendingFavState = fav;

        String id = tag.replace("fav", "");
        productId = Integer.parseInt(id);
        itemPosition = Integer.parseInt(view.getTag().toString().split("@")[2]);

        loadingView = AppHelper.showLoaderOverlay(FavActivity.this);

        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        params.put("isserver", "1");
        params.put("productid", id);
        params.put("fav", fav);

        requestCursor = "0";
        final String[] urls = AppHelper.pairToArray("addtofav", "POST");
        final ApiRequestTask apiRequestTask =
                new ApiRequestTask(FavActivity.this, params, null, null, "addtofav");
        apiRequestTask.listener = this;
        apiRequestTask.execute(urls);
    }

    /**
     * The field sits under the same parent as the button and is tagged "qty" plus the id. The
     * count stops at 0, and a non-numeric field makes parseInt throw.
     */
    public void minus(View view) {
        String id = view.getTag().toString().replace("minus", "");
        List<View> views = AppHelper.findViewsByTag(
                ((ViewGroup) view.getParent()), "qty" + id);
        final EditText txt = ((EditText) views.get(0));
        int cnt = Integer.parseInt(txt.getText().toString());
        if (cnt < 1) {
            return;
        }
        cnt--;
        txt.setText(String.valueOf(cnt));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fav);

        // initViews must run after setContentView and before fetchFavorites, which reads
        // searchEdit.
        initViews();

        AppHelper.setupActionBarWithButtons(this, "المفضلة", "fav");

        fetchFavorites();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Unlike minus, there is no upper limit on the count.
     */
    public void plus(View view) {
        String id = view.getTag().toString().replace("plus", "");
        List<View> views = AppHelper.findViewsByTag(
                ((ViewGroup) view.getParent()), "qty" + id);
        final EditText txt = ((EditText) views.get(0));
        int cnt = Integer.parseInt(txt.getText().toString());
        cnt++;
        txt.setText(String.valueOf(cnt));
    }

    /**
     * Returning to the first page makes showList replace the list with the search results instead
     * of appending them.
     */
    public void search(View view) {
        lastId = "0";
        pageIndex = 0;

        fetchFavorites();
    }

    public void vote(View view) {
        String tag = view.getTag().toString();
        // The vote tag is split on "@": the second part is the trader id and the third is the name
        // shown in the dialog.
        String id = tag.split("@")[1];
        String trader = tag.split("@")[2];
        showVoteDialog(id, trader);
    }
}
