package com.garlano.agcrossselling2;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.garlano.agcrossselling2.action.AGCrossSelling2ActionManagerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2DialogDisplayerImp;
import com.garlano.agcrossselling2.action.AGCrossSelling2URLProcessorImp;
import com.garlano.agcrossselling2.attributesmatrix.AGCrossSelling2AttributesMatrixImp;
import com.garlano.agcrossselling2.context.AGCrossSelling2ContextManager;
import com.garlano.agcrossselling2.depedencylookup.AGCrossSelling2DependencyRegistry;
import com.garlano.agcrossselling2.developerinfo.AGCrossSelling2DeveloperInfo;
import com.garlano.agcrossselling2.gcm.AGCrossSelling2GCMManagerImp;
import com.garlano.agcrossselling2.server.AGCrossSelling2RemoteConnectionImp;
import com.garlano.agcrossselling2.server.AGCrossSelling2ServerBridge;
import com.garlano.agcrossselling2.state.AGCrossSelling2State;
import com.garlano.agcrossselling2.userinfo.AGCrossSelling2UserInfoImp;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Logger;
import com.garlano.agcrossselling2.utils.AGCrossSelling2Utils;

/**
 * Static entry point: every call that touches the manager is posted to the single "AGCS2" looper
 * thread, so manager state is only read and changed there.
 */
public class AGCrossSelling2 {

	public enum AGCrossSelling2Store
	{
		/**
		 * These numbers are what is sent as the store attribute (through setOst), so they must not
		 * be renumbered.
		 */
		AGCS2_GOOGLE_STORE(21),
		AGCS2_AMAZON_STORE(22),
		AGCS2_SAMSUNG_STORE(23);

		private int value;

		private AGCrossSelling2Store(int value) {
			this.value = value;
		}

		public Long getValue() {
			return (long)value;
		}
	}

	public static boolean AGCS2_DEBUG = false;

	/**
	 * Looper of the dedicated thread on which everything related to AGCS2 runs
	 */
	private static Looper agcsLooper;

	/** Instance of the AGCS2 Manager*/
	private static AGCrossSelling2Manager manager;

	/** Current AGCS2 Version as String */
	public static final String AGCS2_VERSION_TEXT = "4.5.5";
	/** Actual value of the version */
	public static final int AGCS2_VERSION_INT = 104_05_05;

	/**
	 * Holds the last seen Configuration.orientation; the undefined value does not match a real
	 * orientation.
	 */
	private static int deviceOrientation = Configuration.ORIENTATION_UNDEFINED;

	/**
	 * Method responsible for setting up the looper which will be used for remaining operations - not intended to be called by client directly.
	 *
	 * @param agcsLooperP - The looper to be used for AGCS2-related operations
	 */
	public static void setAgcsLooper(Looper agcsLooperP) {
		agcsLooper = agcsLooperP;
	}

	/**
	 * Start of the AGCS2 process.
	 *
	 * @param appKeyLong Integer id which matches the package name.
	 * @param shouldRegisterForPushNotifications Flag indicating if it should receive custom messages via GCM
	 * @param store Enum representing the store which this application is distributed from.
	 * @param context Used by the kit for context operation (get device info, fill dialog fields, bring the app to the forefront,...).
	 * @param GCMSenderID Sender id used when registering for push notifications
	 */
	public static void start(final long appKeyLong, final boolean shouldRegisterForPushNotifications, final AGCrossSelling2Store store, final Context context, final String GCMSenderID)
	{
		// Set the Orientation (to compare whether it changes)
		deviceOrientation = context.getResources().getConfiguration().orientation;
		// The context is stored before the posted runnable runs, because manager setup and the
		// orientation broadcast read it from the context manager.
		AGCrossSelling2ContextManager.getSingletonObject().setContext(context);
		// Only the first start creates the thread and manager; the looper is set at once, so a
		// second quick start queues its manager.start() behind the manager's setup.
		if (agcsLooper == null)
		{
			HandlerThread thread = new HandlerThread("AGCS2");
			thread.start();

			// The looper must be set before any post, because postSafeRunnableInAGCS2Queue builds
			// its Handler from agcsLooper.
			setAgcsLooper(thread.getLooper()); // Setup dedicated thread for AGCS2

			postSafeRunnableInAGCS2Queue(new Runnable()
			{
				@Override
				public void run()
				{
					// The dependencies are registered and the manager is built on the AGCS2
					// thread, so getDependencies runs there and not on the caller's thread.
					manager	= setupDependenciesAndCreateManager();
					// Configuration is set before start() so the first ping already carries the
					// store, app id and push settings.
					manager.setOst(store.getValue());
					manager.setAppId(appKeyLong);
					manager.setGCMSenderId(GCMSenderID);
					manager.setShouldRegisterForPushNotifications(shouldRegisterForPushNotifications);
					manager.start();
				}
			});
		}
		else
		{
			postSafeRunnableInAGCS2Queue(new Runnable() {
				@Override
				public void run() {
					// Later starts reuse the manager and ignore the new arguments, except the
					// context, which was set above.
					manager.start();
				}
			});
		}
	}

	/**
	 * Method which informs our kit that the orientation changed
	 *
	 * @param configuration The configuration as received by {@link android.app.Activity#onConfigurationChanged(Configuration)}
	 */
	public static void onConfigurationChanged(final Configuration configuration)
	{
		// Activities report many configuration changes; only a real orientation change is
		// broadcast.
		if (deviceOrientation == configuration.orientation)
			return;

		// Detected Orientation Change
		deviceOrientation = configuration.orientation;

		// Notify listeners that the orientation changed
		postSafeRunnableInAGCS2Queue(new Runnable()
		{
			@Override
			public void run()
			{
				// The broadcast is sent from the AGCS2 thread through the current stored context,
				// not through the configuration's caller.
				LocalBroadcastManager.getInstance(AGCrossSelling2ContextManager.getSingletonObject().getCurrentContext()).sendBroadcast(new Intent(AGCrossSelling2Utils.AGCS2_ORIENTATION_CHANGED_INTENT_ACTION_NAME));
			}
		});
	}

	/**
	 * Sets up the Dependencies (which will be used by internal logic to operate) and creates the AGCS2 Manager
	 * @return The AGCS2 Manager, fully operational
	 */
	private static AGCrossSelling2Manager setupDependenciesAndCreateManager()
	{
		//-- setup default dependencies

		// Create and add the DialogDisplayer to the list of known dependencies
		// Default Dialog Displayer
		AGCrossSelling2DialogDisplayerImp agcs2DialogDisplayer = new AGCrossSelling2DialogDisplayerImp();
		// Registration order matters: the manager constructor looks these up, so everything must
		// be registered before new AGCrossSelling2Manager().
		AGCrossSelling2DependencyRegistry.register(agcs2DialogDisplayer, AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_DIALOG_DISPLAYER);

		// Default Url Processor
		AGCrossSelling2URLProcessorImp agcs2urlProcessor = new AGCrossSelling2URLProcessorImp();
		AGCrossSelling2DependencyRegistry.register(agcs2urlProcessor, AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_URL_PROCESSOR);

		// Default user info
		AGCrossSelling2UserInfoImp agcs2UserInfo = new AGCrossSelling2UserInfoImp();
		AGCrossSelling2DependencyRegistry.register(agcs2UserInfo, AGCrossSelling2DependencyRegistry.AGCS2_DEP_USER_INFO);

		AGCrossSelling2DeveloperInfo agcs2DeveloperInfo = new AGCrossSelling2DeveloperInfo();
		AGCrossSelling2DependencyRegistry.register(agcs2DeveloperInfo, AGCrossSelling2DependencyRegistry.AGCS2_DEP_DEVELOPER_INFO);

		// Attributes matrix
		AGCrossSelling2AttributesMatrixImp attributesMatrix = new AGCrossSelling2AttributesMatrixImp();
		AGCrossSelling2DependencyRegistry.register(attributesMatrix, AGCrossSelling2DependencyRegistry.AGCS2_ATTRIBUTES_MATRIX);

		// The state wraps the same attributes matrix instance that is registered, so both share
		// one matrix.
		AGCrossSelling2State state = new AGCrossSelling2State(attributesMatrix);
		AGCrossSelling2DependencyRegistry.register(state, AGCrossSelling2DependencyRegistry.AGCS2_DEP_STATE);

		// Create and add RemoteConnection to the list of known dependencies
		AGCrossSelling2RemoteConnectionImp remoteConnection = new AGCrossSelling2RemoteConnectionImp();
		// The registered remote connection is a different instance from the one passed to the
		// server bridge.
		AGCrossSelling2DependencyRegistry.register(new AGCrossSelling2RemoteConnectionImp(), AGCrossSelling2DependencyRegistry.AGCS2_DEP_REG_REMOTE_CONNECTION);

		// Create and add ServerBridge to the list of known dependencies
		AGCrossSelling2ServerBridge agcs2serverBridge = new AGCrossSelling2ServerBridge(
				remoteConnection);
		AGCrossSelling2DependencyRegistry.register(agcs2serverBridge, AGCrossSelling2DependencyRegistry.AGCS2_SERVER_BRIDGE);

		// Create and add ActionManager to the list of known dependencies
		AGCrossSelling2ActionManagerImp agcs2ActionManager = new AGCrossSelling2ActionManagerImp();
		AGCrossSelling2DependencyRegistry.register(agcs2ActionManager, AGCrossSelling2DependencyRegistry.AGCS2_ACTION_MANAGER);

		// Create and add GCM to the list of known dependencies
		AGCrossSelling2GCMManagerImp agcs2GCMManager = new AGCrossSelling2GCMManagerImp();
		AGCrossSelling2DependencyRegistry.register(agcs2GCMManager, AGCrossSelling2DependencyRegistry.AGCS2_GCM_MANAGER);

		// Create the manager, which fetches the registered dependencies
		AGCrossSelling2Manager createdManager = new AGCrossSelling2Manager();

		//-- wire initial dependencies

		// Add DelegateManager as delegate of the actionManager
		agcs2ActionManager.setDelegate(createdManager);

		// The action manager's delegate is set before the manager is returned, so action callbacks
		// reach it.
		return createdManager;
	}

	/**
	 * Method to implement temporary block of code to be run on our own thread.
	 *
	 * @param r the runnable to be run
	 */
	public static void postSafeRunnableInAGCS2Queue(Runnable r)
	{
		// A new Handler is made per post; a null agcsLooper here (start never called) throws,
		// because Handler(null) is rejected.
		new Handler(agcsLooper).post(getSafeRunnableFromRunnable(r));
	}

	/** Method to implement temporary block of code to be run on our own thread (with delay).
	 *
	 * @param r - the runnable to be run
	 * @param delayInMillis - The time to wait before running @param r
	 */
	public static void postSafeRunnableAfterDelayInAGCS2Queue(Runnable r, long delayInMillis)
	{
		// delayInMillis counts from the time of posting on the uptime clock.
		new Handler(agcsLooper).postDelayed(getSafeRunnableFromRunnable(r), delayInMillis);
	}

	/**
	 * Method which wraps a Runnable, ensuring all exceptions which may occur inside will be handled in the scope of our code
	 * @param r - Our runnable, as coded
	 * @return The new runnable, wrapped in try-catch mode
	 */
	private static Runnable getSafeRunnableFromRunnable(final Runnable r)
	{
		return new Runnable()
		{
			@Override
			public void run()
			{
				// Only Exception is caught, so Errors still reach the looper thread; this keeps
				// one failing task from ending the AGCS2 thread.
				try
				{
					r.run();
				}
				catch (Exception e)
				{
					AGCrossSelling2Logger.log("Internal exception :" + e.getMessage());
					AGCrossSelling2Logger.logException(e);
				}
			}
		};
	}

	/**
	 * Indicates that the session has been hinted
	 */
	public static void hintSession() {
		postSafeRunnableInAGCS2Queue(new Runnable() {
			@Override
			public void run() {
				// If start has not finished creating the manager, this posted task still runs
				// after it, since the queue is FIFO; before any start, manager is null and the
				// resulting exception is logged.
				manager.hintSession();
			}
		});
	}

	/**
	 * Indicates that the Custom Goal <code>goalId</code> was reached
	 */
	public static void reachedGoal(final int goalId)
	{
		postSafeRunnableInAGCS2Queue(new Runnable() {
			@Override
			public void run() {
				manager.reachedGoal(goalId);
			}
		});
	}

	/**
	 * Push token if available - may provide for debug purpose
	 * @return The token which was received after registration on the GCM servers
	 */
	public static String getPushToken()
	{
		// This is read on the caller's thread, not the AGCS2 queue; it returns "" while the
		// manager is missing or has no token.
		String pushToken = "";
		// The manager is still not initialized
		if(manager == null) {
			return pushToken;
		}

		// The token may not have been received yet
		String token = manager.getPushToken();
		if (token != null) {
			pushToken = token;
		}

		return pushToken;
	}

	/**
	 * Same rule as getPushToken: it returns "" until the manager exists and the state has an
	 * OpenUDID.
	 */
	public static String getOpenUDID()
	{
		String openUDID = "";

		if(manager == null) {
			return openUDID;
		}

		String udid = manager.getOpenUDID();
		if (udid != null)
		{
			openUDID = udid;
		}

		return openUDID;
	}

}
