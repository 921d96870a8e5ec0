/*
 * Wraps a native license-check library behind a single process-wide instance. The static
 * initializer loads the native library and then creates that instance, which callers obtain
 * through getInstance. A caller calls initialize once with an application name and a listener,
 * sets identifying values through the setters, calls authenticate, and reads outcomes through the
 * getters. Listener events pass through private forwarding methods that drop them when no listener
 * is registered. cleanup releases native state and lets initialize run again.
 */
package jp.co.brarara.android;

import android.util.Log;

public final class SFLicenseChecker {
	
	/**
	 * The arithmetic right shift keeps the sign: 0x80000000 is -2147483648, and shifting it by 15
	 * gives -65536, which is below every other code here.
	 */
	public static final int SFLC_RESULT_UNKNOWN				= (0x80000000 >> 15);
	/**
	 * Result codes split by sign: zero is success, negative values are errors, and values from
	 * 1000 upward report trial, version and authorization states.
	 */
	public static final int SFLC_RESULT_SUCCESSFUL				= 0;
	public static final int SFLC_RESULT_PROGRAM_ERROR			= -1;
	public static final int SFLC_RESULT_INVALID_PARAM			= -2;
	public static final int SFLC_RESULT_INVALID_STATE			= -3;
	public static final int SFLC_RESULT_INSUFFICIENT_RESOURCE	= -4;
	public static final int SFLC_RESULT_UNSUPPORTED				= -5;
	public static final int SFLC_RESULT_ABORTED					= -6;
	
	public static final int SFLC_RESULT_SYSTEM_ERROR		= -101;
	
	public static final int SFLC_RESULT_NETWORK_ERROR		= -105;
	
	public static final int SFLC_RESULT_IN_PROGRESS			= -51;
	
	public static final int SFLC_RESULT_NOT_FOUND			= -52;
	
	public static final int SFLC_RESULT_REQUEST_TIMEOUT		= -151;
	
	public static final int SFLC_RESULT_SYNTAX_ERROR		= -152;
	
	public static final int SFLC_RESULT_SERVER_ERROR		= -153;
	
	public static final int SFLC_RESULT_BAD_REQUEST			= -1001;
	public static final int SFLC_RESULT_BAD_APIKEY			= -1002;
	public static final int SFLC_RESULT_BAD_WEBKEY			= -1003;
	public static final int SFLC_RESULT_ILLEGAL_GUID		= -1004;
	public static final int SFLC_RESULT_FORBIDDEN			= -1005;
	public static final int SFLC_RESULT_PAYMENT_REQUIRED	= -1006;
	public static final int SFLC_RESULT_SERVER_UNSUPPORTED	= -1007;
	public static final int SFLC_RESULT_DB_ERROR			= -1008;
	public static final int SFLC_RESULT_ILLEGAL_VERSION		= -1009;
	public static final int SFLC_RESULT_OLD_VERSION			= -1010;
	
	public static final int SFLC_RESULT_INVALID_PROMOTION_CODE		= -1011;
	public static final int SFLC_RESULT_PROMOTION_CODE_ALREADY_USED	= -1012;
	
	public static final int SFLC_RESULT_TRIAL = 1000;
	public static final int SFLC_RESULT_TEMPORARY_TRIAL	= 1001;
	public static final int SFLC_RESULT_TRIAL_EXPIRED = 1002;
	public static final int SFLC_RESULT_NEED_VERSION_UP = 1003;
	
	public static final int SFLC_RESULT_AUTH_ERROR	= 1004;
	
	private static final String	TAG = "SFLicenseChecker";
	
	/**
	 * The listener is supplied to initialize, and the forwarding methods below pass each event to
	 * it.
	 */
	public interface CallbackListener {
		public void onComplete(int nReason);
		public boolean onLoadParam(String pcszParamName, String[] pszParamValue);
		public void onSaveParam(String pcszParamName, String pcszParamValue);
	}
	
	/**
	 * Both fields are changed under this object's monitor in initialize and cleanup, but the
	 * forwarding methods read callbackListener without holding it.
	 */
	private CallbackListener callbackListener = null;
	private boolean	initialized = false;
	
	private static final SFLicenseChecker theInstance;
	
	private SFLicenseChecker() {
	}
	
	static {
		// Runs once, when the class is initialized; if the library fails to load,
		// System.loadLibrary throws UnsatisfiedLinkError before the instance is created, so no
		// instance exists without the library.
		System.loadLibrary("sflicensechecker");
		theInstance = new SFLicenseChecker();
	}
	
	public static SFLicenseChecker getInstance() { return theInstance; }
	
	/**
	 * A second call while initialized returns SFLC_RESULT_INVALID_STATE without touching native
	 * state. The listener is stored before the native call and cleared again if that call returns
	 * anything but success, so a failed call leaves no listener and initialized false; the native
	 * result is returned unchanged.
	 */
	public synchronized int initialize(String pcszApplicationName, CallbackListener callbackListener) {
		
		if (initialized) {
			return SFLC_RESULT_INVALID_STATE;
		}
		this.callbackListener = callbackListener;
		
		int nResult = SFLicenseCheckerInitialize(pcszApplicationName);
		if (nResult != SFLC_RESULT_SUCCESSFUL) {
			this.callbackListener = null;
		} else {
			initialized = true;
		}
		
		return nResult;
	}
	
	/**
	 * Calls the native cleanup even when not initialized, then drops the listener and clears the
	 * flag so initialize can succeed again.
	 */
	public synchronized void cleanup() {
		
		SFLicenseCheckerCleanup();
		callbackListener = null;
		initialized = false;
	}
	
	/**
	 * Runs the native cleanup only if initialized is still set, and leaves the fields as they are.
	 */
	@Override
	public void finalize() {
		if (initialized) {
			Log.v(TAG, "<< finalize >> SFLicenseCheckerCleanup");
			SFLicenseCheckerCleanup();
		}
	}
	
	/**
	 * Like the setters and getters below, this hands the call straight to the native function with
	 * no check of initialized and no locking, returning its value as is.
	 */
	public int authenticate(String pcszApiKey, String pcszVersion, boolean bForce) {
		return SFLicenseCheckerAuthenticate(pcszApiKey, pcszVersion, bForce);
	}
	
	public void abort() {
		SFLicenseCheckerAbort();
	}

	public int setUserId(String pcszUserId) {
		return SFLicenseCheckerSetUserId(pcszUserId);
	}
	
	public int setWebKey(String pcszWebKey) {
		return SFLicenseCheckerSetWebKey(pcszWebKey);
	}
	
	public int setUdId(String pcszUdId) {
		return SFLicenseCheckerSetUdId(pcszUdId);
	}
	
	public int setProductName(String pcszProductName) {
		return SFLicenseCheckerSetProductName(pcszProductName);
	}
	
	public int setHardwareModelName(String pcszHardwareModelName) {
		return SFLicenseCheckerSetHardwareModelName(pcszHardwareModelName);
	}
	
	public int setPromotionCode(String pcszPromotionCode) {
		return SFLicenseCheckerSetPromotionCode(pcszPromotionCode);
	}
	
	public int setTrialUser(boolean pTrial){
		return SFLicenseCheckerSetTrialUser(pTrial);
	}
	
	public int getAuthenticateResult() {
		return SFLicenseCheckerGetAuthenticateResult();
	}
	
	public String getAuthenticateResultString() {
		return SFLicenseCheckerGetAuthenticateResultString();
	}
	
	public String getDenyReasonString() {
		return SFLicenseCheckerGetDenyReasonString();
	}
	
	public String getCapabilityString() {
		return SFLicenseCheckerGetCapabilityString();
	}
	
	public String getTrialExpireDate() {
		return SFLicenseCheckerGetTrialExpireDate();
	}
	
	/**
	 * The expiry date is also available as separate year, month and day ints.
	 */
	public int getTrialExpireDateYear() {
		return SFLicenseCheckerGetTrialExpireDateYear();
	}
	
	public int getTrialExpireDateMonth() {
		return SFLicenseCheckerGetTrialExpireDateMonth();
	}
	
	public int getTrialExpireDateDay() {
		return SFLicenseCheckerGetTrialExpireDateDay();
	}
	
	
	
	/**
	 * Logs the reason, then forwards it; with no listener registered, the event is dropped.
	 */
	private void onComplete(int nReason) {
		
		Log.i(TAG, "onComplete: reason=" + nReason);
		
		if(callbackListener != null)
			callbackListener.onComplete(nReason);
	}
	
	/**
	 * Returns false when no listener is registered, otherwise whatever the listener returns.
	 */
	private boolean onLoadParam(String pcszParamName, String[] pszParamValue) {
		
		boolean result = false;
		if(callbackListener != null)
			result = callbackListener.onLoadParam(pcszParamName, pszParamValue);
		return result;
	}
	
	private void onSaveParam(String pcszParamName, String pcszParamValue) {
		
		if(callbackListener != null)
			callbackListener.onSaveParam(pcszParamName, pcszParamValue);
	}
	
	/**
	 * These native entry points are resolved from the library loaded in the static initializer;
	 * each wrapper above calls the one whose name matches it.
	 */
	private native int SFLicenseCheckerInitialize(String pcszApplicationName);
	private native void SFLicenseCheckerCleanup();
	private native int SFLicenseCheckerAuthenticate(String pcszApiKey, String pcszVersion, boolean bForce);
	private native void SFLicenseCheckerAbort();
	private native int SFLicenseCheckerSetUserId(String pcszUserId);
	private native int SFLicenseCheckerSetWebKey(String pcszWebKey);
	private native int SFLicenseCheckerSetUdId(String pcszUdId);
	private native int SFLicenseCheckerSetProductName(String pcszProductName);
	private native int SFLicenseCheckerSetHardwareModelName(String pcszHardwareModelName);
	private native int SFLicenseCheckerSetPromotionCode(String pcszPromotionCode);
	private native int SFLicenseCheckerSetTrialUser(boolean pTrial);
	private native int SFLicenseCheckerGetAuthenticateResult();
	private native String SFLicenseCheckerGetAuthenticateResultString();
	private native String SFLicenseCheckerGetDenyReasonString();
	private native String SFLicenseCheckerGetCapabilityString();
	private native String SFLicenseCheckerGetTrialExpireDate();
	private native int SFLicenseCheckerGetTrialExpireDateYear();
	private native int SFLicenseCheckerGetTrialExpireDateMonth();
	private native int SFLicenseCheckerGetTrialExpireDateDay();
}
