package com.garlano.agcrossselling2.action;

import java.util.AbstractMap;
import java.util.List;

/**
 * Keeps the in-app messages that the server sent until they finish, and runs them.
 */
public interface AGCrossSelling2ActionManager {
    void start();

    /**
     * Builds actions from the messages in a server response map.
     */
    void parseActionsFromServerResponse(AbstractMap<String, Object> serverResponse);

    List<AGCrossSelling2Action> getUnfinishedActions();
}
