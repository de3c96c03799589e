package com.garlano.agcrossselling2.gcm;

/**
 * Registers the app for push and hands on the token it gets.
 */
public interface AGCrossSelling2GCMManager {

    void registerForTokenWithDelegateAndSenderID(AGCrossSelling2GCMManagerDelegate delegate, String senderId);

    interface AGCrossSelling2GCMManagerDelegate {
        /**
         * Called in the AGCS2 queue, and only for a token that differs from the previous one.
         */
        void newTokenReceived(String token);
    }
}
