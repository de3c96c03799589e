/*
 * Lists the kinds of ping with the wire code each one carries. The ping factory reads it through
 * getCode and sends it under the ping type key. The INVALID kind has a null code.
 */
package com.garlano.agcrossselling2.ping;

import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

/**
 * Kinds of ping; each goes out under its wire code in the ping type attribute.
 */
public enum AGCrossSelling2PingType {
    AGCrossSelling2PingINVALID(null),
    AGCrossSelling2PingInitial(AGCrossSelling2Keys.PING_TYPE_INITIAL),
    AGCrossSelling2PingUpdate(AGCrossSelling2Keys.PING_TYPE_UPDATE),
    AGCrossSelling2PingSession(AGCrossSelling2Keys.PING_TYPE_SESSION),
    AGCrossSelling2PingToken(AGCrossSelling2Keys.PING_TYPE_TOKEN),
    AGCrossSelling2PingTracking(AGCrossSelling2Keys.PING_TYPE_TRACKING),
    AGCrossSelling2PingGoal(AGCrossSelling2Keys.PING_TYPE_GOAL);

    private final String code;

    AGCrossSelling2PingType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
