/*
 * Static entry points for Unity that forward to AGCrossSelling2, passing
 * UnityPlayer.currentActivity as the activity.
 */
package com.garlano.agcs2.unity;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.unity3d.player.UnityPlayer;

public class AGCS2Unity {

    public static void start(int key, String sender_id) {
        // Debug mode is forced on before start, and the store is fixed to the Google store.
        AGCrossSelling2.AGCS2_DEBUG = true;
        AGCrossSelling2.start(key, true, AGCrossSelling2.AGCrossSelling2Store.AGCS2_GOOGLE_STORE, UnityPlayer.currentActivity, sender_id);
    }

    public static void hintSession() {
        AGCrossSelling2.hintSession();
    }

    public static String getPushToken() {
        return AGCrossSelling2.getPushToken();
    }

    public static String getOpenUDID() {
        return AGCrossSelling2.getOpenUDID();
    }
}
