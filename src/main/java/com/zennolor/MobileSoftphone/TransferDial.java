/*
 * Shows a transfer dial pad over an active call screen and performs a blind transfer to the number
 * typed there. The constructor picks the audio or video call layout. resetLayout then inflates the
 * pad through switchScreen and wires the keys and buttons to handlers in this class. Key presses
 * play a DTMF tone and append to mTransferNumber, which holds the number and is copied into the
 * text view after each edit. The back-to-call button or tranferQuit hides the pad again through
 * removeAllViews, and tranferOnConfigurationChanged re-inflates it on rotation while keeping the
 * typed text.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.Configurations;

public class TransferDial implements OnClickListener {
	/**
	 * Upper bound on the number's length. Key presses stop at it and pasted text is cut to it, so
	 * 30 characters plus a 5-character paste leaves 32.
	 */
	private final int Max_Transfer_Length = 32;
	/**
	 * Volume used when the computed DTMF volume reaches DtmfMaxVolume; see createToneGenerator.
	 */
	private static final int DtmfLimitedMaxVolume = 90;
	private static final int DtmfMaxVolume = 100;
	private static final String Tag = "TransferDial";

	private CallActivity mCallActivity;
	private MainActivity mMainActivity;
	private FrameLayout mDialLayout;
	private RelativeLayout mFrameLayout;
	/**
	 * True while the transfer pad is shown; tranferOnConfigurationChanged only rebuilds the pad
	 * when it is set.
	 */
	private boolean mDialScreen;
	private boolean mPasteOn;
	private boolean mMediaAudio;

	
	private TextView mEditTransferNumber;
	private ToneGenerator mToneGenerator;
	private String mTransferNumber;

	/**
	 * Original padding of the call layout, captured before switchScreen zeroes it so that hiding
	 * the pad can put it back.
	 */
	private int mPaddingLeft;
	private int mPaddingRight;
	private int mPaddingTop;
	private int mPaddingBottom;
	/**
	 * Duration in milliseconds of each key tone.
	 */
	private static final int DtmfToneLength = 200;
	/**
	 * Maps each keypad button id to the character it types; onClick looks up the clicked id here.
	 */
	private static final SparseArray<Character> Buttons = new SparseArray<Character>();
	static{
		Buttons.append(R.id.button_di_1, '1');
		Buttons.append(R.id.button_di_2, '2');
		Buttons.append(R.id.button_di_3, '3');
		Buttons.append(R.id.button_di_4, '4');
		Buttons.append(R.id.button_di_5, '5');
		Buttons.append(R.id.button_di_6, '6');
		Buttons.append(R.id.button_di_7, '7');
		Buttons.append(R.id.button_di_8, '8');
		Buttons.append(R.id.button_di_9, '9');
		Buttons.append(R.id.button_di_star, '*');
		Buttons.append(R.id.button_di_0, '0');
		Buttons.append(R.id.button_di_pound, '#');
	}
	/**
	 * Holds the twelve keypad buttons in Buttons.keyAt order, which follows ascending resource id
	 * rather than the append order above.
	 */
	private ImageButton[] mDial = new ImageButton[12];

	private void trace(final String string) {
		Configurations.trace(Tag, string);
	}

	/**
	 * Any failure while locating the call layout or building the pad is caught, and whatever was
	 * already inflated into mDialLayout is cleared, so a half-built pad is not left on screen.
	 */
	TransferDial(CallActivity callActivity, MediaType mediaType) {
		trace("TransferDial() >>");
		mMainActivity = callActivity.getMainActivity();
		mCallActivity = callActivity;
		mTransferNumber = "";
		mPasteOn = false;
		createToneGenerator();
		
		try {
			// The audio flag selects both the layout here and which call views switchScreen hides.
			mMediaAudio = (MediaType.AUDIO.equals(mediaType)) ? true : false;
			mFrameLayout = (RelativeLayout) mCallActivity
					.findViewById((mMediaAudio) ? R.id.rlayout_audio
							: R.id.rlayout_video);
			mPaddingLeft = mFrameLayout.getPaddingLeft();
			mPaddingRight = mFrameLayout.getPaddingRight();
			mPaddingTop = mFrameLayout.getPaddingTop();
			mPaddingBottom = mFrameLayout.getPaddingBottom();
			resetLayout(true);
		} catch (Exception e) {
			e.printStackTrace();
			if (mDialLayout != null) {
				mDialLayout.removeAllViews();
			}
		}
		trace("TransferDial() <<");
	}
	
	/**
	 * Rebuilds the pad from scratch. Every view must be looked up again after switchScreen,
	 * because it discards and re-inflates the pad contents, and references from an earlier layout
	 * would point at detached views.
	 */
	private void resetLayout(boolean screen) {
		mDialScreen = screen;
		mDialLayout = (FrameLayout) mCallActivity.findViewById(R.id.layout_dial_transfer);
		switchScreen(true);

		// for dialPad buttons.
		final int size = Buttons.size();
		for (int i = 0; i < size; i++) {
			mDial[i] = (ImageButton) mCallActivity.findViewById(Buttons.keyAt(i));
			mDial[i].setOnClickListener(this);
		}

		MainActivity m = mCallActivity.getMainActivity();
		ImageView registImage = (ImageView) mCallActivity.findViewById(R.id.register_imageview);
		TextView registText = (TextView) mCallActivity.findViewById(R.id.register_text);
		// Copies the registration icon and text from the main activity into the freshly inflated
		// status row.
		int resId = m.getRegStateImageID();
		String string = m.getRegStateTelText();
		registImage.setImageResource(resId);
		registText.setText(string);

		mEditTransferNumber = (TextView) mCallActivity.findViewById(R.id.dial_transfer_input);

		ImageButton backToCallBtn = (ImageButton) mCallActivity
				.findViewById(R.id.backtocall_button);
		ImageButton backspaceBtn = (ImageButton) mCallActivity
				.findViewById(R.id.button_backspace);

		ImageButton transbutton = (ImageButton) mCallActivity
				.findViewById(R.id.button_transfer);
		
		MultiIconsButton contactBtn = (MultiIconsButton) mCallActivity
				.findViewById(R.id.contacts);

		MultiIconsButton historyBtn = (MultiIconsButton) mCallActivity
				.findViewById(R.id.history);

		mEditTransferNumber.setOnClickListener(onTextTransferClickListener);
		mEditTransferNumber.setOnFocusChangeListener(onFocusChangeListener);

		backToCallBtn.setOnClickListener(onBackToCallClickListener);
		transbutton.setOnClickListener(onTransferClickListener);
		contactBtn.setOnClickListener(onContactsClickListener);
		historyBtn.setOnClickListener(onHistoryClickListener);

		Button button_paste = (Button) mCallActivity.findViewById(R.id.button_paste_transfer);
		button_paste.setText(R.string.contacts_info_paste);
		button_paste.setOnClickListener(onPasteTransferClickListener);
		// The backspace button uses this class's onClick, while its long press clears the whole
		// number.
		backspaceBtn.setOnClickListener(this);
		backspaceBtn.setOnLongClickListener(onDeleteAllClickListener);
	}

	/**
	 * When screen is true, hides the call controls and the audio or video views and shows the pad,
	 * registration row and menu; when false it does the reverse. The pad layout is re-inflated in
	 * both cases: trans_horizontal in landscape and trans_vertical otherwise.
	 */
	private void switchScreen(boolean screen) {
		int idef = (screen) ? View.GONE : View.VISIBLE;
		int tif = (screen) ? View.VISIBLE : View.GONE;
		Configuration configuration = mMainActivity.getResources()
				.getConfiguration();
		int layoutID = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) ? R.layout.trans_horizontal
				: R.layout.trans_vertical;

		mDialLayout.removeAllViews();
		mCallActivity.getLayoutInflater().inflate(layoutID, mDialLayout);

		if (screen) {
			// Zero padding lets the pad use the full area; the else branch restores the values
			// saved by the constructor.
			mFrameLayout.setPadding(0, 0, 0, 0);
		} else {
			mFrameLayout.setPadding(mPaddingLeft, mPaddingTop, mPaddingRight,
					mPaddingBottom);
			ImageView i = (ImageView) mCallActivity
					.findViewById(R.id.button_show_transfer);
			i.setSelected(false);
		}

		// for callscreen.
		LinearLayout callLy = (LinearLayout) mCallActivity
				.findViewById(R.id.ope_buttonset);
		callLy.setVisibility(idef);

		FrameLayout dialMain = (FrameLayout) mCallActivity
				.findViewById(R.id.layout_dial);
		dialMain.setVisibility(idef);

		if (mMediaAudio) {
			LinearLayout title = (LinearLayout) mCallActivity
					.findViewById(R.id.include);
			title.setVisibility(idef);
			LinearLayout mediastate = (LinearLayout) mCallActivity
					.findViewById(R.id.button_set);
			mediastate.setVisibility(idef);
		} else {
			SurfaceView s = (SurfaceView) mCallActivity
					.findViewById(R.id.remote_video_view);
			s.setVisibility(idef);

			FrameLayout videoP = (FrameLayout) mCallActivity
					.findViewById(R.id.layout_local_preview);
			videoP.setVisibility(idef);
		}

		// for transfer
		mDialLayout.setVisibility(tif);
		LinearLayout regist = (LinearLayout) mCallActivity
				.findViewById(R.id.register_info);
		regist.setVisibility(tif);
		LinearLayout menu = (LinearLayout) mCallActivity
				.findViewById(R.id.menu);
		menu.setVisibility(tif);
		Button button_paste = (Button) mCallActivity.findViewById(R.id.button_paste_transfer);
		// Keeps only half of the paste button's bottom padding and sets the other sides to zero.
		button_paste.setPadding(0,0,0,button_paste.getPaddingBottom()/2);
		
		// for dial button.
		ImageView dial = (ImageView) mCallActivity.findViewById(R.id.dial);
		// Applied in both directions: the dial icon stays selected and record gets the disabled
		// background.
		dial.setSelected(true);
		MultiIconsButton record = (MultiIconsButton) mCallActivity
				.findViewById(R.id.record);
		record.setBackgroundResource(R.drawable.bg_disable);
	}

	/**
	 * Because resetLayout throws away the old views, the typed text and the paste button's
	 * visibility are read first and written into the new views afterwards. mTransferNumber itself
	 * is untouched, so later edits continue from the same value. Nothing happens while the pad is
	 * hidden.
	 */
	public void tranferOnConfigurationChanged(int orientation) {
		if (mDialScreen) {
			String number = "";
			Button button_paste = (Button) mCallActivity.findViewById(R.id.button_paste_transfer);
			int pasteState = button_paste.getVisibility();
			EditText editText = (EditText) mCallActivity.findViewById(R.id.dial_transfer_input);
			if(editText != null){
				number = editText.getText().toString();
			}
			resetLayout(true);
			button_paste = (Button) mCallActivity.findViewById(R.id.button_paste_transfer);
			button_paste.setVisibility(pasteState);
			editText = (EditText) mCallActivity.findViewById(R.id.dial_transfer_input);
			if(editText != null){
				editText.setText(number);
			}
		}
	}

	private void createToneGenerator() {
		trace("createToneGenerator >>");
		if(mToneGenerator != null){
			trace("mToneGenerator is not null.");
		}else{
			AudioManager am = (AudioManager) mMainActivity.getSystemService(Context.AUDIO_SERVICE);
			// Scales the music stream volume by 6 into the tone generator's 0 to 100 range and
			// caps high results. A music volume of 10 gives 60, while 17 gives 102, which is
			// replaced by 90.
			int volume = (am.getStreamVolume(AudioManager.STREAM_MUSIC) * 6);
			if (volume >= DtmfMaxVolume) {
				volume = DtmfLimitedMaxVolume;
			}
			mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, volume);
		}
		trace("createToneGenerator <<");
	}

	/**
	 * Frees the generator's native resources. After this, clickButton finds no generator and no
	 * tone plays.
	 */
	private void releaseToneGenerator() {
		trace("releaseToneGenerator >>");
		if(mToneGenerator != null){
			mToneGenerator.release();
			mToneGenerator = null;
		}else{
			trace("mToneGenerator is null.");
		}
		trace("releaseToneGenerator <<");
	}

	@Override
	public void onClick(View v) {

		try {
			int viewId = v.getId();
			switch (viewId) {
			case R.id.button_transfer:
				// handled by onTransferClickListener
				break;
			case R.id.button_backspace:
				if (mTransferNumber != null && mTransferNumber.length() > 0) {
					mTransferNumber = mTransferNumber.substring(0,
							mTransferNumber.length() - 1);
					mEditTransferNumber.setText(mTransferNumber);
					EditText dialTransferInput = (EditText) mCallActivity.findViewById(R.id.dial_transfer_input);
					int offset = mTransferNumber.length();
					dialTransferInput.setSelection(offset,offset);
				}
				break;
			default:
				setTransferNumber(Buttons.get(viewId));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getNumber() {
		return mTransferNumber;
	}

	/**
	 * Appends one character only while the number is shorter than Max_Transfer_Length, so at 32
	 * characters a key press neither sounds nor changes anything. The tone plays before the text
	 * is updated.
	 */
	private void setTransferNumber(char c) {
		try {
			if (mTransferNumber.length() >= Max_Transfer_Length) {
				trace("Can't input over Max_Transfer_Length");
				return;
			}
			toneGenerate(c);
			mTransferNumber += "" + c;
			mEditTransferNumber.setText(mTransferNumber);

			EditText dialTransferInput = (EditText) mCallActivity.findViewById(R.id.dial_transfer_input);
			int offset = dialTransferInput.length();
			dialTransferInput.setSelection(offset,offset);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Maps a keypad character to its DTMF tone and ignores other characters. Exceptions from
	 * clickButton, including the one for a released generator, are caught here so the digit is
	 * still appended.
	 */
	private void toneGenerate(char c) {
		trace("toneGenerate >>");
		try {
			switch (c) {
			case '1':
				clickButton(ToneGenerator.TONE_DTMF_1, "1");
				break;

			case '2':
				clickButton(ToneGenerator.TONE_DTMF_2, "2");
				break;

			case '3':
				clickButton(ToneGenerator.TONE_DTMF_3, "3");
				break;

			case '4':
				clickButton(ToneGenerator.TONE_DTMF_4, "4");
				break;

			case '5':
				clickButton(ToneGenerator.TONE_DTMF_5, "5");
				break;

			case '6':
				clickButton(ToneGenerator.TONE_DTMF_6, "6");
				break;

			case '7':
				clickButton(ToneGenerator.TONE_DTMF_7, "7");
				break;

			case '8':
				clickButton(ToneGenerator.TONE_DTMF_8, "8");
				break;

			case '9':
				clickButton(ToneGenerator.TONE_DTMF_9, "9");
				break;

			case '0':
				clickButton(ToneGenerator.TONE_DTMF_0, "0");
				break;

			case '*':
				clickButton(ToneGenerator.TONE_DTMF_S, "*");
				break;

			case '#':
				clickButton(ToneGenerator.TONE_DTMF_P, "#");
				break;

			default:
				break;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();

		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Plays the tone for DtmfToneLength milliseconds, but only in normal ringer mode. Silent and
	 * vibrate modes suppress the sound while the digit is still typed.
	 */
	private void clickButton(int toneType, CharSequence toneName) {
		trace("clickButton >> ( " + toneName +  " )");
		mCallActivity.getCallController().getMaxTelephoneNumberDigits();
		if (mToneGenerator == null) {
			// Thrown when the generator has been released, so that toneGenerate's catch handles
			// it.
			throw new NullPointerException("mToneGenerator is null.");
		}
		AudioManager am = (AudioManager)mMainActivity.getSystemService(Context.AUDIO_SERVICE);
		// the tone is played only in normal ringer mode
		boolean isSilent = (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) ? true
				: false;
		if (isSilent == false) {
			mToneGenerator.startTone(toneType, DtmfToneLength);
		} 
		
	}

	/**
	 * Disables the transfer button before starting, so a second tap cannot start another transfer.
	 * An empty number leaves the button enabled and does nothing.
	 */
	OnClickListener onTransferClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if(!mTransferNumber.equals("") && mTransferNumber != null){
				ImageButton b = (ImageButton)mCallActivity.findViewById(R.id.button_transfer);
				b.setEnabled(false);
				execTransfer(mTransferNumber);
			}
		}
	};
	
	/**
	 * Marks the call activity as transferring, converts the number with the main activity's
	 * dial-number conversion and requests a blind transfer. A failed result is only traced, and
	 * the transferring flag stays set.
	 */
	public void execTransfer(String dialNumber)
	{
		if (dialNumber.length() > 0) {
			mCallActivity.transfering = true;
			CallConstants.Result result = mCallActivity.getCallController()
					.transferBlind(mMainActivity.conversionDialNumber(dialNumber));
			if (result != CallConstants.Result.SUCCESSFUL) {
				trace("transfer Failed");
				trace(result.toString());
			}
		}
	}

	OnClickListener onContactsClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCallActivity.startTransActivity(0);
		}
	};

	OnClickListener onHistoryClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			mCallActivity.startTransActivity(1);
		}
	};
	/**
	 * Each tap on the number field toggles the paste button between visible and invisible.
	 */
	OnClickListener onTextTransferClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Button button_paste = (Button)mCallActivity.findViewById(R.id.button_paste_transfer);
			int Visiblity = button_paste.getVisibility();
			if(Visiblity == View.VISIBLE){
				button_paste.setVisibility(View.INVISIBLE);
			}
			else{
				button_paste.setVisibility(View.VISIBLE);
			}
		}
	};	

	OnClickListener onBackToCallClickListener = new OnClickListener() {
		public void onClick(View v) {
			mCallActivity.setTransferProcess(false);
			removeAllViews();
		}
	};


	/**
	 * Shows the paste button on any focus change, whether focus is gained or lost.
	 */
	OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener(){
		public void onFocusChange(View v, boolean hasFocus) {
			Button button_paste = (Button)mCallActivity.findViewById(R.id.button_paste_transfer);
			if(button_paste != null){
				button_paste.setVisibility(View.VISIBLE);		
			}
		}
	};
	/**
	 * Appends clipboard text to the number and then cuts the result to Max_Transfer_Length. Unlike
	 * keypad input, pasted text plays no tone and is not limited to keypad characters.
	 */
	OnClickListener onPasteTransferClickListener = new OnClickListener(){
		public void onClick(View v) {
			try{
				String pasteData = mCallActivity.getClipboardData();
				EditText dialTransferInput = (EditText) mCallActivity.findViewById(R.id.dial_transfer_input);
				mTransferNumber += pasteData;
				if(mTransferNumber.length() > Max_Transfer_Length){
					mTransferNumber = mTransferNumber.substring(0,Max_Transfer_Length);
				}
				mEditTransferNumber.setText(mTransferNumber);
				int offset = mTransferNumber.length();
				dialTransferInput.setSelection(offset,offset);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	};
	/**
	 * Clears the number. Returning false leaves the long press unconsumed, so the backspace click
	 * may also fire afterwards, and it does nothing on the empty number.
	 */
	OnLongClickListener onDeleteAllClickListener = new OnLongClickListener(){
		public boolean onLongClick(View v) {
			try{
				mTransferNumber = "";
				mEditTransferNumber.setText(mTransferNumber);
			}catch(Exception e){
				e.printStackTrace();
			}
			return false;
		}
	};	
	
	/**
	 * Final teardown: frees the tone generator and hides the pad. After this, key presses would
	 * still type but play no tone.
	 */
	public void tranferQuit() {
		releaseToneGenerator();
		removeAllViews();
	}

	/**
	 * Hides the pad and restores the call screen, and outside the video call screen it also
	 * activates the main activity's wake lock. switchScreen(false) re-inflates the pad content but
	 * leaves its container hidden. Both the instance flag and CallActivity's shown flag are
	 * cleared. If the pad layout was never found, it only traces.
	 */
	public void removeAllViews() {
		try{
			if (mDialLayout == null) {
				trace("mDialLayout is null");
			} else {
				if(mCallActivity.mCurrentScreen == null ||
						mCallActivity.mCurrentScreen.getClass() != VideoCallScreen.class)
				{
					mCallActivity.getMainActivity().activeWakeLock();
				}
				mDialLayout.removeAllViews();
				switchScreen(false);
				mDialScreen = false;
				CallActivity.isTransferScreenShown = false;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
