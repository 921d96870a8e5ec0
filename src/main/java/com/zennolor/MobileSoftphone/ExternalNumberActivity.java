/*
 * Receives an intent from another app and hands any tel: number in its data to MainActivity, or
 * sends the user elsewhere when the app cannot take it now. onCreate checks in order for an
 * existing CallActivity, which means skip, then an unaccepted privacy policy, which leads to the
 * policy or splash screen, then a running phone book import, which is brought back. Only after
 * those checks does it forward the number. Every path finishes this activity, so it never stays on
 * screen.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import jp.co.brarara.callcontroller.Configurations;

public class ExternalNumberActivity extends Activity {
	private static final String Tag = ExternalNumberActivity.class.getSimpleName();
    private void trace(String trace) {
        Configurations.trace(Tag, trace);
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
		trace("onCreate >>");
		super.onCreate(savedInstanceState);
		
		CoreApplication app = (CoreApplication) getApplication();
    	// An ongoing CallActivity takes priority: the request is dropped and nothing else is
    	// started.
    	Activity activity = app.getExistActivity(CallActivity.class);
		if (activity != null) {
			Configurations.errorTrace(Tag, "onCreate: App is in call -> Skip");
			finish();
	        trace("onCreate <<");
			return;
		}
		if(!((CoreApplication)getApplication()).isPrivatePolicyAccepted()){
			Configurations.errorTrace(Tag, "onCreate: EULA/Private Policy is not accepted -> Skip");
    		Activity activityPP = app.getExistActivity(PrivatePolicyActivity.class);
    		// Reopens the policy screen if one already exists, otherwise starts from the splash
    		// screen; the external number is not passed on in either case.
    		if (activityPP != null) {
    			startActivity(new Intent(this, PrivatePolicyActivity.class));
    		} else {
    			startActivity(new Intent(this, SplashActivity.class));
    		}
    		finish();
	        trace("onCreate <<");
			return;
		}
		
		CoreApplication coreApp = (CoreApplication) getApplication();
		Activity activityImport = coreApp.getExistActivity(IMEXPhoneBookActivity.class);
		if(activityImport != null){
			Configurations.errorTrace(Tag, "onCreate: App is in the Import process -> Skip");
			Intent intentImport = new Intent(this, IMEXPhoneBookActivity.class);
			// NEW_TASK with CLEAR_TOP brings the existing import screen back and removes
			// activities above it; the external number is dropped.
			intentImport.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intentImport);
			finish();
	        trace("onCreate <<");
			return;
		}
		
		String externalAppPhoneNumber = getExternalAppPhoneNumber();
		// A null number, caused by a missing intent, missing data or a non-tel scheme, finishes
		// the activity without opening MainActivity.
		if (externalAppPhoneNumber != null) {
			Intent i = new Intent(this, MainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		// The number and the original intent action travel to MainActivity as extras.
    		i.putExtra("EXTERNAL_APP_PHONE_NUMBER", externalAppPhoneNumber);
    		i.putExtra("EXTERNAL_APP_PHONE_INTENT_ACTION", getIntent().getAction());
    		startActivity(i);
		}			
		finish();
        trace("onCreate <<");
	}
	
    @Override
    protected void onDestroy() {
        trace("onDestroy >>");
        super.onDestroy();
        trace("onDestroy <<");
    }
    
	//獲得外部應用程式電話號碼
    private String getExternalAppPhoneNumber() {
    	String number = null;
    	if (getIntent() != null) {
    		Uri data = getIntent().getData();
    		if (data != null) {
				String uriScheme = data.getScheme();
				if ("tel".equals(uriScheme)) {
					number = getIntent().getData().getSchemeSpecificPart();
				}
    		}
		}
		return number;
    }
}
