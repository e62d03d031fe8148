/*
 * Shows a city picker and, for the chosen city, a list of agents and branches fetched from the
 * server. onCreate sets up the views, then sends a getcities request. Both requests come back
 * through onResponse, which checks the action string: getcities fills the spinner, and getwakeels
 * rebuilds the detail list. The cities field is shared between showCities and the spinner
 * listener. Spinner positions are one ahead of cities indexes because a prompt entry sits at
 * position 0.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.ResponseListener;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;

public class WakeelsActivity extends AppCompatActivity implements ResponseListener {
    private Spinner citySpinner;
    private LinearLayout detailLayout;
    /**
     * Holds the last non-empty city list received; spinner position p maps to cities index p - 1.
     */
    private ArrayList<LinkedHashMap<String, Object>> cities;
    private String searchText = "";
    /**
     * Holds the extra arguments passed to the most recent onResponse call; it is assigned only
     * there.
     */
    private String[] requestArgs;
    private String currentId = "0";

    private void initViews() {
        //--init vars--
        detailLayout = findViewById(R.id.lindetail);
        citySpinner = findViewById(R.id.cityid);

        //-- selecting a city loads its agents
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the prompt entry, so selecting it sends no request; for example,
                // position 3 reads cities index 2.
                if (position > 0) {
                    int index = position - 1;
                    String cityId = cities.get(index).get("id").toString();
                    requestWakeels(cityId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    //-- adding detail content
    private void addDetailView(String addText) {
        // Builds one selectable, framed text row per agent, with padding and margins given in
        // pixels, stretched to the full width of detailLayout.
        TextView dynamic = new TextView(this);
        dynamic.setText(addText);
        dynamic.setBackgroundResource(R.drawable.txtlines_1);
        dynamic.setPadding(10, 25, 10, 25);
        dynamic.setTextIsSelectable(true);
        dynamic.setTextSize(18f);

        LinearLayout.LayoutParams lpdyn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpdyn.setMargins(10, 5, 10, 10);
        dynamic.setLayoutParams(lpdyn);

        detailLayout.addView(dynamic);
    }

    private void showCities(ArrayList<LinkedHashMap<String, Object>> cityList) {
        // A null or empty list leaves the previous cities and adapter in place and only shows a
        // toast.
        if (cityList != null && cityList.size() > 0) {
            cities = cityList;

            List<String> spinnerList = new ArrayList<>();
            // The prompt takes position 0 and moves every city name down by one, matching the
            // offset used in onItemSelected.
            spinnerList.add("اختر المدينة");
            for (int i = 0; i < cityList.size(); i++) {
                spinnerList.add(cityList.get(i).get("city_name").toString());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<>(WakeelsActivity.this,
                    android.R.layout.simple_spinner_dropdown_item, spinnerList);
            citySpinner.setAdapter(adapter);
        } else {
            Toast.makeText(this, "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    private void requestCities() {
        LinkedHashMap<String, String> inMap = new LinkedHashMap<>();
        String[] pair = AppHelper.pairToArray("getcities", "POST");
        // The action name given to the task must be the same string onResponse compares, or the
        // reply is dropped. THREAD_POOL_EXECUTOR lets this task run alongside others instead of
        // queuing behind them.
        ApiRequestTask task = new ApiRequestTask(this, inMap, null, null, "getcities");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
    }

    private void requestWakeels(String cityId) {
        LinkedHashMap<String, String> inMap = new LinkedHashMap<>();
        // The city id is the string form of the "id" value from the selected city map.
        inMap.put("cityid", cityId); //-- city ID

        String[] pair = AppHelper.pairToArray("getwakeels", "POST");
        ApiRequestTask task = new ApiRequestTask(this, inMap, null, null, "getwakeels");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pair);
    }

    private void showWakeels(ArrayList<LinkedHashMap<String, Object>> items) {
        if (items != null && items.size() > 0) {
            // Clearing first replaces the previous city's agents instead of appending to them.
            detailLayout.removeAllViews();
            for (int i=0; i<items.size(); i++) {
                // Every item must carry all five keys. A missing one throws in toString, and
                // because this runs inside onResponse's try, the user sees the generic
                // processing-error toast.
                String name = items.get(i).get("full_name").toString();
                String tadawul = items.get(i).get("trade_name").toString();
                String admin = items.get(i).get("admin_name").toString();
                String address = items.get(i).get("address").toString();
                String contact = items.get(i).get("contacts").toString();

                String fName = name + " / "+ tadawul;
                // The manager line appears only when admin_name is non-empty; the address and
                // contacts lines always appear. For example, name "A", trade "B" and empty admin
                // give "A / B" followed by the address and contact lines.
                if (!admin.equals(""))
                    fName += "\n" + "المدير: " + admin;
                fName += "\n" + "العنوان: " + address ;
                fName += "\n" + "بيانات التواصل: " + contact;
                addDetailView(fName);
            }
        } else {
            Toast.makeText(this, "لم يتم العثور على وكلاء وفروع في المدينة التي اخترتها!", Toast.LENGTH_SHORT).show();
            // On an empty result the old city's rows are removed so they are not shown under the
            // new selection.
            detailLayout.removeAllViews();
        }
    }

    @Override
    public void onResponse(String outMessage, String action, String... args) {
        requestArgs = args;
        try {
            // The reply must be JSON with string fields resultCode and resultDesc; "0" means
            // success. Non-JSON text or a missing field jumps to the catch and its generic toast.
            JSONObject jsonObject = new JSONObject(outMessage);
            String resultCode = jsonObject.getString("resultCode");
            String resultDesc = jsonObject.getString("resultDesc");

            if (resultCode.equals("0")) {//-- Success
                if (action.equals("getcities")) {
                    ArrayList<LinkedHashMap<String, Object>> list = AppHelper.jsonDataToLinkedMaps(jsonObject);
                    showCities(list);
                } else if (action.equals("getwakeels")) {
                    ArrayList<LinkedHashMap<String, Object>> list = AppHelper.jsonDataToLinkedMaps(jsonObject);
                    showWakeels(list);
                }
            } else { //-- Failed
                String msg = "";
                // A failed getwakeels shows a fixed "no agents in this city" message; any other
                // failed action shows the server's resultDesc.
                if (action.equals("getwakeels")) {
                    msg = "لم يتم العثور على وكلاء وفروع في المدينة التي اخترتها!";
                } else
                    msg = resultDesc;
                Toast.makeText(this, "" + msg, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Toast.makeText(this, "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeels);

        // initViews must run before requestCities so that citySpinner and detailLayout exist when
        // the reply arrives.
        AppHelper.setupActionBarWithButtons(this, "الوكلاء والفروع", "");
        initViews();
        requestCities();
    }
}
