/*
 * Runs one HTTP GET and hands the outcome to the HTTPCallbacks methods that a subclass supplies.
 * run opens the connection, prepConnection sets headers, redirect following and no caching,
 * readConnection reads the whole body line by line, and handleResponse checks the status and
 * parses the JSON. Failures arrive as short status strings: bad_connection, error_connecting,
 * http_code with the number, no_body or bad_json.
 */
package com.obvirel.cordova;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable that performs one GET on the calling thread. It reports through handleSuccess or
 * handleFailure, also when the URL is malformed or the connection cannot be opened.
 */
abstract class HTTPGet implements Runnable, HTTPCallbacks {

    private static final String TAG = HTTPGet.class.getName();

    private static final String mRequestMethod = "GET";

    /**
     * Set once by the constructor; it is not parsed until makeConnection runs.
     */
    private String mUrlString;

    public HTTPGet(String url) {
        mUrlString = url;
    }

    /**
     * Both failures return null, which run turns into bad_connection; openConnection does not
     * contact the server yet.
     */
    private HttpURLConnection makeConnection() {
        try {
            URL url = new URL(mUrlString);
            return (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            Log.d(TAG, "exception.url");
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Log.d(TAG, "exception.openConnection");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A ProtocolException is only logged, which leaves HttpURLConnection's default method, also
     * GET.
     */
    private void prepConnection(HttpURLConnection conn) {
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("Content-Type", "text/plain");
        conn.setRequestProperty("charset", "utf-8");
        try {
            conn.setRequestMethod(mRequestMethod);
        } catch (ProtocolException e) {
            Log.d(TAG, "exception.requestMethod");
        }
        conn.setUseCaches(false);
    }

    private void readConnection(HttpURLConnection conn) {
        Log.d(TAG, "readConnection");
        String response = null;
        try {
            conn.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

            StringBuilder sb = new StringBuilder();
            String output;
            while ((output = reader.readLine()) != null) {
                // readLine strips line ends, so each line gets a newline back; the body ends with
                // one extra newline, which JSON parsing ignores.
                sb.append(output + "\n");
            }
            reader.close();

            response = sb.toString();
        } catch (IOException e) {
            Log.d(TAG, "exception.readConnection");
        } finally {
            // Runs whether reading succeeded or threw.
            conn.disconnect();
        }
        // A status of 400 or above makes getInputStream() throw, so such responses arrive here
        // with a null body; handleResponse reports them by their status.
        handleResponse(conn, response);
    }

    private void handleResponse(HttpURLConnection conn, String response) {

        int responseCode;
        try {
            responseCode = conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            handleFailure("error_connecting");
            return;
        }

        // 2xx and 3xx pass. E.g. 404 becomes handleFailure("http_code: 404"), while 302 goes on to
        // the body check. Locale.US keeps the digits ASCII in any device locale.
        if (responseCode < 200 || responseCode >= 400) {
            handleFailure(String.format(Locale.US, "http_code: %d", responseCode));
            return;
        }

        // Reached with a status below 400 when reading threw; an empty body arrives as "" instead
        // and fails below as bad_json.
        if (response == null) {
            handleFailure("no_body");
            return;
        }

        JSONObject jsonResponse;
        try {
            jsonResponse = new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            handleFailure("bad_json");
            return;
        }
        // Only a body that parses as a JSON object gets here; a top-level array fails as bad_json.
        handleSuccess(jsonResponse);
    }

    @Override
    public void run() {
        Log.d(TAG, String.format("run url=%s", mUrlString));
        HttpURLConnection conn = makeConnection();
        if (conn != null) {
            prepConnection(conn);
            readConnection(conn);
        } else {
            Log.d(TAG, "badConnection");
            handleFailure("bad_connection");
        }
    }
}
