/*
 * Shows one record as a list of selectable lines. onCreate reads the section, id and title from
 * the intent, and loadDetails posts a request whose reply onResponse routes to showDetails.
 * showDetails renders the first row: headers is a run of "key@title" segments joined by "&&&", two
 * optional maps turn "1" or "0" values into labels, and one map marks money columns. isServer is
 * sent once and reset, so refreshMyData forces "1" on the next request only.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class DetailActivity extends AppCompatActivity implements ResponseListener {
    private SessionManager prefs;
    private LocalCacheDb db;
    private LinearLayout contentLayout;
    /**
     * section keeps "-1" and galleryid stays empty only until onCreate fills both from the intent.
     */
    private String section = "-1", isServer = "0", galleryid = "";
    private String[]        responseArgs;
    /**
     * Each value becomes its own selectable TextView, so single lines can be copied.
     */
    private void addLine(String st) {
        TextView tv = new TextView(this);
        tv.setText(st);
        tv.setBackgroundResource(R.drawable.txtlines);
        tv.setPadding(10, 25, 10, 25);
        tv.setTextIsSelectable(true);
        contentLayout.addView(tv);
    }

    /**
     * The server path is "getdatagallary", but the reply is tagged "getdatagallarydetail", which
     * is the name onResponse matches.
     */
    public void loadDetails() {
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        map.put("section", section);
        map.put("typeselect", "all");
        map.put("id", galleryid);
        map.put("isserver", isServer);
        isServer = "0"; // reset value
        String request[] = AppHelper.pairToArray("getdatagallary", "POST");
        ApiRequestTask task = new ApiRequestTask(this, map, null, null,  "getdatagallarydetail");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, request);
    }

    /**
     * Any other tag is ignored on success; a non-zero resultCode shows resultDesc in a toast, and
     * any parse failure shows the error toast.
     */
    @Override
    public void onResponse(String str, String requestType, String... args) {
        responseArgs = args;
        try {
            JSONObject jobj = new JSONObject(str);
            String resultCode = jobj.getString("resultCode"), resultDesc = jobj.getString("resultDesc");
            if (resultCode.equals("0")) {
                if(requestType.equals("getdatagallarydetail")) {
                    ArrayList<LinkedHashMap<String, Object>> data = AppHelper.jsonDataToLinkedMaps(jobj);
                    // The two list fields arrive as JSON array strings; both the raw strings and
                    // the parsed maps are passed on, the strings for caching and the maps for
                    // display.
                    String headers = jobj.get("headers").toString(),
                            listtypevalues = jobj.getString("listtypevalues");
                    ArrayList<LinkedHashMap<String, Object>> listtypevaluesdata = AppHelper.jsonArrayToMaps(new JSONArray(jobj.getString("listtypevalues")));
                    String columnstomoney = jobj.getString("listcolumnstomoney");
                    ArrayList<LinkedHashMap<String, Object>> columnstomoneydata = AppHelper.jsonArrayToMaps(new JSONArray(jobj.getString("listcolumnstomoney")));
                    showDetails(data, headers, listtypevaluesdata, listtypevalues, columnstomoneydata, columnstomoney);
                }
            } else
                Toast.makeText(this, "" + resultDesc, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(this, "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    public void showDetails(ArrayList<LinkedHashMap<String, Object>> data, String headers, ArrayList<LinkedHashMap<String, Object>> listtypevalues,
                            String listtypevaluesstring, ArrayList<LinkedHashMap<String, Object>> columnstomoney, String columnstomoneystring) {
        // Nothing is cached or cleared when no rows come back, so the lines already shown stay.
        if(data == null || data.size() <= 0) {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        // save the data
        if(responseArgs != null && responseArgs[0].equals("0")) {
            // Rows go to a table named after the section, and headers go to a section-specific
            // preference, but the two value maps are saved under shared keys.
            db.saveRows("getdatagallarydetail" + section, data);
            db.close();
            prefs.putGeneralPref("gallary_headers" + section, headers);
            prefs.putGeneralPref("listtypevalues", listtypevaluesstring);
            prefs.putGeneralPref("listcolumnstomoney", columnstomoneystring);
        }
        // Cleared before drawing so a refresh replaces the old lines instead of adding to them.
        contentLayout.removeAllViews();
        LinkedHashMap<String, Object> row = data.get(0);
        // E.g. "amt@Amount&&&st@State" gives key "amt" with title "Amount" and key "st" with title
        // "State"; a segment with no "@" throws here, and onResponse shows the error toast.
        String segments[] = headers.split("&&&");
        for(String segment : segments) {
            if(segment.equals(""))
                continue;
            String parts[] = segment.split("@");
            String key = parts[0],
                    title = parts[1];
            Object value = row.get(key);
            if(value == null)
                continue;
            // check if listtypevalues aren't empty and contains two arraylists( the first at 0 position is for fields with values equals to 1, and the second at 1 position is for 0 values)
            if(listtypevalues != null && listtypevalues.size() == 2) {
                // Only a value equal to the String "1" or "0" is swapped for its label from map 0
                // or map 1; a key missing from that map keeps the raw value.
                if(value.equals("1")) {
                    if(listtypevalues.get(0).containsKey(key)) {
                        value = (listtypevalues.get(0)).get(key);
                    }
                }
                else if(value.equals("0")) {
                    if (listtypevalues.get(1).containsKey(key)) {
                        value = (listtypevalues.get(1)).get(key);
                    }
                }
            }
            // check for money formatting
            if(columnstomoney != null && columnstomoney.size() > 0 && columnstomoney.get(0).containsKey(key)) {
                // Only the first map in the money list decides which keys get amount formatting.
                value = AppHelper.formatAmountString(value + "");
            }

            // Values whose text ends up exactly "null", empty or "0.00" after mapping and
            // formatting get no line.
            if(value.toString().equals("null") || value.toString().equals("") || value.toString().equals("0.00"))
                continue; // don't add empty values
            String line = title + ": " + value.toString();
            addLine(line);
        }
    }

    /**
     * Closes this screen after the default back handling.
     */
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        // A failed login check returns before the views and database are set up, so no request is
        // sent.
        prefs       = new SessionManager(this);
        if(!prefs.ensureLoggedIn())
            return;
        db          = new LocalCacheDb(this, AppHelper.appName + "db" + prefs.getLogin("client_id"));
        // Needs intent extras with title, section and id; without extras, getExtras() returns null
        // and these calls throw.
        AppHelper.setupActionBarWithButtons(this, getIntent().getExtras().getString("title"), "detail");
        contentLayout = findViewById(R.id.lindetail);
        section = getIntent().getExtras().getString("section");
        galleryid = getIntent().getExtras().getString("id");
        loadDetails();
    }

    /**
     * Sends isserver "1" for one reload; loadDetails resets the flag afterwards.
     */
    public void refreshMyData() {
        isServer = "1";
        loadDetails();
    }
}
