/*
 * Shows a paged list of records for one numbered section, plus a popup search form whose fields
 * are built from metadata the server sends. Every request goes through ApiRequestTask, and its
 * JSON reply comes back to onResponse, which routes "getdatagallary" replies to showGallery and
 * "getdataformsearch" replies to buildSearchForm. Paging state is shared by all request paths:
 * lastId holds the id of the last row shown, and fromServer is a one-shot flag that is reset to
 * "0" right after it goes into a request. Once the search form has loaded, loadGallery sends its
 * requests through submitSearch, so scrolling for more rows keeps the chosen filters. Replies are
 * written to a per-client LocalCacheDb when the first response argument is "0".
 */
package ixnetra.net.serafah.home;

import ixnetra.net.serafah.R;
import ixnetra.net.serafah.adapter.RecordAdapter;
import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.EndlessScrollListener;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryFragment extends Fragment implements ResponseListener {

    // Views
    private ListView listView;
    /**
     * Container inside the popup form that holds the generated inputs; each input is tagged with
     * its field name, and submitSearch finds it again by that tag.
     */
    private LinearLayout searchFormLayout;
    private FloatingActionButton addButton;
    private SwipeRefreshLayout refreshLayout;
    private TextView loadMoreText;

    // Adapters
    private RecordAdapter adapter;

    // Data collections
    private ArrayList<LinkedHashMap<String, Object>> galleryItems;
    /**
     * Field name to the option rows of that spinner; row i matches spinner position i + 1, because
     * position 0 holds the hint.
     */
    private LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> spinnerValues;
    /**
     * Form metadata keyed by the raw "type@...@name@hint" tag; once it is non-null, loadGallery
     * filters through submitSearch instead of sending a plain request.
     */
    private LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> searchResults;

    // Layout utilities
    private LayoutInflater inflater;
    private ViewGroup container;
    /**
     * Replaced on each FAB click, so the close and submit buttons dismiss the most recently opened
     * popup.
     */
    private PopupWindow searchPopup;

    // Database and session
    private LocalCacheDb cacheDb; // Local database for caching records
    private SessionManager prefs; // Session/preferences manager

    // Section and paging info
    public String section = "-1";
    /**
     * Sent as "lastid" so the server returns the rows after this one; showGallery sets it from the
     * last row received, and a refresh or a new search clears it to "".
     */
    private String lastId = "0";
    /**
     * "1" asks the server to skip its cache; each request builder copies it and then resets it to
     * "0", so a forced reload covers only one request.
     */
    private String fromServer = "0";
    /**
     * Arguments of the latest reply, kept so that showGallery and buildSearchForm can decide
     * whether to cache.
     */
    private String[] responseArgs;

    /**
     * Returns the section title based on the current section ID.
     */
    private String getSectionTitle() {
        // Sections with no branch here, such as "3" or the default "-1", get an empty title.
        String title = "";
        if (section.equals("0")) {
            title = "بيانات العمليات";
        } else if (section.equals("1")) {
            title = "التأمينات";
        } else if (section.equals("2")) {
            title = "اليوميات";
        } else if (section.equals("4")) {
            title = "الحوالات المالية";
        } else if (section.equals("9")) {
            title = "الفواتير";
        } else if (section.equals("10")) {
            title = "فواتير " + getResources().getString(R.string.mobilepay);
        }
        return title;
    }

    /**
     * Dynamically builds the search form based on received metadata.
     */
    private void buildSearchForm(LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> records) {
        // Assigned before the empty check, so an empty map still switches loadGallery to
        // submitSearch, which then sends no filter fields.
        searchResults = records;

        // Check if data was received
        if (searchResults == null || searchResults.size() <= 0) {
            Toast.makeText(getActivity(), "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }

        // Cache the result in the local DB when the first response argument is "0"
        if (responseArgs != null && responseArgs[0].equals("0")) {
            LinkedHashMap<String, Object> json = new LinkedHashMap<>();
            json.put("resultCode", "0");
            json.put("resultDesc", "0");
            json.put("data", searchResults);
            JSONObject jsonObject = new JSONObject(json);

            cacheDb.saveText("getdataformsearch" + section, jsonObject.toString(), section);
            cacheDb.close();
        }

        // The form is built anew from the records, so a reload does not append a second copy
        searchFormLayout.removeAllViews();
        // Process each entry in the result
        for (Map.Entry<String, ArrayList<LinkedHashMap<String, Object>>> entry : searchResults.entrySet()) {
            String formTag = entry.getKey();
            ArrayList<LinkedHashMap<String, Object>> fieldValues = entry.getValue();

            // For a tag like "cmb@x@city@City", parts[0] is the widget type, parts[2] the request
            // field name and view tag, and parts[3] the hint.
            String[] parts = formTag.split("@");

            // If it's a text, number or date input field
            if (parts[0].equals("text") || parts[0].equals("number") || parts[0].equals("date")) {
                // Inflate the layout
                View child = inflater.inflate(R.layout.input_layout, null);
                EditText inputField = (EditText) child.findViewById(R.id.text_input);
                inputField.setHint(parts[3]); // Set hint from meta data
                inputField.setTag(parts[2]); // Set tag as field name or ID

                // Set input type based on the field type
                if (parts[0].equals("number")) {
                    inputField.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                } else if (parts[2].contains("date")) {
                    inputField.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            selectDate(inputField);
                        }
                    });
                }
                searchFormLayout.addView(child);

            } else if (parts[0].equals("cmb")) {


                // If it's a combo box (spinner)
                View child = inflater.inflate(R.layout.select_layou, null);
                Spinner spinner = (Spinner) child.findViewById(R.id.sinput_select);


                // The tag has to be set before the view is added, because the spinner is looked up
                // again by this tag a few lines below.
                spinner.setTag(parts[2]);
                searchFormLayout.addView(child);
                spinnerValues.put(parts[2], fieldValues);

                // The hint goes first as a placeholder option at position 0, which submitSearch
                // treats as "no filter".
                List<String> items = new ArrayList<>();
                items.add(parts[3]);
                for (int j = 0; j < fieldValues.size(); j++) {
                    // Each option shows the first two values of its row in map order, so a row
                    // {id=5, name=Cairo} is listed as "5 Cairo".
                    items.add(fieldValues.get(j).values().toArray()[0].toString() + " " + fieldValues.get(j).values().toArray()[1].toString());
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity().getBaseContext(),
                        android.R.layout.simple_spinner_dropdown_item, items);
                // findViewWithTag returns the first view in the layout with this tag, so two
                // spinners sharing a field name would both resolve to the earlier one.
                Spinner spinnerx = (Spinner) searchFormLayout.findViewWithTag(parts[2]);

                spinnerx.setAdapter(adapter);

            }
        }
    }

    /**
     * Loads the gallery data (records).
     */
    private void loadGallery() {
        loadMoreText.setVisibility(View.VISIBLE); // Show loading indicator

        // With the form loaded, later pages and refreshes carry the current filter values.
        if (searchResults != null) { // If the search form has been loaded
            submitSearch();
        } else {
            // Prepare request parameters
            LinkedHashMap<String, String> jsonPairs = new LinkedHashMap<>();
            jsonPairs.put("section", section);
            jsonPairs.put("lastid", lastId);
            jsonPairs.put("isserver", fromServer);
            // Resetting right after use makes only this one request bypass the server cache.
            fromServer = "0";

            String[] requestPairs = AppHelper.pairToArray("getdatagallary", "POST");
            ApiRequestTask task = new ApiRequestTask(getActivity(), jsonPairs, null, null, "getdatagallary");
            task.listener = this;
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestPairs);
        }
    }

    /**
     * Loads the search form.
     */
    private void loadSearchForm() {
        LinkedHashMap<String, String> jsonPairs = new LinkedHashMap<>();
        jsonPairs.put("section", section);
        // The same endpoint name that buildSearchForm uses as its cache key prefix; "isformsearch"
        // marks this as a request for form metadata.
        jsonPairs.put("isformsearch", "1");
        jsonPairs.put("isserver", fromServer);
        fromServer = "0";

        String[] requestPairs = AppHelper.pairToArray("getdataformsearch", "POST");
        ApiRequestTask task = new ApiRequestTask(getActivity(), jsonPairs, null, null, "getdataformsearch");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestPairs);
    }

    /**
     * Submits the search form to the server and loads matching records.
     */
    private void submitSearch() {
        // Can only happen before a form reply has arrived, because buildSearchForm sets the field
        // even when the reply is empty.
        if (searchResults == null) {
            AppHelper.showInfoDialog(getActivity(), "البحث", "خطا في البيانات المطلوبة");
            return;
        }

        // Collect field values
        LinkedHashMap<String, String> jsonPairs = new LinkedHashMap<>();
        for (Map.Entry<String, ArrayList<LinkedHashMap<String, Object>>> entry : searchResults.entrySet()) {
            String formTag = entry.getKey();
            ArrayList<LinkedHashMap<String, Object>> fieldValues = entry.getValue();

            String[] parts = formTag.split("@");

            if (parts[0].equals("text") || parts[0].equals("number") || parts[0].equals("date")) {
                // Relies on buildSearchForm having tagged each input with parts[2]; an empty box
                // is still sent, as an empty string.
                EditText inputField = (EditText) searchFormLayout.findViewWithTag(parts[2]);
                jsonPairs.put(parts[2], inputField.getText().toString());

            } else if (parts[0].equals("cmb")) {
                Spinner spinner = (Spinner) searchFormLayout.findViewWithTag(parts[2]);
                spinner.getSelectedItem().toString();
                int selectedPos = spinner.getSelectedItemPosition();

                // Position 0 is the hint, so an unselected spinner leaves its field out of the
                // request entirely.
                if (selectedPos <= 0) {
                    continue;
                }

                // Moves past the hint: choosing spinner position 3 sends the "id" of spinnerValues
                // row 2.
                selectedPos--;
                ArrayList<LinkedHashMap<String, Object>> linkedHashMaps = spinnerValues.get(parts[2]);
                jsonPairs.put(parts[2], linkedHashMaps.get(selectedPos).get("id").toString());
            }
        }

        // Send request to server
        jsonPairs.put("section", section);
        // lastId and isserver go with the filters, so the same method serves both a first search
        // and later pages.
        jsonPairs.put("lastid", lastId);
        jsonPairs.put("isserver", fromServer);
        fromServer = "0";

        String[] requestPairs = AppHelper.pairToArray("getdatagallary", "POST");
        ApiRequestTask task = new ApiRequestTask(getActivity(), jsonPairs, null, null, "getdatagallary");
        task.listener = this;
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestPairs);
    }

    /**
     * Handles the server response (success or error).
     */
    @Override
    public void onResponse(String response, String action, String... params) {
        // Stored before parsing, so it is set even when the reply fails to parse.
        responseArgs = params;
        try {
            JSONObject result = new JSONObject(response);
            String resultCode = result.getString("resultCode");
            String resultDesc = result.getString("resultDesc");

            if (resultCode.equals("0")) { // Success
                if (action.equals("getdatagallary")) {
                    // Show gallery records
                    showGallery(AppHelper.jsonDataToLinkedMaps(result));

                } else if (action.equals("getdataformsearch")) {
                    // Build the search form dynamically
                    LinkedHashMap<String, ArrayList<LinkedHashMap<String, Object>>> data = new LinkedHashMap<>();
                    // Keys are read in the order JSONObject iterates them, and that order sets the
                    // order of fields in the form.
                    JSONObject dataObject = new JSONObject(result.getJSONObject("data").toString());
                    Iterator<String> iterator = dataObject.keys();

                    while (iterator.hasNext()) {
                        String formTag = iterator.next();
                        ArrayList<LinkedHashMap<String, Object>> fieldValues = null;
                        try {
                            // A value that is not a JSON array throws, and its key is kept with a
                            // null list; for text fields only the key is used.
                            JSONArray arr = dataObject.getJSONArray(formTag);
                            if (arr != null) {
                                fieldValues = AppHelper.jsonArrayToMaps(arr);
                            }
                        } catch (JSONException ignored) {
                        }
                        data.put(formTag, fieldValues);
                    }
                    buildSearchForm(data);
                }
            } else {
                // Server error message
                Toast.makeText(getActivity(), "" + resultDesc, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception exception) {
            try {
                Toast.makeText(getActivity(), "" + ("خطاء اثنا معالجة البيانات"), Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {
            }
        }
        // Runs after success, server error and parse failure alike, so the loading text and the
        // refresh icon always hide.
        loadMoreText.setVisibility(View.GONE); // Hide loading text
        refreshLayout.setRefreshing(false);
    }

    /**
     * Displays the gallery records in a ListView adapter.
     */
    public void showGallery(ArrayList<LinkedHashMap<String, Object>> items) {
        // Stops the pull-to-refresh spinner on the empty-result path as well.
        refreshLayout.setRefreshing(false); // Stop refresh icon

        if (items != null && items.size() > 0) {
            // The next page request starts after this id: if the last row has id 120, the next
            // request sends lastid "120".
            lastId = items.get(items.size() - 1).get("id").toString(); // Track last item for pagination

            // Cache data locally when the first response argument is "0"
            if (items.size() > 0 && responseArgs != null && responseArgs[0].equals("0")) {
                cacheDb.saveRows("getdatagallary" + section, items);
                cacheDb.close();
            }

            // A null adapter, set by a refresh or a new search, means the list is replaced;
            // otherwise the rows are appended to the list the adapter already shows.
            if (adapter == null) {
                galleryItems = items;
                adapter = new RecordAdapter(getActivity(), R.layout.item_gallary_table_data, items, section);
                listView.setAdapter(adapter);
            } else {
                galleryItems.addAll(items);
                // The scroll listener below is set again after each non-empty page, and reaching
                // the bottom calls loadGallery for the next page.
                adapter.notifyDataSetChanged();
            }

            // Load more items when scrolling to the bottom
            listView.setOnScrollListener(new EndlessScrollListener() {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    loadGallery();
                }
            });

        } else {
            // On an empty page the current list and lastId stay as they are, so rows already shown
            // remain.
            Toast.makeText(getActivity(), "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called when the fragment's view is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        spinnerValues = new LinkedHashMap<>();

        // Load session and local database
        prefs = new SessionManager(getActivity());
        // The database name includes the client id, so each logged-in client keeps a separate
        // cache.
        cacheDb = new LocalCacheDb(getActivity(), AppHelper.appName + "db" + prefs.getLogin("client_id"));

        // Force reload from server if intent extra is set
        Bundle extras = getActivity().getIntent().getExtras();
        // Any "isserver" extra forces a server reload for the first request, whatever its value.
        if (extras != null && extras.containsKey("isserver")) {
            fromServer = "1";
        }

        // Specific section checks for forced server sync
        if (section.equals("3") && prefs.getGeneral("isservernote").equals("1")) {
            fromServer = "1";
            // Each stored flag is cleared as soon as it is read, so only the first view of the
            // matching section bypasses the cache.
            prefs.putGeneralPref("isservernote", "");
        }
        if (section.equals("2") && prefs.getGeneral("isserverdaily").equals("1")) {
            fromServer = "1";
            prefs.putGeneralPref("isserverdaily", "");
        }
        if (section.equals("10") && prefs.getGeneral("isserverpay").equals("1")) {
            fromServer = "1";
            prefs.putGeneralPref("isserverpay", "");
        }
        if (section.equals("4") && prefs.getGeneral("isserverreceivemoney").equals("1")) {
            fromServer = "1";
            prefs.putGeneralPref("isserverreceivemoney", "");
        }
        if (section.equals("4") && prefs.getGeneral("isserversendmoney").equals("1")) {
            // Section 4 has two flags, and either one forces a server reload.
            fromServer = "1";
            prefs.putGeneralPref("isserversendmoney", "");
        }
        if (section.equals("0") && prefs.getGeneral("isserversubmit").equals("1")) {
            fromServer = "1";
            prefs.putGeneralPref("isserversubmit", "");
        }

        // Layout is inflated here, but the views are looked up in onViewCreated, after getView()
        // is available.
        return inflater.inflate(R.layout.gallary_table_data, container, false);
    }

    /**
     * Initializes views and sets listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        AppHelper.setupActionBarWithButtons(getActivity(), getSectionTitle(), "gallary");

        loadMoreText = getView().findViewById(R.id.txtloadmore);
        listView = getView().findViewById(R.id.listview);
        refreshLayout = getView().findViewById(R.id.swiperefresh);
        addButton = getView().findViewById(R.id.fab);

        // Inflated once and reused by every popup, so typed values and spinner choices stay
        // between openings.
        final View searchForm = inflater.inflate(R.layout.layou_search_form, null);
        searchFormLayout = searchForm.findViewById(R.id.linformsearch);

        // Show search form popup on FAB click
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Focusable and full screen, so the popup takes input until the close or submit
                // button dismisses it.
                searchPopup = new PopupWindow(searchForm, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
                searchPopup.showAtLocation(container, Gravity.CENTER, 0, 0);

                // Load search form if not already loaded
                if (searchResults == null) {
                    // Clears fields left over from a failed load before asking the server again;
                    // once a form has loaded, it is not requested again from here.
                    searchFormLayout.removeAllViews();
                    loadSearchForm();
                }
            }
        });

        // Handle close button of search form
        Button closeButton = searchForm.findViewById(R.id.btnclose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchPopup.dismiss();
            }
        });

        // Handle search submit button
        Button submitButton = searchForm.findViewById(R.id.btnpostsearch);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing lastId and the adapter makes the next showGallery replace the list with
                // the first page of matches.
                lastId = "";
                adapter = null;
                submitSearch();
                searchPopup.dismiss();
            }
        });

        // Handle pull-to-refresh
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Forces this reload past the server cache; loadGallery resets the flag after
                // using it.
                fromServer = "1";
                lastId = "";
                adapter = null;
                loadGallery();
            }
        });

        // Start loading gallery data
        loadGallery();
    }

    /**
     * Reloads data from server (used when user triggers refresh).
     */
    public void refreshMyData() {
        // The list state is reset as in a pull-to-refresh, and the form metadata is reloaded as
        // well.
        fromServer = "1";
        lastId = "";
        adapter = null;
        galleryItems = null;
        loadGallery();

        // Set again because loadGallery, directly or through submitSearch, has already reset the
        // flag to "0".
        fromServer = "1";
        loadSearchForm();
    }

    /**
     * Shows date picker for selecting date into an EditText.
     */
    public void selectDate(EditText editText) {
        // Get current date
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // Show date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(final DatePicker datePicker, final int year, int month, int dayOfMonth) {
                // DatePicker months start at 0, so adding 1 gives the calendar month number.
                month++;
                // Format month and day to always have 2 digits
                String monthText = month + "";
                // Pads to two digits, so month 3 becomes "03" and day 7 becomes "07", which gives
                // a year-MM-dd string.
                if (month < 10) {
                    monthText = "0" + month;
                }

                String dayText = dayOfMonth + "";
                if (dayOfMonth < 10) {
                    dayText = "0" + dayOfMonth;
                }

                // Set selected date in EditText
                editText.setText(year + "-" + monthText + "-" + dayText);
            }
        }, year, month, day);

        datePickerDialog.show();
    }

}
