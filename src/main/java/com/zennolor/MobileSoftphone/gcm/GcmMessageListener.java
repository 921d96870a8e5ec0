package com.zennolor.MobileSoftphone.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.zennolor.MobileSoftphone.CallActivity;
import com.zennolor.MobileSoftphone.CoreApplication;
import com.zennolor.MobileSoftphone.MainActivity;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

/**
 * Handles push messages. Checks run in a fixed order: privacy policy, then mobile network, then
 * whether calls can be received. Only the last check cancels the incoming call.
 */
public class GcmMessageListener extends GcmListenerService {
	private static final String Tag = GcmMessageListener.class.getSimpleName();	// Tag trace
	
	/** Function name: trace
	 *  At Application scope, this function is responsible for: call Common function to trace
	 *  At END
	 * @param text: String which will be traced */  
	private void trace(String text)
	{ 
		Configurations.trace(Tag, text);
	}
	
	/** Function name: onMessageReceived
	 *  At Application scope, this function is responsible for: receive the GCM notify call from server
	 *  In detail:
	 *  	1: skip the call when it cannot be received, cancelling the incoming call if needed <br>
	 *      2: refresh the CallController of the running or background app, or start MainActivity <br> 
	 *  At END
	 * @param from
	 * @param data: Bundle which has message string. In message string contains the information of calling */
	@Override
	public void onMessageReceived(String from, Bundle data) {
		trace("onMessageReceived >>");
		CoreApplication container = (CoreApplication) getApplicationContext(); 
		// Cleared first so every early return leaves it false. Only the path where the app was
		// stopped sets it back to true.
		container.setStartCallWhenAppStopped(false);

		// May be null when the bundle has no "message" entry. It is only traced here, never
		// parsed.
		String message = data.getString("message");
		trace("onMessageReceived Message is " + message);

		if (container.isPrivatePolicyAccepted() == false) {
			// User hasn't accepted Private Privacy
			trace("onMessageReceived User hasn't accepted Private Policy yet => Skip this call");
			trace("onMessageReceived <<");
			return;
		}
		
		// Missing setting defaults to false, so mobile-network pushes are skipped unless the user
		// enabled them.
		boolean useMobileNetwork = (Boolean)Configurations.loadSettingInfo(this, "UseMobileNetwork", false);
		if ((container.is3GLTE() == true) && (useMobileNetwork == false)) {
			trace("onMessageReceived Mobile network is active but useSettingMobileNetwork=false => Skip this call");
			trace("onMessageReceived <<");
			return;
		}

		if (container.canReceiveCalls() == false) {
			Configurations.errorTrace(Tag, "onMessageReceived Cannot receive the call -> Skip notify of Push Call");
			container.cancelIncomingCall(null);
			trace("onMessageReceived <<");
			return;
		}
		
		MainActivity mainActivity = null;
		CallActivity callActivity = null;
		// A running activity means foreground. MainActivity takes precedence over CallActivity
		// when both are found.
		if (container.getRunningActivities().isEmpty() == false) {
			// Application is running => Notify data
			trace("onMessageReceived App is running");
			mainActivity = (MainActivity)container.getRunningActivity(MainActivity.class);
			callActivity = (CallActivity)container.getRunningActivity(CallActivity.class);
			if (mainActivity != null) {
				trace("onMessageReceived MainActivity - CallController.refreshServiceWhenPushIncoming()");
				mainActivity.getCallController().refreshServiceWhenPushIncoming();
			} else if (callActivity != null) {
				// CallActivity is refreshed only while its call state is IDLE. Otherwise the push
				// is ignored.
				if (callActivity.getCallController().getCallState() == CallConstants.CallState.IDLE) {
					callActivity.getCallController().refreshServiceWhenPushIncoming();
				}
			}
		} else {
			if (container.getExistActivities().isEmpty() == false) {
				// Application is background
				trace("onMessageReceived App is background");
				// Background with no MainActivity among the existing activities means the push
				// does nothing.
				mainActivity = (MainActivity) container.getExistActivity(MainActivity.class);
				if (mainActivity != null) {
					// Refreshes when the controller state is IDLE. In any other state it calls
					// startSupreeUnregister instead.
					if (mainActivity.getCallController().getCallControllerState() == CallConstants.ControllerState.IDLE) {
						mainActivity.getCallController().refreshServiceWhenPushIncoming();
					} else {
						mainActivity.getCallController().startSupreeUnregister();
					}
				}
			} else {
				// Application was terminated
				trace("onMessageReceived App was stopped");

				// Create intent and send to MainActivity.class
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), MainActivity.class);
				int requestMediaValue = CallConstants.MediaType.AUDIO.toValue();	// audio is default
				requestMediaValue = intent.getIntExtra(CallConstants.MediaType.class.getName(), requestMediaValue);
				intent.putExtra(CallConstants.MediaType.class.getName(), requestMediaValue);
				// Starting an activity from a service context requires FLAG_ACTIVITY_NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// The flag is set after startActivity and stays true until the next push clears
				// it.
				startActivity(intent);
				
				// The app was started via GCM, so 'mStartCallWhenAppStopped' becomes 'TRUE'
				container.setStartCallWhenAppStopped(true);
				trace("onMessageReceived <<");
			}
		}
	}
}
