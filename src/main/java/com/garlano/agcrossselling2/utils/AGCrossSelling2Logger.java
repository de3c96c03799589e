package com.garlano.agcrossselling2.utils;

import android.util.Log;

import com.garlano.agcrossselling2.AGCrossSelling2;

/**
 * Writes the SDK's messages to the Android log; only configuration errors are written when
 * AGCrossSelling2.AGCS2_DEBUG is off.
 */
public class AGCrossSelling2Logger {
    private static final String TAG = "AGCS2";

    public static void log(String message) {
        if (AGCrossSelling2.AGCS2_DEBUG) {
            Log.d(TAG, message);
        }
    }

    public static void logException(Exception e) {
        if (AGCrossSelling2.AGCS2_DEBUG) {
            // String.valueOf turns a null message into the text "null".
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }
    }

    public static void logConfigurationError(String message) {
        // Always written, whatever AGCS2_DEBUG is.
        Log.e(TAG, message);
    }
}
