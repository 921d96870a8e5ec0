/*
 * A process-wide single instance that listens for headset plug broadcasts and forwards each one to
 * the one registered callback as HEADSET_SPEAKER with a plugged flag.
 * registerHeadsetPluggedReceiver must come before events arrive, and unregister needs a context
 * for the same registration. Events are dropped while no callback is set.
 */
package jp.co.brarara.callcontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class AudioAdapter {
	String Tag = "AudioAdapter";

	public enum DeviceOutType {
		BLUETOOTH_SPEAKER,
		HEADSET_SPEAKER,
		OTHER_SPEAKER;
		/**
		 * The value is the ordinal, so reordering the constants changes every value.
		 */
		public int toValue() {
			return ordinal();
		}
		/**
		 * Out-of-range ints fall back to OTHER_SPEAKER. For example, -1 and 3 both map to
		 * OTHER_SPEAKER, while 1 maps to HEADSET_SPEAKER.
		 */
		public static DeviceOutType valueOf(int value) {
			DeviceOutType[] obj = DeviceOutType.values();
			if (value >= 0 && value < obj.length) {
				return obj[value];
			} else {
				return DeviceOutType.OTHER_SPEAKER;
			} // if
		} // valueOf
		
	}; // DeviceOutType

	HeadsetReceiver mHeadsetReceiver;
	AudioReceiverCallBack mCallBack;
	
	// ********** TRACE **********
	private void trace(String text) {
		Configurations.trace(Tag, text);
	} // trace
	
	private class HeadsetReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			trace("HeadsetReceiver onReceive >>");
			
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG) == true) {
				// The state extra is 0 for unplugged and 1 for plugged. A missing extra reads as
				// -1 and, like any other value, is reported as unplugged.
				int state = intent.getIntExtra("state", -1);
				switch (state) {
				case 0:
					if (mCallBack != null) {
						mCallBack.onReceiver(DeviceOutType.HEADSET_SPEAKER, false);
					}// if
					break;
				case 1:
					if (mCallBack != null) {
						mCallBack.onReceiver(DeviceOutType.HEADSET_SPEAKER, true);
					} // if
					break;
				default:
					if (mCallBack != null) {
						mCallBack.onReceiver(DeviceOutType.HEADSET_SPEAKER, false);
					} // if
					break;

				}// switch
			} // if
			
			trace("HeadsetReceiver onReceive <<");
		} // onReceive
	} // HeadsetReceiver

	private AudioAdapter() {
	}

	public void setOnReceiverListener(AudioReceiverCallBack callBack) {
		mCallBack = callBack;
	} // setOnReceiverListener
	
	public static AudioAdapter getInstance() {
		return LazyHolder.INSTANCE;
	} // getInstance

	public void registerHeadsetPluggedReceiver(Context context) {
		trace("registerHeadsetPluggedReceiver>>");

		// A new receiver is created on each call. The field holds it so unregister can pass the
		// same object.
		mHeadsetReceiver = new HeadsetReceiver();
		IntentFilter headsetIntentFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		context.registerReceiver(mHeadsetReceiver, headsetIntentFilter);
		
		trace("registerHeadsetPluggedReceiver<<");
	} // registerHeadsetPluggedReceiver

	public void unregisterHeadsetPluggedReceiver(Context context) {
		trace("unregisterHeadsetPluggedReceiver>>");
		
		// The null check makes unregister do nothing when no receiver is registered. Nulling the
		// field stops a second call from unregistering again.
		if (mHeadsetReceiver != null) {
			context.unregisterReceiver(mHeadsetReceiver);
			mHeadsetReceiver = null;
		} // if
		
		trace("unregisterHeadsetPluggedReceiver<<");
	} // unregisterHeadsetPluggedReceiver

	private static class LazyHolder {
		/**
		 * JVM class initialisation creates this instance once, on the first getInstance call.
		 */
		private static AudioAdapter INSTANCE = new AudioAdapter();
	} // LazyHolder

} // AudioAdapter
