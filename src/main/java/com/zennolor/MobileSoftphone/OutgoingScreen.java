/*
 * Builds the outgoing-call screen on top of Screen. It fills in caller details and status text,
 * hides the call timer, wires the disconnect button, and inflates the property buttons that fit
 * the activity's media type. Any exception during setup finishes the activity with PROGRAM_ERROR,
 * and an unsupported media type finishes it with UNSUPPORTED_MEDIA_TYPE. The call-event overrides
 * only trace, so this screen does nothing else on those events.
 */
package com.zennolor.MobileSoftphone;

import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

public class OutgoingScreen extends Screen {
    private static final String Tag = OutgoingScreen.class.getSimpleName();
    
    private void trace(String message) {
        Configurations.trace(Tag, message);
    }
    
    public OutgoingScreen(CallActivity activity) {
        super(activity, R.layout.outgoing);
        trace("OutgoingScreen >>");
        try {
            // The same base number feeds both the name and the number lookups.
            String number = activity.getBasePhoneNumber();
            applyNameFromCallInfo(activity, number);
            applyNumberFromCallInfo(activity, number);
            applyImageFromCallInfo();
            applyOrganizationFromCallInfo();
            TextView tvStatus = (TextView)activity.findViewById(R.id.text_status);
            String outgoingStatus = activity.getString(R.string.talk_status_outgoing);
            tvStatus.setText(outgoingStatus);
            
            // hide timer
           LinearLayout chronometerLayout = (LinearLayout)activity.findViewById(R.id.layout_chronometer);
           // INVISIBLE rather than GONE keeps the timer's space in the layout while no call time
           // is shown.
           chronometerLayout.setVisibility(View.INVISIBLE);
            
           //enable end button
           ImageButton disconnectButton = (ImageButton)(getActivity().findViewById(R.id.button_disconnect));
           disconnectButton.setEnabled(true);
           if (disconnectButton != null) {
               disconnectButton.setOnClickListener(onDisconnectClickListener);
           }
           
            // property buttons for the media type
            final ViewStub importPanel = (ViewStub)activity.findViewById(R.id.stub_property_buttons);
            // setVisibility on the stub inflates the chosen layout, so the layout resource must be
            // set first, and the buttons can only be found after it.
            switch (activity.mediaType) {
            case BASIC:
            case AUDIO:
                importPanel.setLayoutResource(R.layout.audio_property_buttons);
                importPanel.setVisibility(View.VISIBLE);
                // Called after the stub is inflated; the speaker button is then given its listener
                // and enabled explicitly.
                setAllPropertyButonDisabled();
                ImageButton changeSpeakerButton = (ImageButton)(getActivity().findViewById(R.id.button_change_speaker));
                if (changeSpeakerButton != null) {
                    changeSpeakerButton.setOnClickListener(this.onChangeSpeakerClickListener);
                    changeSpeakerButton.setEnabled(true);
                }
                break;
            case VIDEO_AUDIO:
                importPanel.setLayoutResource(R.layout.video_property_buttons);
                importPanel.setVisibility(View.VISIBLE);
                setAllPropertyButonDisabled();
                TextView mediaType = (TextView) getActivity().findViewById(
                        R.id.text_call_media_type);
                mediaType.setText(R.string.conversation_incoming_video);
                // Camera switch and video mute are wired only when the controller reports a camera
                // id of zero or more; a negative id leaves them as they were set above.
                if (activity.getCallController().getCameraId() >= 0) {
                    ImageButton changeCameraButton = (ImageButton)(getActivity().findViewById(R.id.button_change_camera));
                    if (changeCameraButton != null) {
                        changeCameraButton.setOnClickListener(this.onChangeCameraClickListener);
                        changeCameraButton.setEnabled(true);
                    }
                    ImageButton cameraMuteButton = (ImageButton)(getActivity().findViewById(R.id.button_video_mute));
                    if (cameraMuteButton != null) {
                        cameraMuteButton.setOnClickListener(this.onVideoMuteClickListener);
                        cameraMuteButton.setEnabled(true);
                    }
                }
                break;
            default:
                // Returns at once, so the proximity lock below and the closing trace are skipped.
                startFinishingActivity(LivyTalkResult.UNSUPPORTED_MEDIA_TYPE);
                return;
            }
            
            // lock the screen while the proximity sensor is sensed
            if (activity.isSensorSenced()) {
                switchScreenLocked(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
        }
        trace("OutgoingScreen <<");
    }

    @Override
    public void onLeave() {
        trace("leave() >>");
        super.onLeave();
        trace("leave() <<");
    }

    @Override
    public void onPromixySensorChanged(boolean isSensed) {
        super.onPromixySensorChanged(isSensed);        
    }

    @Override
    public void on3gCall() {
        trace("on3gCall() >>");
    }

    @Override
    public void onHold() {
        trace("onHold() >>");
    }

    @Override
    public void onHeld() {
        trace("onHeld() >>");
    }

    @Override
    public void onAccepting() {
        trace("onAccepting() >>");
    }

    @Override
    public void Requesting() {
        trace("Requesting() >>");
    }
}
