/*
 * Orders locations by their distance from one fixed point, nearest first when sorting ascending.
 */
package uk.co.beldanor.lib.activities.patterns;

import com.google.android.gms.maps.model.LatLng;

import java.util.Comparator;

import uk.co.beldanor.lib.db.LocationDetails;

public class LocationComparator implements Comparator<LocationDetails> {

    private LatLng position;

    public LocationComparator(LatLng position) {
        super();
        this.position = position;
    }

    @Override
    public int compare(LocationDetails left, LocationDetails right) {
        // Distance is the sum of absolute latitude and longitude differences in degrees; from (51,
        // 0) to (51.1, -0.2) it is 0.1 + 0.2 = 0.3.
        double left_value = Math.abs(position.latitude - left.latitude) + Math.abs(position.longitude - left.longitude);
        double right_value = Math.abs(position.latitude - right.latitude) + Math.abs(position.longitude - right.longitude);

        double result = left_value - right_value;

        // Only the sign is returned, since casting the double difference to int would turn gaps
        // below 1 into 0.
        return (result == 0 ? 0 : (result > 0 ? 1 : -1));
    }
}
