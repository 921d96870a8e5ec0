/*
 * Declares an activity whose creation does nothing beyond the platform default.
 */
package jp.co.brarara.android;

import android.app.Activity;
import android.os.Bundle;

public class DummyActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
	}
}
