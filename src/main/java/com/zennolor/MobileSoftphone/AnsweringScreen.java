/*
 * Builds the answering screen for an incoming call from the answer layout and binds its controls
 * to listeners inherited from Screen. The constructor fills in the remote party's name, number,
 * image and organization and starts the call timer. It then picks a video or audio property panel
 * from the activity's current media type and enables only the controls that apply to it. Any
 * exception during setup, or a media type other than VIDEO_AUDIO, AUDIO or BASIC, ends the
 * activity with a result code. The later call-state callbacks only trace, and onLeave copies the
 * start talk time into the finish talk time.
 */
package com.zennolor.MobileSoftphone;

import android.view.View;
import android.view.ViewStub;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

/**
 * The answering state screen.<br>
 * 
 * 着信時の応答画面
 * 
 */
class AnsweringScreen extends Screen {
    /** Tag for LOG. */
    private static final String Tag = AnsweringScreen.class.getSimpleName();

    /** LOG出力 */
    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    /**
     * Create new instance of answering screen.
     * @param activity Activity reference.
     */
    public AnsweringScreen(CallActivity activity) {
        super(activity, R.layout.answer);
        try {
            trace("AnsweringScreen() >>");
            // Get information of remote party.
            String number = activity.getCallController().getRemoteTelephoneNumber();
            // The same remote number feeds both the name and the number fields. On this screen it
            // always comes from the call controller, never from the activity's base number.
            applyNameFromCallInfo(activity, number);
            applyNumberFromCallInfo(activity, number);
            applyImageFromCallInfo();
            applyOrganizationFromCallInfo();

            // Chronometer.
            Chronometer chronometer = (Chronometer) activity.findViewById(R.id.chronometer);
            // The chronometer may be absent from the layout, so it is started only when found.
            if (chronometer != null) {
                chronometer.start();
            }
            
            // Status message.
            TextView tvStatus = (TextView) activity.findViewById(R.id.text_status);
            tvStatus.setText(activity.getText(R.string.talk_status_Answering));

            // Buttons.
            ImageButton video_btnConnect = (ImageButton) activity.findViewById(R.id.button_video_connect);
            // Each connect and disconnect button is optional and is wired only when found. Both
            // disconnect buttons share one listener, while video connect and audio connect use
            // separate listeners.
            if (video_btnConnect != null) {
                video_btnConnect.setOnClickListener(onConnectClickListener);
            }

            ImageButton btnAudioConnect = (ImageButton) activity.findViewById(R.id.button_audio_connect);
            if (btnAudioConnect != null) {
                btnAudioConnect.setOnClickListener(onConnectAudioClickListener);
            }
            
            ImageButton video_btnDisconnect = (ImageButton) activity.findViewById(R.id.button_video_disconnect);
            if (video_btnDisconnect != null) {
                video_btnDisconnect.setOnClickListener(onDisconnectClickListener);
            }

            ImageButton btnAudioDisconnect = (ImageButton) activity.findViewById(R.id.button_audio_disconnect);
            if (btnAudioDisconnect != null) {
                btnAudioDisconnect.setOnClickListener(onDisconnectClickListener);
            }

            
            // ViewStub
            ViewStub importPanel = (ViewStub) activity.findViewById(R.id.stub_property_buttons);
            
            // Branch by the type of call.
            // 通話メディアタイプに応じてボタンの構成を変更
            final CallConstants.MediaType mediaType = activity.getCurrentMediaType();
            switch (mediaType) {
            case VIDEO_AUDIO:
                // The layout resource must be set before the stub is made visible, because showing
                // a ViewStub inflates whatever layout it holds at that moment. The property
                // buttons exist only after that inflation, which is why they are disabled and
                // looked up afterwards.
                importPanel.setLayoutResource(R.layout.video_property_buttons);
                importPanel.setVisibility(View.VISIBLE);
                
                // Disable all property buttons.
                setAllPropertyButonDisabled();
                
                // Camera switch.
                if (activity.getCallController().getCameraId() >= 0) {
                    // The camera switch and video mute are enabled only when the controller
                    // reports a camera id of zero or more. With a negative id both stay disabled
                    // by the call above.
                    ImageButton cameraSwitchButton = (ImageButton) activity
                            .findViewById(R.id.button_change_camera);
                    if (cameraSwitchButton != null) {
                        cameraSwitchButton.setOnClickListener(onChangeCameraClickListener);
                        cameraSwitchButton.setEnabled(true);
                    }
                    
                    // Video mute.
                    ImageButton videoMuteButton = (ImageButton) activity.findViewById(R.id.button_video_mute);
                    if (videoMuteButton != null) {
                        videoMuteButton.setOnClickListener(onVideoMuteClickListener);
                        // Video mute shows as selected when the controller's video input is an
                        // image file rather than the camera.
                        videoMuteButton
                                .setSelected(activity.getCallController().getVideoDevice() == CallConstants.VideoInputDevice.IMAGE_FILE);
                        videoMuteButton.setEnabled(true);
                    }
                }                
                break;
                
            case AUDIO:
            case BASIC:
                // For audio and basic calls the video buttons are removed from the layout (GONE,
                // not just hidden) and the audio disconnect button is shown. Only the speaker
                // button is then re-enabled in the audio panel.
                video_btnConnect.setVisibility(View.GONE);
                video_btnDisconnect.setVisibility(View.GONE);
                btnAudioDisconnect.setVisibility(View.VISIBLE);
                importPanel.setLayoutResource(R.layout.audio_property_buttons);
                importPanel.setVisibility(View.VISIBLE);
                // Disable all property buttons.
                setAllPropertyButonDisabled();

                {
                    // Change speaker.
                    ImageButton imageButtonChangeSpeaker = (ImageButton) activity
                            .findViewById(R.id.button_change_speaker);
                    if (imageButtonChangeSpeaker != null) {
                        imageButtonChangeSpeaker.setOnClickListener(onChangeSpeakerClickListener);
                        imageButtonChangeSpeaker.setEnabled(true);
                    }
                }

                break;
                
            // The early return skips the mic mute and sensor setup below while the activity is
            // finishing.
            default:
                Configurations.errorTrace(Tag, "Unsupported media type");
                startFinishingActivity(LivyTalkResult.UNSUPPORTED_MEDIA_TYPE);
                return;
            }

            // Set mic mute enabled.
            ImageButton imageButtonMicMute = (ImageButton) activity.findViewById(R.id.button_mic_mute);
            // Mic mute is set up for both supported media types, and its selected state mirrors
            // the controller's current audio mute.
            if (imageButtonMicMute != null) {
                imageButtonMicMute.setOnClickListener(onMicMuteClickListener);
                imageButtonMicMute.setSelected(activity.getCallController().isAudioMute());
                imageButtonMicMute.setEnabled(true);
            }

            // Setup sensor.
            activity.setupSensor(mediaType);

            // If sensor sensed, lock the screen.
            if (activity.isSensorSenced()) {
                // If the sensor already reports a reading while the screen is being built, the
                // screen is locked straight away.
                switchScreenLocked(true);
            }

        } catch (Exception e) {
            // Any failure while building the screen, including a missing view that is used without
            // a null check, ends the activity with PROGRAM_ERROR.
            e.printStackTrace();
            startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
        }
    }

    /**
     * Runs the base leave handling first, then leaves the call info with equal start and finish
     * talk times.
     */
    @Override
    public void onLeave() {
        trace("leave() >>");
        super.onLeave();
        // Use the start talk time as the finish talk time.
        getActivity().getCallInfo().setFinishTalkTime(getActivity().getCallInfo().getStartTalkTime());
        trace("leave() <<");
    }
    
    /**
     * This callback and the ones after it only write a trace line; the answering screen changes no
     * view in response to them.
     */
    @Override
    public void on3gCall() {
        trace("on3gCall() >>");
        // do nothing.
    }

    @Override
    public void onHold() {
        trace("onHold() >>");
    }

    @Override
    public void onHeld() {
        trace("onHold() >>");
    }

    @Override
    public void onAccepting() {
        trace("onAccepting() >>");
    }

    @Override
    public void Requesting() {
        trace("Requesting() >>");
        // do nothing
    }
}
