/*
 * Holds the cellular call-state listener, a NetManager and an optional WakeupManager for the call
 * controller, and answers network and call status queries. initialize must run first. It registers
 * the phone-state listener, then creates, initializes and registers the NetManager, and any
 * failure there undoes everything through cleanup. Each method except the constructor and trace is
 * synchronized on the instance. Once the managers are cleared, the queries return false, DOWN,
 * null or -1, while isIn3GCall reports true.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class Receivers {

	private static final String Tag = "Receivers";

	private Context mContext;
	private TelephonyManager mTelephony;
	private NetManager mNet;
	private WakeupManager mWakeupCall;
	private PhoneStateListener mPhoneStateListener;

	private static void trace(final String str) {
		if (Configurations.LogTrace) {
			Configurations.trace(Tag,str);
		}
	}

	public Receivers() {
		trace("Receivers");
		this.mContext = null;
		this.mTelephony = null;
		this.mNet = null;
		this.mWakeupCall = null;
		this.mPhoneStateListener = null;
	}

	synchronized Result initialize(final Context context, final String serviceName,
		final PhoneStateListener phoneStateListener, final NetManager.NetStateListener netListener) {
		Result result;
		trace("initialize >>");
		if (context == null) {
			result = Result.INVALID_PARAM;
		} else if (phoneStateListener == null) {
			result = Result.INVALID_PARAM;
		} else {
			// The exceptions thrown below only route control to cleanup. The code returned is the
			// failing NetManager result, or PROGRAM_ERROR if an earlier step threw.
			result = Result.PROGRAM_ERROR;
			try {
				this.mContext = context;
				this.mPhoneStateListener = phoneStateListener;
				this.mTelephony = (TelephonyManager)context.getSystemService(
					Context.TELEPHONY_SERVICE);
				// The listener is registered before the NetManager exists, so a later failure
				// relies on cleanup to unregister it.
				this.mTelephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
				this.mNet = new NetManager(context.getApplicationContext());
				// The NetManager is named after the service with "_network" appended.
				result = this.mNet.initialize(serviceName+"_network",netListener);
				if (result != Result.SUCCESSFUL) {
					throw new RuntimeException("Network error");
				}
				result = this.mNet.register();
				if (result != Result.SUCCESSFUL) {
					throw new RuntimeException("net.register error");
				}
			} catch (final RuntimeException e) {
				e.printStackTrace();
				cleanup();
			}
			trace("initialize <<");
		}
		return result;
	}

	synchronized Result registerWifiState() {
		Result result;
		trace("registerWifiState >>");
		if (mNet == null) {
			result = Result.INVALID_STATE;
		} else {
			// Re-registration is an unregister followed by register, and register's result is
			// returned. Before initialize or after cleanup it returns INVALID_STATE.
			mNet.unregister();
			result = mNet.register();
			trace("registerWifiState <<");
		}
		return result;
	}

	synchronized void cleanup() {
		trace("cleanup >>");
		if (this.mWakeupCall != null) {
			this.mWakeupCall.cleanup();
		}
		if (this.mNet != null) {
			this.mNet.cleanup();
		}
		if (this.mTelephony != null) {
			// This must run before mPhoneStateListener is nulled below, because LISTEN_NONE is
			// applied to that same listener object.
			this.mTelephony.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		this.mWakeupCall = null;
		this.mNet = null;
		this.mTelephony = null;
		this.mPhoneStateListener = null;
		this.mContext = null;
		trace("cleanup <<OK");
	}

	synchronized Result lockWakeupCallImpl(final String serviceName, final int reinvite) {
		trace("lockWakeupCallImpl");
		Result result;
		// Only one wakeup manager may exist at a time. A second call before releaseWakeupCall
		// returns INVALID_STATE.
		if (mWakeupCall != null) {
			result = Result.INVALID_STATE;
		} else {
			mWakeupCall = new WakeupManager(mContext.getApplicationContext());
			// The value passed sets the bits 0x30000000 on top of reinvite, so reinvite 5 becomes
			// 0x30000005.
			result = mWakeupCall.initialize(serviceName+"_call", reinvite | 0x30000000);
			if (result != Result.SUCCESSFUL) {
				errorTrace(Tag, "Wakeup error");
				// Clearing the field after a failed initialize lets a later call try again. After
				// a successful initialize, the lock result is returned and the manager stays held.
				mWakeupCall = null;
			} else {
				result = mWakeupCall.lock();
			}
		}

		return result;
	}

	synchronized void releaseWakeupCall() {
		trace("releaseWakeupCall >>");
		if (mWakeupCall != null) {
			// The lock is released before the manager is cleaned up and dropped.
			mWakeupCall.release();
			mWakeupCall.cleanup();
			mWakeupCall = null;
		}
		trace("releaseWakeupCall <<OK");
	}

	synchronized boolean isNetworkAvailable() {
		trace("isNetworkAvailable: NetManager=" + mNet);
		return mNet != null && mNet.isConnected();
	}

	synchronized Network getCurrentNetwork() {
		trace("getCurrentNetwork: NetManager=" + mNet);
		return (mNet == null ? Network.DOWN : mNet.getCurrentNetwork());
	}

	synchronized String getCurrentLocalAddress() {
		return (mNet == null ? null : mNet.getCurrentLocalAddress());
	}

	synchronized int getCurrentConnectionType() {
		return (mNet == null ? -1 : mNet.getCurrentConnectionType());
	}

	synchronized String getMacAddress() {
		return (mNet == null ? null : mNet.getMacAddress());
	}

	synchronized boolean isInitialized() {
		return mTelephony != null && mNet != null;
	}

	synchronized boolean isIn3GCall() {
		// With no TelephonyManager, the device is reported as in a cellular call.
		if (mTelephony == null) return true;
		return mTelephony.getCallState() != TelephonyManager.CALL_STATE_IDLE;
	}
}
