/*
 * Lists the user's clients from the server a page at a time, with search, pull-to-refresh and
 * endless scrolling, and runs per-client actions whose replies all come back through the one
 * onResponse, routed by mode. loadClients posts the search text and lastId. A reply whose search
 * generation still equals searchCount is parsed into maps and handed to showClients, which appends
 * the rows and keeps the last client_id as the cursor for the next page. Row buttons pass their
 * data through view tags split on "@". device and info share one popup window through popupView
 * and linlist, which showPopup replaces each time it is called.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.EndlessScrollListener;
import ixnetra.net.serafah.util.MerchantListAdapter;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClientsActivity extends AppCompatActivity implements ResponseListener {
    private SessionManager session;
    private PopupWindow popupWindow;
    private ListView clientList;
    private EditText searchField;
    /**
     * Cursor for paging: the client_id of the last row received, sent as "lastid" so the server
     * returns the rows after it; set to "" when a new search or refresh starts from the first
     * page.
     */
    private String lastId = "0";
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Built on the same list object that clients holds, so addAll on clients followed by
     * notifyDataSetChanged shows the appended rows.
     */
    private MerchantListAdapter clientAdapter;
    private ArrayList<LinkedHashMap<String, String>> clients;
    //POP Window
    private LinearLayout linlist;
    /**
     * Set by showPopup; device looks up its fields inside it, so the popup has to be shown before
     * those lookups.
     */
    private View popupView;
    private LinearLayout linsavedv;
    private EditText dvfield;
    private EditText childidfi;
    private TextView linkview;
    /**
     * The button last pressed in activate; it is hidden once the activate or unactivate reply
     * reports success.
     */
    private Button activeButton;
    /** Counts the searches typed and the refreshes; a reply to an earlier one is dropped. */
    private int searchCount = 0;

    public void loadClients() {
        LinkedHashMap<String, String> pdata = new LinkedHashMap<String, String>();
        pdata.put("txtsearch", searchField.getText().toString());
        pdata.put("lastid", lastId);
        String[] servletpair = AppHelper.pairToArray("getmeclients", "POST");
        ApiRequestTask task = new ApiRequestTask(ClientsActivity.this, pdata, null, null, "getmeclients");
        // Captures the generation this request belongs to. Example: typing "a" sends with search
        // 1, then typing "ab" raises searchCount to 2; the reply for "a" still carries 1, fails
        // the check and is dropped, so only the "ab" results reach the list.
        final int search = searchCount;
        task.listener = new ResponseListener() {
            @Override
            public void onResponse(String results, String mode, String... more) {
                if (search == searchCount) {
                    ClientsActivity.this.onResponse(results, mode, more);
                }
            }
        };
        // The pair gives the endpoint name and the HTTP method.
        task.execute(servletpair);

    }

    public void showPopup(String titleme) {
        // A new view is inflated on each call, so linlist and any fields found later always belong
        // to the window being shown now.
        popupView = getLayoutInflater().inflate(R.layout.layout_pop_window, null);
        linlist = (LinearLayout) popupView.findViewById(R.id.linlist);
        TextView ttile = (TextView) popupView.findViewById(R.id.lintitle);
        ttile.setText(titleme);
        // The last argument makes the window focusable, so it receives input such as typing in the
        // device field.
        popupWindow = new PopupWindow(
                popupView, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, true);

        popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

        Button btnDismiss = (Button) popupView.findViewById(R.id.btnclose);
        btnDismiss.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    @Override
    public void onResponse(String results, String mode, String... more) {
        String code = "";
        String messg;
        try {
            JSONObject jObj = new JSONObject(results);
            code = jObj.getString("resultCode");
            messg = jObj.getString("resultDesc");
            if (code.equals("0")) {
                if (mode.equals("getmeclients")) {
                    // Each client object becomes a map holding every value as a string, kept in
                    // the server's key order because LinkedHashMap keeps insertion order.
                    final JSONArray enty = jObj.getJSONArray("data");
                    final ArrayList<LinkedHashMap<String, String>> entysList = new ArrayList<LinkedHashMap<String, String>>();
                    LinkedHashMap<String, String> data = null;
                    for (int j = 0; j < enty.length(); j++) {
                        final JSONObject entyObj = enty.getJSONObject(j);
                        data = new LinkedHashMap<String, String>();
                        final Iterator<String> entyKeys = entyObj.keys();
                        while (entyKeys.hasNext()) {
                            final String entyKey = entyKeys.next();
                            String entyVal = "";
                            // A value that cannot be read is left out, and the rest of the row is
                            // still kept.
                            try {
                                entyVal = entyObj.get(entyKey).toString();
                                data.put(entyKey, entyVal);
                            } catch (JSONException e) {
                            }
                        }
                        entysList.add(data);

                    }
                    // An empty data array still reaches showClients, which then shows the no-data
                    // toast.
                    showClients(entysList);
                }
                if (mode.equals("setdeviceclnt")) {
                    AppHelper.showInfoDialog(this, "حفظ رقم الجهاز", messg);

                }
                if (mode.equals("activate")) {
                    AppHelper.showInfoDialog(this, "تفعيل حساب العميل", messg);
                    // The button's activate or deactivate state no longer holds after success, so
                    // it is removed from view.
                    activeButton.setVisibility(View.GONE);
                }
                if (mode.equals("unactivate")) {
                    AppHelper.showInfoDialog(this, "الغاء تفعيل حساب العميل", messg);
                    activeButton.setVisibility(View.GONE);
                }
                if (mode.equals("rstpass")) {
                    AppHelper.showInfoDialog(this, "انشاء كلمة سر جديدة", messg);
                }
                if (mode.equals("setmngr")) {
                    AppHelper.showInfoDialog(this, "منح صلاحية وكيل", messg);
                }
                if (mode.equals("unsetmngr")) {
                    AppHelper.showInfoDialog(this, "الغاء صلاحية وكيل", messg);
                }
            }

        } catch (Exception e) {
            messg = "خطأ اثناء قراءة البيانات";
        }
        // Runs for any non-"0" code or a parse failure. It stops the refresh spinner and shows the
        // server's resultDesc, for example the text sent with resultCode "1", or the local
        // read-error text.
        if (!code.equals("0")) {
            swipeRefreshLayout.setRefreshing(false);
            Toast t = Toast.makeText(ClientsActivity.this, messg + "",
                    Toast.LENGTH_SHORT);
            t.show();
        }
    }

    public void showClients(ArrayList<LinkedHashMap<String, String>> clientsIn) {
        // The spinner is stopped before the empty check, so a refresh that returns nothing still
        // ends.
        swipeRefreshLayout.setRefreshing(false);
        // When a page is empty, lastId and the list are left unchanged, so the next scroll asks
        // for the same page again.
        if (clientsIn == null || clientsIn.size() <= 0) {
            Toast t = Toast.makeText(ClientsActivity.this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT);
            t.show();
            return;
        }
        // Example: a page ending with client_id "250" sets lastId to "250", and the next
        // loadClients asks for the rows after it.
        lastId = clientsIn.get(clientsIn.size() - 1).get("client_id");
        // The first page, or the first page after a refresh has set the adapter to null, gets a
        // new adapter over the incoming list. Later pages are appended to the existing list.
        if (clientAdapter == null) {
            clients = clientsIn;
            clientAdapter = new MerchantListAdapter(this, R.layout.item_gallary_table_data1, clientsIn, "0");
            clientList.setAdapter(clientAdapter);
        } else {
            clients.addAll(clientsIn);
            clientAdapter.notifyDataSetChanged();
        }
        // A new scroll listener is set after each page; near the end of the list it calls
        // loadClients, which uses the lastId set above.
        clientList.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                loadClients();
            }
        });
    }

    /**
     * The tag has the form "childid@state". State "0" selects activation and any other value
     * selects deactivation; for example "57@0" gives method "activate". The method string is sent
     * as "act" and is also the mode that onResponse uses to route the reply.
     */
    public void activate(View v) {
        activeButton = (Button) v;
        String[] tagdata = v.getTag().toString().split("@");
        final String childid = tagdata[0];
        String state = tagdata[1];
        final String method;
        String mtitle;
        if (state.equals("0")) {
            method = "activate";
            mtitle = "تفعيل حساب العميل";
        } else {
            method = "unactivate";
            mtitle = "الغاء تفعيل حساب العميل";
        }

        // Nothing is sent until the user confirms in this dialog.
        new AlertDialog.Builder(this)
                .setTitle(mtitle)
                .setMessage("هل أنت متأكد؟")
                .setIcon(R.drawable.ic_client_pass)
                .setIcon(R.drawable.ic_client_pass)
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        LinkedHashMap<String, String> pdata = new LinkedHashMap<String, String>();
                        pdata.put("childid", childid);
                        pdata.put("act", method);
                        String[] servletpair = AppHelper.pairToArray("mngractivechilds", "POST");
                        ApiRequestTask task = new ApiRequestTask(ClientsActivity.this, pdata, null, null, method);
                        task.listener = ClientsActivity.this;
                        task.execute(servletpair);
                    }
                })
                .setNegativeButton("الغاء", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    /**
     * Opens the registration screen with the extra "new" set.
     */
    public void addClient(View view) {
        Intent newclient = new Intent();
        newclient.setClass(ClientsActivity.this, RegisterActivity.class);
        newclient.putExtra("new", "new");
        startActivity(newclient);
    }

    /**
     * The tag has the form "name@childId", with an optional third part holding the current device
     * number, which is filled into the field. The hidden childId field keeps the id so that
     * saveDevice can read it back from the popup.
     */
    public void device(View view) {
        String tagData = (view.getTag().toString());
        String[] tagDataArray = tagData.split("@");
        String cname = tagDataArray[0];
        String childId = tagDataArray[1];
        String dvno;
        if (tagDataArray.length == 3) {
            dvno = tagDataArray[2];
        } else {
            dvno = "";
        }
        showPopup("حفظ ارقام اجهزة العميل " + cname);
        // These lookups need the popup that showPopup has just inflated.
        dvfield = (EditText) popupView.findViewById(R.id.dvfield);
        dvfield.setText(dvno);
        childidfi = (EditText) popupView.findViewById(R.id.childId);
        childidfi.setText(childId);
        linsavedv = (LinearLayout) popupView.findViewById(R.id.linsavedv);
        linsavedv.setVisibility(View.VISIBLE);
    }

    /**
     * Each "@"-separated part of the tag becomes its own bordered row in the popup list.
     */
    public void info(View view) {
        String tagData = (view.getTag().toString());
        String[] tagDataArray = tagData.split("@");
        showPopup("حول");
        for (String i1 : tagDataArray) {
            TextView TV = new TextView(this);
            TV.setText(i1);
            TV.setBackgroundResource(R.drawable.border_bootom_blue);
            TV.setPadding(10, 25, 10, 25);
            linlist.addView(TV);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clients);
        session = new SessionManager(this);
        if (!session.ensureLoggedIn()) {
            return;
        }
        AppHelper.setupActionBarWithButtons(ClientsActivity.this, "النقاط والفروع", "meclients");
        clientList = (ListView) findViewById(R.id.listview);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        searchField = (EditText) findViewById(R.id.fieldsearch);
        linkview = (TextView) findViewById(R.id.mylink);
        // Shows the register link with this user's client_id as pid.
        linkview.setText(AppHelper.baseUrl + "register?pid=" + session.getLogin("client_id"));
        searchField.clearFocus();
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String serachtext = searchField.getText().toString();
                // An empty lastId asks the server for the first page of the new search text.
                lastId = "";
                // the list and adapter do not exist until the first results arrive
                if (clients != null) {
                    clients.clear();
                }
                if (clientAdapter != null) {
                    clientAdapter.notifyDataSetChanged();
                }
                // A request is sent on every keystroke; replies to the earlier ones are dropped.
                searchCount++;
                loadClients();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Setting the adapter to null makes showClients build a new adapter over the fresh
                // first page instead of appending to the old rows.
                lastId = "";
                clientAdapter = null;
                searchCount++;
                loadClients();
            }
        });
        // The first load uses an empty search text and lastId "0".
        loadClients();

    }


    /**
     * The tag has the form "childid@childname"; both parts are passed to the report screen.
     */
    public void report(View view) {
        String tagData = (view.getTag().toString());
        String[] tagDataArray = tagData.split("@");
        Intent intent = new Intent();
        intent.putExtra("childid", tagDataArray[0]);
        intent.putExtra("childname", tagDataArray[1]);
        intent.setClass(ClientsActivity.this, RportNewActivity.class);
        startActivity(intent);
    }

    public void rstPass(final View view) {
        new AlertDialog.Builder(this)
                .setTitle("طلب كلمة سر جديدة")
                .setMessage("هل انت متاكد انك ترغب في طلب كلمة سر جديدة لحساب العميل؟")
                .setPositiveButton("موافق", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Here the tag holds only the child id, with no "@" parts.
                        String childid = view.getTag().toString();
                        LinkedHashMap<String, String> pdata = new LinkedHashMap<String, String>();
                        pdata.put("childid", childid);
                        pdata.put("act", "rstpass");
                        String[] servletpair = AppHelper.pairToArray("mngrrstpasschilds", "POST");
                        ApiRequestTask task = new ApiRequestTask(ClientsActivity.this, pdata, null, null, "rstpass");
                        task.listener = ClientsActivity.this;
                        task.execute(servletpair);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * dvfield and childidfi exist only after device has opened the popup. A number shorter than 6
     * characters is refused: "12345" brings up the dialog, while "123456" is sent.
     */
    public void saveDevice(View view) {
        String dvno = dvfield.getText().toString();
        String childid = childidfi.getText().toString();
        if (dvno.equals("") || dvno.length() < 6) {
            AppHelper.showInfoDialog(this, "حفظ رقم الجهاز", "من فضلك اكتب رقم جهاز العميل");
            return;
        }
        LinkedHashMap<String, String> pdata = new LinkedHashMap<String, String>();
        pdata.put("childid", childid);
        pdata.put("childdv", dvno);
        pdata.put("act", "setdevice");
        String[] servletpair = AppHelper.pairToArray("android/mngrClient", "POST");
        ApiRequestTask task = new ApiRequestTask(ClientsActivity.this, pdata, null, null, "setdeviceclnt");
        task.listener = ClientsActivity.this;
        task.execute(servletpair);
    }

    /**
     * The tag has the form "childid@agentID"; only childid goes into the request.
     */
    public void setMngr(View view) {
        String tagData = (view.getTag().toString());
        String[] tagDataArray = tagData.split("@");
        final String childid = tagDataArray[0];
        String agentID = tagDataArray[1];
        LinkedHashMap<String, String> pdata = new LinkedHashMap<String, String>();
        pdata.put("childid", childid);
        pdata.put("act", "setmngr");
        String[] servletpair = AppHelper.pairToArray("android/mngrClient", "POST");
        ApiRequestTask task = new ApiRequestTask(ClientsActivity.this, pdata, null, null, "setmngr");
        task.listener = ClientsActivity.this;
        task.execute(servletpair);
    }

    public void transfer(View view) {
        // The tag is the recipient id, passed to the transfer screen as "tocid".
        String toid = view.getTag().toString();
        Intent intent = new Intent();
        intent.putExtra("tocid", toid);
        intent.setClass(ClientsActivity.this, TransferActivity.class);
        startActivity(intent);
    }

    /**
     * The tag has the same "childid@agentID" form as in setMngr, and only childid is sent.
     */
    public void unsetMngr(View view) {
        String tagData = (view.getTag().toString());
        String[] tagDataArray = tagData.split("@");
        final String childid = tagDataArray[0];
        String agentID = tagDataArray[1];
        LinkedHashMap<String, String> pdata = new LinkedHashMap<String, String>();
        pdata.put("childid", childid);
        pdata.put("act", "unsetmngr");
        String[] servletpair = AppHelper.pairToArray("android/mngrClient", "POST");
        ApiRequestTask task = new ApiRequestTask(ClientsActivity.this, pdata, null, null, "unsetmngr");
        task.listener = ClientsActivity.this;
        task.execute(servletpair);

    }
}
