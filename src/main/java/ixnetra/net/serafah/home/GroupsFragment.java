package ixnetra.net.serafah.home;

import ixnetra.net.serafah.AdslActivity;
import ixnetra.net.serafah.ChngCurrActivity;
import ixnetra.net.serafah.CurrBSActivity;
import ixnetra.net.serafah.MoneyEditActivity;
import ixnetra.net.serafah.MoneySendActivity;
import ixnetra.net.serafah.PaidActivity;
import ixnetra.net.serafah.PayOneline;
import ixnetra.net.serafah.R;
import ixnetra.net.serafah.ReceiveMoneyActivity;
import ixnetra.net.serafah.SabaActivity;
import ixnetra.net.serafah.SadadActivity;
import ixnetra.net.serafah.ServicesActivity;
import ixnetra.net.serafah.TelActivity;
import ixnetra.net.serafah.TransferActivity;
import ixnetra.net.serafah.adapter.GroupServiceAdapter;
import ixnetra.net.serafah.store.CategoryActivity;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Home screen grid of service groups; each group opens a screen chosen by its "group_network"
 * code.
 */
public class GroupsFragment extends Fragment implements ResponseListener {

    // Views
    private GridView gridView; // Displays groups of links in a grid
    private FloatingActionButton onlinePayButton; // Button to navigate to online payment screen
    private LayoutInflater inflater; // Used to inflate layout views

    // Database & session
    private LocalCacheDb cacheDb; // Local cache for storing data
    private SessionManager prefs; // Stores user session and preferences

    // Set to "1" to request fresh data from the server
    private String fromServer = "0";

    // Stores arguments from the last server response
    private String[] lastArgs;

    /**
     * This method initializes and sets up views and listeners.
     */
    public void setupViews() {
        prefs = new SessionManager(getActivity()); // Load user session
        // The cache database name includes the client id, keeping each login's groups separate.
        cacheDb = new LocalCacheDb(getActivity(), AppHelper.appName + "db" + prefs.getLogin("client_id")); // Open local DB for this client

        gridView = getView().findViewById(R.id.gridview); // Grid to show available services/groups
        onlinePayButton = getView().findViewById(R.id.onlinepay); // FloatingActionButton for online payment

        // Set click listener for online payment button
        onlinePayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Navigate to PayOneline activity
                Intent intent = new Intent();
                intent.setClass(getActivity(), PayOneline.class);
                getActivity().startActivity(intent); // Launch PayOneline Activity
            }
        });
    }

    /**
     * Handles server responses for group loading.
     */
    @Override
    public void onResponse(String result, String action, String... arg) {
        // Saved before parsing so showGroups can read it when deciding on caching.
        lastArgs = arg; // Store arguments (used to determine if caching is needed)

        try {
            JSONObject json = new JSONObject(result); // Parse server response into JSON
            String resultCode = json.getString("resultCode"); // Result code from server
            String resultDesc = json.getString("resultDesc"); // Result description (message)

            if (resultCode.equals("0")) { // Success
                if (action.equals("getgroups")) {
                    // If action is to load groups, show them on the grid
                    showGroups(AppHelper.jsonDataToLinkedMaps(json));
                }
            } else {
                // Show server-side error message
                Toast.makeText(getActivity(), "" + resultDesc, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Handle any JSON parsing or runtime errors
            Toast.makeText(getActivity(), "" + ("خطاء اثنا معالجة البيانات"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Displays the list of groups in the GridView.
     * Handles item click events to navigate to the relevant service screens.
     */
    public void showGroups(final ArrayList<LinkedHashMap<String, Object>> groups) {
        // For null or empty lists the grid keeps its previous adapter and no message is shown.
        if (groups != null && groups.size() > 0) {
            // Cache the response data when the first response argument is "0"
            if (lastArgs != null && lastArgs[0].equals("0")) {
                cacheDb.saveRows(cacheDb.groupsTable, groups);
                cacheDb.close();
            }

            // Create adapter and bind it to the GridView
            GroupServiceAdapter adapter = new GroupServiceAdapter(getActivity(), R.layout.item_group_new, groups, "groups");
            gridView.setAdapter(adapter);

            // Handle item clicks in GridView
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    // Get network code for the selected group
                    String groupNetwork = groups.get(position).get("group_network").toString();
                    Intent intent = new Intent();

                    // Extract additional group information
                    String groupIds = groups.get(position).get("group_ids").toString(); // Service IDs
                    intent.putExtra("ids", groupIds);
                    String groupTitle = groups.get(position).get("group_name").toString(); // Display title
                    intent.putExtra("title", groupTitle);

                    // Launch corresponding activity based on group network code
                    if (groupNetwork.equals("01")) {
                        intent.setClass(getActivity(), AdslActivity.class);
                    } else if (groupNetwork.equals("77")) {
                        intent.setClass(getActivity(), PaidActivity.class);
                    } else if (groupNetwork.equals("11")) {
                        intent.setClass(getActivity(), TransferActivity.class);
                    } else if (groupNetwork.equals("22")) {
                        intent.setClass(getActivity(), MoneySendActivity.class);
                    } else if (groupNetwork.equals("33")) {
                        intent.setClass(getActivity(), ReceiveMoneyActivity.class);
                    } else if (groupNetwork.equals("44")) {
                        intent.setClass(getActivity(), PayOneline.class);
                    } else if (groupNetwork.equals("71")) {
                        intent.setClass(getActivity(), SabaActivity.class);
                    } else if (groupNetwork.equals("00")) {
                        intent.setClass(getActivity(), TelActivity.class);
                    } else if (groupNetwork.equals("53")) {
                        // Codes 53 and 54 open the same screen and differ only in the "opt" extra.
                        intent.putExtra("opt", "0"); // Option 0
                        intent.setClass(getActivity(), CurrBSActivity.class);
                    } else if (groupNetwork.equals("54")) {
                        intent.putExtra("opt", "1"); // Option 1
                        intent.setClass(getActivity(), CurrBSActivity.class);
                    } else if (groupNetwork.equals("store")) {
                        intent.setClass(getActivity(), CategoryActivity.class);
                    } else if (groupNetwork.equals("83")) {
                        intent.setClass(getActivity(), MoneyEditActivity.class);
                    } else if (groupNetwork.equals("502")) {
                        intent.setClass(getActivity(), SadadActivity.class);
                    } else if (groupNetwork.equals("94")) {
                        // This row also needs an "id".
                        intent.putExtra("serviceId", groups.get(position).get("id").toString()); // Service ID
                        intent.setClass(getActivity(), ChngCurrActivity.class);
                    } else {
                        // Default action: go to ServicesActivity
                        intent.setClass(getActivity(), ServicesActivity.class);
                    }

                    // Start the selected activity
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Sends a request to the server to load the list of groups.
     */
    public void loadGroups() {
        // Prepare request parameters
        LinkedHashMap<String, String> jsonPairs = new LinkedHashMap<>();
        // Sent before the reset so this request carries the forced value.
        jsonPairs.put("isserver", fromServer); // Fetch from server if "1"
        fromServer = "0"; // Reset to default

        // Prepare and execute AsyncTask for API request
        String[] pairs = AppHelper.pairToArray("getgroups", "POST");
        ApiRequestTask task = new ApiRequestTask(getActivity(), jsonPairs, null, null, "getgroups");
        task.listener = this; // Set listener to handle server response
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pairs); // Run task on thread pool
    }

    /**
     * Inflates the main layout when the fragment is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater; // Save inflater for later use
        return inflater.inflate(R.layout.groups_layout, container, false); // Inflate group layout
    }

    /**
     * Sets up the UI when the fragment view is created.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Set the Action Bar title and buttons
        AppHelper.setupActionBarWithButtons(getActivity(), "الخدمات", "groups");

        setupViews(); // Initialize views and listeners
        loadGroups(); // Request the groups
    }

    /**
     * Refreshes the group list from the server.
     * This can be called externally to refresh data.
     */
    public void refreshMyData() {
        fromServer = "1"; // Force server reload
        loadGroups(); // Call load method again
    }
}
