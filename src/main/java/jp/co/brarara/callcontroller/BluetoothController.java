/*
 * Tracks the Bluetooth headset profile and device link events, and passes link changes on to the
 * registered listeners. The usual entry point is bluetoothEnableRegisterListener, which watches
 * the adapter's power state. When the adapter is on, bluetoothProfileRegisterListener asks for a
 * HEADSET proxy. Its onServiceConnected callback stores the proxy and registers the ACL
 * connect/disconnect receiver, whose broadcasts then reach every BluetoothDeviceConnectListener.
 * Power-off or bluetoothEnableUnregisterListener tears this down in reverse order: the ACL
 * receiver first, then the proxy, then the power-state receiver. Each entry point returns early
 * when the device has no Bluetooth adapter.
 */
package jp.co.brarara.callcontroller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

class BluetoothController {

	/**
	 * Uses the hash of the Class object, not of the instance, so every controller gets the same
	 * tag text.
	 */
	private String Tag = getClass().getSimpleName() + " " + getClass().hashCode();

	// ---------------------------------------------
	// Field data

	// Service
	private Context mContext;

	// Bluetooth
	private int mBluetoothProfileId = 0;
	/**
	 * Set only by onServiceConnected and cleared after closeProfileProxy; while it is null,
	 * bluetoothProfileUnregisterListener skips closing.
	 */
	private BluetoothHeadset mBluetoothHeadset = null;
	/**
	 * Null on a device without Bluetooth, which is why each method checks it before doing anything
	 * else.
	 */
	private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	/**
	 * Non-null exactly while the power-state receiver is registered, so it doubles as the
	 * registered flag.
	 */
	private BroadcastReceiver mBluetoothEnableListener;
	/**
	 * Non-null exactly while the ACL receiver is registered with mContext; both register and
	 * unregister use it to skip repeated calls.
	 */
	private BluetoothDeviceChangesReceiver mDeviceChangesReceiver;
	/**
	 * The receiver and the profile callback iterate this list directly, so a listener must not add
	 * or remove listeners from inside onDeviceConnected or onDeviceDisconnected.
	 */
	private List<BluetoothDeviceConnectListener> mDeviceConnectListeners = new ArrayList<>();

	//
	// State change listener for Bluetooth
	//
	interface BluetoothDeviceConnectListener {
		/**
		 * Called on each ACL connected broadcast, for any remote device, while the ACL receiver is
		 * registered.
		 */
		void onDeviceConnected();

		/**
		 * Called on each ACL disconnected broadcast, and once more when the headset proxy
		 * disconnects while the last ACL event was a connect.
		 */
		void onDeviceDisconnected();
	}

	//
	// Constructor
	//
	BluetoothController(Context context) {
		trace("Constructor >>");
		mContext = context;
		trace("Constructor <<");
	}

	//
	// Trace
	//
	private void trace(String str) {
		Configurations.trace(Tag, str);
	}

	//
	// Add listener
	//
	void addDeviceConnectListener(BluetoothDeviceConnectListener listener) {
		trace("addDeviceConnectListener >>");
		mDeviceConnectListeners.add(listener);
		trace("addDeviceConnectListener <<");
	}

	//
	// Remove listener
	//
	void removeDeviceConnectListener(BluetoothDeviceConnectListener listener) {
		trace("removeDeviceConnectListener >>");
		mDeviceConnectListeners.remove(listener);
		trace("removeDeviceConnectListener <<");
	}

	/**
	 * Called from onServiceConnected, so link events are only watched while a headset proxy
	 * exists.
	 */
	void registerDeviceChangesBroadcast() {
		trace("registerDeviceChangesBroadcast >>");

		if (mBluetoothAdapter == null) {
			Configurations.errorTrace(Tag, "registerDeviceChangesBroadcast: Bluetooth is not supported");
			trace("registerDeviceChangesBroadcast << Skip");
			return;
		}

		// Registering a second receiver object would leave the first one registered with no field
		// pointing at it, so repeat calls stop here.
		if (mDeviceChangesReceiver != null) {
			Configurations.errorTrace(Tag, "registerDeviceChangesBroadcast: Register already");
			trace("registerDeviceChangesBroadcast << Skip");
			return;
		}
		mDeviceChangesReceiver = new BluetoothDeviceChangesReceiver();
		IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mContext.registerReceiver(mDeviceChangesReceiver, intentFilter);
		trace("registerDeviceChangesBroadcast << OK");
	}

	void unregisterDeviceChangesBroadcast() {
		trace("unregisterDeviceChangesBroadcast >>");

		if (mBluetoothAdapter == null) {
			Configurations.errorTrace(Tag, "unregisterDeviceChangesBroadcast: Bluetooth is not supported");
			trace("unregisterDeviceChangesBroadcast << Skip");
			return;
		}

		if (mDeviceChangesReceiver == null) {
			Configurations.errorTrace(Tag, "unregisterDeviceChangesBroadcast: Unregister already");
			trace("unregisterDeviceChangesBroadcast << Skip");
			return;
		}
		// Clearing the field lets a later register call run again and makes repeat unregister
		// calls return early. This matters because unregisterReceiver on a receiver that is not
		// registered throws IllegalArgumentException.
		mContext.unregisterReceiver(mDeviceChangesReceiver);
		mDeviceChangesReceiver = null;
		trace("unregisterDeviceChangesBroadcast << OK");
	}

	//
	// Register the BLUETOOTH_PROFILE listener to connect to a proxy object
	//
	void bluetoothProfileRegisterListener() {
		trace("bluetoothProfileRegisterListener >>");
		if (mBluetoothAdapter == null) {
			Configurations.errorTrace(Tag, "bluetoothProfileRegisterListener: Bluetooth is not supported");
			trace("bluetoothProfileRegisterListener << Skip");
			return;
		}

		trace("bluetoothProfileRegisterListener: mContext=" + mContext);
		trace("bluetoothProfileRegisterListener: mContext.getApplicationContext()=" + mContext.getApplicationContext());

		//
		// Establish connection to the proxy
		// (Public interface)
		//
		boolean result = mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);

		// A false result means the proxy request was not accepted. Only the error is traced; the
		// caller is not told, and no proxy or ACL receiver is set up from this call.
		if (!result) {
			Configurations.errorTrace(Tag, "bluetoothProfileRegisterListener: BluetoothAdapter.getProfileProxy() failed");
		}

		trace("bluetoothProfileRegisterListener << result=" + result);
	}

	/**
	 * Runs asynchronously after getProfileProxy. Only the HEADSET profile is accepted, and its
	 * proxy is what bluetoothProfileUnregisterListener later closes.
	 */
	private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy) {
			trace("BluetoothProfile onServiceConnected >>profile=" + profile + " proxy=" + proxy);

			if (profile == BluetoothProfile.HEADSET) {
				mBluetoothHeadset = (BluetoothHeadset) proxy;
				mBluetoothProfileId = profile;
				// The ACL receiver is registered only once the proxy exists, so no link events
				// reach listeners before the headset service is connected.
				registerDeviceChangesBroadcast();
			}

			trace("BluetoothProfile onServiceConnected <<");
		}

		@Override
		public void onServiceDisconnected(int profile) {
			trace("BluetoothProfile onServiceDisconnected >>");
			// Once the ACL receiver is removed below, no disconnect broadcast can reach listeners.
			// A pending connected state is therefore closed here with onDeviceDisconnected. If the
			// last ACL event was already a disconnect, nothing is sent.
			if ((mDeviceChangesReceiver != null) && (mDeviceChangesReceiver.hasConnectedDevice == true)) {
				trace("BluetoothProfile onServiceDisconnected: notify to BluetoothDeviceConnectListener, total=" + mDeviceConnectListeners.size());
				for (BluetoothDeviceConnectListener listener : mDeviceConnectListeners) {
					listener.onDeviceDisconnected();
				}
			}
			unregisterDeviceChangesBroadcast();
			trace("BluetoothProfile onServiceDisconnected <<");
		}
	};

	//
	// Unregister Bluetooth profile
	//
	/* package */void bluetoothProfileUnregisterListener() {
		trace("bluetoothProfileUnregisterListener >>");
		if (mBluetoothAdapter == null) {
			Configurations.errorTrace(Tag, "bluetoothProfileUnregisterListener: Bluetooth is not supported");
			trace("bluetoothProfileUnregisterListener << Skip");
			return;
		}

		// The ACL receiver is dropped first, even when no proxy is held, so listeners stop
		// receiving link events before the proxy goes away.
		unregisterDeviceChangesBroadcast();

		trace("bluetoothProfileUnregisterListener: mBluetoothHeadset=" + mBluetoothHeadset);
		trace("bluetoothProfileUnregisterListener: mBluetoothProfileId=" + mBluetoothProfileId);
		// Null when the proxy never connected, for example when getProfileProxy returned false or
		// its callback has not arrived yet.
		if (mBluetoothHeadset == null) {
			Configurations.errorTrace(Tag, "bluetoothProfileUnregisterListener: mBluetoothHeadset is null, bluetooth seems to not be enabled");
			trace("bluetoothProfileUnregisterListener << Skip");
			return;
		}

		//
		// (Public interface)
		//
		mBluetoothAdapter.closeProfileProxy(mBluetoothProfileId, mBluetoothHeadset);

		// Reset so that a repeated call sees no proxy and returns at the null check above.
		mBluetoothProfileId = 0;
		mBluetoothHeadset = null;
		trace("bluetoothProfileUnregisterListener << OK");
	}

	//
	// Register BluetoothIntent
	//   - make sure to disconnect the proxy when the application no longer respond to it.
	//
	void bluetoothEnableRegisterListener() {
		trace("bluetoothEnableRegisterListener >>");
		if (mBluetoothAdapter == null) {
			Configurations.errorTrace(Tag, "bluetoothEnableRegisterListener: Bluetooth is not supported");
			trace("bluetoothEnableRegisterListener << Skip");
			return;
		}

		// A second call stops here. Otherwise, if the adapter is already on, no transition to
		// STATE_ON will be broadcast, so the proxy is requested right away, before the receiver is
		// registered.
		if (mBluetoothEnableListener != null) {
			Configurations.errorTrace(Tag, "bluetoothEnableRegisterListener: already register");
			trace("bluetoothEnableRegisterListener << Skip");
			return;
		}

		//
		// If there is Bluetooth connection from the beginning
		//
		if (mBluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
			//
			// Establish connection
			//
			bluetoothProfileRegisterListener();
		}

		//
		// Receiver for adapter state changes
		//
		mBluetoothEnableListener = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				trace("BluetoothEnableListener onReceive >>");

				String action = intent.getAction();
				if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// ERROR is the default when the extra is missing. It, and any value not listed
					// below, falls through the switch with no action.
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
					trace("BluetoothEnableListener onReceive: state=" + state);
					switch (state) {
					// Only the final OFF and ON states do work: OFF releases the ACL receiver and
					// the proxy, ON requests a proxy. Both TURNING states are only traced.
					case BluetoothAdapter.STATE_OFF:
						trace("BluetoothEnableListener onReceive:" + "Bluetooth off");
						bluetoothProfileUnregisterListener();
						break;
					case BluetoothAdapter.STATE_TURNING_OFF:
						trace("BluetoothEnableListener onReceive:" + "Turning Bluetooth off...");
						break;
					case BluetoothAdapter.STATE_ON:
						trace("BluetoothEnableListener onReceive:" + "Bluetooth on");
						bluetoothProfileRegisterListener();
						break;
					case BluetoothAdapter.STATE_TURNING_ON:
						trace("BluetoothEnableListener onReceive:" + "Turning Bluetooth on...");
						break;
					}
				}

				trace("BluetoothEnableListener onReceive <<");
			}
		};

		//
		// Register this receiver
		//
		mContext.registerReceiver(mBluetoothEnableListener, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
		trace("bluetoothEnableRegisterListener << OK");
	}

	/*
	 * Unregister BluetoothIntent
	 */
	void bluetoothEnableUnregisterListener() {
		trace("bluetoothEnableUnregisterListener >>");
		if (mBluetoothAdapter == null) {
			Configurations.errorTrace(Tag, "bluetoothEnableUnregisterListener: Bluetooth is not supported");
			trace("bluetoothEnableUnregisterListener << Skip");
			return;
		}

		// Returns early when not registered. Otherwise the headset proxy and ACL receiver are
		// released first, then the power-state receiver itself.
		if (mBluetoothEnableListener == null) {
			Configurations.errorTrace(Tag, "bluetoothEnableRegisterListener: already unregister");
			trace("bluetoothEnableRegisterListener << Skip");
			return;
		}

		//
		// Dismiss connection
		//
		bluetoothProfileUnregisterListener();

		//
		// Unregister the receiver
		//
		mContext.unregisterReceiver(mBluetoothEnableListener);
		mBluetoothEnableListener = null;
		trace("bluetoothEnableUnregisterListener << OK");
	}

	/**
	 * Asks the adapter directly instead of reading hasConnectedDevice, so the answer does not
	 * depend on any receiver being registered. It is true only when the adapter is enabled and the
	 * HEADSET profile reports STATE_CONNECTED. For example, an adapter that is on with no headset
	 * connected gives false.
	 */
	public boolean isBlueToothDeviceConnected() {

		boolean bluetoothHeadsetConnected = false;

		if (mBluetoothAdapter == null) {
			Configurations.errorTrace(Tag, "isBlueToothDeviceConnected: Bluetooth is not supported => false");
			bluetoothHeadsetConnected = false;

		} else {
			bluetoothHeadsetConnected = (mBluetoothAdapter != null)
					&& (mBluetoothAdapter.isEnabled())
					&& (mBluetoothAdapter
							.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
		}

		return bluetoothHeadsetConnected;
	}

	//
	// BluetoothDeviceChangesReceiver - class work as broadcast receiver
	// in order to catch the broadcast that sends from Bluetooth Service
	//
	class BluetoothDeviceChangesReceiver extends BroadcastReceiver {
		/**
		 * Again the Class hash, so every instance of this receiver shares the tag text.
		 */
		private String Tag = getClass().getSimpleName() + " " + getClass().hashCode();
		/**
		 * Records the last ACL event: true after a connect, false after a disconnect or any other
		 * action. onServiceDisconnected reads it to decide whether to send a final
		 * onDeviceDisconnected.
		 */
		boolean hasConnectedDevice = false;

		//
		// Trace for device changes receiver
		//
		private void trace(String str) {
			Configurations.trace(Tag, str);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			trace("onReceive >>");

			//
			// If receive Bluetooth ACTION_ACL_CONNECTED
			//
			String action = intent.getAction();
			trace("onReceive: action=" + action);
			// ACL events are not filtered by device or profile, so a link to any remote device
			// counts as a connection here.
			if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				trace("onReceive: Bluetooth device is connected");
				hasConnectedDevice = true;
				trace("onReceive: notify to BluetoothDeviceConnectListener, total=" + mDeviceConnectListeners.size());
				for (BluetoothDeviceConnectListener listener : mDeviceConnectListeners) {
					listener.onDeviceConnected();
				}
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) { // If receive Bluetooth ACTION_ACL_DISCONNECTED
				trace("onReceive: Bluetooth device is disconnected");
				hasConnectedDevice = false;
				trace("onReceive: notify to BluetoothDeviceConnectListener, total=" + mDeviceConnectListeners.size());
				for (BluetoothDeviceConnectListener listener : mDeviceConnectListeners) {
					listener.onDeviceDisconnected();
				}
			} else {
				trace("onReceive: Invalid action -> Skip");
				hasConnectedDevice = false;
			}

			trace("onReceive <<");
		}
	}
}
