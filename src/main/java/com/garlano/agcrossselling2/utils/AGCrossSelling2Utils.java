/*
 * Holds configuration constants (remote URL, storage file names, default matrix, session interval)
 * and small helpers that merge or fill String-keyed maps. combineHashMaps lays custom values over
 * defaults, and the two put helpers decide how a null value is stored.
 */
package com.garlano.agcrossselling2.utils;

import java.util.AbstractMap;
import java.util.HashMap;

public class AGCrossSelling2Utils {

    public static String AGCS2_REMOTE_URL = "https://server.example/tap/tap.php";
    public static String AGCS2_MATRIX_FILENAME = "agcs2_matrix";
    public static String AGCS2_USER_INFO_FILENAME = "agcs2_user_info";
    public static String AGCS2_ACTIONS_FILENAME = "agcs2_actions";
    public static String AGCS2_REMOTE_REQUESTS_FILENAME = "agcs2_remote_request";
    public static String AGCS2_STATE_FILENAME = "agcs2_state";
    public static String AGCS2_MATRIX_CURRENT_ID = "5";
    /**
     * JSON text whose mx object has a data array with one entry keyed by ping type; each ping type
     * maps attribute codes from AGCrossSelling2Keys to 1 or 0, only pg lists gi, and the closing
     * id is spliced in from AGCS2_MATRIX_CURRENT_ID, giving id 5.
     */
    public static String AGCS2_MATRIX_DEFAULT = "{\"mx\":{\"data\":[{\"pi\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":1,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":1,\"ot\":1,\"ou\":1,\"p\":1,\"q\":1,\"s\":1,\"tk\":0,\"to\":1,\"ts\":1,\"u\":1,\"tt\":0},\"pk\":{\"a\":1,\"ai\":0,\"at\":0,\"c\":0,\"dm\":0,\"dp\":0,\"dt\":0,\"g\":1,\"i\":1,\"k\":1,\"l\":0,\"lc\":0,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":0,\"ot\":0,\"ou\":1,\"p\":1,\"q\":0,\"s\":1,\"tk\":1,\"to\":0,\"ts\":1,\"u\":0,\"tt\":0},\"ps\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":0,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":0,\"ot\":0,\"ou\":0,\"p\":1,\"q\":0,\"s\":1,\"tk\":0,\"to\":0,\"ts\":1,\"u\":0,\"tt\":0},\"pt\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":0,\"dm\":0,\"dp\":0,\"dt\":0,\"g\":1,\"i\":1,\"k\":1,\"l\":0,\"lc\":0,\"m\":1,\"mb\":1,\"mt\":1,\"oi\":0,\"ot\":0,\"ou\":0,\"p\":1,\"q\":0,\"s\":1,\"tk\":0,\"to\":0,\"ts\":1,\"u\":0,\"tt\":1},\"pu\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":0,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":1,\"ot\":1,\"ou\":1,\"p\":1,\"q\":1,\"s\":1,\"tk\":1,\"to\":1,\"ts\":1,\"u\":1,\"tt\":0},\"pg\":{\"a\":1,\"ai\":1,\"at\":1,\"c\":1,\"dm\":1,\"dp\":0,\"dt\":1,\"g\":1,\"i\":1,\"k\":1,\"l\":1,\"lc\":1,\"m\":0,\"mb\":0,\"mt\":0,\"oi\":0,\"ot\":0,\"ou\":0,\"p\":1,\"q\":0,\"s\":1,\"tk\":0,\"to\":0,\"ts\":1,\"u\":0,\"gi\":1,\"tt\":0}}],\"id\":"
            + AGCS2_MATRIX_CURRENT_ID + "}}";

    /**
     * Fifteen minutes in milliseconds: 1000 * 60 * 15 = 900000.
     */
    public static long AGCS2_MAX_SESSION_INTERVAL = 1000 * 60 * 15;
    /**
     * Lists three of the five file names above; the remote request and state files are not in it.
     */
    public static String[] AGCS2_FILENAMES = {AGCS2_MATRIX_FILENAME, AGCS2_USER_INFO_FILENAME, AGCS2_ACTIONS_FILENAME};
    public static String AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME = "agcs2_orientation_changed";

    /**
     * @brief combine 2 hash maps into 1 adjusting default values
     *
     * @param default_map the hash map that may hold default values
     * @param custom_map  the hash map that holds custom values
     * @return combined hashmap
     */
    public static AbstractMap<String, Object> combineHashMaps(AbstractMap<String, Object> default_map, AbstractMap<String, Object> custom_map) {
        // With default_map null the result is custom_map as given, even when that is null; with
        // custom_map null it is the default_map instance itself, not a copy. Otherwise a new
        // HashMap takes the defaults first and the custom values second, so custom wins: {a=1,b=2}
        // with {b=3} gives {a=1,b=3}.
        AbstractMap<String, Object> ret_map = custom_map;

        if (default_map != null) {

            if (custom_map == null) {
                // nothing to change
                ret_map = default_map;
            } else if (custom_map == null && default_map == null) {
                ret_map = null;
            } else {
                ret_map = new HashMap<String, Object>();
                ret_map.putAll(default_map);
                ret_map.putAll(custom_map);
            }
        }

        return ret_map;
    }

    /**
     * The key is written in every case; when obj and default_obj are both null it maps to null.
     */
    public static void putObjectInMapWithDefaultIfNull(AbstractMap<Object, Object> ret_map, String key, Object obj, Object default_obj) {
        if (obj != null) {
            ret_map.put(key, obj);
        } else {
            ret_map.put(key, default_obj);
        }
    }

    /**
     * A null obj leaves the map unchanged, so any earlier value under key stays and a missing key
     * is not added.
     */
    public static void putObjectInMapSafely(AbstractMap<String, Object> ret_map, String key, Object obj) {
        if (obj != null) {
            ret_map.put(key, obj);
        }
    }
}
