/*
 * Result sink for HTTPGet: a parsed JSON body or a failure status string.
 */
package com.obvirel.cordova;

import org.json.JSONObject;

public interface HTTPCallbacks {
    void handleSuccess(JSONObject jsonObject);
    void handleFailure(String status);
}
