package com.garlano.agcrossselling2.action;

/**
 * Kinds of in-app message; the ordinal is the wire code.
 */
public enum AGCrossSelling2ActionType {
    /**
     * Reordering changes the wire codes; add new values at the end.
     */
    AGCrossSelling2ActionTypeSystem,
    AGCrossSelling2ActionTypeHTML,
    AGCrossSelling2ActionTypeModal
}
