/*
 * Validates initialization input, derives a device code and runs authentication asynchronously,
 * with a license state fixed at BOUGHT. authenticate stores the listener and posts work to a
 * private HandlerThread, which posts the completion onto sHandler. There the listener receives the
 * stored promotion code and SUCCESSFUL, outside the lock. While mInProgress or mListener is set,
 * both initialize and a second authenticate return INVALID_STATE. cleanup posts an SFLC_OTHER
 * completion for a pending request and clears the stored code and parameters.
 */
package jp.co.brarara.callcontroller;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.Result;

class Licensee {

	private static final String Tag = "Licensee(N)";

	/**
	 * Created when the class is initialized, so it binds to the Looper of the thread that first
	 * loads Licensee, and that thread must have one; completion callbacks from authenticate run
	 * there.
	 */
	private static final android.os.Handler sHandler = new android.os.Handler();
	private final HandlerThread mHandlerThread;
	private Handler mHandler;

	private final Map<String, String> mParameters;

	/**
	 * mInProgress is set once the worker picks up a request, while mListener stays set from
	 * authenticate until a completion clears it; either one marks a pending authentication.
	 */
	private boolean mInProgress;
	private AuthenticationListener mListener;
	private String mPromotionCode;
	
	private static void trace(String text) {
		if (Configurations.LogTrace) {
			Configurations.trace(Tag, text);
		}
	}
	
	Licensee() {
		trace("Licensee");
		mHandlerThread = new HandlerThread(Tag);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper());
		mParameters = new HashMap<String, String>();
		mInProgress = false;
		mListener = null;
		mPromotionCode = "";
	}

	/**
	 * Hashes Build.MODEL plus the address into a name-based UUID and returns characters 4 to 27 of
	 * its 36-character text. The result is 24 characters that include the hyphens at UUID
	 * positions 8, 13 and 18. The same model and address always give the same code, and a null or
	 * empty address gives null.
	 */
	String getCode(String macAddress) {
		String result = null;
		if (macAddress != null && macAddress.length() > 0) {
			String source = Build.MODEL + macAddress;
			UUID uuid = UUID.nameUUIDFromBytes(source.getBytes());
			String uuidstring = uuid.toString();
			if (uuidstring != null && uuidstring.length() > 0) {
				result = uuidstring.substring(4, 28);
			}
		}
		return result;
	}
	
	synchronized Result initialize(
			String companyId,
			String apiKey,
			String version,
			String macAddress) {
		trace("initialize >>");
		// Any null or empty argument yields INVALID_PARAM before the pending-request check.
		if (companyId == null || companyId.length() <= 0) {
			return Result.INVALID_PARAM;
		}
		else if (apiKey == null || apiKey.length() <= 0) {
			return Result.INVALID_PARAM;
		}
		else if (version == null || version.length() <= 0) {
			return Result.INVALID_PARAM;
		}
		else if (macAddress == null || macAddress.length() <= 0) {
			return Result.INVALID_PARAM;
		}

		synchronized (this) {
			if (mInProgress || mListener != null) {
				return Result.INVALID_STATE;
			}
		}
		
		// When the worker thread is not running, it is started and mHandler is rebound to its
		// Looper.
		if (!mHandlerThread.isAlive()) {
			mHandlerThread.start();
			mHandler = new Handler(mHandlerThread.getLooper());
		}
		mPromotionCode = "";
		
		trace("initialize <<");
		return Result.SUCCESSFUL;
	}

	synchronized boolean isSameListener(AuthenticationListener listener) {
		return mListener.equals(listener);
	}
	
	synchronized Result authenticate(
			String appCode, 
			AuthenticationListener listener,
			boolean version) {

		trace("authenticate");

		if (listener == null) {
			return Result.INVALID_PARAM;
		}

		if (mInProgress || mListener != null) {
			return Result.INVALID_STATE;
		}

		// A null appCode keeps whatever promotion code is already stored.
		if (appCode != null) {
			mPromotionCode = appCode;
		}

		mListener = listener;
		
		// Returns SYSTEM_ERROR when the worker's queue refuses the post.
		boolean posted = mHandler.post(new Runnable() {
			@Override
			public void run() {

				trace("authenticate runs");
				
				synchronized (Licensee.this) {
					mInProgress = true;
				}
				
				trace("authenticate runs - " + LicensingState);

				sHandler.post(new Runnable() {
					@Override
					public void run() {

						trace("done");
						
						AuthenticationListener listener;
						String promotionCode;
						synchronized (Licensee.this) {
							mInProgress = false;
							listener = mListener;
							promotionCode = mPromotionCode;
							// The code is consumed once, so a later request without appCode
							// reports an empty string.
							mPromotionCode = "";
						}
						// The listener is called outside the lock and cleared only afterwards.
						if (listener != null) {
							listener.onComplete(promotionCode, Result.SUCCESSFUL);
						}
						synchronized (Licensee.this) {
							mListener = null;
						}
					}
				});
			}
		});

		return (posted ? Result.SUCCESSFUL : Result.SYSTEM_ERROR);
	}

	synchronized void abort() {

		trace("abort");
	}
	
	void cleanup() {
		
		trace("cleanup");

		synchronized (this) {
			if (mInProgress || mListener != null) {
				// A pending request is completed on the worker thread with an empty code and
				// SFLC_OTHER.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AuthenticationListener listener;
						synchronized (Licensee.this) {
							mInProgress = false;
							listener = mListener;
						}
						if (listener != null) {
							listener.onComplete("", Result.SFLC_OTHER);
						}
						synchronized (Licensee.this) {
							mListener = null;
						}
					}
				});
			}
			mPromotionCode = "";
			synchronized (mParameters) {
				mParameters.clear();
			}
		}
	}

	String getParameter(String key) {

		trace("getParameter");

		// Locks mParameters rather than this, so it does not wait on the synchronized methods.
		synchronized (mParameters) {
			return mParameters.get(key);
		}
	}

	synchronized String getCapabilityString() {
		return "";
	}
	
	synchronized String getDenyReason() {
		return "";
	}

	/**
	 * Always BOUGHT, taken from the constant below.
	 */
	synchronized LicenseState getLicensingState() {
		trace("getLicensingState");
		return LicensingState;
	}

	/**
	 * The trial getters return fixed values: "--/--/--" for the date and -1 for the year, month
	 * and day.
	 */
	synchronized String getTrialExpiredDate() {
		trace("getTrialExpiredDate");
		return "--/--/--";
	}
	synchronized int getTrialExpiredYear() {
		trace("getTrialExpiredYear");
		return -1;
	}
	synchronized int getTrialExpiredMonth() {
		trace("getTrialExpiredMonth");
		return -1;
	}
	synchronized int getTrialExpiredDay() {
		trace("getTrialExpiredDay");
		return -1;
	}

	private static final LicenseState LicensingState = LicenseState.BOUGHT;

	interface AuthenticationListener {
		void onComplete(String appCode, Result result);
	}

}
