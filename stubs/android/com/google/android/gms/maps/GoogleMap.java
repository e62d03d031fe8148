// Library stand-in for Google Maps (play-services-maps is not served here): the map.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the markers added and lists the camera's centre and the markers' titles in its view. */
public class GoogleMap {
    /** The markers added, in order. */
    public final List<Marker> markers = new ArrayList<>();
    private final TextView view;
    private LatLng camera;

    GoogleMap(TextView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        render();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.target;
        render();
    }

    private void render() {
        StringBuilder text = new StringBuilder(camera == null ? "" : camera.latitude + ", " + camera.longitude + "\n");
        for (Marker m : markers) text.append("\u25cf ").append(m.getTitle()).append('\n');
        view.setText(text);
    }
}
