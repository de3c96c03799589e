package com.garlano.agcrossselling2.attributesmatrix;

import java.util.AbstractMap;

/**
 * Which attributes each ping type sends, as the server defines it.
 */
public interface AGCrossSelling2AttributesMatrix {
    Long getIdentifier();

    void updateWithMapForGivenMXKey(AbstractMap<String, Object> definition, String key);

    /**
     * True when the attribute goes into pings of the given type code.
     */
    boolean shouldSendAttributeWithPingType(String attribute, String pingTypeCode);
}
