/*
 * Runs the softphone's main screen: it owns the CallController, keeps a stack of Category screens
 * with their panes, and turns controller callbacks into registration-banner updates, CallActivity
 * launches and delayed error dialogs. The activity lifecycle methods pass each step to the
 * controller and to the top Category, and onStart/onStop ask the application object to start or
 * stop the background service depending on the push setting and the controller state. In transfer
 * mode no controller is created, and the screen only lets the user pick a number to hand back to
 * the activity that launched it. Push-token registration, license timers, promotion codes,
 * dial-number conversion and echo-canceller setup are triggered from onCreate, onResume and
 * onChangeCallControllerState.
 */
package com.zennolor.MobileSoftphone;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zennolor.MobileSoftphone.gcm.GcmRegistrationIntentService;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallConstants.EchoCancellerType;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallConstants.VideoInputDevice;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.callcontroller.ICallListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements ICallListener, Dialog.OnDismissListener{
	/**
	 * Uses the runtime class name plus this instance's hashCode, so log lines from two live
	 * instances (for example a transfer-mode subclass and the normal screen) can be told apart.
	 */
	private String Tag = getClass().getSimpleName()+" "+hashCode();

    /**
     * Created in onCreate and acquired or released only through activeWakeLock/deactiveWakeLock;
     * it stays null when onCreate returns early, and both of those methods allow for that.
     */
    private PowerManager.WakeLock wakeLock = null;

	/**
	 * Returns null in transfer mode and when onCreate finished before creating the controller, so
	 * callers outside the normal path must check the result.
	 */
	public CallController getCallController()
	{
		return mCallController;
	}
	
	/**
	 * Stack of screens whose top is the visible one; nearly every lifecycle method and listener
	 * calls peek() on it, so it must hold at least one Category once onCreate has built the first
	 * one, and popCategory never removes the last entry.
	 */
	private Stack<Category> mCategory;

	/**
	 * Number and call-log id of the history entry being edited; set through the two setters below
	 * and read back by retryEditFromHistory to reopen the retry dialog.
	 */
	private String curRegNumber;
	private Long curRegCallLogId;
	
	private SettingInfo mSettingInfo;
	protected static final String ID = "id";
	protected static final String NUMBER = "number";

	public void setCurRegNumber(String fromNum){
		curRegNumber = fromNum;
	}
	/**
	 * retryEditFromHistory passes this value to Bundle.putLong, which unboxes it, so a non-null id
	 * must be set before that method runs.
	 */
	public void setCurRegCallLogId(Long fromId){
		curRegCallLogId = fromId;
	}
	
	/** CallController */
	protected CallController mCallController;

	/** 登録状態表示 */
	public int mRegStateImageID;
	/**
	 * Copy of the text shown in the registration banner, without the optional server suffix;
	 * transfer mode reads both cached values from the launching intent instead of computing them.
	 */
	public String mRegStateTelText;

	/** Getter for Registration State */
	public int getRegStateImageID() {
		return mRegStateImageID;
	}

	/** Getter for Registration State */
	public String getRegStateTelText() {
		return mRegStateTelText;
	}

	/** 転送モード */
	private boolean mTransferMode = false;
	/** Request Code */
	public static final int TRANS_REQUESTCODE = 10;
	/** Request Code */
	public static final int REQUEST_IMPORT_PHONEBOOK = 11;
	/** Intent Extra Key */
	public static final String TRANS_CATEGORY = "TRANSCATEGORY";
	/** Intent Extra Key */
	public static final String TRANS_TELNUMBER = "TRANSTELNUM";
	/** Intent Extra Key */
	public static final String REG_STATE_IMAGEID = "STATEIMAGE";
	/** Intent Extra Key */
	public static final String REG_STATE_TELTEXT = "STATETEXT";

	/** Transfer Category */
	public static final int TRANS_CATE_CONTACTS = 0;
	/** Transfer Category */
	public static final int TRANS_CATE_HISTORY = 1;

	/** Getter for Transfer mode*/
	public boolean isTransferMode() {
		return mTransferMode;
	}
	
	/** Setter for Transfer Mode */
	public void setTransferMode(boolean mode) {
		// Must already be true when onCreate runs, because onCreate, onStart, onResume, onPause,
		// onStop and onDestroy all branch on this flag, and the transfer branch never creates a
		// CallController.
		mTransferMode = mode;
	}

    /**
	 * 以前のLocaleを保持します。
	 * null の場合はロケールは変わっていません。
     */
	private Locale mPrevLocale = null;

	/**
	 * 現在のLocaleを保存します。
     */
	public void saveLocale(){
		// Records the locale in force now; isLocaleChanged later compares against this saved
		// object.
		mPrevLocale = getResources().getConfiguration().locale;
	}

	/**
	 * Locale情報をクリアします。
     */
	public void clearLocale(){
		mPrevLocale = null;
	}
	
	/** Getter for Setting Information */
	public SettingInfo getSettingInfo() {
		return mSettingInfo;
	}

	/**
	 * Returns false whenever nothing was saved or clearLocale ran; otherwise it compares the saved
	 * Locale object with the one in the current configuration.
	 */
	public boolean isLocaleChanged(){
		boolean result = false;
		if(mPrevLocale != null) {
			Locale currentLanguage = getResources().getConfiguration().locale;
			result = (currentLanguage != mPrevLocale);
		}
		return result;
	}
	
	/** Value of Menu Activity */
	private static final int Setting = 1;
	/** Value of Menu Activity */
	private static final int Finish = 2;
    /** Value of Create Dialog */
    public static final int PromotionCode = 3;
    /** Value of Create Dialog */
    public static final int LicenseState_2 = 2;
    /** Value of Create Dialog */
    public static final int MediaType_2 = 1;

	/** Value of Create Dialog */
	public static final int UNKNOWN = 0;
	/** Value of Create Dialog */
	public static final int HistoryLongClick = 4;
	/** Value of Create Dialog */
	public static final int HistoryDelete = 5;
	/** Value of Create Dialog */
	public static final int PlayRecord = 6;
	/** Value of Create Dialog */
	public static final int DeleteRecord = 7;
	/** Value of Create Dialog */
	public static final int HistoryLongClickRetry = 8;

	/**
	 * Shared by every instance; changeHistoryIn sets its badge count to 0 once the
	 * incoming-history pane is shown.
	 */
	public static Notification notification;
	/**
	 * Set by pushSettingChanged. It is cleared and the controller is told about the change either
	 * at once (push turned off) or in mGcmBroadcastReceiver after a token arrives (push turned
	 * on).
	 */
	private boolean isPushChanged = false;

    /** 転送モードで最初に表示するパネル */
    private int mInitialPanel=0;

	/**
	 * ActionBarのカテゴリアイコンをクリックしたときの
	 * イベントリスナ
	 */
	private final Category.OnClickListener mMenuClickListener = new Category.OnClickListener() {

		/**
		 * On Click Dialog Listener
		 */
		@Override
		public boolean onClickMenu(int icon) {
			trace("onClickMenu >> icon is "+icon);
			// A new Category is pushed on the stack for every icon except the local-contacts icon
			// pressed inside the local-contacts category, which replaces the current entry so
			// repeated taps do not grow the stack.
			boolean isStackUpdate = false;
			int currentLayoutId = mCategory.peek().getLayoutId();

			// ローカル連絡先カテゴリでローカル連絡先アイコンが押された場合はスタックを積みません。
			if((currentLayoutId == R.layout.local_contacts_category)&&(icon == R.drawable.mim_local_contacts_all)){
				isStackUpdate = false;
			} else {
				isStackUpdate = true;
			}

			// メイン画面の連絡先アイコンはローカル連絡先として扱います。
			if((currentLayoutId == R.layout.main_category)&&(icon == R.drawable.mim_contacts_main)){
				icon = R.drawable.mim_local_contacts_all;
			}

			boolean result;
			// A pending number from an external dial intent is passed to the dial pane only once:
			// it is put in the bundle and the field is cleared before the category switch.
			if (icon == R.drawable.mim_dial && externalAppPhoneNumber != null)
			{
				Bundle b = new Bundle();
				b.putString(EXTERNAL_APP_PHONE_NUMBER, externalAppPhoneNumber);
				externalAppPhoneNumber = null;
				result = updateCategory(currentLayoutId, icon, isStackUpdate, b);
			}
			else
			{
				result = updateCategory(currentLayoutId, icon, isStackUpdate, null);
			}
			// If the screen cannot be switched the controller is destroyed and the activity
			// closes, rather than leaving a stack with no valid top pane.
			if (result == false)
			{
				mCallController.onDestroy();
				trace("Finish after MenuClick");
				finish();
			}
			return result;
		}
	};

	/**
	 * Only used below API 21, where the license check is scheduled on sCheckTimeHandler instead of
	 * through a job.
	 */
	private Runnable mCheckLicenseTimerRunnable = null;
	/**
	 * Static and bound to the main looper, so posted work runs on the UI thread and outlives any
	 * single instance; it also carries the 500 ms delayed error dialogs.
	 */
	private static final Handler sCheckTimeHandler = new Handler(Looper.getMainLooper());

	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

	/**
	 * Check License expire time by Calling CallController API.
	 */
	void checkLicenseTimer() {
		trace("checkLicenseTimer >>");
		// Below API 21 any pending Handler check is cancelled first, so at most one delayed
		// license check is queued at a time.
		if(Build.VERSION.SDK_INT < 21) {
			if (mCheckLicenseTimerRunnable != null) {
				trace("checkLicenseTimer already checked and made alarm to perform checking => Skip that task");
				sCheckTimeHandler.removeCallbacks(mCheckLicenseTimerRunnable);
				mCheckLicenseTimerRunnable = null;
			}
		}
		if(mCallController == null) {
			trace("checkLicenseTimer mCallController is null => Skip create task");
			return;
		}
		// No new check is scheduled while a call exists; the next IDLE state change calls this
		// method again.
		if(getApplicationContext().hasCalls()) {
			trace("checkLicenseTimer There is a call => Skip create task");
			return;
		}
		mCallController.checkLicenseTimer();
		
		// The controller computes the wait after its own check; for example a delay of 90000 ms is
		// logged as 90 seconds and the next check runs after that delay.
		long differLicenseMillis = mCallController.getCheckLicenseDelay();
		if (differLicenseMillis > 0) {
			trace("checkLicenseTimer is performed after "+(differLicenseMillis/1000)+"seconds");
			trace("checkLicenseTimer Android API "+Build.VERSION.SDK_INT);
			// From API 21 the wait is handed to the application's job scheduling and the Handler
			// path is skipped.
			if(Build.VERSION.SDK_INT >= 21) {
				trace("checkLicenseTimer using JobScheduler");
				getApplicationContext().registerJobCheckLicense(differLicenseMillis);
				trace("checkLicenseTimer <<");
				return;
			}
			trace("checkLicenseTimer using Handler.postDelayed");
			mCheckLicenseTimerRunnable = getApplicationContext().getLicenseTimerRunnable();
			sCheckTimeHandler.postDelayed(mCheckLicenseTimerRunnable, differLicenseMillis);
		} else {
			// A delay of zero or less means the license has already expired, so nothing is
			// scheduled.
			Configurations.errorTrace(Tag, "checkLicenseTimer: Expired license! Just skip");
		}
		trace("checkLicenseTimer <<");
	}

	/**
	 * 通知ボタンをクリックしたか確認します。
	 *
	 * @return true: 通知ボタンをクリックした
	 *        false: 違う場所をクリックした
	 */
	private boolean checkNotificationClicked() {
		boolean notificationClicked = false;
		// The flag extra is removed once read, so a later resume with the same intent is not taken
		// for another notification tap; the application-wide flag is what changeHistoryIn checks.
		Intent intent = this.getIntent();
		if ((intent != null) && intent.getBooleanExtra("jp.co.brarara.callcontroller.NOTIFICATION", false)) {
			getApplicationContext().setNotificationClicked(true);
			intent.removeExtra("jp.co.brarara.callcontroller.NOTIFICATION");
			notificationClicked =  true;
			trace("checkNotificationClicked - true");
		}
		return notificationClicked;
	}

	/**
	 * 既存のCallActivityを削除します。
	 * @return 削除成功：true、失敗：false
	 */
	private boolean removeCallActivity() {
		trace("removeCallActivity >>");
		// Looks for the first CallActivity among the live activities, disconnects the current call
		// and ends that activity's transfer process. It returns true only when a CallActivity was
		// found and endTransferProcess returned false.
		boolean deleteCallOk = false;
		Activity existActivity;
		List<Activity> existActivityList = getApplicationContext().getExistActivities();
		if (!existActivityList.isEmpty()) {
			Iterator<Activity> iter = existActivityList.iterator();
			while (iter.hasNext()) {
				existActivity = iter.next();
				if (existActivity instanceof CallActivity) {
					trace("removeCallActivity");
					trace("removeCallActivity: CallController.disconnect(), after CallActivity is exist");
					mCallController.disconnect();
					deleteCallOk = true;
					CallActivity callActivity = (CallActivity) existActivity;
					// When endTransferProcess reports true the result is reset to false, so
					// missedCallPush still moves to the incoming history.
					if (callActivity.endTransferProcess()) {
						deleteCallOk = false;
					}
					break;
				}
			}
		}
		trace("removeCallActivity << removed="+deleteCallOk);
		return deleteCallOk;
	}

	/**
	 * 不在着信プッシュをハンドリングします。
	 */
	private void missedCallPush() {
		// Acts only when the activity was opened from the missed-call notification; the history
		// screen is shown unless removeCallActivity reports that it removed an existing call
		// screen.
		if (checkNotificationClicked()) {
			if (!removeCallActivity()) {
				changeHistoryIn();
			}
		}
	}

	/**
	 * 着信履歴に遷移します。
     */
	public void changeHistoryIn() {
		// Does nothing unless the application-wide notification flag is set; it clears that flag
		// and the MISSED_CALLEXISTED setting first, so the switch happens once per tap.
		if (getApplicationContext().isNotificationClicked()) {
			trace("changeHistoryIn >>");
			getApplicationContext().setNotificationClicked(false);
			getSettingInfo().putBoolean("MISSED_CALLEXISTED", false);
			hideShowingDialog();
			LinearLayout register_Info = (LinearLayout) findViewById(R.id.register_info);
			register_Info.setVisibility(View.VISIBLE);
			LinearLayout actionbar_Title = (LinearLayout) findViewById(R.id.actionbar_title);
			actionbar_Title.setVisibility(View.GONE);
			ImageView actionbar_add = (ImageView) findViewById(R.id.actionbar_button_add);
			actionbar_add.setVisibility(View.INVISIBLE);
			// Unwinds to the root category, pushes the history category, then replaces it with the
			// incoming-history pane; each step that fails closes the activity.
			topCategory();
			boolean result = updateCategory(R.layout.main_pane, R.drawable.mim_history, true, null);
			assert result;
			if (result == false) {
				trace("Finish after changeHistoryIn 1");
				finish();
			} else {
				result = updateCategory(R.drawable.mim_history, R.drawable.mim_history_in, false, null);
				assert result;
				if (result == false) {
					trace("Finish after changeHistoryIn 2");
					finish();
				} else {
					// Clears the badge count on the shared notification after the incoming history
					// is displayed.
					if (null != notification) {
						notification.number = 0;
					}
				}
			}
		}
	}

	/** Dialog Manager */
	private Dialog mDialog_Primary = null;
	private Dialog mDialog_Secondary = null;

	/**
	 * 表示中のダイアログを設定します。
	 * @param dialog 保持するダイアログ
	 * @param isPrimary true - プライマリ、false - セカンダリ
     */
	public void setShowingDialog(Dialog dialog, boolean isPrimary){
		// Two slots, primary and secondary; a new dialog only replaces the stored reference and
		// does not dismiss the one already stored.
		if(isPrimary){
			mDialog_Primary = dialog;
		}else {
			mDialog_Secondary = dialog;
		}
	}

	/**
	 * 表示中のダイアログを非表示にします。
	 * セカンダリダイアログからクリアしていきます。
     */
	public void hideShowingDialog(){
		// Dismisses the secondary dialog before the primary one; a reference is cleared only when
		// its dialog was showing, so a hidden dialog stays referenced.
		if(mDialog_Secondary != null && mDialog_Secondary.isShowing()){
			mDialog_Secondary.dismiss();
			mDialog_Secondary = null;
		}
		if(mDialog_Primary != null && mDialog_Primary.isShowing()){
			mDialog_Primary.dismiss();
			mDialog_Primary = null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		trace("onCreate >>");
		super.onCreate(savedInstanceState);

		// Registered before any early return, because finish() and onDestroy remove the activity
		// from this list again.
		getApplicationContext().addExistActivity(this);
		mContext = this.getApplicationContext();

		// すでに通話開始している場合
		if(getApplicationContext().hasCalls() && !isTransferMode()) {
			trace("there is a call -> skip");
			// Marks the instance so onDestroy skips teardown of the controller, settings and
			// receivers, none of which exist on this path.
			isFinishedImmediately = true;
			finish();
			trace("onCreate <<");
			return;
		}

		mSettingInfo = new SettingInfo(this);

		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
		// The wake lock is created here but acquired only through activeWakeLock; the flag value
		// comes from the PROXIMITY_SCREEN_OFF_WAKE_LOCK field, which is set when the object is
		// constructed.
		wakeLock = pm.newWakeLock(PROXIMITY_SCREEN_OFF_WAKE_LOCK, getLocalClassName());

		// IME(キーボード)は常に非表示にします。
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Set the Main Frame.
		setContentView(R.layout.main_frame);

		mCategory = new Stack<Category>();
		ActionBar ab = getActionBar();
		if (ab != null)
		{
			ab.setDisplayShowTitleEnabled(false);
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
					, ActionBar.DISPLAY_SHOW_CUSTOM);
			ab.setIcon(null);
			ab.setCustomView(R.layout.main_actionbar);
		}

		try {
			// Transfer path: the banner is filled from intent extras, the first category is built
			// and the chosen tab is selected; it returns without creating a CallController or
			// registering a call listener.
			if (isTransferMode())
			{
				deactiveWakeLock();

				// Set Transfer Mode Bar
				int category;
				Intent intent = getIntent();
				mRegStateImageID = intent.getIntExtra(REG_STATE_IMAGEID, 0);
				mRegStateTelText = intent.getStringExtra(REG_STATE_TELTEXT);
				// TRANS_CATEGORY chooses the initial tab: 0 opens contacts, 1 opens history, and
				// the default -1 or any other value leaves the main pane.
				category = intent.getIntExtra(TRANS_CATEGORY, -1);
				
				// Requires this instance to be a TransMainActivity whenever transfer mode is on,
				// or the cast throws.
				CallActivity.setTransMainActivity((TransMainActivity) this);
				
				boolean result;

				// Create First Category.
				result = updateCategory(R.layout.main_category,
						R.layout.main_pane, true, null);
				assert result;
				if (result == false)
				{
					trace("Finish after updateCategory main_category");
					finish();
					trace("onCreate <<");
					return;
				}

				LinearLayout registerButton = (LinearLayout) findViewById(R.id.menu);
				registerButton.setVisibility(View.GONE);

				// Remembers the selected tab so onResume can select it again once, after the first
				// pane has resumed.
				mInitialPanel = 0;
				// 連絡先タブから開いた場合
				if (category == TRANS_CATE_CONTACTS)
				{
					result = updateCategory(R.layout.main_category,
							R.drawable.mim_local_contacts_all, true, null);
                    mInitialPanel = R.drawable.mim_local_contacts_all;
				}
				else if (category == TRANS_CATE_HISTORY)
				{
					result = updateCategory(R.layout.main_category,
							R.drawable.mim_history, true, null);
                    mInitialPanel = R.drawable.mim_history;
				}
				
				// Dial Button

				ImageView dialButton = (ImageView) findViewById(R.id.actionbar_button_dial);
				dialButton.setVisibility(View.VISIBLE);
				// Returns an empty number with RESULT_OK, which the caller receives through
				// TRANS_TELNUMBER.
				dialButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra(TRANS_TELNUMBER, "");
						setResult(RESULT_OK, intent);
						trace("Finish after dialButton click");
						finish();
					}
				});

				ImageView registerImage = (ImageView) findViewById(R.id.register_imageview);
				TextView registerText = (TextView) findViewById(R.id.register_text);
				registerImage.setImageResource(getRegStateImageID());
				registerText.setText(getRegStateTelText());

				trace("onCreate <<");
				return;
			}

			// Removes any notification posted under the app_name id now that the main screen is
			// opening.
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancel(R.string.app_name);

			// Normal path: the controller is created before anything that queries it, such as the
			// push, permission and registration steps below.
			mCallController = new CallController(this, getString(R.string.main_activity_name));

			// A MediaType extra marks a launch for an incoming call from push, so the window is
			// turned on, shown over the lock screen and kept on before the controller is told.
			if (getIntent().hasExtra(MediaType.class.getName())) {
				trace("App is start from Push for call");
				Window win = this.getWindow();
				win.addFlags(LayoutParams.FLAG_TURN_SCREEN_ON
						| LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| LayoutParams.FLAG_KEEP_SCREEN_ON);

				mCallController.notifyStartAppByPushIncoming();
			}

			mCallController.notifyAppInForeground(true);

			// Push registration runs only when Play Services is usable; gcmPrepare starts token
			// retrieval when no token exists or the app version changed.
			if (gcmCheckPlayServices())
			{
				gcmRegisterReceiver();
				if (gcmPrepare() == false) {
					trace("GCM - Token ID is unavailable. Prepare to get");
				} else {
					trace("GCM - Token ID is already available.");
				}
			}

			// 必要な権限を有効化しているかチェックし、無効な場合はアラートを表示します。
			if (checkRequirePermissions() == false) {
				// Missing permissions close the activity before any category exists; the battery
				// and registration steps below are then skipped.
				showErrorToast(LivyTalkResult.INVALID_PERMISSIONS);
				trace("Finish after checkRequirePermissions");
				finish();
				trace("onCreate <<");
				return;
			}

			requestIgnoreBatteryOptimizations();

			// Initialize Register State
			initializeRegistrationState();

			// Create First Category.
			boolean result;
			result = updateCategory(R.layout.main_category, R.layout.main_pane,
					true, null);
			assert result;
			if (result == false)
			{
				trace("Finish after updateCategory main_category 2");
				finish();
				trace("onCreate <<");
				return;
			}


			// Set the Call Controller.
			mCallController.addCallListener(this);
			// The listener is added before the controller's onCreate so the first state callbacks
			// reach onChangeCallControllerState; a non-success result is thrown and reported as an
			// unknown error by the catch below.
			CallConstants.Result errorFlag = mCallController.onCreate();
			if (errorFlag != CallConstants.Result.SUCCESSFUL) {
				throw new RuntimeException("onCreate error " + errorFlag);
			}

			// Runs last so the import dialogs appear over the fully built main screen.
			checkSharedImport();
		} catch (RuntimeException e) {
			e.printStackTrace();
			showErrorToast(LivyTalkResult.UNKNOWN);
		} catch (Exception e) {
			e.printStackTrace();
		}

		trace("onCreate <<");
	}

	private void debugConfigUpdateResolutionsToDb() {
		trace("debugConfigUpdateResolutionsToDb >>");
		int[] savedVideoResolutionPositions = getApplicationContext().loadSavedResolutionPositions();
		// An empty array of saved resolution positions means none is supported, so video is turned
		// off in the settings instead.
		if (savedVideoResolutionPositions.length != 0) {
			trace("debugConfigUpdateResolutionsToDb run: Update CallController DB");
			String resolutionStr = mCallController.getResolutionNum();
			trace("debugConfigUpdateResolutionsToDb run: resolutionStr=" + resolutionStr);
			int dbDefaultResolutionPosition = CoreApplication.getCallSettingResolutionPosition(resolutionStr);
			trace("debugConfigUpdateResolutionsToDb run: dbDefaultPosition=" + dbDefaultResolutionPosition);
			//Step 1. Apply new logic to CallController DB
			for (int i = 0; i < savedVideoResolutionPositions.length; i++) {
				//DBのビデオ解像度はサポートしている場合
				if (savedVideoResolutionPositions[i] == dbDefaultResolutionPosition) {
					trace("debugConfigUpdateResolutionsToDb run: DB Default resolution is OK -> Skip");
					break;
				}
				//DBのビデオ解像度はサポートしていない場合
				if (i == (savedVideoResolutionPositions.length - 1)) {
					trace("debugConfigUpdateResolutionsToDb run: Change the DB default resolution...");
					mCallController.setResolutionNum(CoreApplication.getDbDefaultCallSettingResolution(savedVideoResolutionPositions));
					trace("debugConfigUpdateResolutionsToDb run: OK");
				}
			}

			//Step 2: Apply new logic to Setting DB
			trace("debugConfigUpdateResolutionsToDb run: Update Setting DB");
			int new_resolutionPosisionIndex = -1;
			for (int i = 0; i < savedVideoResolutionPositions.length; i++) {
				//DBのビデオ解像度はサポートしている場合
				if (savedVideoResolutionPositions[i] == dbDefaultResolutionPosition) {
					// Step 2 stores the index at which the controller's position was found; for
					// saved positions {0, 2, 3} and a controller position of 2, the match is at
					// index 1, so key_132 becomes 1.
					if (i == dbDefaultResolutionPosition) {
						trace("debugConfigUpdateResolutionsToDb run: DB Default resolution is OK -> Skip");
					} else {
						new_resolutionPosisionIndex = i;
						trace("debugConfigUpdateResolutionsToDb run: Need update old position with new logic -> Change: "+dbDefaultResolutionPosition+ " to " + i);
					}
					break;
				}
				//DBのビデオ解像度はサポートしていない場合
				if (i == (savedVideoResolutionPositions.length - 1)) {
					new_resolutionPosisionIndex = CoreApplication.getDbDefaultResolutionIndex(savedVideoResolutionPositions);
					trace("debugConfigUpdateResolutionsToDb run: Add the index with new logic -> Change: " + dbDefaultResolutionPosition+ " to " + new_resolutionPosisionIndex);
				}
			}
			if (new_resolutionPosisionIndex != -1) {
				trace("debugConfigUpdateResolutionsToDb run: Change the DB default resolution...");
				getSettingInfo().putInt("key_132", new_resolutionPosisionIndex);
				trace("debugConfigUpdateResolutionsToDb run: OK");
			}
			trace("debugConfigUpdateResolutionsToDb <<");
		} else {
			//サポートしていないので、ビデオ解像度サポートメッセージを表示
			trace("debugConfigUpdateResolutionsToDb run: Default Video Resolutions are not supported -> Disable video");
			getSettingInfo().putInt("key_121", 0); //Disable Video Call
			// The unsupported-resolution dialog is queued only if it was never shown; onResume
			// shows it when the application asks for it.
			if (!getApplicationContext().debugIsShownUnsupportedResolutionDialog()) {
				getApplicationContext().postShowingUnsupportedResolutionDialog();
			}
			trace("debugConfigUpdateResolutionsToDb run << OK");
		}
	}

	public void showUnsupportedResolutionDialog() {
		trace("showUnsupportedResolutionDialog >>");
		AlertDialog alertDialog = new AlertDialog.Builder(this).setMessage(
		(getString(R.string.video_call_unsupported))).setPositiveButton(getString(R.string.ok_strings), null)
		.create();
		alertDialog.show();
		// Records that the dialog was shown so debugConfigUpdateResolutionsToDb does not queue it
		// again.
		getApplicationContext().debugSaveShowingUnsupportedResolutionDialog();
		trace("showUnsupportedResolutionDialog << OK");
	}

	public void showInvalidDataDialog() {
		trace("showInvalidDataDialog >>");

		// The OK handler is empty; the dialog only informs the user.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.invalid_data_err_strings)).setMessage(
				getString(R.string.shared_data_err_strings)).setPositiveButton(
				getString(R.string.ok_strings),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
        }
    }).create();
		alertDialog.show();
		trace("showInvalidDataDialog <<");
	}

	public void startImport(boolean isReplaced, String fileName, Bundle bundle) {
		trace("startImport >>");
		Intent interintent = null;
		// The bundle passed in must be non-null, because it is queried for SHARED_IMPORT_FILE_URI;
		// the result comes back to onActivityResult under REQUEST_IMPORT_PHONEBOOK.
		interintent = new Intent(MainActivity.this, IMEXPhoneBookActivity.class);
		Bundle bound = new Bundle();
		bound.putString("IMPORT_FILE_PATH", fileName);
		bound.putBoolean("IMPORT_REPLACE", isReplaced);
		if (bundle.getString("SHARED_IMPORT_FILE_URI") != null) {
			String uri = bundle.getString("SHARED_IMPORT_FILE_URI");
			trace("uri = " + uri);
			// A shared content URI is forwarded to the import screen, and read permission on it is
			// granted to this package before the screen starts.
			bound.putString("IMPORT_URI", uri);
			// Grant permission
			mContext.grantUriPermission(mContext.getPackageName(), Uri.parse(uri), Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		interintent.putExtras(bound);
		startActivityForResult(interintent, REQUEST_IMPORT_PHONEBOOK);
		trace("startImport <<");
	}

	public void showImportReplaceDlg(boolean isReplaced, String fileName, Bundle bundle) {
		trace("showImportReplaceDlg >>");
		// Confirmation step before a replacing import; Cancel does nothing, and the replace button
		// calls startImport with the values captured by the caller.
		AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(
				getString(R.string.contacts_import_title))
				.setMessage(getString(R.string.contacts_replace_import_warning))
				.setNegativeButton(getString(R.string.setting_international_cancel), null)
				.setPositiveButton(getString(R.string.replace_strings),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								startImport(isReplaced, fileName, bundle);
							}
						}).create();
		alertDialog.show();
		trace("showImportReplaceDlg <<");
	}

	private boolean gcmPrepare()
	{
		trace("gcmPrepare >>");
		// Returns true only when a token exists and the stored version code matches the installed
		// one; otherwise registration starts and false is returned, with completion reported to
		// mGcmBroadcastReceiver.
		boolean bHaveToken = gcmHaveToken();
		boolean bNewBuild = isAppVersionUpdated();
		if (bHaveToken && (bNewBuild==false)) {
			trace("gcmPrepare << true");
			return true;
		}

		if (!bHaveToken) {
			trace("GCM - Have no token yet.");
		}
		else {
			if (bNewBuild) {
				trace("GCM - App changed version. Need update GCM again.");
			}
		}
		gcmRegister();
		trace("gcmPrepare << false");
		return false;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent replaces the stored one, so checkSharedImport and onResume read its
		// extras instead of the original launch's.
		setIntent(intent);
		checkSharedImport();
	}

	/** A phone book shared from another app (IMEXPhoneBookActivity's extras): asks Add or Replace and imports it. */
	private void checkSharedImport() {
		// Handles extras left by IMEXPhoneBookActivity; each key is removed once handled, so a
		// later onResume or onNewIntent with the same intent does not show the dialog again.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null &&
				(bundle.containsKey("SHARED_DATA_IMPORT_INVALID")
						|| bundle.containsKey("SHARED_IMPORT_FILE_NAME"))) {
			trace("onCreate: Import function");
			boolean isInvalid = bundle.getBoolean("SHARED_DATA_IMPORT_INVALID");
			if (isInvalid) {
				trace("onCreate: Import invalid");
				getIntent().removeExtra("SHARED_DATA_IMPORT_INVALID");
				showInvalidDataDialog();
			} else {
				final Bundle tmpBundle = bundle;
				final String fileName = tmpBundle.getString("SHARED_IMPORT_FILE_NAME");
				trace("onCreate: Import receiveFileName=" + fileName);
				getIntent().removeExtra("SHARED_IMPORT_FILE_NAME");
				String msg;
				// For a name ending in ".csv?dl=0", URLUtil.guessFileName derives a readable file
				// name for the message; any other name is shown as is.
				if (fileName != null && fileName.endsWith(".csv?dl=0")) {
					msg = URLUtil.guessFileName(fileName, null, null);
				} else {
					msg = fileName;
				}
				// Three choices: Cancel does nothing, Replace asks for confirmation first, and Add
				// starts a non-replacing import at once.
				new AlertDialog.Builder(this).setTitle(getString(R.string.contacts_import_title)).setMessage(msg)
						.setNegativeButton(getString(R.string.setting_international_cancel),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// Cancel import process.
									}
								}).setNeutralButton(getString(R.string.replace_strings),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										showImportReplaceDlg(true, fileName, tmpBundle);
									}
								}).setPositiveButton(getString(R.string.add_strings),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										startImport(false, fileName, tmpBundle);
									}
								}).create().show();
			}
		}
	}

	/** ApplicationContextを返却します。 */
	@Override
	public CoreApplication getApplicationContext()
	{
		// Every call to getApplicationContext in this class goes through this cast, so the
		// application class must be CoreApplication.
		return (CoreApplication)super.getApplicationContext();
	}

	@Override
	public void onStart() {
		trace("onStart >>");
		super.onStart();
		// Registered as running before the transfer-mode return; onStop uses the list's emptiness
		// to decide whether the app has gone to the background.
		getApplicationContext().addRunningActivity(this);

		if (isTransferMode()) {
			trace("onStart << isTransferMode()");
			return;
		}
		
		// Clears the application's record that the app itself stopped the service, which
		// onChangeCallControllerState checks before showing a registration-failure dialog.
		getApplicationContext().clearFlagSupreeStoppedByApp();

		boolean usePushSetting;
		CallConstants.ControllerState state;
		try {
			mCallController.notifyAppInForeground(true);
			
			usePushSetting = mCallController.getPushNotifyOnOff();
			state = mCallController.getCallControllerState();
			trace("onStart check condition to notifyToStartSupree()");
			trace("onStart mIsMethodStartFirstTime="+mIsMethodStartFirstTime);
			trace("onStart usePushSetting="+usePushSetting);
			trace("onStart state="+state);
			// The service is started again only on later starts (onCreate has just set things up
			// on the first one), with push enabled and the controller neither IDLE nor STARTING;
			// onStop stops it under the opposite state condition.
			if ( (mIsMethodStartFirstTime == false)
					&& (usePushSetting == true)
					&& (state != CallConstants.ControllerState.IDLE)
					&& (state != CallConstants.ControllerState.STARTING)
					) {
				trace("onStart need to start supree.");
				getApplicationContext().notifyToStartSupree(getCallController());
			} else {
				trace("onStart not need to start supree.");
			}

			mCallController.onStart();
		} catch (RuntimeException e) {
			e.printStackTrace();
			mCallController.onDestroy();
			showErrorToast(LivyTalkResult.UNKNOWN);
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
		
		// Cleared after the first pass whether or not an exception occurred, so every later
		// onStart is treated as a return to the foreground.
		mIsMethodStartFirstTime = false;
		
		trace("onStart <<");
	}
	
	public void activeWakeLock() {
		trace("activeWakeLock >>");
		// Acquires only when the lock exists and is not held, so repeated calls do not stack
		// acquisitions.
		if (wakeLock != null && !wakeLock.isHeld()) {
			trace("activeWakeLock acquire");
			wakeLock.acquire();
		} else {
			trace("activeWakeLock do nothing");
		}
		trace("activeWakeLock <<");
	}

	public void deactiveWakeLock() {
		trace("deactiveWakeLock >>");
		// Releases only a held lock, so it is safe to call from onCreate's transfer path, onResume
		// and onStop without tracking the state.
		if (wakeLock != null && wakeLock.isHeld()) {
			trace("deactiveWakeLock release");
			wakeLock.release();
		} else {
			trace("deactiveWakeLock do nothing");
		}
		trace("deactiveWakeLock <<");
	}

	public void printDeviceIPv4Address() {
		try {
			List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
			for (NetworkInterface intf : interfaces) {
				// NetworkInterface name (eth0)
				trace("printDeviceIPv4Address network: " + intf.getName());
				List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
				for (InetAddress addr : addrs) {
					if (addr instanceof Inet4Address) {
						//IP address
						String sAddr = addr.getHostAddress().toUpperCase();
						trace("printDeviceIPv4Address IP address = " + sAddr);
						if (sAddr.equals("127.0.0.1") == false) {
							trace("printDeviceIPv4Address IP address is found");
							return;
						}
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} // for now eat exceptions
		trace("printDeviceIPv4Address IP address is not found");
	}

	@Override
	public void onResume() {
		trace("onResume >>");
		super.onResume();
		// The top category's pane is resumed before the transfer-mode return, so both paths
		// refresh the visible pane.
		getApplicationContext().addVisibleActivity(this);

		// First pane resume.
		mCategory.peek().onResume();

		if (isTransferMode()) {
            // In transfer mode the tab chosen in onCreate is selected again once, then cleared so
            // later resumes keep the user's own navigation.
            if (mInitialPanel != 0) {
                updateCategory(mInitialPanel, mInitialPanel, false, null);
                mInitialPanel = 0;
            }
			trace("onResume << isTransferMode");
			return;
		}
		
		// With push enabled, an unusable Play Services state shows the library's error dialog on
		// every resume.
		if (mCallController.getPushNotifyOnOff() && (!gcmCheckPlayServices())) {
			gcmShowErrorPlayServices();
		}

		// Token refresh on later resumes is skipped while a progress dialog exists, because
		// gcmRegister opens one while registration is running.
		if ((mIsMethodResumeFirstTime == false)
			&& (mProgressDialog == null)	//既に生成中の場合には意味がない。
			&& gcmCheckPlayServices())
		{
			gcmPrepare();
		}

		try {
			
			mCallController.onResume();
			
			try {
				// When the controller is IDLE the proximity wake lock is released and any active
				// call state gets its call screen; a NullPointerException here is ignored.
				CallConstants.ControllerState state = mCallController.getCallControllerState();
				if (state == ControllerState.IDLE) {
					deactiveWakeLock();
					kickCallActivity(mCallController.getCallState());
				}
			} catch (NullPointerException e) {
				// no code
			}

			// A missed call recorded in the settings is handled on resume, so a notification tap
			// that reopens the app leads to the incoming history.
			if (getSettingInfo().getBoolean("MISSED_CALLEXISTED") == true) {
				missedCallPush();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			mCallController.onDestroy();
			showErrorToast(LivyTalkResult.UNKNOWN);
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
		
		trace("onResume: mNeedShowDesktop = " +mNeedShowDesktop);
		// Set by kickCallActivity after a call ends during a GSM call; the home screen is shown
		// 500 ms later, and the flag is cleared at once so it fires only once.
		if (mNeedShowDesktop) {
			 trace("onResume: move to Home");
			 new Handler(
					 Looper.getMainLooper()).postDelayed(
					 new Runnable() {
						 public void run() {
							 getApplicationContext().showDesktop();
						 }
					 }, 500);
		}
		mNeedShowDesktop = false;
		
		mIsMethodResumeFirstTime = false;
		
		// External dial data is read once and removed from the intent, so a later resume does not
		// start the same action again.
		Bundle b = getIntent().getExtras();
		if (b != null)
		{
			externalAppPhoneNumber = b.getString(EXTERNAL_APP_PHONE_NUMBER);
			externalPhoneIntentAction = b.getString(EXTERNAL_APP_PHONE_INTENT_ACTION);
			getIntent().removeExtra(EXTERNAL_APP_PHONE_NUMBER);
			getIntent().removeExtra(EXTERNAL_APP_PHONE_INTENT_ACTION);
			trace("onResume: externalAppPhoneNumber = " + externalAppPhoneNumber + " Intent action = "+externalPhoneIntentAction);

			MultiIconsButton dialButton = (MultiIconsButton)this.findViewById(R.id.dial);
			if (externalAppPhoneNumber != null)
			{
				// For dial and view actions the number opens the dial pane prefilled; any other
				// action places an audio call directly.
				if (externalPhoneIntentAction.equals(Intent.ACTION_DIAL) ||
					externalPhoneIntentAction.equals(Intent.ACTION_VIEW))
				{
					b = new Bundle();
					b.putString(EXTERNAL_APP_PHONE_NUMBER, externalAppPhoneNumber);
					if (dialButton != null) {
						// Matches when the top pane's toString carries the DialPane class name, as
						// the default Object.toString does; the current dial pane is then rebuilt
						// so it picks up the new number.
						if(mCategory.peek().mCurrentPane.peek().toString().
								contains(mContext.getPackageName().concat(".DialPane"))) {
							Category category = mCategory.peek();
							category.onPaneLeave();
							category.removeDialPane();
							updateCategory(R.layout.main_category, R.drawable.mim_dial, true, b);
						} else {//他のペインに遷移中に外部電話をタップされた
							// When another pane is showing, the dial button's own click handling
							// runs instead of rebuilding the category here.
							dialButton.performClick();
						}
					} else {
						// Without a dial button in the current layout the screen backs out and
						// MainActivity is started again with CLEAR_TOP, carrying the number and
						// action so the new resume handles them.
						Category category = mCategory.peek();
						if (category != null) {
							onBackPressed();
						}
						Intent intent = new Intent(this, MainActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
						b.putString(EXTERNAL_APP_PHONE_INTENT_ACTION, externalPhoneIntentAction);
						intent.putExtras(b);
						startActivity(intent);
					}
				} else {
					// Calls CallActivity.connect directly with the raw number as both dialed and
					// original number, without the checks in connect or conversionDialNumber.
					CallActivity.connect(this, MediaType.AUDIO, externalAppPhoneNumber, externalAppPhoneNumber);
				}
				externalAppPhoneNumber = null;
				externalPhoneIntentAction = null;
			}
		}
		
		// Shows a dialog queued by debugConfigUpdateResolutionsToDb, then clears the request so it
		// appears once.
		if (getApplicationContext().needShowingUnsupportedResolutionDialog()) {
			showUnsupportedResolutionDialog();
			getApplicationContext().resetShowingUnsupportedResolutionDialog();
		}
		
		trace("onResume <<");
	}

	@Override
	public void onPause()
	{
		trace("onPause >>");
		// Removed from the visible list before the pane pauses; kickCallActivity looks in this
		// list to decide whether the main screen is in view.
		getApplicationContext().removeVisibleActivity(this);

		// Fragment pause call.
		mCategory.peek().onPause();
		if (isTransferMode())
		{
			super.onPause();
			trace("onPause <<");
			return;
		}

		try {
			
			// A RuntimeException from the controller's onPause is only printed, while any other
			// exception also destroys the controller.
			mCallController.onPause();
			
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
		super.onPause();

		trace("onPause <<");
	}
	@Override
	public void onStop() {
		trace("onStop >>");

		// Removed from the running list first, so the check below sees whether any other activity
		// of the app is still started.
		getApplicationContext().removeRunningActivity(this);

		if (isTransferMode()) {
			trace("isTransferMode");
			super.onStop();
			trace("onStop <<");
			return;
		}
		
		boolean usePushSetting;
		CallConstants.ControllerState state;
		try {
			// The app counts as backgrounded only when no running activity remains; the wake lock
			// is released at the same time.
			if(getApplicationContext().getRunningActivities().isEmpty()){
				mCallController.notifyAppInForeground(false);
				deactiveWakeLock();
			}

			usePushSetting = mCallController.getPushNotifyOnOff();
			state = mCallController.getCallControllerState();
			trace("onStop check condition to notifyToStartSupree()");
			trace("onStop mIsMethodStartFirstTime="+mIsMethodStartFirstTime);
			trace("onStop usePushSetting="+usePushSetting);
			trace("onStop state="+state);
			// With push enabled and the controller IDLE or STARTING, the service is stopped here;
			// onStart restarts it under the opposite condition.
			if ( (usePushSetting == true)
					&& ( (state == CallConstants.ControllerState.IDLE)
						 ||(state == CallConstants.ControllerState.STARTING) )) {
				trace("onStop need to stop supree.");
				getApplicationContext().notifyToStopSupree(getCallController());
			} else {
				trace("onStop not need to stop supree.");
			}

			mCallController.onStop();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
		super.onStop();
		// Log flushing runs after super.onStop on both exception paths.
		getApplicationContext().debugLogToFile();
		trace("onStop <<");
	}

	@Override
	public void onDestroy() {
		trace("onDestroy >>");
		getApplicationContext().removeExistActivity(this);

		// Transfer mode and an early finish never created the controller, settings or receiver, so
		// teardown is skipped.
		if (isTransferMode() || isFinishedImmediately) {
			super.onDestroy();
			trace("onDestroy <<");
			return;
		}

		// The shared contact cache is cleared and both progress and error dialogs are dismissed
		// before the controller goes, so no window outlives the activity.
		getApplicationContext().getLocalContactMap().clear();
		hideProgressDialog();
		hideErrorDialogs();

		try {

            // The listener is removed before the controller's onDestroy so no state callback
            // reaches a half-destroyed activity.
            mCallController.removeCallListener(this);
            mCallController.onDestroy();

			// Resets the KEY_PUSH setting to false each time the normal screen is destroyed.
			mSettingInfo.putBoolean("KEY_PUSH", false);

			if (gcmCheckPlayServices())
			{
				gcmUnregisterReceiver();
			}

            // When the activity is destroyed because the locale changed, a new MainActivity is
            // started so the app reopens in the new language.
            final int changedConfigurations = getChangingConfigurations();
            if((changedConfigurations & ActivityInfo.CONFIG_LOCALE) != 0) {
                Intent newintent = new Intent(this, MainActivity.class);
                startActivity(newintent);
            }
		} catch(RuntimeException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		getApplicationContext().onDestroyDebugConfigFile();
		super.onDestroy();

		trace("onDestroy <<");
	}

	/** Confirm Service Dialog */
	public void confirmStopService() {

		// OK triggers quitAppAndService; Cancel only closes the dialog.
		new AlertDialog.Builder(this).setTitle(R.string.service_foreground_exit_title).setMessage(R.string.service_foreground_exit_warning)
				.setNegativeButton(R.string.setting_international_cancel, null)
				.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						trace("confirmStopService onClick >>");

						// 進行中呼が終了するまでプログレスダイアログを表示して終了
						quitAppAndService();

						trace("confirmStopService onClick <<");
					}
				}).show();
	}
	
	public void quitAppAndService() {
        trace("quitAppAndService >>");
        // Debug: CallController may be null
        if(mCallController == null)
        {
    		Configurations.errorTrace(Tag, "quitAppAndService: CallController null -> skip");		
            trace("quitAppAndService <<");
            return;
        }
        // A non-cancelable progress dialog blocks input until the controller reports the end of
        // cleanup, then the dialog is removed and the activity finishes.
        showProgressDialog(false);
        mCallController.cleanup(new CallController.OnCallControllerCleanup() {
            @Override
            public void onCleanupFinish() {
                trace("quitAppAndService onCleanupFinish >>");
                hideProgressDialog();
                finish();
                trace("quitAppAndService onCleanupFinish <<");
            }
        });
        trace("quitAppAndService <<");
	}

	@Override
    public void finish() {
		trace("finish >>");
        // Removes the activity from the running and existing lists right away, so
        // application-level checks made before onStop/onDestroy no longer count it.
        super.finish();
        getApplicationContext().removeRunningActivity(this);
        getApplicationContext().removeExistActivity(this);
        trace("finish <<");
    }

	/** Dialog Box for Input Text. */
	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		trace("onCreateDialog >>");
		Dialog dialog = null;
		try {
			// Ids 1 to 3 are built here; id 0 yields no dialog, and every other id (for example
			// HistoryLongClick 4 to HistoryLongClickRetry 8) is built by the top category. Any
			// exception results in null.
			switch (id) {
			case UNKNOWN:
				break;
			case MediaType_2:
				dialog = selectMediatypeDialog(bundle);
				break;
			case LicenseState_2:
				dialog = createUpdateLicenseStateDialog();
				break;
			case PromotionCode:
				dialog = createPromotionCodeInputDialog();
				break;
			default:
				dialog = mCategory.peek().onCreateDialog(id, bundle);
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/** Get the ClipBoard Text */
	public String getClipboardData() {

		// Returns the text of the first clip item, or an empty string when there is no clip, no
		// item, or the item has no text.
		ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		ClipData data = cm.getPrimaryClip();
		if (data == null || data.getItemCount() == 0) {
			return "";
		}
		ClipData.Item item = data.getItemAt(0);
		CharSequence text = item.getText();
		String pasteData = (text != null) ? text.toString() : "";
		return pasteData;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		trace("onPrepareDialog");
		// For dialog id 112 the saved promotion code, or an empty string, is written into the
		// promotion_title view each time the dialog is shown.
		switch (id) {
		case 112:
			// 保存済みのプロモーションコードを表示
	    	TextView promotionCodeText = (TextView)dialog.findViewById(R.id.promotion_title);
	    	String orgPromotionCode = mSettingInfo.getString("PROMOITON_CODE_FOR_SAVING");

	    	if (orgPromotionCode != null)
	    	{
	    		promotionCodeText.setText(orgPromotionCode);
	    	}
	    	else
	    	{
	    		promotionCodeText.setText("");
	    	}
	    	break;
		}

		super.onPrepareDialog(id, dialog);
	}

	@Override
	public void onDismiss(DialogInterface arg0) {
	}

	/** Change Screen. */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		trace("onConfigurationChanged >>");
		try {
			// The pane redraws for the new configuration, then the banner is rebuilt from the
			// controller's current state; failures are only logged.
			mCategory.peek().onConfigurationChanged();

			updateRegistrationState(mCallController.getCallControllerState());
			
		} catch (Exception e) {
			e.printStackTrace();
			Configurations.errorTrace(Tag, "Failed to Configurate Change.");
		}

		trace("onConfigurationChanged <<");
	}

	/** Reset View. */
	protected void resetView() {
		trace("resetView >>");

		// Reinflates the frame layout and asks the top category to rebuild its views on it.
		setContentView(R.layout.main_frame);
		mCategory.peek().resetView();
	}

	/** CleanUp for the Main Activity. */
	protected void cleanup() {
		trace("cleanup >>");

        // The listener is removed first so the controller's cleanup does not call back into this
        // activity; no completion callback is passed.
        mCallController.removeCallListener(this);
        mCallController.cleanup(null);
		trace("cleanup <<");
	}

	/**
	 * 対象の番号に対して発信処理を実行します。
	 * 
	 * @param number 対象の電話番号文字列
	 */
	protected void connect(final String number, MediaType mediaType) {
		trace("connect >>number=" + number + ", mediaType=" + mediaType);
		try {

			// Checks run in order: number, conversion, video ability and trial (video only),
			// network, then controller state; each failed check logs and returns without starting
			// a call.
			if (!checkNumber(number)) {
				Configurations.errorTrace(Tag, "connect error: this number can not use to call.");
				trace("connect <<");
				return;
			}

			final String orgNumber = number;
			// The dialed number is the converted one, while the original is kept for CallActivity
			// to show or record.
			String dialNumber = conversionDialNumber(number);
			trace("connect baseNumber=" + orgNumber);
			trace("connect number=" + dialNumber);

			if (mediaType == MediaType.VIDEO_AUDIO) {
				if (!checkNeon()) {
					Configurations.errorTrace(Tag, "connect error: this model can not to use Video.");
					trace("connect << Error");
					return;
				}
				if (!checkTrialState()) {
					Configurations.errorTrace(Tag, "connect error: this Phone has not been allowed to VideoCall.");
					trace("connect << Error");
					return;
				}
			}

			if (mCallController != null) {
				if (!mCallController.isNetworkAvailable()) {
					Configurations.errorTrace(Tag, "connect error: mCallController.isNetworkAvailable() false");
					showErrorToast(LivyTalkResult.NETWORK_DOWN);
					trace("connect << Error");
					return;
				}
				// Only an IDLE controller may start a call; any other state shows the error toast
				// used for that case and stops here.
				if (mCallController.getCallControllerState() != CallConstants.ControllerState.IDLE) {
					Configurations.errorTrace(Tag,
							"connect error: mCallController.getCallControllerState() != CallConstants.ControllerState.IDLE");
					showErrorToast(LivyTalkResult.EXTENSION_NUMBER_ERROR);
					trace("connect << Error");
					return;
				} else if (CallConstants.ControllerState.INIT.toString().equals(mCallController.getSupreeServiceState())) {
					// When the service reports INIT, its unregister is started, and the call still
					// proceeds to CallActivity.connect.
					Configurations.errorTrace(Tag, "connect error: mCallController.getSupreeServiceState() INIT");
					mCallController.startSupreeUnregister();
				}
			} else {
				Configurations.errorTrace(Tag, "connect error: CallController is null.");
				trace("connect << Error");
				return;
			}

			CallActivity.connect(this, mediaType, dialNumber, orgNumber);

		} catch (Exception e) {
			e.printStackTrace();
			Configurations.errorTrace(Tag, "Failed to start this call.");
			mCallController.onDestroy();
		}

		trace("connect <<");
	}

	/**
	 * 音声通話が可能かどうかを返却します.
	 *
	 * @return true - 可能  false - 不可能
     */
	public boolean isAudioCallAvailable(){
		// Audio is possible only with a controller that is IDLE and has network access; no toast
		// is shown here.
		CallController callController = getCallController();
		boolean bAudio = false;
		if (callController != null) {
			if (callController.getCallControllerState() == CallConstants.ControllerState.IDLE
					&& callController.isNetworkAvailable()) {
				bAudio = true;
			}
		}
		return bAudio;
	}

	/**
	 * ビデオ通話が可能化どうかを返却します.
	 *
	 * @return true - 可能  false - 不可能
     */
	public boolean isVideoCallAvailable(){
		// checkNeon and checkTrialState show a toast when they fail, and the && stops at the first
		// false one, so at most one toast appears.
		return checkNeon() && checkTrialState() && isMenuOpen();
	}

	/**
	 * Before creating the Dialog, Check the Number.
	 * 
	 * @param number
	 *            対象の電話番号文字列
	 * @return true : pass , false : non pass
	 */
	protected boolean checkNumber(String number) {
		trace("checkNumber number = " + number);

		// Null or empty numbers fail without a toast; the strings "-1", "-2" and "-3" fail with
		// the unreachable-number toast; anything else passes.
		boolean result = true;

		// Check the Number.
		if (number == null || number.isEmpty()) {
			result = false;
		}

		else if (number.equals("-1") || number.equals("-2") || number.equals("-3")) {
			showErrorToast(LivyTalkResult.UNREACHABLE_TELEPHONE_NUMBER_ERROR);
			result = false;
		}

		return result;
	}

	/**
	 * Before creating Dialog, Check the Video availability.
	 *
	 * @return true : Video is available , false : Video is not available
	 */
	protected boolean checkNeon() {
		trace("checkNeon >>");

		// Shows the media-type-unavailable toast whenever the controller reports that video is not
		// available.
		boolean videoAvailable = mCallController.isVideoAvailable();
		boolean resultState = true;
		if (videoAvailable == false) {
			showErrorToast(Result.SUPREE_MEDIA_TYPE_NOT_AVAILABLE);
			resultState = false;
		}
		return resultState;
	}

	protected boolean checkTrialState() {
		trace("checkTrialState >>");
		// Video needs a license state of IN_TRIAL or BOUGHT; any other state shows the
		// trial-expired toast.
		CallConstants.LicenseState state = mCallController.getTrialState();
		boolean isAvailable = false;
		if (state == LicenseState.IN_TRIAL || state == LicenseState.BOUGHT) {
			isAvailable = true;
		}

		boolean resultState = true;
		if (isAvailable == false) {
			showErrorToast(Result.SFLC_TRIAL_EXPIRED);
			resultState = false;
		}
		return resultState;
	}
	/**
	 * Check the Application Period. If the Application Period is Overed, A
	 * Message is displayed.
	 */
	protected void checkForTheLicenseFree() {
		trace("checkForTheLicenseFree >>");
		CallConstants.LicenseState state = mCallController.getTrialState();
		trace("checkForTheTrialPeriod State is " + state);

		// For an expired trial the toast is shown once: the HIKARI_LICENSE_CHECK setting records
		// that it appeared.
		switch (state) {
		case TRIAL_EXPIRED:
			boolean isChecked = mSettingInfo.getBoolean("HIKARI_LICENSE_CHECK");
			if (!isChecked) {
				// Show the Messages.
				showErrorToast(LivyTalkResult.TRIAL_EXPIRED);

				Result errorFlag = mSettingInfo.putBoolean("HIKARI_LICENSE_CHECK", true);
				if (errorFlag != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "Failed to update License Check.");
				}
			}
		default:
			break;
		}
		trace("checkForTheLicenseFree <<");
	}

	/**
	 * Initialize/Reset the NGN Registration Information Display.
	 */
	protected void initializeRegistrationState() {
		trace("initializeRegistrationState >>");

		try {
			// Resets the banner to the failed icon and the unconnected text and caches both, so a
			// transfer-mode launch can copy them; a missing view is only printed.
			ImageView registrationStateImage = (ImageView) findViewById(R.id.register_imageview);
			if (registrationStateImage == null) {
				throw new NullPointerException("registrationStateImage is null.");
			}
			TextView registrationStateText = (TextView) findViewById(R.id.register_text);
			if (registrationStateText == null) {
				throw new NullPointerException("registrationStateText is null.");
			}
			registrationStateImage.setImageResource(R.drawable.si_reg_failed);
			registrationStateText.setText(R.string.unconnected);
			
			mRegStateImageID = R.drawable.si_reg_failed;
			mRegStateTelText = (String) registrationStateText.getText();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * ControllerStateの変化に応じて、RegistrationState欄の表示内容を更新します。
	 * 
	 * @param controllerState CallControllerの状態
	 */
	protected void updateRegistrationState(ControllerState controllerState) {
		trace("updateRegistrationState >>" + "controllerState=" + controllerState);
		// Starts from the failed icon and unconnected text; only an IDLE state with a non-empty
		// number replaces them.
		int imageID = R.drawable.si_reg_failed;
		String text = getString(R.string.unconnected);

		ImageView registrationStateImage = (ImageView) findViewById(R.id.register_imageview);
		if (registrationStateImage == null) {
			throw new NullPointerException("registrationStateImage is null.");
		}
		TextView registrationStateText = (TextView) findViewById(R.id.register_text);
		if (registrationStateText == null) {
			throw new NullPointerException("registrationStateText is null.");
		}

		// In the IDLE state the number is shown, with the NGN icon when the controller is in
		// NGN-gateway mode and the standard SIP icon otherwise.
		if (ControllerState.IDLE == controllerState) {
			String sipNumber = getSipNumber();
			if (sipNumber.isEmpty()) {
				text = getString(R.string.unconnected);
			} else {
				text = sipNumber;

				if (mCallController.isNgnGateway()) {
					imageID = R.drawable.si_reg_ngngw;
				} else {
					imageID = R.drawable.si_reg_stdsip;
				}
			}
		}
		registrationStateImage.setImageResource(imageID);
		// When CoreApplication.SHOW_SERVER_IP_ON_UI is on, the SIP server is appended in
		// parentheses for every state except INVALID.
		registrationStateText.setText(text + (CoreApplication.SHOW_SERVER_IP_ON_UI ? (controllerState != ControllerState.INVALID ? "(" + mCallController.getSipServer() + ")" : "") : ""));
		
		// The cached text leaves out the server suffix, so the transfer-mode banner shows only the
		// number or the unconnected text.
		mRegStateImageID = imageID;
		mRegStateTelText = text;
		
		trace("updateRegistrationState << ( " + text + " )");
	}

	/**
	 * SIPサーバに登録している内線番号を取得します。
	 *
	 * @return String 内線番号文字列
	 */
	String getSipNumber() {
		trace("getSipNumber >>");
		String sipNumber;
		// In NGN mode the external telephone number is used, otherwise the SIP number; null
		// becomes an empty string, so callers can test isEmpty.
		boolean isNgn = mCallController.isNgnGateway();
		if (isNgn) {
			sipNumber = mCallController.getExternalTelephoneNumber();
		} else {
			sipNumber = mCallController.getSipNumber();
		}
		if (sipNumber == null) {
			sipNumber = "";
		}
		trace("getSipNumber << ( " + sipNumber + " )");
		return sipNumber;
	}

	/**
	 * Reset to -1 at the start of every updateCategory and set only when a history sub-pane builds
	 * its own history category.
	 */
	private int currentHistoryIcon = -1;

	/**
	 * Update the category.
	 *
	 * @param FromCategory
	 *            Before Category
	 * @param toPane
	 *            After Category
	 * @param isStackUpdate
	 *            Stackの入れ替えをする場合は、true、しない場合false
	 * @param bundle
	 *            遷移に必要なデータを渡すBundle
	 * @return true : Success to update , false : Failed to update
	 */
	public boolean updateCategory(int FromCategory, int toPane, boolean isStackUpdate, Bundle bundle) {
		// Either switches the pane inside the top category (contacts, dial, history and record
		// sub-panes) or builds a new Category and pushes it, replacing the top when isStackUpdate
		// is false. It returns false only on a RuntimeException or a failed pane update.
		trace("updateCategory >>");

		boolean result = true;
		// The source pane defaults to main_pane and is taken from the top category only when that
		// category has more than one pane.
		int fromPane = R.layout.main_pane;

		currentHistoryIcon = -1;

        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // Hides any open soft keyboard before the screen changes.
        imm.hideSoftInputFromWindow(null, 0);

		if (!mCategory.isEmpty() && mCategory.peek().mCurrentPane.size() > 1) {
			fromPane = mCategory.peek().getPaneIcon();
		}

		try {
			// The dial button in the action bar is hidden on every switch outside transfer mode;
			// the add and register buttons are hidden in both modes and shown again only by the
			// layouts that use them.
			if (!isTransferMode()) {
				ImageView dialButton = (ImageView) findViewById(R.id.actionbar_button_dial);
				dialButton.setVisibility(View.GONE);
			}
			ImageView addButton = (ImageView) findViewById(R.id.register_button);
			addButton.setVisibility(View.GONE);
			LinearLayout contactsRegisterButton = (LinearLayout)findViewById(R.id.local_contact_button);
			contactsRegisterButton.setVisibility(View.GONE);

			Category baseCategory;
			// Case labels are resource ids, which must be compile-time constants in this module
			// for the switch to build.
			switch (toPane) {
			case R.drawable.mim_contact:
				// 基本的な連絡先カテゴリのフレームワークを構築
			case R.layout.group_contact_pane:
			case R.drawable.mim_contact_all:
			case R.drawable.mim_contact_group:

				if (FromCategory != R.layout.contacts_category) {
					trace("updateCategory FromCategory is not Contact Category.");
					baseCategory = new Category(this, R.layout.contacts_category);
					baseCategory.initialize(mMenuClickListener);
					if (toPane == R.layout.group_contact_pane) {
						baseCategory.selectButton(R.drawable.mim_contact_group);
					} else {
						baseCategory.selectButton(toPane);
					}
					mCategory.peek().mCurrentPane.peek().onPaneLeave();
				}

				// Contact panes are switched inside the current top category with no stack change;
				// a failed update returns false at once.
				if ( !(mCategory.peek().updatePane(fromPane, toPane, false, bundle)) ) {
					Configurations.errorTrace(Tag, "updateCategory Failed to Reload View.");
					trace("updateCategory <<");
					return false;
				}
				trace("updateCategory <<");
				return true;
			case R.drawable.mim_dial:
				trace("updateCategory toPane=R.drawable.mim_dial");
				// Coming from another category, the top entry is replaced by a fresh main category
				// with the dial button selected before the dial pane is opened.
				if (FromCategory != R.layout.main_category) {
					trace("updateCategory FromCategory is not Main Category.");
					baseCategory = new Category(this, R.layout.main_category);
					baseCategory.initialize(mMenuClickListener);
					baseCategory.selectButton(toPane);
					mCategory.pop();
					mCategory.push(baseCategory);
				}

				if ( !(mCategory.peek().updatePane(fromPane, toPane, true, bundle)) ) {
					Configurations.errorTrace(Tag, "updateCategory Failed to Reload View.");
					trace("updateCategory <<");
					return false;
				}
				trace("updateCategory <<");
				return true;
			case R.drawable.mim_history_notify:
			case R.drawable.mim_history_in:
			case R.drawable.mim_history_in_notify:
			case R.drawable.mim_history_out:
				// History sub-panes are switched in the top category, then the menu and the in/out
				// toggle icons are made visible.
				if (FromCategory != R.layout.history_category) {
					trace("updateCategory FromCategory is not History Category.");
					baseCategory = new Category(this, R.layout.history_category);
					baseCategory.initialize(mMenuClickListener);
					baseCategory.selectButton(toPane);
					currentHistoryIcon = baseCategory.getCurrentButton();
					mCategory.peek().mCurrentPane.peek().onPaneLeave();
				}

				if ( !(mCategory.peek().updatePane(fromPane, toPane, false, bundle)) ) {
					Configurations.errorTrace(Tag, "updateCategory Failed to Reload View.");
					trace("updateCategory <<");
					return false;
				}

				LinearLayout transPoss = (LinearLayout) findViewById(R.id.menu);
				ImageView imgout = (ImageView) findViewById(R.id.history_out);
				ImageView imgin = (ImageView) findViewById(R.id.history_in);
				transPoss.setVisibility(View.VISIBLE);
				imgout.setVisibility(View.VISIBLE);
				imgin.setVisibility(View.VISIBLE);
				trace("updateCategory <<");
				return true;
			case R.drawable.mim_record_all:
			case R.drawable.mim_record_read:
			case R.drawable.mim_record_talk:
			case R.drawable.mim_record_unread:
			case R.drawable.mim_record_unread_new:

				if (FromCategory != R.layout.record_category) {
					trace("updateCategory FromCategory is not Record Category.");
					baseCategory = new Category(this, R.layout.record_category);
					baseCategory.initialize(mMenuClickListener);
					baseCategory.selectButton(toPane);
					mCategory.peek().mCurrentPane.peek().onPaneLeave();
				}
				if ( !(mCategory.peek().updatePane(fromPane, toPane, false, bundle)) ) {
					Configurations.errorTrace(Tag, "updateCategory Failed to Reload View.");
					trace("updateCategory <<");
					return false;
				}
				trace("updateCategory <<");
				return true;
			default:
				// The leaving category gets onLeave before the new one is built, so it can save or
				// stop what it was doing.
				if (!mCategory.isEmpty()) {
					mCategory.peek().onLeave();
                }
				switch (toPane) {
				case R.layout.main_pane:
					baseCategory = new Category(this, R.layout.main_category);
					baseCategory.initialize(mMenuClickListener);
					// A bundle's "position" is applied to the current top pane before the stack
					// changes, which is how popCategory restores the list scroll of the screen
					// being returned to.
					if (bundle != null) {
						mCategory.peek().mCurrentPane.peek().setListViewPosition(bundle.getInt("position"));
					}
					break;
				case R.drawable.mim_local_contacts_all:
					baseCategory = new Category(this, R.layout.local_contacts_category);
					baseCategory.initialize(mMenuClickListener);
					if (bundle != null) {
						mCategory.peek().mCurrentPane.peek().setListViewPosition(bundle.getInt("position"));
					}
					break;
				// These categories take the bundle as their initial data; the contact and
				// local-contact screens get a null menu listener because they have no category
				// icons.
				case R.layout.contact_category:
					baseCategory = new ContactCategory(this,
							R.layout.contact_category, bundle);
					baseCategory.initialize(null);
					break;
				case R.layout.add_local_contact:
					baseCategory = new EditContactCategory(this,
							R.layout.add_local_contact, bundle);
					addButton.setVisibility(View.VISIBLE);
					break;
				case R.layout.local_contact_category:
					baseCategory = new LocalContactCategory(this,
							R.layout.local_contact_category, bundle);
					baseCategory.initialize(null);
					contactsRegisterButton.setVisibility(View.VISIBLE);
					break;
				case R.drawable.ic_settings_white_24dp:
				case R.layout.setting_category:
					baseCategory = new SettingCategory(this,
							R.layout.setting_category);
					break;
				case R.drawable.mim_history:
					baseCategory = new Category(this, R.layout.history_category);
					baseCategory.initialize(mMenuClickListener);
					break;
				case R.drawable.mim_history_new:
					baseCategory = new Category(this, R.layout.history_category);
					baseCategory.initialize(mMenuClickListener);
					break;
				case R.drawable.mim_record:
				case R.drawable.mim_record_new:
					baseCategory = new Category(this, R.layout.record_category);
					baseCategory.initialize(mMenuClickListener);
					break;
				default:
					// An unknown icon leaves baseCategory null; with isStackUpdate false the top
					// is still popped and nothing is pushed.
					baseCategory = null;
					Configurations.errorTrace(Tag, "updateCategory this icon don't know.");
					break;
				}

				// isStackUpdate false swaps the top entry (pop then push); true places the new
				// category above the current one.
				if (mCategory.isEmpty() == false && isStackUpdate == false) {
					mCategory.pop();
				}
				if (baseCategory != null) {
					mCategory.push(baseCategory);
                }
				break;
			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			result = false;
			Configurations.errorTrace(Tag, "updateCategory Update Category is failed.");
			trace("updateCategory <<");
			return result;
		}

		trace("updateCategory <<");
		return result;
	}

	/**
	 * Returns -1 unless the last updateCategory built a history category for a history sub-pane,
	 * in which case it is that category's current button.
	 */
	public int getCurrentHistoryIcon() {
		return currentHistoryIcon;
	}

	/**
	 * Pop category.
	 *
	 * @return true :Success to pop, false: Failed to pop
	 */
	protected boolean popCategory() {
		trace("popCategory >>");

		Category topCategory;
		Bundle b;
		// onLeave is called on the top even when it is the only entry, and false is returned then
		// without popping.
		mCategory.peek().onLeave();
		boolean result = false;
		if (mCategory.size() <= 1) {
			result = false;
		} else {
			int fromCategory = mCategory.peek().getLayoutId();
			mCategory.pop();
			topCategory = mCategory.peek();
			b = topCategory.getBundle();
			// After the pop, the revealed category is redrawn through updateCategory with
			// isStackUpdate false, which in the default branch pops it and pushes a fresh instance
			// built from its pane icon and saved bundle.
			result = updateCategory(fromCategory,
					topCategory.getPaneIcon(), false, b);
		}
		return result;
	}

	/**
	 * トップページへカテゴリを移動します。
	 */
	protected void topCategory() {
		// Each popCategory call lowers the size by one, so this ends with only the root category
		// left.
		while (mCategory.size() > 1) {
			popCategory();
        }
	}

	protected void popCategoryUpdate(String newName) {

		Category newCategory;

		// After the pop the new top must be a LocalContactCategory, otherwise the cast throws; it
		// then receives the new contact name.
		popCategory();

		newCategory = mCategory.peek();
		((LocalContactCategory) newCategory).updateContactInfo(newName);

	}

	protected void retryEditFromHistory(boolean fromHistoryOut) {
		// Rebuilds the history screen from the root, opens the incoming list unless the entry came
		// from outgoing history, then reopens the retry dialog for the saved number and call-log
		// id.
		topCategory();
		updateCategory(R.layout.main_pane, R.drawable.mim_history, true, null);
		if(fromHistoryOut == false){
			updateCategory(R.drawable.mim_history, R.drawable.mim_history_in,
					false, null);
		}

		Bundle bundle = new Bundle();

		bundle.putString(NUMBER, curRegNumber);
		bundle.putLong("_id", curRegCallLogId);

		showDialog(HistoryLongClickRetry, bundle);
	}

	public void endTranferMode(String dialNumber) {
		// Hands the chosen number back to the launching activity under TRANS_TELNUMBER and closes
		// this screen.
		Intent intent = new Intent();
		intent.putExtra(MainActivity.TRANS_TELNUMBER, dialNumber);
		setResult(RESULT_OK, intent);
		trace("Finish after endTranferMode");
		finish();
	}

	protected Dialog selectMediatypeDialog(Bundle bundle) {
		// Returns null when the number fails checkNumber or audio is not possible; otherwise it
		// builds a list dialog titled with the contact name.
		final String number = bundle.getString("number");
		trace("selectMediatypeDialog >> (" + number + ")");

		AlertDialog dialog = null;

		if (!checkNumber(number)) {
			// 非対応番号
			Configurations.errorTrace(Tag, "Call Failed.");
		} else {
			boolean bAudio = isAudioCallAvailable();
			boolean bVideo = isVideoCallAvailable();

			// Video appears as a second item only when isVideoCallAvailable is true, so item 1 can
			// be picked only when video was allowed.
			if (bAudio) {
				final String name = CallInfo.getNameFromNumber(this, number);
				final String audioString = getString(R.string.contact_audio);
				final String videoString = getString(R.string.contact_video);

				final String[] audioVideoItems = new String[] { audioString,
						videoString };
				final String[] audioItems = new String[] { audioString };

				dialog = new AlertDialog.Builder(this).setTitle(name).setItems(
						bVideo ? audioVideoItems : audioItems,
						new DialogInterface.OnClickListener() {
							String mNumber;

							@Override
							public void onClick(DialogInterface dialog,
									int item) {
								try {
									MediaType mediaType;
									// Item 0 is AUDIO and item 1 is VIDEO_AUDIO; any other index
									// would map to OTHER_MEDIA.
									switch (item) {
									case 0:
										mediaType = MediaType.AUDIO;
										break;
									case 1:
										mediaType = MediaType.VIDEO_AUDIO;
										break;
									default:
										mediaType = MediaType.OTHER_MEDIA;
										break;
									}

									MainActivity.this.connect(mNumber,
											mediaType);
								} catch (Exception e) {
									e.printStackTrace();
									mCallController.onDestroy();
									throw new RuntimeException();
								}
							}

							// Stores the number in the listener and returns the listener itself,
							// so it can be set on the builder in one expression.
							DialogInterface.OnClickListener setNumber(
									String number) {
								try {
									mNumber = number;
								} catch (Exception e) {
									e.printStackTrace();
									mCallController.onDestroy();
								}
								return this;
							}
						}.setNumber(number)).create();
				// Kept as the primary showing dialog so hideShowingDialog can dismiss it when
				// another screen takes over.
				setShowingDialog(dialog, true);
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialoginterface) {
						try {
							// Removing the managed dialog on dismiss makes the next showDialog
							// build it again with the new bundle instead of reusing the cached
							// one.
							MainActivity.this.removeDialog(MediaType_2);
						} catch (Exception e) {
							e.printStackTrace();
							mCallController.onDestroy();
						}
					}
				});
			}
		}

		return dialog;
	}

	/** Get to License Information */
	protected Dialog createUpdateLicenseStateDialog() {
		trace("createUpdateLicenseStateDialog >>");
		AlertDialog dialog = null;
		boolean isBought = false;
		try {
			LayoutInflater inflater = LayoutInflater.from(this);

			String message = "";
			int stringId = R.string.settings_charges_status_error;

			// The status text and message depend on the license state; an expired trial shows the
			// expiry info, a trial shows its end date or an error text when no date is known, and
			// any other state keeps the status-error text.
			CallConstants.LicenseState state = mCallController.getTrialState();
			switch (state) {
			case TRIAL_EXPIRED:
				message = getString(R.string.charges_expired_info);
				stringId = R.string.settings_charges_status_expired;
				break;
			case BOUGHT:
				stringId = R.string.settings_charges_status_buy;
				isBought = true;
				break;
			case IN_TRIAL:
				stringId = R.string.settings_charges_status_testting;
				String time = mCallController.getTrialExpiredDate();
				if (time == null || time.isEmpty()) {
					message = getString(R.string.charges_error);
				} else {
					message = String.format(getString(R.string.charges_format), mCallController.getTrialExpiredDate());
				}
				break;
			default:
				break;
			}
			// A bought license gets a simple centered text with OK; every other state uses the
			// license layout inside a ScrollView with the message and a cancel button.
			if (isBought) {
				TextView viewText = new TextView(this);
				viewText.setText(stringId);
				viewText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				dialog = new AlertDialog.Builder(this).setTitle(R.string.settings_charges_title).setView(viewText).setPositiveButton(
						R.string.setting_international_ok, null).create();
			} else {
				View dialogView = inflater.inflate(R.layout.license_select_dialog, null);
				TextView stateText = (TextView) dialogView.findViewById(R.id.license_state);
				stateText.setText(stringId);

				ScrollView scroll = new ScrollView(this);
				scroll.addView(dialogView);

				dialog = new AlertDialog.Builder(this).setView(scroll)
						.setMessage(message).setTitle(R.string.settings_charges_title)
						.setPositiveButton(R.string.setting_international_cancel, null).create();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * ビデオ画像が未設定の場合、デフォルトのpauseイメージを設定します。
	 */
	private void setDefaultImage() {
		trace("setDefaultImage >>");

		// Skipped when there is no controller or it is INVALID, since the video settings cannot be
		// read then.
		if (mCallController == null || mCallController.getCallControllerState() == ControllerState.INVALID) {
			Configurations.errorTrace(Tag, "mCallController is null or ControllerState.INVALID");
			return;
		}

		try {
			String filePath = mCallController.getVideoFilePath();
			boolean isVideoPathEmpty = (filePath == null || filePath.isEmpty());
			if (isVideoPathEmpty) {
				int imageId = mCallController.getVideoResourceId();
				// With no video file set and a negative resource id, the pause image becomes the
				// default video picture; an existing id or file path is left alone.
				if (imageId < 0) {
					Result checkResult = mCallController.setVideoResourceId(R.drawable.image_video_pause);
					if (checkResult != Result.SUCCESSFUL) {
						Configurations.errorTrace(Tag, "setVideoResourceId error with " + checkResult);
					}
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		trace("setDefaultImage <<");
	}

	/** Get to Promotion Code Information */
	protected Dialog createPromotionCodeInputDialog() {
		trace("createPromotionCodeInputDialog >>");
		AlertDialog dialog = null;
		try {
			// The code is typed in four separate boxes and joined with hyphens before being sent
			// for authentication.
			LayoutInflater factory = LayoutInflater.from(this);
			View dialogView = factory.inflate(
					R.layout.promotion_dialog, null);
			final EditText block1 = (EditText) dialogView
					.findViewById(R.id.code_block_first);
			final EditText block2 = (EditText) dialogView
					.findViewById(R.id.code_block_second);
			final EditText block3 = (EditText) dialogView
					.findViewById(R.id.code_block_third);
			final EditText block4 = (EditText) dialogView
					.findViewById(R.id.code_block_fourth);
			ScrollView view = new ScrollView(this);
			view.addView(dialogView);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_charges_promote).setView(view)
					.setPositiveButton(R.string.setting_international_ok,
							new DialogInterface.OnClickListener() {
								private final int PROMOTION_MAX_LENGTH = 20;

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										StringBuffer buffer = new StringBuffer();
										buffer.append(block1.getText().toString()
														+ "-");
										buffer.append(block2.getText().toString()
														+ "-");
										buffer.append(block3.getText().toString()
														+ "-");
										buffer.append(block4.getText().toString()
														+ "-");
										// Each box is followed by a hyphen, so the length is 20
										// only when the boxes hold 16 characters in total, e.g.
										// four boxes of four give "AAAA-BBBB-CCCC-DDDD-".
										if (PROMOTION_MAX_LENGTH == buffer
												.length()) {
											// Appending "ffff" after the trailing hyphen gives the
											// same form updateLicenseOnApp builds from a saved
											// code, e.g. "AAAA-BBBB-CCCC-DDDD-ffff".
											buffer.append("ffff");
											Result result = mCallController
													.startAuthentication(buffer.toString());
											if (result != Result.SUCCESSFUL) {
												showErrorToast(result);
											}
										} else {
											showErrorToast(LivyTalkResult.SETTING_INPUT_PROMOTION_CODE_ERROR);
										}
										removeDialog(101);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							})
					.setNegativeButton(R.string.setting_international_cancel, null).create();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/** Get to Promotion Code Information */
	protected Dialog createPromotionCodeInputForSavingDialog() {
		trace("createPromotionCodeInputForSavingDialog >>");
		AlertDialog dialog = null;
		try {
			LayoutInflater factory = LayoutInflater.from(this);
			View dialogView = factory.inflate(R.layout.promotion_dialog, null);
			final EditText block1 = (EditText) dialogView.findViewById(R.id.code_block_first);
			final EditText block2 = (EditText) dialogView.findViewById(R.id.code_block_second);
			final EditText block3 = (EditText) dialogView.findViewById(R.id.code_block_third);
			final EditText block4 = (EditText) dialogView.findViewById(R.id.code_block_fourth);

			// The same watcher is shared by all four boxes and uses focus to know which box
			// changed.
			TextWatcher watcher = new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Four characters move focus to the next box, and the last box hides the
					// keyboard instead.
					if (s.length() == 4) {
						if (block1.hasFocus()) {
							block2.requestFocus();
						} else if (block2.hasFocus()) {
							block3.requestFocus();
						} else if (block3.hasFocus()) {
							block4.requestFocus();
						} else if (block4.hasFocus()) {
							InputMethodManager imm = (InputMethodManager) block4.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(block4.getWindowToken(), 0);
						}
					}else if(s.length() == 0){
						// Emptying a box moves focus back one box; the first box has nowhere to
						// go.
						if (block1.hasFocus()){

						} else if (block2.hasFocus()) {
							block1.requestFocus();
						} else if (block3.hasFocus()) {
							block2.requestFocus();
						} else if (block4.hasFocus()) {
							block3.requestFocus();
						}
					}
				}
			};

			block1.addTextChangedListener(watcher);
			block2.addTextChangedListener(watcher);
			block3.addTextChangedListener(watcher);
			block4.addTextChangedListener(watcher);

			ScrollView view = new ScrollView(this);
			view.addView(dialogView);

			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.settings_charges_promote_for_saving)
					.setMessage(R.string.settings_charges_promote_message_for_saving)
					.setView(view)
					.setPositiveButton(R.string.setting_international_ok,
							new DialogInterface.OnClickListener() {
								final int PROMOTION_MAX_LENGTH = 19;
								final int PROMOTION_MINIMUM_LENGTH = 3;
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										// Three hyphens join the boxes without a trailing one, so
										// four full boxes give length 19 and four empty boxes give
										// length 3.
										StringBuffer buffer = new StringBuffer();
										buffer.append(block1.getText().toString() + "-");
										buffer.append(block2.getText().toString() + "-");
										buffer.append(block3.getText().toString() + "-");
										buffer.append(block4.getText().toString());

										String promotionCode;
										int length = buffer.length();
										// Length 19 saves the code; length 3 means every box is
										// empty and clears the saved code; any other length shows
										// the input error toast and saves nothing.
										switch (length) {
										case PROMOTION_MAX_LENGTH:
											promotionCode = buffer.toString();
											break;
										case PROMOTION_MINIMUM_LENGTH:
											promotionCode = null;
											break;
										default:
											showErrorToast(LivyTalkResult.SETTING_INPUT_PROMOTION_CODE_ERROR);
											return;
										}
										// The saved code is sent for authentication later by
										// updateLicenseOnApp, when the controller reaches INVALID
										// or IDLE.
										Result result = mSettingInfo.putString("PROMOITON_CODE_FOR_SAVING", promotionCode);
										if (result != Result.SUCCESSFUL) {
											showErrorToast(Result.PROGRAM_ERROR);
										}
									} catch (Exception e) {
										e.printStackTrace();
                                    }
								}
							})
					.setNegativeButton(R.string.setting_international_cancel, null).create();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;
	}

	/**
	 * The Hardware Key or Touch Panel Listener.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		trace("dispatchKeyEvent >> (" + event + ")");

		try
		{
			int keyCode = event.getKeyCode();
			int action = event.getAction();
	
			// Only the key-up of BACK is handled here; every other key and action goes to the
			// superclass.
			if (action == KeyEvent.ACTION_UP)
			{
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// In transfer mode, BACK on the contacts or history list panes closes the
					// picker.
					if (isTransferMode())
					{
						int paneIcon = mCategory.peek().getPaneIcon();
						if (paneIcon == R.drawable.mim_local_contacts_all
								|| paneIcon == R.drawable.mim_contact
								|| paneIcon == R.drawable.mim_history_out
								|| paneIcon == R.drawable.mim_history_in)
						{
							trace("Finish after KEYCODE_BACK isTransferMode");
							finish();
						}
					}
					Category category = mCategory.peek();

					//setting 画面だけ特別なので処理を分離します。
					if (category.getClass() == SettingCategory.class) {
						SettingCategory settingCategory = (SettingCategory) category;
						//設定画面の場合には１つ前の階層に戻るだけにとどめる。
						if (settingCategory.onBack()) {
							return true;
						}
					}

					if (category.getClass() == EditContactCategory.class) {
						EditContactCategory contactCategory = (EditContactCategory) category;
						// The edit-contact screen may consume BACK itself, for example to go back
						// a page within the form.
						boolean handled = contactCategory.isPageBack(event);
						if (handled) {
							return true;
						}
					}

					// Only when the category has no pane left to pop is the category itself
					// changed.
					if (mCategory.peek().popPane() == false){
						LinearLayout l = (LinearLayout) findViewById(R.id.main_root_view);
						// Without the main root view in the layout the user is in a sub-category,
						// so the category is popped; leaving a ContactCategory also refreshes the
						// pane that is uncovered.
						if (l == null)
						{
							popCategory();
							if (category.getClass() == ContactCategory.class) {//宛先入力画面から戻ってきた場合は、ペインも戻る
								mCategory.peek().mCurrentPane.peek().updatePane();
							}
						} else {
							// On the root screen BACK sends the user to the home screen instead of
							// finishing, then resets the stack to the main pane so reopening
							// starts there.
							Intent intent = new Intent(Intent.ACTION_MAIN);
							intent.addCategory(Intent.CATEGORY_HOME);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							updateCategory(R.layout.main_category, R.layout.main_pane, true, null);
						}
					}
					// BACK is always consumed, so the default activity finish never runs from this
					// key.
					return true;
				}
			}
		} catch (NullPointerException e) {
			// Exceptions while handling BACK are logged and the key is still consumed.
			e.printStackTrace();
			Configurations.errorTrace(Tag, "dispatchKeyEvent failed.");
			return true;
		} catch (RuntimeException e) {
			e.printStackTrace();
			Configurations.errorTrace(Tag, "dispatchKeyEvent failed.");
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	/** Create the Option Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Option Menu Item was clicked */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Menu id 1 opens the settings category unless it is already shown; id 2 asks for
		// confirmation, then cleans up and finishes even if cleanup throws.
		switch (item.getItemId()) {
		case Setting:
			int type = mCategory.peek().getLayoutId();
			if (type == R.layout.setting_category) {
				showErrorToast(LivyTalkResult.SETTING_ALREADY_DISPLAYED);
			} else {
				updateCategory(mCategory.peek().getLayoutId(), R.layout.setting_category, true, null);
			}
			break;
		case Finish:
			AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.finish_info).setMessage(R.string.finish_message)
					.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								trace("Application Finish.");
								cleanup();
							} catch (Exception e) {
								e.printStackTrace();
								mCallController.onDestroy();
							} finally {
								trace("Finish after finish_info");
								finish();
							}
						}
					}).setNegativeButton(R.string.setting_international_cancel, null).create();
			dialog.show();
			break;
		}

		return true;
	}

	// ---Set Listener---

	/**
	 * On Change Call Controller State (To Fragment Pane).
	 */
	@Override
	public void onChangeCallControllerState(ControllerState state, Result reason) {
		trace("onChangeCallControllerState() >> (state = " + state + ", reason = " + reason + ")");

		// Failures are shown as toasts, except an IDLE state with a disconnected call, where
		// CallActivity shows the error itself.
		if (reason != Result.SUCCESSFUL) {
			if (state == ControllerState.IDLE && getApplicationContext().hasCalls() && getCallController().getCallState() == CallState.DISCONNECTED) {
				trace("onChangeCallControllerState: There is a call in state DISCONNECTED -> Skip, let CallActivity show error");
			} else {
				showErrorToast(reason);
			}
		}
		getApplicationContext().debugLogToFile();

		// CallController の情報が取得できるタイミングで一度だけAEC設定を行う
		if (state != ControllerState.INVALID && mIsCallControllerInfoAtFirstTime) {
			trace("onChangeCallControllerState: CallController information is set at the first time starting app");
			// The echo canceller is configured from the controller's own values at the first
			// non-INVALID state, and the flag makes sure this happens once per instance.
			mIsCallControllerInfoAtFirstTime = false;
			setEchoCanceller();
		}

		try {
			switch (state) {
			case INVALID:
				trace("onChangeCallControllerState: case INVALID");
				updateLicenseOnApp(reason);
				break;
			case INIT:
				trace("onChangeCallControllerState: case INIT");
					// At INIT the controller's stored SIP-log-collection choice is applied back to
					// it.
					boolean sipLogCollect = mCallController.isSipLogCollectOn();
					mCallController.setSipLogCollect(sipLogCollect);
				break;
			case IDLE:
				trace("onChangeCallControllerState: case IDLE");
				hideErrorDialogs();

				// IDLE is where pending work is done: error dialogs close, any active call gets
				// its screen, the trial toast is checked, a saved promotion code is sent and the
				// license timer is rescheduled.
				kickCallActivity(mCallController.getCallState());

				checkForTheLicenseFree();

				// Promotion Code自動設定処理
				updateLicenseOnApp(reason);

				/// ライセンスタイマーの更新
				checkLicenseTimer();
				break;
			case FAILED:
				trace("onChangeCallControllerState: case FAILED");
				// A missing home gateway is treated as a successful IDLE, so the banner below
				// shows the registered state and no failure dialog is raised.
				if (CallConstants.Result.SUPREE_HGW_NOT_FOUND == reason) {
					state = ControllerState.IDLE;
					reason = Result.SUCCESSFUL;
				}
				if (Result.SUCCESSFUL == reason) {
					// A successful result whose failure the controller calls ignorable ends the
					// method here, skipping the banner update and the category callback.
					if(mCallController.isIgnorableRegisterFailure()){
						trace("onChangeCallControllerState << mCallController.isIgnorableRegisterFailure()");
						return;
					}
				}

				// The failure dialog is held back while a settings sub-level is open, when the
				// reason is success, when the app stopped the service itself, or when one is
				// already waiting.
				boolean isShowFailedDialog = true;
				if( mCategory.peek().getClass() == SettingCategory.class ){
					SettingCategory setting = (SettingCategory) mCategory.peek();
					if(setting.getCurrentLevel() > 0) {
						trace("onChangeCallControllerState: don't show dialog failed in category setting");
						isShowFailedDialog = false;
					}
				}
				trace("onChangeCallControllerState: reason="+reason);
				trace("onChangeCallControllerState: isSupreeStoppedByApp="+getApplicationContext().isSupreeStoppedByApp());
				trace("onChangeCallControllerState: mAlertDialogRegisterFailed="+mAlertDialogRegisterFailed);
				if (reason == Result.SUCCESSFUL
						|| getApplicationContext().isSupreeStoppedByApp()
						|| (mAlertDialogRegisterFailed != null)) {
					Configurations.errorTrace(Tag, "onChangeCallControllerState: don't show dialog failed");
					isShowFailedDialog = false;
				}
				if (isShowFailedDialog) {
					trace("onChangeCallControllerState: dialog failed prepare to show");
					String dialogMsg;
					// An empty server identifier gives the wrong-server message; otherwise the
					// user is asked to check the SIP settings.
					if (mCallController.isEmptyMprId()) {
						dialogMsg = getString(R.string.conversation_msg_wrong_server);
					} else {
						dialogMsg = getString(R.string.failed_reg_sipsetting_input);
					}

					// The dialog is created now but shown 500 ms later, and only if the controller
					// has not become IDLE and the activity is not finishing; clearing the field
					// cancels the pending show.
					mAlertDialogRegisterFailed = new AlertDialog.Builder(this).setMessage(dialogMsg)
							.setPositiveButton(getString(R.string.setting_international_ok), null)
							.create();
					mAlertDialogRegisterFailed.setOnDismissListener(new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							trace("onChangeCallControllerState: dialog failed Dismiss - remove dialog");
							mAlertDialogRegisterFailed = null;
						}
					});
					
					//500ミリ秒後に表示
					sCheckTimeHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
								if (mAlertDialogRegisterFailed != null) { //ダイアログモードの確認
								// CallControllerのステート確認
								if (getCallController().getCallControllerState() == ControllerState.IDLE) {
									trace("onChangeCallControllerState: dialog failed - CallController IDLE - Skip");
									mAlertDialogRegisterFailed = null;
								} else {
									if(isFinishing() == false) {
										trace("onChangeCallControllerState: dialog failed Show after delay");
										mAlertDialogRegisterFailed.show();
									}
								}
							}
						}
					}, 500);
				}
				break;
			default:
				break;

			}

		} catch (RuntimeException e) {
			e.printStackTrace();
			mCallController.onDestroy();
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}

		// The banner and default video image are updated after the switch, using the state as
		// changed for the home-gateway case.
		updateRegistrationState(state);
		setDefaultImage();

		// The top category is told last, after the activity-level handling above.
		mCategory.peek().onChangeCallControllerState(state, reason);
		trace("onChangeCallControllerState <<");
	}
	/**
	 * Each of these fields is non-null from creation until dismissal or hideErrorDialogs, and that
	 * is how duplicate dialogs are suppressed.
	 */
	private AlertDialog mAlertDialogRegisterFailed = null;
	private AlertDialog mAlertDialogAuthenticateFailed = null;
	private AlertDialog mAlertDialogAuthenticateTimeout = null;
	/**
	 * Dismisses any showing dialog and clears every field; clearing also stops a delayed show that
	 * has not run yet, because the posted runnable checks for null.
	 */
	private void hideErrorDialogs() {
		trace("hideErrorDialogs >>");
		//	dialog for failed registration closing
		if (mAlertDialogRegisterFailed != null) {
			if (mAlertDialogRegisterFailed.isShowing()) {
				trace("hideErrorDialogs: dialog of failed registration is showing -->dismiss");
				mAlertDialogRegisterFailed.dismiss();
			}
			mAlertDialogRegisterFailed = null;
		}
		//	dialog for failed authentication dialog closing
		if (mAlertDialogAuthenticateFailed != null) {
			if (mAlertDialogAuthenticateFailed.isShowing()) {
				trace("hideErrorDialogs: dialog of failed authentication is showing -->dismiss");
				mAlertDialogAuthenticateFailed.dismiss();
			}
			mAlertDialogAuthenticateFailed = null;
		}
		//	dialog for failed authentication (timeout) closing
		if (mAlertDialogAuthenticateTimeout != null) {
			if (mAlertDialogAuthenticateTimeout.isShowing()) {
				trace("hideErrorDialogs: dialog of timeout authentication is showing --> dismiss");
				mAlertDialogAuthenticateTimeout.dismiss();
			}
			mAlertDialogAuthenticateTimeout = null;
		}
		
		trace("hideErrorDialogs <<");
	}

	private void updateLicenseOnApp(Result reason) {
		// A bought license or a rejected/used code deletes the saved code; otherwise a saved code
		// is sent with "-ffff" appended, e.g. "AAAA-BBBB-CCCC-DDDD" becomes
		// "AAAA-BBBB-CCCC-DDDD-ffff".
		if (mCallController.getTrialState() == LicenseState.BOUGHT) {
			// 購入済みのため保存中のコードを削除
			mSettingInfo.putString("PROMOITON_CODE_FOR_SAVING", null);
		} else if (reason == Result.SFLC_INVALID_PROMOTION_CODE || reason == Result.SFLC_PROMOTION_CODE_ALREADY_USED) {
			Configurations.errorTrace(Tag, "Invalid Promotion Code");
			mSettingInfo.putString("PROMOITON_CODE_FOR_SAVING", null);
		} else {
			String promotionCode = mSettingInfo.getString("PROMOITON_CODE_FOR_SAVING");
			if (promotionCode != null && !promotionCode.isEmpty()) {
				String flash = "-ffff";
				promotionCode = promotionCode + flash;
				Result errorFlag = mCallController.startAuthentication(promotionCode);
				if (errorFlag != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "startAuthentication failed with the Error : " + errorFlag);
					showErrorToast(errorFlag);
				}
			}
		}

	}

	/**
	 * On Change Call State (To Fragment Pane).
	 */
	@Override
	public void onChangeCallState(final CallState state, Result reason) {
		trace("onChangeCallState >> (state = " + state + ", reason = " + reason + ")");

		try {
			// The call screen is started or updated before the top category hears about the new
			// state.
			kickCallActivity(state);
			mCategory.peek().onChangeCallState(state, reason);
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
		trace("onChangeCallState <<");
	}

	private void gcmRegister()
	{
		trace("gcmRegister >>");

		// A cancelable progress dialog stays up until mGcmBroadcastReceiver hides it after the
		// token result.
		showProgressDialog(true);

		trace("gcmRegister start GcmRegistrationIntentService");

		Intent intent = new Intent(this, GcmRegistrationIntentService.class);
		startService(intent);

		trace("gcmRegister >>");
	}

	private Dialog		mProgressDialog;
	public void showProgressDialog(boolean isCancelable)
	{
		trace("showProgressDialog");

		// Each call replaces the stored reference, so hideProgressDialog dismisses only the most
		// recent one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ProgressDialog);
		builder.setView(new ProgressBar(this));
		builder.setCancelable(isCancelable); 	// if true, user can cancel loading
		mProgressDialog = builder.show();
	}

	public void hideProgressDialog()
	{
		trace("hideProgressDialog");

		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * GCMトークン取得完了の通知を受け取ります。
	 */
	private BroadcastReceiver mGcmBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			trace("onReceive >>");
			trace("onReceive GCM - mGcmBroadcastReceiver Getting Token ID is done");
			// The progress dialog is hidden 500 ms after the result, and only if the activity
			// still exists.
			new Handler(
					Looper.getMainLooper()).postDelayed(
					new Runnable() {
						public void run() {
							if (!MainActivity.this.isDestroyed()) {
								hideProgressDialog();
							}
						}
					}, 500);

			// With a token, the current version code is stored so isAppVersionUpdated returns
			// false next time, and the token is handed to the controller.
			boolean hasToken = gcmHaveToken();
			trace("onReceive GCM - mGcmBroadcastReceiver hasToken=" + hasToken);
			if (hasToken) {
				int versionCode = getAppMinorVersion();
				mSettingInfo.putInt("APP_VERSION", versionCode);
				mCallController.setDeviceToken(gcmGetTokeId());
			}

			trace("onReceive isPushChanged=" + isPushChanged);
			// A push change made while registration was running is reported to the controller
			// here, once the token result is known.
			if (isPushChanged) {
				isPushChanged = false;
				trace("onReceive mCallController.notifyChangePushSetting");
				mCallController.notifyChangePushSetting();
			}
			trace("onReceive <<");
		}
	};

	private void gcmRegisterReceiver() {
		trace("gcmRegisterReceiver >>");
		trace("gcmRegisterReceiver register GcmBroadcastReceiver");

		// Listens for local broadcasts with the BROADCAST_REGISTRATION_COMPLETE action; the same
		// receiver object is unregistered in gcmUnregisterReceiver and onDestroy.
		IntentFilter filter = new IntentFilter("BROADCAST_REGISTRATION_COMPLETE");
		LocalBroadcastManager.getInstance(this).registerReceiver(mGcmBroadcastReceiver, filter);

		trace("gcmRegisterReceiver <<");
	}

	private void gcmUnregisterReceiver()
	{
		trace("gcmUnregisterReceiver >>");
		trace("gcmRegisterReceiver unregister GcmBroadcastReceiver");
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mGcmBroadcastReceiver);
		trace("gcmUnregisterReceiver <<");
	}

	private boolean gcmHaveToken()
	{
		boolean bResult = false;
		// An empty or null stored token counts as no token.
		String token = gcmGetTokeId();
		if (TextUtils.isEmpty(token) == false) {
			bResult = true;
		}
		return bResult;
	}

	public void pushSettingChanged(boolean bData)
	{
		trace("pushSettingChanged >> isChecked="+bData);

		// Turning push on defers the controller notification to mGcmBroadcastReceiver after a new
		// registration; turning it off unregisters and notifies at once.
		isPushChanged =true;
		if (bData)
		{
			trace("pushSettingChanged GCM - Setting Push ON. Need update GCM again.");

			if (gcmCheckPlayServices())
				gcmRegisterReceiver();
			else
				gcmShowErrorPlayServices();
			gcmRegister();

			mCallController.setPushNotifyOnOff(true);
		}
		else
		{
			trace("pushSettingChanged GCM - Setting Push OFF. Remove Push Information");
			if (gcmCheckPlayServices())
				gcmUnregisterReceiver();
			mCallController.setPushNotifyOnOff(false);

			trace("pushSettingChanged isPushChanged="+isPushChanged);
			if (isPushChanged) {
		        isPushChanged = false;
				trace("onReceive mCallController.notifyChangePushSetting");
		        mCallController.notifyChangePushSetting();
			}
		}
		
		trace("pushSettingChanged <<");
	}

	private boolean isAppVersionUpdated()
	{
		// Compares the version code saved after the last token with the installed one; a new
		// install or update makes them differ and forces re-registration.
		int iOldVer = mSettingInfo.getInt("APP_VERSION");
		int iNewVer = getAppMinorVersion();
		return (iOldVer != iNewVer);
	}

	public String gcmGetTokeId() {
		return mSettingInfo.getString("PREF_TOKEN_ID");
	}

	private boolean gcmCheckPlayServices() {
	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		trace("GCM - apiAvailability.isGooglePlayServicesAvailable code = " + resultCode);
	    // SERVICE_VERSION_UPDATE_REQUIRED still counts as usable here, so only other codes disable
	    // push setup.
	    if (resultCode == ConnectionResult.SUCCESS || resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED) {
	        return true;
	    } else {
			return false;
		}
	}

	private static final int GCM_RESOLUTION_REQUEST = 5743;
	private void gcmShowErrorPlayServices() {
		trace("gcmShowErrorPlayServices >>");

	    GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
	    int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if(resultCode != ConnectionResult.SUCCESS && resultCode != ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED){
			// A resolvable problem shows the library's own dialog, with GCM_RESOLUTION_REQUEST as
			// the request code; otherwise the device is logged as unsupported.
			if(apiAvailability.isUserResolvableError(resultCode)){
				apiAvailability.getErrorDialog(this, resultCode, GCM_RESOLUTION_REQUEST).show();
			} else {
				trace("gcmShowErrorPlayServices: This device is not supported.");
			}
		}

		trace("gcmShowErrorPlayServices <<");
	}

	public int getAppMinorVersion()
	{
		try
		{
			// Returns the versionCode, which gcmPrepare and the receiver use to detect an app
			// update; the package lookup failing is turned into a RuntimeException.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			return packageInfo.versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("パッケージが見つかりません:" + e);
		}
	}
	
	public String getAppMajorVersion()
	{
		try
		{
			// Returns the versionName string; the package lookup failing is turned into a
			// RuntimeException.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
			return packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new RuntimeException("パッケージが見つかりません:" + e);
		}
	}

	/**
	 * Call Activityを作動させます。
	 *
	 * @param state 現在のCallState
	 */
	private void kickCallActivity(CallState state) {
		trace("kickCallActivity >> CallState = " + state);
		// Tracks whether a GSM call is active, which later decides whether to return to the home
		// screen after a disconnect.
		boolean isInGsmCall = true;
		if( getApplicationContext().isGsmCallIdle() == true ){
			isInGsmCall = false;
		}
		trace("kickCallActivity isInGsmCall = "+isInGsmCall);
		// An IDLE call state needs no call screen, so nothing else in this method runs.
		if( state == CallState.IDLE ){
			trace("kickCallActivity state == CallState.IDLE");
			trace("kickCallActivity << Skip");
			return;
		}

		boolean isCallScreenCreating = getApplicationContext().isCallScreenCreating();
		trace("kickCallActivity isCallScreenCreating = "+isCallScreenCreating);
		boolean hasCalls = getApplicationContext().hasCalls();
		trace("kickCallActivity hasCalls = "+hasCalls);
		// A new call screen starts only when one is not already being created and the call is
		// incoming or no call exists yet.
		if (!getApplicationContext().isCallScreenCreating() && (state == CallState.INCOMING || !getApplicationContext().hasCalls())) {
			// When the application cannot take calls now, the call is disconnected and the
			// incoming call cancelled instead of opening a screen.
			if (!getApplicationContext().canReceiveCalls()) {
				Configurations.errorTrace(Tag, "kickCallActivity Cannot receive the call");
				getCallController().disconnect();
				getApplicationContext().cancelIncomingCall(null);

				trace("kickCallActivity <<");
				return;
			}

			trace("kickCallActivity start new CallActivity");
			// The creating flag is set before startActivity so a second state change does not open
			// a second CallActivity.
			getApplicationContext().setCallScreenCreating(true);
			Intent newIntent = new Intent(getApplicationContext(), CallActivity.class);

			// A freshly built intent has no extras, so this always yields the controller's current
			// media type value.
			int mediaType = newIntent.getIntExtra(MediaType.class.getName(), mCallController.getCallMediaType().toValue());
			newIntent.putExtra(MediaType.class.getName(), mediaType);

			startActivity(newIntent);
		}
		// An outgoing call closes the dial pane so the main screen is not left on the keypad.
		if (state == CallState.OUTGOING) {
			mCategory.peek().popDialPane();
		}

		boolean isMainScreenVisible;
		if ( getApplicationContext().getVisibleActivity(MainActivity.class) != null ) {
			isMainScreenVisible = true;
		} else {
			isMainScreenVisible = false;
		}
		trace("kickCallActivity isMainScreenVisible = "+isMainScreenVisible);
		// When the call did not start while the app was stopped and the main screen is hidden, a
		// disconnect during a GSM call asks onResume to go home; the request expires after 2000
		// ms.
		if ( (getApplicationContext().isStartCallWhenAppStopped() == false)
				&& (isMainScreenVisible == false)  ) {
			trace("kickCallActivity start call when app isn't stopped and app isn't also visible to user");
			if (isInGsmCall
				&& state == CallState.DISCONNECTING){
				trace("kickCallActivity GSM Incoming Call is in call, call is disconnected -> will move to Home soon");
				mNeedShowDesktop = true;
				new Handler(
						Looper.getMainLooper()).postDelayed(
						new Runnable() {
							public void run() {
								trace("kickCallActivity run >>");
								trace("kickCallActivity run: Cancel move to Home in 2 seconds");
								mNeedShowDesktop = false;
								trace("kickCallActivity run <<");
							}
						}, 2000);
			}
		}
	
		trace("kickCallActivity <<");
	}

	/**
	 * On CompletePlayAudioFile (To Fragment Pane).
	 */
	@Override
	public void onCompletePlayAudioFile(Result reason) {
		trace("onCompletePlayAudioFile()");

		try {
			// Forwarded to the top category; any exception destroys the controller.
			mCategory.peek().onCompletePlayAudioFile(reason);
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
	}

	/**
	 * On Complete Recording Audio File (To Fragment Pane).
	 */
	@Override
	public void onCompleteRecordingAudio(Result reason) {
		trace("onCompleteRecordingAudio()");

		try {
			mCategory.peek().onCompleteRecordingAudio(reason);
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
	}



	/**
	 * On Complete Authentication (To Fragment Pane).
	 */
	@Override
	public void onCompleteAuthentication(LicenseState state, Result reason) {
		trace("onCompleteAuthentication()");

		try {
			mCategory.peek().onCompleteAuthentication(state, reason);
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
	}

	/**
	 * On Change Preview (To Fragment Pane)
	 */
	@Override
	public void onChangePreview(SurfaceView preview, VideoInputDevice effect) {
		trace("onChangePreview()");

		try {
			mCategory.peek().onChangePreview(preview, effect);
		} catch (Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
		}
	}

	/**
	 * Called when a launched activity returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		trace("onActivityResult >>");

		try{
			// The top category handles the result first; an exception destroys the controller and
			// finishes the activity, and the import check below still runs.
			mCategory.peek().onActivityResult(requestCode, resultCode, data);
		} catch(RuntimeException e) {
			e.printStackTrace();
			mCallController.onDestroy();
			trace("onActivityResult: Finish after onActivityResult RuntimeException");
			finish();
		} catch(Exception e) {
			e.printStackTrace();
			mCallController.onDestroy();
			trace("onActivityResult: Finish after onActivityResult Exception");
			finish();
		}

		// A successful phone-book import with extras rebuilds the main category on top of the
		// stack so the new contacts are shown.
		if (requestCode == REQUEST_IMPORT_PHONEBOOK && resultCode == RESULT_OK) {
			Bundle bundle = data.getExtras();
			if (null != bundle) {
				boolean result = updateCategory(R.layout.main_category,
						R.layout.main_pane, true, null);
				assert result;
				if (result == false) {
					trace("onActivityResult: Finish after updateCategory main_category 2");
					finish();
					trace("onActivityResult <<");
					return;
				}
			}
		}
		trace("onActivityResult <<");
	}


	/**
	 * DCオプションを考慮して発信処理のための番号の作成を行います。
	 *
	 * @param number 番号文字列
	 * @return 変換済みの番号文字列
	 */
	public String conversionDialNumber(String number){
		trace("conversionDialNumber >> number = "+number);
		// Builds the number actually dialed from the typed one, applying removal, prefix rewriting
		// and prefix insertion rules from the settings; a malformed CONVERSION setting becomes a
		// RuntimeException.
		StringBuilder conversionedNumber = new StringBuilder(number);
		// The minimum length comes from the key_133 spinner setting and decides whether rules 3 to
		// 6 apply.
		int DCExternalNumMinLength = getSettingExternalNumMinLength();

		// .Pp,Ww; 以降削除
		Pattern pattern = Pattern.compile("[Pp,Ww;]");

		try	{
			trace("conversionDialNumber: Apply rule 1: .Pp,Ww;以降の文字を削除する");
			// Rule 1 cuts the number at the first P, p, comma, W, w or semicolon; e.g.
			// "03(0)1234-5678p99" becomes "03(0)1234-5678".
			Matcher matcher = pattern.matcher(conversionedNumber);
			if( matcher.find() ) {
				conversionedNumber = new StringBuilder(conversionedNumber.toString().substring(0, matcher.start()));
			}
			trace("conversionDialNumber: number = " + conversionedNumber);

			trace("conversionDialNumber: Apply rule 2: 数字、*、#以外の文字を削除する");
			StringBuilder conversionedNumber_Buf = conversionedNumber;
			// Rule 2 keeps only digits, * and #, so "03(0)1234-5678" becomes "03012345678" (11
			// characters); the previous text is kept for rule 3.
			conversionedNumber = new StringBuilder(conversionedNumber.toString().replaceAll("[^\\d*#]", ""));
			trace("conversionDialNumber: number = " + conversionedNumber);

			// Rules 3 to 6 apply only when the digit count reaches the minimum and the typed
			// number does not start with *; otherwise the rule 2 result is dialed.
			if( (conversionedNumber.length() >= DCExternalNumMinLength) && (!(number.startsWith("*"))) ) {
				conversionedNumber = conversionedNumber_Buf;
				trace("conversionDialNumber: Apply rule 3: Remove (0)");
				Boolean isDcZeroDeletionChecked = mSettingInfo.getBoolean("key_134");
				if (isDcZeroDeletionChecked) {
					// Rule 3 works on the text kept before rule 2 and, when key_134 is on, removes
					// every "(0)": "03(0)1234-5678" becomes "031234-5678".
					while (conversionedNumber.indexOf("(0)") != -1) {
						int deletePoint = conversionedNumber.indexOf("(0)");
						conversionedNumber.delete(deletePoint, deletePoint + 3);
					}
				}
				trace("conversionDialNumber: number = " + conversionedNumber);

				trace("conversionDialNumber: Apply rule 4: Apply Number modifications");
				// Rule 4 strips everything except digits, *, # and +, so "031234-5678" becomes
				// "0312345678".
				conversionedNumber = new StringBuilder(
						conversionedNumber.toString().replaceAll("[^\\d*#+]", ""));

				JSONObject mJsonObject = new JSONObject(mSettingInfo.getString("CONVERSION"));
				Boolean toRewriteFlag = false;
				// Each entry whose non-empty prefix is at the start of the current number is
				// replaced by its conversion; entries run in order, so a later one can match the
				// result of an earlier one.
				if (!(mJsonObject.toString().equals("{}"))){
					JSONArray conversionsArray = mJsonObject.getJSONArray("conversions");
					for (int i = 0; i < conversionsArray.length(); i++) {
						JSONObject oo = conversionsArray.getJSONObject(i) ;
						String prefix = oo.getString("prefix");
						String conversion = oo.getString("conversion");
						int startPoint = conversionedNumber.indexOf(prefix);
						if ((!(prefix.isEmpty())) && (startPoint == 0)) {
							conversionedNumber.replace(startPoint, startPoint + prefix.length(), conversion);
							toRewriteFlag = true;
						}
					}
				}
				trace("conversionDialNumber: number = " + conversionedNumber);

				// When no conversion matched, the key_137 value is inserted in front of the
				// number.
				if(!(toRewriteFlag)) {
					trace("conversionDialNumber: Apply rule 5: Insert DC Number");
					String DCExternalNum = mSettingInfo.getString("key_137");
					conversionedNumber.insert(0, DCExternalNum);
					trace("conversionDialNumber: number = " + conversionedNumber);
				}
				// A non-empty key_135 value is inserted in front of everything, after rule 5.
				String DCSpecialNumSetting = mSettingInfo.getString("key_135");
				if (!(DCSpecialNumSetting.equals(""))) {
					trace("conversionDialNumber: Apply rule 6: Insert DC Special Number");
					conversionedNumber.insert(0, DCSpecialNumSetting);
					trace("conversionDialNumber: number = " + conversionedNumber);
				}
				trace("conversionDialNumber << conversionedNumber = "+conversionedNumber.toString());
				return conversionedNumber.toString();
			}
			trace("conversionDialNumber: conversionedNumber.length() < DCExternalNumMinLength || number.startsWith(\"*\")");
			trace("conversionDialNumber << number = "+conversionedNumber.toString());
			return conversionedNumber.toString();

		} catch(JSONException ae) {
			ae.printStackTrace();
			// A JSON error is printed and rethrown unchecked; connect's catch then destroys the
			// controller.
			throw new RuntimeException();
		}
	}

	/**
	 *
	 * 外線発信番号の最小桁数を取得します。
	 *
	 * @return 外線発信番号の最小桁数
	 */
	public int getSettingExternalNumMinLength() {
		// key_133 stores an index into the spinner values for setting 133, and the value at that
		// index is parsed as the minimum length.
		List<String> externalNumMinLengthList = SettingCategory.spinnerValues(getApplicationContext(), 133);
		String DCExternalNumMinLengthIndex = String.valueOf(mSettingInfo.getInt("key_133"));
		return Integer.parseInt(externalNumMinLengthList.get(Integer.parseInt(DCExternalNumMinLengthIndex)));
	}

	/**
	 * On Error.
	 */
	@Override
	public void onError(final Result reason) {
		trace("onError >> (reason is " + reason + ")");


		// Some reasons return early with their own handling; the others fall through to the
		// generic error toast at the end.
		switch (reason) {
		case SUPREE_NETWORK_IF_NOT_FOUND:
			LivyTalkResult.showErrorToast(this, LivyTalkResult.NETWORK_DOWN);
			return;
		case WIFI_DISCONNECTED:
			// A Wi-Fi disconnect shows nothing.
			return;
		case SFLC_UNSUPPORTED:
			trace("onError: Finish after onError SFLC_UNSUPPORTED");
			finish();
			break;

		/** Service */
		case SERVICE_DISCONNECTED:
		case FATAL_ERROR_CALL_CONTROLLER_INIT:
		case FATAL_ERROR_SUPREE_SERVICE_INIT:
			// After a service or init failure the controller is cleaned up, destroyed and created
			// again with this listener; the app finishes only if the new onCreate fails.
			cleanup();

			mCallController.onDestroy();
			mCallController.addCallListener(this);
			Result errorFlag = mCallController.onCreate();
			if (errorFlag != Result.SUCCESSFUL) {
				Configurations.errorTrace(Tag, "onError: Service reboot failed " + errorFlag);
				showErrorToast(reason);
				trace("onError: Finish after onError SERVICE_DISCONNECTED");
				finish();
			}
		break;

		/** SuperError */
		case SFVE_INSUFFICIENT_MEMORY:
		case SFAE_INSUFFICIENT_MEMORY:
		case SUPREE_INSUFFICIENT_RESOURCE:
		case SFLC_INSUFFICIENT_RESOURCE:
			// Out-of-memory and out-of-resource errors destroy the controller and finish the
			// activity, after which the generic toast is still shown.
			mCallController.onDestroy();
			trace("onError: Finish after onError SFVE_INSUFFICIENT");
			finish();
			break;

		case AUTH_SERVER_ERROR_TIMEOUT:
			// Only one timeout dialog may be pending or showing; it appears after 500 ms unless
			// the controller has become IDLE by then.
			if (mAlertDialogAuthenticateTimeout != null) {
				Configurations.errorTrace(Tag, "onError: dialog of timeout authentication is already shown. Don't show again");
				return;
			}
				
			mAlertDialogAuthenticateTimeout = new AlertDialog.Builder(this).setMessage(R.string.failed_auth_resp_timeout)
					.setPositiveButton(getString(R.string.setting_international_ok), null)
					.create();
			
			mAlertDialogAuthenticateTimeout.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					trace("onError: dialog authentication failed Dismiss - remove dialog");
					mAlertDialogAuthenticateTimeout = null;
				}
			});

			//500ミリ秒後に表示
			sCheckTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mAlertDialogAuthenticateTimeout != null) {
						// CallControllerのステート確認
						if (getCallController().getCallControllerState() == ControllerState.IDLE) {
							trace("onError: dialog authentication failed - CallController IDLE - Skip");
							mAlertDialogAuthenticateTimeout = null;
						} else {
							trace("onError: dialog authentication failed Show after delay");
							mAlertDialogAuthenticateTimeout.show();
						}
					}
				}
			}, 500);
			return;
		// NGダイアログを表示
		case AUTH_SERVER_ERROR_NG:
			// ダイアログ重なり回避
			if ((mAlertDialogAuthenticateFailed != null)) {
				// Same pattern as the timeout dialog: one at a time, shown after 500 ms only if
				// the controller is not IDLE.
				Configurations.errorTrace(Tag, "onError: dialog of failed authentication is already shown. Don't show again");
				return;
			}
			mAlertDialogAuthenticateFailed = new AlertDialog.Builder(this).setMessage(R.string.failed_auth_result_ng)
					.setPositiveButton(getString(R.string.setting_international_ok), null)
					.create();

			mAlertDialogAuthenticateFailed.setOnDismissListener(new DialogInterface.OnDismissListener() {
				
				@Override
				public void onDismiss(DialogInterface dialog) {
					trace("onError: dialog authentication failed Dismiss - remove dialog");
					mAlertDialogAuthenticateFailed = null;
				}
			});

			//500ミリ秒後に表示
			sCheckTimeHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
						if (mAlertDialogAuthenticateFailed != null) { //ダイアログモードの確認
						// CallControllerのステート確認
						if (getCallController().getCallControllerState() == ControllerState.IDLE) {
							trace("onError: dialog authentication failed - CallController IDLE - Skip");
							mAlertDialogAuthenticateFailed = null;
						} else {
							trace("onError: dialog authentication failed Show after delay");
							mAlertDialogAuthenticateFailed.show();
						}
					}
				}
			}, 500);
		return;
		// レスポンスメッセージを表示
		case AUTH_SERVER_RESPONS:
			// The server's own message is shown only when it is non-empty.
			String AuthServerMessage = mCallController.getAuthServerMessage();
			trace("onError: AUTH_SERVER_RESPONS : " + AuthServerMessage);
			if (!TextUtils.isEmpty(AuthServerMessage)) {
				new AlertDialog.Builder(this).setMessage(AuthServerMessage).setPositiveButton(getString(R.string.setting_international_ok),
						null).create().show();
			}
			return;
		case AUTH_EXPIRED_CHANGE:
			trace("onError: AUTH_EXPIRED_CHANGE But license is ok");
			return;
		default:
			break;
		}
		// Reached for every reason not handled above, including SFLC_UNSUPPORTED and the fatal
		// errors after their handling.
		showErrorToast(reason);
		trace("onError <<");
	}

	void showErrorToast(final Result reason)
	{
		// The Result overload passes the controller so the message can use its data; the
		// LivyTalkResult overload does not need it.
		LivyTalkResult.showErrorToast(getApplicationContext(),mCallController, reason);
	}
	
	void showErrorToast(final LivyTalkResult result)
	{
		LivyTalkResult.showErrorToast(getApplicationContext(),result);
	}

	private void requestIgnoreBatteryOptimizations() {
		trace("requestIgnoreBatteryOptimizations >>");
		// Below API 23 the battery-optimization check does not apply.
		if(Build.VERSION.SDK_INT < 23) {
			// Android 6.0 (API 23) 未満では処理なし
			trace("Build.VERSION.SDK_INT < 23");
			trace("requestIgnoreBatteryOptimizations << ");
			return;
		}
		try {
			String packageName = getPackageName();
			PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
			// The check is made through reflection on the PowerManager's runtime class; any
			// failure, including a missing method, is only printed.
			Class<?> clazz = Class.forName(pm.getClass().getName());
			Method method = clazz.getDeclaredMethod("isIgnoringBatteryOptimizations", String.class);
			Boolean isIgnoringBatteryOptimizations = (Boolean) method.invoke(pm, packageName);
			// When the app is not exempt, the system screen asking for the exemption is opened for
			// this package.
			if (!isIgnoringBatteryOptimizations) {
				trace("Not Ignoring Battery Optimizations -> Request");
				Intent intent = new Intent();
				intent.setAction("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
				intent.setData(Uri.parse("package:" + packageName));
				startActivity(intent);
			} else {
				trace("Ignoring Battery Optimizations");
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		trace("requestIgnoreBatteryOptimizations <<");
	}

	private boolean checkRequirePermissions() {
		trace("checkRequirePermissions >>");
		if(Build.VERSION.SDK_INT < 23) {
			// no process
			trace("Build.VERSION.SDK_INT < 23");
			trace("checkRequirePermissions << ");
			return true;
		}
		// All three permissions must be granted; the && stops at the first missing one.
		boolean isPermissionOk =(checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				&& checkPermission(Manifest.permission.CAMERA)
				&& checkPermission(Manifest.permission.RECORD_AUDIO));

		if(isPermissionOk) {
			trace("checkRequirePermissions << ");
			return true;
		}
		trace("Permissions is not OK");
		trace("checkRequirePermissions << ");
		return false;
	}

	/**
	 * ビデオ通話の設定が有効かどうかを返却します。
	 * @return false : 無効 , true : 有効
	 */
	public boolean isMenuOpen() {
		// Video is offered only when key_121 is on and either key_129 allows mobile networks or
		// the device is not on a mobile network.
		boolean result = true;
		
		boolean videoCall = mSettingInfo.getBoolean("key_121");
		if(videoCall == false) {
			result = false;
		}
		
		boolean videoCallOnMobileNetwork = mSettingInfo.getBoolean("key_129");
		if (!videoCallOnMobileNetwork && getApplicationContext().is3GLTE()) {
			result = false;
		}
		
		return result;
	}

	private boolean checkPermission(String permission) {
		trace("checkPermission >> " + permission);
		if(Build.VERSION.SDK_INT < 23) {
			// no process
			trace("Build.VERSION.SDK_INT < 23");
			trace("checkPermission << ");
			return true;
		}
		boolean result = true;

		try {
			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			int targetSdkVersion = packageInfo.applicationInfo.targetSdkVersion;
			// Apps targeting API 23 or higher check the runtime grant with ContextCompat, lower
			// targets use PermissionChecker; a failed package lookup leaves the result true.
			if (targetSdkVersion >= 23) {
				int iState = ContextCompat.checkSelfPermission(this, permission);
				if( iState != PackageManager.PERMISSION_GRANTED )
				{
					result = false;
				}
			} else {
				int iState = PermissionChecker.checkSelfPermission(this, permission);
				if( iState != PermissionChecker.PERMISSION_GRANTED )
				{
					result = false;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		trace("checkPermission << " + result);
		return result;
	}

	public Boolean isEchoCancellerAvailable(int checkedItem) {
		Log.i(Tag, "isEchoCancellerAvailable selectedItem:" + checkedItem);
		// Items 0 to 3 mean the echo canceller is on; item 4 means it is off.
		return checkedItem != 4;
	}

	public CallConstants.EchoCancellerType getEchoCancellerType(int checkedItem) {
		Log.i(Tag, "getEchoCancellerType selectedItem:" + checkedItem);
		// Items map to types as 0 and 1 HANDSFREE, 2 HANDSET, 3 AGC_ONLY; any other item gives
		// OTHER, which setEchoCanceller does not send.
		if (checkedItem == 0) return CallConstants.EchoCancellerType.HANDSFREE;
		else if (checkedItem == 1) return CallConstants.EchoCancellerType.HANDSFREE;
		else if (checkedItem == 2) return CallConstants.EchoCancellerType.HANDSET;
		else if (checkedItem == 3) return CallConstants.EchoCancellerType.AGC_ONLY;
		else return CallConstants.EchoCancellerType.OTHER;
	}

	public int getEchoCancellerLevel(int checkedItem) {
		Log.i(Tag, "getEchoCancellerLevel selectedItem:" + checkedItem);
		// Item 1 is the only one at level 2; items 0, 2 and 3 use level 1 and any other gives -1.
		if (checkedItem == 0) return 1;
		else if (checkedItem == 1) return 2;
		else if (checkedItem == 2) return 1;
		else if (checkedItem == 3) return 1;
		else return -1;
	}

	public int getCheckedItem() {
		CallController callController = getCallController();
		// Reverse of the three mappings above: for example HANDSFREE at level 2 gives item 1, at
		// any other level item 0; a disabled canceller or another type gives item 4.
		if (callController.isEchoCancellerAvailable() == true) {
			switch (callController.getEchoCancellerType()) {
				case AGC_ONLY:
					return 3;
				case HANDSFREE:
					if (callController.getEchoCancellerLevel() == 2) return 1;
					else return 0;
				case HANDSET:
					return 2;
			}
		}
		return 4;
	}

	/** Set Echo Canceller.
	 * @return result of the CallController settings
	 */
	private Result setEchoCanceller() {
		trace("setEchoCanceller << ");
		// Reads the controller's current settings as an item and writes them back through the
		// mappings, so the controller ends in a consistent enabled, type and level combination.
		final int selectedItem = getCheckedItem();
		Result boolResult = Result.SUCCESSFUL;

		//check AEC type and set
		boolResult = getCallController().setEchoCancellerAvailable(isEchoCancellerAvailable(selectedItem));
		// Type and level are set only after the enable flag succeeds, and the level only after the
		// type succeeds.
		if (boolResult != Result.SUCCESSFUL) {
			Configurations.errorTrace(Tag, "setEchoCancellerAvailable failed with the error : " + boolResult);
		} else {
			EchoCancellerType type = getEchoCancellerType(selectedItem);
			// OTHER (item 4) sets no type or level; only the enable flag is written.
			if (type != EchoCancellerType.OTHER) {
				boolResult = getCallController().setEchoCancellerType(type);
				if (boolResult != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setEchoCancellerType failed with the error : " + boolResult);
					return boolResult;
				}

				//check AEC level and set
				boolResult = getCallController().setEchoCancellerLevel(getEchoCancellerLevel(selectedItem));
				if (boolResult != Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "setEchoCancellerLevel failed with the error : " + boolResult);
					return boolResult;
				}
			}
			trace("setEchoCanceller >> ");
		}

		return boolResult;
	}

	/** フォーカスに応じてソフトキーボードを表示/非表示にします。 */
	public View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Focus forces the soft keyboard open for the view; losing focus hides it using the
			// view's window token.
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			if (hasFocus) {
				imm.showSoftInput(v, InputMethodManager.SHOW_FORCED);
			} else {
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	};

	/**
	 * Used only when onCreate creates the wake lock.
	 */
	private int PROXIMITY_SCREEN_OFF_WAKE_LOCK = 0x00000020;
	private static final String EXTERNAL_APP_PHONE_INTENT_ACTION="EXTERNAL_APP_PHONE_INTENT_ACTION";
	private static final String EXTERNAL_APP_PHONE_NUMBER="EXTERNAL_APP_PHONE_NUMBER";
	/**
	 * Set by onResume from an external dial intent and read, then cleared, by the menu click
	 * handler or onResume itself.
	 */
	private String externalAppPhoneNumber=null;
	String externalPhoneIntentAction = null;
	/**
	 * True only when onCreate found a call already in progress and finished at once; onDestroy
	 * then skips teardown.
	 */
	private boolean isFinishedImmediately = false;
	/**
	 * Set by kickCallActivity for 2000 ms after a disconnect during a GSM call; onResume shows the
	 * home screen when it is true and always clears it.
	 */
	private boolean mNeedShowDesktop = false;	
	/**
	 * These flags separate the first onStart and onResume from later ones; each is cleared at the
	 * end of its method.
	 */
	private boolean mIsMethodStartFirstTime = true;
	private boolean mIsMethodResumeFirstTime = true;
	/**
	 * Cleared when the echo canceller is first configured in onChangeCallControllerState.
	 */
	private boolean mIsCallControllerInfoAtFirstTime = true;
	/**
	 * Set to the application context in onCreate; used for the package name and the URI grant when
	 * importing.
	 */
	Context mContext;
}
