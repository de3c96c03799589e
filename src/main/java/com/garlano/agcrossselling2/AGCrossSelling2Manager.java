package com.garlano.agcrossselling2;

import android.os.SystemClock;

import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManager;
import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerDelegate;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.developerinfo.AGCrossSelling2DeveloperInfo;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManager;
import com.garlano.agcrossselling2.ping.AGCrossSelling2PingImp;
import com.garlano.agcrossselling2.ping.AGCrossSelling2PingType;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridgeDelegate;
import com.garlano.agcrossselling2.state.AGCrossSelling2ActionToResponse;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfo;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Keys;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

import java.util.AbstractMap;
import java.util.Date;
import java.util.HashMap;

/**
 * Executor object - responsible for delegating the tasks between different objects
 */
public class AGCrossSelling2Manager implements AGCrossSelling2ActionManagerDelegate, AGCrossSelling2GCMManager.AGCrossSelling2GCMManagerDelegate, AGCrossSelling2ServerBridgeDelegate
{
	/** Reference to manager responsible for saving/storing values */
	private AGCrossSelling2State state;

	/** Reference to object responsible for sending pings to server*/
	private AGCrossSelling2ServerBridge serverBridge;

	/** Source of the developer-provided settings */
	private AGCrossSelling2DeveloperInfo developerInfo;

	/** Handles the actions received from the server */
	private AGCrossSelling2ActionManager actionManager;

	/** Instance responsible for fetching information about the user */
	private AGCrossSelling2UserInfo userInfo;

	/** Reference to manager responsible for registering for push notifications */
	private AGCrossSelling2GCMManager gcmManager;

	/** Application identifier sent with each ping */
	private Long appId;

	/** Used to identify which store we are using*/
	private Long ost;

	private String GCMSenderId;

	/**
	 * This field is never read; session state is derived from lastSessionTimeStamp.
	 */
	private boolean hasAnySessionBeenPinged;

	/** Define if the client wants to receive push notifications*/
	private boolean shouldRegisterForPushNotifications = false;

	/** Flag which tells us if we tried to send again a ping which server didnt parse */
	private boolean alreadyResentLastPing = false;

	/** The time when the last session ping was sent - 0 for "never" */
	private long lastSessionTimeStamp = 0;

	/** Type of the last sent ping */
	private AGCrossSelling2PingType lastSentPingType = AGCrossSelling2PingType.AGCrossSelling2PingINVALID;

	/** Extra attributes (token, goal id, action values) of the last sent ping, so a resend keeps them */
	private HashMap<String, Object> lastSentPingExtraAttributes = null;

	/**
	 * Initialises the object, getting dependencies
	 */
	public AGCrossSelling2Manager()
	{
		getDependencies();
	}

	/**
	 * Get relevant dependencies from global store
	 */
	private void getDependencies()
	{
		developerInfo = (AGCrossSelling2DeveloperInfo) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_DEVELOPER_INFO);
		userInfo = (AGCrossSelling2UserInfo) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);
		state = (AGCrossSelling2State) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);
		serverBridge = (AGCrossSelling2ServerBridge) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);
		actionManager = (AGCrossSelling2ActionManager) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);
		gcmManager = (AGCrossSelling2GCMManager) AGCrossSelling2DependencyRegistry.get(AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);
	}

	/**
	 * Sends an initial ping, with no extra values (may be used on the first install or after a clean reset).
	 */
	private void sendInitialPing()
	{
		sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingInitial, null);
	}

	private void sendUpdatePing()
	{
		sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingUpdate, null);
	}

	private void sendSessionPing()
	{
		sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingSession, null);
	}

	/** Indicates that a session has just started */
	public void hintSession()
	{

		// elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not affect
		// the session interval.
		long currentSessionTimeStamp = SystemClock.elapsedRealtime();
		// Ping only for the first session or once the interval since the last session ping has passed
		if (!hasAnySessionBeenPinged() || hasTimeBetweenSessionPingsPassedThreshold(currentSessionTimeStamp))
		{
			lastSessionTimeStamp = currentSessionTimeStamp;
			sendSessionPing();
		}
	}

	private boolean hasAnySessionBeenPinged()
	{
		// elapsedRealtime is positive after boot, so 0 safely means that no session ping was sent
		// yet.
		return lastSessionTimeStamp > 0;
	}

	private boolean hasTimeBetweenSessionPingsPassedThreshold(long currentSessionTimeStamp)
	{
		// A ping is sent only when strictly more than the interval has passed. For example, with
		// the last ping at 1000 and the next call at 1000 + interval, no ping is sent.
		return currentSessionTimeStamp - lastSessionTimeStamp > AGCrossSelling2Utils.AGCS2_MAX_SESSION_INTERVAL;
	}

	private void sendTokenPing(String token)
	{
		HashMap<String, Object> tokenAttributes = new HashMap<>();
		tokenAttributes.put(AGCrossSelling2Keys.ATTR_TOKEN, token);
		sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingToken, tokenAttributes);
	}

	private void sendTrackingPingWithAttributes(HashMap<String, Object> extraAttributes)
	{
		sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingTracking, extraAttributes);
	}

	/**
	 * Create a ping with extra attributes and type and send it to the remote server.
	 *
	 * @param extraAttributes - Attributes to be sent together with this ping.
	 *                        It would be useful to add attributes which server assigned before
	 */
	private void sendPingWithType(AGCrossSelling2PingType pingType, HashMap<String, Object> extraAttributes)
	{
		// User Info Attributes
		AbstractMap<String, Object> userSettings = userInfo.getUserSettings();

		// Developer Settings
		AbstractMap<String, Object> developerSettings = developerInfo.getDeveloperSettings();

		// Combine user and developer settings
		userSettings = AGCrossSelling2Utils.combineHashMaps(userSettings, developerSettings);

		// Add extra Attributes to existing user/developer attributes
		if (extraAttributes != null)
		{
			// Extra attributes are merged after user and developer settings; which side wins on a
			// duplicate key depends on combineHashMaps.
			userSettings = AGCrossSelling2Utils.combineHashMaps(userSettings, extraAttributes);
		}

		if (userSettings == null)
		{
			userSettings = new HashMap<>();
		}
		// Allow AGCS2 Values to be used as well
		addSDKConfigurationValuesToAttributes(userSettings);

		addTimeValuesToAttributes(userSettings);

		// Some attributes are server provided only - make sure to remove any we send
		AbstractMap<String, Object> attibutesAccordingToState = state.attributesFromUserSettings(userSettings);

		// Create the complex ping object
		AGCrossSelling2PingImp ping = AGCrossSelling2PingImp.pingFromTypeWithAttributesusingAttributesMatrix(pingType, attibutesAccordingToState, state.getAttributesMatrix());

		// Monitor which is the type of the ping we sent
		lastSentPingType = pingType;
		lastSentPingExtraAttributes = extraAttributes;

		AGCrossSelling2Logger.log("Sending Ping " + ping.toString());

		// The delegate is set before every send, so the response comes back to this manager.
		serverBridge.setDelegate(this);
		serverBridge.sendPing(ping);

		// The user settings are saved after every send, whatever the server says, so the change
		// check in start compares against the last attempt.
		saveCurrentUserInfo();
	}

	/**
	 * Method which grabs some values and inserts them into the attributes
	 * @param userSettings
	 */
	private void addSDKConfigurationValuesToAttributes(AbstractMap<String, Object> userSettings)
	{
		if(appId != null)
		{
			userSettings.put(AGCrossSelling2Keys.ATTR_IAPID, appId);
		}

		if(ost != null)
		{
			userSettings.put(AGCrossSelling2Keys.ATTR_OST, ost);
		}
	}

	/**
	 * Method which add the time values to the attributes
	 * @param userSettings - values entered by the developer + custom ones we add
	 */
	private void addTimeValuesToAttributes(AbstractMap<String, Object> userSettings)
	{
		// Add local time (seconds since epoch)
		long t = new Date().getTime()/1000;
		userSettings.put(AGCrossSelling2Keys.ATTR_DEV_TIME, t);
	}

	/**
	 * Method that saves the data returned by the getter, only for start afterwards
	 */
	private void saveCurrentUserInfo()
	{
		// A fresh getUserSettings call is made here, not the merged map, so only the user's own
		// settings are stored.
		final AbstractMap<String, Object> userSettings = userInfo.getUserSettings();

		// Save the OpenUDID for further reference
		if(userSettings.containsKey(AGCrossSelling2Keys.ATTR_UDID))
			state.setOpenUDID((String)userSettings.get(AGCrossSelling2Keys.ATTR_UDID));

		userInfo.saveSettings(userSettings);
	}

	/**
	 * Method which need to run after the constructor
	 */
	public void start()
	{
		// Start the ActionManager
		actionManager.start();
		// With no server attributes yet (first run or reset), an initial ping is sent; otherwise
		// an update ping or a session hint is sent, never both.
		if (!areServerProvidedAttributesDefined())
		{
			sendInitialPing();
		}
		else
		{
			// Maybe UserInfo changed
			if(areThereAnyChangesToUserInfo())
			{
				sendUpdatePing();
			}
			else // Otherwise just hint the session
			{
				hintSession();
			}
		}
	}

	private void registerForPushTokenIfNeeded()
	{
		if(shouldRegisterForPushNotifications)
		{
			if(GCMSenderId == null)
			{
				AGCrossSelling2Logger.logConfigurationError("In order to receive push notifications you need to provide a GCM Sender id");
			}
			else
			{
				gcmManager.registerForTokenWithDelegateAndSenderID(this, GCMSenderId);
			}
		}
	}

	private void stop()
	{

	}

	private boolean areServerProvidedAttributesDefined()
	{
		return state.areServerProvidedAttributesDefined();
	}

	private boolean areThereAnyChangesToUserInfo() {
		return userInfo.areThereAnyChangesToUserInfo();
	}

	/**
	 * Method responsible for creating a copy of the object, but which should only contain attributes server may not know
	 * @param attributes Extra attributes to be sent together with the ping
	 * @return a new copy of the object, without the server provided values
	 */
	HashMap<String, Object> attributesWithServerProvidedRemoved(HashMap<String, Object> attributes)
	{
		// This is a shallow copy: the caller's map keeps the removed keys, and the values are
		// shared.
		HashMap<String, Object> returnAttributes = new HashMap<>(attributes);

		returnAttributes.remove(AGCrossSelling2Keys.ATTR_IDID);
		returnAttributes.remove(AGCrossSelling2Keys.ATTR_DEV_TYPE);
		returnAttributes.remove(AGCrossSelling2Keys.ATTR_DEV_MODEL);

		return returnAttributes;
	}

	// AGCrossSelling2ServerBridgeDelegate Methods

	/**
	 * Called when the {@link AGCrossSelling2ServerBridge} received a response from the server
	 * @param serverResponse - Map with all the tags responded from the server
	 */
	@Override
	public void receivedResponseFromServer(final HashMap<String, Object> serverResponse)
	{
		parseServerResponse(serverResponse);
	}

	private void parseServerResponse(HashMap<String, Object> serverResponse)
	{
		if(wasServerResponseSuccessful(serverResponse)){
			serverResponseWasSuccessful(serverResponse);
		}
		else {
			serverResponseWasNotSucessful(serverResponse);
		}
	}

	private void serverResponseWasNotSucessful(HashMap<String, Object> serverResponse) {
		// Attempt to resend the last operation once
		if(!alreadyResentLastPing){
			resendLastPing();
		}
	}

	private void resendLastPing() {
		// Flag this
		alreadyResentLastPing = true;

		// A failure before any ping was sent (INVALID type) only sets the flag.
		if(lastSentPingType != AGCrossSelling2PingType.AGCrossSelling2PingINVALID) {
			sendPingWithType(lastSentPingType, lastSentPingExtraAttributes);
		}
	}

	private void serverResponseWasSuccessful(HashMap<String, Object> serverResponse) {
		// Flag this
		alreadyResentLastPing = false;
		// Signal for possible actions to be taken
		processStateActionToReponse(state.receivedServerResponse(serverResponse));

		// Spawn Actions
		actionManager.parseActionsFromServerResponse(serverResponse);

		finishedParsingSuccessfulReponse();
	}

	private void processStateActionToReponse(AGCrossSelling2ActionToResponse action) {

		// One action need to be handled: AGCrossSelling2ActionToResponseSendSessionPing
		// The other one were handled inside the state
		if(action == AGCrossSelling2ActionToResponse.AGCrossSelling2ActionToResponseSendSessionPing) {
			// This session ping bypasses the hintSession interval and does not update
			// lastSessionTimeStamp.
			sendSessionPing();
		}
	}

	private void finishedParsingSuccessfulReponse() {
		// Push registration waits until the server has given its attributes, so the token ping
		// goes out with a known identity; it repeats after every success.
		if(areServerProvidedAttributesDefined())
		{
			registerForPushTokenIfNeeded();
		}
	}

	private boolean wasServerResponseSuccessful(HashMap<String, Object> serverResponse) {
		// A missing success key, or any value other than the text "true" in any case, counts as a
		// failure.
		return (serverResponse.get(AGCrossSelling2Keys.ATTR_RESPONSE_SUCCESS) != null) && (serverResponse.get(AGCrossSelling2Keys.ATTR_RESPONSE_SUCCESS).toString().equalsIgnoreCase("true"));
	}

	// AGCrossSelling2ActionManagerDelegate Methods

	/**
	 * Delegate called by the {@link AGCrossSelling2ActionManager} when an action finished
	 */
	@Override
	public void actionDidFinishWithTypeandIdentifierwithButton(Long itemType, Number identifier, String trackingIdentifier, Long triggerType) {

		HashMap<String, Object> attributesAction = new HashMap<>();
		attributesAction.put(AGCrossSelling2Keys.ATTR_MSG_TYPE, itemType);
		attributesAction.put(AGCrossSelling2Keys.ATTR_MSG_ID, identifier);
		attributesAction.put(AGCrossSelling2Keys.ATTR_MSG_BTN, trackingIdentifier);
		attributesAction.put(AGCrossSelling2Keys.ATTR_TRIGGER_TYPE, triggerType);

		sendTrackingPingWithAttributes(attributesAction);
	}

	// Reset

	public void reset() {

	}

	public Long getAppId() {
		return appId;
	}

	public void setAppId(Long appId) {
		this.appId = appId;
	}

	public Long getOst() {
		return ost;
	}

	public void setOst(Long ost) {
		this.ost = ost;
	}

	public String getGCMSenderId() {
		return GCMSenderId;
	}

	public void setGCMSenderId(String GCMSenderId) {
		this.GCMSenderId = GCMSenderId;
	}

	public boolean isShouldRegisterForPushNotifications() {
		return shouldRegisterForPushNotifications;
	}

	public void setShouldRegisterForPushNotifications(boolean shouldRegisterForPushNotifications) {
		this.shouldRegisterForPushNotifications = shouldRegisterForPushNotifications;
	}

	@Override
	public void newTokenReceived(String token) {
		// Remember push token
		state.setPushToken(token);

		AGCrossSelling2Logger.log("Received token");

		// The token is stored before the ping, so getPushToken returns it even if the send fails.
		sendTokenPing(token);
	}

	/**
	 * Signals that the custom goal <code>identifier</code> was reached
	 */
	public void reachedGoal(final int identifier) {

		// The goal is marked only after the ping has been sent; if sendGoalPingWithIdentifier
		// throws, the goal stays unmarked and is sent again on the next call.
		if(!state.wasGoalAlreadyReached(identifier)) {
			sendGoalPingWithIdentifier(identifier);
			state.markGoalAsReached(identifier);
		}
	}

	private void sendGoalPingWithIdentifier(int identifier) {
		HashMap<String, Object> goalIDAtributes = new HashMap<>();

		goalIDAtributes.put(AGCrossSelling2Keys.ATTR_GOAL_ID, identifier);

		sendPingWithType(AGCrossSelling2PingType.AGCrossSelling2PingGoal, goalIDAtributes);
	}

	public String getPushToken() {
		return state.getPushToken();
	}

	public String getOpenUDID() { return state.getOpenUDID(); }
}
