/*
 * Base class for the in-call screens of a CallActivity. It puts the given layout on the activity,
 * fills the caller's name, number, picture and organization from the activity's call info, and
 * supplies click and touch listeners that subclasses attach to their buttons. Most button
 * listeners block double taps by checking and clearing the view's clickable flag, call the
 * activity's CallController, and then usually re-enable the view 100 ms later through
 * buttonChangeWait. An exception in most listeners ends the screen through startFinishingActivity
 * with PROGRAM_ERROR. The open DTMF pad and transfer dial are held in mDtmfpad and mTransferDial,
 * and the ICallListener callbacks react to hold, error and proximity events.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallConstants.VideoInputDevice;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;
import jp.co.brarara.callcontroller.ICallListener;

abstract class Screen implements IScreen,ICallListener {
	private static final String Tag = Screen.class.getSimpleName();
	/**
	 * Owning activity, set once in the constructor; every view lookup and controller call in this
	 * class goes through it.
	 */
	private CallActivity mActivity; 
	/**
	 * Non-null exactly while the DTMF pad is shown: isDTMFPadOn and hideDtmfPad test it against
	 * null, and getDTMFString dereferences it, so callers check isDTMFPadOn first.
	 */
	protected Dtmfpad mDtmfpad;
	/**
	 * Created by showTransferDial and cleared by onLeave; tranferWithNumber and tranferQuit
	 * dereference it without a check, so they need showTransferDial to have run first.
	 */
	protected TransferDial mTransferDial;
    /**
     * Becomes true when the user taps disconnect and is not reset anywhere in this class; read
     * through getOwnOnHook.
     */
    private boolean mOnHookFlag;
    /**
     * Flipped only by onVideoMuteClickListener, and only after the controller has accepted the new
     * video input device.
     */
    protected boolean mVideoMuted = false;
    /**
     * Refers to this same object when it is a VideoCallScreen and stays null otherwise.
     */
    protected VideoCallScreen  mVideoScreen = null;
	private void trace(String msg)
	{
		Configurations.trace(Tag, msg);
	}
	public boolean isVideoMuteOn() { return mVideoMuted; }	

	public boolean isDTMFPadOn()
	{
		return mDtmfpad!=null;
	}
	public String getDTMFString()
	{
		return mDtmfpad.getDTMFString();
	}
	protected CallActivity getActivity()
	{
		return mActivity;
	}
    public boolean getOwnOnHook() { return mOnHookFlag; }
	Screen(CallActivity activity,int layoutFile)
	{
		mActivity = activity;
		// Replacing the content view here means every later findViewById resolves against this
		// screen's layout, so the apply methods and listeners work only after the constructor has
		// run.
		activity.setContentView(layoutFile);
        mOnHookFlag = false;
        mDtmfpad=null;
        if(this instanceof VideoCallScreen)
        	mVideoScreen = (VideoCallScreen)this;
	}

	/**
	 * Both parameters are unused; the name comes only from the call info's contact name, with null
	 * or empty shown as an empty string. The NullPointerException catch also covers a missing call
	 * info or activity.
	 */
	protected void applyNameFromCallInfo(Context context, String number)
	{
		try 
		{
	        String cntn = getActivity().getCallInfo().getContactName();
	        if(cntn==null||cntn.isEmpty())
	        {
	        	cntn = "";
	        }
			TextView tvName = (TextView)getActivity().findViewById(R.id.text_name);
			if(tvName==null)
			{
				trace("tvName = null");
			}
			else
			{	
				tvName.setText(cntn);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null number is treated as empty. The number view then shows either the name looked up from
	 * the encoded number or, when encoding fails, the raw number.
	 */
	protected void applyNumberFromCallInfo(Context context, String number)
	{
		try {
			if(number==null)
			{
				number = "";
			}
			String encoded = CallInfo.encodeNumber(number);
			// Resolve a display name unless encoding failed for a non-empty number
			if (!encoded.equals("-1") || encoded.equals("-1") && number.equals("")) {
				number = CallInfo.getNameFromNumber(context, encoded);
			}
			TextView tvNumber = (TextView)getActivity().findViewById(R.id.text_number);
			if(tvNumber==null)
			{
				trace("tvNumber = null");
			}
			else
			{
				tvNumber.setText(number);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	protected void applyImageFromCallInfo()
	{
		try {
			ImageView imageRemote = (ImageView)getActivity().findViewById(R.id.image_remote);
			if(imageRemote==null)
			{
				trace("imageRemote = null");
			}
			else
			{
				// The image is requested at the view's layout width and height taken as they
				// stand, so layouts that use MATCH_PARENT or WRAP_CONTENT pass those negative
				// constants through.
				ViewGroup.LayoutParams param = imageRemote.getLayoutParams();
				imageRemote.setImageBitmap(getActivity().getCallInfo().loadContactImage(getActivity(), param.width,param.height));
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	protected void applyOrganizationFromCallInfo()
	{
		try {
			TextView tvOrganization = (TextView)getActivity().findViewById(R.id.text_organization);
			if(tvOrganization==null)
			{
				trace("tvNumber = null");
			}
			else
			{
				tvOrganization.setText(getActivity().getCallInfo().getOrganization());
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Makes the operation button set visible again.
	 */
	protected void switchScreenLocked(boolean isSensed)
	{
		// The isSensed argument is not used, so both proximity states lead to the button set being
		// shown; the closing trace is written only when the view exists.
		trace("switchScreenLocked() >>");
		View layout_operation = getActivity().findViewById(R.id.button_set);
		if(layout_operation==null)
		{
			trace("layout_operation = null");
		}
		else
		{
			trace("ScreenOn");
			layout_operation.setVisibility(View.VISIBLE);
	
			trace("switchScreenLocked() <<"); 
		}
		
	}


	/**
	 * Disables every image button in the property button bar.
	 */
	protected void setAllPropertyButonDisabled()
	{
		// Only direct ImageButton children of the bar are disabled; other view types and nested
		// views keep their enabled state.
		LinearLayout propertyButtons = (LinearLayout) getActivity().findViewById(R.id.property_buttons);
		if(propertyButtons == null)
		{
			trace("propertyButtons = null");
		}
		else
		{
			for(int i=0; i<propertyButtons.getChildCount(); i++)
			{
				View view = propertyButtons.getChildAt(i);
				if(view instanceof ImageButton)
				{
					view.setEnabled(false);
				}
			}
		}
	}

	/**
	 * Both overloads pass the activity's current number and media type along with the result, so
	 * the finishing screen reports the call that just ended.
	 */
	protected void startFinishingActivity(Result result)
	{
		CallActivity act = getActivity();
		act.startFinishingActivity(result,act.getCurrentNumber(),act.getCurrentMediaType());
	}
	protected void startFinishingActivity(LivyTalkResult result) {
		CallActivity act = getActivity();
		act.startFinishingActivity(result,act.getCurrentNumber(),act.getCurrentMediaType());
	
	}
	/**
	 * Connects, for example to answer, using the controller's current media type. A failed connect
	 * is only logged, and the button is still re-enabled after 100 ms.
	 */
	protected final View.OnClickListener onConnectClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			trace("onConnectClickListener onClick >>");
			try {
				//dual tap chk
				if(view.isClickable() == false){
					trace("onConnectClickListener onClick << already clicked"); 
					return;
				}
				// The view stays unclickable until the delayed runnable from buttonChangeWait
				// restores it; in the exception path that runnable is never posted and the
				// activity is finished instead.
				view.setClickable(false);
				CallConstants.Result result = CallConstants.Result.PROGRAM_ERROR;
				result = getActivity().getCallController().connect("",
						getActivity().getCallController().getCallMediaType());
				if(result!=CallConstants.Result.SUCCESSFUL) 
				{
					Configurations.errorTrace(Tag,"connect failed with the Error : "
						+result);
				}
				buttonChangeWait(view, 100);
				
			} catch (Exception e) {
				e.printStackTrace();
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onConnectClickListener onClick <<");
		}
	};

	/**
	 * Always connects as audio only, whatever media type the call was offered with.
	 */
	protected final View.OnClickListener onConnectAudioClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			trace("onConnectAudioClickListener onClick >>");
			try {
				//dual tap chk
				if(view.isClickable() == false){
					trace("onConnectAudioClickListener onClick << already clicked"); 
					return;
				}
				view.setClickable(false);
				// When answering a video call as audio only, switch from the loudspeaker back to the earpiece
				if(getActivity().getCallController().getCallMediaType() == CallConstants.MediaType.VIDEO_AUDIO){
					CallConstants.AudioOutputDevice device = getActivity().getCallController().getCurrentSpeakerDevice();
					if(device == CallConstants.AudioOutputDevice.OUT_SPEAKER){
						getActivity().getCallController().setSpeaker(CallConstants.AudioOutputDevice.EAR_SPEAKER);
					}
				}
				CallConstants.Result result = CallConstants.Result.PROGRAM_ERROR;
				// The audio route was switched before this connect, so an answered video call does
				// not start on the loudspeaker.
				result = getActivity().getCallController().connect("",
					CallConstants.MediaType.AUDIO);
				if(result!=CallConstants.Result.SUCCESSFUL)
				{
					Configurations.errorTrace(Tag,"connect failed with the Error : "
						+result);
				}
				buttonChangeWait(view, 100);
				
			} catch (Exception e) {
				e.printStackTrace();
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onConnectAudioClickListener onClick <<");
		}
	};

	/**
	 * Hangs up or rejects. Unlike the connect listeners, an exception here is only printed and
	 * does not finish the activity.
	 */
	protected final View.OnClickListener onDisconnectClickListener 
		= new View.OnClickListener()
	{

		@Override
		public void onClick(View view) {
			trace("onDisconnectClickListener onClick >>");
			try {
				//dual tap chk
				if(view.isClickable() == false){
					trace("onDisconnectClickListener onClick << already clicked"); 
					return;
				}
				view.setClickable(false);
		        // Set before disconnect so getOwnOnHook already reports a local hang-up while the
		        // controller's state callbacks arrive.
		        mOnHookFlag = true;
		        // Only a call that is still ringing in is marked as denied, which separates
		        // rejecting a call from ending a connected one.
		        if(getActivity().getCallController().getCallState() == CallConstants.CallState.INCOMING)
		        {
		        	getActivity().getCallInfo().setDenied(true);
		        }
				trace("onDisconnectClickListener onClick: Force call CallController.disconnect()");
				getActivity().getCallController().disconnect();
				buttonChangeWait(view, 100);
				
			} catch (Exception e) { 
				e.printStackTrace();
			} 
			trace("onDisconnectClickListener onClick <<");
		}
	};


	/**
	 * Toggles the microphone mute.
	 */
	protected View.OnClickListener onMicMuteClickListener
		= new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {

		trace("onMicMuteClickListener onClick >>");

			// Fetched before the try block so that the catch block can still use it to report the
			// number and media type.
			CallController callController = getActivity().getCallController();
			try {
				//dual tap chk
				if(view.isClickable() == false){
					trace("onMicMuteClickListener onClick << already clicked"); 
					return;
				}
				view.setClickable(false);
				boolean muteFlag;
				CallConstants.Result result;
				
				ImageButton button = (ImageButton) getActivity().findViewById(R.id.button_mic_mute);
				if(button==null)
				{
					Configurations.errorTrace(Tag,"Get ImageButton failed");
					return;
				} 
				trace("muteMic("+!button.isSelected()+")");
				// The requested state is the inverse of the button selection: an unselected button
				// leads to muteMic(true).
				muteFlag = !button.isSelected();
				result = callController.muteMic(muteFlag);
				if(result==CallConstants.Result.SUCCESSFUL)
				{ 
					// The selection mirrors isAudioMute, the controller's actual state after the
					// call, not the flag that was requested.
					button.setSelected(callController.isAudioMute());
				}
				trace("muteMic result = "+result);
				buttonChangeWait(view, 100);
			} catch (Exception e) 
			{
				e.printStackTrace();
				getActivity().startFinishingActivity(CallConstants.Result.PROGRAM_ERROR,
					callController.getRemoteTelephoneNumber(), callController.getCallMediaType());
			}
			trace("onMicMuteClickListener onClick <<");
		}
	};

	/**
	 * Toggles the audio route between the earpiece and the loudspeaker and re-enables the view at
	 * once instead of after a delay.
	 */
	protected final View.OnClickListener onChangeSpeakerClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			trace("onChangeSpeakerClickListener onClick >>");
			try {
				//dual tap chk
				if(arg0.isClickable() == false){
					trace("onChangeSpeakerClickListener onClick << already clicked"); 
					return;
				}
				arg0.setClickable(false);
				ImageButton button = (ImageButton) getActivity().findViewById(R.id.button_change_speaker);
				
				if(button==null)
				{
					Configurations.errorTrace(Tag,"Get ImageButton failed");
					trace("onChangeSpeakerClickListener onClick <<");
					return;
				}
				CallConstants.AudioOutputDevice device = getActivity().getCallController().getCurrentSpeakerDevice();
				trace("changeSpekaerListener_device : " + device);
				// OUT_SPEAKER and BLUETOOTH_SPEAKER both switch to the earpiece, and EAR_SPEAKER
				// switches to the loudspeaker; any other device aborts without calling setSpeaker.
				switch(device){
					case OUT_SPEAKER:
					case BLUETOOTH_SPEAKER:
						device = CallConstants.AudioOutputDevice.EAR_SPEAKER;
						break;
					case EAR_SPEAKER:
						device = CallConstants.AudioOutputDevice.OUT_SPEAKER;
						break;
					default:
						Configurations.errorTrace(Tag,"Invalid speaker device.");
						trace("onChangeSpeakerClickListener onClick <<");
						return;
				}
							
				CallConstants.Result result = getActivity().getCallController().setSpeaker(device);

				trace("changeSpekaerListener_device2 : " + getActivity().getCallController().getCurrentSpeakerDevice());

				if(result!=CallConstants.Result.SUCCESSFUL)
				{
					getActivity().showErrorToast(result);
				}
				else
				{
					// The button is selected only for the loudspeaker, so moving from Bluetooth to
					// the earpiece leaves it unselected.
					button.setSelected(device==CallConstants.AudioOutputDevice.OUT_SPEAKER);
				}
				arg0.setClickable(true);
			} catch (Exception e) {
				e.printStackTrace();
				getActivity().startFinishingActivity(CallConstants.Result.PROGRAM_ERROR,
					getActivity().getCallController().getRemoteTelephoneNumber(),
						getActivity().getCallController().getCallMediaType());
			} 
			
			trace("onChangeSpeakerClickListener onClick <<");
		}
	};

	/**
	 * Switches between the front and rear camera.
	 */
	protected final View.OnClickListener onChangeCameraClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			trace("onChangeCameraClickListener onClick >>");
			//dual tap chk
			if(arg0.isClickable() == false){
				trace("onChangeCameraClickListener onClick << already clicked"); 
				return;
			}
			arg0.setClickable(false);
			// Switching needs at least two cameras; with fewer, a toast is shown and nothing else
			// happens.
			if(Camera.getNumberOfCameras() < 2)
			{
				getActivity().showErrorToast(LivyTalkResult.VIDEO_DEVICE_NOT_FOUND);
				Configurations.errorTrace(Tag,"VIDEO_DEVICE_NOT_FOUND");
				trace("onChangeCameraClickListener onClick <<");
				return;
			}

			try {
				CallConstants.CameraDirection dir = getActivity().getCallController().getCameraDirection();

				// Use the opposite direction of the current camera
				CallConstants.CameraDirection pn = CallConstants.CameraDirection.FRONT_CAMERA;
				// The default branch covers any direction other than front or rear and returns
				// before the controller is asked to change camera.
				switch (dir) {
					case FRONT_CAMERA: pn = CallConstants.CameraDirection.REAR_CAMERA; break;
					case REAR_CAMERA:  pn = CallConstants.CameraDirection.FRONT_CAMERA; break;
					default:
						getActivity().showErrorToast(CallConstants.Result.INVALID_PARAM);
						Configurations.errorTrace(Tag,"Camera Direction is illegal value.");
						return; 
				}
				
				CallConstants.Result result = getActivity().getCallController().setVideoDeviceCameraByDirection(pn);

				if(result != CallConstants.Result.SUCCESSFUL) 
				{
					getActivity().showErrorToast(result);
				}
				buttonChangeWait(arg0 , 100);

			} catch (Exception e) 
			{
				e.printStackTrace();
				getActivity().startFinishingActivity(CallConstants.Result.PROGRAM_ERROR,
					getActivity().getCallController().getRemoteTelephoneNumber(),
					getActivity().getCallController().getCallMediaType());
			} 

			trace("onChangeCameraClickListener onClick <<");
		}
	};

	/**
	 * Toggles the video mute by switching the video input between camera and image file.
	 */
	protected final View.OnClickListener onVideoMuteClickListener 
	   = new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			
			trace("onVideoMuteClickListener onClick >>");

			if(arg0.isClickable() == false){
				trace("onVideoMuteClickListener onClick << already clicked");
				return;
			}
			arg0.setClickable(false);
			CallConstants.Result result = CallConstants.Result.PROGRAM_ERROR;
			try {
				ImageButton button = (ImageButton) getActivity().findViewById(R.id.button_video_mute);
				if(button==null)
				{
					Configurations.errorTrace(Tag,"Get ImageButton failed");
					trace("onVideoMuteClickListener onClick <<");
					return;
				}
				// Video mute needs at least one camera, because unmuting switches the input back
				// to CAMERA.
				if(Camera.getNumberOfCameras() <= 0)
				{
					getActivity().showErrorToast(LivyTalkResult.VIDEO_DEVICE_NOT_FOUND);
					Configurations.errorTrace(Tag,"VIDEO_DEVICE_NOT_FOUND");
					trace("onVideoMuteClickListener onClick <<");
					return;
				}
				CallConstants.VideoInputDevice videoinputdevice;
				// CAMERA switches to IMAGE_FILE, which mutes; any other current device switches to
				// CAMERA, which unmutes.
				if (getActivity().getCallController().getVideoDevice() == CallConstants.VideoInputDevice.CAMERA) {
					videoinputdevice = CallConstants.VideoInputDevice.IMAGE_FILE;
				} else {
					videoinputdevice = CallConstants.VideoInputDevice.CAMERA;
				}
				CallConstants.Result result1 = getActivity().getCallController().setVideoInputDevice(videoinputdevice);

				trace("onVideoMuteClickListener onClick CallController.setVideoInputDevice="+result1);

				if( result1 != CallConstants.Result.SUCCESSFUL) 
				{
					getActivity().showErrorToast(result1);
					Configurations.errorTrace(Tag,"getCallController setVideoInputDevice Error");
					// On failure the view is re-enabled at once, and mVideoMuted and the button
					// selection stay as they were.
					arg0.setClickable(true);
					trace("onVideoMuteClickListener onClick <<");
					return;
				}
				// The new mute state comes from inverting the button selection, not from reading
				// the controller's device, so the two stay aligned only through this listener.
				mVideoMuted = !button.isSelected();
				button.setSelected(mVideoMuted);
				buttonChangeWait(arg0 , 100);


			} catch (Exception e) {
				e.printStackTrace();

				getActivity().startFinishingActivity(CallConstants.Result.PROGRAM_ERROR,
					getActivity().getCallController().getRemoteTelephoneNumber(),
					getActivity().getCallController().getCallMediaType());
			} 
			trace("onVideoMuteClickListener onClick <<");
		}
	};

   protected final View.OnClickListener onShowDialClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			trace("onShowDialClickListener onClick >>");
			try {
				//dual tap chk
				if(arg0.isClickable() == false){
					trace("onShowDialClickListener onClick << already clicked"); 
					return;
				}
				arg0.setClickable(false);
				
				// The pad is shown or removed according to the button's previous selection:
				// unselected opens the pad, selected removes it.
				ImageButton button = (ImageButton) getActivity().findViewById(R.id.button_show_dial);
				boolean isPushed = button.isSelected();
				button.setSelected(!isPushed);
				if(!isPushed)
				{
					showDtmfPad();
				}
				else
				{
					deleteDtmfPad();
				}
				buttonChangeWait(arg0, 100);
		
			} catch (Exception e) {
				e.printStackTrace();
				switchScreenLocked(false);
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onShowDialClickListener onClick <<");
		}
	};
		   
				
	/**
	 * Starts or stops holding the call.
	 */
	protected final View.OnClickListener onHoldClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			
				trace("onHoldClickListener onClick >>");
			try {
				//dual tap chk
				if(arg0.isClickable() == false){
					trace("onHoldClickListener onClick << already clicked"); 
					return;
				}
				trace("onHoldClickListener ongsm onClick disable click");
				arg0.setClickable(false);
				
				// The hold button's selection is the local hold state: unselected starts a hold
				// and selected stops it.
				CallController callController = mActivity.getCallController();

				ImageButton buttonShowDial = (ImageButton)getActivity().findViewById(R.id.button_show_dial);
				ImageButton buttonChangeMedia = (ImageButton)getActivity().findViewById(R.id.button_change_media);
				ImageButton transferButton = (ImageButton) getActivity().findViewById(R.id.button_show_transfer);
				
				trace("onHoldClickListener ongsm holdButton.isSelected()="+arg0.isSelected());
				if(!arg0.isSelected())
				{
					// While the call is flagged as arriving in a GSM call, the activity records
					// that the user held the call.
					if (mActivity.mIsGsmIncomingCall)
					{
						Configurations.errorTrace(Tag,"onHoldClickListener mDoesUserHoldInGsmCall true");
						mActivity.mDoesUserHoldInGsmCall = true;
					}
					trace("onHoldClickListener start hold");
					CallConstants.Result result = callController.startHold();
					if(result != CallConstants.Result.SUCCESSFUL)
					{
						Configurations.errorTrace(Tag,"startHold Error, Result=="+result);
					}

					// The button is marked held and the dial, change-media and transfer buttons
					// are disabled even when startHold reports an error; that error is only
					// logged.
					transferButton.setEnabled(false);
					arg0.setSelected(true);
					buttonShowDial.setEnabled(false);
					buttonChangeMedia.setEnabled(false);
				}
				else
				{
					// Unhold is skipped completely while mIsGsmIncomingInCall is set, so neither
					// stopHold nor the button changes run.
					if(!mActivity.mIsGsmIncomingInCall){
						if (mActivity.mIsGsmIncomingCall)
						{
							Configurations.errorTrace(Tag,"onHoldClickListener mDoesUserUnholdInGsmCall true");
							mActivity.mDoesUserUnholdInGsmCall = true;
						}
						trace("onHoldClickListener stop hold");
						CallConstants.Result result = callController.stopHold();
						if(result != CallConstants.Result.SUCCESSFUL) 
						{
							Configurations.errorTrace(Tag,"stopHold Error, Result=="+result);
						}
					
						transferButton.setEnabled(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				switchScreenLocked(false);
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onHoldClickListener onClick <<");
		}
	};
	protected final View.OnClickListener onChangeMediaClickListener 
	= new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			trace("onChangeMediaClickListener onClick >>");
	
			try {
				if(arg0.isClickable() == false){
					trace("onChangeMediaClickListener onClick << already clicked");
					return;
				}
				arg0.setClickable(false);
				
				 // The media direction string maps to a code: SENDRECV gives 0, SENDONLY 1,
				 // RECVONLY 2, and anything else keeps -1. A null string makes the switch throw,
				 // which ends in the catch block.
				 int directionCode=-1;
			        switch (mActivity.getCallController().getCurrentMediaDirection()){
			        case "SENDRECV":
			        	directionCode = 0;
			        	break;
			        case "SENDONLY":
			        	directionCode = 1;
			        	break;
			        case "RECVONLY":
			        	directionCode = 2;
			        	break;
			        }
			        
			        
				CallConstants.MediaType mediaType = mActivity.getCurrentMediaType();

				// The video request flag is raised only when the call is not already video, that
				// is when this tap asks to add video.
				if(mediaType == CallConstants.MediaType.VIDEO_AUDIO){
					getActivity().setVideoRequestFlag(false);
				}else{
					getActivity().setVideoRequestFlag(true);
				}
				
				// 1: audio only, 3: audio and video
				int setupType = mediaType == CallConstants.MediaType.VIDEO_AUDIO ?
						1 : 3;
				// Example: a VIDEO_AUDIO call gives setupType 1 and asks to drop video, while an
				// AUDIO call gives 3 and asks to add it.
				Log.d(Tag, "setupType=="+setupType+", Audio==1, AUDIO_VIDEO==3");

				CallConstants.Result result = mActivity.getCallController().changeMedia(setupType, directionCode);

				if(result != CallConstants.Result.SUCCESSFUL)
				{
					trace("changeMedia Error, Result=="+result);
				}
				// Transfer, hold and change-media are disabled after the request, whether or not
				// it succeeded, and the tapped view is not made clickable again here.
				ImageButton transferButton = (ImageButton) getActivity().findViewById(R.id.button_show_transfer);
				transferButton.setEnabled(false);
				ImageButton buttonHold = (ImageButton)getActivity().findViewById(R.id.button_hold);
				buttonHold.setEnabled(false);
				ImageButton buttonChangeMedia = (ImageButton)getActivity().findViewById(R.id.button_change_media);
				buttonChangeMedia.setEnabled(false);

			} catch (Exception e) {
				e.printStackTrace();
				switchScreenLocked(false);
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onChangeMediaClickListener onClick <<");
		}
	};

	/**
	 * Starts a transfer: holds the call first if needed, otherwise shows the transfer dial.
	 */
	protected final View.OnClickListener onTransferClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			trace("onTransferClickListener onClick >>");
			try {
				//dual tap chk
				if(arg0.isClickable() == false){
					trace("onTransferClickListener onClick << already clicked");
					return;
				}
				arg0.setClickable(false);
				// The transfer flag is set first, so onBaseClickListener ignores background taps
				// for the rest of the transfer.
				mActivity.setTransferProcess(true);
				// When the call is not yet on hold, the hold button's listener runs through
				// performClick and the dial is not opened in this tap; the dial opens only when
				// the call is already ONHOLD.
				if(mActivity.getCallController().getCallState() != CallConstants.CallState.ONHOLD)
				{
					trace("onTransferClickListener: button_hold.performClick()");
					ImageButton button = (ImageButton)getActivity().findViewById(R.id.button_hold);
					button.performClick();
				}
				else
				{
					trace("onTransferClickListener: showTransferDial");
					showTransferDial();
				}
				buttonChangeWait(arg0, 100);

			} catch (Exception e) {
				e.printStackTrace();
				switchScreenLocked(false);
				
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onTransferClickListener onClick <<");
		}
	};


	/**
	 * Click on the screen background: closes the DTMF pad unless a transfer is in progress.
	 */
	protected final View.OnClickListener onBaseClickListener 
		= new View.OnClickListener()
	{
		@Override
		public void onClick(View arg0) {
			trace("onBaseClickListener onClick >>");
			// Background taps are ignored during a transfer, so the DTMF pad and onScreenClick are
			// left alone.
			if(getActivity().isTransferProcess() == true){
				Configurations.errorTrace(Tag,"onBaseClickListener: Skip base click in Transfer screen");
				trace("onBaseClickListener onClick <<");
				return;
			}
			try {
				hideDtmfPad();

				// Hook for subclasses; it does nothing in this class.
				onScreenClick();
			} catch (Exception e) {
				e.printStackTrace();
				switchScreenLocked(false);
				
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onBaseClickListener onClick <<");
		}
	};
	
	
	/**
	 * Touch on the screen background: consumes the event if it closed the DTMF pad.
	 */
	protected final View.OnTouchListener onBaseTouchListener 
		= new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			trace("onBaseTouchListener onTouch >>");
			boolean ret=false;
			try{
				// The touch is consumed only when it closed an open pad; otherwise false lets
				// normal click handling go on to onBaseClickListener.
				if(hideDtmfPad()){
					return true;
				}
			}catch (Exception e) {
				e.printStackTrace();
				switchScreenLocked(false);
				
				Screen.this.startFinishingActivity(CallConstants.Result.PROGRAM_ERROR);
			} 
			trace("onBaseTouchListener onTouch <<");
			return ret;
		}
	};

	/**
	 * Makes the given view clickable again after the given delay.
	 */
	protected void buttonChangeWait(View view, long dTime)
	{
		// A Handler made without arguments is bound to the calling thread's Looper, so this must
		// be called from a thread that has one, such as the UI thread where the listeners run.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable()
		{
			View targetView;

			// Passes the view into the anonymous Runnable, because the method parameter is not
			// final and cannot be captured directly.
			public Runnable setParam(View view)
			{
				this.targetView = view;
				return this;
			}

			@Override
			public void run()
			{
				this.targetView.setClickable(true);
				// Removes any other pending posts of this same runnable from the handler once it
				// has run.
				handler.removeCallbacks(this);
			}
		}.setParam(view), dTime);
	}

	protected boolean showTransferDial()
	{
		trace("showTransferDial >>");
		ImageButton button = (ImageButton) getActivity().findViewById(R.id.button_show_transfer);
		if(button==null)
		{
			trace("showTransferDial <<");
			return false;
		}
		// The dial is built for the call's current media type. The wake lock is then released and
		// both the activity's transfer mode and the static shown flag are set.
		mTransferDial = new TransferDial(getActivity(), getActivity().getCallController().getCallMediaType());
		button.setSelected(true);
		mActivity.getMainActivity().deactiveWakeLock();
		mActivity.setTransferMode(true);
		CallActivity.isTransferScreenShown = true;
		trace("showTransferDial <<");
		return true;
	}

	public void tranferWithNumber(String number)
	{
		mTransferDial.execTransfer(number);
	}

	public void tranferQuit()
	{
		mTransferDial.tranferQuit();
	}

	/**
	 * Unlike the other transfer calls this one checks for null, so it is harmless before the dial
	 * exists or after onLeave.
	 */
	public void tranferOnConfigurationChanged(int orientation)
	{
		if(mTransferDial!=null)
		{
			mTransferDial.tranferOnConfigurationChanged(orientation);
		}
	}

	protected boolean showDtmfPad()
	{
		trace("showDtmfPad >>");
		ImageButton button = (ImageButton) getActivity().findViewById(R.id.button_show_dial);
		if(button==null)
		{
			trace("showDtmfPad <<");
			return false;
		}
		// Each call builds a new Dtmfpad and stores it in mDtmfpad, replacing any earlier
		// reference.
		mDtmfpad = new Dtmfpad(getActivity());
		button.setSelected(true);
		trace("showDtmfPad <<");
		return true;
	}

	/**
	 * The pad is shown first and then filled with dtmfstr; if the dial button is missing, false is
	 * returned and the string is not applied.
	 */
	public boolean showDtmfPad(String dtmfstr)
	{
		trace("showDtmfPad >>dtmfstr="+dtmfstr);
		if(!showDtmfPad())
		{
			trace("showDtmfPad <<");
			return false;
		}
		mDtmfpad.setDtmfString(dtmfstr);
		trace("showDtmfPad <<");
		return true;
	}

	protected boolean deleteDtmfPad()
	{
		trace("deleteDtmfPad >>");
		ImageButton button = (ImageButton) getActivity().findViewById(R.id.button_show_dial);
		if(button==null)
		{
			trace("deleteDtmfPad <<");
			return false;
		}
		// This needs mDtmfpad to be non-null; hideDtmfPad checks that, while
		// onShowDialClickListener relies on the button selection matching the pad state.
		mDtmfpad.removeAllViews();
		mDtmfpad = null;
		button.setSelected(false);
		trace("deleteDtmfPad <<");
		return true;
	}

	/**
	 * Closes the DTMF pad if it is shown and restores the wake lock outside the video call screen.
	 * @return true if the pad was shown
	 */
	protected boolean hideDtmfPad()
	{
		trace("hideDtmfPad >>");
		if(mDtmfpad==null)
		{
			trace("hideDtmfPad << false");
			return false;
		}
		deleteDtmfPad();
		// getClass compares the exact class, so the wake lock comes back for every screen except a
		// plain VideoCallScreen, including when no current screen is set.
		if(mActivity.mCurrentScreen==null || mActivity.mCurrentScreen.getClass()!=VideoCallScreen.class)
		{
			mActivity.getMainActivity().activeWakeLock();
		}
		trace("hideDtmfPad << true");
		return true;
	}
	
	public void onScreenClick()
	{
	}

	@Override
	public void onPromixySensorChanged(boolean isSensed) {
		switchScreenLocked(isSensed);
	}

	@Override
	public void onChangeCallControllerState(ControllerState state,Result result) {
	}
	
	@Override
	public void onLeave() {
		trace("onLeave() >>");
		// Dropping the reference makes later tranferWithNumber or tranferQuit calls dereference
		// null until showTransferDial runs again.
		mTransferDial=null;
		trace("onLeave() <<");
	}
	

	@Override
	public void on3gCall() {
		trace("on3gCall() >>");
	}
	


	
	@Override
	public void onChangeCallState(CallState state,Result result) {
		trace("onChangeCallState >>");
	
		ImageButton holdButton
			= (ImageButton)mActivity.findViewById(R.id.button_hold);
		// When the remote side holds the call while the local hold button is not selected, the
		// status shows a hold-waiting text and the hold button is disabled.
		if(state == CallState.ONHELD && holdButton.isSelected() == false)
		{
			TextView statusTextView = (TextView)getActivity().findViewById(R.id.text_status);
			statusTextView.setText(R.string.conversation_hold_waiting);
			holdButton.setEnabled(false);

		}
		trace("onChangeCallState <<");
	}

	@Override
	public void onError(Result result) {
		trace("onError >>");
		switch (result){
		// For fatal init errors the activity is unregistered before cleanup and onDestroy and
		// registered again before onCreate, so it is the listener on the rebuilt controller before
		// the activity finishes.
		case FATAL_ERROR_CALL_CONTROLLER_INIT:
		case FATAL_ERROR_SUPREE_SERVICE_INIT:
			// Recreate the call controller, then close the activity
			CallController callController = mActivity.getCallController();
			callController.removeCallListener(mActivity);
			callController.cleanup(null);
			callController.onDestroy();
			callController.addCallListener(mActivity);
			callController.onCreate();
			
			mActivity.showErrorToast(result);
			mActivity.finish();
			break;
		// Wi-Fi loss only shows a toast and the call screen stays open.
		case WIFI_DISCONNECTED:
			mActivity.showErrorToast(result);
			break;
			
		// Codec errors and SUCCESSFUL are ignored here.
		case SFAE_CODEC_ERROR:
		case SFVE_CODEC_ERROR:
		case SUCCESSFUL:
			break;
		case SFLC_UNSUPPORTED:
			// An unsupported result ends the call screen with that result passed on to the
			// finishing activity.
			startFinishingActivity(result);
			break;
		default:
			// Any other result is only traced, using the controller's text for it.
			trace(getActivity().getCallController().getErrorString(result));
			break;
		}
		
		
		trace("onError <<");
	}

	@Override
	public void onCompleteAuthentication(LicenseState licenseState,
			Result result) {
	}

	/**
	 * No-op default; subclasses that need audio playback completion override it.
	 */
	@Override
	public void onCompletePlayAudioFile(Result result) {
	}

	@Override
	public void onCompleteRecordingAudio(Result result) {
		// Only traces entry and exit; a finished recording needs no screen change here.
		trace("onCompleteRecordingAudio >>");
		trace("onCompleteRecordingAudio << do nothing");
	}

	@Override
	public void onChangePreview(SurfaceView view,
			VideoInputDevice videoInputDevice) {
		// Only traces; preview surface changes are left to subclasses such as the video screen.
		trace("onChangePreview >>");
		trace("onChangePreview << do nothing");
	}

}
