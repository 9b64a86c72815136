/*
 * Collects the string keys, identifiers, server error codes, request codes and validation patterns
 * used across the SDK in one singleton, so every caller compares and stores against the same
 * values. Nearly all entries are const val, which Kotlin inlines into each caller at compile time,
 * so a changed value only takes effect in code recompiled against it. OS_VERSION,
 * SPLAY_PROFILE_UPDATE and SPLAY_VIEW_GUEST_LOGIN_PROFILE are the exceptions: the first is
 * computed when the object is first accessed, and the other two can be reassigned at runtime.
 */
package com.valraren.gamesdk.utils

import android.os.Build

object Constants {
    /**
     * These identifiers share one package-style prefix and are plain strings, so no two entries
     * here may end up equal, or lookups keyed by them would collide.
     */
    const val SPLAY_USER_SESSION = "com.valraren.gamesdk.user"
    const val SPLAY_USER_PW = "com.valraren.gamesdk.user_pw"
    const val SPLAY_USER_NAME = "com.valraren.gamesdk.user_name"
    const val SPLAY_USER_ID = "com.valraren.gamesdk.user_id"
    const val SPLAY_USER_NAME_LIST = "com.valraren.gamesdk.user_name.list"
    const val SPLAY_USER_PHONE_CCP = "com.valraren.gamesdk.user_phone.cpp"
    const val SPLAY_LOGIN_METHODS = "com.valraren.gamesdk.login.methods"

    const val SPLAY_TRANSACTION_RESULT = "com.valraren.gamesdk.transaction.result"
    const val SPLAY_TRANSACTION_ERROR = "com.valraren.gamesdk.transaction.error"

    /**
     * Declared var rather than const, so it is not inlined; any code can reassign it, and every
     * later reader then sees the new value.
     */
    var SPLAY_PROFILE_UPDATE = "com.valraren.gamesdk.create.fast_login"

    /**
     * Also a var, with the same reassignment behaviour as SPLAY_PROFILE_UPDATE.
     */
    var SPLAY_VIEW_GUEST_LOGIN_PROFILE = "com.valraren.gamesdk.view.fast.login.profile"
    /**
     * Built once from device fields joined by single spaces: manufacturer "Acme", model "X1" and
     * release "13" give "Acme X1 13". It cannot be const because these fields are only known at
     * runtime.
     */
    val OS_VERSION =
        Build.MANUFACTURER + ' ' + Build.MODEL + ' ' + Build.VERSION.RELEASE

    const val LAST_DIGITS = "com.valraren.last.digits"
    const val OTP = "com.valraren.otp"


    /**
     * Operation names as plain strings; any code that dispatches on them has to match these exact
     * values, including shortened forms such as "api_get_w_purchases".
     */
    const val API_GET_USER_INFO = "api_user_info"
    const val API_CHECK_DEVICE = "api_check_device"
    const val API_LOG_OUT = "api_log_out"
    const val API_GET_WEB_PURCHASES = "api_get_w_purchases"
    const val API_SAVE_WEB_PURCHASES = "api_save_w_purchases"
    const val API_UPLOAD_IMAGE = "api_upload_image"
    const val API_GET_CONFIG = "api_get_config"
    const val API_GET_BALANCE = "api_get_balance"
    const val API_SPLAY_PAYMENT = "api_pay_splay"
    const val API_GET_INVITED_FB_LIST = "api_get_invited_fb"
    const val API_REGISTER_GUEST_LOGIN = "api_register_guest_login"

    const val API_SPLAY_LOGIN = "api_splay_login"
    const val API_GG_LOGIN = "api_google_login"
    const val API_FB_LOGIN = "api_facebook_login"
    const val API_GUEST_LOGIN = "api_guest_login"
    const val API_GET_SUPPORT_INFO = "api_support_info"
    const val API_GET_ANNOUNCEMENT = "api_announcement"
    const val API_REGISTER_ACCOUNT = "api_register_account"
    const val API_REGISTER_MOBILE = "api_register_mobile"
    const val API_CONFIRM_MOBILE = "api_confirm_mobile"

    const val API_RESET_PASS_MOBILE = "api_reset_pass_mobile"
    const val API_RESET_PASS_EMAIL = "api_reset_pass_email"
    const val API_DELETE_USER_BY_MOBILE = "api_delete_user_by_mobile"
    const val API_DELETE_USER_BY_EMAIL = "api_delete_user_by_email"
    const val API_DELETE_USER = "api_delete_user"

    const val API_VERIFY_OTP = "api_verify_otp"
    const val API_CHECK_LAST_DIGIT = "api_check_last_digit"
    const val API_LOG_IAP = "api_log_iap"
    const val CONSUME_IAP = "consume_iap"
    const val QUERY_IAP = "query_iap"

    const val API_SUBMIT_ISSUE = "api_submit_issue"
    const val API_SAVE_INVITED_LIST = "api_save_invited_list"

    /**
     * Distinct outcome labels, so a caller can branch on which kind of result was reported rather
     * than only on success or failure.
     */
    const val SUCCESS = "success"
    const val ERROR = "error"
    const val JSON_EXCEPTION = "json_exception"
    const val ERROR_SUGGESTION_EMPTY = "suggestion_names_empty"
    const val CONNECTION_ERROR = "connection_error"

    const val SPLAY_ACCOUNT = "splay_account"
    const val SPLAY_MOBILE = "splay_mobile"
    const val GOOGLE_ACCOUNT = "google"
    const val FACEBOOK_ACCOUNT = "facebook"
    const val GUEST_ACCOUNT = "guest_account"

    const val DIALOG_LOCKED_ACC = "locked_account_dialog"
    const val DIALOG_UDPATE_ACC = "update_account_dialog"
    const val DIALOG_GUEST_ACC = "guest_account_dialog"
    const val DIALOG_GUEST_ACC_PAYMENT = "guest_account_payment_dialog"

    const val SUPPORT_FOOTER = "support_footer"

    const val SCREEN_CONFIRM_MOBILE = "confirm_mobile"
    const val SCREEN_DUPLICATE_USERNAME = "duplicate_username"
    const val SCREEN_FORGOT_PASSWORD = "forgot_password"
    const val SCREEN_FORGOT_PASSWORD1 = "forgot_password_1"
    const val SCREEN_FORGOT_PASSWORD2 = "forgot_password_2"
    const val SCREEN_FORGOT_PASSWORD3 = "forgot_password_3"
    const val SCREEN_LOGIN = "login"
    const val SCREEN_MISSING_INFO = "missing_info_account"
    const val SCREEN_ACCOUNT_REGISTER = "account_register"
    const val SCREEN_MOBILE_REGISTER = "mobile_register"
    const val SCREEN_REGISTER_SUCCESS = "register_success"
    const val SCREEN_SUPPORT_DIALOG = "support_dialog"
    const val SCREEN_GUEST_LOGIN_REGISTER = "guest_login_register"
    const val SCREEN_GUEST_LOGIN_INFO = "guest_account_info"
    const val SCREEN_IAP = "iap"

    const val FRAGMENT_PAYMENT = "frag_payment"
    const val FRAGMENT_DELETE_USER_INFO = "frag_delete_user_info"
    const val FRAGMENT_DELETE_USER_INPUT_PASSWORD = "frag_delete_user_input_password"
    const val FRAGMENT_SHOW_INGAME_BUTTON = "frag_show_ingame_button"
    const val FRAGMENT_SHOW_IMAGE_LOGIN = "frag_show_image_login"
    const val FRAGMENT_SHOW_IMAGE_CALL = "frag_show_image_call"
    const val FRAGMENT_GUEST_REGISTER = "frag_guest_register"

    const val FRAGMENT_NAME = "fragment_name"

    const val WEB_LINK = "link"
    const val WEBVIEW_LINK = "WEBVIEW_LINK"
    const val TOS = "tos"
    const val PRIVACY = "privacy"
    const val CLICK_FLOAT_BUTTON = "float_button"


    //error code response API SDK splay
    const val ERROR_CODE_SESSION_EXPIRED = -2
    /**
     * Error codes are negative ints compared by value, so a code matching none of these names
     * falls to whatever default branch the caller has.
     */
    const val ERROR_CODE_LOCKED_ACCOUNT = -48
    const val ERROR_CODE_DUPLICATED_ACCOUNT = -30
    const val ERROR_CODE_ACCOUNT_NOT_ACTIVE = -49
    const val ERROR_CODE_EMAIL_NOT_ACTIVE = -48
    const val ERROR_CODE_WRONG_PASSWORD = -53
    const val ERROR_CODE_LIMITED_SERVICE = -102
    const val ERROR_CODE_MOBILE_EXISTED = -700
    const val ERROR_CODE_MOBILE_NOT_ACTIVE = -701
    const val ERROR_CODE_PRE_RELEASE = -303

    /**
     * Two lookaheads require at least one ASCII letter and one digit, and the whole value must be
     * 6 to 32 characters from the class; "abc123" matches, "abcdef" fails for lacking a digit, and
     * "ab1" fails for being too short. The escaped dollar keeps Kotlin from reading a string
     * template, so the pattern ends with a real end anchor.
     */
    const val REGEX_PW = "^(?=.*[A-Za-z])(?=.*\\d)[A-Za-z\\d\\|!#\$%&/()=?@{}.;,'<>_~`+-:\"*\\[\\]^\\\\]{6,32}\$"
    /**
     * Accepts only 4 to 30 ASCII letters or digits: "user1" matches, while "abc" is too short and
     * "ab_c" contains a disallowed character.
     */
    const val REGEX_USERNAME = "^[A-Za-z0-9]{4,30}\$"

    const val ERROR_STRING = "com.splay.gamesdk.error"

    // for pay params
    const val ORDER_ID = "order_id"
    /**
     * Key for the product identifier, alongside the order and callback keys in the same group.
     */
    const val PRODUCT_ID = "product_id"
    const val CALL_BACK = "call_back"
    /**
     * The two request codes differ, so code that compares the returned request code can tell these
     * two flows apart.
     */
    const val RC_REQUEST_IAP = 10001
    const val RC_REQUEST_LOGIN = 10024

    const val EMPTY_STRING = ""
    const val SDK_REVIEW_URL = "sdkReviewUrl"
    const val WEBSITE_URL = "websiteUrl"
    const val FANPAGE_URL = "fanpageUrl"
    const val GROUP_URL = "groupUrl"
    const val MESSAGER_URL = "messagerUrl"

    const val MOBILE = "mobile"
    const val HAS_RANKING = "hasRanking"
    const val RANK_GROUP = "rankGroup"
    const val RANK_POWER = "rankPower"
    const val RANK_LEVEL = "rankLevel"

    const val COUNT_SUKIEN = "count_sukien"
    const val COUNT_TINTUC = "count_tintuc"
    const val ID = "id"

    const val TIME_DATE = "time_date"
    const val LOCAL = "local"

    const val KEY_TIMER = "KEY_TIMER"
    /**
     * 24 * 60 * 60 = 86400, the number of seconds in a day, in the same unit as ONE_HOUR.
     */
    const val ONE_DAY = 24 * 60 * 60
    /**
     * 60 * 60 = 3600, the number of seconds in an hour.
     */
    const val ONE_HOUR = 60 * 60
    const val KEY_SEPARATOR = "_"
    /**
     * Each suffix begins with the same underscore as KEY_SEPARATOR, so appending one to a base key
     * "k" gives "k_time", "k_email" or "k_phone".
     */
    const val KEY_TIME = "_time"
    const val KEY_EMAIL = "_email"
    const val KEY_PHONE = "_phone"
    const val TAG_DIALOG ="TAG_DIALOG"
    const val TAG_DETAIL_DIALOG ="TAG_DETAIL_DIALOG"

    /**
     * The L suffix makes this a Long, so it can be used where a Long is expected without
     * conversion.
     */
    const val DEFAULT_VALUE = 0L

    const val ACCOUNT_ID = "account_id"
    const val SERVER_ID = "server_id"
    const val ROLE_ID = "role_id"
    const val ROLE_NAME = "role_name"
    const val VTC_USER_RETENTION = "vtc_user_retention"
    const val RETENTION_DAY = "retention_day"
    const val CHECK_USER_RETENTION = "check_user_retention"
    const val KEY_RETENTION = "KEY_RETENTION"
    const val VTC_USER_RETENTION_R1 = "vtc_user_retention_r1"
    const val VTC_USER_RETENTION_R3 = "vtc_user_retention_r3"
    const val VTC_USER_RETENTION_R7 = "vtc_user_retention_r7"
    const val VTC_USER_RETENTION_R30 = "vtc_user_retention_r30"

    const val VTC_COMPLETE_SUGGEST_NAME = "vtc_complete_suggest_name"
    const val VTC_SUGGEST_CANCEL= "vtc_suggest_cancel"
    const val VTC_COMPLETE_DELETE_ACCOUNT = "vtc_complete_delete_account"

    /**
     * Unlike most keys above, several of these values use hyphens, and they must match received
     * strings exactly.
     */
    const val TYPE_POPUP = "popup"
    const val TYPE_POPUP_WHEN_CALL ="trigger-banner"
    const val TYPE_BUTTON_IN_GAME = "button-in-game"
    const val TYPE = "type"
    const val OPEN_TYPE_WEBVIEW = "web-view"
    const val OPEN_TYPE_BROWSER = "browser"
    const val TYPE_HTTP ="http"
}
