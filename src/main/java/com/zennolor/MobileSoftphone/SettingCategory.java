/*
 * Builds the settings screen as a three-level list: the top menu, one of three sub-menus (audio,
 * video, number modification), and the modification-plan list. Every level is drawn from
 * mSettingItems through one SettingAdapter. Taps are routed by each row's tag: some open a
 * sub-menu, and others call showDialog with the tag so that onCreateDialog builds the matching
 * dialog. Values are read from and written to the CallController and to the activity's setting
 * store, mostly under keys of the form "key_<tag>". Modification plans live as one JSON string
 * under "CONVERSION", and their rows get tags counted up from CONVERSION_OFFSET. Saving the
 * advanced SIP dialog pushes every field into the controller, then cleans the controller up and
 * recreates it; controller-state callbacks refresh the list and restore tap handling.
 */
package com.zennolor.MobileSoftphone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Subclass of Category that overrides its lifecycle, dialog and call-controller callbacks;
 * mActivity and getMainActivity come from the base class and point at the hosting MainActivity.
 */
public class SettingCategory extends Category {

	private static final String Tag = SettingCategory.class.getSimpleName();
	/**
	 * Root of the certificate file browser, set in the constructor to the app's private files
	 * directory; getItems offers a "../" entry only when the browser is somewhere other than this
	 * root.
	 */
	private String SDCARD_DIR;
	private static final String PARENT_PATH = "../";
	/**
	 * Stored under HIKARI_SETTINGS_FIXED_AMOUNT_TIME by the fixed-amount dialog; the East radio
	 * button maps to this value and the West button maps to FixedAmountTimeWest.
	 */
	private final int FixedAmountTimeEast = 1680000;
	private final int FixedAmountTimeWest = 10680000;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; they
	 * must stay distinct from RequestCodeExportContact.
	 */
	private static final int RequestCodeRingtonePicker = 1;
	private static final int RequestGallery = 2;

	private void trace(String message) {
		Configurations.trace(Tag, message);
	}

	private static final int RequestCodeExportContact = 20;
	/**
	 * Inclusive bounds that every SIP port field is checked against, both on focus loss and again
	 * when the advanced dialog is confirmed.
	 */
	private static final int MinSipPort = 0;
	private static final int MaxSipPort = 65535;
	/**
	 * Default ports that the transport spinner swaps between: switching to TLS turns a field
	 * holding 5060 into 5061, and switching to UDP turns 5061 back into 5060.
	 */
	private static final int SipPort_UDP = 5060;
	private static final int SipPort_TLS = 5061;

	/**
	 * Row tag for the read-only MPR id line; no case in the item-click switch handles it, so
	 * tapping that row does nothing.
	 */
	private static final int MprIdText = 115;

	/**
	 * These tags serve both as row tags and as dialog ids for showDialog and onCreateDialog. They
	 * must differ from each other and stay below CONVERSION_OFFSET, because any tag at or above
	 * 300 is treated as a modification-plan row.
	 */
	public static final int UNKNOWN = 100;
	public static final int License = 101;
	public static final int FixedAmount = 102;
	public static final int RingTone = 103;
	public static final int ResponceTime = 104;
	public static final int RecordTime = 105;
	public static final int FileSending = 106;
	public static final int TalkTime = 107;
	public static final int AdvanceSetting = 108;
	public static final int LicenseText = 109;
	public static final int Version = 110;
	public static final int EchoCanceller = 111;
	public static final int SavePromotionCode = 112;
	private static final int AutoAnswer = 113;
	private static final int SelectFile = 114;

	/**
	 * Hex tags for sub-menus and their rows; several of them (AG722, ADTMFType, the DC tags and
	 * others) also form the "key_<tag>" names under which their values are stored.
	 */
	public static final int AudioSetting			= 0x7B; //0x7B = 123
	public static final int VideoSetting			= 0x7C; //0x7C = 124
	public static final int DialConversion			= 0x7D; //0x7D = 125
	static final int AG722							= 0x7E; //0x7E = 126
	static final int AG729a							= 0x7F; //0x7F = 127
	static final int ADTMFType						= 0x80; //0x80 = 128
	static final int VUseVideoOnMobileNetwork		= 0x81; // 0x81 = 129
	static final int VBitrate						= 0x82; // 0x82 = 130
	static final int VFrameRate					= 0x83; // 0x83 = 131
	static final int VResolution					= 0x84; // 0x84 = 132

	static final int DCExternalNumMinLength		= 0x85; // 0x85 = 133
	static final int DCZeroDeletion				= 0x86; // 0x86 = 134
	static final int DCSpecialNumber				= 0x87; // 0x87 = 135
	static final int DCSetting						= 0x88; // 0x88 = 136
	static final int DCNoSetting					= 0x89; // 0x89 = 137

	/**
	 * Used only as the suffix of the "key_140" flag that records whether the first-run message
	 * about outside calls has been acknowledged.
	 */
	static final int ShownSettingsMessage			= 0x8C; // 0x8C = 140

	static final int PushNotification				= 0x7A;//0x7A = 122

	static final int VideoCall						= 0x79; //0x79 = 121

	static final int ExportPhonebook				= 0x8D;

	/**
	 * Modification-plan rows are tagged CONVERSION_OFFSET plus their position in the JSON array,
	 * so the third plan has tag 302. saveConversion turns an index of 302 back into array slot 2
	 * and replaces that entry; an index below 300, such as the 0 used by the add button, appends a
	 * new entry instead.
	 */
	private static int CONVERSION_OFFSET = 300;

	static String SHARED_PREFERENCE = "SHARED_PREFERENCE";

	/**
	 * Value strings that switch rows carry in place of visible text; sharedSwitchValue picks
	 * between them from the stored boolean.
	 */
	static String SWITCH_ON = "boolean_on";
	static String SWITCH_OFF = "boolean_off";

	/**
	 * Setting-store key for the auto-answer boolean, read by createAutoAnswerItem and written by
	 * the auto-answer dialog.
	 */
	public static final String HIKARI_SETTINGS_AUTO_ANSWER = "HIKARI_SETTINGS_AUTO_ANSWER";

	// Response Time
	public static final int RECORD_AUTOREPLY_DEFAULT = 15;
	/**
	 * Accepted range, in seconds, for the ringing term in the response-time dialog; values outside
	 * 5 to 30 are rejected with an error toast.
	 */
	public static final int RECORD_AUTOREPLY_MIN = 5;
	public static final int RECORD_AUTOREPLY_MAX = 30;

	// Recording Time
	public static final int RECORD_RECORDTIME_DEFAULT = 15;
	/**
	 * Accepted range, in seconds, for the answering-machine recording length entered in the
	 * record-time dialog.
	 */
	public static final int RECORD_RECORDTIME_MIN = 10;
	public static final int RECORD_RECORDTIME_MAX = 60;

	/**
	 * Sub-menu the user last entered (AudioSetting, VideoSetting or DialConversion). saveSettings
	 * and onConfigurationChanged use it to decide what to save or redraw; it starts at -1 and is
	 * not cleared when going back.
	 */
	private int mCurrentTag = -1;
	/**
	 * Backing list of mAdapter; ArrayAdapter.clear and add work on this same list, so whichever
	 * level is showing, its rows are exactly what saveSettings iterates over.
	 */
	private ArrayList<SettingArrayItem> mSettingItems;
	private SettingAdapter mAdapter;
	/**
	 * File-browser adapter, created only by createSelectFileDialog; updateDirectory calls
	 * notifyDataSetChanged on it, so that dialog must have been built first.
	 */
	private ArrayAdapter<Item> mListAdapter = null;
	private List<Item> mListFilesAnddirectories = new ArrayList<SettingCategory.Item>();
	/**
	 * Current folder of the certificate browser. It keeps its value between openings of the
	 * select-file dialog, so a later opening starts where the last one ended.
	 */
	private String mDirectoryPath;
	/**
	 * Full path of the certificate file picked in the browser. When it is non-null it replaces the
	 * controller's stored certificate file name on save, even if the text field shows only a short
	 * display name.
	 */
	String realCertFile = null;

	/**
	 * onBack decrements this value, and only the DCSetting row leads to level 2.
	 */
	private int currentLevel = 0; // 0: top menu, 1: sub-menu, 2: modification plan list

	/**
	 * Set after a gallery pick so that, the next time the image row is built, a failure to decode
	 * the chosen file shows one error toast and then clears the flag.
	 */
	private boolean mRequestGallery;

	/**
	 * Records that the advanced dialog was requested while the controller was INVALID;
	 * onChangeCallControllerState then dismisses progressDialog and opens the dialog.
	 */
	boolean isSipSettingDialogClicked;
	ProgressDialog progressDialog;

	/**
	 * Stop-service button in the activity's layout; the constructor makes it visible and onBack
	 * hides it when leaving the top level.
	 */
	ImageView stopService;

	/**
	 * Keeps showDialConversion from stacking a second country dialog on repeated calls; it is
	 * cleared by the dialog's OK or Cancel button and by returning to the top level.
	 */
	private boolean shownFlag = false;

	/**
	 * One row of the certificate file browser: the display name, the absolute path (for "../" this
	 * is the folder being left), and whether the row is a selectable file rather than a folder.
	 */
	private class Item {
		String mName = "";
		String mPath = "";
		boolean mIsFile = false;

		public Item(String name, String path, boolean isFile) {
			mName = name;
			mPath = path;
			mIsFile = isFile;
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	/**
	 * Draws browser rows with a file or folder icon, reusing recycled row views through a
	 * ViewHolder kept in the view's tag.
	 */
	private class FileListAdapter extends ArrayAdapter<Item> {
		public FileListAdapter(Context context, List<Item> objects) {
			super(context, R.layout.file_browser_item, objects);
		}

		@Override
		public View getView(int position, View rowView, ViewGroup parent) {
			Item item = getItem(position);

			// A missing item returns the recycled view unchanged; if that view is null the list
			// receives null.
			if (item == null) {
				return rowView;
			}

			ViewHolder holder;
			// The layout is inflated and its children looked up only for a new row view; recycled
			// views reuse the cached holder, so findViewById runs once per view.
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				rowView = inflater.inflate(R.layout.file_browser_item, parent, false);

				holder = new ViewHolder();
				holder.mIcon = (ImageView) rowView.findViewById(R.id.iv_icon);
				holder.mName = (TextView) rowView.findViewById(R.id.tv_file_name);

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder) rowView.getTag();
			}

			holder.mName.setText(item.mName);
			if (item.mIsFile) {
				holder.mIcon.setImageResource(R.drawable.icon_file);
			} else {
				holder.mIcon.setImageResource(R.drawable.icon_folder);
			}

			return rowView;
		}

		private class ViewHolder {
			ImageView mIcon;
			TextView mName;
		}
	}

	/**
	 * Order matters here: the adapter must exist before updateResolutions configures it, the
	 * top-level rows must be built before the adapter is attached, and the click listener is
	 * installed last.
	 */
	public SettingCategory(MainActivity activity, int id) {
		super(activity, id);
		trace("Constructor >>");

		// The browser root and its starting folder are the same path, so the first listing has no
		// "../" entry.
		SDCARD_DIR = mDirectoryPath = activity.getFilesDir().getPath();

		mSettingItems = new ArrayList<SettingArrayItem>();
		mAdapter = new SettingAdapter(getMainActivity(), R.layout.setting_category, mSettingItems);

		stopService = (ImageView)getMainActivity().findViewById(R.id.confirm_stop_service);

		updateResolutions();

		if (stopService.getVisibility() == View.GONE) {
			stopService.setVisibility(View.VISIBLE);
		}

		stopService.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				trace("stopServiceButton setOnClickListener onClick >>");
				// With push notification on, the app and service are quit at once, and the button
				// is made unclickable to block a second quit; otherwise the activity asks for
				// confirmation first.
				if (getMainActivity().getCallController().getPushNotifyOnOff()) {
					v.setClickable(false);
					getMainActivity().quitAppAndService();
				} else {
					getMainActivity().confirmStopService();
				}

				trace("stopServiceButton setOnClickListener onClick <<");
			}
		});

		createAllItems();
		getListView().setAdapter(mAdapter);
		setListener();

		// The stored value is cast and unboxed, so it must be a Boolean; a missing value would
		// throw here.
		boolean shown = (boolean)sharedValue(ShownSettingsMessage);
		if (!shown) {
			new AlertDialog.Builder(activity)
					.setMessage(R.string.setting_message_outside_calls)
					.setPositiveButton(R.string.setting_international_ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {

									// Builds "key_140", the same key that
									// sharedValue(ShownSettingsMessage) reads, so after OK the
									// message is not shown on later constructions.
									String key = String.format("key_%s", ShownSettingsMessage);
									mActivity.getSettingInfo().putBoolean(key, true);

								}
							}).show();
		}
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public int getCurrentTag() {
		return mCurrentTag;
	}

	/**
	 * Wraps a title resource, a display value and a tag into a row; the tag later decides what a
	 * tap on the row does.
	 */
	private SettingArrayItem createItem(
			int resourceId,
			String value,
			int tag) {
		SettingArrayItem saItem =
				new SettingArrayItem(mActivity.getString(resourceId), value, tag);
		return saItem;
	}

	/**
	 * Picks the title from the trial state; a state not listed below keeps the error title.
	 */
	private SettingArrayItem createLicenseStateItem() {
		trace("createLicenseStateItem");

		int resourceId = R.string.settings_charges_title_error;

		CallConstants.LicenseState licenseState = getCallController().getTrialState();

		switch (licenseState) {
			case TRIAL_EXPIRED:
				resourceId = R.string.settings_charges_title_expired;
				break;

			case IN_PROGRESS:
				resourceId = R.string.settings_charges_title_in_progress;
				break;

			case IN_TRIAL:
				resourceId = R.string.settings_charges_title_testting;
				break;

			case BOUGHT:
				resourceId = R.string.settings_charges_title_buy;
				break;

			default:
				break;
		}

		return createItem(
				resourceId, getString(R.string.settings_charges_info), License);
	}

	/**
	 * Shows "off" unless the controller reports the echo canceller as available. HANDSFREE has two
	 * labels chosen by level (level 2 gives the second, any other level the first), and OTHER is
	 * labelled as handset.
	 */
	private SettingArrayItem createEchoCancellerItem() {
		trace("createEchoCancellerItem");

		int resourceId = R.string.echo_cancellr_off;

		boolean isEnable = getCallController().isEchoCancellerAvailable();
		if (isEnable) {
			CallConstants.EchoCancellerType mode = getCallController().getEchoCancellerType();
			int level = getCallController().getEchoCancellerLevel();
			switch (mode) {
				case HANDSET:
					resourceId = R.string.echo_cancellr_param_handset;
					break;
				case HANDSFREE:
					resourceId = (level == 2) ? R.string.echo_cancellr_param_handsfree2 : R.string.echo_cancellr_param_handsfree1;
					break;
				case AGC_ONLY:
					resourceId = R.string.echo_cancellr_param_agc_only;
					break;

				case OTHER:
					resourceId = R.string.echo_cancellr_param_handset;
					break;
				default:
					resourceId = R.string.echo_cancellr_off;
					break;
			}
		}
		return createItem(
				R.string.echo_cancellr_title, getString(resourceId), EchoCanceller);
	}

	private SettingArrayItem createFixedAmountItem() {
		trace("createFixedAmountItem");

		return createItem(
				R.string.fixed_amount_title_menu,
				getString(R.string.settings_advance_info),
				FixedAmount);
	}

	/**
	 * The label is chosen in three ways: the silent marker gives the silence text; a null or empty
	 * path gives the default text; any other path is looked up in MediaStore by its DATA column.
	 * In that last case the row _ID is appended to the table URI and RingtoneManager is asked for
	 * the ringtone's title. No match, no cursor or no Ringtone all fall back to the default text.
	 */
	private SettingArrayItem createRingToneItem() {
		trace("createRingToneItem");

		Uri uri = null;
		String pathValue = getCallController().getRingTonePath();
		String pathName = null;

		// pathValue is dereferenced before the null test on the next branch, so getRingTonePath
		// must return a non-null string.
		if (0 == pathValue.compareTo(CallConstants.RINGER_MODE_SILENT)) {
			pathName = getString(R.string.settings_ringtone_silence);
		} else if (pathValue == null || pathValue.isEmpty()) {
			pathName = getString(R.string.settings_ringtone_default);
		} else {
			ContentResolver resolver = mActivity.getContentResolver();
			// getContentUriForPath chooses the internal or external audio table from the path, and
			// the same table URI is reused to build the item URI below.
			Uri external = MediaStore.Audio.Media.getContentUriForPath(pathValue);
			Cursor cursor = resolver.query(
					external,
					new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA},
					MediaStore.Audio.Media.DATA + " =?",
					new String[]{pathValue},
					null
			);

			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int audio_id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
						// For example, a row with _ID 42 gives the table URI followed by "/42".
						uri = Uri.withAppendedPath(
								external,
								String.valueOf(audio_id)
						);
					}
				} finally {
					// The cursor is closed in finally, so it is released even if reading the id
					// column throws.
					cursor.close();
				}
			}

			if (uri != null) {
				Ringtone ringtone = RingtoneManager.getRingtone(mActivity, uri);
				if (ringtone != null) {
					pathName = ringtone.getTitle(mActivity);
					trace("RingToneTitle is " + pathName);
				} else {
					pathName = getString(R.string.settings_ringtone_default);
				}

			} else {
				pathName = getString(R.string.settings_ringtone_default);
			}
		}

		return createItem(
				R.string.settings_ringtone,
				pathName,
				RingTone
		);
	}

	/**
	 * Label is the on or off text for the stored HIKARI_SETTINGS_AUTO_ANSWER flag.
	 */
	private SettingArrayItem createAutoAnswerItem() {
		trace("createAutoAnswerItem");

		String autoAnswerName = getString(mActivity.getSettingInfo().getBoolean(HIKARI_SETTINGS_AUTO_ANSWER) ?
				R.string.on : R.string.off);

		return createItem(
				R.string.settings_auto_accept,
				autoAnswerName,
				AutoAnswer
		);
	}

	/**
	 * Combines the ringing term and the answering mode; for example, a term of 15 with the mode on
	 * gives the sec_format text for 15, then " : ", then the on text.
	 */
	private SettingArrayItem createResponseTimeToAnswerSettingItem() {
		trace("createResponseTimeToAnswerSettingItem");

		int term = getCallController().getRingingTerm();
		boolean on = getCallController().getAnsweringMode();

		String onoff = getString(on ? R.string.on : R.string.off);

		StringBuffer sbInfo = new StringBuffer();
		sbInfo.append(
				String.format(getString(R.string.sec_format),
						Integer.valueOf(term))).append(" : ").append(onoff);

		return createItem(
				R.string.settings_answer_time, sbInfo.toString(), ResponceTime);
	}

	private SettingArrayItem createRecordTimeItem() {
		trace("createRecordTimeItem >>");

		int time = getCallController().getAnsweringRecordTerm();
		String info = String.format(getString(R.string.sec_format), Integer.valueOf(time));

		return createItem(
				R.string.settings_record_time, info, RecordTime);
	}

	private SettingArrayItem createTotalTalkTimeItem() {
		trace("createTotalTalkTimeItem >>");

		String info = getTotalTalkTime();

		return createItem(
				R.string.settings_talk_time, info , TalkTime);
	}

	/**
	 * The SIP number is fetched only while the controller is IDLE. In any other state, or when the
	 * number is empty, the row shows the generic info text instead of the extension prefix
	 * followed by the number.
	 */
	private SettingArrayItem createAdvancedSettingItem(CallConstants.ControllerState state) {
		trace("createAdvancedSettingItem >>");

		String number = "";
		if (CallConstants.ControllerState.IDLE == state) {
			number = mActivity.getSipNumber();
		}
		if (number.isEmpty()) {
			number = getString(R.string.settings_advance_info);
		} else {
			number = getString(R.string.settings_advance_extension_info) + number;
		}

		trace("createAdvancedSettingItem: Number=" + number);
		trace("createAdvancedSettingItem << OK");

		return createItem(
				R.string.settings_advance,
				number,
				AdvanceSetting
		);
	}

	private SettingArrayItem createExportPhonebookItem() {

		return (createItem(
				R.string.setting_settings_contacts_export,
				getString(R.string.settings_advance_info),
				ExportPhonebook
		));
	}

	private SettingArrayItem createLicenseTextItem() {

		return (createItem(
				R.string.settings_license_text,
				getString(R.string.settings_charges_info),
				LicenseText
		));
	}

	private SettingArrayItem createSavingPromotionCodeItem() {

		return createItem(
				R.string.settings_charges_code_input_for_saving,
				getString(R.string.settings_advance_info),
				SavePromotionCode);
	}

	/**
	 * The version name comes from the package manager; a lookup failure propagates to
	 * createAllItems, where it is logged and the remaining top-level rows are skipped.
	 */
	private SettingArrayItem createVersionItem() throws PackageManager.NameNotFoundException {
		trace("createVersionItem >>");

		String versioninfo = mActivity.getPackageManager().getPackageInfo(getMainActivity().getPackageName(), PackageManager.GET_META_DATA).versionName;
		SettingArrayItem saItem = createItem(
				R.string.settings_version,
				versioninfo,
				Version
		);

		saItem.enabled = true;
		return saItem;
	}

	private SettingArrayItem createMprIdItem() {
		trace("createMprIdItem >>");

		// Hyphens are inserted at the highest offset first so that the lower offsets still point
		// at the original characters; for example, "ABCDEFGHIJKLMNOP" becomes
		// "ABCD-EFGH-IJKL-MNOP". A non-empty id must have at least 12 characters, or insert
		// throws.
		StringBuilder mprIdString = new StringBuilder( mActivity.getCallController().getMprId() );
		if ( !mprIdString.toString().equals("") ) {
			mprIdString.insert(12, '-');
			mprIdString.insert(8, '-');
			mprIdString.insert(4, '-');
		}

		return createItem(
				R.string.setting_settings_mpr_id,
				mprIdString.toString(),
				MprIdText
		);
	}

	/**
	 * Builds the mute-image row with a thumbnail. An empty path uses the built-in pause image;
	 * otherwise the file is decoded at reduced size, and a failed decode also falls back to the
	 * pause image.
	 */
	private SettingArrayItem createFileSendImageItem() {
		trace("createFileSendImageItem >>");

		String title = getString(R.string.settings_mute_image);
		String muteImagePath = getCallController().getVideoFilePath();
		trace("muteImagePath : " + muteImagePath);

		Bitmap bitmap = null;
		if (muteImagePath != null && !muteImagePath.isEmpty()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode only reads the image size into options, without allocating pixels.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(muteImagePath, options);
			// Scale factor chosen so the result fits roughly within 100 by 75. For example, a
			// 1600x1200 image gives w = 17 and h = 17, so inSampleSize 17 is requested.
			int w = (options.outWidth / 100) + 1;
			int h = (options.outHeight / 75) + 1;
			int sample = Math.max(w, h);

			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			bitmap = BitmapFactory.decodeFile(muteImagePath, options);

			if (bitmap == null) {
				bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.image_video_pause);
				// Only a failure right after a gallery pick is reported, and only once, because
				// the flag is cleared here.
				if (mRequestGallery) {
					mRequestGallery = false;
					mActivity.showErrorToast(LivyTalkResult.SETTING_IMAGE_ERROR);
				}
			}
		} else {
			bitmap = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.image_video_pause);
		}

		return (
				new SettingArrayItem(title, null, bitmap, FileSending)
		);
	}

	/**
	 * Reads the value stored under "key_" plus the decimal tag, such as "key_126" for AG722; the
	 * same key format is used wherever these values are written.
	 */
	private Object sharedValue(int tag) {
		String key = String.format("key_%s", tag);
		return mActivity.getSettingInfo().loadSettingInfo(key);
	}

	private String sharedSwitchValue(int tag) {
		// The stored value must be a Boolean; it is mapped to the SWITCH_ON or SWITCH_OFF string
		// rather than shown as text.
		return (boolean)sharedValue(tag) ? SWITCH_ON : SWITCH_OFF;
	}

	/**
	 * Spinner and text rows take the stored object's string form, so a stored spinner position
	 * shows up as its number text.
	 */
	private String sharedSpinnerValue(int tag) {
		return sharedValue(tag).toString();
	}

	private String sharedTextValue(int tag) {
		return sharedValue(tag).toString();
	}

	private SettingArrayItem createVideoCallItem() {
		return (createItem(R.string.settings_video_call,
				sharedSwitchValue(VideoCall), VideoCall));
	}

	/**
	 * Unlike the other switch rows, push notification reads its state from the controller rather
	 * than from the setting store.
	 */
	private SettingArrayItem createPushNotificationItem() {
		trace("createPushNotificationItem");
		String push = SWITCH_OFF;
		if (mActivity.getCallController().getPushNotifyOnOff()) {
			push = SWITCH_ON;
		}
		trace("createPushNotificationItem push: " + push);
		return (createItem(R.string.setting_settings_push_notification,
				push, PushNotification));
	}

	private SettingArrayItem createAudioSettingItem() {

		return (createItem(R.string.setting_settings_audio_settings,
				getString(R.string.settings_advance_info), AudioSetting));
	}

	private SettingArrayItem createVideoSettingItem() {

		return (createItem(R.string.setting_settings_video_settings,
				getString(R.string.settings_advance_info), VideoSetting));
	}

	private SettingArrayItem createDialConversionItem() {
				return (createItem(R.string.setting_settings_number_modifications,
				getString(R.string.settings_advance_info), DialConversion));
	}

	private SettingArrayItem createG722Item() {
		return (createItem(R.string.settings_audio_g722,
				sharedSwitchValue(AG722), AG722));
	}

	private SettingArrayItem createG729aItem() {
		return (createItem(R.string.settings_audio_g729,
				sharedSwitchValue(AG729a), AG729a));
	}

	private SettingArrayItem createDTMFTypeItem() {
		return (createItem(R.string.setting_audio_settings_dtmf_type,
				sharedSpinnerValue(ADTMFType), ADTMFType));
	}

	private SettingArrayItem createUseMobileNetworkItem() {
		return (createItem(R.string.settings_video_use_mobile_network,
				sharedSwitchValue(VUseVideoOnMobileNetwork), VUseVideoOnMobileNetwork));
	}

	private SettingArrayItem createBitrateItem() {
		return (createItem(R.string.setting_sip_settings_bitrate,
				sharedSpinnerValue(VBitrate), VBitrate));
	}

	private SettingArrayItem createFrameRateItem() {
		return (createItem(R.string.setting_sip_settings_framerate,
				sharedSpinnerValue(VFrameRate), VFrameRate));
	}

	private SettingArrayItem createResolutionItem() {
		return (createItem(R.string.setting_sip_settings_display_size,
				sharedSpinnerValue(VResolution), VResolution));
	}

	private SettingArrayItem createDCExternalNumMinLengthItem() {
		return (createItem(R.string.setting_number_mod_minimum_digits_trunk_calls,
				sharedSpinnerValue(DCExternalNumMinLength), DCExternalNumMinLength));
	}

	private SettingArrayItem createDCZeroDeletionItem() {
		return (createItem(R.string.setting_number_mod_delete_zero,
				sharedSwitchValue(DCZeroDeletion), DCZeroDeletion));
	}

	private SettingArrayItem createDCSpecialNumberItem() {
		trace("createDCSpecialNumberSettingItem >>");
		// The stored object is converted with toString before the null test, so a value must exist
		// under "key_135".
		String specialNumString =sharedValue(DCSpecialNumber).toString();

		if (specialNumString == null) {
			specialNumString = "";
		}

		return (createItem(R.string.setting_number_mod_trunk_access_number,
				specialNumString, DCSpecialNumber));
	}

	private SettingArrayItem createDCSettingItem() {
		return (createItem(R.string.setting_number_mod_modification_plan,
				getString(R.string.settings_advance_info), DCSetting));
	}

	private SettingArrayItem createDCNoSettingItem() {
		trace("createDCSettingItem >>");
		// Same pattern as the trunk-access row, reading the number stored under "key_137".
		String dcNoSettingString = sharedValue(DCNoSetting).toString();
		if (dcNoSettingString == null) {
				dcNoSettingString = "";
		}

		return (createItem(R.string.setting_number_mod_adding_number_wo_modificactions,
				dcNoSettingString , DCNoSetting));
	}

	/**
	 * Reverts the action bar and saves the current sub-menu before dropping a level. Arriving at 0
	 * rebuilds the top menu and re-enables the country prompt. Arriving at 1 means the plan list
	 * was left, so the header that showDCSetting added is removed and the number-modification
	 * sub-menu is redrawn. Any other result means the top menu itself was left: the stop button is
	 * hidden and false is returned, so the caller handles back.
	 */
	public boolean onBack() {
		trace("onBack >>");
		boolean isProcessed = false;

		revertActionBar();
		saveSettings();

		--currentLevel;

		if (currentLevel == 0) {
			updateAllItems();
			shownFlag = false;
			isProcessed = true;
			trace("onBack <<");
		} else if (currentLevel == 1) {
			ListView lvMenu = getListView();
			// Finds the header by the id set in its layout; removeHeaderView needs the same view
			// instance that showDCSetting added.
			LinearLayout llHeader = (LinearLayout)mActivity.findViewById(R.id.setting_header);
			lvMenu.removeHeaderView(llHeader);
			showDialConversion();
			isProcessed = true;
			trace("onBack <<");
		}
		else {
			if (stopService.getVisibility() == View.VISIBLE) {
				stopService.setVisibility(View.GONE);
			}
			isProcessed = false;
			trace("onBack <<");
		}

		return isProcessed;
	}

	/**
	 * Swaps the registration info for a title bar showing the given string; revertActionBar undoes
	 * this.
	 */
	private void modifyActionBar(int id) {

		LinearLayout registerInfo = (LinearLayout) mActivity.findViewById(R.id.register_info);
		registerInfo.setVisibility(View.GONE);

		LinearLayout actionBarTitle = (LinearLayout) mActivity.findViewById(R.id.actionbar_title);
		actionBarTitle.setVisibility(View.VISIBLE);

		TextView actionbarTitleText = (TextView) mActivity.findViewById(R.id.actionbar_title_text);
		actionbarTitleText.setText(getString(id));
	}

	private void revertActionBar() {

		LinearLayout registerInfo = (LinearLayout) mActivity.findViewById(R.id.register_info);
		registerInfo.setVisibility(View.VISIBLE);

		LinearLayout actionBarTitle = (LinearLayout) mActivity.findViewById(R.id.actionbar_title);
		actionBarTitle.setVisibility(View.GONE);

		ImageView addButton = (ImageView) mActivity.findViewById(R.id.actionbar_button_add);
		// Also hides the add button that checkConversion shows on the plan list, so it does not
		// remain visible on other levels.
		addButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Replaces the rows in place with the audio sub-menu; the rows' order is also the order in
	 * which saveSettings visits them.
	 */
	private void showAudioSetting() {
		trace("showAudioSetting >>");
		mAdapter.clear();

		mAdapter.add(createEchoCancellerItem());
		mAdapter.add(createG722Item());
		mAdapter.add(createG729aItem());
		mAdapter.add(createDTMFTypeItem());

		currentLevel = 1;
		modifyActionBar(R.string.setting_settings_audio_settings);
	}

	/**
	 * Video sub-menu; it is also rebuilt after an image is chosen or reset, so the thumbnail row
	 * reflects the new file.
	 */
	private void showVideoSetting() {
		trace("showVideoSetting >>");
		mAdapter.clear();

		mAdapter.add(createUseMobileNetworkItem());
		mAdapter.add(createFileSendImageItem());
		mAdapter.add(createBitrateItem());
		mAdapter.add(createFrameRateItem());
		mAdapter.add(createResolutionItem());

		currentLevel = 1;
		modifyActionBar(R.string.setting_settings_video_settings);
	}

	/**
	 * Shows the number-modification sub-menu. When no plans are stored yet, it also prompts once
	 * for a country code and an international access code, which are turned into initial plans.
	 */
	private void showDialConversion() {
		mAdapter.clear();
		mAdapter.add(createDCExternalNumMinLengthItem());
		mAdapter.add(createDCZeroDeletionItem());
		mAdapter.add(createDCSpecialNumberItem());
		mAdapter.add(createDCSettingItem());
		mAdapter.add(createDCNoSettingItem());

		currentLevel = 1;
		modifyActionBar(R.string.setting_settings_number_modifications);

		JSONArray conversions = acquireConversions();
		// shownFlag stops a second prompt from being stacked, for example when the OK handler
		// below calls showDialConversion again.
		if (conversions.length() == 0 && !shownFlag) {
			final View countrySelectionView = mActivity.getLayoutInflater().inflate(R.layout.conversion_setting_dialog, null);

			TextView prefix_label = ((TextView) countrySelectionView.findViewById(R.id.conversion_setting_prefix_label));
			prefix_label.setText(getString(R.string.setting_international_country_code));

			TextView conversion_label = ((TextView) countrySelectionView.findViewById(R.id.conversion_setting_conversion_label));
			conversion_label.setText(getString(R.string.setting_international_international_access_code));

			EditText editText_prefix = (EditText) countrySelectionView.findViewById(R.id.conversion_setting_prefix);
			editText_prefix.setInputType(InputType.TYPE_CLASS_NUMBER);
			// The country code field is limited to 16 characters and the access code field below
			// to 8, the same limits openConversionDialog uses.
			InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(16);
			editText_prefix.setFilters(new InputFilter[] { lengthFilter });

			EditText editText_conversion = (EditText) countrySelectionView.findViewById(R.id.conversion_setting_conversion);
			editText_conversion.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputFilter.LengthFilter lengthFilter_conversion = new InputFilter.LengthFilter(8);
			editText_conversion.setFilters(new InputFilter[] { lengthFilter_conversion });

			shownFlag = true;

			Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.setting_international_call_settings).setView(countrySelectionView).
					setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Passing CONVERSION_OFFSET makes the country plans overwrite
									// array slots 0 and onward instead of appending.
									// showDialConversion is then called because saveConversion has
									// filled the adapter with plan rows, and this restores the
									// sub-menu rows.
									saveConversionWithCountry((Dialog) dialog, CONVERSION_OFFSET);
									showDialConversion();
									shownFlag = false;
								}
							}).setNegativeButton(R.string.setting_international_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							shownFlag = false;
						}
					}).create();

			mActivity.setShowingDialog(dialog, true);
			dialog.show();
		}
	}

	/**
	 * Asks for confirmation, then starts the phonebook import/export screen in export mode; the
	 * exported file path comes back through onActivityResult with RequestCodeExportContact.
	 */
	public void showExportDialog() {
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(getString(R.string.contacts_export_title))
				.setMessage(getString(R.string.export_confirm_strings))
				.setNegativeButton(R.string.setting_international_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				})
				.setPositiveButton(R.string.yes_strings, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mActivity, IMEXPhoneBookActivity.class);
						intent.putExtra("SETTINGS_EXPORT_CONTACT_REQUEST", true);
						mActivity.startActivityForResult(intent, RequestCodeExportContact);
					}
				}).create();
		dialog.show();
	}



	/**
	 * Parses the stored {"conversions":[...]} object. A missing value, malformed JSON or a missing
	 * array is caught and yields an empty array, so callers never receive null.
	 */
	private JSONArray acquireConversions() {
		JSONArray conversions;
		try {
			String conversionsStr = mActivity.getSettingInfo().getString("CONVERSION");

			JSONObject cf = new JSONObject(conversionsStr);

			conversions = cf.getJSONArray("conversions");
		} catch (Exception e) {
			e.printStackTrace();
			conversions = new JSONArray();
		}
		return conversions;
	}

	/**
	 * Rebuilds the adapter with one row per plan: the prefix as title, the replacement as value,
	 * and tag CONVERSION_OFFSET plus the position. A parse failure partway through leaves the rows
	 * added so far.
	 */
	private void setupConversion() {
		try {
			mAdapter.clear();
			JSONArray conversions = acquireConversions();
			for (int i = 0; i < conversions.length(); ++i) {
				JSONObject conversion = conversions.getJSONObject(i);
				mAdapter.add(
					new SettingArrayItem(conversion.getString("prefix"), conversion.getString("conversion"), CONVERSION_OFFSET + i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns the first-run answers into plans. For example, prefix "81" with access code "010"
	 * stores {"+81","0"} in slot 0 and {"+","010"} in slot 1. Prefix "1" stores {"1","1"} and
	 * {"+1","1"}, writes "1" to the DCNoSetting key, and moves the "+" plan to slot 2. Prefix "7"
	 * maps "+7" to "8", and the four listed codes map their prefix to an empty string. An empty
	 * prefix saves nothing, not even the access code.
	 */
	private void saveConversionWithCountry(Dialog dialog, int index) {

		EditText prefixEditText = (EditText) dialog.findViewById(R.id.conversion_setting_prefix);
		EditText conversionsEditText = (EditText) dialog.findViewById(R.id.conversion_setting_conversion);
		String prefix = prefixEditText.getText().toString();
		String conversion = conversionsEditText.getText().toString();

		if (!prefix.isEmpty()) {
			String tempStr;
			switch (prefix) {
			case "1":
				tempStr = String.format("key_%s", SettingCategory.DCNoSetting);
				saveConversion("1", "1", index);
				saveConversion("+1", "1", index + 1);
				mActivity.getSettingInfo().putString(tempStr, "1");
				++index;
				break;

			case "7":
				saveConversion("+7", "8", index);
				break;

			case "34":
			case "351":
			case "45":
			case "47":
				saveConversion("+"+prefix, "", index);
				break;

			default:
				saveConversion("+"+prefix, "0", index);
				break;
			}

			saveConversion("+", conversion, index + 1);
		}
	}

	/**
	 * Saves whatever the edit dialog's two fields contain under the given index; see the
	 * three-argument overload for how the index is used.
	 */
	private void saveConversion(Dialog dialog, int index) {

		EditText prefixEditText = (EditText) dialog.findViewById(R.id.conversion_setting_prefix);
		EditText conversionsEditText = (EditText) dialog.findViewById(R.id.conversion_setting_conversion);
		saveConversion(prefixEditText.getText().toString(), conversionsEditText.getText().toString(), index);
	}

	/**
	 * Each call reloads the array from the store, so consecutive calls build on each other's
	 * results. Afterwards the list is redrawn as plan rows and the add button's state is updated.
	 */
	private void saveConversion(String prefix, String conversion, int index)
	{
		JSONArray conversions = acquireConversions();
		JSONObject conversionObj = new JSONObject();
		try {
			conversionObj.put("prefix",prefix);
			conversionObj.put("conversion",conversion);

			if (index >= CONVERSION_OFFSET) {
				// org.json's put(int, Object) replaces an existing slot; for a slot past the end
				// it fills the gap with nulls.
				conversions.put(index - CONVERSION_OFFSET, conversionObj);
			} else {
				conversions.put(conversionObj);
			}

			String jsonString = new JSONObject().put("conversions", conversions).toString();
			mActivity.getSettingInfo().putString("CONVERSION", jsonString);
			setupConversion();
			checkConversion(conversions);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * index is an array position, not a row tag; it is rebuilt into a new array without that
	 * position. An index outside the array copies every entry unchanged.
	 */
	private void removeConversion(int index)
	{
		JSONArray conversions = acquireConversions();
		try {

			JSONArray conversionsRemoved = new JSONArray();
			for (int i=0; i<conversions.length(); i++) {
				if (i != index) {
					conversionsRemoved.put(conversions.getJSONObject(i));
				}
			}

			String jsonString = new JSONObject().put("conversions", conversionsRemoved).toString();
			mActivity.getSettingInfo().putString("CONVERSION", jsonString);
			setupConversion();
			checkConversion(conversionsRemoved);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Only the audio sub-menu at level 1 has anything to save. Each codec switch and the DTMF
	 * spinner position are stored through the adapter, and the controller is updated only if one
	 * of the three values differs from its current setting.
	 */
	public void saveSettings() {
		switch (mCurrentTag) {
			case AudioSetting:
				if (currentLevel == 1) {
					int dtmf = 0;
					boolean g722 = false;
					boolean g729 = false;

					SettingArrayItem saItem;
					for (int i = 0; i < mSettingItems.size(); i++) {
						saItem = mSettingItems.get(i);
						switch (saItem.getTag()) {
							case AG722: {
								g722 = saItem.mCheckValue;
								mAdapter.saveDb(saItem.mTag, g722);
								continue;
							}
							case AG729a: {
								g729 = saItem.mCheckValue;
								mAdapter.saveDb(saItem.mTag, g729);
								continue;
							}
							case ADTMFType: {
								dtmf = saItem.mSpinnerValue;
								mAdapter.saveDb(saItem.mTag, dtmf);
								// The controller's DTMF value is the inverse of the spinner
								// position: position 0 (the first entry, RFC 2833) becomes 1, and
								// position 1 (in-band) becomes 0. If no DTMF row is present, 0 is
								// compared.
								dtmf = (dtmf == 1 ? 0 : 1);
								continue;
							}
							default: {
								continue;
							}
						}
					}

					if (dtmf != getCallController().getSettingDtmfType()
							|| g722 != getCallController().isAudioCodecG722Enabled()
							|| g729 != getCallController().isAudioCodecG729Enabled()) {
						mActivity.getCallController().updateAudioSetting(dtmf, g722, g729);
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Opens the plan editor. An index at or above CONVERSION_OFFSET pre-fills the fields from that
	 * stored plan and saves over it; a smaller index starts with empty fields and appends.
	 */
	private void openConversionDialog(final int index)
	{
		final View conversionView = mActivity.getLayoutInflater().inflate(R.layout.conversion_setting_dialog, null);

		Dialog dialog = new AlertDialog.Builder(mActivity).setTitle(R.string.setting_number_mod_modification_plan).setView(conversionView).
				setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveConversion((Dialog) dialog, index);
					}
				}).setNegativeButton(R.string.setting_international_cancel, null).create();
		mActivity.setShowingDialog(dialog, true);

		EditText editText_prefix = (EditText) conversionView.findViewById(R.id.conversion_setting_prefix);

		InputFilter.LengthFilter lengthFilter = new InputFilter.LengthFilter(16);
		editText_prefix.setFilters(new InputFilter[]{lengthFilter});

		EditText editText_conversion = (EditText) conversionView.findViewById(R.id.conversion_setting_conversion);

		InputFilter.LengthFilter conversion_lengthFilter = new InputFilter.LengthFilter(8);
		editText_conversion.setFilters(new InputFilter[]{conversion_lengthFilter});
		if (index >= CONVERSION_OFFSET) {
			JSONArray conversions = acquireConversions();
			// optJSONObject returns null for a missing slot; the resulting exception is caught
			// below and leaves the fields empty.
			JSONObject conversion = conversions.optJSONObject(index - CONVERSION_OFFSET);

			try {
				editText_prefix.setText(conversion.getString("prefix"));
				editText_conversion.setText(conversion.getString("conversion"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		dialog.show();
	}

	private void openConversionDeletionDialog(final int index) {

		Dialog dialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.setting_message_delete_modification_plan)
				.setMessage(R.string.setting_message_sure_delete)
				.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The row tag is turned back into an array position before removal; for
						// example, tag 301 deletes the second plan.
						removeConversion(index - CONVERSION_OFFSET);
						Toast.makeText(mActivity, mActivity.getString(R.string.local_contacts_delete_success), Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton(R.string.setting_international_cancel, null).create();

		mActivity.setShowingDialog(dialog, true);
		dialog.show();
	}

	/**
	 * Acts only on the plan list. The add button stays visible but is greyed out and loses its
	 * listener once 10 plans exist; with 9 or fewer it is white and opens an empty editor that
	 * appends. Passing null makes it reload the array from the store.
	 */
	private void checkConversion(JSONArray conv) {
		if (currentLevel == 2) {
			ImageView addButton = (ImageView) mActivity.findViewById(R.id.actionbar_button_add);
			addButton.setVisibility(View.VISIBLE);
			final JSONArray conversions;
			if (conv == null)
				conversions = acquireConversions();
			else conversions = conv;

			if (conversions.length() >= 10) {
				addButton.setColorFilter(0xcca0a0a0, PorterDuff.Mode.SRC_IN);
				addButton.setOnClickListener(null);
			} else {
				addButton.setColorFilter(0xccffffff, PorterDuff.Mode.SRC_IN);
				addButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openConversionDialog(0);
					}
				});
			}
		}
	}

	private void showDCSetting() {
		// The level must be 2 before checkConversion runs, or the add button would not be set up.
		currentLevel = 2;
		setupConversion();
		checkConversion(null);
		modifyActionBar(R.string.setting_number_mod_modification_plan);
		ListView lvMenu = getListView();
		ViewGroup llHeader = (ViewGroup)mActivity.getLayoutInflater().inflate(R.layout.setting_header, lvMenu, false);
		// The adapter is detached while the header is added and then attached again, which also
		// satisfies platform versions that only accept headers before setAdapter.
		lvMenu.setAdapter(null);
		lvMenu.addHeaderView(llHeader);
		lvMenu.setAdapter(mAdapter);
	}

	/**
	 * Choices for each spinner row. The list order defines the stored positions, so reordering an
	 * entry changes what already-saved positions mean, for example the DTMF inversion in
	 * saveSettings.
	 */
	static List<String> spinnerValues(Context context, int itemTag) {
		List<String> values = new ArrayList<String>();

		switch (itemTag) {
		case ADTMFType: {
			values.add(context.getString(R.string.audio_dtmf_type_rfc2833));
			values.add(context.getString(R.string.audio_dtmf_type_inband));
			break;
		}

		case VBitrate: {
			values.add(context.getString(R.string.video_bitrate_1024bps));
			values.add(context.getString(R.string.video_bitrate_768bps));
			values.add(context.getString(R.string.video_bitrate_512bps));
			values.add(context.getString(R.string.video_bitrate_368bps));
			values.add(context.getString(R.string.video_bitrate_256bps));
			values.add(context.getString(R.string.video_bitrate_128bps));
			break;
		}

		case VFrameRate: {
			values.add(context.getString(R.string.video_framerate_30fps));
			values.add(context.getString(R.string.video_framerate_15fps));
			break;
		}
		// no data for case VResolution

		case DCExternalNumMinLength: {
			values.addAll(Arrays.asList("4", "5", "6", "7", "8", "9", "10"));
			break;
		}

		default: {
			break;
		}
		}

		return values;
	}


	/**
	 * An empty saved list means resolution choice is not supported, and the adapter falls back to
	 * the app's default positions.
	 */
	void updateResolutions() {
		trace("updateResolutions >>");
		int[] positions = mActivity.getApplicationContext().loadSavedResolutionPositions();
		if (positions.length == 0) {
			mAdapter.setResolutionSupported(false);
			mAdapter.setSavedResolutionPositions(mActivity.getApplicationContext().getDefaultResolutionPositions());
		} else {
			mAdapter.setResolutionSupported(true);
			mAdapter.setSavedResolutionPositions(positions);
		}
		trace("updateResolutions <<");
	}

	private Dialog createLicenseStateSettingDialog() {

		trace("createLicenseStateSettingDialog >>");

		Dialog licenseStateSettingDialog = mActivity.createUpdateLicenseStateDialog();
		licenseStateSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					// Each dialog removes its own id on dismiss, so the next showDialog for that
					// id builds it again through onCreateDialog with current values rather than
					// reusing stale fields.
					mActivity.removeDialog(License);
				}
		});
		return licenseStateSettingDialog;
	}

	/**
	 * Edits five numbers and the East or West time value. On OK, the time is stored first and then
	 * each number in turn. A number longer than the controller's maximum digit count throws; the
	 * catch reloads all five fields from the store and shows an error, while any numbers before
	 * the long one have already been saved.
	 */
	private Dialog createFixedAmountSettingDialog() {

		trace("createFixedAmountSettingDialog >>");
		int MAX_NUMBER_DIGITS = getCallController().getMaxTelephoneNumberDigits();
		final String[] KEY =
				{
				"HIKARI_SETTINGS_FIXED_AMOUNT_ONE", "HIKARI_SETTINGS_FIXED_AMOUNT_TWO",
				"HIKARI_SETTINGS_FIXED_AMOUNT_THREE", "HIKARI_SETTINGS_FIXED_AMOUNT_FOUR",
				"HIKARI_SETTINGS_FIXED_AMOUNT_FIVE"
		};
		final View view = LayoutInflater.from(mActivity).inflate(R.layout.fixed_amount_setting_dialog, null);
		final EditText[] editText =
						{
						(EditText) view.findViewById(R.id.fixed_amount_register_one_edit),
						(EditText) view.findViewById(R.id.fixed_amount_register_two_edit),
						(EditText) view.findViewById(R.id.fixed_amount_register_three_edit),
						(EditText) view.findViewById(R.id.fixed_amount_register_four_edit),
						(EditText) view.findViewById(R.id.fixed_amount_register_five_edit)
		};

		int time = mActivity.getSettingInfo().getInt("HIKARI_SETTINGS_FIXED_AMOUNT_TIME");
		final RadioButton eastRadioButton = (RadioButton) view.findViewById(R.id.radio_east);
		final RadioButton westRadioButton = (RadioButton) view.findViewById(R.id.radio_west);
		// Any stored value other than the East constant, including an unset one, selects West.
		if (time == FixedAmountTimeEast) {
			westRadioButton.setChecked(false);
			eastRadioButton.setChecked(true);
		} else {
			westRadioButton.setChecked(true);
			eastRadioButton.setChecked(false);
		}

		for (int n = 0; n < editText.length; ++n) {
		editText[n].setText(mActivity.getSettingInfo().getString(KEY[n]));
		}

		ScrollView scrollView = new ScrollView(mActivity);
		scrollView.addView(view);

		AlertDialog fixedAmountSettingDialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.fixed_amount_title)
				.setView(scrollView)
				.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int n = 0;

						try {
							int amountTime;

							if (westRadioButton.isChecked()) {
								amountTime = FixedAmountTimeWest;
							} else {
								amountTime = FixedAmountTimeEast;
							}
							mActivity.getSettingInfo().putInt("HIKARI_SETTINGS_FIXED_AMOUNT_TIME", amountTime);

							for (int i = 0; i < editText.length; ++i) {
								String inputNumber = editText[i].getText().toString();

								if (MAX_NUMBER_DIGITS < inputNumber.length()) {
									throw new RuntimeException();
								}

								mActivity.getSettingInfo().putString(KEY[i], inputNumber);
							}
							updateAllItems();
						} catch (RuntimeException e) {
							// n is still 0 here, so this loop restores all five fields.
							for (;n < editText.length; ++n) {
								editText[n].setText(mActivity.getSettingInfo().getString(KEY[n]));
							}
							e.printStackTrace();
							mActivity.showErrorToast(LivyTalkResult.SETTING_INPUT_NUMBER_ERROR);
						}
					}
				})
				.setNegativeButton(R.string.setting_international_cancel, null)
				.create();

		fixedAmountSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(FixedAmount);
			}
		});

		return fixedAmountSettingDialog;
	}

	/**
	 * Single-choice list of five echo-canceller modes, pre-selected from the activity's current
	 * choice. The activity translates the chosen index into availability, type and level. A chosen
	 * type of OTHER changes availability only, and each failing controller call shows its own
	 * toast.
	 */
	private Dialog createEchoCancellerSettingDialog() {
		trace("createEchoCancellerSettingDialog >>");

		String echoCancellerTitle = getString(R.string.echo_cancellr_title);

		final String[] items = {
				getString(R.string.echo_cancellr_param_handsfree1),
				getString(R.string.echo_cancellr_param_handsfree2),
				getString(R.string.echo_cancellr_param_handset),
				getString(R.string.echo_cancellr_param_agc_only),
				getString(R.string.echo_cancellr_off)
		};

		final int checkedItem = mActivity.getCheckedItem();
		AlertDialog echoCancellerSetDialog = new AlertDialog.Builder(mActivity)
				.setTitle(echoCancellerTitle)
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							CallConstants.Result result =
									getCallController().setEchoCancellerAvailable(mActivity.isEchoCancellerAvailable(which));
							if (result != CallConstants.Result.SUCCESSFUL) {
								mActivity.showErrorToast(result);
							}
							CallConstants.EchoCancellerType cancellerType = mActivity.getEchoCancellerType(which);
							if(cancellerType!= CallConstants.EchoCancellerType.OTHER) {
								result = getCallController().setEchoCancellerType(cancellerType);
								if (result != CallConstants.Result.SUCCESSFUL) {
									Configurations.errorTrace
											(Tag, "setEchoCancellerType failed with the error : " + result);
									mActivity.showErrorToast(result);
								}
								result = getCallController().setEchoCancellerLevel(mActivity.getEchoCancellerLevel(which));
								if (result != CallConstants.Result.SUCCESSFUL) {
									Configurations.errorTrace
											(Tag, "setEchoCancellerLevel failed with the error : " + result);
									mActivity.showErrorToast(result);
								}
							}

							updateAllItems();
							dialog.dismiss();
							// Redraws the audio sub-menu after dismissing, because updateAllItems
							// only rebuilds the top level and would leave the echo row stale.
							showAudioSetting();

						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				})
				.create();

		mActivity.setShowingDialog(echoCancellerSetDialog, true);
		echoCancellerSetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(EchoCanceller);
			}
		});
		return echoCancellerSetDialog;
	}

	private Dialog createAutoAnswerDialog() {
		trace("createAutoAnswerDialog");

		String autoAnswerTitle = getString(R.string.settings_auto_accept);

		final String[] items = {
				getString(R.string.on),
				getString(R.string.off)
		};

		AlertDialog autoAcceptSetDialog = new AlertDialog.Builder(mActivity)
				.setTitle(autoAnswerTitle)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {

							// Position 0 is the on entry and position 1 the off entry, matching
							// the items array above.
							switch (which) {
								case 0:
									mActivity.getSettingInfo().putBoolean(HIKARI_SETTINGS_AUTO_ANSWER, true);
									break;
								
								case 1:
									mActivity.getSettingInfo().putBoolean(HIKARI_SETTINGS_AUTO_ANSWER, false);
									break;
								default:
									break;
							}

							updateAllItems();
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				})
				.create();


		autoAcceptSetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(AutoAnswer);
			}
		});
		return autoAcceptSetDialog;
	}

	/**
	 * Choice 0 clears the stored path so the default ringtone is used. Choice 1 opens the system
	 * ringtone picker, pre-selected with the stored path or else the system default URI; the pick
	 * returns through onActivityResult.
	 */
	private Dialog createRingToneSettingDialog() {
		trace("createRingToneSettingDialog >>");

		String ringToneTitle = getString(R.string.settings_ringtone);

		String defaultRingTone = getString(R.string.settings_ringer_default);
		String selectRingTone = getString(R.string.settings_ringer_select);

		final String[] items = {
				defaultRingTone, selectRingTone
		};

		AlertDialog ringtoneSetDialog = new AlertDialog.Builder(mActivity)
				.setTitle(ringToneTitle)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

							switch (which) {
								case 0:
									getCallController().setRingTonePath(null);
									updateAllItems();
									break;
								case 1:
									String path = getCallController().getRingTonePath();
									if (path != null && !path.isEmpty()) {
										uri = Uri.parse(path);
									}
									Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
									intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, uri);
									mActivity.startActivityForResult(
											intent,
											RequestCodeRingtonePicker);
									break;

								default:
									break;
							}

						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						} catch (RuntimeException e) {
							e.printStackTrace();
						}
					}
				})
				.create();

		mActivity.setShowingDialog(ringtoneSetDialog, true);
		ringtoneSetDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(RingTone);
			}
		});
		return ringtoneSetDialog;
	}

	/**
	 * Edits the trunk access number, limited to 4 characters and stored under "key_135". NGN mode
	 * is switched off before the dialog is built.
	 */
	private Dialog createDCTrunkSettingDialog() {

		trace("createDCSettingDialog >>");
		CallController controller = getCallController();
		if(controller.isNgnGateway()) {
			controller.setNgn(false);
		}
		String title = getString(R.string.setting_number_mod_trunk_access_number);

		final View view = LayoutInflater.from(mActivity).
				inflate(R.layout.conversion_setting_dialog_2, null);

		TextView prefix_label = (TextView) view.findViewById(R.id.conversion_setting_prefix_label);
		prefix_label.setText(getString(R.string.setting_number_mod_trunk_access_number));

		final EditText trunkAccessNumberEdit = (EditText) view.findViewById(R.id.conversion_setting_prefix);
		InputFilter.LengthFilter DCSpecialNumber_lengthFilter = new InputFilter.LengthFilter(4);
		trunkAccessNumberEdit.setFilters(new InputFilter[]{DCSpecialNumber_lengthFilter});

		String valueNumber = sharedValue(DCSpecialNumber).toString();
		if(valueNumber == null || valueNumber.isEmpty()) {
			trunkAccessNumberEdit.setText("");
		} else {
			trunkAccessNumberEdit.setText(valueNumber);
		}

		TextView conversion_label = (TextView) view.findViewById(R.id.conversion_setting_conversion_label);
		conversion_label.setVisibility(View.GONE);
		EditText conversionEdit = (EditText) view.findViewById(R.id.conversion_setting_conversion);
		conversionEdit.setVisibility(View.GONE);

		final AlertDialog DCSettingDialog = new AlertDialog.Builder(mActivity)
				.setView(view)
				.setTitle(title)
				.setPositiveButton(R.string.setting_international_ok, null)
				.setNegativeButton(R.string.setting_international_cancel, null)
				.create();

		mActivity.setShowingDialog(DCSettingDialog, true);

		DCSettingDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				// The OK handler is attached in onShow because getButton has no button before the
				// dialog is shown. This replaces the builder's default handler, so the sub-menu is
				// redrawn before the dialog closes.
				DCSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new
																								  View.OnClickListener() {
																									  @Override
																									  public void onClick(View v) {
																										  String value =
																												  trunkAccessNumberEdit.getText().toString();
																										  String key = String.format("key_%s",
																												  DCSpecialNumber);
																										  mActivity.getSettingInfo().putString(key, value);
																										  showDialConversion();
																										  DCSettingDialog.dismiss();
																									  }
																								  });
			}
		});

		DCSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(DCSpecialNumber);
			}
		});
		return DCSettingDialog;
	}

	/**
	 * Same structure as the trunk dialog, but for the number added without modification, limited
	 * to 8 characters and stored under "key_137".
	 */
	private Dialog createDCNoSettingDialog() {

		trace("createDCSettingDialog >>");
		CallController controller = getCallController();
		if(controller.isNgnGateway()) {
			controller.setNgn(false);
		}
		String title = getString(R.string.setting_number_mod_adding_number_wo_modificactions);

		final View view = LayoutInflater.from(mActivity).
				inflate(R.layout.conversion_setting_dialog_2, null);

		TextView prefix_label = (TextView) view.findViewById(R.id.conversion_setting_prefix_label);
		prefix_label.setText(getString(R.string.setting_number_mod_adding_number_wo_modificactions));

		final EditText numberEdit = (EditText) view.findViewById(R.id.conversion_setting_prefix);
		InputFilter.LengthFilter DCNoNumber_lengthFilter = new InputFilter.LengthFilter(8);
		numberEdit.setFilters(new InputFilter[]{DCNoNumber_lengthFilter});

		String valueNumber = sharedValue(DCNoSetting).toString();
		if(valueNumber == null || valueNumber.isEmpty()) {
			numberEdit.setText("");
		} else {
			numberEdit.setText(valueNumber);
		}

		TextView conversion_label = (TextView) view.findViewById(R.id.conversion_setting_conversion_label);
		conversion_label.setVisibility(View.GONE);
		EditText conversionEdit = (EditText) view.findViewById(R.id.conversion_setting_conversion);
		conversionEdit.setVisibility(View.GONE);

		final AlertDialog DCSettingDialog = new AlertDialog.Builder(mActivity)
				.setView(view)
				.setTitle(title)
				.setPositiveButton(R.string.setting_international_ok, null)
				.setNegativeButton(R.string.setting_international_cancel, null)
				.create();

		mActivity.setShowingDialog(DCSettingDialog, true);

		DCSettingDialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {

				DCSettingDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new
																								  View.OnClickListener() {
																									  @Override
																									  public void onClick(View v) {
																										  String value =
																												  numberEdit.getText().toString();

																										  String key = String.format("key_%s",
																												  DCNoSetting);
																										  mActivity.getSettingInfo().putString(key, value);
																										  showDialConversion();
																										  DCSettingDialog.dismiss();
																									  }
																								  });
			}
		});

		DCSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(DCNoSetting);
			}
		});
		return DCSettingDialog;
	}

	/**
	 * The seconds field can be edited only while the toggle is on. On OK, an empty field, a
	 * non-number or a value outside 5 to 30 lands in the catch and only shows an error toast, so
	 * nothing is saved. For example, "4" is rejected and "20" stores both the mode and the term.
	 */
	private Dialog createResponseTimeToAnswerSettingDialog() {
		trace("createResponseTimeToAnswerSettingDialog >>");

		final boolean answerFlag = getCallController().getAnsweringMode();

		final EditText editText = new EditText(mActivity);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText(String.valueOf(getCallController().getRingingTerm()));
		if (!answerFlag) {
			editText.setFocusable(false);
		}

		ToggleButton toggleButton = new ToggleButton(mActivity);
		toggleButton.setChecked(answerFlag);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				editText.setFocusable(isChecked);
				editText.setFocusableInTouchMode(isChecked);

				if (isChecked) {
					editText.requestFocus();
				}
			}
		});

		final LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(editText);
		layout.addView(toggleButton);

		final ToggleButton finalToggleButton = toggleButton;
		AlertDialog responseTimeSettingDialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.settings_answer_time)
				.setMessage(R.string.settings_answer_message)
				.setView(layout)
				.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						try {
							boolean modeFlag = finalToggleButton.isChecked();

							String inputText = editText.getText().toString();

							if (inputText == null || inputText.isEmpty()) {
								throw new RuntimeException("getText is null");
							}

							int time = Integer.parseInt(inputText);
							if (time < RECORD_AUTOREPLY_MIN || RECORD_AUTOREPLY_MAX < time) {
								throw new RuntimeException("out of range");
							}

							getCallController().setAnsweringMode(modeFlag);
							getCallController().setRingingTerm(time);

							updateAllItems();
						} catch (RuntimeException e) {
							mActivity.showErrorToast(LivyTalkResult.SETTING_RESPONSE_TIME_ERROR);
						}
					}
				})
				.setNegativeButton(R.string.setting_international_cancel, null)
				.create();

		responseTimeSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(ResponceTime);
			}
		});
		return responseTimeSettingDialog;
	}

	/**
	 * Same validation pattern as the response-time dialog, with the 10 to 60 second range; for
	 * example, "61" shows the recording-time error and keeps the old value.
	 */
	private Dialog createRecordTimeDialog() {
		trace("createRecordTimeDialog >>");

		final EditText editText = new EditText(mActivity);
		editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		editText.setText(String.valueOf(getCallController().getAnsweringRecordTerm()));

		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(editText);

		AlertDialog recordTimeSettingDialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.settings_record_time)
				.setMessage(R.string.settings_recordtime_message)
				.setView(layout)
				.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							String inputText = editText.getText().toString();
							if (inputText == null || inputText.isEmpty()) {
								throw new RuntimeException("getText is null");
							}

							int time = Integer.parseInt(inputText);
							if (time < RECORD_RECORDTIME_MIN || RECORD_RECORDTIME_MAX < time) {
								throw new RuntimeException("out of range");
							}

							getCallController().setAnsweringRecordTerm(time);
							updateAllItems();
						} catch (RuntimeException e) {
							mActivity.showErrorToast(LivyTalkResult.SETTING_RECORDING_TIME_ERROR);
						}
					}
				})
				.setNegativeButton(R.string.setting_international_cancel, null)
				.create();

		recordTimeSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(RecordTime);
			}
		});
		return recordTimeSettingDialog;
	}

	/**
	 * Choice 0 clears the stored image path and redraws the video sub-menu. Choice 1 opens the
	 * gallery picker, whose result is stored by the RequestGallery branch of onActivityResult.
	 */
	private Dialog createFileSendImageSettingDialog() {
		trace("createFileSendImageSettingDialog >>");

		String itemName = getString(R.string.settings_mute_image);

		String defaultFileName = getString(R.string.settings_image_default);
		String setFileName = getString(R.string.settings_image_select);

		final String[] items = {
				defaultFileName, setFileName
		};

		AlertDialog imageSettingDialog = new AlertDialog.Builder(mActivity)
				.setTitle(itemName)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							Intent intent = null;
							switch (which) {
								case 0:
									getCallController().setVideoFilePath(
											null
									);
									showVideoSetting();
									break;

								case 1:
									intent = new Intent();
									intent.setType("image/*");
									intent.setAction(Intent.ACTION_PICK);
									mActivity.startActivityForResult(intent, RequestGallery);
									break;
								default:
									break;
							}

						} catch (Exception e) {
							e.printStackTrace();
							mActivity.showErrorToast(LivyTalkResult.SETTING_SAVE_ERROR);
						}
					}
				})
				.create();

		mActivity.setShowingDialog(imageSettingDialog, true);
		imageSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(FileSending);
			}
		});
		return imageSettingDialog;
	}

	/**
	 * Shows the accumulated talk time. Clear opens a second confirmation, and only its OK resets
	 * the stored milliseconds to "0" and redraws the list.
	 */
	private Dialog createTotalTalkTimeSettingDialog() {
		trace("createTotalTalkTimeSettingDialog >>");

		String message = getTotalTalkTime();

		AlertDialog talktimeSettingDialog = new AlertDialog.Builder(mActivity)
				.setTitle(R.string.settings_talk_time)
				.setMessage(message)
				.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {


						final AlertDialog secondDialog = new AlertDialog.Builder(mActivity)
							.setTitle(R.string.settings_talk_time)
							.setMessage(R.string.delete_message)
							.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										mActivity.getSettingInfo().putString("HIKARI_SETTINGS_TALK_TIME","0");
										mActivity.showErrorToast(LivyTalkResult.DELETE_SUCCESSFUL);
										updateAllItems();
									} catch(Exception e) {
										e.printStackTrace();
										mActivity.showErrorToast(LivyTalkResult.DELETE_FAILED);
									}
								}
							})
							.setNegativeButton(R.string.setting_international_cancel, null)
							.create();

						secondDialog.show();
					}

				})
				.setNegativeButton(R.string.setting_international_cancel, null)
				.create();

		talktimeSettingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(TalkTime);
			}
		});
		return talktimeSettingDialog;
	}

	private void showEchoCancellerDialog() {
		trace("showEchoCancellerDialog >>");
		CallConstants.LicenseState state =  getCallController().getTrialState();
		// Bought, trial and in-progress licences open the echo-canceller dialog; any other state
		// shows a trial-expired toast.
		switch(state) {
			case BOUGHT:
			case IN_TRIAL:
			case IN_PROGRESS:
				getMainActivity().showDialog(EchoCanceller, null);
				break;
			default:
				getMainActivity().showErrorToast(LivyTalkResult.ECHO_CANCELLER_TRIAL_EXPIRED);
				break;
		}
		getMainActivity().showDialog(EchoCanceller, null);
	}

	private void showLicenseText() {
		trace("showLicenseText >>");
		// Opens the licence page in whichever app handles ACTION_VIEW; a missing handler throws
		// ActivityNotFoundException, which the item-click handler's RuntimeException catch logs.
		Uri uri = Uri.parse("https://support.vendor.example/mobilesip/index.html");
		Intent in =new Intent(Intent.ACTION_VIEW,uri);
		mActivity.startActivity(in);
		trace("showLicenseText <<");
	}

	/**
	 * Builds the SIP settings dialog, or returns null while the controller is INVALID. In that
	 * case a spinner is shown and the flag makes onChangeCallControllerState open the dialog once
	 * the state changes. Any exception during construction is logged and also returns null.
	 */
	private Dialog createAdvancedSettingDialog() {
		trace("createAdvancedSettingDialog >>");
		try {
			CallController controller = getCallController();
			// NGN mode is switched off before its state is read, so the toggle below starts from
			// the result of that change.
			if(controller.isNgnGateway()) {
				controller.setNgn(false);
			}
			boolean isNgn = controller.isNgnGateway();
			if (CallConstants.ControllerState.INVALID == controller.getCallControllerState()) {
				isSipSettingDialogClicked = true;
				progressDialog = new ProgressDialog(getMainActivity());
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
				return null;
			} else {
				isSipSettingDialogClicked = false;
			}

		String title = getString(R.string.settings_advance);

		final View view = LayoutInflater.from(mActivity).
				inflate(R.layout.advanced_setting_dialog, null);

		final ToggleButton toggleButton = (ToggleButton) view.findViewById(R.id.settings_advanced_isngn_toggle);
		toggleButton.setChecked(isNgn);
		toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Flipping the NGN toggle switches between the NGN and generic SIP sections, using
				// the controller's stored service type.
				updateLayout(isChecked, controller.getServiceType(), view);
			}
		});

		final EditText extensionNumberEdit = (EditText) view.findViewById(R.id.settings_advanced_isngn_extension_edit);

		String extensionNumberString = controller.getNgnExtensionNumber();
		if (extensionNumberString == null || extensionNumberString.isEmpty()) {
			extensionNumberEdit.setText("");
		} else {
			extensionNumberEdit.setText(extensionNumberString);
		}

		boolean useMobileNetwork = controller.useSettingMobileNetwork();
		final ToggleButton useMobileToggleButton =
				(ToggleButton) view.findViewById(R.id.settings_advanced_use_mobile_network_toggle);
		useMobileToggleButton.setChecked(useMobileNetwork);

		final EditText sipServerAddressEdit =
				(EditText) view.findViewById(R.id.settings_advanced_sipserver_local_address_edit);
		sipServerAddressEdit.setText(controller.getSipServer());
		sipServerAddressEdit.setMaxWidth(sipServerAddressEdit.getWidth());

		final EditText sipServerAddress2Edit =
				(EditText) view.findViewById(R.id.settings_advanced_sipserver_address_edit);
		sipServerAddress2Edit.setText(controller.getSipServer2());
		sipServerAddress2Edit.setMaxWidth(sipServerAddressEdit.getWidth());

		final EditText sipServiceDomainEdit =
				(EditText) view.findViewById(R.id.settings_advanced_sip_service_domain);
		sipServiceDomainEdit.setText(controller.getSipServiceDomain());
		sipServiceDomainEdit.setMaxWidth(sipServiceDomainEdit.getWidth());

		final EditText sipUserNameEdit =
				(EditText) view.findViewById(R.id.settings_advanced_sip_username_edit);
		sipUserNameEdit.setText(controller.getSipUser());
		sipUserNameEdit.setMaxWidth(sipUserNameEdit.getWidth());

		final EditText sipPasswordEdit =
				(EditText) view.findViewById(R.id.settings_advanced_sip_password_edit);
		sipPasswordEdit.setText(controller.getSipPassword());
		sipPasswordEdit.setMaxWidth(sipPasswordEdit.getWidth());

		final EditText sipDomainEdit =
				(EditText) view.findViewById(R.id.settings_advanced_sip_domain_edit);
		sipDomainEdit.setText(controller.getSipDomain());
		sipDomainEdit.setMaxWidth(sipDomainEdit.getWidth());

		final EditText etSipLocalPort =
				(EditText) view.findViewById(R.id.settings_advanced_sip_local_port_edit);
		etSipLocalPort.setText(Integer.toString(controller.getSipLocalPort()));
		etSipLocalPort.setMaxWidth(etSipLocalPort.getWidth());

		final EditText etSipServerPort =
				(EditText) view.findViewById(R.id.settings_advanced_sip_server_local_port_edit);
		etSipServerPort.setText(Integer.toString(controller.getSipServerPort()));
		etSipServerPort.setMaxWidth(etSipServerPort.getWidth());

		final EditText etSipServerPort2 =
				(EditText) view.findViewById(R.id.settings_advanced_sip_server_port_edit);
		etSipServerPort2.setText(Integer.toString(controller.getSipServerPort2()));
		etSipServerPort2.setMaxWidth(etSipServerPort2.getWidth());

		final EditText expireTimer = (EditText) view.findViewById(R.id.settings_advance_sip_register_expire_time_edit);
		if((controller.getSipRegisterExpireTimer()) < 60 || (controller.getSipRegisterExpireTimer()) > 3600){
			expireTimer.setText("3600");
		} else {
			expireTimer.setText(Integer.toString(controller.getSipRegisterExpireTimer()));
		}
		expireTimer.setText(Integer.toString(controller.getSipRegisterExpireTimer()));
		expireTimer.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		final Spinner serviceTypeSpinner = (Spinner) view.findViewById(R.id.settings_advanced_service_type_spinner);
		final Spinner uriSchemeSpinner = (Spinner) view.findViewById(R.id.settings_advanced_uri_scheme_spinner);
		Spinner certTypeSpinner = (Spinner) view.findViewById(R.id.settings_advanced_cert_type_spinner);
		final LinearLayout layout = (LinearLayout) view.findViewById(R.id.settings_advanced_cert_file_name);
		final SerializableEditText tlsCertFileName = (SerializableEditText) view.findViewById(R.id.settings_advanced_cert_file_name_edit);
		final String cert_type = controller.getCertFileName();
		String certDisplayValue = null;
		// The stored certificate path is shown by a short name only when it ends in one of the two
		// known file names; any other path leaves the field without text.
		if(cert_type.endsWith("Root_CERT(NS).pem")) {
			certDisplayValue = "NS.pem";
		} else if(cert_type.endsWith("Root_CERT(NSX).pem")) {
			certDisplayValue = "NSX.pem";
		}
		tlsCertFileName.setText(certDisplayValue);

		Button tlsCertSelectButton = (Button) view.findViewById(R.id.settings_advanced_cert_select_button);
		final LinearLayout layoutCertPass = (LinearLayout) view.findViewById(R.id.settings_advanced_cert_pass);
		final EditText tlsCertPass = (EditText) view.findViewById(R.id.settings_advanced_cert_pass_edit);
		tlsCertPass.setText(controller.getCertPass());
		tlsCertPass.setMaxWidth(tlsCertPass.getWidth());

		// Keeps the SIP domain following the server address while the two are equal. For example,
		// if both read "sip.a", typing "b" into the address makes both "sip.ab"; once they differ,
		// the domain is left alone.
		sipServerAddressEdit.addTextChangedListener(new TextWatcher() {

			private boolean isSameText = false;
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				if (sipDomainEdit.getText().toString().equals(s.toString())) {
					isSameText = true;
				} else {
					isSameText = false;
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isSameText) {
					sipDomainEdit.setText(s);
				}
			}
		});

		// Validation on focus loss: a non-number or a port outside 0 to 65535 restores the
		// controller's stored value and shows a port error.
		etSipLocalPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					try {
						int num = Integer.parseInt(etSipLocalPort.getText().toString());
						if (num < MinSipPort || num > MaxSipPort) {
							throw new NumberFormatException();
						}
					} catch (NumberFormatException e) {
						etSipLocalPort.setText("" + controller.getSipLocalPort());
						LivyTalkResult.showErrorToast(mActivity.getApplicationContext(), LivyTalkResult.INVALID_PORT_NUMBER);
					}
				}
			}
		});

		etSipServerPort.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {

				if (!hasFocus) {
					try {
						int num = Integer.parseInt(etSipServerPort.getText().toString());
						if (num < MinSipPort || num > MaxSipPort) {
							throw new NumberFormatException();
						}
					} catch (NumberFormatException e) {
						etSipServerPort.setText("" + controller.getSipServerPort());
						LivyTalkResult.showErrorToast(mActivity.getApplicationContext(), LivyTalkResult.INVALID_PORT_NUMBER);
					}
				}
			}
		});

		List<String> ar_GenericSipServiceType = new ArrayList<String>();
		Collections.addAll(ar_GenericSipServiceType, mActivity.getResources().getStringArray(R.array.generic_sip_type));
		// The service-type spinner has two positions: 0 for UDP, and 1 for every other stored
		// type.
		int sip_type_pos = 1;
		if ( CallConstants.GenericSipServiceType.GENERIC_SIP_UDP.toValue() == controller.getServiceType().toValue() ){
			sip_type_pos = 0;
		}
		setupSpinner(serviceTypeSpinner, ar_GenericSipServiceType, sip_type_pos);

		// On a transport change, the TLS section's visibility is updated and the default ports
		// swapped, while other values are only range-checked. For example, a local port of 5060
		// becomes 5061 when TLS is chosen, and 1234 stays. Choosing TLS also moves the URI scheme
		// spinner to position 0.
		final AdapterView.OnItemSelectedListener sipTransportListener = new AdapterView.OnItemSelectedListener() {

						@Override
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
							CallConstants.GenericSipServiceType sipType;

							if ( position == 0 ){
								sipType = CallConstants.GenericSipServiceType.GENERIC_SIP_UDP;
							}
							else {
								sipType = CallConstants.GenericSipServiceType.GENERIC_SIP_TLS;
							}
							updateLayout(toggleButton.isChecked(), sipType, view);
							switch (sipType) {
								case GENERIC_SIP_UDP:
								case GENERIC_SIP_TCP:
									try {
										int num = Integer.parseInt(etSipLocalPort.getText().toString());
										if (num == SipPort_TLS) {
											etSipLocalPort.setText("" + SipPort_UDP);
										} else if (num < MinSipPort || num > MaxSipPort) {
											throw new NumberFormatException();
										}
									} catch (NumberFormatException e) {
										LivyTalkResult.showErrorToast(mActivity.getApplicationContext(), LivyTalkResult.INVALID_PORT_NUMBER);
									}
									try {
										int num = Integer.parseInt(etSipServerPort.getText().toString());
										if (num == SipPort_TLS) {
											etSipServerPort.setText("" + SipPort_UDP);
										} else if (num < MinSipPort || num > MaxSipPort) {
											throw new NumberFormatException();
										}
									} catch (NumberFormatException e) {
										LivyTalkResult.showErrorToast(mActivity.getApplicationContext(), LivyTalkResult.INVALID_PORT_NUMBER);
									}

									break;

								case GENERIC_SIP_TLS:
								case GENERIC_SIP_TCP_TLS:
									try {
										int num = Integer.parseInt(etSipLocalPort.getText().toString());
										if (num == SipPort_UDP) {
											etSipLocalPort.setText("" + SipPort_TLS);
										} else if (num < MinSipPort || num > MaxSipPort) {
											throw new NumberFormatException();
										}
									} catch (NumberFormatException e) {
										LivyTalkResult.showErrorToast(mActivity.getApplicationContext(), LivyTalkResult.INVALID_PORT_NUMBER);
									}
									try {
										int num = Integer.parseInt(etSipServerPort.getText().toString());
										if (num == SipPort_UDP) {
											etSipServerPort.setText("" + SipPort_TLS);
										} else if (num < MinSipPort || num > MaxSipPort) {
											throw new NumberFormatException();
										}
									} catch (NumberFormatException e) {
										LivyTalkResult.showErrorToast(mActivity.getApplicationContext(), LivyTalkResult.INVALID_PORT_NUMBER);
									}
									controller.getServiceType();

									switch (sipType) {
										case GENERIC_SIP_UDP:
										case GENERIC_SIP_TCP:
											uriSchemeSpinner.setSelection(1);
											break;
										case GENERIC_SIP_TLS:
										case GENERIC_SIP_TCP_TLS:
											uriSchemeSpinner.setSelection(0);
											break;
										default:
											break;

									}
									break;

								default:
									break;
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					};

		// Swallows the first selection event, which comes from the initial selection rather than
		// the user, and only then installs the real listener, so opening the dialog does not
		// rewrite the ports.
		serviceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener () {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				serviceTypeSpinner.setOnItemSelectedListener(sipTransportListener);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		List<String> ar_UriScheme = new ArrayList<String>();
		Collections.addAll(ar_UriScheme, mActivity.getResources().getStringArray(R.array.uri_scheme));
		// Spinner positions are the URI scheme value minus one; the save handler adds the one
		// back.
		setupSpinner(uriSchemeSpinner, ar_UriScheme, controller.getUriScheme().toValue() - 1);

		List<String> ar_CertFormatType = new ArrayList<String>();
		Collections.addAll(ar_CertFormatType, mActivity.getResources().getStringArray(R.array.cert_format_type));
		// The certificate format is shown as PEM and cannot be changed; its position is still read
		// on save and passed to the controller.
		setupSpinner(certTypeSpinner, ar_CertFormatType, CallConstants.CertFormatType.PEM.toValue());
		certTypeSpinner.setEnabled(false); // not used
		certTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// the certificate format is fixed to PEM, so no selection is applied
				CallConstants.CertFormatType.valueOf(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		tlsCertFileName.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {

				// Keeps the cursor at the end of the certificate name after each change, so the
				// end of a long name stays visible.
				tlsCertFileName.setSelection(tlsCertFileName.getText().toString().length());

			}
		});

		tlsCertSelectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle args = new Bundle();
				// The field itself is passed through the Bundle as a Serializable, so the file
				// dialog built in onCreateDialog can write the chosen short name straight into it.
				args.putSerializable(getString(R.string.serializable), tlsCertFileName);
				getMainActivity().showDialog(SelectFile, args);
			}
		});

		boolean sipLogCollect = controller.isSipLogCollectOn();
		ToggleButton sipLogCollectButton = (ToggleButton) view.findViewById(R.id.settings_advanced_collect_sip_logs_toggle);
		sipLogCollectButton.setChecked(sipLogCollect);
		// The toggle only shows a restart notice; its checked state is read when OK is pressed.
		sipLogCollectButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Dialog restartDialog = new AlertDialog.Builder(mActivity)
						.setMessage(getString(R.string.settings_available_restart))
						.setPositiveButton(getString(R.string.setting_international_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).create();
				mActivity.setShowingDialog(restartDialog, false);
				restartDialog.show();
			}
		});

		final ScrollView scrollView = new ScrollView(mActivity);
		scrollView.addView(view);


		// Collects every field, validates only in generic SIP mode, and applies the values only if
		// all checks pass. The address, number and domain checks stop at the first failure, while
		// the port and user-name checks each run and each show their own toast.
		final AlertDialog dialog = new AlertDialogBuilder(mActivity)
				.setView(scrollView)
				.setTitle(title)
				.setPositiveButton(R.string.setting_international_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						boolean bValid = true;

						boolean isNgn = toggleButton.isChecked();
						String extensionNumber = extensionNumberEdit.getText().toString();

						boolean useMobile = useMobileToggleButton.isChecked();
						String sipServerAddress = sipServerAddressEdit.getText().toString();
						String sipServerAddress2 = sipServerAddress2Edit.getText().toString();
						String sipServiceDomain = sipServiceDomainEdit.getText().toString();
						String sipUserName = sipUserNameEdit.getText().toString();
						String sipPhoneNumber = sipUserName;
						String sipPassword = sipPasswordEdit.getText().toString();
						String sipDomain = sipDomainEdit.getText().toString();
						int sipLocalPort = 0;
						int sipServerPort = 0;
						int sipServerPort2 = 0;
						String sipExpireTimer = expireTimer.getText().toString();

						int serviceType;
						if ( serviceTypeSpinner.getSelectedItemPosition() == 0 ) {
							serviceType = CallConstants.GenericSipServiceType.GENERIC_SIP_UDP.toValue();
						}
						else {
							serviceType = CallConstants.GenericSipServiceType.GENERIC_SIP_TLS.toValue();
						}

						int uriScheme;
						// UDP forces the transport-based URI scheme and ignores the scheme
						// spinner.
						if(serviceType == CallConstants.GenericSipServiceType.GENERIC_SIP_UDP.toValue()) {
							uriScheme = CallConstants.UriScheme.SUPREE_SIPURISCHEME_BY_TRANSPORT.toValue();
						}
						else {
							uriScheme = uriSchemeSpinner.getSelectedItemPosition() + 1;
						}
						int certFormatType = certTypeSpinner.getSelectedItemPosition();
						String certFileName = cert_type;
						if(realCertFile != null)
							certFileName = realCertFile;
						String certPass = tlsCertPass.getText().toString();
						boolean sipLog = sipLogCollectButton.isChecked();
						boolean pushOnOff = mActivity.getCallController().getPushNotifyOnOff();

						if (!isNgn) {
							// check SIP server address
							if (!checkParam(sipServerAddress) && !checkParam(sipServerAddress2)) {
								bValid = false;
								mActivity.showErrorToast(LivyTalkResult.INVALID_SIP_SERVER_ADDRESS);
							}
							// check extension number
							else if (!checkParam(sipPhoneNumber)) {
								bValid = false;
								mActivity.showErrorToast(LivyTalkResult.EMPTY_TELEPHONE_NUMBER_ERROR);
							}
							// check domain
							else if(checkParam(sipServerAddress) && !checkParam(sipDomain)){
								bValid = false;
								mActivity.showErrorToast(LivyTalkResult.INVALID_SIP_DOMAIN);
							}
							else {
								//check SIP Local port
								try {
									// An empty local port is an error, whereas an empty server
									// port or second server port is accepted and passed on as 0.
									String text = etSipLocalPort.getText().toString();
									if( !(text.equals("")) ) {
										sipLocalPort = Integer.parseInt(etSipLocalPort.getText().toString());
										if (sipLocalPort < MinSipPort || sipLocalPort > MaxSipPort) {
											throw new NumberFormatException();
										}
									} else {
										bValid = false;
										mActivity.showErrorToast(LivyTalkResult.INVALID_PORT_NUMBER);
									}
								} catch (NumberFormatException e) {
									bValid = false;
									mActivity.showErrorToast(LivyTalkResult.INVALID_PORT_NUMBER);
								}

								//check SIP Server Port
								try {
									String text = etSipServerPort.getText().toString();

									if( !(text.equals("")) ) {
										sipServerPort = Integer.parseInt(etSipServerPort.getText().toString());
										if (sipServerPort < MinSipPort || sipServerPort > MaxSipPort) {
											throw new NumberFormatException();

										}
									}
								} catch (NumberFormatException e) {
									bValid = false;
									mActivity.showErrorToast(LivyTalkResult.INVALID_PORT_NUMBER);
								}

								//check SIP Server Port2
								try {
									String text = etSipServerPort2.getText().toString();

									if( !(text.equals("")) ) {
										sipServerPort2 = Integer.parseInt(etSipServerPort2.getText().toString());
										if (sipServerPort2 < MinSipPort || sipServerPort2 > MaxSipPort) {
											throw new NumberFormatException();

										}
									}
								} catch (NumberFormatException e) {
									bValid = false;
									mActivity.showErrorToast(LivyTalkResult.INVALID_PORT_NUMBER);
								}

								// Accepts only letters, digits and the listed symbol characters,
								// including an empty name. Inside the character class, \+-/ forms
								// a range from '+' to '/', which also admits ','.
								Pattern MATCH_SIP_USER_NAME = Pattern.compile("[a-zA-Z0-9!#\\$%&'\\*\\+-/=\\?\\^_`{\\|}~\\.]*$");
								CharSequence seq_sipUserName = sipUserName.subSequence(0,sipUserName.length());
								if (!MATCH_SIP_USER_NAME.matcher(seq_sipUserName).matches()) {
									bValid = false;
									mActivity.showErrorToast(LivyTalkResult.EXTENSION_NUMBER_ERROR);
								}

								//check SIP Register Expire Timer
								sipExpireTimer = "3600";
								try {
									String text = expireTimer.getText().toString();
									if("".equals(text)){
										sipExpireTimer = "3600";
									} else {
										int iexpireTimer = Integer.parseInt(text);
										if(iexpireTimer >= 60 && iexpireTimer <= 3600){
											sipExpireTimer = text;
										} else {
											sipExpireTimer = "3600";
										}
									}
								} catch (NumberFormatException e) {
								}
							}
						}

						if (bValid) {
							try {
								setParamsAdvanceSetting(isNgn, extensionNumber, sipServerAddress, serviceType,
										uriScheme, certFormatType, certFileName, certPass,
										sipPhoneNumber, sipUserName, sipPassword, sipLocalPort, sipServerPort,
										Integer.parseInt(sipExpireTimer), sipDomain,
										useMobile, sipServerAddress2, sipServerPort2, sipServiceDomain,
										String.valueOf(mActivity.getAppMinorVersion()), mActivity.getAppMajorVersion(),
										mActivity.gcmGetTokeId(),
										pushOnOff,
										sipLog);

								// Until the controller reports a state change, taps on the list
								// show an INVALID_STATE toast; onChangeCallControllerState or
								// Cancel puts the normal listener back.
								getListView().setOnItemClickListener(onItemClickErrorListener);

							} catch (RuntimeException e) {
								e.printStackTrace();
								mActivity.showErrorToast(LivyTalkResult.SETTING_SAVE_ERROR);
							} catch(Exception e){
								e.printStackTrace();
							}

							/**
							 * Set the default DTMF type the first time the settings are saved
							 */
							if(mActivity.getApplicationContext().getAppSharedPreferences().getBoolean("PREF_SETTING_DTMF_FOR_FIRST_TIME", true)) {
								// Runs only on the first save. Controller value 1 is what
								// saveSettings produces for spinner position 0, the RFC 2833
								// entry, and the preference flag is then cleared so later saves
								// leave DTMF alone.
								mActivity.getCallController().setSettingDtmfType(1);
								mActivity.getApplicationContext().getAppSharedPreferences().edit().putBoolean("PREF_SETTING_DTMF_FOR_FIRST_TIME", false).commit();
							}

							// reApply
							mActivity.getCallController().cleanup(new CallController.OnCallControllerCleanup() {
								@Override
								public void onCleanupFinish() {
									// restart the callController.
									new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
										@Override
										public void run() {
											mActivity.getCallController().onDestroy();
											mActivity.getCallController().onCreate();
										}
									}, 200);

								}
							});

							dialog.dismiss();

						}
					}


					private boolean checkParam(String param) {
						return (param != null && !param.isEmpty());
					}
				})

				.setNegativeButton(R.string.setting_international_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel removes the cached dialog and restores the normal tap listener.
						mActivity.removeDialog(AdvanceSetting);

						setListener();
					}
				}).show();


			mActivity.setShowingDialog(dialog, true);

			// Sets the initial section visibility from the stored NGN state and service type,
			// since the spinner's own listener ignores its first event.
			updateLayout(isNgn, controller.getServiceType(), view);

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
			);

			dialog.getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
			);

			// Back cannot dismiss the dialog, so it closes only through OK with valid input or
			// through Cancel.
			dialog.setCancelable(false);

			trace("createAdvancedSettingDialog <<");
			return dialog;
		} catch (Exception e) {
			e.printStackTrace();
			trace("createAdvancedSettingDialog <<");
			return null;
		}

	}

	/**
	 * Reloads the browser list in place from mDirectoryPath; a path that is not an existing folder
	 * leaves the current list unchanged.
	 */
	private void updateDirectory() {
		File dir = FileUtils.createFile(mDirectoryPath);

		if (dir == null || !dir.exists() || !dir.isDirectory()) {
			return;
		}

		mListFilesAnddirectories.clear();

		List<Item> addFiles = getItems(mDirectoryPath);
		mListFilesAnddirectories.addAll(addFiles);

		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * Lists subfolders and files whose extension is one of the certificate extensions. The
	 * extension is the text after the last '.', so a name without a dot is compared as its whole
	 * path. Any error returns what has been collected so far.
	 */
	private List<Item> getItems(String path) {
		List<Item> items = new ArrayList<Item>();

		if (!mDirectoryPath.equals(SDCARD_DIR)) {
			items.add(0, new Item(PARENT_PATH, mDirectoryPath, false));
		}

		try {
			File dir = FileUtils.createFile(path);

			if (dir == null || !dir.exists() || !dir.isDirectory()) {
				return items;
			}

			File[] files = dir.listFiles();
			if (files == null) {
				trace(path + " has no file!");
				return items;
			}

			for (File f : files) {
				if (f == null) {
					continue;
				}

				String name = f.getName();
				if (f.isFile()) {
					String ext[] = mActivity.getResources().
							getStringArray(R.array.certificate_file_extension);

					String tempPath = f.getAbsolutePath();
					int x = tempPath.lastIndexOf(".");
					String strbuff = tempPath.substring(x+1);
					for (int i = 0; i < ext.length; i++) {
						if (strbuff.equals(ext[i])) {
							items.add(new Item(name, f.getAbsolutePath(), true));
						}
					}
				} else {
					items.add(new Item(name, f.getAbsolutePath(), false));
				}
			}
		} catch (Exception e) {

		}

		// Folders sort before files and then by name; the "../" entry counts as a folder, and
		// since '.' sorts before digits and letters it usually stays first.
		Collections.sort(items, new Comparator<Item>() {

			@Override
			public int compare(Item lhs, Item rhs) {
				if (lhs.mIsFile && !rhs.mIsFile) {
					return 1;
				}

				if (!lhs.mIsFile && rhs.mIsFile) {
					return -1;
				}

				return lhs.toString().compareTo(rhs.toString());
			}
		});

		return items;
	}

	/**
	 * Builds the certificate browser on a fresh list starting at mDirectoryPath. Tapping a folder
	 * moves into it, and "../" moves up. Tapping a file stores its full path in realCertFile and
	 * closes the dialog, but the text field changes only for the two known certificate names.
	 */
	private Dialog createSelectFileDialog(final SerializableEditText editText) {
		trace("createSelectFileDialog >>");

		final EditText fet_certfile = editText;

		final View view = LayoutInflater.from(mActivity).
				inflate(R.layout.file_browser_layout, null);

		TextView tv_directory = (TextView) view.findViewById(R.id.tv_directory_path);
		tv_directory.setText(mDirectoryPath);
		tv_directory.setVisibility(View.GONE);

		ListView lv_files = (ListView) view.findViewById(R.id.lv_files);
		mListFilesAnddirectories = new ArrayList<SettingCategory.Item>();

		List<Item> items = getItems(mDirectoryPath);
		mListFilesAnddirectories.addAll(items);

		mListAdapter = new FileListAdapter(mActivity, mListFilesAnddirectories);
		lv_files.setAdapter(mListAdapter);

		final AlertDialog selectFileDialog =
				new AlertDialog.Builder(mActivity).setView(view).setTitle(R.string.select_file_title).
						setNegativeButton(R.string.setting_international_cancel, null).create();
		mActivity.setShowingDialog(selectFileDialog, false);

		lv_files.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Item chosenFile = mListFilesAnddirectories.get(position);

				if (chosenFile.mIsFile) {

					selectFileDialog.dismiss();
					realCertFile = mDirectoryPath + File.separator + chosenFile.mName;
					if (chosenFile.mName.endsWith("Root_CERT(NS).pem")) {
						fet_certfile.setText("NS.pem");
					} else if (chosenFile.mName.endsWith("Root_CERT(NSX).pem")) {
						fet_certfile.setText("NSX.pem");
					}
				} else {
					if (chosenFile.mName.equals(PARENT_PATH)) {
						// Rebuilds the path without its last part. For example,
						// "/data/app/files/certs" splits into "", "data", "app", "files", "certs";
						// the empty first part is skipped, and the result is "/data/app/files".
						String path[] = mDirectoryPath.split(File.separator);
						mDirectoryPath = "/";
						for (int i = 0; i < path.length - 1; i++) {
							if (path[i].equals("")) {
								continue;
							}
							if (i != path.length - 2) {
								mDirectoryPath += String.valueOf(path[i]) + File.separator;
							} else {
								mDirectoryPath += path[i];
							}
						}
					} else {
						// Folder names are appended with a separator; the list lookup above relies
						// on mListFilesAnddirectories being the list that mListAdapter shows.
						mDirectoryPath += File.separator + chosenFile.mName;
					}

					tv_directory.setText(mDirectoryPath);
					updateDirectory();
				}
			}
		});

		selectFileDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mActivity.removeDialog(SelectFile);
			}
		});

		return selectFileDialog;
	}

	private void showVersionInfomation() {
		trace("showVersionInfomation >>");
		Intent intent = new Intent(mActivity,VersionInfoActivity.class);
		mActivity.startActivity(intent);

	}

	/**
	 * Looks the list view up on each call, so it finds the new view after onConfigurationChanged
	 * reinflates the layout.
	 */
	private ListView getListView() {
		trace("getListView >>");
		MainActivity mainActivity = getMainActivity();
		return (ListView) mainActivity.findViewById(R.id.setting_listview);
	}

	private String getString(int resourceId) {
		return mActivity.getString(resourceId);
	}

	/**
	 * Restores the normal tap handler, replacing onItemClickErrorListener after an
	 * advanced-settings save.
	 */
	@Override
	protected void setListener() {
		trace("setListener >>");
		ListView listView = getListView();
		if(listView != null) {
			listView.setOnItemClickListener(onItemClickListener);
		}
	}

	private void createAllItems() {
		CallConstants.ControllerState state = getCallController().getCallControllerState();
		createAllItems(state);
	}

	/**
	 * The order of the adds is the order of the top menu. A NullPointerException is rethrown to
	 * the caller, while other failures are logged and leave the rows that were added before the
	 * failure.
	 */
	private void createAllItems(CallConstants.ControllerState state) {
		trace("createAllItems >>" + "state=" + state);
		try {
			if (!mSettingItems.isEmpty()) {
				trace("createAllItems: mSettingItems is not empty.");
				mSettingItems.clear();
			}

			mSettingItems.add(createRingToneItem());
			mSettingItems.add(createVideoCallItem());
			mSettingItems.add(createPushNotificationItem());
			mSettingItems.add(createAdvancedSettingItem(state));
			mSettingItems.add(createAudioSettingItem());
			mSettingItems.add(createVideoSettingItem());
			mSettingItems.add(createDialConversionItem());
			mSettingItems.add(createExportPhonebookItem());
			mSettingItems.add(createLicenseTextItem());
			mSettingItems.add(createVersionItem());
			mSettingItems.add(createMprIdItem());

		}
			catch(NullPointerException e) {
			e.printStackTrace();
			throw e;
		}

		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}

		trace("createAllItems <<");
	}

	private void updateAllItems() {
		CallConstants.ControllerState state = getCallController().getCallControllerState();
		updateAllItems(state);
	}

	/**
	 * Rebuilds only the top menu. Sub-menus are left as they are, which is why their dialogs
	 * redraw them with showAudioSetting, showVideoSetting or showDialConversion.
	 */
	private void updateAllItems(CallConstants.ControllerState state) {

		trace("updateAllItems >>" + "state=" + state);
		if (currentLevel == 0) {
			createAllItems(state);
			getListView().setAdapter(mAdapter);
		}
		trace("updateAllItems <<");
	}

	/**
	 * The stored value is milliseconds kept as text. Hours come from TimeUnit and minutes:seconds
	 * from formatting the same value as a clock time in the default time zone. For example,
	 * 3725000 gives 1 hour and "02:05", shown as "1:02:05" where the zone offset is a whole number
	 * of hours.
	 */
	private String getTotalTalkTime() {
		trace("getTotalTalkTime >>");

		long talkTime = Long.valueOf(mActivity.getSettingInfo().getString("HIKARI_SETTINGS_TALK_TIME"));
		SimpleDateFormat date =  new SimpleDateFormat("mm:ss");

		return String.format(
				"%d:%s",
				TimeUnit.MILLISECONDS.toHours(talkTime),
				date.format(talkTime)
		);
	}

	/**
	 * In NGN mode only the NGN flag and extension number are set. Otherwise every generic SIP
	 * value is pushed to the controller in turn, and a failing setter shows a toast without
	 * stopping the remaining setters.
	 */
	private void setParamsAdvanceSetting(
			boolean isNgn, String extensionNumber,
			String sipServer, int serviceType, int uriScheme,
			int certFormatType, String certFileName, String certPass,
			String sipPhoneNumber, String sipUserName, String sipPassword,
			int localPort, int serverPort, int sipExpireTimer, String sipDomain,
			boolean useMobile, String sipServer2, int serverPort2, String serviceDomain,
			String minorVersion, String majoriVersion, String deviceToken, boolean pushOnOff,
			boolean sipLog) {
		trace("setParamsAdvanceSetting >>");
		CallController controller = getCallController();

		CallConstants.Result result = controller.setNgn(isNgn);


		if (result != CallConstants.Result.SUCCESSFUL) {
			mActivity.showErrorToast(result);
		}

		if (isNgn) {
			result = controller.setNgnExtensionNumber(extensionNumber);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}
		} else {
			result = controller.setSipServer(sipServer);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipServer2(sipServer2);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipServiceDomain(serviceDomain);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setServiceType(CallConstants.GenericSipServiceType.valueOf(serviceType));
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}


			result = controller.setUriScheme(CallConstants.UriScheme.valueOf(uriScheme));
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setTlsCertFormatType(CallConstants.CertFormatType.valueOf(certFormatType));
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setTlsCertFileName(certFileName);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setTlsCertPass(certPass);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipNumber(sipPhoneNumber);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipUser(sipUserName);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipPassword(sipPassword);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipLocalPort(localPort);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipServerPort(serverPort);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipServerPort2(serverPort2);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipRegisterExpireTimer(sipExpireTimer);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipDomain(sipDomain);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setUseSettingMobileNetwork(useMobile);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setMinorVersion(minorVersion);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setMajorVersion(majoriVersion);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			controller.setDeviceToken(deviceToken);
			trace("device token set");


			controller.setPushNotifyOnOff(pushOnOff);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}

			result = controller.setSipLogCollect(sipLog);
			if (result != CallConstants.Result.SUCCESSFUL) {
				mActivity.showErrorToast(result);
			}
		}

		trace("setParamsAdvanceSetting <<");
	}



	@Override
	public void onResume() {
		trace("onResume >>");
		// Refreshes the top menu when the screen returns, picking up changes made elsewhere.
		updateAllItems();

		trace("onResume <<");
	}

	@Override
	public void onPause() {
		trace("onPause >>");
		trace("onPause << Do nothing");
	}

	/**
	 * The layout is reinflated, so rows are rebuilt for the current level (the top menu, or the
	 * sub-menu named by mCurrentTag), then reattached to the new list view with the normal
	 * listener.
	 */
	@Override
	public void onConfigurationChanged() {
		trace("onConfigurationChanged >>");
		mActivity.setContentView(R.layout.main_frame);
		setView();
		if (currentLevel == 0) {
			createAllItems();
		} else if (currentLevel == 1) {
			switch (mCurrentTag) {
				case AudioSetting:
					showAudioSetting();
				break;

				case VideoSetting:
					showVideoSetting();
					break;

				case DialConversion:
					showDialConversion();
					break;

				default:
					break;
			}
		}

		getListView().setAdapter(mAdapter);
		setListener();
		trace("onConfigurationChanged <<");
	}

	@Override
	protected void onPaneLeave() {
		trace("onPaneLeave >>");
		trace("onPaneLeave << Do nothing");
	}

	/**
	 * Maps each dialog id to its builder; LicenseText, Version and UNKNOWN produce no dialog.
	 * SelectFile needs a Bundle holding the certificate text field. Any exception from a builder
	 * is logged and yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		trace("onCreateDialog >>");

		try {
			switch (id) {
				case UNKNOWN:
					break;

				case License:
					dlg = createLicenseStateSettingDialog();
					break;

				case FixedAmount:
					dlg = createFixedAmountSettingDialog();
					break;

				case RingTone:
					dlg = createRingToneSettingDialog();
					break;

				case ResponceTime:
					dlg = createResponseTimeToAnswerSettingDialog();
					break;

				case RecordTime:
					dlg = createRecordTimeDialog();
					break;

				case FileSending:
					dlg = createFileSendImageSettingDialog();
					break;

				case TalkTime:
					dlg = createTotalTalkTimeSettingDialog();
					break;

				case AdvanceSetting:
					dlg = createAdvancedSettingDialog();
					break;

				case LicenseText:
					break;

				case SavePromotionCode:
					dlg = mActivity.createPromotionCodeInputForSavingDialog();
					break;

				case Version:
					break;

				case EchoCanceller:
					dlg = createEchoCancellerSettingDialog();
					break;

				case AutoAnswer:
					dlg = createAutoAnswerDialog();
					break;

				case SelectFile:
				{
					SerializableEditText editText = (SerializableEditText)args.getSerializable(getString(R.string.serializable));
					dlg = createSelectFileDialog(editText);
				}
					break;
				case DCSpecialNumber:
					dlg = createDCTrunkSettingDialog();
					break;

				case DCNoSetting:
					dlg = createDCNoSettingDialog();
					break;

				default:
					dlg = super.onCreateDialog(id, args);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dlg;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		trace("onActivityResult >>");

		// A cancelled or failed pick changes nothing.
		if (resultCode != Activity.RESULT_OK) {
			Configurations.errorTrace(Tag, "Result is not OK.");
			return;
		}

		switch (requestCode) {
		case RequestCodeRingtonePicker: {
			try {
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				// A null picked URI means the user chose silence. The system-default URI is
				// replaced by the actual ringtone it points to before its file path is read from
				// DATA.
				if (uri != null) {
					if (uri.equals(Settings.System.DEFAULT_RINGTONE_URI)) {
						uri = RingtoneManager.getActualDefaultRingtoneUri(getMainActivity(), RingtoneManager.TYPE_RINGTONE);
					}

					Cursor cursor = mActivity.getContentResolver()
							.query(uri,
									new String[] { MediaStore.Audio.Media.DATA },
									null,
									null,
									null
							);

					// A null cursor or an empty result throws here and lands in the catch, which
					// shows an error and resets the path to the default ringtone.
					cursor.moveToFirst();
					String path = cursor.getString(0);
					cursor.close();

					getCallController().setRingTonePath(path);
				} else {
					getCallController().setRingTonePath(
							CallConstants.RINGER_MODE_SILENT
					);
				}
			} catch (Exception e) {
				e.printStackTrace();

				mActivity.showErrorToast(LivyTalkResult.SETTING_RINGTONE_ERROR);
				getCallController().setRingTonePath(null);
			}
			updateAllItems();
		}
		break;

		case RequestGallery: {
			try {
				// The picked image's file path is stored and the flag set, so the redrawn video
				// sub-menu reports a file that cannot be decoded; any failure clears the path
				// instead.
				Uri uri = data.getData();
				if (uri != null) {
					Cursor cursor = mActivity.getContentResolver().
							query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
					cursor.moveToFirst();

					String path = cursor.getString(0);
					cursor.close();

					getCallController().setVideoFilePath(path);
					mRequestGallery = true;
				}
			} catch (Exception e) {
				e.printStackTrace();

				mActivity.showErrorToast(LivyTalkResult.SETTING_IMAGE_ERROR);
				getCallController().setVideoFilePath(null);
			}
			showVideoSetting();
		}
		break;

			case RequestCodeExportContact:
				trace("RequestCodeExportContact result ");
				// Shares the exported phonebook file through an ACTION_SEND chooser, with the file
				// name as subject and the file attached as a stream.
				Bundle bundle = data.getExtras();
				if (bundle != null) {
					String sharePhonebookFile = bundle.getString("EXPORTED_FILE");
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"email@example.com"});
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, new File(sharePhonebookFile).getName());
					emailIntent.putExtra(Intent.EXTRA_TEXT, "Phonebook Export");
					Uri uri = Uri.fromFile(new File(sharePhonebookFile));
					emailIntent.putExtra(Intent.EXTRA_STREAM, uri);
					mActivity.startActivity(Intent.createChooser(emailIntent, "Pick an Email provider"));
				}
				break;
		}

		trace("onActivityResult <<");
	}

	@Override
	public void onChangeCallControllerState(
			CallConstants.ControllerState state, CallConstants.Result reason) {
		trace("onChangeCallControllerState >>" + "state=" + state + " reason=" + reason);


		// If the user is still waiting on the spinner, it is closed and the advanced dialog built
		// now that the controller has left INVALID. If the spinner was already dismissed, the
		// pending request is dropped.
		if (isSipSettingDialogClicked) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
				createAdvancedSettingDialog().show();
			} else{
				isSipSettingDialogClicked = false;}
		}
		updateAllItems(state);
		// Puts back the normal tap handler that the advanced-settings save replaced with the error
		// listener.
		setListener();
		trace("onChangeCallControllerState <<");
	}

	@Override
	public void onChangeCallState(
			CallConstants.CallState callState,
			CallConstants.Result reason) {
		trace("onChangeCallState Do nothing");
	}

	@Override
	public void onCompletePlayAudioFile(CallConstants.Result reason) {
		trace("onCompletePlayAudioFile Do nothing");
	}

	@Override
	public void onCompleteRecordingAudio(CallConstants.Result reason) {
		trace("onCompleteRecordingAudio Do nothing");
	}

	@Override
	public void onCompleteAuthentication(CallConstants.LicenseState reason, CallConstants.Result res) {
		trace("onCompleteAuthentication Do nothing");
		// Refreshes the top menu, whose rows depend on licence state.
		updateAllItems();
	}

	@Override
	public void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice source) {
		trace("onChangePreview Do nothing");
	}

	@Override
	public void onError(CallConstants.Result reason) {
		trace("onError Do nothing");
	}

	/**
	 * Normal tap handler. Modification-plan rows open an edit or delete menu; other rows open a
	 * dialog through showDialog with their tag, run an action directly, or switch to a sub-menu.
	 */
	private AdapterView.OnItemClickListener onItemClickListener =
			new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					trace("onItemClick >>");

					// Skips the plan-list header that showDCSetting added to the list.
					if (view.getId() == R.id.setting_header) {
						trace("onItemClick: Header -> Skip");
						trace("onItemClick <<");
						return;
					}

					SettingArrayItem saItem = (SettingArrayItem) parent.getItemAtPosition(position);

					final int tag = saItem.getTag();
					// Plan rows have tags of 300 or more, so after this menu they reach the
					// default case of the switch below and do nothing further.
					if(tag >= CONVERSION_OFFSET) {
						String[] options =
								new String[]{getString(R.string.setting_mod_plan_tap_menu_edit), getString(R.string.setting_mod_plan_tap_menu_delete)};
						Dialog dialog =
								new AlertDialog.Builder(mActivity).setTitle(R.string.setting_number_mod_modification_plan).
										setItems(options, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												switch (which) {
													case 0:
														openConversionDialog(tag);
														break;
													case 1:
														openConversionDeletionDialog(tag);
														break;
												}
											}
										}).create();
						mActivity.setShowingDialog(dialog, true);
						dialog.show();
					}

					try {
						switch (tag) {
							case License:
							case FixedAmount:
							case RingTone:
							case ResponceTime:
							case RecordTime:
							case FileSending:
							case TalkTime:
							case AdvanceSetting:
							case SavePromotionCode:
							case AutoAnswer:
							case DCSpecialNumber:
							case DCNoSetting:
								getMainActivity().showDialog(tag, null);
								break;

							case LicenseText:
								showLicenseText();
								break;

							case EchoCanceller:
								showEchoCancellerDialog();
								break;

							case AudioSetting:
								showAudioSetting();
								// mCurrentTag is set after the sub-menu is drawn; saveSettings and
								// onConfigurationChanged later use it.
								mCurrentTag = tag;
								break;

							case VideoSetting:
								showVideoSetting();
								mCurrentTag = tag;
								break;

							case DialConversion:
								showDialConversion();
								mCurrentTag = tag;
								break;

							case DCSetting:
								showDCSetting();
								break;

							case ExportPhonebook:
								showExportDialog();
								break;

							default:
								break;
						}

					} catch (RuntimeException e) {
						e.printStackTrace();
						Configurations.errorTrace(Tag, "onItemClick: Setting Failed.");
					}

					trace("onItemClick <<");
				}
			};


			/**
			 * Installed after an advanced-settings save while the controller restarts; it rejects
			 * every tap with an INVALID_STATE toast.
			 */
			private AdapterView.OnItemClickListener onItemClickErrorListener = new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
					mActivity.showErrorToast(CallConstants.Result.INVALID_STATE);
				}
			};

	/**
	 * Fills a spinner with the given strings and selects a starting position. The closed spinner
	 * trims long values at the start, so their ending stays visible.
	 */
	static void setupSpinner(Spinner spinnerElement, List<String> spinnerValues, int selectedPosition) {
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				spinnerElement.getContext(), android.R.layout.simple_spinner_item, spinnerValues) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position,convertView,parent);
				((TextView) v).setEllipsize(TextUtils.TruncateAt.START);
				return v;
			}
		};

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerElement.setAdapter(dataAdapter);
		spinnerElement.setSelection(selectedPosition);
	}

	/**
	 * In NGN mode only the NGN section is visible. Otherwise the generic SIP section is shown, and
	 * within it the TLS section appears only for TLS or TCP-TLS service types. The NGN toggle is
	 * also set to match.
	 */
	private void updateLayout(
			boolean isNgn, CallConstants.GenericSipServiceType serviceType, View settingDialog) {
			LinearLayout layoutGeneral =
					(LinearLayout) settingDialog.findViewById(R.id.settings_advanced_isngn_layout);
			LinearLayout layoutGenericSip =
					(LinearLayout) settingDialog.findViewById(R.id.settings_advanced_sip_layout);
			LinearLayout layoutTlsAdvanceSetting = (LinearLayout) settingDialog.findViewById(R.id.layout_TLS_advance_Setting);
			ToggleButton toggleButton =
					(ToggleButton) settingDialog.findViewById(R.id.settings_advanced_isngn_toggle);
			toggleButton.setChecked(isNgn);
			boolean isNgnEnabled = isNgn;
			if (isNgnEnabled) {
				layoutGeneral.setVisibility(View.VISIBLE);
				layoutGenericSip.setVisibility(View.GONE);
			} else {
				layoutGeneral.setVisibility(View.GONE);
				layoutGenericSip.setVisibility(View.VISIBLE);

				switch ( serviceType ){
					case GENERIC_SIP_TLS:
					case GENERIC_SIP_TCP_TLS:
						layoutTlsAdvanceSetting.setVisibility( View.VISIBLE );
						break;

					case GENERIC_SIP_UDP:
					case GENERIC_SIP_TCP:
					default:
						layoutTlsAdvanceSetting.setVisibility( View.GONE );
						break;
				}
			}

	}

}
