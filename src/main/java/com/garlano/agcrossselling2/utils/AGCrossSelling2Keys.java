/*
 * Holds string constants used as map keys and values: short attribute codes, ping type codes,
 * matrix field names and in-app message field names, plus a few longer agcs2_ keys and a Long
 * default matrix id. The attribute and ping type codes are the keys that appear in
 * AGCrossSelling2Utils.AGCS2_MATRIX_DEFAULT, where each ping type code maps attribute codes to 1
 * or 0. The fields hold values only, with no behaviour, so changing a value changes the key it
 * names in every map that uses it.
 */
package com.garlano.agcrossselling2.utils;

public abstract class AGCrossSelling2Keys {
    /**
     * Attribute codes are one or two characters and must stay distinct within this group, since
     * they sit side by side in one map per ping type in the default matrix.
     */
    public static String ATTR_PING_TYPE = "p";
    public static String ATTR_IDID = "i";
    public static String ATTR_IAPID = "a";
    public static String ATTR_APP_VERSION_I = "ai";
    public static String ATTR_APP_VERSION_T = "at";
    public static String ATTR_SDK_VERSION = "k";
    public static String ATTR_TOKEN = "tk";
    public static String ATTR_DEV_TYPE = "dt";
    public static String ATTR_DEV_MODEL = "dm";
    public static String ATTR_OST = "s";
    public static String ATTR_OS_VERSION_I = "oi";
    public static String ATTR_OS_VERSION_T = "ot";
    public static String ATTR_DISPLAY = "dp";
    public static String ATTR_DEV_TIME = "ts";
    public static String ATTR_UTC_OFFSET = "to";
    public static String ATTR_COUNTRY_CODE = "c";
    public static String ATTR_LANG_CODE = "l";
    public static String ATTR_LOCALE = "lc";
    public static String ATTR_UDID = "u";
    public static String ATTR_UGDID = "q";
    public static String ATTR_YN_OPUDID = "ou";
    public static String ATTR_GPS = "g";
    public static String ATTR_MATRIX = "mx";
    public static String ATTR_MSG_ID = "m";
    public static String ATTR_MSG_BTN = "mb";
    public static String ATTR_MSG_TYPE = "mt";
    public static String ATTR_TRIGGER_TYPE = "tt";
    public static String ATTR_GOAL_ID = "gi";


    /**
     * Ping type codes all start with p and are the keys of the single entry in the default
     * matrix's data array.
     */
    public static String PING_TYPE_INITIAL = "pi";
    public static String PING_TYPE_SESSION = "ps";
    public static String PING_TYPE_UPDATE = "pu";
    public static String PING_TYPE_TRACKING = "pt";
    public static String PING_TYPE_TOKEN = "pk";
    public static String PING_TYPE_GOAL = "pg";


    public static String ATTR_MATRIX_DATA = "data";
    public static String ATTR_MATRIX_ID = "id";
    /**
     * This is a Long, unlike the String constants around it; the default matrix string carries its
     * own id, 5, taken from AGCrossSelling2Utils.AGCS2_MATRIX_CURRENT_ID, not this value.
     */
    public static Long ATTR_MATRIX_DEFAULT_ID = 0L;

    public static String AUX_ATTR_REACHED_GOALS = "agcs2_reached_goals";
    public static String ATTR_RESPONSE_SUCCESS = "success";
    public static String AUX_ATTR_WAS_MATRIX_UPDATED = "agcs2_matrix_updated";


    // INAPP MESSAGING SYSTEM
    public static String ATTR_IAM = "iam";
    /**
     * Same value as ATTR_MATRIX_ID, and ATTR_IAM_TYPE equals ATTR_IAM_SYSTEM_BUTTONS_TYPE, so each
     * pair reads the same entry when used on one map.
     */
    public static String ATTR_IAM_ID = "id";
    public static String ATTR_IAM_TYPE = "type";

    public static String ATTR_IAM_TRIGGER_TYPE = "trigger_type";
    public static String ATTR_IAM_TRIGGER_DELAY = "delay_t";
    public static String ATTR_IAM_TRIGGER_REPEAT_DELAY = "repeat_t";
    public static String ATTR_IAM_TRIGGER_REPEAT_N = "repeat_n";

    //system
    public static String ATTR_IAM_TITLE = "title";
    public static String ATTR_IAM_SYSTEM_MESSAGE = "message";
    public static String ATTR_IAM_SYSTEM_BUTTONS = "buttons";
    public static String ATTR_IAM_SYSTEM_BUTTONS_TYPE = "type";
    public static String ATTR_IAM_SYSTEM_BUTTONS_ID = "id";
    public static String ATTR_IAM_SYSTEM_BUTTONS_TXT = "txt";
    public static String ATTR_IAM_SYSTEM_BUTTONS_ACTION_URL = "action";

    //mobile
    // html content
    public static String ATTR_IAM_HTML_CONTENT = "html";

    //modal
    public static String ATTR_IAM_IMAGES_PORTRAIT_URL = "portrait_url";
    public static String ATTR_IAM_IMAGES_LANDSCAPE_URL = "landscape_url";
    public static String ATTR_IAM_IMAGES_PORTRAIT_RATIO = "portrait_ratio";
    public static String ATTR_IAM_IMAGES_LANDSCAPE_RATIO = "landscape_ratio";
    public static String ATTR_IAM_IMAGES_ACTION_URL = "action_url";
    public static String ATTR_IAM_IMAGES_ACTION_BUTTON_IDENTIFIER = "action_button_identifier";
    public static String ATTR_IAM_IMAGES_DISMISS_BUTTON_IDENTIFIER = "dismiss_button_identifier";

    public static String ATTR_IAM_ALREADY_REMIND_LATER = "already_remind_later";
    public static String AUX_ATTR_IAM_TIMES_EXECUTED = "agcs2_times_executed";
    public static String ATTR_IAM_REMOVE = "rm";
}
