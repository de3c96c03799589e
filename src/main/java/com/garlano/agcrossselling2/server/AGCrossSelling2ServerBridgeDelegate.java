package com.garlano.agcrossselling2.server;

import java.util.HashMap;

/**
 * Receives each answer of the server, as a map of its tags.
 */
public interface AGCrossSelling2ServerBridgeDelegate {
    void receivedResponseFromServer(HashMap<String, Object> serverResponse);
}
