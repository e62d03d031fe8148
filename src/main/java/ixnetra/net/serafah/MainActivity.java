/*
 * Runs the main screen after login. It hosts the bottom navigation, swaps fragments into the root
 * layout, shows a scrolling ad line and can offer to enable fingerprint sign-in. It also pulls
 * reference data from the server and caches it in a local database kept for each client. Each
 * fetch method builds a parameter map, starts an ApiRequestTask on the thread pool with this
 * activity as listener, and tags the request with an action string; onResponse then routes the
 * parsed reply by that tag to a save method. Two pieces of state link these steps: the isServer
 * flag is used up by the next request, and the extra values of the last response decide whether
 * rows are written.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.Services.OnClearFromRecentService;
import ixnetra.net.serafah.home.MoreFragment;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements ResponseListener {

    private TextView adsText;
    private SessionManager preferences;
    /**
     * One-shot flag sent as the "isserver" parameter. Each fetch method copies it into its request
     * and at once resets it to "0", so a "1" set by loadAllData or refreshing code reaches only
     * the next request.
     */
    private String isServer = "0";
    /**
     * Set by showFragment to the fragment last placed in the root layout.
     */
    public Fragment currentFragment;
    /**
     * Field names taken from the getfields reply; onResponse treats any other action found here as
     * a field data table to cache. Names are appended on every fields load, so a second load adds
     * them again.
     */
    private ArrayList<String> fieldNames = new ArrayList<>();
    private KeyguardManager keyguardManager;
    private FingerprintManager fingerprintManager;
    /**
     * Opened in onCreate under a name tied to the client; each save method closes it after
     * writing.
     */
    private LocalCacheDb database;
    private String[] callbackArgs; // extra values passed back with the last response
    private ArrayList<LinkedHashMap<String, Object>> fieldList;

    // Handles the server response of the request identified by action
    @Override
    public void onResponse(String result, String action, String... extraVariables) {
        // Stored before parsing so the save methods called from this same response see its extra
        // values; they write rows only when the first of them is "0".
        callbackArgs = extraVariables;
        try {
            JSONObject jsonObj = new JSONObject(result);
            // Both keys are read with getString, so a reply missing either one throws and ends in
            // the catch below, which shows a fixed error toast.
            String resultCode = jsonObj.getString("resultCode");
            String resultDesc = jsonObj.getString("resultDesc");
            if (resultCode.equals("0")) {
                if (action.equals("getads")) {
                    adsText.setText(resultDesc);
                    // The note id is the last space-separated word of the text. For example,
                    // "Office closed 42" gives noteId "42" and preference key "adid42". An empty
                    // stored value means the note was never closed, so the dialog opens.
                    String[] notConf = resultDesc.split(" ");
                    String noteId = notConf[notConf.length - 1];
                    String isSeen = preferences.getGeneral("adid" + noteId);
                    if (isSeen.equals("")) {
                        showNoteDialog(MainActivity.this, resultDesc, noteId);
                    }
                } else if (action.equals("getdatacurrencies")) {
                    ArrayList<LinkedHashMap<String, Object>> serverData = AppHelper.jsonDataToLinkedMaps(jsonObj);
                    saveCurrencies(serverData);
                } else if (action.equals("getmybank")) {
                    ArrayList<LinkedHashMap<String, Object>> serverData = AppHelper.jsonDataToLinkedMaps(jsonObj);
                    saveMyBank(serverData);
                } else if (action.equals("getgroups")) {
                    ArrayList<LinkedHashMap<String, Object>> serverData = AppHelper.jsonDataToLinkedMaps(jsonObj);
                    saveGroups(serverData);
                } else if (action.equals("getservices")) {
                    ArrayList<LinkedHashMap<String, Object>> serverData = AppHelper.jsonDataToLinkedMaps(jsonObj);
                    saveServices(serverData);
                } else if (action.equals("getfields")) {
                    ArrayList<LinkedHashMap<String, Object>> serverData = AppHelper.jsonDataToLinkedMaps(jsonObj);
                    fieldList = serverData;
                    onFieldsLoaded(fieldList);
                } else {
                    // Any other action is a field name that fetchDataTable used as its request
                    // tag; its rows go to a table of the same name. Actions that are not
                    // recognised are ignored.
                    if (fieldNames.contains(action)) {
                        ArrayList<LinkedHashMap<String, Object>> serverData = AppHelper.jsonDataToLinkedMaps(jsonObj);
                        saveFieldData(serverData, action);
                    }
                }
            } else {
                // A non-zero resultCode shows the server's description as a toast and saves
                // nothing.
                Toast.makeText(MainActivity.this, resultDesc + "", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(MainActivity.this,
                    "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends no parameters and is tagged "getads", so the reply lands in the ad branch of
     * onResponse.
     */
    public void fetchAds() {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        String[] urls = AppHelper.pairToArray("getads", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, "getads");
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * The flag is set before every fetch because each fetch resets it to "0"; this way all five
     * requests carry isserver "1". The requests run on the thread pool, so their replies may
     * arrive in any order.
     */
    public void loadAllData() {
        isServer = "1";
        fetchCurrencies();

        isServer = "1";
        fetchMyBank();

        isServer = "1";
        fetchGroups();

        isServer = "1";
        fetchServices();

        isServer = "1";
        fetchFields();
    }

    /**
     * Caches currency rows only when the list is non-empty and the first extra value of the
     * response is "0", and closes the database after the write. A null or empty list leaves the
     * table untouched. saveMyBank and saveGroups below follow the same rule for their tables.
     */
    public void saveCurrencies(ArrayList<LinkedHashMap<String, Object>> data) {
        if (data != null && data.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            database.saveRows(database.dataCurrenciesTable, data);
            database.close();
        }
    }

    public void saveMyBank(ArrayList<LinkedHashMap<String, Object>> data) {
        if (data != null && data.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            database.saveRows(database.myBankTable, data);
            database.close();
        }
    }

    public void saveGroups(ArrayList<LinkedHashMap<String, Object>> data) {
        if (data != null && data.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            database.saveRows(database.groupsTable, data);
            database.close();
        }
    }

    /**
     * The request is tagged "getdatacurrencies" while the endpoint is "getcurrencies". onResponse
     * matches on the tag, so the two must stay in step if either changes.
     */
    public void fetchCurrencies() {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("getcurrencies", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, "getdatacurrencies");
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void fetchGroups() {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("getgroups", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, "getgroups");
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void fetchServices() {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("getservices", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, "getservices");
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Besides the flag, sends "getfields" = "1". onResponse hands the reply to onFieldsLoaded.
     */
    public void fetchFields() {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("getfields", "1");
        paramMap.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("getfields", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, "getfields");
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Caches the field list under the same rule as the save methods. It then registers each
     * field's field_name and requests that field's data table with no parent: parentid "0" and
     * empty keyfield and fieldidp. Every row needs non-null field_name and id values. Otherwise
     * toString throws, onResponse's catch shows the error toast, and the remaining fields are
     * skipped.
     */
    public void onFieldsLoaded(ArrayList<LinkedHashMap<String, Object>> fieldList) {
        if (fieldList == null) {
            return;
        }
        if (fieldList.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            database.saveRows(database.fieldsTable, fieldList);
            database.close();
        }
        for (int i = 0; i < fieldList.size(); i++) {
            LinkedHashMap<String, Object> field = fieldList.get(i);
            String fieldName = field.get("field_name").toString();
            fieldNames.add(fieldName);
            fetchDataTable(field.get("id").toString(), fieldName, "0", "", "");
        }
    }

    /**
     * The request tag is fieldName itself, which is how onResponse finds the table to write. The
     * flag sent is whatever isServer holds when this runs, and it is then reset.
     */
    public void fetchDataTable(String id, String fieldName, String fieldParentId, String parentId, String parnetName) {
        // [fieldid, columnname, parentid, keyfield, fieldidp]
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("fieldid", id);
        paramMap.put("columnname", fieldName);
        paramMap.put("parentid", fieldParentId);
        paramMap.put("keyfield", parentId);
        paramMap.put("fieldidp", parnetName);
        paramMap.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("getdatatable", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, fieldName);
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    public void fetchMyBank() {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        String ids = "";
        // Sends the session's selected ids joined by commas, so ids 3 and 7 give curids "3,7".
        // With none selected, curids is an empty string.
        int mSize = preferences.getSelectedIds().size();
        if (mSize > 0) {
            ids = TextUtils.join(",", preferences.getSelectedIds());
        }
        paramMap.put("curids", ids);
        paramMap.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("getmybank", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, "getmybank");
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    /**
     * Writes a field's rows into the table named by tableName under the usual rule. A null list
     * becomes an empty one and so writes nothing.
     */
    public void saveFieldData(ArrayList<LinkedHashMap<String, Object>> data, String tableName) {
        if (data == null) {
            data = new ArrayList<>();
        }
        if (data.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            database.saveRows(tableName, data);
            database.close();
        }
    }

    /**
     * Home, dashboard and more replace the fragment in place, while data and map start separate
     * activities on top of this one. Returning false for any other id leaves that item unselected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener navigationListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_home:
                    showFragment(new ixnetra.net.serafah.home.HomeFragment());
                    return true;
                case R.id.navigation_dashboard:
                    showFragment(new ixnetra.net.serafah.home.GroupsFragment());
                    return true;
                case R.id.navigation_data:
                    Intent i = new Intent();
                    i.setClass(MainActivity.this, GallaryActivity.class);
                    startActivity(i);
                    return true;
                case R.id.navigation_more:
                    showFragment(new MoreFragment());
                    return true;
                case R.id.navigation_map:
                    Intent j = new Intent();
                    j.setClass(MainActivity.this, WakeelsActivity.class);
                    startActivity(j);
                    return true;
            }
            return false;
        }
    };

    /**
     * Replaces the content of the root layout with the given fragment
     */
    protected void showFragment(Fragment fragment) {
        // A null fragment is ignored, and currentFragment keeps its old value.
        if (fragment == null) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            if (fragmentTransaction != null) {
                fragmentTransaction.replace(R.id.rootLayout, fragment);
                fragmentTransaction.commit();
            }
            // Updated whenever a fragment manager exists, even if no transaction could be begun.
            currentFragment = fragment;
        }
    }

    /**
     * Gathers each of the three permissions not yet granted and asks for them in one request with
     * request code 1. Returns true only when all three are already held.
     */
    private boolean checkPermissions() {
        int permissionState1 = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionState2 = ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET);
        int permissionState3 = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE);
        List<String> permanentDenied = new ArrayList<>();
        if (permissionState1 != PackageManager.PERMISSION_GRANTED) permanentDenied.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState2 != PackageManager.PERMISSION_GRANTED) permanentDenied.add(Manifest.permission.INTERNET);
        if (permissionState3 != PackageManager.PERMISSION_GRANTED) permanentDenied.add(Manifest.permission.ACCESS_NETWORK_STATE);
        if (!permanentDenied.isEmpty()){
            ActivityCompat.requestPermissions(this, permanentDenied.toArray(new String[permanentDenied.size()]), 1);
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The permission and overlay requests come before the login check, so they run even when
        // the screen then closes.
        checkPermissions();
        AppHelper.requestOverlayPermission(this);
        BottomNavigationView navView = findViewById(R.id.navigation);
        navView.setOnNavigationItemSelectedListener(navigationListener);

        preferences = new SessionManager(this);
        // Without a logged-in session the activity finishes. Returning here keeps the rest of
        // onCreate from setting up the database and views.
        if (!preferences.ensureLoggedIn()) {
            finish();
            return;
        }
        // One cache database per client: its name ends with the logged-in client_id, so a
        // different account uses a separate database.
        database = new LocalCacheDb(this, AppHelper.appName + "db" + preferences.getLogin("client_id"));
        this.adsText = (TextView) findViewById(R.id.adswidget);
        adsText.setSelected(true);

        Bundle extra = getIntent().getExtras();
        String adid = "0";
        // Only the presence of the "isnote" extra matters, not its value. It opens the gallery on
        // section "3" on top of the home fragment.
        if (extra != null && extra.get("isnote") != null) {
            adid = "1";
        }

        showFragment(new ixnetra.net.serafah.home.HomeFragment());

        if (adid.equals("1")) {
            Intent i = new Intent();
            i.putExtra("section", "3");
            i.setClass(MainActivity.this, GallaryActivity.class);
            startActivity(i);
        }

        // The ad request starts after the home fragment is shown; its reply may open the note
        // dialog.
        fetchAds();

        Intent intentService = new Intent(getBaseContext(), OnClearFromRecentService.class);
        startService(intentService);

        // The fingerprint offer needs all of these: API 23 or later, "un" and "up" extras in the
        // launching intent, no stored "isfinger" choice, fingerprint hardware, the USE_FINGERPRINT
        // permission, at least one enrolled fingerprint and a secure lock screen. If any check
        // fails, nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            extra = getIntent().getExtras();
            if (extra != null && extra.containsKey("un") && extra.containsKey("up")
                    && preferences.getGeneral("isfinger").equals("")) {
                keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
                fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
                if (fingerprintManager != null && fingerprintManager.isHardwareDetected() && ActivityCompat.checkSelfPermission(MainActivity.this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                    if (fingerprintManager.hasEnrolledFingerprints()) {
                        if (keyguardManager.isKeyguardSecure()) {
                            final Dialog dialog = new Dialog(MainActivity.this);
                            dialog.setContentView(R.layout.conf_finger_layout);
                            ToggleButton toggleButton = (ToggleButton) dialog.findViewById(R.id.btnswitchfinger);
                            toggleButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Toggling stores "1" or "0". Either value is non-empty, so
                                    // once the user toggles, the offer is not shown on later
                                    // launches.
                                    boolean isChecked = ((ToggleButton)v).isChecked();
                                    if (isChecked) {
                                        preferences.putGeneralPref("isfinger", "1");
                                    } else {
                                        preferences.putGeneralPref("isfinger", "0");
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * context must be an Activity, since it is cast to get a layout inflater. A message containing
     * "refresh" or "update" first reloads all cached data through loadAllData. Only the close
     * button marks the note seen; cancelling with back or an outside touch leaves it unseen, so it
     * shows again on the next ad fetch.
     */
    public void showNoteDialog(Context context, final String message, final String noteId) {
        final Activity activity = (Activity) context;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        View dialogView = activity.getLayoutInflater().inflate(R.layout.custom_popup_note, null);
        TextView title = (TextView) dialogView.findViewById(R.id.txtnotepopup);
        Button btnPrint = (Button) dialogView.findViewById(R.id.btnprint);
        btnPrint.setVisibility(View.GONE);

        if (message.contains("refresh") || message.contains("update")) {
            loadAllData();
        }
        title.setText("" + message);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setView(dialogView);
        dialogBuilder.create();
        final android.app.AlertDialog dialog = dialogBuilder.show();

        Button btnClose = (Button) dialogView.findViewById(R.id.btnclose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The id is derived again from the message the same way as in onResponse, not
                // taken from the noteId parameter; both give the last word.
                String[] notConf = message.split(" ");
                String noteId = notConf[notConf.length - 1];
                preferences.putGeneralPref("adid" + noteId, "seen");
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The clicked view is cast to the TextView that receives the date, so it must be a TextView.
     * The picker opens on today's date.
     */
    public void selectDate(View v) {
        final TextView dateView = (TextView) v;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added. Month and day are padded to
                // two digits, so month index 2 and day 5 give "03" and "05", and the text reads
                // year-03-05.
                ++month;
                String sm = month + "";
                String sd = dayOfMonth + "";
                if (month < 10) {
                    sm = "0" + month;
                }
                if (dayOfMonth < 10) {
                    sd = "0" + dayOfMonth;
                }
                dateView.setText(year + "-" + sm + "-" + sd);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Same caching rule as the other save methods, applied to the services table.
     */
    public void saveServices(ArrayList<LinkedHashMap<String, Object>> data) {
        if (data != null && data.size() > 0 && callbackArgs != null && callbackArgs[0].equals("0")) {
            database.saveRows(database.servicesTable, data);
            database.close();
        }
    }
}
