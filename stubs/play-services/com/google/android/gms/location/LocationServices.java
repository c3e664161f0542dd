/*
 * Stand-in for Google Play services' LocationServices (the device's Play services app can't be had
 * here): it hands out clients that work through Android's LocationManager.
 */
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
