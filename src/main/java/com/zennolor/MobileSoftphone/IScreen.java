/*
 * Adds to the call events of ICallListener the notices on leaving, hold, held, media change and
 * the proximity sensor.
 */
package com.zennolor.MobileSoftphone;

import jp.co.brarara.callcontroller.ICallListener;

/**
 * What CallActivity asks of the call screen it shows (CallActivity.mCurrentScreen).
 */
interface IScreen extends ICallListener {
	void onLeave();

	void on3gCall();

	void onHold();

	void onHeld();

	void onAccepting();

	void Requesting();

	void onPromixySensorChanged(boolean isSensed);
}
