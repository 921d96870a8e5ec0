package com.zennolor.MobileSoftphone.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.zennolor.MobileSoftphone.R;
import com.zennolor.MobileSoftphone.SettingInfo;

import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

/**
 * Runs on the IntentService worker thread. Every run ends with one local
 * BROADCAST_REGISTRATION_COMPLETE carrying EXTRA_HAS_TOKEN_NEW.
 */
public class GcmRegistrationIntentService extends IntentService {

	private static final String Tag = GcmRegistrationIntentService.class.getSimpleName();
		
	/** Function name: debugTrace
	 *  At Application scope, this function is responsible for: call Common function to trace
	 *  At END
	 * @param text: String which will be traced */  
	private void debugTrace(String text)
	{ 
		Configurations.trace(Tag, text);
	}

	/** Function name: errorTrace
	 *  At Application scope, this function is responsible for: call Common function to trace
	 *  At END
	 * @param text: String which will be traced */
	private void errorTrace(String text, Throwable tr)
	{ 
		// Writes to both the common trace and the Android log, with the throwable attached only in
		// the latter.
		Configurations.errorTrace(Tag, text);
		Log.e(Tag, "GCM - " + text, tr);
	}
	
	public GcmRegistrationIntentService() {
		// The name passed to IntentService labels its worker thread.
		super(Tag);
	}

	/** Function name: onHandleIntent
	 *  At GcmRegistrationIntentService class, this function is responsible for: find the appropriate Token ID
	 *  In detail:
	 *  	1: Get Token ID, if any error occur, trace and notify that no new Token ID was saved <br>
	 *  	2: Save Token ID to setting <br> 
	 *  At END
	 * @param intent */
	@Override
	protected void onHandleIntent(Intent intent) {
		// Created before the try so that both the success and failure paths send the same
		// broadcast.
		Intent registrationComplete = new Intent(GcmConstants.BROADCAST_REGISTRATION_COMPLETE);
		
		try {
			InstanceID instanceID = InstanceID.getInstance(this);
			String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM", null);

			debugTrace("Registration - New Token: " + token);
			
			SettingInfo settingInfo = new SettingInfo(this.getApplicationContext()); 
			String oldToken = settingInfo.getString(GcmConstants.PREF_TOKEN_ID);
			
			debugTrace("oldTokenId = " + oldToken);
			// The token is stored only when it is non-empty and differs from the saved one.
			// EXTRA_HAS_TOKEN_NEW is true only in that case.
			if (TextUtils.isEmpty(token) == true || oldToken.equals(token)) {
				if (TextUtils.isEmpty(token) == true) {
					debugTrace("Error - Empty new Token ID");
				}
				if (oldToken.equals(token)) {
					debugTrace("New Token ID is the same with the old one. Skip it.");
				}
				registrationComplete.putExtra(GcmConstants.EXTRA_HAS_TOKEN_NEW, false);
			} else {
				// The token id is changed -> Update to setting
				debugTrace("newTokenId = " + token);
				settingInfo.putString(GcmConstants.PREF_TOKEN_ID, token);
				registrationComplete.putExtra(GcmConstants.EXTRA_HAS_TOKEN_NEW, true);
			}

		} catch (Exception e) {
			// Any exception, from the token fetch or the settings access, reports false.
			errorTrace("Failed to complete token refresh", e);

			registrationComplete.putExtra(GcmConstants.EXTRA_HAS_TOKEN_NEW, false);
			
			new CallController(this, getString(R.string.app_name));
		}

		// Local broadcast, so only receivers inside this process get it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
	}	
}
