// Library stand-in for Google Maps (play-services-maps is not served here): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    /** The stand-in lists every marker's title already, so there is no window to open. */
    public void showInfoWindow() {
    }
}
