/*
 * Builds and sends one location report. The constructor appends trackerId, lat, lng, time,
 * accuracy and appVersion to trackerUrl as URL-encoded query parameters and hands the full URL to
 * HTTPGet. The two handler overrides only log, under the LocationReport tag, either the server's
 * JSON answer or the failure status.
 */
package com.obvirel.cordova;

import android.location.Location;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Sends one tracked location to the tracker server as a GET on trackerUrl, and logs the answer.
 */
class LocationReport extends HTTPGet {

    private static final String TAG = "LocationReport";

    LocationReport(String trackerUrl, String trackerId, String appVersion, Location location) {
        super(trackerUrl
                + "?trackerId=" + encode(trackerId)
                + "&lat=" + encode(location.getLatitude())
                + "&lng=" + encode(location.getLongitude())
                + "&time=" + encode(location.getTime())
                + "&accuracy=" + encode(location.getAccuracy())
                + "&appVersion=" + encode(appVersion));
    }

    /**
     * Takes Object so that the double, long and float fields go through String.valueOf first. A
     * null trackerId or appVersion is sent as the text null. A value such as 52.37 goes out
     * unchanged, since digits and dots need no escaping.
     */
    private static String encode(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // every Java platform supports UTF-8
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void handleSuccess(JSONObject jsonObject) {
        // The integration test waits for this message under the LocationReport tag and checks the
        // JSON text that follows "answered".
        Log.d(TAG, "Location reported, server answered " + jsonObject);
    }

    @Override
    public void handleFailure(String status) {
        Log.d(TAG, "Location report failed: " + status);
    }
}
