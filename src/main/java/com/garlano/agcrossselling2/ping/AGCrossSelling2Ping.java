package com.garlano.agcrossselling2.ping;

import java.util.AbstractMap;

/**
 * A ping ready to go out: the attributes that make its query string.
 */
public interface AGCrossSelling2Ping {
    /**
     * AGCrossSelling2PingImp returns its own map here, not a copy.
     */
    AbstractMap<String, Object> getAttributes();
}
