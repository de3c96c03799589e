/*
 * Picks the concrete action class from the type code in the settings and passes the same settings
 * map and delegate to its constructor, so each action reads its own keys from that map.
 */
package com.garlano.agcrossselling2.action;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;

public class AGCrossSelling2ActionFactory {

    /**
     * @return the action of the settings' type, or null for an unknown type
     */
    public static AGCrossSelling2Action ActionFromSettingsAndWithDelegate(AbstractMap<String, Object> settings, AGCrossSelling2ActionDelegate delegate) {
        // Any value other than the three types below, null included, falls through to the null
        // return, so callers must check the result.
        AGCrossSelling2ActionType type = GSONUtils.getEnumFromMap(settings, AGCrossSelling2Keys.ATTR_IAM_TYPE, AGCrossSelling2ActionType.class);
        if (type == AGCrossSelling2ActionType.AGCrossSelling2ActionTypeSystem) {
            return new AGCrossSelling2ActionSystem(settings, delegate);
        } else if (type == AGCrossSelling2ActionType.AGCrossSelling2ActionTypeHTML) {
            return new AGCrossSelling2ActionHTML(settings, delegate);
        } else if (type == AGCrossSelling2ActionType.AGCrossSelling2ActionTypeModal) {
            return new AGCrossSelling2ActionModal(settings, delegate);
        }
        return null;
    }
}
