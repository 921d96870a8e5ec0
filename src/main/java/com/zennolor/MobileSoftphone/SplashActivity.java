/*
 * Acts as the launcher entry screen. It copies the .pem files from the cert asset folder into
 * internal storage and shows the splash layout. After 1500 ms it opens MainActivity, or
 * PrivatePolicyActivity if the privacy policy is not yet accepted, then finishes itself. When
 * launched only to bring an existing task to the front, it finishes at once and does none of this.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.co.brarara.callcontroller.Configurations;

public class SplashActivity extends Activity {

	private void trace(String s){
		Configurations.trace(SplashActivity.class.getSimpleName(), s);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		trace("onCreate >>");
		super.onCreate(savedInstanceState);

		// Close at once when the existing task is just brought to the front
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
			finish();
			return;
		}

		// Runs on every fresh launch before the layout is set and before the timer starts, so the
		// files exist when the next screen opens.
		installCertFile();

		setContentView(R.layout.activity_splash);

		trace("onCreate postDelayed 1500ms");
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
			public void run(){
				trace("onCreate postDelayed run >>");
				Class<?> nextActivity = MainActivity.class;

				// Acceptance is checked when the timer fires, not in onCreate.
				boolean isAccepted = ((CoreApplication)getApplication()).isPrivatePolicyAccepted();
				if(!isAccepted){
					nextActivity = PrivatePolicyActivity.class;
				}

				trace("onCreate postDelayed run: start " + nextActivity);
				Intent intent = new Intent(SplashActivity.this, nextActivity);
				startActivity(intent);
				finish();
				trace("onCreate postDelayed run <<");
			}
		}, 1500);

		trace("onCreate <<");
	}

	private void installCertFile(){
		trace("installCertFile >>");
		final String certDir = "cert";
		AssetManager assetMng = getResources().getAssets();
		File destFile = getFilesDir();
		try{
			String[] files = assetMng.list(certDir);
			byte[] buff = new byte[4096];
			for(int i = 0; i < files.length; i++){
				String fileName = files[i];
				// Matches any name containing ".pem", not only the suffix. Each match overwrites
				// its earlier copy in getFilesDir().
				if(fileName.contains(".pem")){
					InputStream inStream = assetMng.open(certDir + "/" + fileName);
					String outFileName = destFile + "/" + fileName;
					FileOutputStream fos = new FileOutputStream(outFileName, false);
					int read;
					// read returns -1 at end of stream; the 4096-byte buffer is reused for every
					// file.
					while((read = inStream.read(buff)) >= 0){
						fos.write(buff, 0, read);
					}
					fos.close();
					inStream.close();
				}
			}
			trace("installCertFile: OK");
		} catch(IOException e){
			e.printStackTrace();
			trace("installCertFile: Failed");
		}
		trace("installCertFile <<");
	}

}
