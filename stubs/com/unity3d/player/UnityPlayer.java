package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player, which is not available here: it only holds the activity that the
 * Unity host sets, as AGCS2Unity reads it.
 */
public class UnityPlayer {
    public static Activity currentActivity;
}
