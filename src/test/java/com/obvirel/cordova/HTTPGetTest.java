/*
 * Checks how HTTPGet reports failures, using a Recorder subclass that keeps whatever handleSuccess
 * or handleFailure receives. Each request runs on the test thread through run. One test gets a 400
 * from the local tracker server, which rejects reports lacking lat and lng. The other uses a URL
 * with no scheme.
 */
package com.obvirel.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import trackerserver.TrackerServer;

@RunWith(RobolectricTestRunner.class)
public class HTTPGetTest {

    static class Recorder extends HTTPGet {
        JSONObject success;
        String failure;

        Recorder(String url) {
            super(url);
        }

        @Override
        public void handleSuccess(JSONObject jsonObject) {
            success = jsonObject;
        }

        @Override
        public void handleFailure(String status) {
            failure = status;
        }
    }

    static Recorder get(String url) {
        Recorder recorder = new Recorder(url);
        // The fields are checked as soon as get returns, so these tests rely on run delivering its
        // result before it returns.
        recorder.run();
        return recorder;
    }

    @Test
    public void errorStatusIsReportedAsHttpCode() throws Exception {
        TrackerServer server = new TrackerServer();
        try {
            // Only trackerId is sent, so the server answers 400 and stores no report.
            Recorder recorder = get(server.url() + "?trackerId=9774d56d682e549c");
            assertEquals("http_code: 400", recorder.failure);
            assertNull(recorder.success);
            assertTrue(server.reports().isEmpty());
        } finally {
            server.stop();
        }
    }

    @Test
    public void malformedUrlIsReportedAsFailure() {
        // The same text that the plugin stores as trackerUrl when no TRACKER_URL is set. It is not
        // a usable URL, so the expected failure is "bad_connection".
        Recorder recorder = get("default");
        assertEquals("bad_connection", recorder.failure);
        assertNull(recorder.success);
    }
}
