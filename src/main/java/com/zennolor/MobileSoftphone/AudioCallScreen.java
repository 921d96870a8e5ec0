/*
 * Builds the screen shown during an active audio call and while that call is on hold, using
 * CallScreen with the audio layout and the audio property panel. The constructor records the dial
 * pad's margins and fills in the remote party details, taking the controller's number for incoming
 * calls and the activity's base number otherwise. It then binds every control it finds, reapplies
 * the current speaker device and adds a shared touch listener to the buttons. The hold, held,
 * accepting and requesting callbacks turn the dial pad, media change and transfer buttons on or
 * off to match the call state. Any exception in the constructor finishes the activity with
 * PROGRAM_ERROR.
 */
package com.zennolor.MobileSoftphone;

import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

/**
 * Audio call screen.
 */
public class AudioCallScreen extends CallScreen {
	/** Tag for log. */
	private static final String Tag = AudioCallScreen.class.getSimpleName();

    /** LOG出力 */
    private void trace(String message) {
        Configurations.trace(Tag, message);
    }
	
	/**
	 * The activity is kept so the state callbacks can read its transfer state and its settings.
	 */
	private CallActivity mActivity;
	/**
	 * These four fields hold the dial pad's margins as the layout defines them, captured in the
	 * constructor before any landscape adjustment.
	 */
	public int nDTMFMarginLeft;
	public int nDTMFMarginRight;
	public int nDTMFMarginTop;
	public int nDTMFMarginBottom;
	
	/**
	 * Create a new instance of audio call screen.<br>
	 * Audio call screens are audio calls and calls waiting.<br>
	 * 
	 * Audioコールの通信状態と保留状態で使用する画面.
	 * 
	 * @param activity This is Activity reference.
	 */
	public AudioCallScreen(CallActivity activity) {
		super(activity, R.layout.audio, R.layout.audio_property_buttons);
		trace("AudioCallScreen >> ");
        
		mActivity = activity;
		// The reference to the CallController.
		CallController controller = activity.getCallController();
		try {
			FrameLayout flayout = (FrameLayout) activity.findViewById(R.id.layout_dial); 
			// The dial pad's params are cast to RelativeLayout.LayoutParams. If the parent layout
			// type differs, the cast throws, the catch below handles it and the activity finishes
			// with PROGRAM_ERROR.
			RelativeLayout.LayoutParams laypara = (RelativeLayout.LayoutParams) flayout.getLayoutParams();
			nDTMFMarginLeft = laypara.leftMargin;
			nDTMFMarginRight= laypara.rightMargin;
			nDTMFMarginTop  = laypara.topMargin;
			nDTMFMarginBottom = laypara.bottomMargin;
			
		    Configuration config = activity.getResources().getConfiguration();		    
		    // In landscape only the top and bottom margins are dropped and the left and right
		    // margins are kept. For example, margins of 16, 40, 16, 40 become 16, 0, 16, 0, while
		    // the saved fields still hold 40 for top and bottom.
		    if( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {		    	
		    	laypara.setMargins(nDTMFMarginLeft, 0, nDTMFMarginRight, 0);
		    }
		    
	        // Hide call type.
	        TextView mediaType = (TextView) activity.findViewById(R.id.text_call_media_type);
	        mediaType.setVisibility(View.GONE);
	        
            // <!-- Chronometer -->
	        LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layout_chronometer);
            layout.setVisibility(View.VISIBLE);
            
			// Show displayName&telehoneNumber or PhoneNumber.
            String number;
            // An incoming call shows the number reported by the controller, and any other call
            // shows the activity's base number. The same value then feeds both the name and the
            // number fields.
            if (activity.isIncoming()) {
            	number = activity.getCallController().getRemoteTelephoneNumber();
            }
            else {
                number = activity.getBasePhoneNumber();
            }

            applyNameFromCallInfo(activity, number);
			applyNumberFromCallInfo(activity, number);
			applyImageFromCallInfo();
			applyOrganizationFromCallInfo();

			// Mic mute.
			ImageButton imageButtonMicMute = (ImageButton) activity.findViewById(R.id.button_mic_mute);
			if (imageButtonMicMute != null) {
				imageButtonMicMute.setOnClickListener(onMicMuteClickListener);
				// Buttons here are only bound, not explicitly enabled, so their enabled state
				// comes from the layout and from the state callbacks below.
				imageButtonMicMute.setSelected(controller.isAudioMute());
			}

            // ChangeSpeaker.
            ImageButton imageButtonChangeSpeaker = (ImageButton) activity.findViewById(R.id.button_change_speaker);
            if (imageButtonChangeSpeaker != null) {
                imageButtonChangeSpeaker.setOnClickListener(onChangeSpeakerClickListener);
            }
                       
            // ChangeRecord.
            ImageButton changeRecordBtn = (ImageButton) activity.findViewById(R.id.button_change_record);
            if (changeRecordBtn != null) {
                changeRecordBtn.setOnClickListener(changeRecordListener);
            }
            
            // Callhold
            ImageButton holdBtn = (ImageButton) activity.findViewById(R.id.button_hold);
            if (holdBtn != null) {
                holdBtn.setOnClickListener(onHoldClickListener);
            }

            // Dialpad
            ImageButton changeDtmfBtn = (ImageButton) activity.findViewById(R.id.button_show_dial);
            if (changeDtmfBtn != null) {
            	changeDtmfBtn.setOnClickListener(onShowDialClickListener);
            }
                        
            // Disconnect.
            ImageButton disconnectBtn = (ImageButton) activity.findViewById(R.id.button_disconnect);
            if (disconnectBtn != null) {
                disconnectBtn.setOnClickListener(onDisconnectClickListener);
            }
            
            // Video call.
            ImageButton changeMediaBtn = (ImageButton) activity.findViewById(R.id.button_change_media);
            if (changeMediaBtn != null) {
            	changeMediaBtn.setVisibility(View.VISIBLE);
            	changeMediaBtn.setOnClickListener(onChangeMediaClickListener);
            }
                        
            // When video calls are unavailable, the media change button stays visible but is
            // disabled.
            if (!activity.isVideoCallAvailable()) {
                changeMediaBtn.setEnabled(false);
            }
            
            // Transfer button.
            ImageButton transferDtmfBtn = (ImageButton) activity.findViewById(R.id.button_show_transfer);
            if (transferDtmfBtn != null) {
            	transferDtmfBtn.setVisibility(View.VISIBLE);
            	transferDtmfBtn.setOnClickListener(onTransferClickListener);
            }

            // Setup sensor.
            activity.setupSensor(CallConstants.MediaType.AUDIO);

            // Reapply the current speaker device and update the speaker button.
            CallConstants.AudioOutputDevice deviceNow = getActivity().getCallController().getCurrentSpeakerDevice(); 
            trace("AudioCallScreen update UI speaker");
            // The controller's current output device is written back through setSpeaker, so the
            // route is reapplied whenever this screen is built. The speaker button shows as
            // selected for the loudspeaker and for Bluetooth, and unselected for the earpiece. An
            // unrecognised device only clears the selection and logs an error, without calling
            // setSpeaker.
            switch(deviceNow){
    		case EAR_SPEAKER :
                if (imageButtonChangeSpeaker != null) {
                    imageButtonChangeSpeaker.setSelected(false);
                }
                getActivity().getCallController().setSpeaker(CallConstants.AudioOutputDevice.EAR_SPEAKER);
    			break;
    		case OUT_SPEAKER :
                if (imageButtonChangeSpeaker != null) {
                    imageButtonChangeSpeaker.setSelected(true);
                }
                getActivity().getCallController().setSpeaker(CallConstants.AudioOutputDevice.OUT_SPEAKER);
    			break;
    		case BLUETOOTH_SPEAKER :
                if (imageButtonChangeSpeaker != null) {
                    imageButtonChangeSpeaker.setSelected(true);
                }
                getActivity().getCallController().setSpeaker(CallConstants.AudioOutputDevice.BLUETOOTH_SPEAKER);
    			break;
    		default:
                if (imageButtonChangeSpeaker != null) {
                    imageButtonChangeSpeaker.setSelected(false);
                }
        	    Configurations.errorTrace(Tag, "Invalid speaker device.");
    			break;
    		}
            
            // If the sensor already reports a reading, the screen is locked as soon as it is
            // built.
            if (activity.isSensorSenced()) {
                switchScreenLocked(true);
            }
            
            //イベント処理の設定
            RelativeLayout rlayout = (RelativeLayout) activity.findViewById(R.id.rlayout_audio);
            // The whole audio layout gets the shared base click listener. Each button that was
            // found also gets the shared base touch listener in addition to its own click
            // listener, and buttons missing from the layout are skipped.
            if ( null != rlayout ) {
            	rlayout.setOnClickListener(onBaseClickListener);
            }

            if ( null != disconnectBtn ) {
            	disconnectBtn.setOnTouchListener(onBaseTouchListener);
            }
            if ( null != imageButtonMicMute ) {
            	imageButtonMicMute.setOnTouchListener(onBaseTouchListener);
            }
            if ( null != imageButtonChangeSpeaker ) {
            	imageButtonChangeSpeaker.setOnTouchListener(onBaseTouchListener);
            }
            if ( null != changeDtmfBtn ) {
            	changeDtmfBtn.setOnTouchListener(onBaseTouchListener);
            }
            if ( null != holdBtn ) {
            	holdBtn.setOnTouchListener(onBaseTouchListener);
            }
            if ( null != changeMediaBtn ) {
            	changeMediaBtn.setOnTouchListener(onBaseTouchListener);
            }
            if ( null != transferDtmfBtn ) {
            	transferDtmfBtn.setOnTouchListener(onBaseTouchListener);
            }

		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure in setup finishes the activity with PROGRAM_ERROR; the closing trace
			// below still runs afterwards.
			startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
		}
		trace("AudioCallScreen <<");
	}

	@Override
	public void onLeave() {
		trace("leave() >>");

		super.onLeave();

		trace("leave() <<");
	}

	/**
	 * In the hold state the hold button shows as selected and stays clickable, and the dial pad
	 * and media change buttons are disabled. The dial pad is also hidden, but the transfer button
	 * stays enabled.
	 */
	@Override
	public void onHold() {
		trace("onHold() >>");
		
		// The transfer dial is shown only when the activity reports a transfer in progress, and it
		// appears before the buttons are updated.
		if (mActivity.isTransferProcess()) {
			showTransferDial();
		}

		// Set button img to hold.
		ImageButton holdBtn = (ImageButton) getActivity().findViewById(R.id.button_hold);
		holdBtn.setSelected(true);

		// Set status message.
		TextView tvStatus = (TextView) getActivity().findViewById(R.id.text_status);
		tvStatus.setText(getActivity().getString(R.string.conversation_hold));

		// Update button states.
		ImageButton changeDtmfBtn = (ImageButton) getActivity().findViewById(R.id.button_show_dial);

		ImageButton changeMediaBtn = (ImageButton) getActivity().findViewById(R.id.button_change_media);

		ImageButton showTransferBtn = (ImageButton) getActivity().findViewById(R.id.button_show_transfer);
		changeDtmfBtn.setEnabled(false);
		changeMediaBtn.setEnabled(false);
		showTransferBtn.setEnabled(true);
		trace("onHold enable button_hold_click");
		holdBtn.setClickable(true);

		// Dialpad is hide.
		hideDtmfPad();

		trace("onHold() <<");

	}

	/**
	 * Unlike onHold, this runs the base handling first and also disables the transfer button. It
	 * leaves the hold button untouched.
	 */
	@Override
	public void onHeld() {
		trace("onHeld() >>");
		super.onHeld();

		// Disable dialpad, media and transfer buttons.
		ImageButton changeDtmfBtn = (ImageButton) getActivity().findViewById(R.id.button_show_dial);

		ImageButton changeMediaBtn = (ImageButton) getActivity().findViewById(R.id.button_change_media);

		ImageButton showTransButton = (ImageButton) getActivity().findViewById(R.id.button_show_transfer);
		changeDtmfBtn.setEnabled(false);
		changeMediaBtn.setEnabled(false);
		showTransButton.setEnabled(false);

		// Dialpad is hide.
		hideDtmfPad();
	}

	/**
	 * After the base handling, the dial pad and transfer buttons are enabled again. Media change
	 * is enabled only when setting key_121 is true and either key_129 is true or the controller
	 * reports a WIFI network. For example, key_121 true, key_129 false and a non-WIFI network
	 * leave it disabled.
	 */
	@Override
	public void onAccepting() {
		trace("onAccepting() >>");
		super.onAccepting();

		ImageButton changeDtmfBtn = (ImageButton) getActivity().findViewById(R.id.button_show_dial);

		ImageButton changeMediaBtn = (ImageButton) getActivity().findViewById(R.id.button_change_media);

		ImageButton showTransButton = (ImageButton) getActivity().findViewById(R.id.button_show_transfer);
		changeDtmfBtn.setEnabled(true);
		showTransButton.setEnabled(true);

		if (mActivity.getSettingInfo().getBoolean("key_121")
				&& (mActivity.getSettingInfo().getBoolean("key_129") || mActivity.getCallController()
						.getCurrentNetwork() == CallConstants.Network.WIFI )) {
			changeMediaBtn.setEnabled(true);
		} else {
			changeMediaBtn.setEnabled(false);
		}
	}

	@Override
	public void Requesting() {
		trace("Requesting() >>");

		super.Requesting();

		ImageButton changeMediaBtn = (ImageButton) getActivity().findViewById(R.id.button_change_media);

		// Disabled change media button in temporary.
		buttonChangeWait(changeMediaBtn, 2000L);
	}
}
