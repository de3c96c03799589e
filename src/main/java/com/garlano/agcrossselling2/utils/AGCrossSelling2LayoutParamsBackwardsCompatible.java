/*
 * Exposes a MATCH_PARENT value that falls back to FILL_PARENT on Android versions before Froyo,
 * chosen once by the static initializer when the class loads.
 */
package com.garlano.agcrossselling2.utils;

import android.os.Build;
import android.view.ViewGroup.LayoutParams;

public class AGCrossSelling2LayoutParamsBackwardsCompatible {

    static public int MATCH_PARENT = LayoutParams.MATCH_PARENT;

    static {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            MATCH_PARENT = LayoutParams.FILL_PARENT;
        }
    }
}
