/*
 * Shows the bundled version information page in a WebView, full screen without a title bar.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class VersionInfoActivity extends Activity
{
	final static String Tag = "VersionInfoActivity";
	private void trace(final String string)
	{
	}

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// remove title bar
		requestWindowFeature( Window.FEATURE_NO_TITLE );

		trace("onCreate >>");
		// The main_frame layout is replaced at once by the WebView set below.
		setContentView( R.layout.main_frame );

		WebView webView = new WebView(this);
		
        // Starts at 100 percent scale with the built-in zoom controls enabled.
        webView.setInitialScale(100);
        
        webView.getSettings().setBuiltInZoomControls(true);
		setContentView(webView);

		trace("URL > file:///android_res/raw/versioninfo_android.html");
		webView.loadUrl("file:///android_res/raw/versioninfo_android.html");

		trace("onCreate <<");
	}
}
