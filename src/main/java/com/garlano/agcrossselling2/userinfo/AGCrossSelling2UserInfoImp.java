/*
 * Builds a fresh map of this device's attributes on each call and compares it with the last map
 * saved, so that a change such as a new locale or OS release can be found. The constructor reads
 * the saved map from the user info file with Gson and reuses its OpenUDID, or makes a new one.
 * saveSettings replaces the saved map in memory and on disk. getUserSettings reads display metrics
 * through the context manager, so a current context must be set.
 */
package com.garlano.agcrossselling2.userinfo;

import android.os.Build;
import android.util.DisplayMetrics;

import com.garlano.DeviceUtils;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device attributes under their wire keys. Values are kept as text so that the settings read back
 * from the saved file compare equal to fresh ones.
 */
public class AGCrossSelling2UserInfoImp implements AGCrossSelling2UserInfo {
    private AbstractMap<String, Object> savedSettings;
    private final String openUDID;

    public AGCrossSelling2UserInfoImp() {
        String savedSettingsJSON = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_USER_INFO_FILENAME);
        if (savedSettingsJSON != null) {
            savedSettings = AGCrossSelling2Gson.getSingleton().fromJson(savedSettingsJSON, HashMap.class);
        }
        // The OpenUDID is made once and then read back from the saved settings
        if (savedSettings != null && savedSettings.get(AGCrossSelling2Keys.ATTR_UDID) != null) {
            openUDID = savedSettings.get(AGCrossSelling2Keys.ATTR_UDID).toString();
        } else {
            // The random UUID has its dashes removed, leaving 32 hex characters. It is kept only
            // in memory until saveSettings writes it, so if nothing is saved, the next start makes
            // a different one.
            openUDID = UUID.randomUUID().toString().replace("-", "");
        }
    }

    @Override
    public AbstractMap<String, Object> getUserSettings() {
        HashMap<String, Object> settings = new HashMap<>();
        DisplayMetrics metrics = AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext().getResources().getDisplayMetrics();

        settings.put(AGCrossSelling2Keys.ATTR_OS_VERSION_I, String.valueOf(Build.VERSION.SDK_INT));
        settings.put(AGCrossSelling2Keys.ATTR_OS_VERSION_T, String.valueOf(Build.VERSION.RELEASE));
        // Smaller side first, so that a rotation is no change
        settings.put(AGCrossSelling2Keys.ATTR_DISPLAY, Math.min(metrics.widthPixels, metrics.heightPixels) + "x" + Math.max(metrics.widthPixels, metrics.heightPixels));
        // getOffset gives the milliseconds east of UTC at this moment, daylight saving included.
        // Whole seconds go out, for example UTC+1 gives 3600000 / 1000 = "3600".
        settings.put(AGCrossSelling2Keys.ATTR_UTC_OFFSET, String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000));
        settings.put(AGCrossSelling2Keys.ATTR_COUNTRY_CODE, DeviceUtils.NativeGetCountryCode());
        settings.put(AGCrossSelling2Keys.ATTR_LANG_CODE, DeviceUtils.NativeGetLanguageCode());
        settings.put(AGCrossSelling2Keys.ATTR_LOCALE, Locale.getDefault().toString());
        settings.put(AGCrossSelling2Keys.ATTR_UDID, openUDID);
        return settings;
    }

    @Override
    public void saveSettings(AbstractMap<String, Object> settings) {
        // The copy means that later changes to the caller's map do not affect later comparisons.
        savedSettings = new HashMap<>(settings);
        FileUtils.saveStringToFileWithName(AGCrossSelling2Gson.getSingleton().toJson(settings), AGCrossSelling2Utils.AGCS2_USER_INFO_FILENAME);
    }

    @Override
    public boolean areThereAnyChangesToUserInfo() {
        // The current settings are rebuilt on every call. With no saved map, as on a first run or
        // with an unreadable file, equals(null) is false, so a change is reported.
        return !getUserSettings().equals(savedSettings);
    }
}
