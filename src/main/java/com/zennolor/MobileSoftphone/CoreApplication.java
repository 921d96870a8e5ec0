/*
 * Keeps process-wide state for a softphone app and persists its settings in shared preferences.
 * Activities register themselves in three lists (existing, running, visible), and the lookups
 * built on those lists drive call-related decisions: whether a call is in progress, where
 * phone-call events are forwarded, and whether incoming calls may be accepted. onCreate runs in a
 * fixed order: turn the log flag off, seed the language set, compare the stored app version
 * (running onUpgrade when it differs), then check the privacy policy version. Video resolution
 * settings are stored as positions, meaning indexes into VIDEO_DEFAULT_RESOLUTIONS.
 * loadSavedResolutionPositions takes them from the debug config file if one is loaded, otherwise
 * from preferences, and on first run from a one-off camera probe that saves its result.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.callcontroller.RegisterThread;

public class CoreApplication extends Application {

	/**
	 * The hash code is part of the tag so that log lines from two instances of this class can be
	 * told apart.
	 */
	private String Tag = getClass().getSimpleName() + " " + hashCode();

	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

	public static final Boolean SHOW_SERVER_IP_ON_UI = false;

	/**
	 * Codes use the same language-rRegion form that getLanguageCountry produces. They are written
	 * to the language preference set on first run and again on every version change.
	 */
	public static final String[] SUPPORTED_LANGUAGES = { "en", "ar", "de", "en-rGB", "en-rUS", "es", "es-rES", "fr", "fr-rCA", "it", "iw", "ja", "nl", "pl", "pt-rBR", "pt-rPT", "ru", "th", "tr", "uk", "zh", "zh-rHK", "zh-rTW" };

	public static final String DEBUG_DIAL_SETTING_AUTH_SERVER = "*#*#*#*#*#";
	public static final String API_SERVER_URL_PRODUCTION = "https://api.example/";
	public static final String API_SERVER_URL_STAGING = "https://stg-api.example/";
	public static final String API_SERVER_URL_DEBUG = "https://dbg-api.example/";
	public static final String API_AUTH = "mobile/auth";
	public static final String API_PUSH = "mobile/device";
	public static final String API_PRIVATE_POLICY = "mobile/gdpr";
	public static final String PRIVATE_POLICY_URL = "from assets";
	public static final String PRIVATE_POLICY_TIME_FORMAT = "yyyyMMdd HH:mm:ss";
	public static final String LICENSE_URL = "https://support.example/download/index.html";
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID"; // Project number
	public static final int SPLASH_WAITING_TIME = 1500;

	public final static Boolean USE_PRIVATE_POLICY_MOBILE_WEB_VIEW = true;
	/**
	 * The stored policy version is compared with PRIVATE_POLICY_VERSION on every start. Raising
	 * the constant from 1 to 2 makes the stored 1 (or a missing key, which reads as 1) differ, so
	 * acceptance is reset once.
	 */
	private static final String PREF_PRIVATE_POLICY_VERSION = "PREF_PRIVATE_POLICY_VERSION";
	private static final int PRIVATE_POLICY_VERSION = 1;
	private static final String PREF_PRIVATE_POLICY_ACCEPTED = "PREF_PRIVATE_POLICY_ACCEPTED";
	
	/**
	 * The activities add and remove themselves through the methods below. Adds are not checked for
	 * duplicates, and remove drops only the first matching entry.
	 */
	private List<Activity> mExistActivities = new ArrayList<Activity>();
	private List<Activity> mRunningActivities = new ArrayList<Activity>();
	private List<Activity> mVisibleActivities = new ArrayList<Activity>();

	/**
	 * Only the getter and setter touch this flag, so its meaning depends on the callers.
	 */
	private boolean mIsStartCallWhenAppStopped = false;
	/**
	 * Set by notifyToStopSupree just before it stops the controller, which makes later calls skip.
	 * Only clearFlagSupreeStoppedByApp resets it.
	 */
	private boolean mIsSupreeStoppedByApp = false;

	/**
	 * Lets notifyToStopSupree treat a call as in progress while the call screen is still being
	 * built, before a CallActivity appears in the existing list.
	 */
	private boolean mIsCallScreenCreating = false;
	private boolean mIsCallMediaInitiated = false;

	private boolean mNotificationClicked = false;
	/**
	 * Created lazily by getLocalContactMap. The same map instance is then handed to every caller
	 * for the life of the process.
	 */
	private Map<String, String> localContactMap = null;
	
	/**
	 * JobScheduler replaces a pending job that has the same id, so registering again re-times the
	 * single license job instead of adding another.
	 */
	private static final int LICENSE_JOB_ID = 1;



	@Override
	public void onCreate() {
		// Runs before the first trace and before super.onCreate, so the log flag is already set
		// when anything logs.
		configLog();
		trace("onCreate >>");
		super.onCreate();

		// This preferences file is separate from getAppSharedPreferences. The language set is
		// seeded only when its key is missing, so later edits survive restarts until onUpgrade
		// overwrites them.
		SharedPreferences prefs = getSharedPreferences("PREF_LANGUAGES_FILE.txt", MODE_PRIVATE);
		if (prefs.contains("PREF_LANGUAGES") == false) {
			trace("onCreate: save app languages to preferences");
			prefs.edit().putStringSet("PREF_LANGUAGES", new HashSet<String>(Arrays.asList(SUPPORTED_LANGUAGES))).commit();
		}
		// Must follow the seeding above, because onUpgrade may overwrite the set that was just
		// written.
		checkAppVersion();
		// Runs on every start, so a raised policy version takes effect on the first launch after
		// the change.
		checkUpdatePrivatePolicy();
		trace("onCreate <<");
	}
	
	/**
	 * Overwrites the language set unconditionally so that an upgraded install picks up the current
	 * SUPPORTED_LANGUAGES. checkAppVersion calls it once for each detected version change.
	 */
	protected void onUpgrade() {
		
		trace("onUpgrade <<");
		
		trace("onUpgrade: override app languages to preferences");
		SharedPreferences prefs = getSharedPreferences("PREF_LANGUAGES_FILE.txt", MODE_PRIVATE);
		prefs.edit().putStringSet("PREF_LANGUAGES", new HashSet<String>(Arrays.asList(SUPPORTED_LANGUAGES))).commit();
		
		trace("onUpgrade >>");
	}

	/**
	 * Static and global. Because the flag is false, debugLogToFile does nothing.
	 */
	public static void configLog() {
		Configurations.LogTrace = false;
	}

	/**
	 * Stays null until the loader thread assigns it, and goes back to null in
	 * onDestroyDebugConfigFile.
	 */
	private DebugConfigFile mDebugConfigFile = null;

	/**
	 * Called on the loader's background thread, not the main thread, so UI work in it must be
	 * posted.
	 */
	public interface onLoadDebugConfigFileListener {
		public void onLoadingCompleted();
	}

	public boolean isDebugConfigMode() {
		return (mDebugConfigFile != null && mDebugConfigFile.isEnabled());
	}

	/**
	 * Loads at most once until onDestroyDebugConfigFile clears the field. The listener runs after
	 * the field is assigned, so isDebugConfigMode already reflects the loaded file when the
	 * listener fires.
	 */
	public synchronized void onCreateDebugConfigFile(final onLoadDebugConfigFileListener listener) {
		trace("onCreateDebugConfigFile >>");

		if (mDebugConfigFile != null) {
			trace("onCreateDebugConfigFile: the debug config file had already loaded. If you need reload it, please quit app and open app again");
			trace("onCreateDebugConfigFile << Skip");
		} else {
			trace("onCreateDebugConfigFile: start thread to load...");
			new Thread(new Runnable() {

				@Override
				public void run() {
					trace("onCreateDebugConfigFile run >>");
					// The resolution count is passed so the config file can be sized to
					// VIDEO_DEFAULT_RESOLUTIONS.
					mDebugConfigFile = new DebugConfigFile(VIDEO_DEFAULT_RESOLUTIONS.length);
					listener.onLoadingCompleted();
					trace("onCreateDebugConfigFile run <<");
				}
			}).start();
			trace("onCreateDebugConfigFile <<");
		}

	}

	public synchronized void onDestroyDebugConfigFile() {
		trace("onDestroyDebugConfigFile >>");

		// Clearing the field lets a later onCreateDebugConfigFile load again. Until then,
		// loadSavedResolutionPositions falls back to preferences.
		mDebugConfigFile = null;

		trace("onDestroyDebugConfigFile >>");
	}

	public boolean is3GLTE() {
		boolean ret = false;

		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		// A null result means there is no active network, which gives false.
		NetworkInfo networkinfo = connMgr.getActiveNetworkInfo();

		if (networkinfo != null) {
			switch (networkinfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE:
			case TelephonyManager.NETWORK_TYPE_LTE:
				ret = true;
				break;
			default:
				break;
			}
		}
		return ret;
	}

	/**
	 * For example, Locale en_GB gives "en-rGB". A locale with only the language ja and no country
	 * gives "ja".
	 */
	public static String getLanguageCountry() {
		String result;
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();

		if (TextUtils.isEmpty(country)) {
			result = language;
		} else {
			result = language + "-r" + country;
		}
		return result;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Not synchronized, and the map is created on the first call.
	 */
	public Map<String, String> getLocalContactMap() {
		if (localContactMap == null) {
			localContactMap = new HashMap<>();
		}
		return localContactMap;
	}

	public SharedPreferences getAppSharedPreferences() {
		// The file name comes from the app_name string resource, so changing that resource points
		// every caller at a different preferences file.
		return super.getSharedPreferences(getString(R.string.app_name) + "_data.txt", MODE_PRIVATE);
	}

	public String getDeviceName() {
		// For example, manufacturer "acme" with model "x1" gives "ACME_X1".
		return (Build.MANUFACTURER + "_" + Build.MODEL).toUpperCase(Locale.getDefault());
	}

	public String getAppVersion() {
		// Returned unchanged if the package lookup throws NameNotFoundException.
		String version = "1.0.0";
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
		}
		return version;
	}
	
	private void checkAppVersion() {
		trace("checkAppVersion >>");
		
		// The empty default marks a first run.
		String savedVersion = (String) Configurations.loadSettingInfo(this, "AppVersion", "");
		String currentVersion = getAppVersion();
		
		if (TextUtils.isEmpty(savedVersion)) {
			trace("checkAppVersion: save version for the first time");
			Configurations.updateSettingInfo(this, "AppVersion", currentVersion);
			trace("checkAppVersion <<");
		} else if (currentVersion.equals(savedVersion) == false) {
			trace("checkAppVersion: app is upgraded");
			onUpgrade();
			
			trace("checkAppVersion: save the current version");
			Configurations.updateSettingInfo(this, "AppVersion", currentVersion);
			trace("checkAppVersion <<");
		} else {
			trace("checkAppVersion: no change");
			trace("checkAppVersion <<");
		}
	}

	/**
	 * Stops the controller only when all three guards pass, in this order: not already stopped,
	 * MainActivity not in the running list, and no call being set up or shown. The flag is set
	 * before the controller call, so repeated calls skip until the flag is cleared.
	 */
	public void notifyToStopSupree(CallController controller) {
		trace("notifyToStopSupree >>");

		if (mIsSupreeStoppedByApp) {
			trace("notifyToStopSupree Supree is already stopped. Skip!");
			trace("notifyToStopSupree <<");
			return;
		}

		if (getRunningActivity(MainActivity.class) != null) {
			trace("notifyToStopSupree MainActivity is foreground. Skip!");
			trace("notifyToStopSupree <<");
			return;
		}

		if (mIsCallScreenCreating || hasCalls()) {
			trace("notifyToStopSupree Call is in progress. Skip!");
			trace("notifyToStopSupree <<");
			return;
		}

		mIsSupreeStoppedByApp = true;
		controller.stopSupreeUnregister();
		trace("notifyToStopSupree <<");
	}

	/**
	 * Does not check or clear mIsSupreeStoppedByApp. Callers clear it separately with
	 * clearFlagSupreeStoppedByApp.
	 */
	public void notifyToStartSupree(CallController controller) {
		trace("notifyToStartSupree >>");
		controller.startSupreeUnregister();
		trace("notifyToStartSupree <<");
	}

	public boolean isSupreeStoppedByApp() {
		trace("isSupreeStoppedByApp");
		return mIsSupreeStoppedByApp;
	}

	public void clearFlagSupreeStoppedByApp() {
		trace("clearFlagSupreeStoppedByApp");
		mIsSupreeStoppedByApp = false;
	}

	public void debugLogToFile() {
		// Writes and refreshes storage only while Configurations.LogTrace is true.
		if (Configurations.LogTrace) {
			Configurations.writeLogToFile();
			Configurations.refreshStorage(this);
		}
	}

	/**
	 * Returns the live list, not a copy, so later adds and removes show through it.
	 */
	public List<Activity> getExistActivities() {
		return mExistActivities;
	}

	/**
	 * Matches the exact class only: an instance of a subclass is not found. The first match in
	 * insertion order wins, and null means none.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getExistActivity(Class<T> clazz) {
		for (Activity activity : mExistActivities) {
			if (activity.getClass().equals(clazz)) {
				return (T) activity;
			}
		}
		return null;
	}

	public void removeExistActivity(Activity activity) {
		trace("removeExistActivity " + activity);
		mExistActivities.remove(activity);
	}

	public void addExistActivity(Activity activity) {
		trace("addExistActivity " + activity);
		mExistActivities.add(activity);
	}

	public List<Activity> getRunningActivities() {
		return mRunningActivities;
	}

	@SuppressWarnings("unchecked")
	public <T> T getRunningActivity(Class<T> clazz) {
		for (Activity activity : mRunningActivities) {
			if (activity.getClass().equals(clazz)) {
				return (T) activity;
			}
		}
		return null;
	}

	public void removeRunningActivity(Activity activity) {
		trace("removeRunningActivity " + activity);
		mRunningActivities.remove(activity);
	}

	public void addRunningActivity(Activity activity) {
		trace("addRunningActivity " + activity);
		mRunningActivities.add(activity);
	}

	public List<Activity> getVisibleActivities() {
		return mVisibleActivities;
	}

	public void removeVisibleActivity(Activity activity) {
		trace("removeVisibleActivity " + activity);
		mVisibleActivities.remove(activity);
	}

	public void addVisibleActivity(Activity activity) {
		trace("addVisibleActivity " + activity);
		mVisibleActivities.add(activity);
	}

	@SuppressWarnings("unchecked")
	public <T> T getVisibleActivity(Class<T> clazz) {
		for (Activity activity : mVisibleActivities) {
			if (activity.getClass().equals(clazz)) {
				return (T) activity;
			}
		}
		return null;
	}

	public boolean isStartCallWhenAppStopped() {
		return mIsStartCallWhenAppStopped;
	}

	public void setStartCallWhenAppStopped(boolean mIsStartCallWhenAppStopped) {
		this.mIsStartCallWhenAppStopped = mIsStartCallWhenAppStopped;
	}

	public boolean isNotificationClicked() {
		return mNotificationClicked;
	}

	public void setNotificationClicked(boolean mNotificationClicked) {
		this.mNotificationClicked = mNotificationClicked;
	}

	/**
	 * Off-hook now, after a stored previous state of ringing, means an incoming call was answered.
	 * The result is only correct if callers save each state change with savePreviousGsmCallState.
	 */
	public boolean isGsmIncomingCallIncall() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && getPreviousGsmCallState() == TelephonyManager.CALL_STATE_RINGING;
	}

	public boolean isGsmIncomingCallStarted() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_RINGING;
	}

	public boolean isGsmCallOutgoing() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		// Off-hook without a ringing state before it is taken to be an outgoing call. This is the
		// complement of isGsmIncomingCallIncall.
		return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK && getPreviousGsmCallState() != TelephonyManager.CALL_STATE_RINGING;
	}

	public boolean isGsmCallIdle() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager != null && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
	}

	/**
	 * Only the first CallActivity in the existing list is notified. With none present the event is
	 * just traced. The incall, ended and missed handlers below follow the same rule.
	 */
	protected void onGsmIncomingCallStarted(String number, Date date) {
		trace("onGsmIncomingCallStarted >>");

		for (Activity activity : mExistActivities) {
			if (activity instanceof CallActivity) {
				((CallActivity) activity).onGsmIncomingCallStarted(number, date);
				break;
			}
		}
		trace("onGsmIncomingCallStarted <<");
	}

	protected void onGsmIncomingCallIncall(String number, Date date) {
		trace("onGsmIncomingCallIncall >>");
		for (Activity activity : mExistActivities) {
			if (activity instanceof CallActivity) {
				((CallActivity) activity).onGsmIncomingCallIncall(number, date);
				break;
			}
		}
		trace("onGsmIncomingCallIncall <<");
	}

	/**
	 * Outgoing events are only traced. No activity is notified.
	 */
	protected void onGsmOutgoingCallStarted(String number, Date date) {
		trace("onGsmOutgoingCallStarted >>");
		trace("onGsmOutgoingCallStarted <<");
	}

	protected void onGsmIncomingCallEnded(String number, Date start, Date end) {
		trace("onGsmIncomingCallEnded >>");
		for (Activity activity : mExistActivities) {
			if (activity instanceof CallActivity) {
				((CallActivity) activity).onGsmIncomingCallEnded(number, start, end);
				break;
			}
		}
		trace("onGsmIncomingCallEnded <<");
	}

	protected void onGsmOutgoingCallEnded(String number, Date start, Date end) {
		trace("onGsmOutgoingCallEnded >>");
		trace("onGsmOutgoingCallEnded <<");
	}

	protected void onGsmMissedCall(String number, Date date) {
		trace("onGsmMissedCall >>");
		for (Activity activity : mExistActivities) {
			if (activity instanceof CallActivity) {
				((CallActivity) activity).onGsmMissedCall(number, date);
				break;
			}
		}
		trace("onGsmMissedCall <<");
	}

	public void savePreviousGsmCallState(int state) {
		trace("savePreviousGsmCallState >>");
		// commit writes synchronously, so an immediate getPreviousGsmCallState reads the new
		// value. Keeping it in app preferences lets the state survive a process restart.
		getAppSharedPreferences().edit().putInt("PREF_GSM_PREVIOUS_CALL_STATE", state).commit();
		trace("savePreviousGsmCallState <<");
	}

	public int getPreviousGsmCallState() {
		// Defaults to idle when nothing has been saved, which makes an off-hook state read as
		// outgoing.
		return getAppSharedPreferences().getInt("PREF_GSM_PREVIOUS_CALL_STATE", TelephonyManager.CALL_STATE_IDLE);
	}
	
	public boolean hasCalls() {
		// True whenever any CallActivity is in the existing list, visible or not.
		return getExistActivity(CallActivity.class) != null;
	}
	
	public void setCallScreenCreating(boolean isCallScreenCreating) {
		trace("setCallScreenCreating isCallScreenCreating=" + isCallScreenCreating);
		mIsCallScreenCreating = isCallScreenCreating;
	}
	
	public boolean isCallScreenCreating() {
		return mIsCallScreenCreating;
	}
	
	public void setCallMediaInitiated(boolean isCallMediaInitiated) {
		trace("setCallMediaInitiated " + isCallMediaInitiated);
		mIsCallMediaInitiated = isCallMediaInitiated;
	}
	
	public boolean isCallMediaInitiated() {
		return mIsCallMediaInitiated;
	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	public void registerJobCheckLicense(long delayInMillis) {
		trace("registerJobCheckLicense >>");
		
		trace("registerJobCheckLicense create Job..");
		ComponentName serviceName = new ComponentName(this, LicenseCheckingJobService.class);
		JobInfo.Builder builder = new JobInfo.Builder(LICENSE_JOB_ID, serviceName);
		
		trace("registerJobCheckLicense delay Job in " + delayInMillis/1000 + "seconds");
		builder.setMinimumLatency(delayInMillis); // in millisecond
		
		builder.setOverrideDeadline(delayInMillis + 500); // in millisecond
		// A persisted job is kept across reboots, which the platform allows only when the app
		// holds the boot-completed permission.
		builder.setPersisted(true);
		
		trace("registerJobCheckLicense scheduling Job..");
		JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
		int result = jobScheduler.schedule(builder.build());
		// schedule returns 1 on success and 0 on failure, so anything not positive is logged as an
		// error.
		if (result <= 0) {
			Configurations.errorTrace(Tag, "registerJobCheckLicense scheduling is failed to start task.");
		} else {
			trace("registerJobCheckLicense scheduling is successfully");
		}
		
		trace("registerJobCheckLicense <<");
	}

	/**
	 * Each call builds a new Runnable. It runs on whatever thread the caller posts it to and
	 * checks the app state only when it runs.
	 */
	public Runnable getLicenseTimerRunnable() {
		trace("getLicenseTimerRunnable >>");
		
		Runnable runnable = new Runnable() {
			
			@Override
			public void run() {
				trace("LicenseTimerRunnable run >> ");
				// During a call the license check is skipped entirely.
				CallActivity activity = getExistActivity(CallActivity.class);
				if (activity != null) {
					trace("LicenseTimerRunnable There is a call => Skip");
					trace("LicenseTimerRunnable run << ");
					return;
				}
				
				MainActivity mainActivity = getExistActivity(MainActivity.class);
				// When MainActivity exists, its controller does the check instead of this method.
				if (mainActivity != null) {
					
					trace("LicenseTimerRunnable MainActivity is exist");
					mainActivity.getCallController().checkLicenseTimer();
					trace("LicenseTimerRunnable run << ");
					return;
				}
				
				// With no activity to delegate to, authentication is requested directly, and only
				// when the license has expired. The result is only logged.
				if (RegisterThread.isLicenseExpired(CoreApplication.this)) {
				
					trace("LicenseTimerRunnable request Authentication");
					CallConstants.Result ret = RegisterThread.requestAuth(CoreApplication.this);
					trace("LicenseTimerRunnable RegisterThread.requestAuth=" + ret);
				}
				trace("LicenseTimerRunnable run << ");
			}
		};

		trace("getLicenseTimerRunnable << " + runnable);
		return runnable;
	}

	public void showDesktop() {
		trace("showDesktop >>");
		
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.startActivity(intent);
		
		trace("showDesktop <<");
	}

	private void checkUpdatePrivatePolicy() {
		trace("checkUpdatePrivatePolicy <<");
		
		SharedPreferences prefs = getAppSharedPreferences();
		
		// A missing key reads as 1.
		int oldVersion = prefs.getInt(PREF_PRIVATE_POLICY_VERSION, 1);
		if (PRIVATE_POLICY_VERSION != oldVersion) {
			trace("checkUpdatePrivatePolicy: Private Policy version is changed");
			trace("checkUpdatePrivatePolicy: Need require user to check and accept Private Policy again");
			// The acceptance reset is committed before the version. If the process dies between
			// the two writes, the old version is still stored and the next start resets again.
			prefs.edit().putBoolean(PREF_PRIVATE_POLICY_ACCEPTED, false).commit();
			prefs.edit().putInt(PREF_PRIVATE_POLICY_VERSION, PRIVATE_POLICY_VERSION).commit();
			trace("checkUpdatePrivatePolicy <<");
		} else {
			trace("checkUpdatePrivatePolicy: Private Policy is up to date");
			trace("checkUpdatePrivatePolicy <<");
		}
	}
	
	public boolean isPrivatePolicyAccepted() {
		
		// Defaults to false, so a fresh install counts as not accepted.
		return getAppSharedPreferences().getBoolean(PREF_PRIVATE_POLICY_ACCEPTED, false);
	}
	
	public void saveAcceptingPrivatePolicy() {
		trace("saveAcceptingPrivatePolicy >>");
		
		getAppSharedPreferences().edit().putBoolean(PREF_PRIVATE_POLICY_ACCEPTED, true).commit();
		
		trace("saveAcceptingPrivatePolicy << OK");
	}
	
	public void importErrorShowDialogInCall(Activity activity) {
		// Needs an Activity context to show a dialog. The null click listener lets the button
		// simply dismiss it.
		AlertDialog.Builder builder =  new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setMessage(R.string.calling_import_warning);
		builder.setPositiveButton(R.string.setting_international_ok, null);
		builder.show();
	}

	public boolean canReceiveCalls() {
		trace("canReceiveCalls >>");

		// Incoming calls are refused while any IMEXPhoneBookActivity is in the existing list.
		for (Activity activity : mExistActivities) {
			if (activity instanceof IMEXPhoneBookActivity) {
				Configurations.errorTrace(Tag, "canReceiveCalls: Importing/Exporting App contacts is existing -> skip the incoming call");
				trace("canReceiveCalls << false");
				return false;
			}
		}

		trace("canReceiveCalls << true");
		return true;
	}

	public void cancelIncomingCall(CallInfo callInfo) {
		// Takes no action on callInfo and only traces.
		trace("cancelIncomingCall >> do nothing now");
		trace("cancelIncomingCall <<");
	}

	/**
	 * position is an index into VIDEO_DEFAULT_RESOLUTIONS, in the same order. Any value outside 0
	 * to 3 throws RuntimeException.
	 */
	static String getCallSettingResolution(int position) {
		String result;
		switch (position) {
		case 0:
			result = "VGA[640x480]";
			break;
		case 1:
			result = "QVGA[320x240]";
			break;
		case 2:
			result = "CIF[352x288]";
			break;
		case 3:
			result = "QCIF[176x144]";
			break;
		default:
			throw new RuntimeException("Resolution isn't supported");
		}
		return result;
	}

	/**
	 * The inverse of getCallSettingResolution. It uses an exact, case-sensitive match and throws
	 * on unknown labels. A null argument throws NullPointerException.
	 */
	static int getCallSettingResolutionPosition(String resolution) {
		int result;

		if (resolution.equals("VGA[640x480]")) {
			result = 0;
		} else if (resolution.equals("QVGA[320x240]")) {
			result = 1;
		} else if (resolution.equals("CIF[352x288]")) {
			result = 2;
		} else if (resolution.equals("QCIF[176x144]")) {
			result = 3;
		} else {
			throw new RuntimeException("Resolution isn't supported");
		}

		return result;
	}

	/**
	 * The array index is the position stored in preferences and used by the label switches and
	 * VIDEO_DEFAULT_RESOLUTIONS_RESOURCES. Reordering it changes the meaning of saved data.
	 */
	public static final Point[] VIDEO_DEFAULT_RESOLUTIONS = new Point[] {
			new Point(640, 480),
			new Point(320, 240),
			new Point(352, 288),
			new Point(176, 144),
	};

	/** size of array must equal size of VIDEO_DEFAULT_RESOLUTIONS */
	public static final int[] DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS = new int[] {
			2, // The first position in this array is preferred position
			1,
			3,
			0,
	};

	/**
	 * Kept in the same order as VIDEO_DEFAULT_RESOLUTIONS so that a position indexes both arrays.
	 */
	public static final int[] VIDEO_DEFAULT_RESOLUTIONS_RESOURCES = new int[] {
			R.string.video_resolution_vga,
			R.string.video_resolution_qvga,
			R.string.video_resolution_cif,
			R.string.video_resolution_qcif,
	};

	/**
	 * Returns the identity positions {0, 1, 2, 3}, one per default resolution.
	 */
	static int[] getDefaultResolutionPositions() {
		int[] ret = new int[VIDEO_DEFAULT_RESOLUTIONS.length];
		for (int i = 0; i < VIDEO_DEFAULT_RESOLUTIONS.length; i++) {
			ret[i] = i;
		}
		return ret;
	}

	/**
	 * Walks DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS in preference order (2, 1, 3, 0) and returns the
	 * label of the first one present in the input. For example, input {0, 1} skips 2, finds 1 and
	 * returns "QVGA[320x240]". An empty input falls back to position 2, "CIF[352x288]".
	 */
	static String getDbDefaultCallSettingResolution(int[] resolutionPositions) {
		String result = null;
		forExit: for (int i = 0; i < DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS.length; i++) {
			for (int position : resolutionPositions) {
				if (position == DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS[i]) {
					result = getCallSettingResolution(position);
					break forExit;
				}
			}
		}

		if (result == null) {
			result = getCallSettingResolution(DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS[0]);
		}

		return result;
	}


	/**
	 * Labels come out in the order of the given positions. A position outside 0 to 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	List<String> getResolutionResourceStrings(int[] resolutionPositions) {
		List<String> resList = new ArrayList<>();
		for (int position : resolutionPositions) {
			resList.add(getString(VIDEO_DEFAULT_RESOLUTIONS_RESOURCES[position]));
		}
		return resList;
	}

	/**
	 * Returns the index within savedResolutions, not the position itself. For example, saved {0,
	 * 1, 3} has no 2 but has 1 at index 1, so the result is 1. An empty array or no match gives 0.
	 */
	static int getDbDefaultResolutionIndex(int[] savedResolutions) {
		int result = 0;

		forExit: for (int i = 0; i < DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS.length; i++) {
			for (int j = 0; j < savedResolutions.length; j++) {
				if (savedResolutions[j] == DB_DEFAULT_VIDEO_RESOLUTION_POSITIONS[i]) {
					result = j;
					break forExit;
				}
			}
		}

		return result;
	}

	synchronized int[] loadSavedResolutionPositions() {
		trace("loadSavedResolutionPositions >>");
		int[] positions;

		// The debug file takes priority only if it is loaded, enabled and returns non-null.
		// Otherwise preferences are used.
		if (isDebugConfigMode()) {
			trace("loadSavedResolutionPositions: Debug configuration mode");

			positions = mDebugConfigFile.getResolutions();

			if (positions != null) {
				trace("loadSavedResolutionPositions: Use configuration resolutions");
				trace("loadSavedResolutionPositions << positions=" + Arrays.toString(positions));
				return positions;
			}

			trace("loadSavedResolutionPositions: Skip using configuration resolutions");
		}

		SharedPreferences prefs = getAppSharedPreferences();

		Set<String> savedList;
		// The camera is probed only while the key is missing. checkSupportedResolutions saves its
		// result even when it is empty, so the probe runs once per install.
		if (prefs.contains("RESOLUTION_POSITIONS") == false) {
			trace("loadSavedResolutionPositions: check and save supported resolutions for the first time");

			savedList = checkSupportedResolutions();
		} else {
			trace("loadSavedResolutionPositions: load saved resolutions");

			savedList = prefs.getStringSet("RESOLUTION_POSITIONS", new TreeSet<String>());
		}

		trace("loadSavedResolutionPositions: saved list=" + savedList);
		// Empty means the camera could not be opened, reported no sizes, or matched no default
		// resolution.
		if (savedList.isEmpty()) {
			positions = new int[] {};
			trace("loadSavedResolutionPositions << Empty array");
		} else {
			// Sort saved positions in ascending order
			positions = new int[savedList.size()];

			String[] legacyPositions = new String[savedList.size()];
			savedList.toArray(legacyPositions);

			// The strings sort lexicographically, which matches numeric order only because
			// positions are single digits 0 to 3. Integer.parseInt below throws on a non-numeric
			// entry.
			Arrays.sort(legacyPositions);
			trace("loadSavedResolutionPositions: saved list after sort: " + Arrays.toString(legacyPositions));

			for (int i = 0; i < legacyPositions.length; i++) {
				positions[i] = Integer.parseInt(legacyPositions[i]);
			}

			trace("loadSavedResolutionPositions << positions=" + Arrays.toString(positions));
		}

		return positions;
	}

	void saveResolutionPositions(Set<String> legacyPositions) {
		trace("saveResolutionPositions >>positions=" + legacyPositions + "(length=" + legacyPositions.size() + ")");

		SharedPreferences prefs = getAppSharedPreferences();
		// Replaces the whole stored set with commit, so the write is synchronous.
		prefs.edit().putStringSet("RESOLUTION_POSITIONS", legacyPositions).commit();

		trace("saveResolutionPositions <<OK");
	}

	private Set<String> checkSupportedResolutions() {
		trace("checkSupportedResolutions >>");
		Point[] supportedResolutions = getCameraSupportedResolutions();

		trace("checkSupportedResolutions: resolutions.length=" + supportedResolutions.length);

		// The TreeSet collapses several camera sizes that match the same default into one
		// position.
		Set<String> result = new TreeSet<>();
		if (supportedResolutions.length != 0) {
			for (final Point resolution : supportedResolutions) {

				trace("checkSupportedResolutions: resolution=(" + resolution.x + " x " + resolution.y + ")");

				// Each camera size is compared with the defaults by exact width and height, and
				// only the first matching index is kept.
				for (int i = 0; i < VIDEO_DEFAULT_RESOLUTIONS.length; i++) {
					final Point supportedResolution = VIDEO_DEFAULT_RESOLUTIONS[i];
					if (resolution.x == supportedResolution.x && resolution.y == supportedResolution.y) {
						trace("checkSupportedResolutions: match! " + supportedResolution.x + "x" + supportedResolution.y);

						String position = "" + i; // Stored as String because preferences only keep string sets
						result.add(position);
						break;
					}
				}
			}
		}

		// Saved before returning, including an empty set, so later loads read preferences instead
		// of reopening the camera.
		saveResolutionPositions(result);

		trace("checkSupportedResolutions <<saved list=" + result);

		return result;
	}

	private Point[] getCameraSupportedResolutions() {
		trace("getCameraSupportedResolutions >>");

		Point[] ret;
		Camera camera;
		try {
			// Camera.open opens the first back-facing camera. It returns null when there is none
			// and throws RuntimeException when the camera cannot be opened, for example when it is
			// in use. Both cases give an empty array.
			camera = Camera.open();
		} catch (RuntimeException e) {
			Configurations.errorTrace(Tag, "getCameraSupportedResolutions: Camera.open failed: " + e);
			camera = null;
		}
		if (camera == null) {
			trace("getCameraSupportedResolutions: Camera is not supported");
			trace("getCameraSupportedResolutions <<resolutions=empty");
			return new Point[] {};
		} else {
			Camera.Parameters cameraParameters = camera.getParameters();

			if (cameraParameters == null) {
				ret = new Point[] {};
			} else {
				List<Camera.Size> supportedPreviewSizes = cameraParameters.getSupportedPreviewSizes();

				if (supportedPreviewSizes == null || supportedPreviewSizes.isEmpty()) {
					ret = new Point[] {};
				} else {
					ret = new Point[supportedPreviewSizes.size()];

					for (int i = 0; i < supportedPreviewSizes.size(); i++) {
						Camera.Size size = supportedPreviewSizes.get(i);
						ret[i] = new Point(size.width, size.height);
					}
				}
			}

			// Released after its sizes are read, so the camera is not held once the probe is over.
			camera.release();

			trace("getCameraSupportedResolutions <<resolutions=" + ret + "(total=" + ret.length + ")");
		}

		return ret;
	}

	/**
	 * Records a dialog that could not be shown yet. Callers read it with
	 * needShowingUnsupportedResolutionDialog and clear it with
	 * resetShowingUnsupportedResolutionDialog.
	 */
	private boolean mNeedShowingUnsupportedResolutionDialog = false;
	/**
	 * Post-showing unsupported resolution dialog
	 */
	public synchronized void postShowingUnsupportedResolutionDialog() {
		trace("postShowingUnsupportedResolutionDialog >>");

		// Shows the dialog at once if MainActivity is in the visible list. Otherwise the flag
		// defers it until a caller reads it.
		MainActivity mainActivity = getVisibleActivity(MainActivity.class);
		if (mainActivity != null) {
			mainActivity.showUnsupportedResolutionDialog();
		} else {
			mNeedShowingUnsupportedResolutionDialog = true;
		}

		trace("postShowingUnsupportedResolutionDialog << OK");
	}

	public synchronized boolean needShowingUnsupportedResolutionDialog() {
		return mNeedShowingUnsupportedResolutionDialog; 
	}

	public synchronized void resetShowingUnsupportedResolutionDialog() {
		trace("resetShowingUnsupportedResolutionDialog >>");

		mNeedShowingUnsupportedResolutionDialog = false;

		trace("resetShowingUnsupportedResolutionDialog <<");
	}

	/**
	 * Key in app preferences. It is written only while debug config mode is on.
	 */
	private final static String PREF_DEBUG_SAVE_SHOWING_UNSUPPORTED_RESOLUTION_DIALOG = "DEBUG_SAVE_SHOWING_UNSUPPORTED_RESOLUTION_DIALOG";
	/**
	 * For debug configuration mode.<br>
	 * Save showing dialog flag
	 */
	public synchronized void debugSaveShowingUnsupportedResolutionDialog() {
		trace("debugSaveShowingUnsupportedResolutionDialog >>");

		// Outside debug config mode nothing is written.
		if (isDebugConfigMode() == false) {
			trace("debugSaveShowingUnsupportedResolutionDialog: not in debug config mode");
			trace("debugSaveShowingUnsupportedResolutionDialog << Skip");

			return;
		}

		getAppSharedPreferences().edit().putBoolean(PREF_DEBUG_SAVE_SHOWING_UNSUPPORTED_RESOLUTION_DIALOG, true).commit();
		
		trace("debugSaveShowingUnsupportedResolutionDialog <<");
	}

	/**
	 * For debug configuration mode.<br>
	 * Check if device had showed unsupported resolution dialog before
	 * @return true if dialog was showed or not in debug configuration mode
	 */
	public synchronized boolean debugIsShownUnsupportedResolutionDialog() {
		trace("debugIsShownUnsupportedResolutionDialog >>");
		
		boolean isShown;
		// Outside debug config mode this reports true without reading preferences. Inside it, the
		// stored flag reads false until debugSaveShowingUnsupportedResolutionDialog has written
		// true.
		if (isDebugConfigMode() == false) {
			trace("debugIsShownUnsupportedResolutionDialog: not in debug config mode");
			trace("debugIsShownUnsupportedResolutionDialog << Skip");
			isShown = true;
		} else {
			isShown = getAppSharedPreferences().getBoolean(PREF_DEBUG_SAVE_SHOWING_UNSUPPORTED_RESOLUTION_DIALOG, false);

			trace("debugSaveShowUnsupportedResolutionDialog <<isShown=" + isShown);
		}


		return isShown;
	}

}
