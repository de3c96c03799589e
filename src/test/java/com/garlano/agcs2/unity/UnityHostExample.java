package com.garlano.agcs2.unity;

import android.app.Dialog;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.AGCrossSelling2TestBase;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Plays the Unity host, with Robolectric as Android: starts the SDK through AGCS2Unity against the
 * tap server replacement and prints what came of it. Not one of the tests; run it with
 * mvn -q test -Dtest=UnityHostExample
 */
public class UnityHostExample extends AGCrossSelling2TestBase {

    @Test
    public void run() throws Exception {
        String campaignFile = System.getProperty("agcs2.campaign");
        // Without -Dagcs2.campaign, null is passed and no file is read; otherwise the file is
        // decoded as UTF-8.
        startServer(campaignFile == null ? null : new String(Files.readAllBytes(Paths.get(campaignFile)), "UTF-8"));

        // Set before AGCS2Unity.start, as a Unity host would.
        UnityPlayer.currentActivity = activity;
        AGCS2Unity.start(Integer.getInteger("agcs2.key", 7), System.getProperty("agcs2.senderId", "1234"));
        settle();
        AGCS2Unity.hintSession();
        AGCrossSelling2.reachedGoal(Integer.getInteger("agcs2.goal", 1));
        settle();

        System.out.println("OpenUDID: " + AGCS2Unity.getOpenUDID());
        System.out.println("Push token: " + AGCS2Unity.getPushToken());
        // Only the most recent dialog is checked; null means none was created, and earlier dialogs
        // are not printed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("In-app message on screen: " + texts(dialog));
        }
    }
}
