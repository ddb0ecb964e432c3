// Stand-in for Play services' map Marker.
package com.google.android.gms.maps.model;

/**
 * Built directly from its options, unlike Play services, where GoogleMap.addMarker builds each
 * marker.
 */
public final class Marker {
    private final LatLng position;
    private final BitmapDescriptor icon;
    private boolean visible;
    private String title;

    public Marker(MarkerOptions options) {
        position = options.position;
        icon = options.icon;
        visible = options.visible;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
