package com.zennolor.MobileSoftphone;

import android.os.Bundle;
import android.view.WindowManager;

import jp.co.brarara.callcontroller.Configurations;

/**
 * MainActivity running in transfer mode.
 */
public class TransMainActivity extends MainActivity {
	
	private static final String Tag = TransMainActivity.class.getSimpleName();
	private void trace(String msg){
		Configurations.trace(Tag, msg);
	}
	
	/**
	 * コンストラクタ
	 */
	public TransMainActivity(){
		trace("Constructor >>");
		// Set in the constructor so the mode is already set when MainActivity.onCreate runs.
		super.setTransferMode(true);
		trace("Constructor <<");
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ){
		trace("onCreate >>");
		super.onCreate(savedInstanceState);

		// Set the flags to keep screen on and show over the lock screen when the transfer screen is opened.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		trace("onCreate <<");
		
	}
	
}
