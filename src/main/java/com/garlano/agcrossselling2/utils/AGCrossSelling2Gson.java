package com.garlano.agcrossselling2.utils;

import com.google.gson.Gson;

/**
 * The one Gson instance that the SDK uses to read and write its files.
 */
public class AGCrossSelling2Gson {
    /**
     * Gson instances are thread-safe, so one shared instance serves every thread.
     */
    private static final Gson singleton = new Gson();

    public static Gson getSingleton() {
        return singleton;
    }
}
