/*
 * Runs the plugin inside real Cordova host classes under Robolectric. startHost parses plugin.xml
 * into plugin entries and builds a web view whose sendPluginResult puts each result into the list
 * that exec registered under that callback id. Every call goes through exec, which passes the
 * action to PluginManager and then drains the main looper. Permissions, the Play services package,
 * the system settings and the system LocationManager shadow serve as the device's state. Any
 * startHost call after setUp replaces the activity, web view and location shadow, so each such
 * test grants permissions and installs the package only after it.
 */
package com.obvirel.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Xml;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

import trackerserver.TrackerServer;

/**
 * Runs the plugin inside Cordova's own host classes: registered from plugin.xml and called through
 * PluginManager.exec, as a Cordova app's JavaScript calls it.
 */
@RunWith(RobolectricTestRunner.class)
public class HONKLocationTrackerTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;
    /**
     * getStatus returns an int, so statuses are compared by the enum's ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * Written into Settings.Secure by the tests and then only compared for equality with what
     * comes back.
     */
    private static final String ANDROID_ID = "9774d56d682e549c";
    /**
     * startTracking arguments: detail mode on, app version, then seconds that
     * startTrackingStoresSettingsAndRequestsDetailedUpdates expects stored as milliseconds (1.5
     * becomes 1500 for detail mode, 60 becomes 60000 and 30 becomes 30000 for energy mode).
     */
    private static final String DETAIL_MODE_ARGS = "[1, \"2.0.1\", 1.5, 60, 30]";

    /**
     * Never cleared, not even when startHost runs again, so its size keeps each callback id made
     * by exec unique within a test.
     */
    private final Map<String, List<PluginResult>> results = new HashMap<>();
    private Activity activity;
    private CordovaInterfaceImpl cordova;
    private CordovaWebViewImpl webView;
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        // Default preferences carry no TRACKER_URL.
        startHost(new CordovaPreferences());
    }

    /**
     * Builds a fresh activity, web view and location shadow each time it is called.
     */
    void startHost(CordovaPreferences preferences) throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        cordova = new CordovaInterfaceImpl(activity);
        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        // The relative path resolves against the working directory, so the tests must run from the
        // directory that holds plugin.xml.
        xml.setInput(new FileReader("plugin.xml"));
        config.parse(xml);
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                // Every result must carry a callback id that exec registered. For any other id,
                // get returns null and the add fails.
                results.get(callbackId).add(result);
            }
        };
        // Registers the entries from plugin.xml, which lets PluginManager find the
        // HONKLocationTracker service named in exec.
        webView.init(cordova, config.getPluginEntries(), preferences);
        // Location requests that the plugin makes show up here per provider, and simulated
        // locations are delivered from here.
        locationManager = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
    }

    /** Runs one action through Cordova's PluginManager; the list gathers what its callback gets. */
    List<PluginResult> exec(String action, String args) {
        // The first exec in a test gives, for example, "getTrackerId0". A second call of the same
        // action gets a higher number, so two pending calls never share one list.
        String callbackId = action + results.size();
        List<PluginResult> sent = new ArrayList<>();
        results.put(callbackId, sent);
        // The plugin may answer later, for example after a permission dialog or a location update.
        // Such results are appended to the returned list.
        webView.getPluginManager().exec("HONKLocationTracker", action, callbackId, args);
        // Runs the tasks posted to the main thread, so results from completed tasks arrive before
        // exec returns.
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    void grantLocation() {
        // Background location is not granted, which is why backgroundPermissionEnabled is expected
        // false.
        shadowOf(activity.getApplication()).grantPermissions(FINE, COARSE);
    }

    void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // GoogleApiAvailability counts Play services as available once a package of this name is
        // installed.
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    SharedPreferences settings() {
        return activity.getSharedPreferences(HONKLocationTracker.PREFS_NAME, Context.MODE_PRIVATE);
    }

    static Location location(double lat, double lng, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        // Fixed accuracy, so the tests expect 5.0 in every sent location.
        location.setAccuracy(5);
        return location;
    }

    static JSONObject json(PluginResult result) throws Exception {
        return new JSONObject(result.getMessage());
    }

    void simulate(Location location) {
        locationManager.simulateLocation(location);
        // Updates are registered on the main looper, so they only reach the plugin once the looper
        // is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void getLocationPermissionsReportsGrantedPermissions() throws Exception {
        grantLocation();
        PluginResult result = exec("getLocationPermissions", "[]").get(0);
        assertEquals(OK, result.getStatus());
        JSONObject status = json(result);
        assertTrue(status.getBoolean("anyLocationPermissionEnabled"));
        assertTrue(status.getBoolean("preciseAccuracyEnabled"));
        assertFalse(status.getBoolean("backgroundPermissionEnabled"));
        assertFalse(status.getBoolean("isLocationPermissionDenied"));
    }

    @Test
    public void requestLocationPermissionsIsAnsweredWhenTheSystemGrantsThem() throws Exception {
        List<PluginResult> sent = exec("requestLocationPermissions", "[]");
        // Nothing is answered until the system delivers the permission result.
        assertTrue(sent.isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(FINE, request.requestedPermissions[0]);

        grantLocation();
        // Passes the simulated system answer through CordovaInterfaceImpl, which routes it to the
        // plugin by request code.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(OK, sent.get(0).getStatus());
        assertTrue(json(sent.get(0)).getBoolean("preciseAccuracyEnabled"));

        // nothing is left to ask for, so the snapshot comes at once
        assertEquals(OK, exec("requestLocationPermissions", "[]").get(0).getStatus());
    }

    @Test
    public void permissionRequestRefusesASecondCallAndTellsCancelFromDenial() throws Exception {
        List<PluginResult> first = exec("requestLocationPermissions", "[]");
        // Asked while the first request is still pending.
        PluginResult second = exec("requestLocationPermissions", "[]").get(0);
        assertEquals(ERROR, second.getStatus());
        assertEquals("Already waiting on Permissions Response", second.getStrMessage());

        // a cancelled first request is an error with the snapshot, and does not count as a denial
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Empty grant results are how the system reports a cancelled request.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions, new int[0]);
        assertEquals(ERROR, first.get(0).getStatus());
        assertFalse(json(first.get(0)).getBoolean("isLocationPermissionDenied"));
        // The default true would come back for a missing key, so false proves that
        // trackingRequested is stored as false.
        assertFalse(settings().getBoolean("trackingRequested", true));

        // a refused request is answered with success, and the snapshot now reports the denial
        List<PluginResult> again = exec("requestLocationPermissions", "[]");
        request = shadowOf(activity).getLastRequestedPermission();
        // Answers the request made by the third exec, not the cancelled first one.
        cordova.onRequestPermissionResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(OK, again.get(0).getStatus());
        assertFalse(json(again.get(0)).getBoolean("anyLocationPermissionEnabled"));
        assertTrue(json(again.get(0)).getBoolean("isLocationPermissionDenied"));
    }

    @Test
    public void getTrackerIdAnswersAndroidId() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        PluginResult result = exec("getTrackerId", "[]").get(0);
        assertEquals(OK, result.getStatus());
        assertEquals(ANDROID_ID, result.getStrMessage());
    }

    @Test
    public void getLastLocationSendsTheNewestKnownLocation() throws Exception {
        grantLocation();
        installPlayServices();
        // GPS location with time 2000, newer than the network one at 1000 below, so its lat 52.37
        // and lng 4.89 must be the ones sent.
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location(52.37, 4.89, 2000));
        Location older = location(48.85, 2.35, 1000);
        older.setProvider(LocationManager.NETWORK_PROVIDER);
        locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, older);

        PluginResult result = exec("getLastLocation", "[]").get(0);
        assertEquals(OK, result.getStatus());
        // A one-shot answer, unlike the kept callback of registerForLocationUpdates.
        assertFalse(result.getKeepCallback());
        JSONObject sent = json(result);
        assertEquals(52.37, sent.getDouble("lat"), 1e-9);
        assertEquals(4.89, sent.getDouble("lng"), 1e-9);
        assertEquals(2000, sent.getLong("time"));
        assertEquals(5.0, sent.getDouble("accuracy"), 1e-9);
        // The helper never sets a speed, and the plugin is expected to send -1 for it.
        assertEquals(-1, sent.getInt("speed"));
    }

    @Test
    public void getLastLocationWithoutLocationPermissionOrPlayServices() {
        // Each stage adds one precondition. Without permission the request is refused. With
        // permission but no Play services package, the last-location task fails.
        PluginResult refused = exec("getLastLocation", "[]").get(0);
        assertEquals(ERROR, refused.getStatus());
        assertEquals("Permission not granted", refused.getStrMessage());

        grantLocation();
        PluginResult failed = exec("getLastLocation", "[]").get(0);
        assertEquals(ERROR, failed.getStatus());
        assertEquals("Could not get last location", failed.getStrMessage());

        installPlayServices();
        PluginResult none = exec("getLastLocation", "[]").get(0);
        assertEquals(OK, none.getStatus());
        // With both in place but no last-known location, the answer is success with a null
        // message.
        assertEquals(PluginResult.MESSAGE_TYPE_NULL, none.getMessageType());
    }

    @Test
    public void startTrackingStoresSettingsAndRequestsDetailedUpdates() {
        grantLocation();
        installPlayServices();
        assertEquals(OK, exec("startTracking", DETAIL_MODE_ARGS).get(0).getStatus());

        SharedPreferences settings = settings();
        assertTrue(settings.getBoolean("trackingEnabled", false));
        assertTrue(settings.getBoolean("detailMode", false));
        assertEquals("2.0.1", settings.getString("appVersion", null));
        assertEquals(1500, settings.getLong("detailModeInterval", 0));
        assertEquals(60000, settings.getLong("energyModeInterval", 0));
        assertEquals(30000, settings.getLong("energyModeMinimum", 0));
        // Detail mode uses high accuracy, which is served by the GPS provider, at the stored 1500
        // ms interval.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(1500, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void energyModeListensToTheNetworkProviderAndRestartingReplacesTheRequest() {
        grantLocation();
        installPlayServices();
        exec("startTracking", DETAIL_MODE_ARGS);
        // Detail mode 0 switches to energy mode. Restarting must remove the earlier GPS request
        // before the new network request is made.
        exec("startTracking", "[0, \"2.0.1\", 1.5, 60, 30]");

        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, locationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).size());
        // The energy interval of 60 seconds, stored as 60000 ms.
        assertEquals(60000, locationManager.getLocationRequests(LocationManager.NETWORK_PROVIDER).get(0).getIntervalMillis());
    }

    @Test
    public void startTrackingRefusals() {
        PluginResult noPermission = exec("startTracking", DETAIL_MODE_ARGS).get(0);
        // Only the message is checked here, not the status.
        assertEquals("No permissions", noPermission.getStrMessage());

        grantLocation();
        PluginResult noPlayServices = exec("startTracking", DETAIL_MODE_ARGS).get(0);
        assertEquals(ERROR, noPlayServices.getStatus());
        assertEquals("Could not start tracking", noPlayServices.getStrMessage());
        // With the Play services package missing, a dialog is shown to the user, and no location
        // request may be made.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());

        installPlayServices();
        // "soon" is not a number, so parsing the third argument fails. The plugin answers with the
        // JSON_EXCEPTION status instead of ERROR.
        PluginResult badArgs = exec("startTracking", "[1, \"2.0.1\", \"soon\"]").get(0);
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), badArgs.getStatus());
    }

    @Test
    public void registeredCallbackReceivesEveryTrackedLocation() throws Exception {
        grantLocation();
        installPlayServices();
        exec("startTracking", DETAIL_MODE_ARGS);
        List<PluginResult> updates = exec("registerForLocationUpdates", "[]");
        // A NO_RESULT with keepCallback keeps the JavaScript callback open, and every later
        // location is appended to this same list.
        assertEquals(PluginResult.Status.NO_RESULT.ordinal(), updates.get(0).getStatus());
        assertTrue(updates.get(0).getKeepCallback());

        simulate(location(52.38, 4.90, 2000));
        // One simulated location gives exactly one more result.
        assertEquals(2, updates.size());
        assertTrue(updates.get(1).getKeepCallback());
        assertEquals(52.38, json(updates.get(1)).getDouble("lat"), 1e-9);
        assertEquals(2000, json(updates.get(1)).getLong("time"));
    }

    @Test
    public void stopTrackingEndsTheUpdates() {
        grantLocation();
        installPlayServices();
        exec("startTracking", DETAIL_MODE_ARGS);
        List<PluginResult> updates = exec("registerForLocationUpdates", "[]");

        assertEquals(OK, exec("stopTracking", "[]").get(0).getStatus());
        // The default true would come back for a missing key, so false shows that trackingEnabled
        // is stored as false.
        assertFalse(settings().getBoolean("trackingEnabled", true));
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        simulate(location(52.37, 4.89, 1000));
        // The list still holds only the NO_RESULT from registration, so no update came after
        // stopping.
        assertEquals(1, updates.size());
    }

    @Test
    public void unimplementedAndUnknownActionsAnswerErrors() {
        // A known action without an implementation.
        assertEquals("Not Implemented Yet", exec("requestOneLocation", "[]").get(0).getStrMessage());
        List<PluginResult> unknown = exec("fly", "[]");
        // Exactly one answer, so an unknown action is not also answered some other way.
        assertEquals(1, unknown.size());
        assertEquals(ERROR, unknown.get(0).getStatus());
        assertEquals("Invalid action", unknown.get(0).getStrMessage());
    }

    @Test
    public void lifeCycleStoresPreferencesAndReappliesTrackingOnDestroy() throws Exception {
        exec("getLocationPermissions", "[]");
        // After the plugin has run once, a host without TRACKER_URL leaves the text "default"
        // stored as trackerUrl.
        assertEquals("default", settings().getString("trackerUrl", null));

        CordovaPreferences preferences = new CordovaPreferences();
        preferences.set("TRACKER_URL", "https://tracker.test/report");
        // A new host, so the stored trackerUrl below comes from this preference.
        startHost(preferences);
        grantLocation();
        installPlayServices();
        exec("startTracking", DETAIL_MODE_ARGS);
        assertEquals("https://tracker.test/report", settings().getString("trackerUrl", null));

        webView.handleDestroy();
        // Destroying the web view leaves exactly one GPS request. Tracking goes on after destroy,
        // and it is neither dropped nor requested twice.
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void trackedLocationIsReportedToTheTrackerServer() throws Exception {
        // A local HTTP server that records each report and answers 400 when trackerId, lat or lng
        // is missing. The finally block stops it even when an assertion fails.
        TrackerServer server = new TrackerServer();
        try {
            CordovaPreferences preferences = new CordovaPreferences();
            preferences.set("TRACKER_URL", server.url());
            startHost(preferences);
            Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
            grantLocation();
            installPlayServices();
            exec("startTracking", DETAIL_MODE_ARGS);
            simulate(location(52.37, 4.89, 2000));

            // The report is logged after the request returns, so the test polls the log rather
            // than checking at once.
            String answer = awaitLog("LocationReport");
            assertEquals(1, server.reports().size());
            Map<String, String> report = server.reports().get(0);
            assertEquals(ANDROID_ID, report.get("trackerId"));
            assertEquals(52.37, Double.parseDouble(report.get("lat")), 1e-9);
            assertEquals(4.89, Double.parseDouble(report.get("lng")), 1e-9);
            // Time is a long and is sent as its exact digits, so the string is compared directly.
            assertEquals("2000", report.get("time"));
            assertEquals(5.0, Double.parseDouble(report.get("accuracy")), 1e-9);
            assertEquals("2.0.1", report.get("appVersion"));
            // The server answers with the trackerId and the number of reports it holds for that
            // id, which is 1 after this single report.
            assertTrue(answer, answer.contains("answered {\"trackerId\":\"" + ANDROID_ID + "\",\"reports\":1}"));
        } finally {
            server.stop();
        }
    }

    /** Waits up to ten seconds for the first message logged under the tag. */
    static String awaitLog(String tag) throws InterruptedException {
        // 100 tries of 100 ms each give the ten-second limit. If nothing is logged by then, get(0)
        // throws and the test fails.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag(tag).isEmpty(); i++) {
            Thread.sleep(100);
        }
        return ShadowLog.getLogsForTag(tag).get(0).msg;
    }
}
