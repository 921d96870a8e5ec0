/*
 * Runs the screen for one call handled by the CallController library: it is launched with a number
 * and media type, creates its own controller and listens to it as an ICallListener. When the
 * controller reports it is ready, the activity initializes media once per app, loads contact data,
 * and then either dials the outgoing call or replays the state of the existing call. Each later
 * call state goes through onChangeCallState, which updates the wake lock, the transfer flags and
 * the history, and then calls changeScreen to swap the IScreen object that draws that state. The
 * ending paths run through finishCallActivity or the IDLE handler, which write history and
 * notifications before finishing. Lifecycle callbacks forward to the controller and keep
 * CoreApplication's activity lists current.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallConstants.CallDirection;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.CameraDirection;
import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallConstants.VideoInputDevice;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.callcontroller.ICallListener;

/**
 * 通話画面アクティビティクラス
 * 
 */
public class CallActivity extends Activity implements ICallListener, SensorEventListener {

	/** デバッグモードタグ */
	private String Tag = getClass().getSimpleName() + " " + hashCode();

	/** コントローラクラス */
	private CallController mCallController;

	/** コール関連情報保存クラス */
	private CallInfo mCallInfo;

	/** 設定情報クラス */
	private SettingInfo mSettingInfo;

	/** ビジーフラグ */
	private static boolean isBusy = false;

	/**
	 * Media type chosen at creation by getInitMediaType; changeScreen reads it again on
	 * DISCONNECTED. isVideoOutgoing and the busy-toast choice in onChangeCallState read this
	 * field, not the controller's current type.
	 */
	CallConstants.MediaType mediaType;

	/**
	 * Last state delivered to onChangeCallState; isVideoOutgoing combines it with mediaType to
	 * tell whether a video call is still being dialled.
	 */
	private CallConstants.CallState mState;

	/**
	 * State that was current before mCurrentCallState. It moves only when the current state
	 * differs from it. After OUTGOING and then CONNECTED, this field holds OUTGOING and the
	 * current one holds CONNECTED. On the very first callback it stays null.
	 */
	private CallConstants.CallState mPreviewCallState;

	private CallConstants.CallState mCurrentCallState;

	/** 着信状態、発信状態フラグ */
	private boolean mIncoming;

	/**
	 * Shared by all instances; while true, regaining window focus does not take the wake lock.
	 */
	public static boolean isDtmfPadShown = false;

	/**
	 * Shared by all instances; while true, regaining window focus does not take the wake lock, and
	 * in onChangeCallState it also makes a video call that is still dialling release it.
	 */
	public static boolean isTransferScreenShown = false;

	/**
	 * Raised by startTransActivity while the transfer screen is open. It is cleared by an empty
	 * transfer result, by the IDLE and CONNECTED states and in onDestroy. During IDLE it decides
	 * whether TransMainActivity is finished and whether MainActivity returns to its top category.
	 */
	private boolean mTransferMode = false;

	/**
	 * Checked only on CONNECTED: if it is set and the reason is SUPREE_NOT_ACCEPTABLE, a dialog
	 * explains the refused video request. Every CONNECTED then clears it.
	 */
	private boolean mVideoRequestFlag = false;

	/**
	 * Non-cancelable dialog built once in onCreate and shown when a transfer ends with the
	 * controller idle. Its OK button and endTransferProcess run the same close-out, and
	 * changeScreen dismisses it when a new incoming call arrives.
	 */
	private AlertDialog conversion_complete_dialog;

	/**
	 * True while conversion_complete_dialog is showing, so that endTransferProcess knows whether
	 * there is a dialog to close.
	 */
	private boolean transferCompleteDialogShown = false;

	/**
	 * When true, onDestroy skips all teardown: listener removal, media cleanup, push handling and
	 * the app-quit check.
	 */
	boolean isStartMainActivityToSendNumber = false;

	/**
	 * Reassigned each time a missed-call notification is posted.
	 */
	private NotificationManager notificationManager;

	public boolean isIncoming() {
		return mIncoming;
	}

	public boolean isTransferMode() {
		return mTransferMode;
	}

	public void setTransferMode(boolean mode) {
		mTransferMode = mode;

	}

	/**
	 * Marks a transfer in progress. INCOMING turns it into transferNG before clearing it,
	 * CONNECTED clears it, and the IDLE branch of onChangeCallState uses it to choose between
	 * finishing at once and showing the transfer dialog.
	 */
	private boolean mTransferProcess = false;

	public boolean isTransferProcess() {
		return mTransferProcess;
	}

	public void setTransferProcess(boolean transferProcess) {
		trace("setTransferProcess >> transferProcess=" + transferProcess);
		this.mTransferProcess = transferProcess;
		trace("setTransferProcess <<");
	}

	/** 共通基底画面インスタンス */
	public IScreen mCurrentScreen;

	/** 転送画面インスタンス */
	private static TransMainActivity mTransMainActivity;

	/**
	 * Held statically so that whichever CallActivity is destroyed, or an IDLE state during
	 * transfer mode, can finish the transfer screen.
	 */
	public static void setTransMainActivity(TransMainActivity tmain) {
		mTransMainActivity = tmain;
	}

	public boolean getVideoRequestFlag() {
		return mVideoRequestFlag;
	}

	public void setVideoRequestFlag(boolean videoRequestFlag) {
		mVideoRequestFlag = videoRequestFlag;
	}

	/** SensorManager */
	private SensorManager mSensorManager;

	/** Sensor */
	private Sensor mSensor;

	/** 送受信相手 電話番号 */
	protected static final String NUMBER = "phoneNumber";

	/** 送受信相手 代表電話番号 */
	public static String basePhoneNumber;

	/** 代表電話番号 取得キー */
	protected static final String BASEPHONENUMBER = "basePhoneNumber";

	/** 発着信判定 取得キー */
	protected static final String DIRECTION = "incoming";

	/**
	 * If the launching intent's component has one of these class names, the call came in through
	 * that entry point. The media type is then fixed by the name, and the number is read from the
	 * intent data instead of the NUMBER extra.
	 */
	static final private String VideoActivity = "com.zennolor.MobileSoftphone.VideoActivity";
	static final private String AudioActivity = "com.zennolor.MobileSoftphone.AudioActivity";

	/**
	 * Time the INCOMING state arrived during a transfer; a later failed transfer writes its
	 * history row with this as the start date.
	 */
	public long tranNGIncomingDate;

	/**
	 * transfering is read on IDLE during a transfer: true shows the transfer-complete dialog,
	 * false finishes. transferNG is raised when an incoming call interrupts a transfer, and it
	 * sends the IDLE handler to its transfer-failure path.
	 */
	public boolean transfering = false;
	public boolean transferNG = false;

	public CallInfo getCallInfo() {
		trace("getCallInfo()");
		return mCallInfo;
	}

	public CallController getCallController() {
		trace("getCallController()");
		return mCallController;
	}

	/**
	 * Starts as portrait CIF; only the two accessors below read or change it.
	 */
	private CallConstants.Result mDefaultDecoderResolution = CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_CIF;

	public CallConstants.Result getDefaultDecoderResolution() {
		return this.mDefaultDecoderResolution;
	}
	
	public void setDefaultDecoderResolution( CallConstants.Result decoderResolution ){
		mDefaultDecoderResolution=decoderResolution;
	}

	public SettingInfo getSettingInfo() {
		return mSettingInfo;
	}

	/**
	 * True while the proximity sensor last reported a distance of zero or less.
	 * onWindowFocusChanged uses it for its device-name exception.
	 */
	private boolean mSensorSenced = false;

	public boolean isSensorSenced() {
		trace("isSensorSenced()");
		return mSensorSenced;
	}

	/**
	 * Looks MainActivity up in CoreApplication's list of live activities, so the result is null
	 * once MainActivity is gone; onCreate finishes at once in that case.
	 */
	public MainActivity getMainActivity() {
		trace("getMainActivity()");
		return getApplicationContext().getExistActivity(MainActivity.class);
	}

	/**
	 * Puts the activity in transfer mode and opens TransMainActivity with request code 10. It
	 * passes MainActivity's registration text and image and the transfer category; the chosen
	 * number comes back through onActivityResult.
	 */
	public void startTransActivity(int mode) {
		setTransferMode(true);
		Intent intent = new Intent(this, TransMainActivity.class);
		intent.putExtra("STATETEXT", getMainActivity().getRegStateTelText());
		intent.putExtra("STATEIMAGE", getMainActivity().getRegStateImageID());
		intent.putExtra("TRANSCATEGORY", mode);
		getMainActivity();
		startActivityForResult(intent, 10);
	}

	/**
	 * Handles only an OK result for request code 10. A non-empty TRANSTELNUM hands the number to
	 * the current Screen for transfer. An empty one releases the wake lock, quits the transfer and
	 * leaves transfer mode. Nothing happens when no screen is current.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == RESULT_OK && requestCode == 10) {
			String number = intent.getStringExtra("TRANSTELNUM");
			if (mCurrentScreen != null) {
				Screen sc = (Screen) mCurrentScreen;
				if (number.length() > 0) {
					sc.tranferWithNumber(number);
				} else {
					getMainActivity().deactiveWakeLock();
					sc.tranferQuit();
					setTransferMode(false);
				}
			}
		}
	}

	/**
	 * Launches a CallActivity for an outgoing call. The media type travels as its int value under
	 * the enum's class name, and getInitMediaType decodes it with valueOf. baseNumber goes both
	 * into the static basePhoneNumber and into an extra. Because onCreate treats a missing
	 * base-number extra as an incoming call, a null baseNumber makes the new activity see itself
	 * as incoming. Launch failures are only printed.
	 */
	static void connect(Context context, CallConstants.MediaType mediaType, String number, String baseNumber) {
		Configurations.trace("CallActivity", "connect >>mediaType=" + mediaType + ", number=" + number + ", baseNumber=" + baseNumber);
		try {
			Intent intent = new Intent(context, CallActivity.class);
			if (intent != null) {
				basePhoneNumber = baseNumber;
				intent.putExtra(NUMBER, number);
				intent.putExtra(CallConstants.MediaType.class.getName(), mediaType.toValue());
				intent.putExtra(BASEPHONENUMBER, baseNumber);
				context.startActivity(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Configurations.trace("CallActivity", "connect <<");
	}

	/**
	 * Returns false when MainActivity no longer exists.
	 */
	private boolean isLocaleChanged() {
		return getMainActivity() != null && getMainActivity().isLocaleChanged();
	}

	/**
	 * Registers itself in CoreApplication's activity list, then requires a live MainActivity. It
	 * builds the CallController, registers as its listener and calls the controller's onCreate; a
	 * failing result is thrown and caught at the bottom, which ends the activity with
	 * PROGRAM_ERROR. It then shows the outgoing layout with the buttons for the initial media
	 * type. No call is placed here: that waits until the controller reports IDLE to
	 * onChangeCallControllerState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		this.trace("onCreate() >>");
		super.onCreate(savedInstanceState);
		getApplicationContext().addExistActivity(this);

		if (getMainActivity() == null) {
			trace("onCreate mMainActivity = null");
			trace("onCreate Finish after onCreate mMainActivity = null");
			finish();
			trace("onCreate() <<");
			return;
		}

		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // Keeps screen on when idle.
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON // Turn screen on.
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED); // Shows when locked. otherwise it doesn't show, just
																				// turns the screen on.

		getApplicationContext().setCallScreenCreating(false);

		mSettingInfo = new SettingInfo(CallActivity.this);

		try {
			// Music Service Pause
			Intent mIntent = new Intent("com.android.music.musicservicecommand");
			mIntent.putExtra("command", "pause");
			CallActivity.this.sendBroadcast(mIntent);

			final Intent intent = getIntent();
			// Outgoing launches through connect carry a base-number extra, so its absence marks
			// the call as incoming. changeScreen also forces this true on INCOMING, and setupCall
			// uses it to pick which number to look up.
			mIncoming = (intent.getStringExtra(BASEPHONENUMBER) == null);

			// call controller

			mCallController = new CallController(this, getString(R.string.call_activity_name));
			mCallInfo = new CallInfo(this, getString(R.string.app_name));

			mCallController.addCallListener(this);
			mCallController.notifyAppInForeground(true);

			CallConstants.Result result = mCallController.onCreate();
			if (result != CallConstants.Result.SUCCESSFUL) {
				trace("CallController onCreate Failed result = " + result);
				throw new RuntimeException("CallController onCreate Failed ");
			}
			conversion_complete_dialog = new AlertDialog.Builder(this).setCancelable(false)
					.setMessage(R.string.conversation_msg_transfer)
					.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							transferCompleteDialogShown = false;

							setTransferProcess(false);
							if (mCallController.getCallState() == CallConstants.CallState.IDLE) {
								transfering = false;
								transferNG = false;
								trace("Finish after transferNG mTransferProcess CallConstants.CallState.IDLE");
								finish();
							}
						}
					}).create();

			// finishCallActivity and the IDLE handler write history only while this date is zero
			// or more, and finishCallActivity sets it to -1 after writing.
			mCallInfo.setStartConnectDate(System.currentTimeMillis()); // calldate

			this.setContentView(R.layout.outgoing);

			// A null intent yields OTHER_MEDIA and ends the activity here. A null type, from an
			// intent without a component, is not caught here and gets the audio layout below.
			mediaType = getInitMediaType();
			if (mediaType == CallConstants.MediaType.OTHER_MEDIA) {
				showErrorToast(CallConstants.Result.INVALID_STATE);
				trace("Finish after mediaType == CallConstants.MediaType.OTHER_MEDIA");
				finish();
				return;
			}

			TextView tvStatus = (TextView) findViewById(R.id.text_status);
			tvStatus.setText(getString(R.string.talk_status_outgoing));

			TextView mediaStatus = (TextView) findViewById(R.id.text_call_media_type);

			/**
			 * set the latest contact info
			 */
			applyImageFromCallInfo();
			applyOrganizationFromCallInfo();

			// The stub inflates one of the two button layouts; which one is inflated decides which
			// of the buttons looked up below findViewById can return.
			ViewStub importPanel = (ViewStub) findViewById(R.id.stub_property_buttons);
			if (mediaType == CallConstants.MediaType.VIDEO_AUDIO) {
				importPanel.setLayoutResource(R.layout.video_property_buttons);
				mediaStatus.setText(R.string.conversation_incoming_video);
			} else {
				importPanel.setLayoutResource(R.layout.audio_property_buttons);
				mediaStatus.setText(R.string.conversation_incoming_audio);
			}
			importPanel.setVisibility(View.VISIBLE);
			/** パネルグループ */
			LinearLayout layout = (LinearLayout) findViewById(R.id.layout_chronometer);
			layout.setVisibility(View.INVISIBLE);

			/** プロパティボタン */
			final LinearLayout propertyButtons = (LinearLayout) findViewById(R.id.property_buttons);
			// Every image button in the property row starts disabled. Only the camera-switch and
			// video-mute buttons for video, or the speaker switch for audio, are wired and enabled
			// now, and each only if the inflated layout contains it.
			if (propertyButtons != null) {
				for (int i = 0; i < propertyButtons.getChildCount(); ++i) {
					final View childView = propertyButtons.getChildAt(i);
					if (childView instanceof ImageButton) {
						childView.setEnabled(false);
					}
				}

				if (mediaType == CallConstants.MediaType.VIDEO_AUDIO) {
					final ImageButton changeCameraButton = (ImageButton) findViewById(R.id.button_change_camera);
					if (changeCameraButton != null) {
						changeCameraButton.setOnClickListener(changeCameraListener);
						changeCameraButton.setEnabled(true);
					}
					final ImageButton cameraMuteButton = (ImageButton) findViewById(R.id.button_video_mute);
					if (cameraMuteButton != null) {
						cameraMuteButton.setOnClickListener(videoMuteListener);
						cameraMuteButton.setEnabled(true);
					}
				} else {
					final ImageButton changeSpeakerButton = (ImageButton) findViewById(R.id.button_change_speaker);
					if (changeSpeakerButton != null) {
						changeSpeakerButton.setOnClickListener(changeSpekaerListener);
						changeSpeakerButton.setEnabled(true);
					}
				}
			}

			/** 切断ボタン */
			final ImageButton button = (ImageButton) CallActivity.this.findViewById(R.id.button_disconnect);
			// Starts disabled. Its listener ends the activity through finishCallActivity with the
			// initial number and media type.
			button.setEnabled(false);
			button.setOnClickListener(finishActivityListener);

		} catch (Exception e) {
			// Any failure during setup, including the controller's failed onCreate, ends the call
			// with PROGRAM_ERROR.
			e.printStackTrace();
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getInitNumber(), getInitMediaType());
		}

		this.trace("onCreate() <<");
	}

	/**
	 * Closes a showing transfer-complete dialog the same way its OK button does and returns true.
	 * It returns false and does nothing when no dialog is shown.
	 */
	public boolean endTransferProcess() {

		if (transferCompleteDialogShown) {
			transferCompleteDialogShown = false;
			conversion_complete_dialog.dismiss();
			setTransferProcess(false);
			if (mCallController.getCallState() == CallConstants.CallState.IDLE) {
				transfering = false;
				transferNG = false;
				trace("Finish after transferNG mTransferProcess CallConstants.CallState.IDLE");
				finish();
			}

			return true;

		}

		return false;
	}

	/**
	 * Marks the activity as running in CoreApplication and tells the controller the app is in the
	 * foreground before the controller's own onStart. onStop clears the foreground flag only when
	 * no running activity remains.
	 */
	@Override
	public void onStart() {
		this.trace("onStart() >>");
		super.onStart();
		getApplicationContext().addRunningActivity(this);

		mCallController.notifyAppInForeground(true);

		try {

			mCallController.onStart();

		} catch (Exception e) {
			e.printStackTrace();
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getInitNumber(), getInitMediaType());
		}

		this.trace("onStart() <<");
	}

	/**
	 * Registers again the proximity listener removed in onPause, but only if setupSensor has
	 * already created the sensor manager for an audio call. The resumed listener uses normal
	 * delay, whereas setupSensor registers with the fastest delay.
	 */
	@Override
	public void onResume() {
		this.trace("onResume() >>");
		super.onResume();
		getApplicationContext().addVisibleActivity(this);
		getApplicationContext().setCallScreenCreating(false);
		try {

			mCallController.onResume();

			// Proximity Sensor
			if (mSensorManager != null) {

				boolean result = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
				trace("mSensorManager.registerListener = " + result);

			}
		} catch (Exception e) {
			e.printStackTrace();
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCurrentNumber(), getCurrentMediaType());
		}

		this.trace("onResume() <<");

	}

	/**
	 * Unregisters the proximity listener so it does not fire while the activity is hidden;
	 * onResume registers it again.
	 */
	@Override
	public void onPause() {
		this.trace("onPause() >>");
		getApplicationContext().removeVisibleActivity(this);
		try {
			mCallController.onPause();
			// Proximity Sensor
			if (null != mSensorManager) {
				mSensorManager.unregisterListener(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCurrentNumber(), getCurrentMediaType());
		}

		super.onPause();
		this.trace("onPause() <<");
	}

	/**
	 * Removes itself from the running list first, so the emptiness check sees only other
	 * activities: with MainActivity still started, the controller stays in foreground mode. The
	 * decoder restart and the locale save run before the controller's onStop.
	 */
	@Override
	public void onStop() {
		this.trace("onStop() >>");
		getApplicationContext().removeRunningActivity(this);

		if (getApplicationContext().getRunningActivities().isEmpty()) {
			mCallController.notifyAppInForeground(false);
		}

		try {
			mCallController.restartDecoder();
			if (getMainActivity() != null) {
				getMainActivity().saveLocale();
			}
			mCallController.onStop();
		} catch (Exception e) {
			e.printStackTrace();
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCurrentNumber(), getCurrentMediaType());
		}

		getApplicationContext().debugLogToFile();

		super.onStop();
		this.trace("onStop() <<");
	}

	/**
	 * Takes or releases MainActivity's wake lock as window focus changes. On devices whose name
	 * starts with the prefix below, nothing is done while the proximity sensor reports something
	 * near. Otherwise losing focus releases the lock. Regaining focus takes it only on a non-video
	 * screen while no transfer screen, DTMF pad or dialling video call is showing.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		this.trace("onWindowFocusChanged() >> hasFocus=" + hasFocus);

		super.onWindowFocusChanged(hasFocus);

		trace("onWindowFocusChanged() mSensorSenced=" + mSensorSenced);

		// workaround for Samsung Galaxy S series
		if (mSensorSenced && getApplicationContext().getDeviceName().startsWith("SAMSUNG_SM-G")) {
			trace("onWindowFocusChanged() Skip Samsung Galaxy S Series");
			trace("onWindowFocusChanged() <<");
			return;
		}

		if (!hasFocus) {
			getMainActivity().deactiveWakeLock();
		} else if ((mCurrentScreen == null || mCurrentScreen.getClass() != VideoCallScreen.class) && !isTransferScreenShown
				&& !isVideoOutgoing() && !isDtmfPadShown) {
			getMainActivity().activeWakeLock();

		}

		this.trace("onWindowFocusChanged() <<");
	}

	/**
	 * Tears the call down only when this activity was not left in order to send a number and
	 * MainActivity is still alive. It detaches from the controller, leaves transfer mode and the
	 * current screen, stops the sensor and turns the push setting off. In the finally block, media
	 * and the controller are destroyed only if CoreApplication reports no other calls, and the
	 * media-initiated flag is reset so the next call initializes media again. Afterwards it
	 * refreshes MainActivity's history, may call notifyToStopSupree, runs checkLicenseTimer and
	 * may quit the app.
	 */
	@Override
	public void onDestroy() {
		this.trace("onDestroy() >>");
		super.onDestroy();
		getApplicationContext().removeExistActivity(this);
		if (!isStartMainActivityToSendNumber && getMainActivity() != null) {

			try {

				if (null != mCallController) {
					mCallController.removeCallListener(this);
				}
				if (isTransferMode()) {
					setTransferMode(false);

				}
				if (null != mTransMainActivity) {
					trace("onDestroy TransMainActivity > Finish after onDestroy isTransferMode");
					mTransMainActivity.finish();
				}
				if (null != mCurrentScreen) {
					mCurrentScreen.onLeave();
				}
				mCurrentScreen = null;

				// Sensor
				if (null != mSensorManager) {
					mSensorManager.unregisterListener(this);
				}
				// When call ends MobileSoftPhone, set PushSetting off.
				mSettingInfo.putBoolean("KEY_PUSH", false);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != mCallController) {
					// Another CallActivity may still hold a call that shares the app-wide media,
					// so the cleanup waits until none remain.
					boolean hasCall = getApplicationContext().hasCalls();
					this.trace("onDestroy hasCalls " + hasCall);
					if (!hasCall) {
						this.trace("onDestroy clean up media");
						getApplicationContext().setCallMediaInitiated(false);
						mCallController.cleanupMedia();

						mCallController.onDestroy();
					}
				}
			}

			MainActivity mainActivity = getMainActivity();
			mainActivity.changeHistoryIn();

			boolean usePushSetting = mainActivity.getCallController().getPushNotifyOnOff();
			ControllerState state = mainActivity.getCallController().getCallControllerState();
			trace("onStart check condition to notifyToStartSupree()");
			trace("onStart usePushSetting=" + usePushSetting);
			trace("onStart state=" + state);

			// notifyToStopSupree runs only when push notification is on and MainActivity's
			// controller is IDLE or STARTING; other controller states skip it.
			if (usePushSetting && (state == ControllerState.IDLE || state == ControllerState.STARTING)) {
				trace("onDestroy need to stop supree");
				getApplicationContext().notifyToStopSupree(mainActivity.getCallController());
			} else {
				trace("onDestroy not need to stop supree.");
			}

			getMainActivity().checkLicenseTimer();

			// A call launched while the app was stopped ends the whole app: the flag is cleared,
			// and the first live MainActivity found quits the app and its service.
			if (getApplicationContext().isStartCallWhenAppStopped()) {
				getApplicationContext().setStartCallWhenAppStopped(false);
				List<Activity> existActivities = getApplicationContext().getExistActivities();
				if (!existActivities.isEmpty()) {
					this.trace("onDestroy MainActivity after call");
					// 存在するアクティビティからMainActivityのインスタンス取得
					for (Activity activity : existActivities) {
						if (activity instanceof MainActivity) {
							trace("onDestroy MainActivity > Finish after isStartCallWhenAppStopped");
							((MainActivity) activity).quitAppAndService();
							break;
						}
					}
				}
			}

			getApplicationContext().debugLogToFile();

			this.trace("onDestroy() <<");
		} else {
			this.trace("onDestroy(): isStartMainActivityToSendNumber || getMainActivity() == null");

			this.trace("onDestroy() <<");
		}

	}

	/**
	 * Removes the activity from both CoreApplication lists at once, so the counts of running and
	 * existing activities drop before onStop and onDestroy run; those repeat the removals.
	 */
	@Override
	public void finish() {
		this.trace("finish() >>");
		super.finish();
		getApplicationContext().removeRunningActivity(this);// startアクティビティ
		getApplicationContext().removeExistActivity(this);// createアクティビティ
		this.trace("finish() <<");

	}

	/**
	 * Narrows the return type so every call site can use CoreApplication's registries and flags;
	 * the cast assumes the application class is CoreApplication.
	 */
	@Override
	public CoreApplication getApplicationContext() {
		return (CoreApplication) super.getApplicationContext();
	}

	/**
	 * Passes the new orientation to the current Screen. A video screen rebuilds its surface. An
	 * audio screen moves the DTMF dial frame, keeping only the left and right margins in landscape
	 * and all four stored margins in portrait.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		trace("onConfigurationChanged() >>");

		try {
			super.onConfigurationChanged(newConfig);
			if (mCurrentScreen != null) {
				Screen sc = (Screen) mCurrentScreen;
				sc.tranferOnConfigurationChanged(newConfig.orientation);
				if (mCurrentScreen.getClass() == VideoCallScreen.class) {
					((VideoCallScreen) mCurrentScreen).changeSurface(true);
				}

				if (mCurrentScreen.getClass() == AudioCallScreen.class) {
					AudioCallScreen screen = (AudioCallScreen) mCurrentScreen;
					FrameLayout flayout = (FrameLayout) this.findViewById(R.id.layout_dial);
					RelativeLayout.LayoutParams laypara = (RelativeLayout.LayoutParams) flayout.getLayoutParams();
					if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
						laypara.setMargins(screen.nDTMFMarginLeft, 0, screen.nDTMFMarginRight, 0);
					else
						laypara.setMargins(screen.nDTMFMarginLeft, screen.nDTMFMarginTop, screen.nDTMFMarginRight, screen.nDTMFMarginBottom);

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCurrentNumber(), getCurrentMediaType());
		}
		trace("onConfigurationChanged() <<");
	}

	/**
	 * Reacts to the controller's own state; unsuccessful reasons are left to MainActivity. IDLE
	 * means the controller is ready. The number and media type come from the launch intent when no
	 * call exists yet (outgoing), or from the controller when one does (incoming). Media is
	 * initialized once per app and contact data is loaded, and then an outgoing call is dialled or
	 * the existing call state is replayed. INIT ends the call if there is no network, STARTING
	 * waits, and any other state ends the call.
	 */
	@Override
	public void onChangeCallControllerState(ControllerState state, Result reason) {
		this.trace("onChangeCallControllerState() >> :" + state + " " + reason);

		try {
			if (reason != Result.SUCCESSFUL) {
				// エラーは MainActivity側で処理されるのでここではスキップ
				this.trace("onChangeCallControllerState() : Skip the error, let handle in MainActivity's callback");
				trace("onChangeCallControllerState <<");
				return;
			} else {
				switch (state) {
					case IDLE: {
						String number = null;
						CallConstants.CallState callState = mCallController.getCallState();
						trace("onChangeCallControllerState callState = " + callState);

						// No call exists yet, so this activity must place one. getInitNumber
						// returns null for an unusable number, and an empty string when the in-app
						// launch had no number extra. In the empty case the previous remote
						// party's contact is loaded, and the call closes through
						// finishCallActivity as an incoming call without dialling.
						if (callState == CallConstants.CallState.IDLE) {
							// 発信
							number = getInitNumber();
							trace("onChangeCallControllerState CallState.IDLE - number=" + number);

							// A pending locale change ends the activity before any call is placed,
							// and clears the stored locale first.
							if (isLocaleChanged()) {
								getMainActivity().clearLocale();
								trace("onChangeCallControllerState Finish after isLocaleChanged()");
								finishCallActivity(getInitNumber(), getInitMediaType());
								trace("onChangeCallControllerState <<");
								return;
							}

							if (number == null) { // 未発信
								Configurations.errorTrace(Tag, "getInitNumber failed");
								showErrorToast(CallConstants.Result.INVALID_TELEPHONE_NUMBER);
								trace("onChangeCallControllerState Finish after onChangeCallControllerState IDLE number == null");
								finish();
								trace("onChangeCallControllerState <<");
								return;
							} else if (number.isEmpty()) { // onetime着信
								String phoneNumber = mCallController.getLastRemoteTelephoneNumber();
								trace("onChangeCallControllerState lastNumber=" + phoneNumber);
								CallConstants.MediaType lastMediaType = mCallController.getLastMediaType();
								trace("onChangeCallControllerState lastMediaType=" + lastMediaType);
								String conversionedNumber = mCallInfo.conversionNumber(phoneNumber);
								trace("onChangeCallControllerState conversionedNumber=" + conversionedNumber);
								boolean isInternal = checkInternal(conversionedNumber);
								trace("onChangeCallControllerState isInternal=" + isInternal);
								Result res = mCallInfo.loadContactInfo(this, conversionedNumber, getMainActivity()
										.getSettingExternalNumMinLength(), isInternal);
								trace("onChangeCallControllerState loadContactInfo " + res);

								trace("onChangeCallControllerState Finish after number.isEmpty()");
								finishCallActivity(phoneNumber, lastMediaType);
								trace("onChangeCallControllerState <<");
								return;
							}
						} else {
							// 着信
							number = mCallController.getRemoteTelephoneNumber();
							trace("onChangeCallControllerState not CallState.IDLE - number=" + number);

						}

						CallConstants.MediaType mediaType = null;
						if (callState == CallConstants.CallState.IDLE) {
							// 発信
							mediaType = getInitMediaType();
							trace("onChangeCallControllerState CallState.IDLE - mediaType=" + mediaType);
						} else {
							// 着信
							mediaType = mCallController.getCallMediaType();
							trace("onChangeCallControllerState not CallState.IDLE - mediaType=" + mediaType);

						}

						// If the first lookup gives OTHER_MEDIA, the controller's current call
						// type is tried once more before the call is ended with INVALID_STATE.
						if (mediaType == CallConstants.MediaType.OTHER_MEDIA) {
							mediaType = mCallController.getCallMediaType(); // 取得できなかった場合は再取得
							if (mediaType == CallConstants.MediaType.OTHER_MEDIA) {
								Configurations.errorTrace(Tag, "getMediaType failed");
								trace("onChangeCallControllerState Finish after CallConstants.MediaType.OTHER_MEDIA");
								startFinishingActivity(CallConstants.Result.INVALID_STATE, getCurrentNumber(), getCurrentMediaType());
							}
						}

						// Media is initialized only once per app. CoreApplication's flag is set
						// after success and cleared in onDestroy when no calls remain, so a second
						// CallActivity for an existing call reuses the media. A failed or throwing
						// initialization ends the call and stops the IDLE handling.
						boolean isMediaInitiated = getApplicationContext().isCallMediaInitiated();
						trace("onChangeCallControllerState isMediaInitiated " + isMediaInitiated);
						if (!isMediaInitiated) {
							try {
								CallConstants.Result res = mCallController.initializeMedia(mediaType);
								if (res != CallConstants.Result.SUCCESSFUL) {
									trace("onChangeCallControllerState Finish after initializeMedia failed");
									startFinishingActivity(res, getInitNumber(), getInitMediaType());
									break;
								}
								getApplicationContext().setCallMediaInitiated(true);
							} catch (RuntimeException e) {
								e.printStackTrace();
								startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getInitNumber(), getInitMediaType());
								break;
							}
						}

						CallConstants.Result setupResult = setupCall(mediaType, number);
						if (setupResult != CallConstants.Result.SUCCESSFUL) {
							trace("onChangeCallControllerState Finish after setupCall failed");
							startFinishingActivity(setupResult, getInitNumber(), getInitMediaType());
							break;
						}
						// For an audio call the video device is also prepared, by calling
						// setupCall with VIDEO_AUDIO and a null number, which skips the contact
						// lookup.
						if (mediaType == CallConstants.MediaType.AUDIO) {
							setupResult = setupCall(CallConstants.MediaType.VIDEO_AUDIO, null);
							if (setupResult != CallConstants.Result.SUCCESSFUL) {
								trace("onChangeCallControllerState Finish after MediaType.AUDIO setupCall failed");
								startFinishingActivity(setupResult, getInitNumber(), getInitMediaType());
								break;
							}
						}
						// Only an outgoing call is dialled here, and a number that cannot be
						// displayed ends the activity at once. A failed invite shows a toast and
						// closes through finishCallActivity: CANCELLED_SIM_CALL_IN_USE shows its
						// own message, and any other failure shows the unsupported-number one.
						if (callState == CallConstants.CallState.IDLE) {
							if (!CallInfo.isNumberDisplayable(number)) {
								showErrorToast(CallConstants.Result.INVALID_TELEPHONE_NUMBER);
								trace("onChangeCallControllerState Finish after !CallInfo.isNumberDisplayable(number)");
								finish();
								break;
							}
							Result rel = invite(number, mediaType);

							if (rel != CallConstants.Result.SUCCESSFUL) {
								// 発信失敗
								trace("onChangeCallControllerState invite reslut = " + rel);
								if (number.isEmpty()) {
									trace("onChangeCallControllerState This call was one-ring call");
									showErrorToast(LivyTalkResult.INCOMING_ERROR);
									trace("onChangeCallControllerState Finish after invite - number.isEmpty()");
									// 直前着信の履歴データを書き込み
									String remoteNumber1 = mCallController.getLastRemoteTelephoneNumber();
									CallConstants.MediaType lastMediaType1 = mCallController.getLastMediaType();
									finishCallActivity(remoteNumber1, lastMediaType1);
								} else {
									trace("onChangeCallControllerState connect LOCAL failed");
									if (rel == CallConstants.Result.CANCELLED_SIM_CALL_IN_USE) {
										showErrorToast(rel);
									} else {
										showErrorToast(LivyTalkResult.OUTGOING_ERROR_UNSUPPORTED_NUMBER);
									}
									trace("onChangeCallControllerState Finish after invite - not number.isEmpty()");
									finishCallActivity(number, mediaType);
								}
							}
							break;
						}
						// The existing incoming call is fed into onChangeCallState as if its
						// current state had just arrived, so the matching screen is built.
						onChangeCallState(callState, Result.SUCCESSFUL);
						break;
					}
					case INIT: {
						// ネットワークが利用できない場合、ここでエラー表示しすぐ終了する
						if (!mCallController.isNetworkAvailable()) {// ネットワークが利用できないとき
							showErrorToast(LivyTalkResult.NETWORK_DOWN);
							trace("onChangeCallControllerState Finish after NETWORK_DOWN");
							finishCallActivity(getInitNumber(), getInitMediaType());
						}
						break;
					}
					case STARTING: {
						break;
					}
					// Any other controller state ends the activity. Unsuccessful reasons returned
					// at the top, so the reason is SUCCESSFUL here. The first such state ends
					// quietly and clears isFirstTimeGetState; later ones show the extension-number
					// error first.
					default: {
						// 初回は拡張番号エラーを表示しない
						if (reason == Result.SUCCESSFUL) {
							if (!isFirstTimeGetState) {
								showErrorToast(LivyTalkResult.EXTENSION_NUMBER_ERROR);
							} else {
								isFirstTimeGetState = false;
							}
						} else {
							showErrorToast(reason);
						}
						trace("onChangeCallControllerState Finish after FAILED or other errors");
						finishCallActivity(getInitNumber(), getInitMediaType());
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			trace("onChangeCallControllerState Finish after Exception");
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCurrentNumber(), getCurrentMediaType());
		}
		trace("onChangeCallControllerState <<");
	}

	/**
	 * Main per-state handler. It records the state, sets the wake lock and runs the state's own
	 * work in the switch, then calls changeScreen so the screen follows the state. IDLE, a busy
	 * video DISCONNECTED and unknown states return from inside the switch and skip changeScreen.
	 */
	@Override
	public void onChangeCallState(CallConstants.CallState state, Result reason) {
		this.trace("onChangeCallState() >>  ( state : " + state + " reason : " + reason + " )");
		// Monotonic time taken on entry; CONNECTED stores it as the talk start, but only the first
		// time.
		long mCurrentTimeMillis = SystemClock.elapsedRealtime();

		this.mState = state;

		// Snapshots of the audio screen's DTMF pad and digits and of the video screen's mute
		// state. Only CONNECTED fills them, before its screen is replaced, and they are applied
		// again to the new screen after changeScreen.
		boolean dtmfon = false;
		String dtmfstr = "";
		boolean videomuteon = false;

		// Sensor State Save
		if (mCurrentCallState != mPreviewCallState) {
			mPreviewCallState = mCurrentCallState;
		}
		mCurrentCallState = state;

		trace("onChangeCallState mCurrentCallState=" + mCurrentCallState);
		trace("onChangeCallState mPreviewCallState=" + mPreviewCallState);

		// The wake lock is held in every active state except on a video call screen, or while the
		// transfer screen is up during a dialling video call. IDLE and TRANSFERING release it.
		if (state != CallState.IDLE && state != CallState.TRANSFERING
				&& (mCurrentScreen == null || mCurrentScreen.getClass() != VideoCallScreen.class)
				&& (!isTransferScreenShown || !isVideoOutgoing())) {
			getMainActivity().activeWakeLock();
		} else {
			getMainActivity().deactiveWakeLock();
		}

		switch (state) {
			case IDLE: {// 待ち受けまたは終了または接続ができなかった
				// Keeps the busy flag set by an earlier DISCONNECTED for this history row and
				// clears it for the next call. Busy becomes reason code 1, otherwise the code is
				// 0.
				final boolean localbusy = isBusy;
				isBusy = false;

				setTransferMode(false);

				// This branch runs only while the start date is zero or more. finishCallActivity
				// sets it to -1 after writing its own row, and then the code after this block runs
				// instead.
				if (mCallInfo != null && mCallInfo.getStartConnectDate() >= 0) {
					try {
						Result showResult = reason;
						// A network link-down is shown to the user as a Wi-Fi disconnection.
						if (reason == Result.SUPREE_NETWORK_LINKDOWN) {
							showResult = Result.WIFI_DISCONNECTED;
						}

						int reasoncode = 0;
						if (localbusy) {
							reasoncode = 1;
						}

						showErrorToast(showResult);
						// The history row uses the controller's record of the last call (connected
						// flag, direction and remote number), the media type derived from the
						// current screen, and the static base number.
						Result res = mCallInfo.insertHistoryDB(this, mCallInfo.getFinishTalkTime(), mCallController.isLastCallConnected(),
								mCallController.getLastCallConnectDirection(), mCallController.getLastRemoteTelephoneNumber(),
								getMediaType(), reasoncode, basePhoneNumber);
						if (res != Result.SUCCESSFUL) {
							showErrorToast(LivyTalkResult.HISTORY_WRITE_ERROR);
						}

						// Posts a notification only when the last call was incoming and never
						// connected. Then checkBusyCall logs the missed calls the controller
						// queued during this call.
						showMissCallNotification();

						if (mCallController.isLastCallConnected()) { // 通話成功の場合
							mCallInfo.addTotalTalkTime(this, mCallInfo.getFinishTalkTime());
						}

						checkBusyCall();

						// isAnswerd is set when an expired incoming call was auto-answered into a
						// recording file, so that recording is logged here as record type 1.
						if (mCallInfo.isAnswerd()) { // 録音が行われていた場合
							res = mCallInfo.insertRecordDB(this, 1, mCallController.getLastRemoteTelephoneNumber());
							if (res != Result.SUCCESSFUL) {
								if (res == Result.INVALID_PARAM) {
									showErrorToast(LivyTalkResult.RECORD_WRITE_ERROR);
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// コール情報をリセットする前に、callStateを保持しておく
						CallConstants.CallState callState = mCallController.getCallState();

						mCallInfo.resetCallInfo();

						if (callState == CallConstants.CallState.IDLE) { // 正常時
							Screen sc = (Screen) mCurrentScreen;
							boolean outgoing = false;
							// MainActivity returns to its top category when the call ended on the
							// outgoing screen, or when it was an outgoing (LOCAL) call ending on
							// an audio or video call screen or during a transfer.
							if (mCallController.getLastCallConnectDirection() == CallDirection.LOCAL) {
								outgoing = true;
							} else {
								outgoing = false;
							}
							if (mCurrentScreen instanceof OutgoingScreen
									|| (outgoing && (mCurrentScreen instanceof AudioCallScreen
											|| mCurrentScreen instanceof VideoCallScreen || isTransferProcess() || isTransferMode()))) {
								getMainActivity().topCategory();
							}

							// video unavailable cancel from setting
							boolean isVideoUnAvailable = mSettingInfo.getBoolean("KEY_VIDEO_UNAVAILABLE");

							if (isVideoUnAvailable) {
								getCallController().connect(mCallController.getLastRemoteTelephoneNumber(),
										CallConstants.MediaType.AUDIO);
								return;
							}

							// During a transfer with the controller idle: if transfering is false,
							// the activity finishes. It first closes the transfer screen when this
							// side did not hang up itself. If transfering is true, the
							// transfer-complete dialog is shown, and its OK button finishes later.
							if (mTransferProcess) {
								if (mCallController.getCallState() == CallConstants.CallState.IDLE) {
									if (!transfering) {

										boolean ownOnHook = sc.getOwnOnHook();
										if (!ownOnHook) {
											new ContextThemeWrapper(CallActivity.this, android.R.style.Theme_Black_NoTitleBar);
											if (isTransferMode()) {
												mTransMainActivity.finish();
											}
											setTransferProcess(false);
											// 再発信時のIdle判定
											if (mCallController.getCallState() == CallConstants.CallState.IDLE) {
												transfering = false;
												transferNG = false;
												trace("onChangeCallState Finish after mTransferProcess !transfering");
												finish();
											}
										} else {
											setTransferProcess(false);
											transfering = false;
											transferNG = false;
											trace("onChangeCallState Finish after mTransferProcess !transfering");
											finish();
										}
									} else {
										transferCompleteDialogShown = true;
										conversion_complete_dialog.show();
									}
								}
								transfering = false;
							} else {
								transfering = false;
								transferNG = false;
								trace("onChangeCallState Finish after !mTransferProcess");
								finish();
							}
						} else { // 電波外→待受復帰時
							// The controller is no longer idle, so a call is active again. Media
							// is initialized again for its type, the start date restarts, contact
							// data is loaded again and the activity stays open. A failure ends the
							// call with the original reason.
							Result result = mCallController.reinitializeMedia(mCallController.getCallMediaType());
							if (result != Result.SUCCESSFUL) {
								Configurations.errorTrace(Tag, "onChangeCallState reinitializeMedia Failed");
								startFinishingActivity(reason, mCallController.getRemoteTelephoneNumber(), mCallController.getCallMediaType());
								trace("onChangeCallState Finish after reinitializeMedia != SUCCESSFUL");
								trace("onChangeCallState <<");
								return;
							}

							mCallInfo.setStartConnectDate(System.currentTimeMillis());
							result = setupCall(mCallController.getCallMediaType(), mCallController.getRemoteTelephoneNumber());
							if (result != Result.SUCCESSFUL) {
								Configurations.errorTrace(Tag, "setUpCall Failed");
								startFinishingActivity(reason, mCallController.getRemoteTelephoneNumber(), mCallController.getCallMediaType());
								trace("onChangeCallState Finish after setupCall != SUCCESSFUL");
								trace("onChangeCallState <<");
								return;
							}
						}
					} // FINALLY
					this.trace("onChangeCallState <<");
					return;
				} // if localCallInfo

				// Reached when no history was pending. The one-shot video-unavailable flag is
				// cleared and the activity finishes, but the transfer checks below still run.
				if (mSettingInfo.getBoolean("KEY_VIDEO_UNAVAILABLE")) {
					mSettingInfo.putBoolean("KEY_VIDEO_UNAVAILABLE", false);
					trace("onChangeCallState inish after mSettingInfo.getBoolean(SettingContentProvider.KEY_VIDEO_UNAVAILABLE)");
					finish();
				}

				// transfer fail
				if (transferNG) {
					// An incoming call interrupted a transfer. If a transfer is still in progress,
					// the dialog is shown. Otherwise a history row dated from that incoming call
					// is written and the activity finishes.
					if (mTransferProcess) {
						if (mCallController.getCallState() == CallConstants.CallState.IDLE) {
							transferCompleteDialogShown = true;
							conversion_complete_dialog.show();

						}
						transfering = false;
					} else {
						mCallInfo.setStartConnectDate(tranNGIncomingDate);
						int reasoncode = 0;
						if (localbusy) {
							reasoncode = 1;
						}
						Result res = mCallInfo.insertHistoryDB(this, mCallInfo.getFinishTalkTime(),
								mCallController.isLastCallConnected(), mCallController.getLastCallConnectDirection(),
								mCallController.getLastRemoteTelephoneNumber(), getMediaType(), reasoncode, basePhoneNumber);
						if (res != Result.SUCCESSFUL) {
							showErrorToast(LivyTalkResult.HISTORY_WRITE_ERROR);
						}

						transfering = false;
						transferNG = false;
						trace("onChangeCallState Finish after transferNG !mTransferProcess");
						finish();
					}
				}

				this.trace("onChangeCallState <<");
				return;
			}
			case CONNECTED: {
				trace("onChangeCallState CONNECTED mCurrentScreen=" + mCurrentScreen);

				// Marks the call connected and clears every transfer flag. The talk start time is
				// set only if it was not set before, so a repeated CONNECTED keeps the first start
				// time.
				setTransferProcess(false);
				setTransferMode(false);
				transferNG = false;

				if (mCallInfo.getStartTalkTime() <= 0) {
					mCallInfo.setStartTalkTime(mCurrentTimeMillis);
				}
				if (mCurrentScreen instanceof VideoCallScreen) {
					VideoCallScreen screen = (VideoCallScreen) mCurrentScreen;
					videomuteon = screen.isVideoMuteOn();
				}

				if (mCurrentScreen instanceof AudioCallScreen) {
					AudioCallScreen screen = (AudioCallScreen) mCurrentScreen;
					dtmfon = screen.isDTMFPadOn();
					if (dtmfon)
						dtmfstr = screen.getDTMFString();

				}

				// Any screen other than IncomingScreen is left and replaced by one, so
				// changeScreen below builds a fresh call screen. The DTMF and mute snapshots taken
				// above carry their state across.
				if (!(mCurrentScreen instanceof IncomingScreen)) {
					trace("onChangeCallState CONNECTED mCurrentScreen is not IncomingScreen => leave");

					if (mCurrentScreen != null) {
						mCurrentScreen.onLeave();
					}
					trace("onChangeCallState CONNECTED create IncomingScreen");
					mCurrentScreen = new IncomingScreen(this);
				}

				// video available cancel when terminal not video call status
				if (getVideoRequestFlag() && reason == CallConstants.Result.SUPREE_NOT_ACCEPTABLE) {

					// A video request refused by the far end with SUPREE_NOT_ACCEPTABLE shows an
					// informational dialog whose button only closes it.
					new AlertDialog.Builder(CallActivity.this).setMessage(R.string.conversation_msg_video_call)
							.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).show();
				}

				setVideoRequestFlag(false);

				break;
			}
			// An incoming call during a transfer marks the transfer as failed and remembers when
			// it arrived, for the history row written at IDLE.
			case INCOMING: {
				if (mTransferProcess) {// transfer
					transferNG = true;
					tranNGIncomingDate = System.currentTimeMillis();
				}
				setTransferProcess(false);
				break;
			}
			// An incoming call whose ringing expired is answered by the controller into a
			// recording file whose path is made from the call's start date. isAnswerd stays true
			// only if answering succeeded, and IDLE later logs the recording.
			case INCOMING_EXPIRED: {
				try {
					mCallInfo.setAnswerd(true);
					Result res = mCallController.answer(mCallInfo.makeFilePath(mCallInfo.getStartConnectDate()));
					if (res != Result.SUCCESSFUL) {
						mCallInfo.setAnswerd(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					mCallInfo.setAnswerd(false);
					startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, mCallController.getRemoteTelephoneNumber(),
							mCallController.getCallMediaType());
				}
				break;
			}
			// Rejects the call when the reason is SUPREE_NOT_ACCEPTABLE. A hold or unhold the user
			// pressed during a GSM call is then replayed once as ONHOLD or CONNECTED through a
			// recursive call. After that, this call still goes on to changeScreen(IN3GCALL).
			case IN3GCALL: {
				// reject incoming
				if (reason == Result.SUPREE_NOT_ACCEPTABLE) {
					getCallController().disconnect();
				}
				if (mDoesUserHoldInGsmCall) {
					Configurations.errorTrace(Tag, "onChangeCallState mDoesUserHoldInGsmCall true => onChangeCallState(ONHOLD)");
					mDoesUserHoldInGsmCall = false;
					CallConstants.Result res = CallConstants.Result.SUCCESSFUL;
					onChangeCallState(CallConstants.CallState.ONHOLD, res);
				} else if (mDoesUserUnholdInGsmCall) {
					Configurations.errorTrace(Tag, "onChangeCallState mDoesUserUnholdInGsmCall true => onChangeCallState(CONNECTED)");
					mDoesUserUnholdInGsmCall = false;
					CallConstants.Result res = CallConstants.Result.SUCCESSFUL;
					onChangeCallState(CallConstants.CallState.CONNECTED, res);
				}

				break;
			}
			case ONHOLD: {
				trace("onChangeCallState ONHOLD");
				break;
			}
			case ONHELD: {
				mCurrentScreen.onChangeCallState(state, reason);
				trace("onChangeCallState ONHELD");
				break;
			}
			// During a transfer the screen is dropped first. A forbidden or busy reason gets its
			// own toast, and busy picks video or audio wording from the initial media type. Any
			// other failure gets a generic toast.
			case DISCONNECTED: {
				if (mTransferProcess) {
					changeScreen(CallState.IDLE);
				}

				if (reason == Result.SUPREE_FORBIDDEN) {
					showErrorToast(Result.SUPREE_FORBIDDEN);
				} else if (reason == Result.SUPREE_BUSY) {
					boolean videoFlag = false;
					videoFlag |= mediaType == MediaType.VIDEO_AUDIO;
					videoFlag |= mediaType == MediaType.VIDEO;
					showErrorToast(videoFlag ? LivyTalkResult.OUTGOING_ERROR_CALL_BUSY_VIDEO : LivyTalkResult.OUTGOING_ERROR_CALL_BUSY_AUDIO);
				} else if (reason != Result.SUCCESSFUL) {
					showErrorToast(LivyTalkResult.OUTGOING_ERROR_OTHERS);
				}

				// Unlike the toast above, this test uses the controller's current media type. A
				// busy video call sets isBusy and returns, so the screen does not change. Any
				// other failed disconnect also sets isBusy, which IDLE writes into history as
				// reason code 1.
				CallConstants.MediaType mediaType = mCallController.getCallMediaType();
				if (mediaType == CallConstants.MediaType.VIDEO_AUDIO && reason == CallConstants.Result.SUPREE_BUSY) {
					isBusy = true;
					trace("onChangeCallState <<");
					return;
				}
				else if ( reason != CallConstants.Result.SUCCESSFUL ) {
					isBusy = true;
				}
				break;
			}
			case OUTGOING:
			case OUTGOING_RINGING:
			case DISCONNECTING:
			case ANSWERING:
			case TRANSFERING:
			case ACCEPTING:
			case REQUESTING:
				break;
			default: {
				Configurations.errorTrace(Tag, "onChangeCallState CallState is illegal.");
				startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, mCallController.getRemoteTelephoneNumber(),
						mCallController.getCallMediaType());
				this.trace("onChangeCallState <<");
				return;
			}
		}

		// Releases the wake lock for a video call that is still dialling, overriding the decision
		// made at the top.
		if (isVideoOutgoing()) {
			getMainActivity().deactiveWakeLock();
		}

		try {
			// ビデオ通話がビジーで終わった場合は画面を切り替えない
			if (getCallController().getCallMediaType() != CallConstants.MediaType.VIDEO_AUDIO || reason != CallConstants.Result.SUPREE_BUSY) {
				// changescreen
				this.changeScreen(state);

				if (state == CallConstants.CallState.REQUESTING && getCallController().getCallMediaType() == CallConstants.MediaType.VIDEO_AUDIO) {
					getMainActivity().deactiveWakeLock();
				}

				// Reopens the DTMF pad with its digits on the new audio screen and releases the
				// wake lock. It also applies video mute again on a new video screen, using the
				// snapshots taken in CONNECTED.
				if (mCurrentScreen instanceof AudioCallScreen && dtmfon) {
					AudioCallScreen screen = (AudioCallScreen) mCurrentScreen;
					screen.showDtmfPad(dtmfstr);
					getMainActivity().deactiveWakeLock();
				}
				if (mCurrentScreen instanceof VideoCallScreen && videomuteon) {
					VideoCallScreen screen = (VideoCallScreen) mCurrentScreen;
					screen.videoMuteOn();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.trace("onChangeCallState <<");
	}

	/**
	 * 不在着信通知をステータス・バーに表示するメソッド
	 */
	public void showMissCallNotification() {
		// Posts or updates the missed-call notification for an incoming call that never connected.
		// The count is carried over from the previous static notification and incremented, and the
		// same id is reused so the old notification is replaced: with 2 already shown, the new one
		// shows 3. The title is the last segment of the package name, here MobileSoftphone. The
		// MISSED_CALLEXISTED setting records that missed calls exist.
		if (mCallController.getLastCallConnectDirection() == CallDirection.REMOTE && !mCallController.isLastCallConnected()) {
			trace("showMissCallNotification");

			notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setAction("jp.co.brarara.callcontroller.NOTIFICATION");
			intent.putExtra("jp.co.brarara.callcontroller.NOTIFICATION", true);
			PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			int count = 0;
			if (MainActivity.notification != null) {
				count = MainActivity.notification.number;
			}
			MainActivity.notification = new Notification.Builder(getApplicationContext())
					.setContentTitle(
							getPackageName().substring(getPackageName().lastIndexOf(".") + 1, getPackageName().length()))
					.setContentText(getString(R.string.notification_missed_calls)).setSmallIcon(R.drawable.ic_nortification)
					.setWhen(System.currentTimeMillis()).setAutoCancel(true).setContentIntent(pending).getNotification();
			MainActivity.notification.number = count;
			MainActivity.notification.number++;

			notificationManager.notify(R.string.app_name, MainActivity.notification);

			/**
			 * Missed Callが存在するかKeepする
			 */
			mSettingInfo.putBoolean("MISSED_CALLEXISTED", true);

		}
	}

	/**
	 * Mediatypeを返すメソッド
	 * 
	 * @return
	 */
	private MediaType getMediaType() {
		// The current screen decides: an audio screen gives AUDIO, a video screen gives
		// VIDEO_AUDIO, and any other screen, or none, falls back to the controller's last call
		// type.
		CallConstants.MediaType mediaType;
		if (mCurrentScreen instanceof AudioCallScreen) {

			mediaType = CallConstants.MediaType.AUDIO;
		} else if (mCurrentScreen instanceof VideoCallScreen)
			mediaType = CallConstants.MediaType.VIDEO_AUDIO;
		else
			mediaType = mCallController.getLastMediaType();

		return mediaType;
	}

	/**
	 * True only while a call whose initial type is VIDEO_AUDIO is in OUTGOING or OUTGOING_RINGING;
	 * it keeps the wake lock off while video is dialling.
	 */
	private boolean isVideoOutgoing() {
		return mState != null && mediaType == CallConstants.MediaType.VIDEO_AUDIO
				&& (mState == CallConstants.CallState.OUTGOING || mState == CallConstants.CallState.OUTGOING_RINGING);
	}

	/**
	 * コール状態に応じて共通基底画面を切り替えるメソッド
	 */
	private void changeScreen(CallConstants.CallState state) {
		// Each branch that creates a screen first calls onLeave on the old one, so only one screen
		// drives the views. The hold, held, GSM-call, accepting and requesting states are passed
		// to the existing screen instead. Any exception or unexpected state ends the call.
		this.trace("changeScreen >> (CallState = " + state + ")");
		trace("changeScreen mCurrentScreen=" + mCurrentScreen);
		try {
			switch (state) {
				case IDLE: {
					if (mCurrentScreen != null) {
						mCurrentScreen.onLeave();
					}
					mCurrentScreen = null;
					break;
				}
				case OUTGOING: {
					if (!(mCurrentScreen instanceof OutgoingScreen)) {
						if (mCurrentScreen != null) {
							mCurrentScreen.onLeave();
						}
						// A fresh outgoing screen restarts the start date used for history.
						mCallInfo.setStartConnectDate(System.currentTimeMillis());
						mCurrentScreen = new OutgoingScreen(this);
					}
					break;
				}
				case INCOMING:
				case INCOMING_EXPIRED: {
					if (!(mCurrentScreen instanceof IncomingScreen)) {
						if (mCurrentScreen != null) {
							mCurrentScreen.onLeave();
						}

						if (null != conversion_complete_dialog) {

							conversion_complete_dialog.dismiss();
						}

						// An incoming call makes this activity incoming even if it was launched as
						// outgoing, so setupCall below looks up the remote number rather than the
						// base number. A pending transfer dialog is dismissed first.
						mIncoming = true;// transfer
						mCallInfo.setStartConnectDate(System.currentTimeMillis()); // calldate

						setupCall(mCallController.getCallMediaType(), mCallController.getRemoteTelephoneNumber());

						mCurrentScreen = new IncomingScreen(this);
					}
					break;
				}
				case ANSWERING: {
					if (!(mCurrentScreen instanceof AnsweringScreen)) {
						if (mCurrentScreen != null) {
							mCurrentScreen.onLeave();
						}
						mCurrentScreen = new AnsweringScreen(this);
					}
					break;
				}
				case ONHOLD: {
					mCurrentScreen.onHold();
					break;
				}
				case IN3GCALL: {
					mCurrentScreen.on3gCall();
					break;

				}
				case ONHELD: {
					mCurrentScreen.onHeld();
					break;

				}
				case DISCONNECTED: {

					// Reads the initial media type again and disables that layout's property
					// buttons. Only a CallScreen is told about the disconnection.
					mediaType = getInitMediaType();
					if (mediaType == CallConstants.MediaType.VIDEO_AUDIO) {
						ImageButton button = (ImageButton) findViewById(R.id.button_change_camera);
						if (button != null)
							button.setEnabled(false);
						ImageButton cameraButton = (ImageButton) findViewById(R.id.button_video_mute);
						if (cameraButton != null)
							cameraButton.setEnabled(false);
					} else {
						ImageButton button = (ImageButton) findViewById(R.id.button_change_speaker);
						if (button != null)
							button.setEnabled(false);
					}

					if (mCurrentScreen instanceof CallScreen) {
						if (mCurrentScreen != null)
							((CallScreen) mCurrentScreen).disconnected();
					}
					break;
				}
				case OUTGOING_RINGING:
				case DISCONNECTING: {
					break;
				}
				case CONNECTED: {

					// The screen type follows the controller's current media type. Audio keeps an
					// existing AudioCallScreen and only resets its hold button and status text.
					// Video always replaces the screen and releases the wake lock. Any other type
					// ends the call with SUPREE_MEDIA_TYPE_NOT_AVAILABLE.
					CallConstants.MediaType currentMediaType = getCurrentMediaType();
					trace("changeScreen Current currentMediaType=" + currentMediaType);
					switch (currentMediaType) {
						case AUDIO:
						case BASIC:
							if (!(mCurrentScreen instanceof AudioCallScreen)) {
								if (mCurrentScreen != null) {
									mCurrentScreen.onLeave();
								}
								if (videoScreenCountClicks != 0) {
									trace("changeScreen: Reset clicks from Video Screen");
									videoScreenCountClicks = 0;
								}
								mCurrentScreen = new AudioCallScreen(this);
								getMainActivity().activeWakeLock();
							} else {
								ImageButton holdButton = (ImageButton) findViewById(R.id.button_hold);
								holdButton.setEnabled(true);
								holdButton.setSelected(false);
								TextView tvStatus = (TextView) findViewById(R.id.text_status);
								tvStatus.setText(R.string.talk_status_talking);
							}
							break;
						case VIDEO_AUDIO:
							if (mCurrentScreen != null) {
								mCurrentScreen.onLeave();
							}
							getMainActivity().deactiveWakeLock();
							mCurrentScreen = new VideoCallScreen(this);
							break;
						default:
							Configurations.errorTrace(Tag, "MediaType is illegal");
							if (mCurrentScreen != null) {
								mCurrentScreen.onLeave();
							}
							mCurrentScreen = null;
							startFinishingActivity(CallConstants.Result.SUPREE_MEDIA_TYPE_NOT_AVAILABLE, getCurrentNumber(),
									getCurrentMediaType());
							break;
					}
					break;
				}
				case ACCEPTING: {
					mCurrentScreen.onAccepting();
					break;
				}
				case REQUESTING: {
					mCurrentScreen.Requesting();
					break;
				}
				default: {
					if (mCurrentScreen != null) {
						mCurrentScreen.onLeave();
					}
					mCurrentScreen = null;
					Configurations.errorTrace(Tag, "CallState is invalid.");
					startFinishingActivity(CallConstants.Result.INVALID_STATE, getCurrentNumber(), getCurrentMediaType());
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			/** スクリーン処理でエラーが発生した場合も,エラー通知して終了する */
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCurrentNumber(), getCurrentMediaType());
		}

		this.trace("changeScreen() <<");
	}

	/** ビジー中の不在着信を履歴に記録し通知するメソッド */
	private void checkBusyCall() {
		// The details of each missed call queued by the controller come back through one-element
		// String arrays used as output parameters, and the date must match yyyy/MM/dd HH:mm:ss.
		// Each call becomes an unconnected incoming audio history row, with the caller's user part
		// also used as base number. Each also gets a notification timestamped at the call time,
		// whose count grows by one. The controller's list is cleared after the loop.
		trace("checkBusyCall() >>");

		String[] strDateTime = new String[] { "" };
		String[] strUser = new String[] { "" };
		String[] strHost = new String[] { "" };
		String[] strDisplayName = new String[] { "" };

		try {

			int callcount = mCallController.getMissedCallCount();

			for (int i = 0; i < callcount; i++) {
				mCallController.getMissedCall(i, strDateTime, strUser, strHost, strDisplayName);

				SimpleDateFormat dFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				Date date = dFormat.parse(strDateTime[0]);
				boolean isInternal = checkInternal(strUser[0]);
				mCallInfo.setContactName(this, strUser[0], getMainActivity().getSettingExternalNumMinLength(), isInternal, strDisplayName[0]);
				long connectedDate = Long.valueOf(date.getTime());
				mCallInfo.setStartConnectDate(connectedDate); // calldate
				Result res = mCallInfo.insertHistoryDB(this, connectedDate, false, CallDirection.REMOTE, strUser[0], MediaType.AUDIO, 0,
						strUser[0]);
				if (res != Result.SUCCESSFUL) {
					showErrorToast(LivyTalkResult.HISTORY_WRITE_ERROR);
				}

				notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				Intent intent = new Intent(getApplicationContext(), MainActivity.class);
				intent.setAction("jp.co.brarara.callcontroller.NOTIFICATION");
				intent.putExtra("jp.co.brarara.callcontroller.NOTIFICATION", true);
				PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

				int count = 0;
				if (MainActivity.notification != null) {
					count = MainActivity.notification.number;
				}

				MainActivity.notification = new Notification.Builder(getApplicationContext())
						.setContentTitle(
								getPackageName().substring(getPackageName().lastIndexOf(".") + 1, getPackageName().length()))
						.setContentText(getString(R.string.notification_missed_calls)).setSmallIcon(R.drawable.ic_nortification)
						.setWhen(connectedDate).setAutoCancel(true).setContentIntent(pending).getNotification();
				MainActivity.notification.number = count;
				MainActivity.notification.number++;

				notificationManager.notify(R.string.app_name, MainActivity.notification);

				// Keep the flag Miss Call List Active
				mSettingInfo.putBoolean("MISSED_CALLEXISTED", true);

			}

			// Clear Mistake List
			mCallController.clearMissedCall();

		} catch (Exception e) {
			e.printStackTrace();
		}

		this.trace("checkBusyCall() <<");
	}

	@Override
	public void onCompletePlayAudioFile(Result reason) {
		this.trace("onCompletePlayAudioFile() >>");
	}

	@Override
	public void onCompleteAuthentication(LicenseState state, Result reason) {
		this.trace("onCompleteAuthentication() >>");
	}

	/**
	 * Passes every error to the current screen. The six receive-video resolution codes also resize
	 * the remote video surface, for which the current screen is cast to VideoCallScreen.
	 */
	@Override
	public void onError(Result reason) {
		trace("onError >> reason=" + reason);
		if (null != mCurrentScreen) {
			mCurrentScreen.onError(reason);
		}

		// 受信映像の解像度変更への対応
		if (reason == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_HD || reason == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_VGA
				|| reason == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_CIF
				|| reason == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_HD
				|| reason == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_VGA
				|| reason == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_CIF) {
			final VideoCallScreen screen = (VideoCallScreen) mCurrentScreen;
			screen.changeRemoteSurfaceSize(reason);
		}

		trace("onError << ");
	}

	/**
	 * A cancelled, aborted or successful recording is logged as record type 0 for the current
	 * number, if a start time was recorded. The write result is mapped to a record-write,
	 * file-write or unknown-error toast. Any other result sets the start time to -1. The early
	 * returns skip the closing trace.
	 */
	@Override
	public void onCompleteRecordingAudio(Result reason) {
		this.trace("onCompleteRecordingAudio() >>");

		try {
			if (mCurrentScreen != null) {
				mCurrentScreen.onCompleteRecordingAudio(reason);
			}
			switch (reason) {
				case CANCELLED:
				case ABORTED:
				case SUCCESSFUL: {
					if (mCallInfo.getStartRecordDate() <= 0) {
						Configurations.errorTrace(Tag, "StartRecordDate is invalid value");
						return;
					}
					Result res = mCallInfo.insertRecordDB(this, 0, getCurrentNumber());
					if (res != Result.SUCCESSFUL) {
						if (res == Result.INVALID_PARAM) {
							showErrorToast(LivyTalkResult.RECORD_WRITE_ERROR);
						} else if (res == Result.UNSUPPORTED) {
							showErrorToast(LivyTalkResult.RECORD_FILE_WRITE_ERROR);
						} else {
							showErrorToast(LivyTalkResult.RECORD_UNKNOWN);
						}
					}
					break;
				}
				default: {
					Configurations.errorTrace(Tag, "RecordingAudio Failed");
					mCallInfo.setStartRecordDate(-1);
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCurrentNumber(), getCurrentMediaType());
		}

		this.trace("onCompleteRecordingAudio() <<");
	}

	/**
	 * Preview surface changes only go to the current screen; errors are printed and ignored.
	 */
	@Override
	public void onChangePreview(SurfaceView preview, VideoInputDevice source) {
		trace("onChangePreview() >>  (SurfaceView = " + preview + ", VideoInputDevice = " + source + ")");
		try {
			if (mCurrentScreen != null) {
				mCurrentScreen.onChangePreview(preview, source);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		trace("onChangePreview() <<");
	}

	/**
	 * Consumes the release of the Back key so the call screen cannot be left with it. Volume key
	 * presses become call volume changes on the controller. All other keys, and the Back key press
	 * itself, reach the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		boolean ret = true;
		trace("dispatchKeyEvent() >> (KeyEvent = " + event.toString() + ")");
		int num = event.getKeyCode();
		int action = event.getAction();

		if (action == KeyEvent.ACTION_UP) {
			if (num == KeyEvent.KEYCODE_BACK) {
				try {
					trace("Press Back Key");
					return ret;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (action == KeyEvent.ACTION_DOWN) {
			try {
				if (num == KeyEvent.KEYCODE_VOLUME_UP) { // volume up
					trace("Press VOLUME UP Key");
					mCallController.changeAudioVolume(CallConstants.AudioVolume.VOLUME_RAISE);
					return ret;
				} else if (num == KeyEvent.KEYCODE_VOLUME_DOWN) { // volume down
					trace("Press VOLUME DOWN Key");
					mCallController.changeAudioVolume(CallConstants.AudioVolume.VOLUME_LOWER);
					return ret;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		trace("dispatchKeyEvent() <<");
		return super.dispatchKeyEvent(event);

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		this.trace("onAccuracyChanged() >>");
		// センサ値の精度が変化した際に呼ばれる
		this.trace("nothing to do");
		this.trace("onAccuracyChanged() <<");
	}

	/**
	 * A reading above zero counts as far, and zero or below as near. Readings are ignored while no
	 * screen is current, and an error in the screen's handler does not stop the method.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		this.trace("onSensorChanged() >>");

		try {
			float[] values = event.values;
			trace("onSensorChanged() mSensorSenced before=" + mSensorSenced);
			trace("onSensorChanged() values[0]=" + values[0]);

			if (mCurrentScreen != null) {
				if (values[0] > 0.0) { // 離
					trace("onSensorChanged() release");
					mSensorSenced = false;
				} else { // 近
					trace("onSensorChanged() facing");
					mSensorSenced = true;
				}

				try {
					mCurrentScreen.onPromixySensorChanged(mSensorSenced);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			trace("onSensorChanged() mSensorSenced after=" + mSensorSenced);
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.trace("onSensorChanged() <<");
	}

	/**
	 * デバッグ出力するメソッド
	 * 
	 * @param message
	 *            出力する文字列
	 */
	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

	/**
	 * Lets onChangeCallControllerState end the very first unexpected controller state without the
	 * extension-number toast.
	 */
	boolean isFirstTimeGetState = true;

	// 通話終了ボタン
	private final View.OnClickListener finishActivityListener = new View.OnClickListener() {

		// The disconnect button closes the activity through finishCallActivity, which may write
		// history for the initial number and media type.
		@Override
		public void onClick(View v) {
			trace("finishActivityListener >>");
			finishCallActivity(getInitNumber(), getInitMediaType());
		}
	};

	/**
	 * Toggles the audio route: the earpiece switches to the speaker, and the speaker or Bluetooth
	 * switches to the earpiece. Other devices are logged and left alone. A failed switch shows a
	 * toast; an exception ends the call.
	 */
	protected final View.OnClickListener changeSpekaerListener = new View.OnClickListener() {

		public void onClick(View v) {

			trace("changeSpeaker >>");
			try {
				ImageButton button = (ImageButton) findViewById(R.id.button_change_speaker);
				if (button == null) {
					Configurations.errorTrace(Tag, "Get ImageButton failed");
				} else {
					CallConstants.AudioOutputDevice currentDevice = getCallController().getCurrentSpeakerDevice();
					CallConstants.AudioOutputDevice willSetDevice;
					switch (currentDevice) {
						case EAR_SPEAKER:// 受話器
							willSetDevice = CallConstants.AudioOutputDevice.OUT_SPEAKER;
							break;
						case OUT_SPEAKER:// スピーカー
						case BLUETOOTH_SPEAKER://Bluetooth
							willSetDevice = CallConstants.AudioOutputDevice.EAR_SPEAKER;
							break;
						default:
							Configurations.errorTrace(Tag, "Invalid speaker device.");
							return;
					}
					CallConstants.Result result = getCallController().setSpeaker(willSetDevice);
					if (result != Result.SUCCESSFUL) {
						showErrorToast(result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCallController().getRemoteTelephoneNumber(),
						getCallController().getCallMediaType());
			}

		}
	};

	/**
	 * Swaps the front and rear cameras. It refuses with a device-not-found toast on one specific
	 * model or when fewer than two cameras exist. An unknown direction shows INVALID_PARAM.
	 */
	protected final View.OnClickListener changeCameraListener = new View.OnClickListener() {

		public void onClick(View v) {
			trace("changeCamera >>");

			if (Build.MODEL.equals("SC-02B")) {
				showErrorToast(LivyTalkResult.VIDEO_DEVICE_NOT_FOUND);
				return;
			}

			if (Camera.getNumberOfCameras() < 2) {
				showErrorToast(LivyTalkResult.VIDEO_DEVICE_NOT_FOUND);
				return;
			}

			try {

				CameraDirection currentDirection = getCallController().getCameraDirection();
				CameraDirection willSetDirection;
				switch (currentDirection) {
					case FRONT_CAMERA:
						willSetDirection = CameraDirection.REAR_CAMERA;
						break;
					case REAR_CAMERA:
						willSetDirection = CameraDirection.FRONT_CAMERA;
						break;
					default:
						showErrorToast(CallConstants.Result.INVALID_PARAM);
						Configurations.errorTrace(Tag, "Camera Direction is illegal value.");
						return;
				}
				CallConstants.Result result = getCallController().setVideoDeviceCameraByDirection(willSetDirection);
				if (result != Result.SUCCESSFUL) {
					showErrorToast(result);
				}
			} catch (Exception e) {
				e.printStackTrace();
				startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCallController().getRemoteTelephoneNumber(),
						getCallController().getCallMediaType());
			}

		}
	};

	/**
	 * Toggles the outgoing video between the camera and a still image file, and the button is
	 * selected while the image file is in use. It requires at least one camera, and an exception
	 * ends the call.
	 */
	protected final View.OnClickListener videoMuteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			trace("cameraMute >>");

			CallConstants.Result result = CallConstants.Result.PROGRAM_ERROR;

			if (Build.MODEL.equals("SC-02B")) {
				showErrorToast(LivyTalkResult.VIDEO_DEVICE_NOT_FOUND);
				return;
			}

			try {

				ImageButton button = (ImageButton) findViewById(R.id.button_video_mute);
				if (button == null) {
					Configurations.errorTrace(Tag, "Get ImageButton failed");
				} else {
					if (Camera.getNumberOfCameras() <= 0) {
						showErrorToast(LivyTalkResult.VIDEO_DEVICE_NOT_FOUND);
						return;
					}

					CallConstants.VideoInputDevice currentDevice = getCallController().getVideoDevice();
					CallConstants.VideoInputDevice willSetDevice;
					willSetDevice = ((currentDevice == CallConstants.VideoInputDevice.CAMERA) ? CallConstants.VideoInputDevice.IMAGE_FILE
							: CallConstants.VideoInputDevice.CAMERA);
					result = getCallController().setVideoInputDevice(willSetDevice);
					if (result != Result.SUCCESSFUL) {
						showErrorToast(result);
					} else {
						button.setSelected(getCallController().getVideoDevice() == CallConstants.VideoInputDevice.IMAGE_FILE);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				startFinishingActivity(CallConstants.Result.PROGRAM_ERROR, getCallController().getRemoteTelephoneNumber(),
						getCallController().getCallMediaType());
			}
		}
	};

	/**
	 * Returns OTHER_MEDIA for a null intent and null for an intent without a component. A
	 * component named VideoActivity or AudioActivity fixes VIDEO_AUDIO or AUDIO. Otherwise the int
	 * extra written by connect is decoded with valueOf, with -1 when it is missing.
	 */
	private CallConstants.MediaType getInitMediaType() {
		trace("getInitMediaType() >>");
		final Intent intent = getIntent();
		CallConstants.MediaType mediaType = null;
		if (intent == null) {
			Configurations.errorTrace(Tag, "Intent is invalid value");
			mediaType = CallConstants.MediaType.OTHER_MEDIA;
		} else {
			final ComponentName componentName = intent.getComponent();
			if (componentName == null)
				mediaType = null;
			else {
				final String className = componentName.getClassName();
				trace("getInitMediaType ClassName=" + className);

				if (VideoActivity.equals(className)) {
					mediaType = CallConstants.MediaType.VIDEO_AUDIO;
				} else if (AudioActivity.equals(className)) {
					mediaType = CallConstants.MediaType.AUDIO;
				} else {
					mediaType = CallConstants.MediaType.valueOf(intent.getIntExtra(CallConstants.MediaType.class.getName(), -1));
				}

				trace("getInitMediaType() << (mediaType = " + mediaType + ")");
			}
		}
		return mediaType;
	}

	public String getBasePhoneNumber() {
		return basePhoneNumber;
	}

	/**
	 * Gives the number to dial. From the external entry points only VIEW, CALL and CALL_PRIVILEGED
	 * intents are accepted, and their number also becomes basePhoneNumber; other actions or an
	 * empty number give null. From inside the app the NUMBER extra is used, and a missing extra
	 * becomes an empty string, which callers treat as a one-time incoming case. A number longer
	 * than the controller's maximum gives null: with a maximum of 20, a 21-digit number fails.
	 */
	public String getInitNumber() {
		trace("getInitNumber() >>");
		final Intent intent = getIntent();
		String number = null;
		if (intent == null) {
			Configurations.errorTrace(Tag, "Intent is null");
			trace("getInitNumber() << (number = null)");
		} else {
			final ComponentName componentName = intent.getComponent();
			if (componentName == null) {
				trace("getInitNumber() << (number = null)");
			} else {
				final String className = componentName.getClassName();
				trace("getInitNumber ClassName=" + className);

				// 他のアプリケーションから発信要求があった場合
				if (VideoActivity.equals(className) || AudioActivity.equals(className)) {
					trace("getInitNumber Start call from other applications");
					final String action = intent.getAction();
					if (Intent.ACTION_VIEW.equals(action)) {
						number = PhoneNumberUtils.getNumberFromIntent(intent, this);
						trace("getInitNumber ACTION_VIEW : " + number);
					} else if (Intent.ACTION_CALL.equals(action)) {
						number = PhoneNumberUtils.getNumberFromIntent(intent, this);
						trace("getInitNumber ACTION_CALL : " + number);

					} else if ("android.intent.action.CALL_PRIVILEGED".equals(action)) {
						number = PhoneNumberUtils.getNumberFromIntent(intent, this);
						trace("getInitNumber CALL_PRIVILEGED : " + number);
					} else {
						return null;
					}

					if (number == null || number.isEmpty()) {
						// 電話番号未指定時
						return null;
					}
					basePhoneNumber = number;
				} else {
					// アプリ内からの発信
					trace("getInitNumber Outgoing call");
					number = intent.getStringExtra(NUMBER);
					trace("getInitNumber phoneNumber=" + number);
					trace("getInitNumber basePhoneNumber=" + basePhoneNumber);
					if (number == null) {
						number = "";
					}

				}
				if (number.length() > mCallController.getMaxTelephoneNumberDigits()) {
					number = null;
					trace("getInitNumber() << (number = null)");
				} else {
					trace("getInitNumber() << (number = " + number + ")");
				}
			}
		}
		return number;
	}

	/**
	 * 通話画面を終了させるメソッド
	 * 
	 * @param remoteNumber
	 * @param mediaType
	 */
	private void finishCallActivity(final String remoteNumber, final CallConstants.MediaType mediaType) {
		// Records the ended call, and the finally block then finishes the activity. History is
		// written only with a non-empty number, a media type and a start date of zero or more. The
		// direction is LOCAL when getInitNumber has a number and REMOTE when it is empty. After
		// writing, the start date becomes -1, so the IDLE handler does not log the call again. A
		// failed precondition or an exception skips the recording.
		trace("finishCallActivity() >>" + "number=" + remoteNumber + " mediaType=" + mediaType);

		try {
			if (remoteNumber != null && !remoteNumber.isEmpty() && mediaType != null) {
				if (mCallInfo != null && mCallInfo.getStartConnectDate() >= 0) {
					boolean isConnected = mCallInfo.getStartTalkTime() > 0;

					final CallDirection direction;
					String myNumber = getInitNumber();

					if (myNumber == null) {
						throw new RuntimeException();
					} else if (myNumber.isEmpty()) {
						direction = CallDirection.REMOTE;
					} else {
						direction = CallDirection.LOCAL;
					}

					showMissCallNotification();

					Result res = mCallInfo.insertHistoryDB(this, mCallInfo.getFinishTalkTime(), isConnected, direction, remoteNumber,
							mediaType, 0, basePhoneNumber);
					if (res != Result.SUCCESSFUL) {
						showErrorToast(LivyTalkResult.HISTORY_WRITE_ERROR);
					}

					if (isConnected) {
						mCallInfo.addTotalTalkTime(this, SystemClock.elapsedRealtime());
					}

					if (mCallInfo.isAnswerd()) { // 録音が行われていた場合
						res = mCallInfo.insertRecordDB(this, 1, remoteNumber);
						if (res != Result.SUCCESSFUL) {
							showErrorToast(LivyTalkResult.RECORD_WRITE_ERROR);
						}
					}

					mCallInfo.setStartConnectDate(-1);
				} else {
					throw new RuntimeException();
				}
			} else {
				throw new RuntimeException();
			}
		} catch (Exception e) {
			// 記録できない場合も画面は終了する
			return;
		} finally {
			trace("Finish after finishCallActivity");
			finish();

			this.trace("finishCallActivity() <<");
		}

	}

	/**
	 * Shows the error, then ends the call in one of two ways. With a call in progress it
	 * disconnects and leaves the closing to the IDLE callback, unless the controller has failed.
	 * With no call it closes now through finishCallActivity. If anything throws, the activity just
	 * finishes.
	 */
	public void startFinishingActivity(CallConstants.Result result, String lastNumber, CallConstants.MediaType mediaType) {
		trace("startFinishingActivity >> CallConstants.Result result=" + result + ", number=" + lastNumber + ", mediaType=" + mediaType);
		try {
			showErrorToast(result);

			// 通話中の場合は切断し、コールコントローラからの通知を受けた際に終了する
			trace("startFinishingActivity: mCallController.getCallState()=" + mCallController.getCallState());
			if (mCallController.getCallState() != CallState.IDLE) {
				trace("startFinishingActivity: CallController.disconnect(), after CallState != IDLE");
				mCallController.disconnect();
				if (mCallController.getCallControllerState() != CallConstants.ControllerState.FAILED) {
					trace("startFinishingActivity <<)");
					return;

				}
			}

			// 通話開始前のエラーなどの場合
			trace("startFinishingActivity << with Error)");
			finishCallActivity(lastNumber, mediaType);
		} catch (Exception e) {
			e.printStackTrace();
			trace("Finish after startFinishingActivity CallConstants.Result result");
			finish();
		}
	}

	/**
	 * Same flow as the CallConstants.Result overload, for this app's own result codes.
	 */
	public void startFinishingActivity(LivyTalkResult livyTalkError, String lastNumber, CallConstants.MediaType mediaType) {
		trace("startFinishingActivity >> LivyTalkResult result=" + livyTalkError + ", number=" + lastNumber + ", mediaType=" + mediaType);
		try {
			showErrorToast(livyTalkError);

			// 通話中の場合は切断し、コールコントローラからの通知を受けた際に終了する
			if (mCallController.getCallState() != CallState.IDLE) {
				trace("startFinishingActivity: CallController.disconnect(), after CallState != IDLE");
				mCallController.disconnect();
				if (mCallController.getCallControllerState() != CallConstants.ControllerState.FAILED) {
					trace("startFinishingActivity <<)");
					return;
				}
			}

			// 通話開始前のエラーなどの場合
			trace("startFinishingActivity << with Error)");
			finishCallActivity(lastNumber, mediaType);
		} catch (Exception e) {
			e.printStackTrace();
			trace("Finish after startFinishingActivity LivyTalkResult result");
			finish();
		}
	}

	/**
	 * Ended states give the controller's last remote number, and active call states give its
	 * current one. Any other state, such as ONHOLD or REQUESTING, gives the number from the launch
	 * intent.
	 */
	public String getCurrentNumber() {
		String number;
		switch (getCallController().getCallState()) {
			case IDLE:
			case DISCONNECTED:
				number = mCallController.getLastRemoteTelephoneNumber();
				trace("test getLastRemoteTelephoneNumber number = " + number);
				break;
			case OUTGOING:
			case OUTGOING_RINGING:
			case INCOMING:
			case INCOMING_EXPIRED:
			case CONNECTED:
			case DISCONNECTING:
			case ANSWERING:
			case IN3GCALL:
				number = mCallController.getRemoteTelephoneNumber();
				trace("test getRemoteTelephoneNumber number = " + number);
				break;
			default:
				number = getInitNumber();
				trace("test getInitNumber number = " + number);
				break;
		}
		return number;
	}

	/**
	 * Mirrors getCurrentNumber, except that ACCEPTING also reads the controller's current type and
	 * any other state gives OTHER_MEDIA, which changeScreen treats as an illegal type.
	 */
	public CallConstants.MediaType getCurrentMediaType() {
		CallConstants.MediaType mediaType;
		switch (getCallController().getCallState()) {
			case IDLE:
			case DISCONNECTED:
				mediaType = mCallController.getLastMediaType();
				break;
			case OUTGOING:
			case OUTGOING_RINGING:
			case INCOMING:
			case INCOMING_EXPIRED:
			case CONNECTED:
			case DISCONNECTING:
			case ANSWERING:
			case IN3GCALL:
			case ACCEPTING:
				mediaType = mCallController.getCallMediaType();
				break;
			default:
				mediaType = CallConstants.MediaType.OTHER_MEDIA;
				break;
		}
		return mediaType;
	}

	/**
	 * 通話開始を行うメソッド
	 * 
	 * @param mediaType
	 *            メディアタイプ
	 * @param number
	 *            電話番号
	 * @return 結果
	 */
	private CallConstants.Result setupCall(CallConstants.MediaType mediaType, String number) {
		// Prepares the devices and the contact data, and returns SUCCESSFUL on both paths. A video
		// call selects the default camera and falls back to the image file. setupSensor switches
		// the proximity sensor for the type. The contact lookup uses the remote number for an
		// incoming call and basePhoneNumber for an outgoing one, after conversionNumber and
		// checkInternal.
		trace("setupCall >>mediaType=" + mediaType + ", number=" + number);

		if (mediaType == CallConstants.MediaType.VIDEO_AUDIO) {
			final CallConstants.Result res = mCallController.setVideoDeviceDefaultCamera();
			if (res != Result.SUCCESSFUL) {
				trace("setupCall setVideoDeviceDefaultCamera = " + res);
				mCallController.setVideoInputDevice(CallConstants.VideoInputDevice.IMAGE_FILE);
			}
		}

		setupSensor(mediaType);

		if (TextUtils.isEmpty(number)) {
			trace("setupCall skip loadContactInfo");
			trace("setupCall <<Result.SUCCESSFUL");
			return CallConstants.Result.SUCCESSFUL;
		} else {
			String num = (mIncoming) ? number : basePhoneNumber;
			String n = mCallInfo.conversionNumber(num);
			boolean isInternal = checkInternal(n);
			trace("setupCall loadContactInfo");
			mCallInfo.loadContactInfo(this, n, getMainActivity().getSettingExternalNumMinLength(), isInternal);
			trace("setupCall <<Result.SUCCESSFUL");
			return CallConstants.Result.SUCCESSFUL;
		}
	}

	/** checkInternal（外線or内線）をするメソッド */
	private boolean checkInternal(String number) {
		// A number shorter than MainActivity's minimum external length counts as internal: with a
		// minimum of 5, 1234 is internal and 12345 is external.
		trace("checkInternal >> ");

		final int DCExternalNumMinLength = getMainActivity().getSettingExternalNumMinLength();

		final boolean isInternal;

		if (number.length() < DCExternalNumMinLength) {
			isInternal = true;
		} else {
			isInternal = false;
		}

		trace("checkInternal << return < internal=" + isInternal);
		return isInternal;
	}

	/**
	 * Audio and basic calls unlock screen rotation and, only the first time, create the sensor
	 * manager and register for the proximity sensor if the device has one. Video calls unregister
	 * and drop the manager, so a later audio setup registers again and onResume registers nothing
	 * meanwhile.
	 */
	public void setupSensor(CallConstants.MediaType mediaType) {
		this.trace("setupSensor() >>");
		switch (mediaType) {
			case AUDIO:
			case BASIC: // 音声着発信時のみ近接センサーを使用する
			{
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

				if (null == mSensorManager) {
					trace("PROXIMITY SENSOR ON");
					mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

					if (null != mSensorManager) { // NULL Check
						final List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_PROXIMITY);
						if (sensors.size() > 0) {
							mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

							final boolean result = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_FASTEST);
							trace("mSensorManager.registerListener = " + result);
						}
					}
				}
				break;
			}
			case VIDEO_AUDIO: {
				if (null != mSensorManager) {
					trace("PROXIMITY SENSOR OFF");
					mSensorManager.unregisterListener(this);
					mSensorManager = null;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * コントローラを使用して発信を行うメソッド
	 * 
	 * @param number
	 *            電話番号
	 * @return 結果
	 */
	public CallConstants.Result invite(String number, CallConstants.MediaType mediaType) {
		// Strips spaces, parentheses and hyphens before dialling: (012) 345-678 becomes 012345678.
		// The controller's result is returned unchanged.
		trace("invite() >>");
		String phoneNumber = number.replaceAll("[ \\(\\)-]", "");
		CallConstants.Result result = mCallController.connect(phoneNumber, mediaType);
		if (result != Result.SUCCESSFUL) {
			Configurations.errorTrace(Tag, "invite failed");
			trace("invite() <<  (result = " + result + ")");
		} else {
			trace("invite() <<  (result = " + result + ")");
		}
		return result;
	}

	/**
	 * Returns the text of the first item on the primary clip.
	 */
	public String getClipboardData() {

		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
		String pasteData = item.getText().toString();

		return pasteData;
	}

	void showErrorToast(LivyTalkResult result) {
		LivyTalkResult.showErrorToast(getApplicationContext(), result);
	}

	/**
	 * Unlike the LivyTalkResult overload, this passes the controller along with the code to
	 * LivyTalkResult.showErrorToast.
	 */
	void showErrorToast(CallConstants.Result errorCode) {
		LivyTalkResult.showErrorToast(getApplicationContext(), mCallController, errorCode);
	}

	/**
	 * Shows the contact name from CallInfo, or, if that is empty, the name found for the encoded
	 * number. A missing view is only traced.
	 */
	protected void applyNameFromCallInfo(final Context context, final String number) {
		try {
			String name = getCallInfo().getContactName();
			if (name == null || name.isEmpty()) {
				name = CallInfo.getNameFromNumber(context, CallInfo.encodeNumber(number));
			}

			final TextView tvName = (TextView) this.findViewById(R.id.text_name);
			if (tvName == null) {
				trace("tvName = null");
			} else {
				tvName.setText(name);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null number is treated as empty, and the number field shows what getNameFromNumber returns
	 * for the encoded number.
	 */
	protected void applyNumberFromCallInfo(final Context context, final String number) {
		try {
			/** set the latest contact number info */
			String number2 = (number == null) ? "" : number;

			number2 = CallInfo.getNameFromNumber(context, CallInfo.encodeNumber(number2));
			final TextView tvNumber = (TextView) this.findViewById(R.id.text_number);
			if (tvNumber == null) {
				trace("tvNumber = null");
			} else {
				tvNumber.setText(number2);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ビデオ通話可能かチェックする
	 * NEONチェック＆タイムトライアルチェック＆メニュー設定チェック
	 */
	public boolean isVideoCallAvailable() {
		// The checks run in order and stop at the first failure. The first two show their own
		// error toast; isMenuOpen shows none.
		return checkNeon() && checkTrialState() && isMenuOpen();
	}

	/**
	 * NEONチェック
	 */
	protected boolean checkNeon() {
		trace("checkNeon >>");
		// Fails with a media-not-available toast when the controller reports that video is
		// unavailable.
		final boolean videoAvailability = mCallController.isVideoAvailable();

		if (!videoAvailability) {
			showErrorToast(CallConstants.Result.SUPREE_MEDIA_TYPE_NOT_AVAILABLE);
			return false;
		}
		return true;
	}

	/**
	 * タイムトライアルチェック
	 */
	protected boolean checkTrialState() {
		// Only a license state of IN_TRIAL or BOUGHT passes; any other state shows the
		// trial-expired toast.
		trace("checkTrialState >>");
		boolean isTrialFree;
		final LicenseState State = mCallController.getTrialState();
		if (State == LicenseState.IN_TRIAL || State == LicenseState.BOUGHT) {
			isTrialFree = true;
		} else {
			isTrialFree = false;
		}

		if (!isTrialFree) {
			showErrorToast(CallConstants.Result.SFLC_TRIAL_EXPIRED);
			return false;
		}

		return true;
	}

	/**
	 * メニュー ビデオ通話設定変更チェック
	 * 
	 * @return
	 */
	public boolean isMenuOpen() {
		// Video calls are off when setting key_121 is false, or when key_129 is false and the
		// active network is a mobile one.
		boolean isOpen = true;

		// ビデオ通話設定がOFF
		if (!mSettingInfo.getBoolean("key_121")) {
			isOpen = false;
		}
		// モバイル回線でのビデオ通話設定がOFF かつ モバイル回線
		if (!mSettingInfo.getBoolean("key_129") && is3GLTE()) {
			isOpen = false;
		}

		return isOpen;
	}

	/**
	 * メニュー 通信回線のチェックメソッド
	 * 
	 * @return
	 */
	private boolean is3GLTE() {
		// True only when an active network exists and its type is one of the listed mobile types;
		// with no active network it returns false.
		boolean isMobile = false;
		ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
		if (activeInfo == null) {
			return isMobile;
		}
		switch (activeInfo.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case 13:
				isMobile = true;
				break;
		}
		return isMobile;
	}

	/**
	 * Loads the contact image scaled to the image view's layout width and height; a missing view
	 * is only traced.
	 */
	protected void applyImageFromCallInfo() {
		try {
			final ImageView imageRemote = (ImageView) this.findViewById(R.id.image_remote);
			if (imageRemote == null) {
				trace("imageRemote = null");
			} else {
				ViewGroup.LayoutParams param = imageRemote.getLayoutParams();
				imageRemote.setImageBitmap(getCallInfo().loadContactImage(this, param.width, param.height));
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the organization stored in CallInfo; null-pointer failures are printed and ignored.
	 */
	protected void applyOrganizationFromCallInfo() {
		try {
			final TextView tvOrganization = (TextView) this.findViewById(R.id.text_organization);
			if (tvOrganization == null) {
				trace("tvNumber = null");
			} else {
				tvOrganization.setText(getCallInfo().getOrganization());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/** GSM着信時の ビジーフラグ **/
	public boolean mIsGsmIncomingInCall = false;
	/**
	 * mIsGsmIncomingCall is raised when a GSM call starts and cleared when it ends or is missed.
	 * mIsGsmIncomingInCall is raised only when the GSM call is answered while the controller is
	 * IDLE.
	 */
	public boolean mIsGsmIncomingCall = false;
	/**
	 * Cleared by changeScreen whenever an audio call screen replaces another screen.
	 */
	int videoScreenCountClicks = 0;

	/** GSM　着信状態になった時 */
	protected void onGsmIncomingCallStarted(String number, Date start) {
		// Only records that a GSM call has started ringing.
		this.trace("onGsmIncomingCallStarted >>");
		mIsGsmIncomingCall = true;
		this.trace("onGsmIncomingCallStarted <<");
	}

	/** GSM　通話中 */
	protected void onGsmIncomingCallIncall(String number, Date start) {
		// Acts only when a GSM call is answered while this controller is IDLE. In IN3GCALL it
		// holds the call by clicking the hold button and telling the screen. In ONHELD it ends the
		// call through the disconnect button. Any other controller state skips all of this.
		this.trace("onGsmIncomingCallIncall <<");

		if (mCallController != null) {
			CallConstants.ControllerState controllerState = mCallController.getCallControllerState();
			if (controllerState != CallConstants.ControllerState.IDLE) {
				trace("onGsmIncomingCallIncall SIP Call is not IDLE. Skip processing for GSM Call.");
				this.trace("onGsmIncomingCallIncall >>");
			} else {
				mIsGsmIncomingInCall = true;

				CallConstants.CallState callState = mCallController.getCallState();
				trace("onGsmIncomingCallIncall callState=" + callState);

				if (callState == CallState.IN3GCALL) {
					trace("onGsmIncomingCallIncall InCall => Hold call");
					final View button = this.findViewById(R.id.button_hold);
					button.performClick(); // hold
					mCurrentScreen.onHold(); // hold
				} else if (callState == CallState.ONHELD) {
					trace("onGsmIncomingCallIncall Held Call => Quit call");
					final View button = this.findViewById(R.id.button_disconnect);
					button.performClick();
				}
				this.trace("onGsmIncomingCallIncall >>");
			}
		}
	}

	/** GSM　終了した時 */
	protected void onGsmIncomingCallEnded(String number, Date start, Date end) {
		// Clears both GSM flags, makes the hold button clickable again and applies the speaker
		// route again.
		this.trace("onGsmIncomingCallEnded >>");

		this.mIsGsmIncomingInCall = false;
		this.mIsGsmIncomingCall = false;
		final View button = this.findViewById(R.id.button_hold);
		trace("onGsmIncomingCallEnded enable button_hold_click");
		button.setClickable(true); // 保留ボタンを再度有効化
		// ChangeSpeaker Correct When GSM Call True -> False
		correctSpeaker();

		this.trace("onGsmIncomingCallEnded <<");
	}

	/**
	 * A missed GSM call only clears the ringing flag and applies the speaker route again.
	 */
	protected void onGsmMissedCall(String number, Date start) {
		this.trace("onGsmMissedCall >>");
		this.mIsGsmIncomingCall = false;
		// changeSpeakerCorrect
		correctSpeaker();
		this.trace("onGsmMissedCall <<");
	}

	// Change Speaker Sync
	private void correctSpeaker() {
		// Sets the current route again so audio follows it after a GSM call. The earpiece and the
		// speaker are applied again; Bluetooth and other devices are left as they are.
		trace("correctSpeaker >>");

		CallConstants.AudioOutputDevice currentDevice = this.getCallController().getCurrentSpeakerDevice();
		if (currentDevice == CallConstants.AudioOutputDevice.EAR_SPEAKER) {// 受話器を再設定
			this.getCallController().setSpeaker(CallConstants.AudioOutputDevice.EAR_SPEAKER);
		} else if (currentDevice == CallConstants.AudioOutputDevice.OUT_SPEAKER) {// スピーカーを再設定
			this.getCallController().setSpeaker(CallConstants.AudioOutputDevice.OUT_SPEAKER);
		}

		trace("correctSpeaker <<");
	}

	/**
	 * Requests recorded during a GSM call. The IN3GCALL state replays one of them as ONHOLD or
	 * CONNECTED and clears it, with hold taking priority.
	 */
	boolean mDoesUserHoldInGsmCall = false;
	boolean mDoesUserUnholdInGsmCall = false;

}
