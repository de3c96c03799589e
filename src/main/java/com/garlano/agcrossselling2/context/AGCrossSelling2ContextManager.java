package com.garlano.agcrossselling2.context;

import android.content.Context;

/**
 * Holds the context that the host handed to the last start; dialogs, files and broadcasts use it.
 */
public class AGCrossSelling2ContextManager {
    private static final AGCrossSelling2ContextManager singletonObject = new AGCrossSelling2ContextManager();

    /**
     * Volatile because start sets it while the AGCS2, main and worker threads read it. It is null
     * until the first start.
     */
    private volatile Context currentContext;

    public static AGCrossSelling2ContextManager getSingletonObject() {
        return singletonObject;
    }

    public void setContext(Context context) {
        currentContext = context;
    }

    public Context getCurrentContext() {
        return currentContext;
    }
}
