/*
 * A static key-to-object map shared across the process. Both methods synchronize on the class, so
 * writes made on one thread are seen by reads on another. Registering under a key that is already
 * used replaces the earlier object, and get returns null for a key never registered. Callers cast
 * the result to the interface they expect.
 */
package com.garlano.agcrossselling2.depedencylookup;

import java.util.HashMap;

/**
 * Global store of the SDK's collaborators, looked up by key.
 */
public class AGCrossSelling2DependencyRegistry {
    public static final String AGCS2_DEP_REG_DIALOG_DISPLAYER = "agcs2_dialog_displayer";
    public static final String AGCS2_DEP_REG_URL_PROCESSOR = "agcs2_url_processor";
    public static final String AGCS2_DEP_USER_INFO = "agcs2_user_info";
    public static final String AGCS2_DEP_DEVELOPER_INFO = "agcs2_developer_info";
    public static final String AGCS2_ATTRIBUTES_MATRIX = "agcs2_attributes_matrix";
    public static final String AGCS2_DEP_STATE = "agcs2_state";
    public static final String AGCS2_DEP_REG_REMOTE_CONNECTION = "agcs2_remote_connection";
    public static final String AGCS2_SERVER_BRIDGE = "agcs2_server_bridge";
    public static final String AGCS2_ACTION_MANAGER = "agcs2_action_manager";
    public static final String AGCS2_GCM_MANAGER = "agcs2_gcm_manager";

    private static final HashMap<String, Object> dependencies = new HashMap<>();

    public static synchronized void register(Object dependency, String key) {
        dependencies.put(key, dependency);
    }

    public static synchronized Object get(String key) {
        return dependencies.get(key);
    }
}
