package com.garlano.agcrossselling2.action;

/**
 * Told each time an in-app message finishes, with what goes out in its tracking ping.
 */
public interface AGCrossSelling2ActionManagerDelegate {
    /**
     * The arguments are what the tracking ping for that message sends.
     */
    void actionDidFinishWithTypeandIdentifierwithButton(Long itemType, Number identifier, String trackingIdentifier, Long triggerType);
}
