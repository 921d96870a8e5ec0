/*
 * Drives the dial keypad screen. Twelve key buttons append characters to the number box and play
 * DTMF feedback tones, backspace removes one character or all of them, and the audio and video
 * buttons start a call through the activity. Views are looked up from the activity on demand. A
 * call controller, when present, supplies the digit limit and the state that decides each call
 * button's background. One ToneGenerator is created in the constructor and in onResume and
 * released in onPause, and onConfigurationChanged rewires listeners and restores the typed number
 * and the paste button visibility. A paste button, toggled by tapping the number box, appends
 * clipboard text, and typing one exact key sequence reveals two URL boxes that reconfigure the
 * controller.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import jp.co.brarara.callcontroller.CallConstants;
import jp.co.brarara.callcontroller.CallController;
import jp.co.brarara.callcontroller.Configurations;

public class DialPane extends Pane {
	
	private static final String Tag = DialPane.class.getSimpleName();
    private static final int IconId = R.drawable.mim_dial;
    private static final int LayoutId = R.layout.dial_pane;
    
    /** The length of DTMF tones in milliseconds */
    private static final int DtmfToneLength = 200;
    
    /** Volume threshold at or above which DtmfLimitedMaxVolume is used instead. */
    private static final int DtmfMaxVolume = 100;
    
    /**
     * The DTMF tone volume used when the calculated volume reaches DtmfMaxVolume.
     */
    private static final int DtmfLimitedMaxVolume = 90;
    
    /** The ToneGenerator used for DTMF tones */
    private ToneGenerator mToneGenerator;
    
    /**
     * Resolved by a field initializer, which runs after the superclass constructor returns and
     * before the constructor body, so getActivity() must already work at that point;
     * onConfigurationChanged looks the button up again.
     */
    private Button pasteButton = (Button) getActivity().findViewById(R.id.button_paste);
    
    /**
     * Routes to Configurations.trace with this class's tag; most methods log their entry and exit
     * markers through it.
     */
    private void trace(String trace){
    	Configurations.trace(Tag, trace);    	
    }
    
    /**
     * Shared by the video and audio buttons; the MediaType stored as each button's tag by the
     * three-argument setClickListener decides which kind of call is placed.
     */
    private View.OnClickListener onCallClickListener = 
    		new View.OnClickListener() {
    	@Override
        public void onClick(View view) {
    		trace("onCallClickListener onClick >>");
    		try{
    			CallController callController = getCallController();
    			// A call is started only when there is no controller or the controller is IDLE; in
    			// any other state the tap does nothing.
    			if(callController == null ||
    					callController.getCallControllerState()
    						== CallConstants.ControllerState.IDLE ){
    	    		CallConstants.MediaType mediaType = (CallConstants.MediaType)view.getTag();
    	    		EditText textView = getEditText();
    	    		if(textView == null){ throw new NullPointerException("mTextView is null.");}
    	    		
    	    		// A video request while the controller reports video unavailable shows an
    	    		// error toast and keeps the typed number in the box.
    	    		if (CallConstants.MediaType.VIDEO_AUDIO.equals(mediaType) &&
					!getCallController().isVideoAvailable()){
						getActivity().showErrorToast(CallConstants.Result.VIDEO_UNAVAILABLE);
    	    		}else{
    	    			String phoneNumber = textView.getText().toString();
    	    			// The box is cleared only after checkNumber accepts the number, so a
    	    			// rejected number stays for editing; connect receives the text exactly as
    	    			// typed.
    	    			if (getActivity().checkNumber(phoneNumber)){
    		    			textView.setText("");
    		    			getActivity().connect(phoneNumber, mediaType);
    	    			}
    	    		}
    	    	}
    		}catch(NullPointerException e){
    			e.printStackTrace();
    		}catch(RuntimeException e){
    			e.printStackTrace();
    		}
    		
        }
    };
    
    private View.OnClickListener onDeleteClickListener = 
    		new View.OnClickListener() {
    	@Override
        public void onClick(View view) {
    		trace("onDeleteClickListener onClick >>");
    		try{
    			EditText textView = getEditText();
    			if(textView == null){ throw new NullPointerException("mTextView is null.");}
    			
    			// Drops the last character, so "0312" becomes "031", and puts the cursor at the
    			// end; an empty box is simply set to empty again.
    			String text = textView.getText().toString();
    			if(!text.isEmpty() && text.length() > 0){
    				text = text.substring(0, text.length() - 1);
    				textView.setText(text);
    				textView.setSelection(text.length(), text.length());
    			} else {
    				textView.setText("");
    			}
    		}catch(NullPointerException e){
    			e.printStackTrace();
    		}catch(RuntimeException e){
    			e.printStackTrace();
    		}
    	}
    };
    
    /**
     * A long press on backspace clears the whole number at once.
     */
    private View.OnLongClickListener onDeleteAllClickListener = 
    		new View.OnLongClickListener() {
    	@Override
        public boolean onLongClick(View view) {
    		trace("onDeleteAllClickListener onClick >>");
    		try{
    			EditText textView = getEditText();
    			if(textView == null){ throw new NullPointerException("mTextView is null.");}
    			
    			textView.setText("");
    		}catch(NullPointerException e){
    			e.printStackTrace();
    		}catch(RuntimeException e){
    			e.printStackTrace();
    		}
    		// Returning false reports the long click to the view as not consumed.
    		return false;
    	}
    };
    
    
    /**
     * One listener serves all twelve keys. The view id picks both the DTMF tone and the character
     * to append, and ids not listed in the switch are ignored.
     */
    private View.OnClickListener onDialClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
        	trace("onDialClickListener onClick >>");
        	try{
	        	switch(view.getId()){
	        	case R.id.button_one:
	        		clickButton(ToneGenerator.TONE_DTMF_1, "1");
	        		break;
	        	case R.id.button_two:
	        		clickButton(ToneGenerator.TONE_DTMF_2, "2");
	        		break;
	        	case R.id.button_three:
	        		clickButton(ToneGenerator.TONE_DTMF_3, "3");
	        		break;
	        	case R.id.button_four:
	        		clickButton(ToneGenerator.TONE_DTMF_4, "4");
	        		break;
	        	case R.id.button_five:
	        		clickButton(ToneGenerator.TONE_DTMF_5, "5");
	        		break;
	        	case R.id.button_six:
	        		clickButton(ToneGenerator.TONE_DTMF_6, "6");
	        		break;
	        	case R.id.button_seven:
	        		clickButton(ToneGenerator.TONE_DTMF_7, "7");
	        		break;
	        	case R.id.button_eight:
	        		clickButton(ToneGenerator.TONE_DTMF_8, "8");
	        		break;
	        	case R.id.button_nine:
	        		clickButton(ToneGenerator.TONE_DTMF_9, "9");
	        		break;
	        	case R.id.button_star:
	        		clickButton(ToneGenerator.TONE_DTMF_S, "*");
	        		break;
	        	case R.id.button_zero:
	        		clickButton(ToneGenerator.TONE_DTMF_0, "0");
	        		break;
	        	case R.id.button_sharp:
	        		clickButton(ToneGenerator.TONE_DTMF_P, "#");
	        		break;
	        	}
        	}catch(NullPointerException e){
    			e.printStackTrace();
    		}catch(RuntimeException e){
    			e.printStackTrace();
    		}
        }
    	
    	
    	// Appends one key unless the box already holds the maximum number of digits. The limit
    	// comes from the controller, or is Integer.MAX_VALUE when there is none: with a limit of
    	// 11 and eleven characters typed, the press is only traced.
    	private void clickButton(int dtmfTone, CharSequence dialKey){
	    	trace("clickButton >> ( " + dialKey + " )");
	    	
	    	CallController callController = getCallController();
	    	final int DIAL_NUMBER_MAX_LENGTH = (callController != null)
	                ? callController.getMaxTelephoneNumberDigits() : Integer.MAX_VALUE;
	    	
	    	EditText textView = getEditText();
	    	if(textView == null){ throw new NullPointerException("mTextView is null.");}
	    	// Checked before the length test, so while the generator is released after onPause
	    	// every key press throws here, and the caller's catch drops it without appending
	    	// anything.
	    	if(mToneGenerator == null) { throw new NullPointerException("mToneGenerator is null."); }
	        if(textView.getText().length() >= DIAL_NUMBER_MAX_LENGTH){
	        	trace("Can't input over DIAL_NUMBER_MAX_LENGTH");
	        } else {
	
	            AudioManager audioManager =
	                    (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
	            // The tone plays only in normal ringer mode; in silent or vibrate mode the digit
	            // is still appended, just without sound.
	            boolean ringerModeNormalFlag = (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL);
	
	            if (ringerModeNormalFlag == true) {
	                mToneGenerator.startTone(dtmfTone, DtmfToneLength);
	            }
	            
	            textView.append(dialKey);
	            String number = textView.getText().toString();
	            // Moves the cursor behind the appended key so the next digit also lands at the
	            // end.
	            textView.setSelection(number.length(), number.length());
	        }
    	}
    };
    
    /**
     * Each tap on the number box toggles the paste button between VISIBLE and INVISIBLE; INVISIBLE
     * keeps the button's layout space.
     */
    private View.OnClickListener onTextClickListener = 
    		new View.OnClickListener() {
    	@Override
        public void onClick(View view) {
    		if (pasteButton.getVisibility()==View.VISIBLE) pasteButton.setVisibility(View.INVISIBLE);
    		else pasteButton.setVisibility(View.VISIBLE);
    	}
    };
    
    /**
     * Shows the paste button on every focus change of the number box, whether focus was gained or
     * lost, because hasFocus is not checked.
     */
    private View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			pasteButton.setVisibility(View.VISIBLE);			
		}
	};
    
    /**
     * Appends the clipboard text at the end of the number box rather than at the cursor, then
     * trims the result to the controller's digit limit.
     */
    private View.OnClickListener onPasteClickListener =
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						String data = getActivity().getClipboardData();
						EditText  textView = getEditText();
						textView.getText().append(data);						
						// Trim pasted input to the maximum number of digits
						int DIAL_NUMBER_MAX_LENGTH =
				                getCallController().getMaxTelephoneNumberDigits();
						// Example: with a limit of 15, ten characters typed and eight pasted make
						// 18, so characters 15 to 17 are deleted and the first 15 remain.
						if(textView.getText().length() > DIAL_NUMBER_MAX_LENGTH){
							textView.getText().delete(DIAL_NUMBER_MAX_LENGTH, textView.getText().length());
						}
						
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			};
			
	/**
	 * Treats the two debug boxes as auth and push URLs and passes each one to the controller only
	 * when it is non-empty, so an empty box leaves that setting unchanged.
	 */
	private View.OnClickListener onDebugClickListener =
	    	new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						EditText debugBox1, debugBox2;
						debugBox1 = (EditText) getActivity().findViewById(R.id.debugBox1);
						debugBox2 = (EditText) getActivity().findViewById(R.id.debugBox2);
						String authUrl = debugBox1.getText().toString();
						String serviceUrl = debugBox2.getText().toString();
			        	if (!authUrl.isEmpty()) getActivity().getCallController().setAuthURL(authUrl);
			        	if (!serviceUrl.isEmpty()) getActivity().getCallController().setPushURL(serviceUrl);
					}catch (Exception e){
						e.printStackTrace();
					}
				}
			};
			
			/**
			 * Assigned at the end of the constructor, so it stays null if any earlier setup step
			 * threw.
			 */
			Category category;
    
	
    /**
     * Sets up the pane in a fixed order: tone generator, key and call buttons, paste button, text
     * watcher, then the initial text. All steps share one try block, so an exception in any step
     * skips the rest, leaving later listeners unset and category null. The superclass receives
     * null as its last argument.
     */
    public DialPane(Category category, Bundle savedInstanceState) {
    	super(category, IconId, LayoutId, null);
		trace("Constructor >>");
		try{
	    	createToneGenerator();
	    	
	    	createDialButton();
	    	
	    	Button buttonPaste = (Button) getActivity().findViewById(R.id.button_paste);
	        buttonPaste.setOnClickListener(onPasteClickListener);
	        buttonPaste.setText(R.string.contacts_info_paste);
	    	
	        EditText textView = getEditText();
			// Registered before the text is set, so the setText calls below also pass through this
			// watcher.
			textView.addTextChangedListener(new TextWatcher() {
	        	@Override
	        	public void beforeTextChanged(CharSequence s, int start,
	      		    int count, int after) {
	        	}	
	        	@Override
	        	public void onTextChanged(CharSequence s, int start,
	        	       		    			int before, int count) {
	        	}
	        		
	        	@Override
	        	public void afterTextChanged(Editable editable) {
	        		String disaplayString = editable.toString();
	        		// Hidden code that reveals the debug URL inputs
	        		if("*#*#*#*#*#".equals(disaplayString)) {
	        			// Only an exact match of the whole box content triggers this. The debug
	        			// button and both boxes are made visible and wired again each time the
	        			// content matches.
	        			EditText debugBox1, debugBox2;
	                    debugBox1 = (EditText) getActivity().findViewById(R.id.debugBox1);
	                    debugBox2 = (EditText) getActivity().findViewById(R.id.debugBox2);
	                                    
	            		Button debugButton = (Button) getActivity().findViewById(R.id.button_debug);
	            		debugBox1.setVisibility(View.VISIBLE);
	            		debugBox2.setVisibility(View.VISIBLE);
	            		debugButton.setVisibility(View.VISIBLE);
	            		                   
	            		debugButton.setOnClickListener(onDebugClickListener);
	                    debugBox1.setOnFocusChangeListener(getActivity().focusChangeListener);
	                    debugBox2.setOnFocusChangeListener(getActivity().focusChangeListener);
	    	    	}
	        	}
		    });
			// Starts empty, then takes a number from the saved state under the same key name that
			// ExternalNumberActivity uses for its intent extra.
			textView.setText("");
			
			if(savedInstanceState != null) { 
	    		String phoneNumber = savedInstanceState.getString("EXTERNAL_APP_PHONE_NUMBER");
	    		if (phoneNumber != null) textView.setText(phoneNumber);
			}
			
			textView.setOnClickListener(onTextClickListener);
			textView.setOnFocusChangeListener(onFocusChangeListener);
			this.category=category;
				
        }catch(NullPointerException e){
			e.printStackTrace();
		}catch(RuntimeException e){
			e.printStackTrace();
		}
		
		trace("Constructor <<");
    }
    
    /**
     * Attaches the twelve key listeners, both call buttons with their media type tags and both
     * backspace gestures, then sets the call buttons' look from the controller state. Also called
     * from onConfigurationChanged to rewire the buttons after they are looked up again.
     */
    private void createDialButton(){
        trace("createDialButton >>");

        setClickListener(R.id.button_one, onDialClickListener);
        setClickListener(R.id.button_two, onDialClickListener);
        setClickListener(R.id.button_three, onDialClickListener);
        setClickListener(R.id.button_four, onDialClickListener);
        setClickListener(R.id.button_five, onDialClickListener);
        setClickListener(R.id.button_six, onDialClickListener);
        setClickListener(R.id.button_seven, onDialClickListener);
        setClickListener(R.id.button_eight, onDialClickListener);
        setClickListener(R.id.button_nine, onDialClickListener);
        setClickListener(R.id.button_zero, onDialClickListener);
        setClickListener(R.id.button_star, onDialClickListener);
        setClickListener(R.id.button_sharp, onDialClickListener);

        setClickListener(R.id.button_video, onCallClickListener, CallConstants.MediaType.VIDEO_AUDIO);
        setClickListener(R.id.button_audio, onCallClickListener, CallConstants.MediaType.AUDIO);
        
        setClickListener(R.id.button_backspace, onDeleteClickListener);
        setLongClickListener(R.id.button_backspace, onDeleteAllClickListener);
        
        
        //Disable call operation when call is ongoing.
        CallController callController = getCallController();
        
        // With no controller, the buttons keep whatever background the layout gives them. Audio is
        // enabled only when the controller is IDLE and has network; video also needs the activity
        // to allow video calls and the controller to report video available.
        if(callController != null){
	        if(callController.getCallControllerState()
	        		== CallConstants.ControllerState.IDLE &&
	           callController.isNetworkAvailable()){
	        	
	        	updateBackgroundAudioConnectButtons(true);
	        	
	        	if (getActivity().isVideoCallAvailable()) {
                    updateBackgroundVideoConnectButtons(callController.isVideoAvailable());
                } else { // Video calls are not available
                    updateBackgroundVideoConnectButtons(false);
                }
	        } else {
	        	updateBackgroundAudioConnectButtons(false);
	        	updateBackgroundVideoConnectButtons(false);
	        } 
	        
	        // Runs after the branch above, so a closed menu turns the video button off even when
	        // every other condition allowed it.
	        if (!getActivity().isMenuOpen()){//menu is close
	        	updateBackgroundVideoConnectButtons(false);
	        }
        }
        
        trace("createDialButton <<");
    }
    
    /**
     * Each lookup casts to ImageButton, so every id passed here must name an ImageButton in the
     * activity's current layout; a missing view ends in a NullPointerException.
     */
    private void setClickListener(int id, View.OnClickListener listener){
    	ImageButton imageButton = (ImageButton)getActivity().findViewById(id);
    	imageButton.setOnClickListener(listener);
    }
    
    private void setLongClickListener(int id, View.OnLongClickListener listener){
    	ImageButton imageButton = (ImageButton)getActivity().findViewById(id);
    	imageButton.setOnLongClickListener(listener);
    }
    
    private void setClickListener(int id, View.OnClickListener listener,
    								CallConstants.MediaType type){
    	trace("setClickListener >>");
    	ImageButton imageButton = (ImageButton)getActivity().findViewById(id);
    	// The tag holds the MediaType that onCallClickListener reads back.
    	imageButton.setTag(type);
    	imageButton.setOnClickListener(listener);
    }
    
    /**
     * Only swaps the background. The audio button stays clickable either way, and
     * onCallClickListener's state check is what keeps calls from starting.
     */
    private void updateBackgroundAudioConnectButtons(boolean enabled){
    	trace("updateBackgroundAudioConnectButtons() >>enabled=" + enabled);
    	ImageButton audioButton = (ImageButton)getActivity().findViewById(R.id.button_audio);
    	if(enabled){
    		audioButton.setBackgroundResource(R.drawable.bgm_call_selector);
    	}else{
    		audioButton.setBackgroundResource(R.drawable.bg_disable);
    	}
    	trace("updateBackgroundAudioConnectButtons() <<");
    }
    
    /**
     * Unlike the audio button, the video button is also enabled or disabled, so a disabled one
     * ignores taps.
     */
    private void updateBackgroundVideoConnectButtons(boolean enabled){
        trace("updateBackgroundVideoConnectButtons() >>");
        ImageButton videoButton = (ImageButton)getActivity().findViewById(R.id.button_video);
        if(enabled){
        	videoButton.setBackgroundResource(R.drawable.bgm_call_selector);
        	videoButton.setEnabled(true);
        }else{
        	videoButton.setBackgroundResource(R.drawable.bg_disable);
        	videoButton.setEnabled(false);
        }
        trace("updateBackgroundVideoConnectButtons() <<");
    }

	/**
	 * Paired with onPause, which releases the generator; createToneGenerator does nothing if one
	 * already exists.
	 */
	@Override
	public void onResume() {
		trace("onResume >>");
		try{
			createToneGenerator();
		} catch(RuntimeException e){
			e.printStackTrace();
		}
		trace("onResume <<");
	}
	@Override
	public void onPause() {
		trace("onPause >>");
		try{
			releaseToneGenerator();
		} catch(RuntimeException e){
			e.printStackTrace();
		}
		trace("onPause <<");
	}
	
	/**
	 * Saves the typed number and the paste button visibility before
	 * super.onConfigurationChanged(), then looks the views up again, rewires their listeners and
	 * restores both values.
	 */
	@Override
	public void onConfigurationChanged() {
		trace("onConfigurationChanged >>");
	    String number="";
	    EditText text = getEditText();
	    if (text !=null) number = text.getText().toString();
	    
		int state =pasteButton.getVisibility();
	    super.onConfigurationChanged();
	    	
		createDialButton();
	    pasteButton = (Button) getActivity().findViewById(R.id.button_paste);	
		pasteButton.setOnClickListener(onPasteClickListener);
		pasteButton.setText(R.string.contacts_info_paste);
		pasteButton.setVisibility(state);
		text = getEditText();
		if (text != null) {
			text.setText(number);
			text.setOnClickListener(onTextClickListener);
			text.setOnFocusChangeListener(onFocusChangeListener);
		}

    }
	
	@Override
	public void onChangeCallControllerState(CallConstants.ControllerState callControllerState,
			CallConstants.Result result)
	{
		trace("onChangeCallControllerState >>state=" + callControllerState + " reason=" + result);
		// Call buttons are enabled only when the controller returns to IDLE and the activity has a
		// non-empty SIP number; any other case turns both off. Here video follows
		// isVideoCallAvailable alone, without the controller's isVideoAvailable check used in
		// createDialButton.
		if (callControllerState == CallConstants.ControllerState.IDLE && !getActivity().getSipNumber().isEmpty()){

			updateBackgroundAudioConnectButtons(true);
			updateBackgroundVideoConnectButtons(getActivity().isVideoCallAvailable());
		} else {
			updateBackgroundAudioConnectButtons(false);
			updateBackgroundVideoConnectButtons(false);
    	}
		trace("onChangeCallControllerState <<");
    }
    
    /**
     * Looked up on every call rather than cached, so it follows the current layout after
     * configuration changes; callers treat a null result as an error.
     */
    private EditText getEditText(){
    	return (EditText)getActivity().findViewById(R.id.numberBox);
    }
    
    /** create ToneGenerator */
    private void createToneGenerator() {
    	trace("createToneGenerator >>");
        // Does nothing when a generator already exists, so the constructor and onResume together
        // create only one.
        if (mToneGenerator == null) {
            AudioManager audioManager =
                (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            /* The tone volume is derived from the music stream volume * 6,
             * limited to DtmfLimitedMaxVolume once it reaches DtmfMaxVolume.
             */
            int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) * 6;
            // Example: music volume 10 gives 60, which is used as is; volume 17 gives 102, which
            // reaches 100 and becomes 90; volume 0 gives 0.
            if(DtmfMaxVolume <= streamVolume){
            	streamVolume = DtmfLimitedMaxVolume;
            }
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, streamVolume);
        } else {
        	trace("mToneGenerator is not null.");
        }
        trace("createToneGenerator <<");
    }

    /**
     * Releases the generator and clears the field so that createToneGenerator builds a new one; a
     * second call only traces.
     */
    private void releaseToneGenerator() {
    	trace("releaseToneGenerator >>");
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        } else {
        	trace("mToneGenerator is null.");
        }
        trace("releaseToneGenerator <<");
    }
}
