/*
 * Stand-in for Google Play services' LocationCallback (the device's Play services app can't be had
 * here): FusedLocationProviderClient calls it with each location that LocationManager reports.
 */
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
