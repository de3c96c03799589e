/*
 * Builds a ping from a type and the caller's attributes. The static factory copies the attributes,
 * adds the type's code under the ping type key, and keeps only the entries that the attributes
 * matrix allows for that code. getAttributes returns that filtered map, and toString puts the type
 * code in front of it.
 */
package com.garlano.agcrossselling2.ping;

import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrix;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;

public class AGCrossSelling2PingImp implements AGCrossSelling2Ping {
    private final AGCrossSelling2PingType type;
    private final HashMap<String, Object> attributes;

    private AGCrossSelling2PingImp(AGCrossSelling2PingType type, HashMap<String, Object> attributes) {
        this.type = type;
        this.attributes = attributes;
    }

    /**
     * Sets the ping type attribute and keeps only the attributes that the matrix lets this type send.
     */
    public static AGCrossSelling2PingImp pingFromTypeWithAttributesusingAttributesMatrix(AGCrossSelling2PingType type, AbstractMap<String, Object> attributes, AGCrossSelling2AttributesMatrix matrix) {
        // The copy leaves the caller's map without the added type entry.
        HashMap<String, Object> allAttributes = new HashMap<>(attributes);
        // The code is added before the filter, so it goes out only if the matrix lets this type
        // send the ping type key.
        allAttributes.put(AGCrossSelling2Keys.ATTR_PING_TYPE, type.getCode());

        HashMap<String, Object> sentAttributes = new HashMap<>();
        for (Map.Entry<String, Object> attribute : allAttributes.entrySet()) {
            if (matrix.shouldSendAttributeWithPingType(attribute.getKey(), type.getCode())) {
                sentAttributes.put(attribute.getKey(), attribute.getValue());
            }
        }
        return new AGCrossSelling2PingImp(type, sentAttributes);
    }

    @Override
    public AbstractMap<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public String toString() {
        return type.getCode() + " " + attributes;
    }
}
