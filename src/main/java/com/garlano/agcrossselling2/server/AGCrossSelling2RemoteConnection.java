package com.garlano.agcrossselling2.server;

import com.google.gson.JsonElement;

/**
 * Sends one request to the server and reports its outcome to the delegate.
 */
public interface AGCrossSelling2RemoteConnection {

    /**
     * The shown implementation returns at once and calls exactly one delegate method per request.
     */
    void sendGetRequestToUrlWithDelegate(String url, AGCrossSelling2RemoteConnectionDelegate delegate);

    interface AGCrossSelling2RemoteConnectionDelegate {
        void receivedResponseFromTheServer(JsonElement serverResponse);

        void unableToReachToServer();
    }
}
