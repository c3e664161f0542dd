/*
 * Cordova plugin that lets JavaScript check and request location permissions, read the last known
 * fix, start and stop tracking, and receive pushed location updates. execute dispatches each
 * action string. A permission request parks its callback in waitingContext until
 * onRequestPermissionResult answers it, while registerForLocationUpdates keeps its callback open
 * in updateContext for sendUpdatedLocation. The tracker URL, app version, tracking settings and a
 * requested-before flag live in a private SharedPreferences file that initialize seeds and
 * startTracking's caller fills before LocationRequester.clearAndRequest is called. initialize must
 * run before any other call, because it sets the static instance and every preference access goes
 * through cordova's activity.
 */
package com.obvirel.cordova;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HONKLocationTracker extends CordovaPlugin {

    /**
     * Action names that JavaScript passes to execute; each must match a case label there, and any
     * other name is answered with an error and false.
     */
    public static final String ACTION_REQUEST_AUTH = "requestLocationPermissions";
    public static final String ACTION_CHECK_AUTH_STATUS = "getLocationPermissions";
    public static final String ACTION_GET_DEVICE_ID = "getTrackerId";
    public static final String ACTION_START_TRACKING = "startTracking";
    public static final String ACTION_GET_LAST_LOCATION = "getLastLocation";
    public static final String ACTION_REQUEST_LOCATION = "requestOneLocation";
    public static final String ACTION_REGISTER_FOR_LOCATION_UPDATES = "registerForLocationUpdates";
    public static final String ACTION_STOP_TRACKING = "stopTracking";


    private static final String TAG = "HONKLocationTracker";
    /**
     * Private preferences file shared by initialize, execute and the permission helpers; the keys
     * used are trackerUrl, appVersion, trackingEnabled, detailMode, detailModeInterval,
     * energyModeInterval, energyModeMinimum and trackingRequested.
     */
    public static final String PREFS_NAME = "HonkPrefsFile";
    /**
     * Request code handed to the Play Services resolution dialog in checkPlayServices.
     */
    public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 6969;
    /**
     * Set at the end of initialize and not cleared in this class, so getInstance returns null
     * until the plugin has been initialized.
     */
    private static HONKLocationTracker instance;
    /**
     * ANDROID_ID cached by getTrackerId after the first successful lookup.
     */
    private String mTrackerId;
    /**
     * Callback from registerForLocationUpdates, kept open so that each sendUpdatedLocation can
     * push another result; a later registration replaces it.
     */
    private CallbackContext updateContext;
    /**
     * Callback of a pending permission request; while it is non-null a second request is refused,
     * and uncachedWaitingContext clears it when the answer is sent.
     */
    private CallbackContext waitingContext;
    /**
     * Created on first use by getFusedLocationProviderClient and reused by later getLastLocation
     * calls.
     */
    private FusedLocationProviderClient cachedClient;

    public HONKLocationTracker() {
        super();
    }

    /**
     * Each location is reported to the tracker server. Locations arriving before any callback is
     * registered are then logged and dropped. The callback stays open for further updates.
     */
    public void sendUpdatedLocation(Location location){
        // Reads the URL and version that initialize or startTracking stored; the URL falls back to
        // the literal default and the version to null.
        SharedPreferences settings = getSettings();
        // The report runs on Cordova's thread pool, so it does not block the caller; it is queued
        // even when no JavaScript callback is registered.
        cordova.getThreadPool().execute(new LocationReport(settings.getString("trackerUrl", "default"),
                getTrackerId(), settings.getString("appVersion", null), location));
        if (hasUpdateContext()){
            Log.d(TAG, "Sending to Update Context");
            // keepCallback true leaves the JavaScript callback registered for the next update.
            sendLocationToCallbackContext(updateContext, location, true);
        } else {
            Log.d(TAG, "No Update Context");
        }
    }

    public boolean hasUpdateContext(){
        return updateContext != null;
    }

    private void reportEvent(String message) {
        Log.d(TAG, message);
    }

    /**
     * MODE_PRIVATE limits the file to this app; this goes through cordova, so it works only after
     * initialize has run.
     */
    private SharedPreferences getSettings() {
        return getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private SharedPreferences.Editor getEditor() {
        return getSettings().edit();
    }

    private Activity getActivity() {
        return cordova.getActivity();
    }

    @Override
    public void onDestroy() {
        // Makes the same clearAndRequest call as startTracking, but with the application context,
        // which outlives the activity that is being destroyed.
        LocationRequester.clearAndRequest(getApplicationContext(), true);
        super.onDestroy();
    }

    private Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    public static HONKLocationTracker getInstance() {
        return instance;
    }

    /**
     * Copies TRACKER_URL from the Cordova config preferences into the private file, so
     * sendUpdatedLocation can read it from there; the installed version name is stored as
     * appVersion, with a fixed fallback string when the package lookup fails.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        reportEvent("initialize");
        SharedPreferences.Editor editor = getEditor();
        editor.putString("trackerUrl", preferences.getString("TRACKER_URL", "default"));
        Activity activity = getActivity();
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            editor.putString("appVersion", pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            editor.putString("appVersion", "1.10.0-error");
        }
        // commit writes synchronously, so both values are stored before instance is set.
        editor.commit();
        instance = this;
    }

    public FusedLocationProviderClient getFusedLocationProviderClient(){
        if (cachedClient == null) {
            cachedClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        }
        return cachedClient;
    }

    public boolean isPermissionGranted(String permission){
        return ContextCompat.checkSelfPermission(getApplicationContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
    private boolean hasFinePermission(){
        return isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    
    private boolean hasCoarsePermission(){
        return isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Every known action returns true and answers its callback either at once or later through a
     * task listener or the permission callback; only an unknown action returns false, after first
     * sending an error. The lint suppression relies on the explicit grant checks made before each
     * location call.
     */
    @Override
    @SuppressLint("MissingPermission")
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        reportEvent("executing " + action );
        Log.d(TAG, "Action = "+action+"; args = "+args.toString());
        switch (action){
            // Reports the current state without prompting the user.
            case ACTION_CHECK_AUTH_STATUS:
                callbackContext.success(currentLocationPermissions());
                return true;
                
            case ACTION_REQUEST_AUTH:
                // Only one permission request may be pending, because its answer is routed through
                // the single waitingContext field.
                if (waitingContext != null){
                    Log.d(TAG, "Already a waitingContext");
                    callbackContext.error("Already waiting on Permissions Response");
                    return true;
                }
                // true means a system dialog was opened and the answer comes later through
                // onRequestPermissionResult; false means the needed permission is already held, so
                // the status is returned at once.
                if(requestLocationPermissions()){
                    Log.d(TAG, "requested permissions, storing callback as waitingContext");
                    waitingContext = callbackContext;
                } else {
                    callbackContext.success(currentLocationPermissions());
                }
                return true;
                
            case ACTION_GET_LAST_LOCATION:
                Log.d(TAG, "Getting Last Location...");
                // Either grant is enough to read the cached fix, whereas startTracking needs both.
                if (hasFinePermission() || hasCoarsePermission()) {
                    // The task can succeed with a null location when no fix is cached; that
                    // reaches JavaScript as a null success value, not as an error.
                    getFusedLocationProviderClient().getLastLocation()
                            .addOnCompleteListener(new OnCompleteListener<Location>() {
                                @Override
                                public void onComplete(@NonNull Task<Location> task) {
                                    Log.d(TAG, "On Complete Called");
                                    // A failed task has no result; getResult() would throw.
                                    if (!task.isSuccessful()) {
                                        callbackContext.error("Could not get last location");
                                        return;
                                    }
                                    Location loc = task.getResult();
                                    if ( loc != null ) {
                                        Log.d(TAG, "Location = " + loc.toString());
                                    } else {
                                        Log.d(TAG, "Location = NULL");
                                    }
                                    // keepCallback false closes this one-shot callback.
                                    sendLocationToCallbackContext(callbackContext, loc,false);
                                }
                            });
                } else {
                    callbackContext.error("Permission not granted");
                }
                return true;

            case ACTION_REQUEST_LOCATION:
                callbackContext.error("Not Implemented Yet");
                return true;
                
            case ACTION_REGISTER_FOR_LOCATION_UPDATES:
                Log.d(TAG, "Setting UpdateContext");
                // Overwrites any earlier registration; the earlier callback receives nothing more.
                updateContext = callbackContext;
                // NO_RESULT with keepCallback sends nothing to JavaScript yet but keeps the
                // callback alive for later updates.
                PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
                result.setKeepCallback(true);
                callbackContext.sendPluginResult(result);
                return true;
                
            case ACTION_STOP_TRACKING:
                // stopTracking reports no failure, so success is always sent.
                stopTracking();
                // send a success response to the callback
                callbackContext.success();
                return true;
                
            case ACTION_GET_DEVICE_ID:
                callbackContext.success(getTrackerId());
                return true;

            case ACTION_START_TRACKING:
                // Both fine and coarse must be granted; with coarse alone the reply is No
                // permissions.
                if (hasFinePermission() && hasCoarsePermission()){
                    // Arguments are the detail-mode flag, an optional app version and three
                    // intervals. A missing or non-numeric argument throws JSONException out of
                    // execute before anything is stored.
                    int detailMode = args.getInt(0);
                    // A JSON null keeps the version that initialize wrote.
                    String appVersion = args.isNull(1) ? null : args.getString(1);
                    // Each interval is multiplied by 1000 and rounded, e.g. 2.5 gives
                    // Math.round(2500.0) = 2500 and 0.0004 gives 0.
                    long detailModeInterval = Math.round(args.getDouble(2) * 1000);
                    long energyModeInterval = Math.round(args.getDouble(3) * 1000);
                    long energyModeMinimum = Math.round(args.getDouble(4) * 1000);
                    SharedPreferences.Editor editor = getEditor();
                    editor.putBoolean("trackingEnabled", true);
                    // Any non-zero number turns detail mode on.
                    editor.putBoolean("detailMode", detailMode != 0);
                    if (appVersion != null) {
                        editor.putString("appVersion", appVersion);
                    }
                    editor.putLong("detailModeInterval", detailModeInterval);
                    editor.putLong("energyModeInterval", energyModeInterval);
                    editor.putLong("energyModeMinimum", energyModeMinimum);
                    // Committed synchronously, so the values are stored before LocationRequester
                    // is called.
                    editor.commit();
                    Log.d(TAG, "going to request location permissions");
                    // Fails only when Play Services is unavailable; in that case the preferences
                    // stay written with trackingEnabled true.
                    if (startTracking()){
                        callbackContext.success();
                    } else {
                        callbackContext.error("Could not start tracking");
                    }
                } else {
                    callbackContext.error("No permissions");
                }
                return true;
            default:
                callbackContext.error("Invalid action");
                // Method not found.
                return false;
        }
    }
    
    /**
     * Builds the JSON sent to JavaScript. lat, lng and time are always present and floor is always
     * null. accuracy is null when absent. course, altitude and speed use -1 for both the value and
     * its accuracy when the reading is missing. When a reading exists but its accuracy does not,
     * or the device is below API 26, the accuracy alone is null.
     */
    private void sendLocationToCallbackContext(CallbackContext callbackContext, Location location, boolean keepCallback){
        PluginResult result;
        if (location == null) {
            // a null String message is delivered to JavaScript as null
            result = new PluginResult(PluginResult.Status.OK, (String) null);
            Log.d(TAG, "NULL Location, sending NULL to callbackContext");
        } else {
            JSONObject locationAsJSON = new JSONObject();
            try {
                locationAsJSON.put("lat", location.getLatitude());
                locationAsJSON.put("lng", location.getLongitude());
                locationAsJSON.put("time", location.getTime());

                if (location.hasAccuracy()) {
                    locationAsJSON.put("accuracy", location.getAccuracy());
                } else {
                    locationAsJSON.put("accuracy", JSONObject.NULL);
                }

                if (location.hasBearing()) {
                    locationAsJSON.put("course", location.getBearing());
                    // The bearing, vertical and speed accuracy methods exist only from API 26, so
                    // the SDK check must short-circuit before hasBearingAccuracy is called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasBearingAccuracy()) {
                        locationAsJSON.put("courseAccuracy", location.getBearingAccuracyDegrees());
                    } else {
                        locationAsJSON.put("courseAccuracy", JSONObject.NULL);
                    }
                } else {
                    locationAsJSON.put("course", -1);
                    locationAsJSON.put("courseAccuracy", -1);
                }

                if (location.hasAltitude()) {
                    locationAsJSON.put("altitude", location.getAltitude());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasVerticalAccuracy()) {
                        locationAsJSON.put("altitudeAccuracy", location.getVerticalAccuracyMeters());
                    } else {
                        locationAsJSON.put("altitudeAccuracy", JSONObject.NULL);
                    }
                } else {
                    locationAsJSON.put("altitude", -1);
                    locationAsJSON.put("altitudeAccuracy", -1);
                }

                if (location.hasSpeed()) {
                    locationAsJSON.put("speed", location.getSpeed());
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && location.hasSpeedAccuracy()) {
                        locationAsJSON.put("speedAccuracy", location.getSpeedAccuracyMetersPerSecond());
                    } else {
                        locationAsJSON.put("speedAccuracy", JSONObject.NULL);
                    }
                } else {
                    locationAsJSON.put("speed", -1);
                    locationAsJSON.put("speedAccuracy", -1);
                }
                locationAsJSON.put("floor", JSONObject.NULL);

            } catch (JSONException e) {
                Log.w(TAG, "JSONException = " + e.toString());
            }
            result = new PluginResult(PluginResult.Status.OK, locationAsJSON);
            Log.d(TAG, "Sending Location JSON = " + locationAsJSON.toString() );
        }
        // true for pushed updates, so the callback can fire again; false for one-shot replies.
        result.setKeepCallback(keepCallback);
        callbackContext.sendPluginResult(result);
    }

    /**
     * Get the tracker id for this device
     *
     * @return android_id
     */
    private String getTrackerId() {
        // Read from Settings.Secure and kept for the plugin's lifetime; a null result is looked up
        // again on the next call.
        if (mTrackerId == null) {
            mTrackerId = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        reportEvent("trackerId is " + mTrackerId);
        return mTrackerId;
    }

    /**
     * Stopping reuses startTracking: trackingEnabled is committed as false first, then the same
     * Play Services check and clearAndRequest call run, and their result is dropped.
     */
    private void stopTracking() {
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("trackingEnabled", false);
        editor.commit();
        startTracking();
    }
    
    /**
     * ActivityCompat reports true when the permission was denied before without the user choosing
     * not to be asked again.
     */
    private boolean shouldShowPermissionDialog(String permission){
        return ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission );
    }
    private boolean shouldShowFinePermissionDialog(){
        return shouldShowPermissionDialog(Manifest.permission.ACCESS_FINE_LOCATION);
    }
    private boolean shouldShowBackgroundPermissionDialog(){
        return shouldShowPermissionDialog(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    /**
     * Builds the status object that the auth actions send to JavaScript from the provider
     * switches, the fine, coarse and background grants, and the rationale flags.
     */
    public JSONObject currentLocationPermissions(){

        LocationManager lm = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = false;
        boolean networkEnabled = false;
        // A provider the device lacks counts as disabled; isProviderEnabled is asked only about
        // providers that exist.
        if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        

        // Kept below Android R and whenever background access is already held; on R and later
        // without background access, the system's label for that option replaces it.
        String backgroundPermissionSettingsLabel = "Allow all the Time";
        boolean shouldShowBackgroundPermissionRationale = false;
        boolean shouldShowPrecisePermissionRationale = false;
        boolean anyLocationPermissionEnabled = false;
        boolean isLocationPermissionDenied = false;

        boolean backgroundPermissionEnabled = hasBackgroundLocationPermission();

        // Three branches: fine granted, neither granted, or coarse only. The fine and coarse-only
        // branches look up the background rationale and label on R and later; only the other two
        // ask about the precise rationale.
        if ( hasFinePermission() ){
            anyLocationPermissionEnabled = true;
            Log.d(TAG, "Gathering Permissions - hasFinePermission");
            if ( !backgroundPermissionEnabled ) {
                Log.d(TAG, "Gathering Permissions - no backgroundPermissionEnabled");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Log.d(TAG, "Gathering Permissions - no backgroundPermissionEnabled - SDK ≥ 30");
                    PackageManager pm = getApplicationContext().getPackageManager();
                    shouldShowBackgroundPermissionRationale = shouldShowBackgroundPermissionDialog();
                    backgroundPermissionSettingsLabel = pm.getBackgroundPermissionOptionLabel().toString();
                }
            }
        } else if (! hasCoarsePermission() ) {
                Log.d(TAG, "Gathering Permissions - no permissions");
            shouldShowPrecisePermissionRationale = shouldShowFinePermissionDialog();
            // No grant and no rationale can mean never asked or asked not to be asked again. The
            // trackingRequested flag separates them: on a first launch both are false, so denied
            // stays false, and only after a request has been made is it set.
            if (! shouldShowPrecisePermissionRationale && hasRequestedLocationBefore()){
                Log.d(TAG, "Gathering Permissions - no permissions - permission denied");
                isLocationPermissionDenied = true;
            }
        } else {
            Log.d(TAG, "Gathering Permissions - hasCoarsePermission");
            anyLocationPermissionEnabled = true;
            shouldShowPrecisePermissionRationale = shouldShowFinePermissionDialog();
            if ( !backgroundPermissionEnabled  ) {
                Log.d(TAG, "Gathering Permissions - no backgroundPermissionEnabled");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Log.d(TAG, "Gathering Permissions - no backgroundPermissionEnabled - SDK ≥ 30");
                    PackageManager pm = getApplicationContext().getPackageManager();
                    shouldShowBackgroundPermissionRationale = shouldShowBackgroundPermissionDialog();
                    backgroundPermissionSettingsLabel = pm.getBackgroundPermissionOptionLabel().toString();
                }
            }
        }

        JSONObject status = new JSONObject();
        try {
            status.put("isLocationPermissionDenied", isLocationPermissionDenied );
            status.put("anyLocationPermissionEnabled", anyLocationPermissionEnabled );
            // Requires a foreground grant as well, because hasBackgroundLocationPermission is true
            // on every version below Q.
            status.put("backgroundPermissionEnabled", anyLocationPermissionEnabled && hasBackgroundLocationPermission() );
            status.put("preciseAccuracyEnabled", hasFinePermission() );
            status.put("deviceLocationEnabled", gpsEnabled || networkEnabled );
            if (backgroundPermissionSettingsLabel != null){
                status.put("backgroundPermissionSettingsLabel", backgroundPermissionSettingsLabel );
            }
            status.put("shouldShowBackgroundPermissionRationale", shouldShowBackgroundPermissionRationale);
            status.put("shouldShowPrecisePermissionRationale", shouldShowPrecisePermissionRationale);
        } catch (JSONException e) {
            // keys are non-null, so put() does not throw here
        }
        return status;
    }
    
    /**
     * trackingRequested is set by the request helpers and cleared when a dialog is cancelled while
     * nothing is granted.
     */
    private boolean hasRequestedLocationBefore(){
        return getSettings().getBoolean("trackingRequested", false);
    }
    private void markLocationRequested(){
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("trackingRequested", true);
        editor.commit();
    }
    private void unmarkLocationRequested(){
        SharedPreferences.Editor editor = getEditor();
        editor.putBoolean("trackingRequested", false);
        editor.commit();
    }
    
    /**
     * All three helpers use request code 0; onRequestPermissionResult only logs the code.
     */
    private void requestFinePermissionOnly(){
        PermissionHelper.requestPermissions(this, 0, new String[]{
              Manifest.permission.ACCESS_FINE_LOCATION });
        // Only the first request writes the flag; later calls skip the commit.
        if (!hasRequestedLocationBefore()) {
            markLocationRequested();
        }
    }
    private void requestFineAndBackgroundPermission(){
        // Used only on API 29, where requestLocationPermissions asks for both in one request.
        PermissionHelper.requestPermissions(this, 0, new String[]{
              Manifest.permission.ACCESS_FINE_LOCATION,
              Manifest.permission.ACCESS_BACKGROUND_LOCATION });
        if (!hasRequestedLocationBefore()) {
            markLocationRequested();
        }
    }
    private void requestBackgroundPermissionOnly(){
        PermissionHelper.requestPermissions(this, 0, new String[]{
              Manifest.permission.ACCESS_BACKGROUND_LOCATION });
        if (!hasRequestedLocationBefore()) {
            markLocationRequested();
        }
    }

    /**
     * Returns true when a system dialog was started and false when nothing needs asking. From R on
     * and below Q only fine access is checked; on Q background access is needed too. E.g. on API
     * 29 with fine held but not background, only ACCESS_BACKGROUND_LOCATION is requested and true
     * is returned.
     */
    private boolean requestLocationPermissions(){
        Log.d(TAG, "Maybe Requesting Location Permissions - SDK_INT = " + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (hasFinePermission()){
                Log.d(TAG, "SDK ≥ 30 - Has Fine");
                return false;
            } else {
                Log.d(TAG, "SDK ≥ 30 - Requesting Fine");
                requestFinePermissionOnly();
                return true;
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            if (hasFinePermission() && hasBackgroundLocationPermission()){
                Log.d(TAG, "SDK = 29 - Has Fine & Background");
                return false;
            } else if (hasFinePermission()) {
                Log.d(TAG, "SDK = 29 - Has Fine, Requesting Background");
                requestBackgroundPermissionOnly();
                return true;
            } else if (hasBackgroundLocationPermission()) {
                Log.d(TAG, "SDK = 29 - Has Background, Requesting Fine");
                requestFinePermissionOnly();
                return true;
            } else {
                Log.d(TAG, "SDK = 29 - Requesting Fine & Background");
                requestFineAndBackgroundPermission();
                return true;
            }
        } else {
            if (hasFinePermission()){
                Log.d(TAG, "SDK < 29 - Has Fine");
                return false;
            } else {
                Log.d(TAG, "SDK < 29 - Requesting Fine");
                requestFinePermissionOnly();
                return true;
            }
        }
    }

    /**
     * Returns the pending callback and clears the field in the same step, so that callback is
     * answered once and a new request can start.
     */
    private CallbackContext uncachedWaitingContext(){
        CallbackContext v = waitingContext;
        waitingContext = null;
        return v;
    }
    
    /**
     * Called by Cordova after a dialog started through PermissionHelper. The reply is built from
     * the grants held now, not from grantResults, so it also reflects permissions granted earlier.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions,
                                          int[] grantResults) {
        Log.d(TAG, "onRequestPermissionResult code = " + requestCode + "; permissions = " + Arrays.toString(permissions) + "; grantResults = " + Arrays.toString(grantResults));
        // An empty result array is treated as a cancelled dialog.
        if(grantResults.length == 0){
            Log.d(TAG, "onRequestPermissionResult - cancelled");
            // Clearing trackingRequested when nothing is held stops a cancel from being read later
            // as a lasting denial in currentLocationPermissions.
            if ( !hasCoarsePermission() && !hasFinePermission() ){
                Log.d(TAG, "onRequestPermissionResult - no Permission Yet, cancelled, unmarking Request");
                unmarkLocationRequested();
            }
            if (waitingContext != null){
                Log.d(TAG, "onRequestPermissionResult - cancelled, responding to waitingContext");
                // A cancel is sent as an error that carries the status object, not a message
                // string.
                uncachedWaitingContext().error(currentLocationPermissions());
            }
            return;
        }

        // A completed dialog is answered with success and the status object whether or not
        // anything was granted; JavaScript reads the grants from the object.
        if ( hasFinePermission() || hasCoarsePermission() ){
            Log.d(TAG, "onRequestPermissionResult - some permission true");
            if (waitingContext != null){
                Log.d(TAG, "onRequestPermissionResult - some permission true - sending to waitingContext");
                uncachedWaitingContext().success(currentLocationPermissions());
            }
        } else {
            Log.d(TAG, "onRequestPermissionResult - no permission???");
            uncachedWaitingContext().success(currentLocationPermissions());
        } 
    }

    /**
     * Returns false without calling LocationRequester when Play Services is unavailable.
     */
    private boolean startTracking() {
        reportEvent("starting Tracking");
        Context ctx = getApplicationContext();
        if (checkPlayServices(ctx)) {
            LocationRequester.clearAndRequest(ctx, true);
            return true;
        }
        return false;
    }

    /**
     * Checks that Google Play Services is available, showing a resolution dialog
     * when the user can fix the problem.
     *
     * @param context context used for the availability check
     * @return true if Google Play Services is available
     */
    private boolean checkPlayServices(Context context) {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int apiError = apiAvailability.isGooglePlayServicesAvailable(context);
        // Any status other than SUCCESS returns false even when a dialog is shown, so after the
        // user resolves it, tracking has to be started again.
        if (apiError != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(apiError)) {
                apiAvailability.getErrorDialog(getActivity(),
                        apiError,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            }
            return false;
        }
        return true;
    }

    private boolean hasBackgroundLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return isPermissionGranted(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            // Android versions below Q do not have a separate background location permission,
            // and just require the location permission.
            return true;
        }

    }

}
