/*
 * Runs the in-call screen for video calls. The constructor hands the remote and local SurfaceViews
 * to the call controller, wires the button listeners, and sends taps on the base layout and
 * touches on the listed buttons into the tap handling. Sizing flows from changeSurface, which
 * reports orientation to the controller on API 21 and later, into changeSurfaceSize. That method
 * sizes the local preview from the configured resolution, sizes the remote view from the decoder
 * resolution stored on the activity, and lays out the call info text. The activity's
 * videoScreenCountClicks is state shared by onScreenClick and updateUiFromClicks, so a relayout
 * keeps whatever the user chose to hide. Hold callbacks swap the live surfaces for pause images,
 * and a nested Handler schedules or cancels a guidance clip played through MediaPlayer.
 */
package com.zennolor.MobileSoftphone;

import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.Configurations;

/**
 * Subclass of CallScreen built from the video layout and the video property button bar. It
 * overrides call-state callbacks to switch surfaces and enable or disable buttons.
 */
public class VideoCallScreen extends CallScreen {

    private static final String Tag = VideoCallScreen.class.getSimpleName();
    /**
     * Values the activity's videoScreenCountClicks takes. At 0 everything is shown, at 1 the
     * button menu is hidden, and at 2 both the menu and the local preview are hidden.
     */
    private static final int CLICK_SHOW_ALL = 0;
    private static final int CLICK_HIDE_BUTTON_MENU = 1;
    private static final int CLICK_HIDE_MENU_BUTTON_AND_VIDEO = 2;
    /**
     * Timer for the guidance clip. onLeave cancels it only when it is non-null and active.
     */
    private FixedAmountHandler mHandler;
    /**
     * Player for the guidance clip, null whenever nothing is loaded. startPlayingGuidance creates
     * it only when it is null, and stopPlayingGuidance releases it and sets it back to null.
     */
    MediaPlayer mMediaPlayer = null;
    /**
     * Video file path read from the call controller at construction.
     */
    private String mVideoMuteImagePath = "";
    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    private SurfaceView mLocalSurface;
    private SurfaceView mRemoteSurface;
    private ImageView mLocalSurface_pause;
    private ImageView mRemoteSurface_pause;
    private FrameLayout mLocalSurfaceFrame;
    private RelativeLayout mCallInfoFrame;
    /**
     * A value of -1 means the preview frame's resting translation has not been captured yet.
     * showLocalSurface records that resting value on its first call and computes every later
     * offset from it.
     */
    private float mLocalSurfaceTranslationX = -1;
    private CallActivity mCallActivity;

    /**
     * Binds the views and controller state for this screen. Any exception thrown during setup
     * finishes the activity with PROGRAM_ERROR.
     */
    public VideoCallScreen(CallActivity activity) {
        super(activity, R.layout.video, R.layout.video_property_buttons);

        try {
            mCallActivity = activity;
            mVideoMuteImagePath = activity.getCallController().getVideoFilePath();
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            String number;
            // An incoming call takes the number from the controller's remote party, and an
            // outgoing call takes the activity's base number. The same number drives both the name
            // lookup and the number lookup below.
            if (activity.isIncoming()) {
                number =  activity.getCallController().getRemoteTelephoneNumber();
            }

            else {
                number = activity.getBasePhoneNumber();
            }

            applyNameFromCallInfo(activity, number);
            applyNumberFromCallInfo(activity, number);
            applyOrganizationFromCallInfo();

            mRemoteSurface = (SurfaceView)activity.findViewById(R.id.remote_video_view);
            mRemoteSurface_pause = (ImageView)activity.findViewById(R.id.remote_video_view_pause);
            mLocalSurfaceFrame = (FrameLayout)activity.findViewById(R.id.local_video_preview_frame);
            mLocalSurfaceFrame.setId(R.id.local_video_preview_frame);
            mLocalSurface = (SurfaceView)activity.findViewById(R.id.local_video_preview);
            // Marks the local preview surface as a media overlay, so Android places it above the
            // other SurfaceView. Without this the small preview would be covered by the full-size
            // remote video.
            mLocalSurface.setZOrderMediaOverlay(true);

            mLocalSurface_pause = (ImageView)activity.findViewById(R.id.local_video_preview_pause);
            mCallInfoFrame =(RelativeLayout) activity.findViewById(R.id.bottom);

            //If speaker got changed from the previous screen then should change here aslo. thats why this is here
            CallConstants.AudioOutputDevice device = getActivity().getCallController().getCurrentSpeakerDevice();
            // Only the earpiece is switched, and it goes to the loudspeaker. Any other output
            // already selected is left as it is.
            if (device == CallConstants.AudioOutputDevice.EAR_SPEAKER) {
                getActivity().getCallController().setSpeaker(CallConstants.AudioOutputDevice.OUT_SPEAKER );
            }

            // Both surfaces must be handed to the controller before changeSurface sizes them. A
            // failure here is traced and passed to startFinishingActivity with the controller's
            // own result code.
            CallConstants.Result result = mCallActivity.getCallController().setVideoRemoteView(mRemoteSurface);
            if (result != CallConstants.Result.SUCCESSFUL) {
                Configurations.errorTrace(Tag, "setVideoRemoteView failed : " + result);
                startFinishingActivity(result);
            }

            result = mCallActivity.getCallController().setVideoLocalPreview(mLocalSurface);
            if (result != CallConstants.Result.SUCCESSFUL) {
                Configurations.errorTrace(Tag, "setVideoLocalPreview failed : " + result);
                startFinishingActivity(result);
            }

            // Performs the first layout for the current orientation, after both surfaces are
            // bound.
            changeSurface(false);

            ImageButton micMuteButton = (ImageButton)activity.findViewById(R.id.button_mic_mute);
            if (micMuteButton != null) {
                micMuteButton.setOnClickListener(onMicMuteClickListener);
                // The button starts in the controller's current mute state, so it stays correct
                // when this screen replaces another call screen.
                micMuteButton.setSelected(activity.getCallController().isAudioMute());
            }

            ImageButton cameraMuteButton = (ImageButton)activity.findViewById(R.id.button_video_mute);
            if (cameraMuteButton != null) {
                cameraMuteButton.setOnClickListener(onVideoMuteClickListener);
                // The button shows as selected when the video input is the image file rather than
                // the camera, which is the state videoMuteOn produces.
                cameraMuteButton.setSelected(activity.getCallController().getVideoDevice() == CallConstants.VideoInputDevice.IMAGE_FILE);
            }

            ImageButton changeCameraButton = (ImageButton)activity.findViewById(R.id.button_change_camera);
            if (changeCameraButton != null) {
                changeCameraButton.setOnClickListener(onChangeCameraClickListener);              
            }

            ImageButton changeRecordButton = (ImageButton)activity.findViewById(R.id.button_change_record);
            if (changeRecordButton != null) {
                changeRecordButton.setOnClickListener(changeRecordListener);
            }

            ImageButton holdButton = (ImageButton)activity.findViewById(R.id.button_hold);
            if (holdButton != null) {
                holdButton.setOnClickListener(onHoldClickListener);
            }

            ImageButton changeDtmfButton = (ImageButton)activity.findViewById(R.id.button_show_dial);
            if (changeDtmfButton != null) {
                changeDtmfButton.setOnClickListener(onShowDialClickListener);
            }

            ImageButton disconnectButton = (ImageButton)activity.findViewById(R.id.button_disconnect);
            if (disconnectButton != null) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)disconnectButton.getLayoutParams();
                // A weight of 3 makes the disconnect button wider than its siblings in the
                // LinearLayout button bar.
                params.weight = 3;
                disconnectButton.setLayoutParams(params);
                disconnectButton.setOnClickListener(onDisconnectClickListener);                
            }

            ImageButton changeMediaButton = (ImageButton)activity.findViewById(R.id.button_change_media);
            if (changeMediaButton != null) {
                // Replaces the layout's image with a camera-switch bitmap decoded from resources.
                changeMediaButton.setImageBitmap(BitmapFactory.decodeResource(
                        activity.getResources(),
                        R.drawable.ic_switch_camera_white_24dp));
                changeMediaButton.setVisibility(View.VISIBLE);
                changeMediaButton.setOnClickListener(onChangeMediaClickListener);                
            }

            ImageButton transferButton= (ImageButton)activity.findViewById(R.id.button_show_transfer);
            if (transferButton!= null) {
                transferButton.setVisibility(View.VISIBLE);
                transferButton.setOnClickListener(onTransferClickListener);               
            }

            activity.getInitNumber();
            // The sensor is set up for a call that carries both video and audio.
            activity.setupSensor(CallConstants.MediaType.VIDEO_AUDIO);

            // Controlling video UI and button UI by touching the screen

            RelativeLayout rlayout = (RelativeLayout)activity.findViewById(R.id.rlayout_video);
            if (rlayout != null) {
                // onBaseClickListener and onBaseTouchListener are not declared in this class, so
                // they are inherited. They carry taps into the tap-count handling in
                // onScreenClick.
                rlayout.setOnClickListener(onBaseClickListener);
                }

            // Buttons also pass their touches to the base touch listener
            if (disconnectButton != null) {
                disconnectButton.setOnTouchListener(onBaseTouchListener);
                }

            if (micMuteButton != null) {
                micMuteButton.setOnTouchListener(onBaseTouchListener);
                }

            if (changeCameraButton != null) {
                changeCameraButton.setOnTouchListener(onBaseTouchListener);
                }

            if (cameraMuteButton != null) {
                cameraMuteButton.setOnTouchListener(onBaseTouchListener);
                }

            if (changeDtmfButton != null) {
                changeDtmfButton.setOnTouchListener(onBaseTouchListener);
                }

            if (holdButton != null) {
                holdButton.setOnTouchListener(onBaseTouchListener);
                }

            if (changeMediaButton != null) {
                changeMediaButton.setOnTouchListener(onBaseTouchListener);
                }

            if (transferButton != null) {
                transferButton.setOnTouchListener(onBaseTouchListener);
                }

        }

        catch (Exception e) {
            // Any failure while building the screen ends the activity rather than leaving
            // half-wired views on screen.
            e.printStackTrace();
            startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
        }
    }

    /**
     * These four helpers only set visibility. The hold callbacks and videoMuteOn use them to swap
     * the live surfaces and their pause images.
     */
    private void setRemote(int visiblity) {
        mRemoteSurface.setVisibility(visiblity);
    }

    private void setRemote_pause(int visiblity){
        mRemoteSurface_pause.setVisibility(visiblity);
    }

    private void setLocal(int visiblity) {
        mLocalSurface.setVisibility(visiblity);
    }

    private void setLocal_pause(int visiblity){
        mLocalSurface_pause.setVisibility(visiblity);
    }

    /**
     * Returns true for portrait. The value 1 is Android's Configuration.ORIENTATION_PORTRAIT, and
     * every other value, including undefined, is treated as landscape.
     */
    private boolean getOrientation() {
        boolean result = true;
        final Configuration configuration = getActivity().getResources().getConfiguration();
        if (configuration.orientation == 1) {
            result = true;
        } else {
            result = false;
        }
        final String str = (result ? "Configuration.ORIENTATION_PORTRAIT" :
                "Configuration.ORIENTATION_LANDSCAPE");
        Log.d("panasonic", str);
        return result;

    }

    /**
     * Gives each surface and its pause image the same width and height, so the pause image covers
     * exactly the area of the video. It then lays out the call info using the local width and
     * reapplies the tap state.
     */
    public  void changeSurfaceSize() {
        trace("changeSurfaceSize >>");
        getActivity().getResources().getDisplayMetrics();
        int[] localSize = getLocalSurfaceSize();
        ViewGroup.LayoutParams lpSize = mLocalSurface.getLayoutParams();
        lpSize.width = localSize[0];
        lpSize.height = localSize[1];
        mLocalSurface.setLayoutParams(lpSize);
        lpSize = mLocalSurface_pause.getLayoutParams();
        lpSize.width = localSize[0];
        lpSize.height = localSize[1];
        mLocalSurface_pause.setLayoutParams(lpSize);
        // CENTER_CROP fills the preview box with the pause image even when the image has a
        // different aspect ratio.
        mLocalSurface_pause.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Uses the decoder resolution last stored on the activity, so a rotation keeps the aspect
        // ratio of the incoming stream. A stored value that is not one of the six formats gives a
        // size of 0x0.
        int[] remoteSize = getRemoteSurfaceSize(getActivity().getDefaultDecoderResolution());
        lpSize = mRemoteSurface.getLayoutParams();
        lpSize.width = remoteSize[0];
        lpSize.height = remoteSize[1];
        mRemoteSurface.setLayoutParams(lpSize);
        lpSize = mRemoteSurface_pause.getLayoutParams();
        lpSize.width = remoteSize[0];
        lpSize.height = remoteSize[1];
        mRemoteSurface_pause.setLayoutParams(lpSize);

        // In landscape the call info column is exactly as wide as the local preview.
        mesuareCallInfoText(localSize[0]);
        // Must run after the new widths are set. showLocalSurface offsets a hidden preview by its
        // layout width, so a preview hidden before a rotation moves by its new width.
        updateUiFromClicks();
      
        trace("changeSurfaceSize <<");
     }

    /**
     * Applies the tap state, tells the controller the orientation (1 for portrait, 0 for
     * landscape), then resizes everything.
     */
    public void changeSurface(boolean configchange) {
        trace("changeSurface() >>");
        updateUiFromClicks();
        if(getOrientation()){
            // changeVideotoVertical is called only on API level 21 or later. On older devices only
            // the views are resized.
            if (Build.VERSION.SDK_INT >= 21) {
                mCallActivity.getCallController().changeVideotoVertical(1);
            }
        }
        else{
            if (Build.VERSION.SDK_INT >= 21) {
                mCallActivity.getCallController().changeVideotoVertical(0);

            }
        }

        changeSurfaceSize();
        trace("changeSurface() <<");
    }

    /**
     * Rebuilds the RelativeLayout parameters of the info block and its text views on every call.
     * Because each call creates new parameters, rules from the previous orientation do not carry
     * over. In portrait the block sits centered above the button bar. In landscape it forms a
     * column as wide as loffset, aligned to the top right.
     */
    private void mesuareCallInfoText(int loffset) {
        TextView txtName = (TextView) getActivity().findViewById(R.id.text_name);
        txtName.setId(R.id.text_name);
        TextView txtNumber = (TextView) getActivity().findViewById(R.id.text_number);
        txtNumber.setId(R.id.text_number);
        TextView orgNumber = (TextView)getActivity().findViewById(R.id.text_organization);
        orgNumber.setId(R.id.text_organization);
        TextView txtStatus = (TextView) getActivity().findViewById(R.id.text_status);
        txtStatus.setId(R.id.text_status);
        TextView txtTime = (TextView) getActivity().findViewById(R.id.text_time_label);
        txtTime.setId(R.id.text_time_label);
        Chronometer chronometer = (Chronometer) getActivity().findViewById(R.id.chronometer);
        chronometer.setId(R.id.chronometer);
        RelativeLayout rlCallInfoParent = (RelativeLayout) getActivity().findViewById(R.id.layout_video_vertical);
        View bottom_button = (View) getActivity().findViewById(R.id.button_set);
        bottom_button.setId(R.id.button_set);
        // Hides the name when it is empty, so the number is not pushed down by a blank line.
        if (txtName.getText().toString().isEmpty()) {
            txtName.setVisibility(View.GONE);
        }else{
            txtName.setVisibility(View.VISIBLE);
        }
        int top_bottom_padding = (int)getActivity().getResources().getDimensionPixelSize(R.dimen.top_bottom_view_padding);
        int left_right_padding = (int)getActivity().getResources().getDimensionPixelSize(R.dimen.left_right_padding);
        int text_space = (int)getActivity().getResources().getDimensionPixelSize(R.dimen.text_space);
        if(getOrientation()) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.ABOVE, bottom_button.getId());
            rlCallInfoParent.setLayoutParams(params);
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Passing MATCH_PARENT as the subject turns the rule on, because MATCH_PARENT and
            // RelativeLayout.TRUE are both -1.
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT);
            mCallInfoFrame.setLayoutParams(params1);
            mCallInfoFrame.setPadding(left_right_padding,top_bottom_padding, left_right_padding, top_bottom_padding);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT);
            txtName.setLayoutParams(params2);  
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.BELOW, txtName.getId());
            params3.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.LayoutParams.MATCH_PARENT);
            txtNumber.setLayoutParams(params3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params4.addRule(RelativeLayout.BELOW, txtNumber.getId());
            txtStatus.setLayoutParams(params4);
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // In portrait, the status, the time label and the chronometer share one row below the
            // number. Each item to the right is placed after the previous one with a left margin
            // of text_space.
            params5.addRule(RelativeLayout.BELOW, txtNumber.getId());
            params5.addRule(RelativeLayout.RIGHT_OF, txtStatus.getId());
            params5.setMargins(text_space, 0, 0,  0);
            txtTime.setLayoutParams(params5);
            RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params6.addRule(RelativeLayout.BELOW, txtNumber.getId());
            params6.addRule(RelativeLayout.RIGHT_OF, txtTime.getId());
            params6.setMargins(text_space, 0, 0,  0);
            chronometer.setLayoutParams(params6);  
         } else {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.BELOW, mLocalSurfaceFrame.getId());
            rlCallInfoParent.setLayoutParams(params);
            // In landscape the column width is the local preview width. For example, a short side
            // of 1080 gives 1080/3 = 360 px.
            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(loffset, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
            params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.LayoutParams.MATCH_PARENT);
            mCallInfoFrame.setLayoutParams(params1);
            // The landscape column has only a left inset of text_space and top padding, because
            // its texts are left-aligned.
            mCallInfoFrame.setPadding(text_space,top_bottom_padding, 0, 0);
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params2.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.LayoutParams.MATCH_PARENT);
            txtName.setLayoutParams(params2);
            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params3.addRule(RelativeLayout.BELOW, txtName.getId());
            params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
            txtNumber.setLayoutParams(params3);
            RelativeLayout.LayoutParams params4 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params4.addRule(RelativeLayout.BELOW, txtNumber.getId());
            params4.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
            // The extra top margin sets the status line apart from the name and number above it.
            params4.setMargins(0,top_bottom_padding, 0,  0);
            txtStatus.setLayoutParams(params4);
            RelativeLayout.LayoutParams params5 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params5.addRule(RelativeLayout.BELOW, txtStatus.getId());
            params5.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
            txtTime.setLayoutParams(params5);
            RelativeLayout.LayoutParams params6 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params6.addRule(RelativeLayout.BELOW, txtTime.getId());
            params6.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.LayoutParams.MATCH_PARENT);
            chronometer.setLayoutParams(params6);
        }
    }

    /**
     * Width is the display's short side divided by 4 in portrait or by 3 in landscape. Height
     * follows the configured resolution's ratio, with integer truncation. For example, with a
     * short side of 1080 and VGA, portrait gives 270x360 and landscape gives 360x270. With CIF,
     * portrait gives 270x330.
     */
    public int[] getLocalSurfaceSize() {
        DisplayMetrics d =getActivity().getResources().getDisplayMetrics();
        int localwidth = 0;
        int localheight = 0;
        int width_v   = 0;

        // Using the short side keeps the base width the same whichever way the display metrics
        // report the rotation.
        if(d.heightPixels > d.widthPixels) {
                width_v = d.widthPixels;
        } else {
            width_v = d.heightPixels;
        }
        if(getOrientation()) {
            localwidth = width_v/4;
        }
        else  {
            localwidth = width_v/3;
        } 
        // The label returned for the stored setting is compared as an exact string. VGA and QVGA
        // share the 4:3 ratio, and CIF and QCIF share 11:9.
        String vResolution = CoreApplication.getCallSettingResolution(getActivity().getSettingInfo().getInt("key_132"));
        switch (vResolution) {
            case "VGA[640x480]":
                if(getOrientation()) {
                    localheight = localwidth*4/3;
                } else {
                    localheight = localwidth*3/4;
                } 
                break;
            case "QVGA[320x240]":
                if(getOrientation()) {
                    localheight = localwidth*4/3;
                } else {
                    localheight = localwidth*3/4;
                } 
                break;
            case "CIF[352x288]":
                if(getOrientation()) {
                    localheight = localwidth*11/9;
                } else  {
                    localheight = localwidth*9/11;
                }
                break;
            case "QCIF[176x144]":
                if(getOrientation()) {
                    localheight = localwidth*11/9;
                } else  {
                    localheight = localwidth*9/11;
                }
                break;
            // Any other label falls back to the CIF ratio of 11:9.
            default:
                if(getOrientation()) {
                    localheight = localwidth*11/9;
                } else  {
                    localheight = localwidth*9/11;
                }
                break;
        }

        int[] size = {localwidth, localheight};
        return  size;
    }

    /**
     * In portrait the remote view takes the full short side as width, and in landscape as height.
     * The other side comes from the received aspect, e.g. short side 1080 with landscape HD in
     * portrait gives 1080x607. Any result other than the six formats CallActivity passes leaves
     * both sizes 0.
     */
    public int[] getRemoteSurfaceSize(CallConstants.Result result) {

        DisplayMetrics d =getActivity().getResources().getDisplayMetrics();
        int w;
        // The short side is measured the same way as in getLocalSurfaceSize.
        if(d.heightPixels > d.widthPixels) {
            w = d.widthPixels;
        } else {
            w = d.heightPixels;
        }
        int x = 0;
        int y = 0;
        // Portrait fixes the width at the short side and derives the height. Multiplying before
        // dividing keeps the integer result close; for example, 1080 with PORTTRAIT_HD gives
        // 1080x1920.
        if (getOrientation()) {
            if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_VGA) {
                x = w;
                y = x * 4 / 3;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_VGA) {
                x = w;
                y = x * 3 / 4;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_CIF) {
                x = w;
                y = x * 11 / 9;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_CIF) {
                x = w;
                y = x * 9 / 11;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_HD) {
                x = w;
                y = x * 9 / 16;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_HD) {
                x = w;
                y = x * 16 / 9;
            }
        } else {
            // Landscape fixes the height at the short side and derives the width. For example,
            // 1080 with LANDSCAPE_VGA gives 1440x1080.
            if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_VGA) {
                y = w;
                x = y * 3 / 4;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_VGA) {
                y = w;
                x = y * 4 / 3;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_CIF) {
                y = w;
                x = y * 9 / 11;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_CIF) {
                y = w;
                x = y * 11 / 9;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_LANDSCAPE_HD) {
                y = w;
                x = y * 16 / 9;
            } else if (result == CallConstants.Result.SFVE_RECEIVE_VIDEO_PORTTRAIT_HD) {
                y = w;
                x = y * 9 / 16;
            }
        }
        int[] size = {x, y};
        return  size;

    }

    /**
     * Stores the newly reported decoder resolution and resizes the remote surface and its pause
     * image to match. Because the value is stored, a later changeSurfaceSize after a rotation
     * sizes the view from it too.
     */
    public void  changeRemoteSurfaceSize(CallConstants.Result result) {
        trace("changeRemoteSurfaceSize >> reason="+ result);
        // When the same format is reported again, the method returns early with no relayout and no
        // change to the stored value.
        if (getActivity().getDefaultDecoderResolution() == result) {
            Configurations.errorTrace(Tag, "DefaultDecoderResolution() == result -> skip");
            trace("changeRemoteSurfaceSize <<");
            return;
        }
        getActivity().setDefaultDecoderResolution(result);
        int[] size = getRemoteSurfaceSize(result);
        ViewGroup.LayoutParams lpSize = mRemoteSurface.getLayoutParams();
        lpSize.width = size[0];
        lpSize.height = size[1];
        trace("changeRemoteSurfaceSize mRemoteSurface height: " + lpSize.height);
        trace("changeRemoteSurfaceSize mRemoteSurface width: " + lpSize.width);
        mRemoteSurface.setLayoutParams(lpSize);
        lpSize = mRemoteSurface_pause.getLayoutParams();
        lpSize.width = size[0];
        lpSize.height = size[1];
        mRemoteSurface_pause.setLayoutParams(lpSize);
        trace("changeRemoteSurfaceSize <<");


    }

    @Override
    public void onLeave() {
        trace("leave() >>");
        CallActivity activity = getActivity();
        try {
            super.onLeave();
            if (mHandler != null && mHandler.mActive) {
                mHandler.cancel(FixedAmountHandler.OnStartGuidanceId);
            }
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            activity.getCallController().setVideoLocalPreview(null);
            activity.getCallController().setVideoRemoteView(null);
        }
        catch (Exception e) {
            e.printStackTrace();
            startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
        }

        trace("leave() <<");
    }

    @Override
    public void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice source) {
        trace("onChangePreview");
        ImageButton cameraMuteButton = (ImageButton)getActivity().findViewById(R.id.button_video_mute);
        if (source == CallConstants.VideoInputDevice.CAMERA && cameraMuteButton != null && cameraMuteButton.isSelected()) {
            cameraMuteButton.setSelected(false);
        }

    }

    /**
     * Switches the video input back to the camera and shows a toast if the controller rejects the
     * change.
     */
    private void resetVideoMute() {
        CallConstants.Result result = getActivity().getCallController().setVideoInputDevice(CallConstants.VideoInputDevice.CAMERA);
        if (result != CallConstants.Result.SUCCESSFUL) {
            getActivity().showErrorToast(result);
        }
    }

    /**
     * Mutes outgoing video by switching the input to the image file, with the local surface shown
     * and its pause image hidden. The button is marked and mVideoMuted is set only when the
     * controller reports success. A controller error becomes a toast, and an exception finishes
     * the activity with the remote number and media type.
     */
    public void videoMuteOn() {
        CallConstants.Result result = CallConstants.Result.PROGRAM_ERROR;
        try {
            ImageButton button = (ImageButton)getActivity().findViewById(R.id.button_video_mute);
            if (button == null) {
                Configurations.errorTrace(Tag, "Get MuteButton failed");
            }

            else {
                // With no camera on the device, an error toast is shown and the video input is
                // left unchanged.
                if (Camera.getNumberOfCameras() <= 0) {
                    getActivity().showErrorToast(LivyTalkResult.VIDEO_DEVICE_NOT_FOUND);
                }

                else {
                    setLocal(View.VISIBLE);
                    setLocal_pause(View.GONE);
                    result = getActivity().getCallController().setVideoInputDevice(CallConstants.VideoInputDevice.IMAGE_FILE);
                    if (result != CallConstants.Result.SUCCESSFUL) {
                        getActivity().showErrorToast(result);
                    }

                    else {
                        button.setSelected(true);
                        mVideoMuted=true;
                    }
                }
            }
        }

        catch (Exception e) {
            e.printStackTrace();
            getActivity().startFinishingActivity(
                    CallConstants.Result.PROGRAM_ERROR,
                    getActivity().getCallController().getRemoteTelephoneNumber(),
                    getActivity().getCallController().getCallMediaType());
        }
    }

    @Override
    public void onHold() {
        trace("onHold() >>");
        if(getActivity().isTransferProcess()) {
            showTransferDial();
        }
        setRemote(View.GONE);
        setLocal(View.GONE);
        setRemote_pause(View.VISIBLE);
        setLocal_pause(View.VISIBLE);
        ImageButton changeDtmfButton = (ImageButton)getActivity().findViewById(R.id.button_show_dial);
        ImageButton changeMediaButton = (ImageButton)getActivity().findViewById(R.id.button_change_media);
        ImageButton showTransferButton = (ImageButton)getActivity().findViewById(R.id.button_show_transfer);
        ImageButton button = (ImageButton)getActivity().findViewById(R.id.button_hold);
        button.setSelected(true);
        TextView tvStatus = (TextView)getActivity().findViewById(R.id.text_status);
        tvStatus.setText(getActivity().getString(R.string.conversation_hold));
        changeDtmfButton.setEnabled(false);
        changeMediaButton.setEnabled(false);
        button.setClickable(true);
        showTransferButton.setEnabled(true);
        hideDtmfPad();
    }

    @Override
    public void onHeld() {
        trace("onHeld() >>");
        super.onHeld();
        setRemote(View.GONE);
        setLocal(View.GONE);
        setRemote_pause(View.VISIBLE);
        setLocal_pause(View.VISIBLE);
        ImageButton changeDtmfButton = (ImageButton)getActivity().findViewById(R.id.button_show_dial);
        ImageButton changeMediaButton = (ImageButton)getActivity().findViewById(R.id.button_change_media);
        ImageButton showTransButton = (ImageButton)getActivity().findViewById(R.id.button_show_transfer);
        changeDtmfButton.setEnabled(false);
        changeMediaButton.setEnabled(false);
        showTransButton.setEnabled(false);
        hideDtmfPad();
    }

    @Override
    public void onAccepting() {
        trace("onAccepting() >>");
        super.onAccepting();
    }

    /**
     * Applies the stored tap count to the views. The preview is shown unless the count is 2, and
     * the menu is shown only at 0. For example, a count of 1 keeps the preview visible and hides
     * the menu.
     */
    private void updateUiFromClicks() {
        trace("updateUiFromClicks >>");
        trace("updateUiFromClicks: count click = "+getActivity().videoScreenCountClicks);
        showLocalSurface(getActivity().videoScreenCountClicks != 2);
        showButtonMenu(getActivity().videoScreenCountClicks == 0);
        trace("updateUiFromClicks <<");
    }

    @Override
    public void Requesting() {
        trace("Requesting() >>");
        super.Requesting();

        if (getActivity().isVideoCallAvailable()) {

            CallConstants.Result result;
            if (getActivity().getCallController().getVideoDevice() == CallConstants.VideoInputDevice.CAMERA) {
                result = getActivity().getCallController().setVideoInputDevice(CallConstants.VideoInputDevice.CAMERA);
            } else {
                result = getActivity().getCallController().setVideoInputDevice(CallConstants.VideoInputDevice.IMAGE_FILE);
            }
            if (result != CallConstants.Result.SUCCESSFUL) {
                getActivity().showErrorToast(result);
            }
            ImageButton changeMediaButton = (ImageButton) getActivity().findViewById(R.id.button_change_media);
            buttonChangeWait(changeMediaButton, 2000);
        }
    }

    /**
     * Plays the bundled clip announce_end_amount.wav on the voice-call stream. It does nothing
     * while a player already exists. On any failure the player is released and set to null, so a
     * later call can try again.
     */
    private void startPlayingGuidance() {
        trace("startPlayingGuidance >>");
        if (mMediaPlayer == null) {
            try {
                AssetFileDescriptor afd = getActivity().getApplicationContext().getAssets().openFd("announce_end_amount.wav");
                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The stream type has to be set before prepare for MediaPlayer to use it. prepare
                // here is synchronous, so start follows directly.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                mMediaPlayer.prepare();
                mMediaPlayer.start();
            }
            catch (Exception e) {
                e.printStackTrace();
                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }
            }
        }
    }

    @Override
    public void on3gCall() {
        trace("on3gCall() >>");
        stopPlayingGuidance();
    }

    /**
     * Calls stop only while playing, because MediaPlayer rejects stop in some states. Reset and
     * release run on both paths, and finally always sets the field to null so startPlayingGuidance
     * can create a new player.
     */
    private void stopPlayingGuidance() {
        trace("stopPlayingGuidance >>");
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
            catch (Exception e) {
                e.printStackTrace();
                mMediaPlayer.reset();
                mMediaPlayer.release();
            }
            finally {
                mMediaPlayer = null;
            }
        }
    }

    @Override
    public void onPromixySensorChanged(boolean isSensed) {
        trace("onSensorChanged() >> ");
   }

    @Override
    public void onScreenClick() {
        trace("onScreenClick >>");
        super.onScreenClick();
            
            getActivity().videoScreenCountClicks++;
            trace("onScreenClick: count click = " + getActivity().videoScreenCountClicks);
            switch (getActivity().videoScreenCountClicks) {
            case CLICK_HIDE_BUTTON_MENU:
                trace("onScreenClick: hide menu of buttons");
                showButtonMenu(false);
                break;

            case CLICK_HIDE_MENU_BUTTON_AND_VIDEO:
                trace("onScreenClick: hide the local video view");
                showLocalSurface(false);
                break;

            default:
                trace("onScreenClick: show menu of buttons");
                showButtonMenu(true);
                trace("onScreenClick: show the local video view");
                showLocalSurface(true);
                getActivity().videoScreenCountClicks = CLICK_SHOW_ALL;
                break;
            }
        trace("onScreenClick <<");
    }

    /**
     * Hides the preview by sliding its frame horizontally instead of changing its visibility. When
     * hidden, the target is the resting translation plus the preview's layout width; for example,
     * a resting value of 0 and a width of 270 give 270. The frame is moved only when the target
     * differs from its current translation.
     */
    private void showLocalSurface(boolean isShown) {
        trace("showLocalSurface >>" + "isShown=" + isShown);
        if (mLocalSurfaceTranslationX == -1) {
            mLocalSurfaceTranslationX = mLocalSurfaceFrame.getTranslationX();
        }
        final float translationX = mLocalSurfaceTranslationX + (isShown ? 0 : mLocalSurface.getLayoutParams().width);
        if(Float.compare(translationX, mLocalSurfaceFrame.getTranslationX()) != 0) {
            mLocalSurfaceFrame.setTranslationX(translationX);
            trace("showLocalSurface: OK");
        } else {
            trace("showLocalSurface: already as -> skip");
        }
        trace("showLocalSurface <<");
    }

    /**
     * Toggles the button bar between VISIBLE and GONE. It does nothing when the bar is already in
     * the requested state.
     */
    private void showButtonMenu(boolean isShown) {
        trace("showButtonMenu >>" + "isShown=" + isShown);
        View layoutButtons = getActivity().findViewById(R.id.button_set);
        int nextVisibility = isShown ? View.VISIBLE : View.GONE;
        if (nextVisibility != layoutButtons.getVisibility()){
            layoutButtons.setVisibility(nextVisibility);
            trace("showButtonMenu: OK");
        } else {
            trace("showButtonMenu: already as -> skip");
        }
        trace("showLocalSurface <<");
    }

    /**
     * Handler that posts one delayed message to start the guidance clip. It holds the screen
     * through a WeakReference, so a pending message does not keep the screen reachable. mActive
     * gates start, cancel and dispatch.
     */
    private static class FixedAmountHandler extends Handler {

        private static final String Tag =   "TimerHandler";
        /**
         * The only message id that start, cancel and dispatchMessage act on.
         */
        static final int OnStartGuidanceId  = 100;

        private final WeakReference<VideoCallScreen> mScreen;

        /**
         * Set to true by start and cleared only by cancel. It stays true after the message fires,
         * so a second start returns early until cancel runs.
         */
        private boolean mActive ;

        private void trace(String message) {
        }

        FixedAmountHandler(VideoCallScreen screen) {
            trace("Constractor >>");
            mScreen = new WeakReference<VideoCallScreen>(screen);
            mActive = false;
            trace("Constractor <<");
        }

        /**
         * Ignored while active. Only OnStartGuidanceId schedules a message, after the given number
         * of milliseconds; any other id does nothing.
         */
        synchronized void start(int id, int mileseconds) {
            trace("start (" + id + ", " + mileseconds + ")");
            if (mActive) {
                return;
            }
            switch (id) {
                case FixedAmountHandler.OnStartGuidanceId:
                    try {
                        mActive = true;
                        if (! sendEmptyMessageDelayed(id, mileseconds)) {
                            Configurations.errorTrace(Tag, "sendEmptyMessageDelayed error.");
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Does nothing unless active. For the guidance id it removes the pending message, stops
         * any playing clip, and clears mActive so start can be used again.
         */
        synchronized void cancel(int id) {
            trace("cancel >>");
            if (!mActive) {
                return;
            }
            try {
                VideoCallScreen screen = mScreen.get();
                switch (id) {
                    case FixedAmountHandler.OnStartGuidanceId:
                        removeMessages(id);
                        screen.stopPlayingGuidance();
                        mActive = false;
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            trace("cancel <<");
        }

        /**
         * Overrides dispatchMessage, so the guidance id is handled here before any callback or
         * handleMessage would run. Messages that arrive while inactive are dropped, and other ids
         * fall through to Handler's default dispatch.
         */
        @Override
        public void dispatchMessage (Message msg) {
            trace("dispatchMessage >> (" + msg + ")");
            try {
                if (!mActive) {
                    trace("Handler is not Active.");
                    return;
                }
                VideoCallScreen screen = mScreen.get();
                switch (msg.what) {
                    case FixedAmountHandler.OnStartGuidanceId:
                        screen.startPlayingGuidance();
                        break;
                    default:
                        super.dispatchMessage(msg);
                        break;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            trace("dispatchMessage <<");
        }

    }
}
