package com.garlano.agcrossselling2.action;

/**
 * Told by an action, in the AGCS2 queue, how it finished.
 */
public interface AGCrossSelling2ActionDelegate {
    /**
     * buttonIdentifier is never null here; it is empty when there is none.
     */
    void actionfinishedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier);

    /** The action finished but stays, to show again at the next start */
    void actionfinishedAndDelayedWithButtonIdentifier(AGCrossSelling2Action action, String buttonIdentifier);
}
