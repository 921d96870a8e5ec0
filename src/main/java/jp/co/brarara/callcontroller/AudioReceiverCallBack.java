package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.AudioAdapter.DeviceOutType;

/**
 * This interface for the headset plugin's status.
 */
public interface AudioReceiverCallBack {
	/**
	 * @param activateDevice the audio receiver (activated device)
	 * @param pluggedin  true if the audio receiver is activated.
	 */
	void onReceiver(DeviceOutType activateDevice, boolean pluggedin);
}// AudioReceiverCallBack
