package com.obvirel.cordova;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

/**
 * Applies the tracking settings stored in HonkPrefsFile to the fused location provider. Each
 * location that arrives goes to the plugin instance, when there is one.
 */
public class LocationRequester {

    /** The callback of the current update request, null when none is active. */
    private static LocationCallback activeCallback;

    /**
     * With clear, the earlier update request is removed first. Updates are then requested when
     * trackingEnabled is stored as true: in detail mode with high accuracy every
     * detailModeInterval ms, else with balanced power every energyModeInterval ms and no faster
     * than energyModeMinimum ms.
     */
    @SuppressLint("MissingPermission")
    public static synchronized void clearAndRequest(Context context, boolean clear) {
        SharedPreferences settings = context.getSharedPreferences(HONKLocationTracker.PREFS_NAME, Context.MODE_PRIVATE);
        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
        if (clear && activeCallback != null) {
            client.removeLocationUpdates(activeCallback);
            activeCallback = null;
        }
        if (!settings.getBoolean("trackingEnabled", false)) {
            return;
        }
        LocationRequest request = LocationRequest.create();
        if (settings.getBoolean("detailMode", false)) {
            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(settings.getLong("detailModeInterval", 0));
        } else {
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(settings.getLong("energyModeInterval", 0))
                    .setFastestInterval(settings.getLong("energyModeMinimum", 0));
        }
        activeCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                HONKLocationTracker tracker = HONKLocationTracker.getInstance();
                if (tracker == null) {
                    return;
                }
                for (Location location : result.getLocations()) {
                    tracker.sendUpdatedLocation(location);
                }
            }
        };
        client.requestLocationUpdates(request, activeCallback, Looper.getMainLooper());
    }
}
