package com.garlano.agcrossselling2.action;

/**
 * When an action shows; the ordinal is the wire code.
 */
public enum AGCrossSelling2ActionTriggerType {
    /**
     * Reordering changes the wire codes; add new values at the end.
     */
    AGCrossSelling2TriggerTypeBegin,
    AGCrossSelling2TriggerTypeDelay,
    AGCrossSelling2TriggerTypeDelayAndRepeat
}
