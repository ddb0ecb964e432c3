/*
 * Plain holder pairing a pick-up position and a vehicle position, each with a title.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import com.google.android.gms.maps.model.LatLng;

public class DescriptionLocation {
	public LatLng pickUpLocation;
	public String pickUpTitle;
	public LatLng vehicleLocation;
	public String vehicleTitle;
}
