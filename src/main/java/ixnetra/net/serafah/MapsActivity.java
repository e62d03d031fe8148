/*
 * Shows a map with the logged-in client's own stored position and markers for other clients'
 * locations fetched from the server. Setup runs as a chain: onCreate checks the session, opens the
 * client's cache database and asks the map fragment for the map. onMapReady places the client's
 * own marker and calls fetchLocations, and the reply comes back through onResponse, which hands
 * the rows to addMarkers. As in MainActivity, isServer is a one-shot flag used up by the next
 * request, and the extra values of the last response decide whether rows are cached.
 */
package ixnetra.net.serafah;

import ixnetra.net.serafah.util.ApiRequestTask;
import ixnetra.net.serafah.util.AppHelper;
import ixnetra.net.serafah.util.LocalCacheDb;
import ixnetra.net.serafah.util.ResponseListener;
import ixnetra.net.serafah.util.SessionManager;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

public class MapsActivity extends FragmentActivity implements ResponseListener, OnMapReadyCallback {

    private GoogleMap googleMap;

    private SessionManager preferences;
    private String isServer = "0";
    private String[] callbackArgs; // extra values passed back with the last response
    private LocalCacheDb database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        preferences = new SessionManager(this);
        // As in MainActivity, the screen closes when no client is logged in.
        if (!preferences.ensureLoggedIn()) {
            finish();
            return;
        }

        database = new LocalCacheDb(this, AppHelper.appName + "db" + preferences.getLogin("client_id"));

        // Get the SupportMapFragment and request notification
        // when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // googleMap stays null until onMapReady runs. fetchLocations is called only from there or
        // from refreshMyData, so markers are never added before the map exists.
        mapFragment.getMapAsync(this);
    }

    // Called once the map is ready: marks the user's own location, moves the camera there
    // and then loads the other locations.
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;

        double longitude;
        double latitude;
        try {
            // Stored coordinates are strings; an empty or non-numeric value throws, and the empty
            // catch then skips the marker; the other locations are fetched either way.
            longitude = Double.parseDouble(preferences.getGeneral("longitude"));
            latitude = Double.parseDouble(preferences.getGeneral("latitude"));

            LatLng me = new LatLng(latitude, longitude);
            // add my location marker
            MarkerOptions markerOptions = new MarkerOptions()
                    .position(me)
                    .title(preferences.getLogin("trade_name") + "")
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_red));
            // Google Maps keeps only one info window open, so a later showInfoWindow call in
            // addMarkers replaces this one.
            this.googleMap.addMarker(markerOptions).showInfoWindow();
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLng(me));
        } catch (Exception e) {}
        fetchLocations();
    }

    /**
     * A null or empty result shows a fixed no-data toast and returns before anything is cached.
     * Otherwise rows are cached when the first extra value of the response is "0", and each row
     * becomes a marker. Rows with missing or non-numeric coordinates throw inside the inner try
     * and are skipped. Nothing here clears the map, so new markers are added to existing ones.
     */
    private void addMarkers(ArrayList<LinkedHashMap<String, Object>> data) {
        if (data == null || data.size() <= 0) {
            Toast.makeText(MapsActivity.this, "" + "لم يتم العثور على بيانات", Toast.LENGTH_SHORT).show();
            return;
        }
        if (callbackArgs != null && callbackArgs[0].equals("0")) {
            database.saveRows(database.locationsTable, data);
            database.close();
        }
        for (int i = 0; i < data.size(); i++) {
            // The row whose id equals the logged-in client_id is skipped, since it already has the
            // red marker. A row without an id throws here, outside the inner try, and ends in
            // onResponse's error toast, so later rows get no markers.
            if (data.get(i).get("id").toString().equals(preferences.getLogin("client_id"))) {
                continue;
            }
            try {
                Double longitude = Double.parseDouble(data.get(i).get("longitude").toString());
                Double latitude = Double.parseDouble(data.get(i).get("latitude").toString());
                LatLng location = new LatLng(latitude, longitude);
                // add a marker for another location
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(location)
                        .title(data.get(i).get("trade_name") + "")
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_primary));
                googleMap.addMarker(markerOptions).showInfoWindow();
            } catch (Exception e) {}
        }
    }

    /**
     * Sends only the flag and resets it to "0". The reply is tagged "getlocations" to match
     * onResponse.
     */
    public void fetchLocations() {
        LinkedHashMap<String, String> paramMap = new LinkedHashMap<>();
        paramMap.put("isserver", isServer);
        isServer = "0";
        String[] urls = AppHelper.pairToArray("getlocations", "POST");
        ApiRequestTask runner = new ApiRequestTask(this, paramMap, null, null, "getlocations");
        runner.listener = this;
        runner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
    }

    // Handles the server response of the request identified by action
    @Override
    public void onResponse(String result, String action, String... extraVariables) {
        // Stored first so that addMarkers, called from this response, reads its extra values.
        callbackArgs = extraVariables;
        try {
            JSONObject jsonObj = new JSONObject(result);
            String resultCode = jsonObj.getString("resultCode");
            String resultDesc = jsonObj.getString("resultDesc");
            if (resultCode.equals("0")) {
                // Only the getlocations action is handled; other successful actions do nothing.
                if (action.equals("getlocations")) {
                    ArrayList<LinkedHashMap<String, Object>> serverData = AppHelper.jsonDataToLinkedMaps(jsonObj);
                    addMarkers(serverData);
                }
            } else {
                Toast.makeText(MapsActivity.this, resultDesc + "", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            // Bad JSON, a missing resultCode or resultDesc, or an exception from addMarkers all
            // end here with a fixed error toast.
            Toast.makeText(MapsActivity.this,
                    "" + "خطاء اثنا معالجة البيانات", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // finish runs after the default back handling.
        super.onBackPressed();
        finish();
        return;
    }

    /**
     * Sets the flag so the next locations request carries isserver "1", then fetches again. The
     * new markers are drawn over the existing ones.
     */
    public void refreshMyData(View v) {
        isServer = "1";
        fetchLocations();
    }
}
