/*
 * Holds the values the server assigns (IDID, device model hash and device type), plus a push
 * token, an openUDID and the IDs of goals already reached, and adds them to outgoing ping
 * attributes. Server replies go through receivedServerResponse, which stores any of those values
 * present, passes a new matrix definition to the attributes matrix and tells the caller whether to
 * send a session ping. Each update writes the whole state as one JSON map to a file, and the
 * constructor reloads it. The file uses the same key names as a server reply, so one update method
 * serves both.
 */
package com.garlano.agcrossselling2.state;

import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrix;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Gson;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;
import com.garlano.agcrossselling2.utils.FileUtils;
import com.garlano.agcrossselling2.utils.GSONUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages data required to compose an
 * attributes array suitable for sending
 * pings to the server
 */
public class AGCrossSelling2State {
    private String deviceModelHash = null;
    private Long deviceType = null;

    private Long IDID = null;
    /**
     * Set when a new matrix definition arrives, and cleared once the matrix identifier has been
     * added to one ping's attributes.
     */
    private boolean wasMatrixDefinitionUpdated = false;

    private String token = null;
    /**
     * Holds Doubles because Gson reads JSON numbers back as Double; markGoalAsReached stores
     * Double too, so both sources match.
     */
    private ArrayList<Double> goalsReached = new ArrayList<Double>();

    private String openUDID = null;
    
    private AGCrossSelling2AttributesMatrix attributesMatrix;

    public AGCrossSelling2State(AGCrossSelling2AttributesMatrix attributesMatrix) {
        this.attributesMatrix = attributesMatrix;
        load();
    }

    public AGCrossSelling2AttributesMatrix getAttributesMatrix() { 
        return attributesMatrix;
    }

    /**
     * Adds to and returns the caller's map rather than a copy. IDID is put as an empty string
     * while it is still unknown, so that key is always present.
     */
    public AbstractMap<String, Object> attributesFromUserSettings(AbstractMap<String, Object> userSettings) {
        if (IDID != null) {
            userSettings.put(AGCrossSelling2Keys.ATTR_IDID, IDID);
        }
        else {
            userSettings.put(AGCrossSelling2Keys.ATTR_IDID, "");
        }

        AGCrossSelling2Utils.putObjectInMapSafely(userSettings, AGCrossSelling2Keys.ATTR_DEV_MODEL, deviceModelHash);
        AGCrossSelling2Utils.putObjectInMapSafely(userSettings, AGCrossSelling2Keys.ATTR_DEV_TYPE, deviceType);

        AGCrossSelling2Utils.putObjectInMapSafely(userSettings, AGCrossSelling2Keys.ATTR_TOKEN, this.token);

        if (wasMatrixDefinitionUpdated) {
            //The matrix identifier is only sent once after the definition was updated
            AGCrossSelling2Utils.putObjectInMapSafely(userSettings, AGCrossSelling2Keys.ATTR_MATRIX, attributesMatrix.getIdentifier());

            // Cleared and saved at once, so even across a restart the identifier goes out with
            // only this one ping.
            wasMatrixDefinitionUpdated = false;
            save();
        }

        return userSettings;
    }

    public boolean areServerProvidedAttributesDefined() {
        // True only when all three server values are known; any one missing gives false.
        return IDID != null && deviceModelHash != null && deviceType != null;
    }

    /**
     * Returns SendSessionPing when the reply carries any of IDID, device model or device type, and
     * Nothing otherwise. A matrix definition alone never changes the result, and SendLastPing is
     * never returned here.
     */
    public AGCrossSelling2ActionToResponse receivedServerResponse(HashMap<String, Object> response) {
        AGCrossSelling2ActionToResponse ret = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseNothing;

        if (areServerProvidedAttributesPresentInResponse(response)) {
            // Only keys present in the reply overwrite fields; for example, a reply holding only
            // IDID leaves model and type as they were.
            updateServerProvidedAttributesFromResponse(response);
            save();

            ret = AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendSessionPing;
        }

        if (isMatrixUpdatedDefinitionPresentInServerResponse(response)) {
            updateMatrixDefinitionFromServerResponse(response);
            save();
        }

        return ret;
    }

    private void updateMatrixDefinitionFromServerResponse(HashMap<String, Object> response) {
        // A matrix key mapped to JSON null gives null here and is ignored. A value that is not an
        // AbstractMap throws ClassCastException.
        AbstractMap<String, Object> matrixDefinition = (AbstractMap<String, Object>) response.get(AGCrossSelling2Keys.ATTR_MATRIX);

        if (matrixDefinition != null) {
            attributesMatrix.updateWithMapForGivenMXKey(matrixDefinition, AGCrossSelling2Keys.ATTR_MATRIX);
            attributesMatrixWasUpdated();
        }
    }

    private void attributesMatrixWasUpdated() {
        wasMatrixDefinitionUpdated = true;
        save();
    }

    private boolean areServerProvidedAttributesPresentInResponse(HashMap<String, Object> response) {
        return (response.containsKey(AGCrossSelling2Keys.ATTR_IDID) || response.containsKey(AGCrossSelling2Keys.ATTR_DEV_MODEL) || response.containsKey(AGCrossSelling2Keys.ATTR_DEV_TYPE));
    }

    private void updateServerProvidedAttributesFromResponse(HashMap<String, Object> response) {
        if (response.containsKey(AGCrossSelling2Keys.ATTR_IDID)) {
            this.IDID = GSONUtils.getLongFromMap(response, AGCrossSelling2Keys.ATTR_IDID);
        }

        if (response.containsKey(AGCrossSelling2Keys.ATTR_DEV_MODEL)) {
            this.deviceModelHash = response.get(AGCrossSelling2Keys.ATTR_DEV_MODEL).toString();
        }

        if (response.containsKey(AGCrossSelling2Keys.ATTR_DEV_TYPE)) {
            this.deviceType = GSONUtils.getLongFromMap(response, AGCrossSelling2Keys.ATTR_DEV_TYPE);
        }
    }

    private boolean isMatrixUpdatedDefinitionPresentInServerResponse(HashMap<String, Object> response) {
        return response.containsKey(AGCrossSelling2Keys.ATTR_MATRIX);
    }

    private void load() {
        String savedStateJSON = FileUtils.loadStringFromFileWithName(AGCrossSelling2Utils.AGCS2_STATE_FILENAME);

        if (savedStateJSON != null) {
            HashMap<String, Object> savedSettings = AGCrossSelling2Gson.getSingleton().fromJson(savedStateJSON, HashMap.class);

            // The saved file uses the same keys as a server reply, so this restores IDID, model
            // and type.
            updateServerProvidedAttributesFromResponse(savedSettings);

            if (savedSettings.containsKey(AGCrossSelling2Keys.AUX_ATTR_WAS_MATRIX_UPDATED)) {
                // Read through toString so that both a stored Boolean and a string such as "true"
                // parse.
                this.wasMatrixDefinitionUpdated = Boolean.parseBoolean(savedSettings.get(AGCrossSelling2Keys.AUX_ATTR_WAS_MATRIX_UPDATED).toString());
            }

            if (savedSettings.containsKey(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS)) {
                this.goalsReached = (ArrayList<Double>) savedSettings.get(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS);
            }

            if (savedSettings.containsKey(AGCrossSelling2Keys.ATTR_TOKEN)) {
                // Token and openUDID are cast to String, which holds for values written by save.
                this.token = (String)savedSettings.get(AGCrossSelling2Keys.ATTR_TOKEN);
            }
            
            if (savedSettings.containsKey(AGCrossSelling2Keys.ATTR_UDID)) {
                this.openUDID = (String)savedSettings.get(AGCrossSelling2Keys.ATTR_UDID);
            }
        }
    }

    private void save() {
        HashMap<String, Object> settingsToSave = new HashMap<String, Object>();

        // IDID and device type are put even when null; the model, token and openUDID only when
        // set.
        settingsToSave.put(AGCrossSelling2Keys.ATTR_IDID, IDID);
        settingsToSave.put(AGCrossSelling2Keys.ATTR_DEV_TYPE, deviceType);
        if (deviceModelHash != null) {
            settingsToSave.put(AGCrossSelling2Keys.ATTR_DEV_MODEL, deviceModelHash);
        }
        settingsToSave.put(AGCrossSelling2Keys.AUX_ATTR_WAS_MATRIX_UPDATED, wasMatrixDefinitionUpdated);
        settingsToSave.put(AGCrossSelling2Keys.AUX_ATTR_REACHED_GOALS, goalsReached);

        if (token != null) {
            settingsToSave.put(AGCrossSelling2Keys.ATTR_TOKEN, token);
        }
        
        if (openUDID != null) {
            settingsToSave.put(AGCrossSelling2Keys.ATTR_UDID, openUDID);
        }

        String settingsContent = AGCrossSelling2Gson.getSingleton().toJson(settingsToSave);
        FileUtils.saveStringToFileWithName(settingsContent, AGCrossSelling2Utils.AGCS2_STATE_FILENAME);
    }

    /**
     * Clears only the server-assigned values and the matrix flag, and deletes the file. Token,
     * goals and openUDID stay in memory and are written again by the next save.
     */
    public void reset() {
        IDID = null;
        wasMatrixDefinitionUpdated = false;
        deviceModelHash = null;
        deviceType = null;
        FileUtils.deleteFileWithName(AGCrossSelling2Utils.AGCS2_STATE_FILENAME);
    }

    /**
     * Compares by intValue, so a stored 3.0 matches goal 3; an empty list gives false.
     */
    public boolean wasGoalAlreadyReached(int goalID) {
        
        for (Double goalDouble : goalsReached) {
            if (goalDouble.intValue() == goalID) {
                return true;
            }
        }
        
        return false;

    }

    public void markGoalAsReached(int goalID) {
        // No duplicate check: marking a goal twice stores it twice, which wasGoalAlreadyReached
        // handles the same as once.
        goalsReached.add(Double.valueOf(goalID));
        save();
    }

    public String getPushToken() {
        return token;
    }

    public void setPushToken(String pushToken) {
        // Each setter saves at once, so the value survives a restart.
        this.token = pushToken;
        save();
    }
    
    public void setOpenUDID(String openUDID) {
        this.openUDID = openUDID;
        save();
    }
    
    public String getOpenUDID() {
        return openUDID;
    }
}
