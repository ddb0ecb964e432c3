// Stand-in for jcoord's LatLng: a latitude/longitude in degrees.
package uk.me.jstott.jcoord;

public class LatLng {
    private final double lat;
    private final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
