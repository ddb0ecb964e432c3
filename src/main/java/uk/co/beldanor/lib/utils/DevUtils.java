/*
 * Gathers standalone static helpers: timing a task and showing the result in a toast, bearings
 * between two coordinates, names for the screen size class and density bucket, and a Play Services
 * availability check. The methods share no state and do not call one another, apart from the
 * bearing helper using the two private helpers below.
 */
package uk.co.beldanor.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;

public class DevUtils {
    public static final void executingTimeToast(Runnable runnable, Context context, String message) {
        // Wall-clock time is measured around a synchronous run on the calling thread, so a message
        // of "Load: " and a 42 ms run shows "Load: 42 ms".
        long time = System.currentTimeMillis();
        runnable.run();
        long delta = System.currentTimeMillis() - time;
        Toast.makeText(context, message + delta + " ms", Toast.LENGTH_SHORT).show();
    }

    public static float calculateBearing(double srcLng, double srcLat, double destLng, double destLat) {
        double dLon = destLng - srcLng;
        // Math.sin and Math.cos take radians, so the inputs are used as radians here; only the
        // final angle is converted to degrees.
        double y = Math.sin(dLon) * Math.cos(destLat);
        double x = Math.cos(srcLat) * Math.sin(destLat) - Math.sin(srcLat) * Math.cos(destLat) * Math.cos(dLon);
        double brng = Math.atan2(y, x);
        brng = Math.toDegrees(brng);
        // For example, atan2 giving -90 degrees becomes 270.
        brng = (brng + 360) % 360;//-180..180 -> 0..360
        // Mirrors the angle so it grows the other way round the circle: 270 becomes 90, and 0
        // becomes 360 rather than 0.
        brng = 360 - brng;
        return (float)brng;
    }

    private static Location convertLatLngToLocation(LatLng latLng) {
        // Only latitude and longitude are filled in; the provider string is just a label.
        Location loc = new Location("someLoc");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    public static float bearingBetweenLatLngs(double beginLng, double beginLat, double endLng, double endLat) {
        float result = 0;

        // Arguments arrive longitude first, but LatLng takes latitude first, so each pair is
        // swapped here.
        LatLng beginLatLng = new LatLng(beginLat, beginLng);
        LatLng endLatLng = new LatLng(endLat, endLng);

        // Identical points have no direction, so -1 is returned as a marker and bearingTo is not
        // called.
        if (beginLatLng.equals(endLatLng)) {
            result = -1;
        } else {
            Location beginLocation = convertLatLngToLocation(beginLatLng);
            Location endLocation = convertLatLngToLocation(endLatLng);
            // bearingTo gives degrees east of true north in the range -180 to 180, which
            // normalizeDegree then maps onto 0 to 360.
            result = beginLocation.bearingTo(endLocation);
            result = normalizeDegree(result);
        }

        return result;
    }

    public static float normalizeDegree(float value){
        if(value >= 0.0f && value <= 180.0f){
            return value;
        }else{
            // Any value outside 0 to 180 is returned as 360 plus the value, so -90 becomes 270.
            return 180f + (180f + value);
        }
    }

    public static String getSizeName(Context context) {
        String sw = "undefined";
        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // Only the size bits of screenLayout are compared; a size with no case keeps "undefined".
        switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                sw = "xlarge";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                sw = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                sw = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                sw = "small";
                break;
            default:
                break;
        }
        return  sw;
    }

    public static String getDeviceResolution(Context context) {
        String sResolutionID= "Unknown";
        int resolution = context.getResources().getDisplayMetrics().densityDpi;
        // Only exact density constants match; any other dpi value leaves "Unknown".
        switch (resolution) {
            case DisplayMetrics.DENSITY_MEDIUM:
                sResolutionID = "MDPI";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                sResolutionID = "HDPI";
                break;
            case DisplayMetrics.DENSITY_TV:
                sResolutionID = "TV";
                break;
            case DisplayMetrics.DENSITY_XHIGH:
                sResolutionID = "XHDPI";
                break;
            case DisplayMetrics.DENSITY_XXHIGH:
                sResolutionID = "XXHDPI";
                break;
            case DisplayMetrics.DENSITY_XXXHIGH:
                sResolutionID = "XXXHDPI";
                break;
            case DisplayMetrics.DENSITY_LOW:
                sResolutionID = "LDPI";
                break;
        }
        return sResolutionID;
    }

    public static boolean checkPlayServices(Context context, Activity activity) {
        boolean result = true;
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Returns true only when Play Services reports SUCCESS; every other code yields false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // Recoverable problems show the system error dialog, passing 9000 as the request
                // code.
                GooglePlayServicesUtil.getErrorDialog(resultCode, activity, 9000).show();
            } else {
                // Unrecoverable errors close the calling activity.
                activity.finish();
            }
            result = false;
        }
        return result;
    }
}
