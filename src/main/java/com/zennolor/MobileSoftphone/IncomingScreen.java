/*
 * Shows the ringing screen for an incoming call and lets the user answer, connect or hang up. The
 * constructor fills in the caller details from the remote number and wires whichever buttons the
 * layout contains. It then inflates an audio or video property-button row according to the
 * activity's media type and may schedule an automatic answer. Any exception during setup ends the
 * activity with PROGRAM_ERROR. The handler created for auto-answer is shared with onLeave, which
 * cancels the pending runnable when the screen is left.
 */
package com.zennolor.MobileSoftphone;

import android.os.Handler;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

class IncomingScreen extends Screen {

    /**
     * Log tag passed to Configurations.trace by every trace call in this class.
     */
    private static final String Tag = IncomingScreen.class.getSimpleName();

    private void trace(String str) {
        Configurations.trace(Tag, str);
    }

    MultiIconsButton button;
    /**
     * Created only when auto-answer is enabled, so it stays null otherwise; onLeave and the
     * runnable both depend on that null check.
     */
    private Handler mHandler;

    public IncomingScreen(CallActivity activity) {
        super(activity, R.layout.incoming);

        trace("IncomingScreen >>");
        try {
            // The remote number is fetched once and passed to both the name and number helpers, so
            // they see the same value.
            String telNum = activity.getCallController().getRemoteTelephoneNumber();

            applyNameFromCallInfo(activity, telNum);
            applyNumberFromCallInfo(activity, telNum);
            applyImageFromCallInfo();
            applyOrganizationFromCallInfo();

            // The status label is required: a missing view throws here, and the catch below turns
            // that into a PROGRAM_ERROR finish.
            TextView tvStatus = (TextView) activity.findViewById(R.id.text_status);
            if (tvStatus == null) {
                throw new NullPointerException();
            }

            // Unlike the buttons below, the chronometer layout is not null-checked; a missing view
            // also lands in the catch.
            LinearLayout layout = (LinearLayout) activity.findViewById(R.id.layout_chronometer);
            layout.setVisibility(View.INVISIBLE);

            // Each button is wired only if the current layout contains it, so layouts that omit
            // some of them still load.
            ImageButton btnConnect = (ImageButton) activity.findViewById(R.id.button_video_connect);
            if (btnConnect != null) {
                btnConnect.setOnClickListener(onConnectClickListener);
            }

            ImageButton btnAudioConnect = (ImageButton) activity
                    .findViewById(R.id.button_audio_connect);
            if (btnAudioConnect != null) {
                btnAudioConnect.setOnClickListener(onConnectAudioClickListener);
            }

            ImageButton btnAnswer = (ImageButton) activity.findViewById(R.id.button_answer);

            if (btnAnswer != null) {
                btnAnswer.setOnClickListener(answerCallListener);
            }

            ImageButton btnDisConnect = (ImageButton) activity
                    .findViewById(R.id.button_video_disconnect);
            if (btnDisConnect != null) {
                // Both the video and audio disconnect buttons share one listener.
                btnDisConnect.setOnClickListener(onDisconnectClickListener);
            }

            ImageButton btnDisConnectA = (ImageButton) activity
                    .findViewById(R.id.button_audio_disconnect);
            if (btnDisConnectA != null) {
                btnDisConnectA.setOnClickListener(onDisconnectClickListener);
            }

            // The stub's layout resource must be set before setVisibility(VISIBLE), because that
            // call inflates whatever resource is set at that moment.
            ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_property_buttons);
            CallConstants.MediaType mediaType = activity.getCurrentMediaType();
            // Two separate LayoutParams objects let the audio-connect and audio-disconnect buttons
            // receive different weights.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams paramsA = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            trace("IncomingScreen check mediaType");
            // BASIC and AUDIO share the audio path and VIDEO_AUDIO takes the video path. Any other
            // type finishes with UNSUPPORTED_MEDIA_TYPE and returns early, skipping the mic,
            // sensor and auto-answer steps.
            switch (mediaType) {
                case BASIC:
                case AUDIO:
                    if (btnConnect != null) {
                        btnConnect.setVisibility(View.GONE);
                    }
                    if (btnDisConnect != null) {
                        btnDisConnect.setVisibility(View.GONE);
                    }
                    if (btnDisConnectA != null) {
                        btnDisConnectA.setVisibility(View.VISIBLE);
                    }
                    if (btnAudioConnect != null) {
                        // In audio mode the connect and disconnect buttons get weights 3 and 5,
                        // which only matters inside a shared weighted row; the video path uses 1
                        // and 1.
                        params.weight = 3;
                        btnAudioConnect.setLayoutParams(params);
                    }
                    if (btnDisConnectA != null) {
                        paramsA.weight = 5;
                        btnDisConnectA.setLayoutParams(paramsA);
                    }
                    stub.setLayoutResource(R.layout.audio_property_buttons);
                    stub.setVisibility(View.VISIBLE);
                    // Called right after inflation so it reaches the newly inflated property
                    // buttons; the speaker button is then enabled explicitly below.
                    setAllPropertyButonDisabled();
                    tvStatus.setText(activity.getString(R.string.talk_status_ingoing_audio));


                    ImageButton btn = (ImageButton) activity
                            .findViewById(R.id.button_change_speaker);
                    if (btn != null) {
                        btn.setOnClickListener(onChangeSpeakerClickListener);
                        btn.setEnabled(true);
                    }
                    break;

                case VIDEO_AUDIO:
                    tvStatus.setText(getActivity().getString(R.string.talk_status_ingoing_video));
                    stub.setLayoutResource(R.layout.video_property_buttons);
                    stub.setVisibility(View.VISIBLE);
                    setAllPropertyButonDisabled();

                    if (btnAudioConnect != null) {
                        params.weight = 1;
                        btnAudioConnect.setLayoutParams(params);
                    }
                    if (btnDisConnectA != null) {
                        paramsA.weight = 1;
                        btnDisConnectA.setLayoutParams(paramsA);
                    }

                    TextView mediaTypeLabel = (TextView) getActivity().findViewById(
                            R.id.text_call_media_type);
                    mediaTypeLabel.setText(R.string.conversation_incoming_video);


                    // A negative result leaves the camera-switch and video-mute buttons unwired
                    // and in the state the previous call set.
                    int nCameraCount = activity.getCallController().getCameraId();
                    if (nCameraCount >= 0) {
                        ImageButton pushButton = null;

                        pushButton = (ImageButton) activity.findViewById(R.id.button_change_camera);
                        if (pushButton != null) {
                            pushButton.setOnClickListener(onChangeCameraClickListener);
                            pushButton.setEnabled(true);
                        }

                        pushButton = (ImageButton) activity.findViewById(R.id.button_video_mute);
                        if (pushButton != null) {
                            pushButton.setOnClickListener(onVideoMuteClickListener);
                            pushButton.setEnabled(true);
                        }
                    }
                    // When video calls are unavailable, the video-connect button is disabled and
                    // given the disabled background, while audio connect stays usable.
                    if (!activity.isVideoCallAvailable() && (btnConnect != null)) {
                        btnConnect.setEnabled(false);
                        btnConnect.setBackgroundResource(R.drawable.bg_disable);
                    }
                    break;

                default:
                    if (btnAudioConnect != null) {
                        params.weight = 1;
                        btnAudioConnect.setLayoutParams(params);
                    }
                    if (btnDisConnectA != null) {
                        paramsA.weight = 1;
                        btnDisConnectA.setLayoutParams(paramsA);
                    }
                    startFinishingActivity(LivyTalkResult.UNSUPPORTED_MEDIA_TYPE);
                    trace("IncomingScreen <<");
                    return;
            }


            // The mic-mute button is wired for both the audio and video paths.
            ImageButton btn = (ImageButton) getActivity().findViewById(R.id.button_mic_mute);
            if (btn != null) {
                btn.setOnClickListener(onMicMuteClickListener);
                btn.setEnabled(true);
            }

            if (activity.isSensorSenced()) {
                switchScreenLocked(true);
            }

            // When the setting is true, the runnable is posted 3000 ms later on the looper of the
            // thread running this constructor.
            boolean isAutoAnswer = activity.getSettingInfo().getBoolean(
                    "HIKARI_SETTINGS_AUTO_ANSWER");
            if (isAutoAnswer) {
                mHandler = new Handler();
                mHandler.postDelayed(mAutoAnswerRunnable, 3000);
            }

        } catch (Exception e) {
            trace("IncomingScreen error " + e.getMessage());
            e.printStackTrace();
            startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
        }

        trace("IncomingScreen <<");

    }

    @Override
    public void onLeave() {
        trace("leave() >>");
        super.onLeave();
        if (mHandler != null) {
            mHandler.removeCallbacks(mAutoAnswerRunnable);
        }
        trace("leave() <<");
    }

    /**
     * Builds a file path from the call's start-connect date and marks the call answered before
     * asking the controller to answer. A non-successful result resets the flag and finishes with
     * that result. A null path throws, which finishes with PROGRAM_ERROR.
     */
    private final View.OnClickListener answerCallListener = new View.OnClickListener() {
        public void onClick(View v) {

            trace("Answer >>");

            CallInfo info = getActivity().getCallInfo();
            CallController cc = getActivity().getCallController();

            try {

                String filepath = info.makeFilePath(info.getStartConnectDate());
                if (filepath == null) {
                    throw new NullPointerException("filePath = null");
                }

                // This initial value is always overwritten by the result of answer().
                CallConstants.Result result = CallConstants.Result.SUCCESSFUL;

                info.setAnswerd(true);

                result = cc.answer(filepath);

                if (result != CallConstants.Result.SUCCESSFUL) {
                    Configurations.errorTrace(Tag, "Answer failed");
                    trace("anser() = " + result);
                    info.setAnswerd(false);
                    startFinishingActivity(result);
                }

                trace("answer() <<  (result = " + result + " )");

            } catch (Exception e) {
                e.printStackTrace();
                startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
            }

        }
    };

    /**
     * Auto-answer runs only if the activity and controller still exist and the call is still
     * INCOMING. It routes audio to the speaker, then connects with an empty string and the call's
     * media type. A speaker failure is only logged and connect is still attempted; a connect
     * failure is also only logged and does not finish the screen.
     */
    private Runnable mAutoAnswerRunnable = new Runnable() {
        @Override
        public void run() {
            trace("mAutoAnswerRunnable - run()");

            try {
                CallActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                CallController cc = activity.getCallController();
                if (cc == null) {
                    return;
                }

                CallConstants.CallState current = cc.getCallState();
                if (current != CallConstants.CallState.INCOMING) {
                    Configurations.errorTrace(Tag, "Auto Answer - Invalid state");
                    return;
                }

                trace("Answer incoming call automatically");
                CallConstants.Result ret;
                ret = cc.setSpeaker(CallConstants.AudioOutputDevice.OUT_SPEAKER);
                if (ret != CallConstants.Result.SUCCESSFUL) {
                    Configurations.errorTrace(Tag, "connect failed with the Error : " + ret);
                }

                ret = cc.connect("", cc.getCallMediaType());
                if (ret != CallConstants.Result.SUCCESSFUL) {
                    Configurations.errorTrace(Tag, "connect failed with the Error : " + ret);
                }
                // Clearing the handler means a later onLeave has nothing left to cancel.
                mHandler = null;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * These call-event hooks only log on this screen and change no state.
     */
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
