package com.garlano.agcrossselling2.userinfo;

import java.util.AbstractMap;

/**
 * Source of this device's attributes, and memory of those last sent.
 */
public interface AGCrossSelling2UserInfo {
    AbstractMap<String, Object> getUserSettings();

    void saveSettings(AbstractMap<String, Object> settings);

    /**
     * True when the current settings differ from those last saved.
     */
    boolean areThereAnyChangesToUserInfo();
}
