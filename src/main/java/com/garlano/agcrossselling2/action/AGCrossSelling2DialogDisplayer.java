package com.garlano.agcrossselling2.action;

/**
 * Shows the dialog of an action.
 */
public interface AGCrossSelling2DialogDisplayer {
    /**
     * Called from the AGCS2 queue; the dialog shows on the main thread.
     */
    void displayDialogForAction(AGCrossSelling2Action action);
}
