package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class AGCrossSelling2ActionSystemButton {



    protected AGCrossSelling2ActionSystemButtonType type;
    protected String buttonKey;
    protected String identifier;
    protected String text;
    protected String actionURL;

    public AGCrossSelling2ActionSystemButton(String key, AbstractMap<String, Object> settings) {
        buttonKey = key;
        // The type is first read as a numeric code; if reading or converting that throws, it falls
        // back to GSONUtils.getEnumFromMap, while an unknown numeric code leaves type null without
        // reaching the fallback.
        tryToGetTypeFromSettings(settings);
        identifier = (String)settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_ID);
        text = (String)settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_TXT);
        String actionURLAsString = (String)settings.get(AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_ACTION_URL);
        if (actionURLAsString != null) {
           actionURLAsString = getURLStringWithHTTPPrefixIfNeeded(actionURLAsString);
            if (actionURLAsString != null) {
                actionURL = actionURLAsString;
            }
        }
    }

    private void tryToGetTypeFromSettings(AbstractMap<String, Object> settings) {
        try {
            int value = GSONUtils.getIntFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_TYPE);
            type = AGCrossSelling2ActionSystemButtonType.valueOf(value);
        } catch (Exception e) {
            type = GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_SYSTEM_BUTTONS_TYPE, AGCrossSelling2ActionSystemButtonType.class);
        }
    }

    private String getURLStringWithHTTPPrefixIfNeeded(String urlAsString) {
        if (!urlAsString.contains("://")) {
            return ("http://" + urlAsString);
        } else {
            return urlAsString;
        }
    }

    /**
     * Answer buttons use multiples of ten and the others small codes; valueOf(int) overloads, and
     * does not replace, the built-in valueOf(String).
     */
    public enum AGCrossSelling2ActionSystemButtonType {
        AGCrossSelling2ActionSystemButtonTypeInvalid(-1),
        AGCrossSelling2ActionSystemButtonTypeDismiss(0),
        AGCrossSelling2ActionSystemButtonTypeRate(1),
        AGCrossSelling2ActionSystemButtonTypeReminder(2),
        AGCrossSelling2ActionSystemButtonTypeAction(3),
        AGCrossSelling2ActionSystemButtonTypeAnswer1(10),
        AGCrossSelling2ActionSystemButtonTypeAnswer2(20),
        AGCrossSelling2ActionSystemButtonTypeAnswer3(30),
        AGCrossSelling2ActionSystemButtonTypeAnswer4(40),
        AGCrossSelling2ActionSystemButtonTypeAnswer5(50);


        public int getValue() {
            return value;
        }

        private final int value;
        private AGCrossSelling2ActionSystemButtonType(int value) {
            this.value = value;
        }

        /**
         * Filled by the static block after all constants exist, so lookups work from first use;
         * two constants sharing a code would leave only the last in the table.
         */
        private static Map<Integer, AGCrossSelling2ActionSystemButtonType> map = new HashMap<Integer, AGCrossSelling2ActionSystemButtonType>();
        static {
            for (AGCrossSelling2ActionSystemButtonType buttonType : AGCrossSelling2ActionSystemButtonType.values()) {
                map.put(buttonType.value, buttonType);
            }
        }

        public static AGCrossSelling2ActionSystemButtonType valueOf(int value) {
            // Returns null for a code with no constant, e.g. 4.
            return map.get(value);
        }
    }


}
