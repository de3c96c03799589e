package com.garlano.agcrossselling2.action;

import android.os.Handler;
import android.os.Looper;

import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;

/**
 * Shows the dialog on the main thread, with the context that the context manager holds.
 */
public class AGCrossSelling2DialogDisplayerImp implements AGCrossSelling2DialogDisplayer {

    @Override
    public void displayDialogForAction(final AGCrossSelling2Action action) {
        // Dialogs must be built and shown on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The host's main thread must not fail because of a message
                try {
                    // The context is read when the dialog shows, not when execute ran, so it is
                    // whatever the latest start handed over.
                    action.showDialog(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext());
                } catch (Exception e) {
                    AGCrossSelling2Logger.logException(e);
                }
            }
        });
    }
}
