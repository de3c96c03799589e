/*
 * Builds a new map on each call from the package manager's entry for the current context's own
 * package, plus the SDK version constant.
 */
package com.garlano.agcrossselling2.developerinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garlano.agcrossselling2.AGCrossSelling2;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import java.util.AbstractMap;
import java.util.HashMap;

/**
 * The host app's version and the SDK's version, as sent with each ping.
 */
public class AGCrossSelling2DeveloperInfo {

    public AbstractMap<String, Object> getDeveloperSettings() {
        HashMap<String, Object> settings = new HashMap<>();
        // Needs the context manager to hold a context already, the one handed over at the last
        // start.
        Context context = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext();
        try {
            // Flags 0 asks for the basic package info only, which already holds versionCode and
            // versionName.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            settings.put(AGCrossSelling2Keys.ATTR_APP_VERSION_I, packageInfo.versionCode);
            AGCrossSelling2Utils.putObjectInMapSafely(settings, AGCrossSelling2Keys.ATTR_APP_VERSION_T, packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the map still goes out, holding only the SDK version.
            AGCrossSelling2Logger.logException(e);
        }
        settings.put(AGCrossSelling2Keys.ATTR_SDK_VERSION, AGCrossSelling2.AGCS2_VERSION_INT);
        return settings;
    }
}
