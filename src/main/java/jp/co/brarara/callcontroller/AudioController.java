package jp.co.brarara.callcontroller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

import jp.co.brarara.audioengine.SFAudioEngine;
import jp.co.brarara.audioengine.SFAudioEngine.AudioMode;
import jp.co.brarara.audioengine.SFAudioEngine.CryptoType;
import jp.co.brarara.audioengine.SFAudioEngine.Dtmf;
import jp.co.brarara.audioengine.SFAudioEngine.IceCandidateType;
import jp.co.brarara.audioengine.SFAudioEngine.IceComponentType;
import jp.co.brarara.audioengine.SFAudioEngine.Play;
import jp.co.brarara.audioengine.SFAudioEngine.Profile;
import jp.co.brarara.audioengine.SFAudioEngine.Proto;
import jp.co.brarara.audioengine.SFAudioEngine.StreamDirection;
import jp.co.brarara.callcontroller.AudioAdapter.DeviceOutType;
import jp.co.brarara.callcontroller.CallConstants.AudioInputDevice;
import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * Bridges the call controller to SFAudioEngine. It owns one conference with five streams: file out
 * for recording, file in for playback, device out for the speaker, device in for the microphone,
 * and network for RTP. An id of 0 means "not created". Public state changes synchronize on this
 * instance, and engine callbacks are posted to mHandler.
 */
class AudioController implements SFAudioEngine.CallbackListener, AudioReceiverCallBack {
	private String Tag = this.getClass().getSimpleName() + " " + hashCode();
	
	/**
	 * Callback of AudioController
	 */
	interface AudioCallbackListener {
		/**
		 * occurs when some audio error happen
		 * @param result	occurred error information
		 */
		void onAudioError(CallConstants.Result result);
		/**
		 * occurs when play audio file is completely done
		 * @param playingId	playing identifier of audio file
		 */
		void onCompletePlayAudioFile(int playingId);
	}
	
	/** SFAudioEngine id which are defined by application */
    private static final int MicId = 1;
    /**
     * Default output id, restored by initialize, cleanup and stopDeviceStreams. Both OUT_SPEAKER
     * and BLUETOOTH_SPEAKER select it.
     */
    private static final int OutSpeakerId = 3;
    /**
     * getCurrentSpeaker and getRecentSpeaker map only this id and OutSpeakerId to named devices.
     * Any other value, including 0, reads as OTHER_SPEAKER.
     */
    private static final int EarSpeakerId = 5;
    /** SFAudioEngine manager */
    private SFAudioEngine mAudioEngine;
    /** SFAudioEngine conference id */
    private int mConferenceId;
    /** SFAudioEngine network stream id (for RTP)  */
    private int mNetworkStreamId;
    /** SFAudioEngine device input stream id (for microphone)*/
    private int mDeviceInStreamId;
    /** SFAudioEngine device output stream id (for output speaker)*/
    private int mDeviceOutStreamId;
    /** SFAudioEngine file input stream id (for play audio file)*/
    private int mFileInStreamId;
    /** SFAudioEngine file output stream id (for record audio file)*/
    private int mFileOutStreamId;
    /** SFAudioEngine specific microphone id*/
    private int mDeviceInId;
    /** SFAudioEngine specific output speaker id*/
    private int mDeviceOutId;
    
    /**
     * The output id in use before the most recent change. It is updated only when mDeviceOutId
     * really changes or is reset by stopDeviceStreams.
     */
    private int mLastSpeaker;
    /** electronic volume parameter of file recording */
    private static final int FileRecordingVolume = 100;
    /** electronic volume parameter of file playing */
    private static final int FilePlayingVolume = 50;
    /** Handle playing file id */
    private int mPlayingId;
    /**
     * Pause in milliseconds between stopping a device stream that is still open and setting it up
     * again. wait() gives up this object's monitor while it sleeps, so other synchronized methods
     * can run during those 200 ms.
     */
    private static final int DeviceReopenInterval = 200;//mSec
    
	/** SFAudioEngine stream directions */
    private static final StreamDirection INOUT = StreamDirection.SFAE_STREAM_DIRECTION_INOUT;
    /**
     * IN is used for the microphone and for playing a file or buffer. OUT is used for the speaker
     * and for recording.
     */
    private static final StreamDirection IN = StreamDirection.SFAE_STREAM_DIRECTION_IN;
    private static final StreamDirection OUT = StreamDirection.SFAE_STREAM_DIRECTION_OUT;

    /** SFAudioEngine AEC tuning file (iMXec0edl.bin)*/
    private static final String EchoCancellerParameterFileName = "iMXec0edl.bin";
    
    /**
     * Supplies the Bluetooth state and the echo-canceller type and level through getService(). The
     * constructor does not check it for null.
     */
    CallControllerImpl mImpl;
	/**
	 * new Handler() binds to the Looper of the constructing thread and throws if that thread has
	 * none. Error and playback-complete callbacks run on that thread.
	 */
	private final Handler mHandler = new Handler();
    private AudioCallbackListener mListener = null;
    boolean mHeadsetPluggedOn = false;
    /**
     * Can be changed only while the network stream is not running. The new value takes effect at
     * the next device setup or start.
     */
    private boolean mEchoCancellerAvailable = true;
    /**
     * Stored in the form "type-level". For example, a type whose toValue() is 2 with level 3 gives
     * "2-3".
     */
    private String mEchoCancellerParameter = null;
    /** CryptoType of SRTP */
    CryptoType mCryptoType = null;
    
    /**
     * Constructor (Called from CallControllerImpl)
     * @param impl				CallControllerImpl instance
     * @param listener			Instance of listener implementation
     */
    AudioController(CallControllerImpl impl, AudioCallbackListener listener) {
    	trace("AudioController >>");
        if (listener == null) {
            throw new IllegalArgumentException("listener is null");
        }
        mImpl = impl;
        mListener = listener;
        mAudioEngine = SFAudioEngine.getInstance();
        // A conference id of 0 marks the controller as not initialized. initialize refuses to run
        // unless it is 0.
        mConferenceId = 0;
        trace("AudioController <<");
    }

    public boolean isHeadsetPluggedOn() {
        return mHeadsetPluggedOn;
    }

    /**
     * Headset state change receiver callback
     */
	@Override
	public void onReceiver(DeviceOutType deviceOutType, boolean connected) {
		trace("DeviceOutReceiverCallBack onReceiver >> " + "deviceOutType: " + deviceOutType + "connected=" + connected);
		// mContext is set by initialize. The headset receiver is registered only in
		// startDeviceStream, which runs after initialize.
		AudioManager audioManager = (AudioManager) mContext.getSystemService(android.content.Context.AUDIO_SERVICE);
        switch (deviceOutType) {
                    case HEADSET_SPEAKER:
                    	mHeadsetPluggedOn = connected;
                        CallConstants.AudioOutputDevice aoDeviceType = getCurrentSpeaker();
                        // Plugging in a headset always turns the speakerphone off. Unplugging
                        // turns it on only when the current output is the loudspeaker.
                        boolean newMode = (!connected) && (aoDeviceType == CallConstants.AudioOutputDevice.OUT_SPEAKER);
                    	// Skipped while Bluetooth audio is connected.
                    	setSpeakerphoneOn(audioManager, newMode);
                        break;
                    default:
                        break;
        }
        trace("DeviceOutReceiverCallBack onReceiver <<");
	}
	
    Context mContext;
	public Context getContext()
	{
		return mContext;
	}

	/* log for debug */
	private void trace(String Msg) {
		Configurations.trace(Tag, Msg);
	}

	/** 
	 * Returns AudioEngine microphone id 
	 * @return int	AudioEngine microphone id
	 */
    int getMicDeviceId() { return mDeviceInId;}
    /** 
	 * Returns AudioEngine speaker id 
	 * @return int	AudioEngine speaker id
	 */
    int getSpeakerDeviceId() { return mDeviceOutId;}
    
    /**
     * Set audio capability to the audio engine. 
     * @param capability	audio capability string
     */
    void setAudioCapability(String capability) {
    	trace("setAudioCapability >> capability=" + capability );
    	// An empty or null capability is only logged. The engine keeps whatever capability it had
    	// before.
    	if ( capability == null || capability.isEmpty() ) {
    		Configurations.errorTrace(Tag, "setAudioCapability: capability empty");
    	} else {
    		trace("setAudioCapability mAudioEngine.setCapabilityString");
    		mAudioEngine.setCapabilityString(capability);
    		trace("setAudioCapability <<");
    	}
    }
    /**
	 * SFAudioEngine initialize
	 * @param context	Context object
	 * @return SUCCESSFUL						The operation has succeeded.<br>
	 * @return SFAE_SYSTEM_ERROR				A call that should return a pointer returned zero.
	 * @return SFAE_PROGRAM_ERROR				Program error, try again later.<br>
	 * @return SFAE_FATAL_ERROR					An attempt was made to perform an action not permitted by the operating system.<br>
	 */
    CallConstants.Result initialize(Context context) {
        trace("initialize >>");
        int nResult = -1; // set default value
        try {
            synchronized (this) {
                // A non-zero conference id means initialize already succeeded. cleanup resets it
                // to 0, which allows a retry.
                if (mConferenceId != 0) {
                    trace("initialize << mConferenceId != SFAudioEngine.SFAE_INVALID_ID (" + mConferenceId + ")");
                    return CallConstants.Result.INVALID_STATE;
                }

                mContext = context;
                trace("initialize mAudioEngine.setContext");
                mAudioEngine.setContext(context);
                
                // This result is overwritten by the following calls. A failure here is not
                // checked.
                nResult = mAudioEngine.setAudioMode(AudioMode.SFAE_AUDIOMODE_JAVA);
                trace("initialize mAudioEngine.setAudioMode " + nResult);
                
                // The context, audio mode and Bluetooth list are all handed to the engine before
                // mAudioEngine.initialize.
                ArrayList<String> ardlist = new ArrayList<String>();
                for (String name : Configurations.SPECIAL_BLUETOOTH) {
                	ardlist.add(name);
                }
                mAudioEngine.setSpecialBluetoothDeviceList(ardlist);
                trace("initialize mAudioEngine.setSpecialBluetoothDeviceList OK");
                
                // Registers this controller as the engine's callback listener.
                nResult = mAudioEngine.initialize(this);
                trace("initialize mAudioEngine.initialize " + nResult);
                if (nResult != 0) {
                    throw new RuntimeException("SFAEInitialize error " + nResult);
                }
                
                trace("initialize: set mDeviceOutId = OutSpeakerId");
                mDeviceOutId = OutSpeakerId;//default
                mLastSpeaker = OutSpeakerId;
                trace("initialize: set mDeviceInId = MicId");
                mDeviceInId = MicId;

                // A one-element array serves as the output parameter for every create call. Each
                // id is copied out right after its call, before the next call overwrites it.
                int[] id = new int[1];
                
                nResult = mAudioEngine.createConference(id);
                trace("initialize mAudioEngine.createConference " + nResult);
                if (nResult != 0) {
                    throw new RuntimeException("SFAECreateConference error " + nResult);
                }
                // The conference id is stored before any stream exists, so a failure during stream
                // creation still lets cleanup delete the conference.
                mConferenceId = id[0]; // set conference id
                trace("initialize mConferenceId=" + mConferenceId);
                
                nResult = mAudioEngine.createStream(mConferenceId, id);
                trace("initialize mAudioEngine.createStream " + nResult);
                if (nResult != 0) {
                    throw new RuntimeException("SFAECreateStream error " + nResult);
                }
                // Streams are created in a fixed order: file out, file in, device out, device in,
                // network.
                mFileOutStreamId = id[0];
                trace("initialize mFileOutStreamId=" + mFileOutStreamId);
                nResult = mAudioEngine.createStream(mConferenceId, id);
                trace("initialize mAudioEngine.createStream " + nResult);
                if (nResult != 0) {
                    throw new RuntimeException("SFAECreateStream error " + nResult);
                }
                mFileInStreamId = id[0];
                trace("initialize mFileInStreamId=" + mFileInStreamId);
                nResult = mAudioEngine.createStream(mConferenceId, id);
                trace("initialize mAudioEngine.createStream " + nResult);
                if (nResult != 0) {
                    throw new RuntimeException("SFAECreateStream error " + nResult);
                }
                mDeviceOutStreamId = id[0];
                trace("initialize mDeviceOutStreamId=" + mDeviceOutStreamId);
                nResult = mAudioEngine.createStream(mConferenceId, id);
                trace("initialize mAudioEngine.createStream " + nResult);
                if (nResult != 0) {
                    throw new RuntimeException("SFAECreateStream error " + nResult);
                }
                mDeviceInStreamId = id[0];
                trace("initialize mDeviceInStreamId=" + mDeviceInStreamId);
                nResult = mAudioEngine.createStream(mConferenceId, id);
                trace("initialize mAudioEngine.createStream " + nResult);
                if (nResult != 0) {
                    throw new RuntimeException("SFAECreateStream error " + nResult);
                }
                mNetworkStreamId = id[0];
                trace("initialize mNetworkStreamId=" + mNetworkStreamId);

                mPlayingId = 0;
                trace("initialize set mPlayingId=" + mPlayingId);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            cleanup();
        }

        if(Configurations.LogTrace) {
            StringBuffer sb = new StringBuffer();
            sb.append("initialize (conf=").append(mConferenceId)
            .append(" net=").append(mNetworkStreamId)
            .append(" din=").append(mDeviceInStreamId)
            .append(" dout=").append(mDeviceOutStreamId)
            .append(" fin=").append(mFileInStreamId)
            .append(" fout=").append(mFileOutStreamId)
            .append(" devin=").append(mDeviceInId).append(" devout=").append(mDeviceOutId).append(")");
            trace(sb.toString());
        }
        trace("initialize <<");
        return getErrorCode(nResult);
    }

    /**
     * SFAudioEngine cleanup.
     */
    synchronized void cleanup() {
        trace("cleanup >>");
    	if ( mAudioEngine == null ) {
            trace("cleanup <<");
    		return;
    	}

        // Every stream is deleted only when its id is non-zero and is zeroed afterwards, so a
        // second cleanup deletes nothing. The conference goes last, after all of its streams.
        if (mDeviceInStreamId != 0) {
            mAudioEngine.deleteStream(mConferenceId, mDeviceInStreamId);
            trace("cleanup mAudioEngine.deleteStream mDeviceInStreamId");
            mDeviceInStreamId = 0;
        }
        if (mDeviceOutStreamId != 0) {
        	mAudioEngine.deleteStream(mConferenceId, mDeviceOutStreamId);
            trace("cleanup mAudioEngine.deleteStream mDeviceOutStreamId");
            mDeviceOutStreamId = 0;
        }
        if (mFileInStreamId != 0) {
        	mAudioEngine.deleteStream(mConferenceId, mFileInStreamId);
            trace("cleanup mAudioEngine.deleteStream mFileInStreamId");
            mFileInStreamId = 0;
        }
        if (mFileOutStreamId != 0) {
        	mAudioEngine.deleteStream(mConferenceId, mFileOutStreamId);
            trace("cleanup mAudioEngine.deleteStream mFileOutStreamId");
            mFileOutStreamId = 0;
        }
        if (mNetworkStreamId != 0) {
        	mAudioEngine.deleteStream(mConferenceId, mNetworkStreamId);
            trace("cleanup mAudioEngine.deleteStream mNetworkStreamId");
            mNetworkStreamId = 0;
        }
        if (mConferenceId != 0) {
        	mAudioEngine.deleteConference(mConferenceId);
            trace("cleanup mAudioEngine.deleteConference");
            mConferenceId = 0;
        }

        // A pending playing id is dropped without an onCompletePlayAudioFile callback.
        mPlayingId = 0;
        
        trace("cleanup: set mDeviceOutId = OutSpeakerId");
        mDeviceOutId = OutSpeakerId;//default
        mLastSpeaker = OutSpeakerId;
        trace("cleanup: set mDeviceInId = MicId");
        mDeviceInId = MicId;

        /* close audio engine */
        mAudioEngine.cleanup();
        // Unregisters the headset receiver whether or not it was ever registered.
        AudioAdapter audioAdapter = AudioAdapter.getInstance(); 
        audioAdapter.unregisterHeadsetPluggedReceiver(getContext());
        trace("cleanup <<");
    }

    /**
	 * Audio stream
	 * @return The version string.
	 */
    synchronized String getVersion() {
        return mAudioEngine.getVersion();
    }

    /**
	 * Audio network stream is idle ?
	 * @return true if mNetworkStreamId is idle.
	 */
    synchronized boolean isNetworkStreamIdle() {
        boolean bResult = mAudioEngine.isIdle(mConferenceId, mNetworkStreamId);
    	trace("isNetworkStreamIdle=" + bResult);
        return (bResult);
    }
    /**
	 * Audio network stream is set up ?
	 * @return true if mNetworkStreamId is set up
	 */
    synchronized boolean isNetworkStreamSetuped() {
        boolean bResult = mAudioEngine.isSetuped(mConferenceId, mNetworkStreamId);
    	trace("isNetworkStreamSetuped: " + bResult);
        return (bResult);
    }

    /**
	 * Audio network stream is running ?
	 * @return true if mNetworkStreamId is running
	 */
    synchronized boolean isNetworkStreamRunning() {
        boolean bResult = mAudioEngine.isRunning(mConferenceId, mNetworkStreamId);
    	trace("isNetworkStreamRunning: " + bResult);
        return (bResult);
    }
    
    /**
	 * network associated to audio stream 
	 * @param strLocalAddress 	local IP address
	 * @param nLocalPort 		local Port 
	 * @return SFAE_INVALID_STATE			Invalid State<br>
	 * @return SUCCESSFUL					The operation has succeeded.<br>
	 * @return SFAE_FORMAT_ERROR			The given format is erroneous<br>
	 * @return SFAE_PROGRAM_ERROR			Program error, try again later.<br>
	 * @return SFAE_FILE_NOT_FOUND			The file specified could not be found.<br>
	 * @return SFAE_FILE_READ_ERROR			Reading the file, try again later.<br>
	 * @return SFAE_INSUFFICIENT_BUFFER		The data area passed to a system call is too small.<br>
	 * @return SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return SFAE_NETWORK_ERROR			Network communication error	<br>
	 * @return SFAE_PROGRAM_ERROR			Program error, try again later.	<br>
	 * @return SFAE_UNSUPPORTED				Parameters passed contained an unsupported option.<br>
	 * @return SFAE_FATAL_ERROR				An attempt was made to perform an action not permitted by the operating system.<br>
	 */
    synchronized CallConstants.Result setupAudioNetworkStream( String strLocalAddress, int nLocalPort ) {
    	int result = -1; // set default value
    	trace("setupAudioNetworkStream >> (localAddress:" + strLocalAddress + ", port:" + nLocalPort + ")");
    	synchronized (this) {
    		// A stream that is set up or running is stopped before it is set up again.
    		if (mAudioEngine.isSetuped(mConferenceId, mNetworkStreamId) ||
    			mAudioEngine.isRunning(mConferenceId, mNetworkStreamId) ) {
    			trace("setupAudioNetworkStream mAudioEngine.stopStream");
                mAudioEngine.stopStream(mConferenceId, mNetworkStreamId);
                try {
                	// wait(1) pauses about 1 ms and releases the monitor meanwhile. An interrupt
                	// only ends the pause.
                	wait(1);
                } catch (InterruptedException e) {
                	e.getStackTrace();
                }
            }
            // Always RTP over IPv4 in both directions. A failure is logged and then mapped by
            // getErrorCode.
            result = mAudioEngine.setupNetworkStream(mConferenceId, mNetworkStreamId,
            		INOUT, Profile.SFAE_PROFILE_RTP, Proto.SFAE_PROTO_IPV4, strLocalAddress, nLocalPort);
            trace("setupAudioNetworkStream mAudioEngine.setupNetworkStream " + result);
            if (result != 0) {
            	Configurations.errorTrace(Tag, "SFAESetupNetworkStream error " + result);
            }
		}
    	trace("setupAudioNetworkStream <<");
		return getErrorCode(result);
    }

    /**
     * Set up and start audio device stream
     * @return SFAE_INVALID_STATE						Invalid State<br>
     * @return SUCCESSFUL								The operation has succeeded.<br>
     * @return SFAE_SYSTEM_ERROR						A call that should return a pointer returned zero.<br>
     * @return SFAE_PROGRAM_ERROR						Program error, try again later.<br>
     * @return SFAE_FORMAT_ERROR						The given format is erroneous.<br>
     * @return SFAE_INVALID_PARAM						Invalid parameter passed to a function.<br>
     * @return SFAE_NETWORK_ERROR						Network communication error.<br>
     * @return SFAE_CODEC_ERROR							Codec error.<br>
     * @return SFAE_FILE_WRITE_ERROR					Writing the file, try again later.<br>
     * @return SFAE_DEVICE_ERROR						Audio device error.<br>
     * @return SFAE_LIMITED								This profile has reached the simultaneous operation limit.<br>
     * @return SFAE_INSUFFICIENT_MEMORY					Insufficient memory error.<br>
     * @return SFAE_FILE_NOT_FOUND						The file specified could not be found.<br>
     * @return SFAE_FILE_READ_ERROR						Reading the file, try again later.<br>
     * @return SFAE_INSUFFICIENT_BUFFER					The data area passed to a system call is too small..<br>
     * @return SFAE_UNSUPPORTED							Parameters passed contained an unsupported option.
     * @return SFAE_FATAL_ERROR							An attempt was made to perform an action not permitted by the operating system.
     */
    CallConstants.Result setupAndStartDeviceIn() {
        trace("setupAndStartDeviceIn >> ");
        synchronized (this) {
            int nResult = -1; // set default value
            try {
                // An input stream that is already running reports success without reapplying the
                // echo-canceller setting.
                if (mAudioEngine.isRunning(mConferenceId, mDeviceInStreamId)) {
                    trace("setupAndStartDeviceIn DeviceInStream is already running");
                    trace("setupAndStartDeviceIn <<");
                    return CallConstants.Result.SUCCESSFUL;
                }

                // A stream that is set up but not started is only started, and keeps its current
                // device setup.
                if(mAudioEngine.isSetuped(mConferenceId, mDeviceInStreamId)) {
                    trace("setupAndStartDeviceIn DeviceInStream is already setuped");
                    nResult = startDeviceStream(mDeviceInStreamId);
                    trace("setupAndStartDeviceIn startDeviceStream " + nResult);
                } else {
                    trace("setupAndStartDeviceIn DeviceInStream is not set up and started yet.");
                    nResult = setupAndStartDeviceStream(mDeviceInStreamId, mDeviceInId, IN, mEchoCancellerAvailable);
                    trace("setupAndStartDeviceIn setupAndStartDeviceStream " + nResult);
                }
                // Applies the current echo-canceller flag on both start paths once the stream has
                // started. This call's result is then what the method returns.
                if (nResult == 0) {
                    nResult = mAudioEngine.enableEchoCanceller(mConferenceId, mDeviceInStreamId, mEchoCancellerAvailable);
                    trace("setupAndStartDeviceOut mAudioEngine.enableEchoCanceller mDeviceInStreamId " + nResult);
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                // A RuntimeException stops both device streams and the network stream.
                stopDeviceStreams();
                stopNetworkStream();
            }
            trace("setupAndStartDeviceIn <<");
            return getErrorCode(nResult);
        }
    }

    /**
     * Set up and start audio device (speaker) stream
     * @return SFAE_INVALID_STATE						Invalid State.
     * @return SUCCESSFUL								The operation has succeeded.<br>
     * @return SFAE_SYSTEM_ERROR						A call that should return a pointer returned zero.<br>
     * @return SFAE_PROGRAM_ERROR						Program error, try again later.<br>
     * @return SFAE_FORMAT_ERROR						The given format is erroneous.<br>
     * @return SFAE_INVALID_PARAM						Invalid parameter passed to a function.<br>
     * @return SFAE_NETWORK_ERROR						Network communication error.<br>
     * @return SFAE_CODEC_ERROR							Codec error.<br>
     * @return SFAE_FILE_WRITE_ERROR					Writing the file, try again later.<br>
     * @return SFAE_DEVICE_ERROR						Audio device error.<br>
     * @return SFAE_LIMITED								This profile has reached the simultaneous operation limit.<br>
     * @return SFAE_INSUFFICIENT_MEMORY					Insufficient memory error.<br>
     * @return SFAE_FILE_NOT_FOUND						The file specified could not be found.<br>
     * @return SFAE_FILE_READ_ERROR						Reading the file, try again later.<br>
     * @return SFAE_INSUFFICIENT_BUFFER					The data area passed to a system call is too small..<br>
     * @return SFAE_UNSUPPORTED							Parameters passed contained an unsupported option.<br>
     * @return SFAE_FATAL_ERROR							An attempt was made to perform an action not permitted by the operating system.<br>
     */
    synchronized CallConstants.Result setupAndStartDeviceOut() {
        trace("setupAndStartDeviceOut >> ");
        int nResult;

        // The output stream has three states: idle means set up and start, set up means start
        // only, anything else is left running.
        if(mAudioEngine.isIdle(mConferenceId, mDeviceOutStreamId)) {
            nResult = setupAndStartDeviceStream(mDeviceOutStreamId, mDeviceOutId, OUT, mEchoCancellerAvailable);
            trace("setupAndStartDeviceOut setupAndStartDeviceStream " + nResult);
            if (nResult != 0) {
                // Unlike setupAndStartDeviceIn, a failure here is thrown to the caller, not
                // returned as a code.
                throw new RuntimeException("setupAndStartDeviceStream error " + nResult);
            }
        } else if(mAudioEngine.isSetuped(mConferenceId, mDeviceOutStreamId)) {
            nResult = startDeviceStream(mDeviceOutStreamId);
            trace("setupAndStartDeviceOut startDeviceStream " + nResult);
            if (nResult != 0) {
                throw new RuntimeException("startDeviceStream error " + nResult);
            }
        } else {
            trace("setupAndStartDeviceOut DeviceOutStream is already running");
        }

        // The echo-canceller flag is reapplied even when the stream was already running.
        nResult = mAudioEngine.enableEchoCanceller(mConferenceId, mDeviceOutStreamId, mEchoCancellerAvailable);
        trace("setupAndStartDeviceOut mAudioEngine.enableEchoCanceller mDeviceOutStreamId " + nResult);
        trace("setupAndStartDeviceOut >>");
        return getErrorCode(nResult);
    }

    /**
     * Start audio session
     * @param strCodecType 					Codec name. 
     * @param nt							Payload type
     * @param strRemoteAddress				remote address 
     * @param nRemotePort					remote port 
     * @param strSRTPEncryptKey				key used for decrypting SRTP packets
     * @return SFAE_INVALID_STATE			Invalid State<br>
     * @return SUCCESSFUL					The operation has succeeded.<br>
     * @return SFAE_FORMAT_ERROR			The given format is erroneous.<br>
     * @return SFAE_FILE_NOT_FOUND			The file specified could not be found.<br>
     * @return SFAE_FILE_READ_ERROR			Reading the file, try again later.<br>
     * @return SFAE_SYSTEM_ERROR			A call that should return a pointer returned zero.<br>
     * @return SFAE_PROGRAM_ERROR			Program error, try again later.<br>
     * @return SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
     * @return SFAE_NETWORK_ERROR			Network communication error<br>
     * @return SFAE_CODEC_ERROR				Codec error.<br>
     * @return SFAE_FILE_WRITE_ERROR		Writing the file, try again later.<br>
     * @return SFAE_DEVICE_ERROR			Audio device error.<br>
     * @return SFAE_LIMITED					This profile has reached the simultaneous operation limit.<br>
     * @return SFAE_INSUFFICIENT_MEMORY		Insufficient memory error.<br>
     * @return SFAE_FATAL_ERROR				An attempt was made to perform an action not permitted by the operating system.<br>
     */
    synchronized CallConstants.Result startAudioSession(String strCodecType, int nt, String strRemoteAddress, int nRemotePort, String strSRTPEncryptKey) {
    	trace("startAudioSession >> codecName=" + strCodecType + ", remoteAddress=" + strRemoteAddress + ", remotePort=" + nRemotePort + ", keyInfo=" + (strSRTPEncryptKey == null ? "null" : "***"));
        if(Configurations.LogTrace) {
            StringBuffer sb = new StringBuffer();
            sb.append("startAudioSession (startAudioSession=").append(mConferenceId)
            .append(" mNetworkStreamId=").append(mNetworkStreamId)
            .append(" mDeviceInStreamId=").append(mDeviceInStreamId)
            .append(" mDeviceOutStreamId=").append(mDeviceOutStreamId)
            .append(" mFileInStreamId=").append(mFileInStreamId)
            .append(" mFileOutStreamId=").append(mFileOutStreamId)
            .append(" codecName=").append(strCodecType)
            .append(" pt=").append(nt)
            .append(" remoteAddress=").append(strRemoteAddress)
            .append(" remotePort=").append(nRemotePort)
            .append(", keyInfo = ").append(strSRTPEncryptKey == null ? "null" : "***")
            .append(")");
            trace(sb.toString());
        }

        int result = -1;
        synchronized (this) {
            try {
            	int stCodecType = mAudioEngine.findCodec(strCodecType);
                trace("startAudioSession mAudioEngine.findCodec()="+stCodecType);
                // findCodec returns a negative index for a name the engine does not know. In that
                // case result is still -1, so the caller gets SFAE_PROGRAM_ERROR.
                if(stCodecType<0){
                    throw new RuntimeException("findCodec error " + strCodecType);
                }
            	// The decrypt key is applied only when a key is given and mCryptoType is set to
            	// something other than NONE. It is set before startNetworkStream.
            	if (strSRTPEncryptKey!=null && mCryptoType != null && mCryptoType != CryptoType.SFAE_CRYPTO_TYPE_NONE) {
                    trace("startAudioSession setDecryptKey : ***");
                    result = mAudioEngine.setDecryptKey(mConferenceId, mNetworkStreamId, strSRTPEncryptKey);
                    trace("startAudioSession mAudioEngine.setDecryptKey " + result);
					if (result!=0) {
						throw new RuntimeException("setDecryptKey error " + result);
					}
				}
                // startNetworkStream stops the network stream itself on a failure and returns
                // the engine's code.
                result = startNetworkStream(stCodecType, nt, strRemoteAddress, nRemotePort);
                trace("startAudioSession startNetworkStream " + result);
                if (result != 0) {
                    throw new RuntimeException("startNetworkStream error " + result);
                }
                trace("startAudioSession isRunning()=" + isNetworkStreamRunning());
            } catch (RuntimeException e) {
                e.printStackTrace();
                stopDeviceStreams();
                stopNetworkStream();
            }
        }
        trace("startAudioSession <<");
        return getErrorCode(result);
    }
    
    /**
     * Get encrypt key information for SRTP.
     * @return encrypt key string or null if failed
     */
    synchronized String getEncryptKey() {
        trace("getEncryptKey");
        // Output parameter. Its contents are returned only when the engine reports 0, otherwise
        // null is returned.
        String[] cryptKey = {""};
        int ret = mAudioEngine.getEncryptKey(mConferenceId, mNetworkStreamId, cryptKey);
        if (ret != 0) {
			Configurations.errorTrace(Tag, "getEncryptKey failed : " + ret);
			return null;
		}
        return cryptKey[0];
    }
    /**
     * Set decrypt key to AudioEngine. 
     * @param  strKey 			decryption key
     * @return SUCCESSFUL		The operation has succeeded.<br>
     * @return others			fail
     */
    synchronized CallConstants.Result setDecryptKey(String strKey) {
        trace("setDecryptKey >> key=" + (strKey == null ? "null" : "***"));
        int result = mAudioEngine.setDecryptKey(mConferenceId, mNetworkStreamId, strKey);
        if (result != 0) {
			Configurations.errorTrace(Tag, "setDecryptKey failed : " + result);
		}
        trace("setDecryptKey <<");
        return getErrorCode(result);
    }

    /**
	 * Set DTMF parameters of the network stream.
	 * @param dtmf DTMF event
	 * @param nLocalPT local payload type
	 * @param nRemotePT remote payload type 
	 * @return SUCCESSFUL		The operation has succeeded.<br>
	 * @return others			fail
	 */
    synchronized CallConstants.Result setDtmfParam(Dtmf dtmf, int nLocalPT, int nRemotePT) {
    	trace( String.format("setDtmfParam >> dtmf=%s, dtmfLocalPT=%s,dtmfRemotePT=%s", dtmf, nLocalPT, nRemotePT) );
		int result = mAudioEngine.setDtmfParam(mConferenceId, mNetworkStreamId, dtmf, nLocalPT, nRemotePT);
		trace("setDtmfParam mAudioEngine.setDtmfParam " + result);
		if ( 0 != result ) {
			Configurations.errorTrace(Tag, "setDtmfParam failed : " + result);
		}
		trace("setDecryptKey <<");
		return getErrorCode(result);
    }

    /**
     * stop audio session
     * (stop playing, stop recording, stop network stream)
     */
    synchronized void stopAudioSession() {
        // Stops playback, then recording, then the network stream. The device streams stay open,
        // so call stopDeviceStreams for those.
        trace("stopAudioSession >>");
        trace("stopAudioSession stopPlaying");
        stopPlaying();
        trace("stopAudioSession stopRecording");
        stopRecording();
        trace("stopAudioSession stopNetworkStream");
        stopNetworkStream();
    	mCryptoType = null;
        trace("stopAudioSession <<");
    }

    /**
     * Send DTMF tone.
     * @param cTone	tone char
     * @return SUCCESSFUL
     * @return SUCCESSFUL					The operation has succeeded.<br>
     * @return SFAE_INVALID_STATE			Invalid State<br>
     * @return SUCCESSFUL					The operation has succeeded.<br>
     * @return SFAE_NETWORK_ERROR			Network communication error<br>
     * @return SFAE_PROGRAM_ERROR			Program error, try again later.	<br>
     * @return SFAE_UNSUPPORTED				Parameters passed contained an unsupported option.<br>
     * @return SFAE_FATAL_ERROR				An attempt was made to perform an action not permitted by the operating system.<br>
     * @return SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
     */
    synchronized CallConstants.Result sendDtmf(char cTone) {
        trace("sendDtmf >> dtmf=" + cTone);
    	// The tone is sent as a one-character string on the conference, not on a particular
    	// stream.
    	int result = mAudioEngine.putDtmf(mConferenceId, String.valueOf(cTone));
        trace("setDtmfParam mAudioEngine.putDtmf " + result);
        if (result != 0) {
        	Configurations.errorTrace(Tag, "putDtmf error " + result);
        }
        trace("sendDtmf <<");
        return getErrorCode(result);
    }

    /**
	 * the volume is mute ?
	 * @return	true if the volume is mute
	 */
    synchronized boolean isMicMute() {
        // Reports the microphone as muted when its stream is idle or when the engine mute flag
        // that muteMic sets is on.
        int[] mixing = new int[2];
        mAudioEngine.getMute(mConferenceId, mDeviceInStreamId, mixing);
        boolean bResult = mAudioEngine.isIdle(mConferenceId, mDeviceInStreamId) || mixing[0] != 0;
        trace("isMicMute mute=" + bResult);
        return (bResult);
    }
    
    /**
	 * get current microphone devices being used
	 * @return	microphone device Id
	 */
    synchronized AudioInputDevice getCurrentMic(){
    	// Any non-zero input id counts as OUT_MIC. Only 0 gives OTHER_MIC.
    	if (mDeviceInId != 0)
		{
			return AudioInputDevice.OUT_MIC;
		}
		else
		{
			return AudioInputDevice.OTHER_MIC;
		}
    }
    
    /**
	 * mute or unmute Device In
	 * @param 			bMute set mute mic when true
	 * @return			SUCCESSFUL			The operation has succeeded.<br>
	 * @return			SFAE_DEVICE_ERROR	Audio device error.<br>
	 */
    synchronized CallConstants.Result muteMic(boolean bMute) {
        int nResult;
        // getMute writes the current mute flag (1 or 0) to mixing[0], and only that index is read.
        // If getMute fails, mixing[0] stays 0, so an unmute request is treated as already applied.
        int[] mixing = new int[2];
        trace("muteMic >> mute=" + bMute);
        mAudioEngine.getMute(mConferenceId, mDeviceInStreamId, mixing);
        int newMute = bMute ? 1 : 0;
        if (mixing[0] == newMute) {
            trace("muteMic mute status is the same, not need to apply.");
            trace("muteMic <<");
            return CallConstants.Result.SUCCESSFUL;
        }

        nResult = mAudioEngine.setMute(mConferenceId, mDeviceInStreamId, newMute);
        trace("muteMic mAudioEngine.setMute(" + newMute + ") " + nResult);
        trace("muteMic <<");
        return getErrorCode(nResult);
    }

    /**
	 * Is speaker mute ?
	 * @return 			true if mute
	 */
    synchronized boolean isSpeakerMute() {
        // The speaker counts as muted when its stream is idle.
        boolean bResult = mAudioEngine.isIdle(mConferenceId, mDeviceOutStreamId);
        trace("isSpeakerMute mute=" + bResult);
        return (bResult);
    }

    /**
	 * mute or unmute DeviceOut
	 * @param 			bMute set mute speaker when true
	 * @return			SUCCESSFUL					The operation has succeeded.<br>
	 * @return			SFAE_CODEC_ERROR			Codec error.<br>
	 * @return			SFAE_DEVICE_ERROR			Audio device error.<br>
	 * @return			SFAE_FORMAT_ERROR			The given format is erroneous.<br>
	 * @return			SFAE_INSUFFICIENT_MEMORY	Insufficient memory error.<br>
	 * @return			SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return			SFAE_LIMITED				This profile has reached the simultaneous operation limit.<br>
	 * @return			SFAE_PROGRAM_ERROR			Program error, try again later.<br>
	 * @return			SFAE_SYSTEM_ERROR			A call that should return a pointer returned zero.<br>
	 */
    synchronized CallConstants.Result muteSpeaker(boolean bMute) {
        int result;
        trace("muteSpeaker >> mute=" + bMute);
        // Muting stops the output stream entirely. Unmuting reopens it on mDeviceOutId without the
        // AEC tuning file. Muting always reports success.
        if(bMute) {//turn mute on
            if (!mAudioEngine.isIdle(mConferenceId, mDeviceOutStreamId)) {
                trace("muteSpeaker stopStream");
                mAudioEngine.stopStream(mConferenceId, mDeviceOutStreamId);
            } else {
                trace("muteSpeaker DeviceOutStream is already stopped");
            }
            result = 0;
        } else { //turn mute off
            if (mAudioEngine.isIdle(mConferenceId, mDeviceOutStreamId)) {
            	result = setupAndStartDeviceStream(mDeviceOutStreamId, mDeviceOutId, OUT, false);
                trace("muteSpeaker setupAndStartDeviceStream " + result);
            } else if (mAudioEngine.isSetuped(mConferenceId, mDeviceOutStreamId)) {
                result = startDeviceStream(mDeviceOutStreamId);
                trace("muteSpeaker startDeviceStream " + result);
            } else {
                trace("muteSpeaker DeviceOutStream is already running");
                result = 0;
            }
        }
        trace("muteSpeaker <<");
        return getErrorCode(result);
    }
    
    /**
	 * Pause/Resume network send stream.<br>
	 * use after startNetworkStream and stopNetworkStream
	 * @param iPauseSending 1=call pauseSend start, 0=call pausesend stop
	 * @return SFAE_INVALID_STATE	Invalid State<br>
	 * @return SUCCESSFUL			The operation has succeeded.<br>
	 * @return SFAE_FATAL_ERROR		An attempt was made to perform an action not permitted by the operating system.<br>
	 * @return SFAE_PROGRAM_ERROR	Program error, try again later.<br>
	 * @return SFAE_UNSUPPORTED		Parameters passed contained an unsupported option.<br>
	 */
    synchronized int pauseSendingNetworkStream(int iPauseSending)
    {
    	trace( String.format("pauseSendingNetworkStream >> iPauseSending=%s",iPauseSending) );
    	    	
    	int result = mAudioEngine.pauseSendingNetworkStream(mConferenceId, mNetworkStreamId, iPauseSending);
    	trace("pauseSendingNetworkStream mAudioEngine.pauseSendingNetworkStream " + result);
    	trace("pauseSendingNetworkStream <<");
    	// Returns the raw engine code, not a Result.
    	return result;
    }

    /**
	 * get current speaker
	 * @return	speaker device Id
	 */
    synchronized AudioOutputDevice getCurrentSpeaker(){
    	switch (mDeviceOutId) {
		case OutSpeakerId:
			return AudioOutputDevice.OUT_SPEAKER;
		case EarSpeakerId:
			return AudioOutputDevice.EAR_SPEAKER;
		default:
			return AudioOutputDevice.OTHER_SPEAKER;
		}
    }
    
    /**
	 * get recent speaker used
	 * @return	speaker device Id
	 */
    synchronized AudioOutputDevice getRecentSpeaker(){
    	switch (mLastSpeaker) {
		case OutSpeakerId:
			return AudioOutputDevice.OUT_SPEAKER;
		case EarSpeakerId:
			return AudioOutputDevice.EAR_SPEAKER;
		default:
			return AudioOutputDevice.OTHER_SPEAKER;
		}
    }
    
    /**
	 * Change speaker
	 * @param newDevice				Target speaker device 
	 * @return SUCCESSFUL			The operation has succeeded.<br>
	 * @return INVALID_PARAM		Invalid parameter passed to application.<br>
	 * @return INVALID_STATE		Invalid State<br>
	 * @return SFAE_CODEC_ERROR			Codec error.<br>
	 * @return SFAE_DEVICE_ERROR		Audio device error.<br>
	 * @return SFAE_FORMAT_ERROR		The given format is erroneous.<br>
	 * @return SFAE_INSUFFICIENT_MEMORY	Insufficient memory error.<br>
	 * @return SFAE_INVALID_PARAM		Invalid parameter passed to a function.<br>
	 * @return SFAE_LIMITED				This profile has reached the simultaneous operation limit.<br>
	 * @return SFAE_PROGRAM_ERROR		Program error, try again later.<br>
	 * @return SFAE_SYSTEM_ERROR		A call that should return a pointer returned zero.<br>
	 */
    synchronized CallConstants.Result changeSpeaker(AudioOutputDevice newDevice) {
        trace("changeSpeaker >> newDevice=" + newDevice);

        int newDeviceId;
        // mContext is set only by initialize. Calling this before initialize throws
        // NullPointerException.
        AudioManager audioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);

        switch (newDevice) {
			case OUT_SPEAKER:
			    trace("changeSpeaker need change to OutSpeakerId (" + OutSpeakerId + ")");
				newDeviceId = OutSpeakerId;
				// turn on the loudspeaker only when no headset is plugged
				trace("isHeadsetPluggedOn " + isHeadsetPluggedOn());
				// The loudspeaker is switched on before the unchanged-id check below, so picking
				// OUT_SPEAKER again still reapplies it. Choosing EAR_SPEAKER does not switch it
				// off here.
				if (!isHeadsetPluggedOn() ) {
					setSpeakerphoneOn(audioManager, true);
				}
				break;
			case EAR_SPEAKER:
			    trace("changeSpeaker need change to EarSpeakerId (" + EarSpeakerId + ")");
				newDeviceId = EarSpeakerId;
				break;
			// Bluetooth maps to the loudspeaker id and does not touch the speakerphone setting.
			case BLUETOOTH_SPEAKER:
			    trace("changeSpeaker need change to OutSpeakerId (" + OutSpeakerId + ")");
				newDeviceId = OutSpeakerId;
				break;
			default:
				Configurations.errorTrace(Tag, "changeSpeaker invalid speaker");
			    trace("changeSpeaker <<");
			    return CallConstants.Result.INVALID_PARAM;
		}

        trace("changeSpeaker change mDeviceOutId: " + mDeviceOutId + " to newDeviceId: " + newDeviceId);
        // Choosing the id already in use returns at once and leaves mLastSpeaker as it was.
        if (mDeviceOutId == newDeviceId) {
            trace("changeSpeaker << nothing's changed => Skip");
            return CallConstants.Result.SUCCESSFUL;//nothing's changed
        }

        // While the output stream is idle only the id is recorded. It is used the next time the
        // stream is set up.
        if(mAudioEngine.isIdle(mConferenceId, mDeviceOutStreamId)) {
            // just change id in case not ready
            // but do not open device
            trace("changeSpeaker: Audio Engine is Idle, do nothing, set mDeviceOutId = newDeviceId only");
            mLastSpeaker = mDeviceOutId;
            mDeviceOutId = newDeviceId;
            trace("changeSpeaker <<");
            return CallConstants.Result.SUCCESSFUL;
        }
        
        // in case bluetooth connected, only the id is changed
		boolean isBluetoothAudioConnected = mImpl.getService().isBluetoothAudioConnected();
        trace("changeSpeaker: isBluetoothAudioConnected=" + isBluetoothAudioConnected);
		if (isBluetoothAudioConnected) {
			trace("changeSpeaker: Bluetooth device is connected, do nothing, set mDeviceOutId = newDeviceId only");
			mLastSpeaker = mDeviceOutId;
			mDeviceOutId = newDeviceId;
		    trace("changeSpeaker <<");
			return CallConstants.Result.SUCCESSFUL;
		}

		int nResult = -1;
        int oldDeviceId = mDeviceOutId;//keep value for rollback
        // The running state is read once and reused for the rollback, so after a failure the
        // stream goes back to the same started or merely set-up state.
        boolean running = mAudioEngine.isRunning(mConferenceId, mDeviceOutStreamId);
        try {
            if (running) {
                trace("changeSpeaker DeviceOutStream is running");
            	// A running stream is reopened and restarted on the new device. setupDeviceStream
            	// stops it first and waits DeviceReopenInterval. A stream that is only set up is
            	// set up again without starting.
            	nResult = setupAndStartDeviceStream(mDeviceOutStreamId, newDeviceId, OUT, false);
                trace("changeSpeaker setupAndStartDeviceStream " + nResult);
            } else {
                trace("changeSpeaker DeviceOutStream is not running");
                nResult = setupDeviceStream(mDeviceOutStreamId, newDeviceId, OUT);
                trace("changeSpeaker setupDeviceStream " + nResult);
            }
            if(nResult != 0) {
                StringBuffer sb = new StringBuffer();
                sb.append("SFAESetupDeviceStream/setupDeviceStream error ").append(nResult).append(", deviceId=").append(newDevice);
                throw new RuntimeException(sb.toString());
            }
            // The ids change only after the new device succeeded, so mLastSpeaker always names an
            // id that was actually in use.
            mLastSpeaker = mDeviceOutId;
            mDeviceOutId =	newDeviceId;
            trace("changeSpeaker: set mDeviceOutId = newDeviceId");
        } catch(RuntimeException e)
        {
        	Configurations.errorTrace(Tag, "changeSpeaker failed; Exception:" + e.getMessage());
        	e.printStackTrace();
        	// An old id of 0 means there is no device to return to, so no rollback is attempted.
        	if(oldDeviceId!=0) {//rollback correct devices only
        		int err;
        		if (running) {
                	err = setupAndStartDeviceStream(mDeviceOutStreamId, oldDeviceId, OUT, false);
                	trace("changeSpeaker setupAndStartDeviceStream " + err);
                } else {
                	err = setupDeviceStream(mDeviceOutStreamId, oldDeviceId, OUT);
                	trace("changeSpeaker setupDeviceStream " + err);
                }
        		if(err != 0) {
        			Configurations.errorTrace(Tag, "changeSpeaker setupAndStartDeviceStream() error" + err);
        			// If the rollback also fails, the output id becomes 0, which getCurrentSpeaker
        			// reports as OTHER_SPEAKER. -65535 maps to SFAE_FATAL_ERROR. After a
        			// successful rollback, nResult keeps the new device's error code.
        			mDeviceOutId = 0;
        			trace("changeSpeaker: set mDeviceOutId = SFAudioEngine.SFAE_INVALID_ID(" + mDeviceOutId + ")");
        			nResult = -65535;
        		}
        	}
        }
        trace("changeSpeaker <<");
        return getErrorCode(nResult);
    }

    /**
     * Switches the speakerphone back on when the loudspeaker is selected but the system reports it
     * off. Unlike setSpeakerphoneOn, it does not check for Bluetooth or a headset.
     */
    void needApplySpeakerAgain(AudioManager audioManager)
    {
        trace("needApplySpeakerAgain >>");
    	CallConstants.AudioOutputDevice aoDeviceType = getCurrentSpeaker();
    	if (aoDeviceType == CallConstants.AudioOutputDevice.OUT_SPEAKER && !audioManager.isSpeakerphoneOn() ) {
        	trace("needApplySpeakerAgain: AudioManager.setSpeakerphoneOn(true)");
    		audioManager.setSpeakerphoneOn(true);
    	} else {
        	trace("needApplySpeakerAgain: Do nothing");
    	}
        trace("needApplySpeakerAgain <<");
    }
    
    /**
	 * start recording
	 * @param path							output file path
	 * @return SFAE_FILE_READ_ERROR			Reading the file, try again later.<br>
	 * @return SFAE_CODEC_ERROR				Codec error.<br>
	 * @return SFAE_DEVICE_ERROR			Audio device error.<br>
	 * @return SFAE_FILE_NOT_FOUND			The file specified could not be found.	<br>
	 * @return SFAE_FORMAT_ERROR			The given format is erroneous.<br>
	 * @return SFAE_INSUFFICIENT_MEMORY		Insufficient memory error.<br>
	 * @return SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return SFAE_LIMITED					This profile has reached the simultaneous operation limit.<br>
	 * @return SFAE_NETWORK_ERROR			Network communication error.<br>
	 * @return SUCCESSFUL					The operation has succeeded.
	 */
    synchronized CallConstants.Result startRecording(String path) {
        int result;
        trace("startRecording >>path="+ path);
        // Recording uses the OUT direction, SFAE_PLAY_INVALID as its play mode and volume 100.
        result = startFileStream(mFileOutStreamId, path, null, OUT, Play.SFAE_PLAY_INVALID, FileRecordingVolume);
        trace("startRecording startFileStream " + result);
        trace("startRecording <<");
        return getErrorCode(result);
    }
    
    /**
	 * stop recording
	 */
    synchronized void stopRecording() {
        trace("stopRecording >>");
        if (!mAudioEngine.isIdle(mConferenceId, mFileOutStreamId)) {
            mAudioEngine.stopStream(mConferenceId, mFileOutStreamId);
            trace("stopRecording mAudioEngine.stopStream");
        }
        trace("stopRecording <<OK");
    }
    
    /**
	 * is recording ?
	 * @return			true when recording
	 */
    synchronized boolean isFileRecording() {
        boolean bResult = mAudioEngine.isRunning(mConferenceId, mFileOutStreamId);
        trace("isFileRecording recording=" + bResult);
        return (bResult);
    }
    
    /**
	 * Start playing file.
	 * @param loop		true if the file is secheduled to be played repeatedly
	 * @param path		file path for playing
	 * @param playingId playing identifier
	 * @return SUCCESSFUL					The operation has succeeded.<br>
	 * @return SFAE_FILE_NOT_FOUND			The file specified could not be found	.<br>
	 * @return SFAE_FILE_READ_ERROR			Reading the file, try again later;.<br>
	 * @return SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return SFAE_CODEC_ERROR				Codec error.<br>
	 * @return SFAE_DEVICE_ERROR			Audio device error.<br>
	 * @return SFAE_FORMAT_ERROR			The given format is erroneous.<br>
	 * @return SFAE_INSUFFICIENT_MEMORY		Insufficient memory error.<br>
	 * @return SFAE_LIMITED					This profile has reached the simultaneous operation limit.<br>
	 * @return SFAE_NETWORK_ERROR			Network communication error<br>
	 * @return SFAE_SYSTEM_ERROR			A call that should return a pointer returned zero.<br>
	 * @return SFAE_PROGRAM_ERROR			Program error, try again later.<br>
	 */
    synchronized CallConstants.Result startPlaying(boolean loop, String path, int playingId) {
        trace("startPlaying >> loop=" + loop +", path=" + path + ", playingId" + playingId);
        // 0 is reserved to mean "nothing playing", so it cannot be used as an id.
        if (playingId == 0) {
            trace("startPlaying << SFAE_INVALID_PARAM playingId == 0");
            return CallConstants.Result.SFAE_INVALID_PARAM;
        }
        // Only one playback at a time. stopPlaying, or the completion callback, frees the slot.
        if (mPlayingId != 0) {
            trace("startPlaying << SFAE_INVALID_STATE mPlayingId != 0");
            return CallConstants.Result.SFAE_INVALID_STATE;
        }
        int result;

        Play playMode = loop?Play.SFAE_PLAY_CONTINUE:Play.SFAE_PLAY_ONE_SHOT;
        result = startFileStream(mFileInStreamId, path, null, IN, playMode, FilePlayingVolume);
        trace("startPlaying startFileStream " + result);
        // The id is stored only on success, so a failed start leaves the slot free.
        if (result == 0) {
            mPlayingId = playingId;
        }

        trace("startPlaying <<");
        return getErrorCode(result);
    }

    /**
	 * Start playing audio from byte array.
	 * @param loop		true if the audio is secheduled to be played repeatedly
	 * @param data		audio data for playing
	 * @param playingId playing identifier
	 * @return SUCCESSFUL					The operation has succeeded.<br>
	 * @return SFAE_FILE_NOT_FOUND			The file specified could not be found	.<br>
	 * @return SFAE_FILE_READ_ERROR			Reading the file, try again later;.<br>
	 * @return SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return SFAE_CODEC_ERROR				Codec error.<br>
	 * @return SFAE_DEVICE_ERROR			Audio device error.<br>
	 * @return SFAE_FORMAT_ERROR			The given format is erroneous.<br>
	 * @return SFAE_INSUFFICIENT_MEMORY		Insufficient memory error.<br>
	 * @return SFAE_LIMITED					This profile has reached the simultaneous operation limit.<br>
	 * @return SFAE_NETWORK_ERROR			Network communication error<br>
	 * @return SFAE_SYSTEM_ERROR			A call that should return a pointer returned zero.<br>
	 * @return SFAE_PROGRAM_ERROR			Program error, try again later.<br>
	 */
    synchronized CallConstants.Result startPlaying(boolean loop, byte[] data, int playingId) {
        trace("startPlaying >> loop=" + loop +", byte[] data=" + data + ", playingId" + playingId);
        if (playingId == 0) {
            trace("startPlaying << SFAE_INVALID_PARAM playingId == 0");
            return CallConstants.Result.SFAE_INVALID_PARAM;
        }
        if (mPlayingId != 0) {
            trace("startPlaying << SFAE_INVALID_STATE mPlayingId != 0");
            return CallConstants.Result.SFAE_INVALID_STATE;
        }
        int result;

        Play playMode = loop?Play.SFAE_PLAY_CONTINUE:Play.SFAE_PLAY_ONE_SHOT;
        // The buffer overload passes a null path and plays from data.
        result = startFileStream(mFileInStreamId, null, data, IN, playMode, FilePlayingVolume);
        trace("startPlaying startFileStream " + result);
        if (result == 0) {
            mPlayingId = playingId;
        }

        trace("startPlaying <<");
        return getErrorCode(result);
    }

    /**
	 * Stop playing file.
	 */
    synchronized void stopPlaying() {
        trace("stopPlaying >>");
        if (!mAudioEngine.isIdle(mConferenceId, mFileInStreamId)) {
            mAudioEngine.stopStream(mConferenceId, mFileInStreamId);
            trace("stopPlaying mAudioEngine.stopStream");
        }
        // Cleared even if the stream was already idle. No completion callback is sent for a
        // stopped playback.
        mPlayingId = 0;
        trace("stopPlaying <<OK. set mPlayingId = 0");
    }

    synchronized CallConstants.Result startPlayTone(Context context, String fileName, int type) {
        trace("startPlayTone >> ");
        // The tone path goes straight to the engine and neither uses the file-in stream nor
        // touches mPlayingId.
        int result = mAudioEngine.startPlayTone(context, fileName, type);
        trace("startPlayTone mAudioEngine.startPlayTone " + result);
        trace("startPlayTone << ");
    	return getErrorCode(result);
    }
    
    synchronized void stopPlayTone() {
    	trace("stopPlayTone >> ");
    	mAudioEngine.stopPlayTone();
        trace("stopPlayTone mAudioEngine.stopPlayTone");
        trace("stopPlayTone << ");
    }
    
    /**
	 * Get playing id
	 * @return			playingID
	 */
    synchronized int getPlayingId() {
        return (mPlayingId);
    }
    
    /**
	 * is playing ?
	 * @return			true when playing
	 */
    synchronized boolean isFilePlaying() {
        boolean bResult = mAudioEngine.isRunning(mConferenceId, mFileInStreamId);
        trace("isFilePlaying()="+ bResult);
        return (bResult);
    }
    
    /**
	 * find codec
	 * @param codec 	codec name
	 * @return 			AUdioCodecType retrieved from Codec name
	 */
    synchronized CallConstants.AudioCodecType findCodec(String codec) {
    	// Returns the application enum, unlike the engine's findCodec, which returns an index.
    	return getCodecFromName(codec);
    }

    /**
	 * Get current codec
	 * @return 				AUdioCodecType retrieved from Codec name
	 */
    synchronized CallConstants.AudioCodecType getCurrentCodec() {
    	trace("getCurrentCodec >>");
        int[] codec = {-1};
        String[] name = {""};
        CallConstants.AudioCodecType result;
        int iRet;
        iRet = mAudioEngine.getCurrentCodec(mConferenceId, mNetworkStreamId, codec, null, null);
        trace("getCurrentCodec mAudioEngine.getCurrentCodec " + iRet);
        if (iRet != 0) {
            trace("getCurrentCodec <<");
            return CallConstants.AudioCodecType.OTHER_CODEC;
        }
        // The engine's codec index is turned into a name and then mapped. Either step failing
        // gives OTHER_CODEC.
        iRet = mAudioEngine.getCodecName(codec[0], name);
        trace("getCurrentCodec mAudioEngine.getCurrentCodec " + iRet);
        if (iRet != 0) {
            trace("getCurrentCodec <<");
            return CallConstants.AudioCodecType.OTHER_CODEC;
        }
        result = getCodecFromName(name[0]);
        trace("getCurrentCodec << return " + result);
        return result;
    }

    /**
	 * Get AudioCodecType from its name
	 * @param codecName name of codec
	 * @return AUdioCodecType retrieved from its name
	 */
    private CallConstants.AudioCodecType getCodecFromName(String codecName) {
    	// Exact, case-sensitive match on the RTP codec names. A null name gives OTHER_CODEC.
    	if ("PCMU".equals(codecName)) return CallConstants.AudioCodecType.G711u_law;
        if ("PCMA".equals(codecName)) return CallConstants.AudioCodecType.G711a_law;
        if ("G729".equals(codecName)) return CallConstants.AudioCodecType.G729a;
        if ("G722".equals(codecName)) return CallConstants.AudioCodecType.G722;
        return CallConstants.AudioCodecType.OTHER_CODEC;
    }

    /**
	 * Set up and Start file stream .
	 * @param streamId					Iidentifier of stream.
	 * @param path						File path
	 * @param data						Audio data as byte array
	 * @param dir						direction.
	 * @param playMode					play mode.
	 * @param nVolume					volume offset.
	 * @return SFAE_INVALID_STATE			Invalid State<br>
	 * @return SUCCESSFUL					The operation has succeeded.<br>
	 * @return SFAE_SYSTEM_ERROR			A call that should return a pointer returned zero.<br>
	 * @return SFAE_PROGRAM_ERROR			Program error, try again later.<br>
	 * @return SFAE_FORMAT_ERROR			The given format is erroneous.<br>
	 * @return SFAE_FILE_NOT_FOUND			The file specified could not be found	.<br>
	 * @return SFAE_FILE_READ_ERROR			Reading the file, try again later.<br>
	 * @return SFAE_LIMITED					This profile has reached the simultaneous operation limit.	<br>
	 * @return SFAE_INSUFFICIENT_MEMORY		Insufficient memory error.<br>
	 * @return SFAE_CODEC_ERROR				Codec error.<br>
	 * @return SFAE_FILE_WRITE_ERROR		Writing the file, try again later.<br>
	 * @return SFAE_DEVICE_ERROR			Audio device error.<br>
	 * @return SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return SFAE_NETWORK_ERROR			Network communication error.<br>
	 * @return SFAE_INSUFFICIENT_BUFFER		The data area passed to a system call is too small.<br>
	 * @return SFAE_LIMITED					This profile has reached the simultaneous operation limit.<br>
	 * @return SFAE_UNSUPPORTED				Parameters passed contained an unsupported option.<br>
	 * @return SFAE_FATAL_ERROR				An attempt was made to perform an action not permitted by the operating system.<br>
	 * @return SUCCESSFUL					The operation has succeeded.<br>
	 */
    private int startFileStream(
                                    int streamId,
                                    String path,
                                    byte[] data,
                                    StreamDirection dir,
                                    Play playMode,
                                    int nVolume
                                ) {
        trace( String.format("startFileStream << streamId=%s, path%s, data%s, dir%s, playMode%s, volume%s",
        		streamId,
        		path,
        		data,
        		dir,
        		playMode,
        		nVolume)
        		);

        if(Configurations.LogTrace) {
            StringBuffer sb = new StringBuffer();
            sb.append("startFileStream (path=").append(path)
            .append(" dir=").append(dir)
            .append(" data= ").append(data==null?0:data.length)
            .append(" mode=").append(playMode)
            .append(" vol=").append(nVolume).append(")");
            trace(sb.toString());
        }

        int result = -1; // set default value
        try {
        	// Exactly one of path and data is set by the callers. Setup is followed by start, and
        	// any failure stops the stream so it returns to idle. The raw engine code is returned.
        	result = mAudioEngine.setupFileStream(mConferenceId, streamId, dir, path,
                                                    data, //data
                                                    playMode, nVolume);
            trace("startFileStream mAudioEngine.setupFileStream " + result);
            if (result != 0) {
                throw new RuntimeException("SFAESetupFileStream(" + dir.toString() + ") error " + result);
            }
            result = mAudioEngine.startFileStream(mConferenceId, streamId);
            trace("startFileStream mAudioEngine.startFileStream " + result);
            if (result != 0) {
                throw new RuntimeException("SFAEStartFileStream(" + dir.toString() + ") error " + result);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            trace("startFileStream mAudioEngine.stopStream");
            mAudioEngine.stopStream(mConferenceId, streamId);
        }
        trace("startFileStream <<");
        return result;
    }
    
    /**
     * Start network stream.
     * @param codecIndex				Codec for setting up codec.
     * @param payloadType				Payload type.
     * @param remoteAddress				remote IP address
     * @param remotePort				remote Port
     * @return the engine's result; 0 when the stream started
     */
    private int startNetworkStream(int codecIndex, int payloadType, String remoteAddress, int remotePort) {
    	synchronized (this) {
            int result = -1; // set default value

            trace( String.format("startNetworkStream << codec=%s, pt%s, remoteAddress%s, remotePort%s",
                	codecIndex,
                	payloadType,
                	remoteAddress,
                	remotePort) );

            if(Configurations.LogTrace) {
                StringBuffer sb = new StringBuffer();
                sb.append("startNetworkStream (codecIndex=").append(codecIndex)
                .append(" payloadType=").append(payloadType)
                .append(" remoteAddress=").append(remoteAddress)
                .append(" remotePort=").append(remotePort);
                trace(sb.toString());
            }

            synchronized (this) {
                try {
                    //audio codec setup
                    result = mAudioEngine.setupCodec(mConferenceId, mNetworkStreamId, codecIndex, payloadType, payloadType);

                    trace("startNetworkStream mAudioEngine.setupCodec " + result);
                    if (result != 0) {
                        throw new RuntimeException("SFAESetupCodec error " + result);
                    }

                    trace("startNetworkStream >> startNetworkStream");
                    //network stream start
                    result = mAudioEngine.startNetworkStream(mConferenceId, mNetworkStreamId, remoteAddress, remotePort, remotePort+1);

                    trace("startNetworkStream mAudioEngine.startNetworkStream "+ result);
                    if (result != 0) {
                        throw new RuntimeException("SFAEStartNetworkStream error " + result);
                    }
                    
                    // wait until audio stream running
                    try {
                    	// wait(2) pauses about 2 ms and releases the monitor meanwhile. An
                    	// interrupt only ends the pause early.
                    	wait(2);
                    } catch (InterruptedException e) {
                    	e.printStackTrace();
                    }

                    trace("startNetworkStream completed: " + result + "Audio : " + isNetworkStreamRunning());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    Configurations.errorTrace(Tag, "startNetworkStream error, stop stream ...");
                    // Any failure in codec setup or start stops the network stream here, and its
                    // code is returned to the caller.
                    mAudioEngine.stopStream(mConferenceId, mNetworkStreamId);
                }
            }
            trace("startNetworkStream <<");
            return result;
    	}
    }

    /**
	 * Stop network stream.
	 */
    private void stopNetworkStream() {
        // Private. Every caller already holds this object's monitor.
        trace("stopNetworkStream >>");
        if (!mAudioEngine.isIdle(mConferenceId, mNetworkStreamId)) {
            mAudioEngine.stopStream(mConferenceId, mNetworkStreamId);
            trace("stopNetworkStream mAudioEngine.stopStream");
        } else {
            trace("stopNetworkStream NetworkStream is already stopped");
        }
        trace("stopNetworkStream <<");
    }
    
    /**
	 * Set up audo device stream
	 * @param streamId							Identifier of stream
	 * @param deviceId							Identifier of device used for audio device.
	 * @param dir								direction for setting up network steam (SFAE_STREAM_DIRECTION_IN, SFAE_STREAM_DIRECTION_OUT, SFAE_STREAM_DIRECTION_INOUT)
	 * @param isLoadAecTuningFile 				true if AEC file should be load
	 * @return	SUCCESSFUL						The operation has succeeded.<br>
	 * @return	SFAE_CODEC_ERROR				Codec error.<br>
	 * @return	SFAE_DEVICE_ERROR				Audio device error.<br>
	 * @return	SFAE_FORMAT_ERROR				The given format is erroneous.<br>
	 * @return	SFAE_INSUFFICIENT_MEMORY		Insufficient memory error.<br>
	 * @return	SFAE_INVALID_PARAM				Invalid parameter passed to a function.<br>
	 * @return	SFAE_LIMITED					This profile has reached the simultaneous operation limit.<br>
	 * @return	SFAE_PROGRAM_ERROR				Program error, try again later<br>
	 * @return	SFAE_SYSTEM_ERROR				A call that should return a pointer returned zero<br>
	 */
    private int setupDeviceStream(int streamId, int deviceId, StreamDirection dir, boolean isLoadAecTuningFile) {
        trace( String.format("setupDeviceStream >> streamId=%s, deviceId=%s, dir=%s, isLoadAecTuningFile=%s",
        		streamId,
        		deviceId,
        		dir,
        		isLoadAecTuningFile)
        		);
        int result = -1;
        try {
        	// A stream that is not idle is stopped before it is set up again. wait() needs this
        	// object's monitor, and every caller here holds it (setupAndStartDeviceStream is
        	// synchronized, and changeSpeaker calls the three-argument overload). Calling this
        	// from code that does not hold the monitor throws IllegalMonitorStateException.
        	if (!mAudioEngine.isIdle(mConferenceId, streamId)) {
        		Configurations.errorTrace(Tag, "setupDeviceStream deviceId already open.... stop stream");
              mAudioEngine.stopStream(mConferenceId, streamId);
              trace("setupDeviceStream mAudioEngine.stopStream OK");
              trace("setupDeviceStream wait " + DeviceReopenInterval + " ms");
              try {
                  wait(DeviceReopenInterval);
              } catch (InterruptedException e) {
                  e.getStackTrace();
              }
        	}
        	result = mAudioEngine.setupDeviceStream(mConferenceId, streamId, dir, deviceId);
            trace("setupDeviceStream mAudioEngine.setupDeviceStream " + result);
            if (result != 0) {
                throw new RuntimeException("setupDeviceStream error " + result);
            }
            // A freshly set up microphone is always unmuted, so a mute left over from an earlier
            // call does not carry over. muteMic is synchronized, and since the monitor is
            // reentrant this nested call does not block.
            if (deviceId==MicId) {
                trace("setupDeviceStream MicId reset mute status");
                muteMic(false);
			}

            // The echo-canceller string is sent only when the canceller is available and a
            // parameter has already been stored. mEchoCancellerParameter stays null until
            // setEchoCancellerParameter is first called from outside, and until then this block is
            // skipped.
            if(mEchoCancellerAvailable && mEchoCancellerParameter!=null && !mEchoCancellerParameter.isEmpty()) {
				CallConstants.EchoCancellerType nECType;
				int nECLevel;
				// The loudspeaker always gets the HANDSFREE type at level 2. Every other device
				// takes its type and level from the service. Both branches overwrite
				// mEchoCancellerParameter, so it always holds the value for the last device that
				// was set up.
				if (deviceId==OutSpeakerId) {
					nECType = CallConstants.EchoCancellerType.HANDSFREE;
					nECLevel = 2;
					setEchoCancellerParameter(nECType, nECLevel);
					trace("setupDeviceStream setEchoCancellerLevel HANDSFREE ");
				} else {
					nECType = mImpl.getService().getEchoCancellerType();
					nECLevel = mImpl.getService().getEchoCancellerLevel();
					setEchoCancellerParameter(nECType, nECLevel);
					trace("setupDeviceStream setEchoCancellerLevel default");
				}

				// A failure here is only logged, but it overwrites result. The method then returns
				// this code even though the device stream itself was set up.
				result = mAudioEngine.setEchoCancellerConfig(mConferenceId, streamId, 384, mEchoCancellerParameter.getBytes());
				trace("setupDeviceStream mAudioEngine.setEchoCancellerConfig " + result);
				if (result != 0) {
					Configurations.errorTrace(Tag, "setupDeviceStream aec param set error=" + result);
				}
			}

            // The tuning file is looked up at the root of external storage and used only if it
            // exists. The engine is given the path bytes, not the file contents.
            if(isLoadAecTuningFile) {
                String path = Environment.getExternalStorageDirectory().getPath()
                + File.separator + EchoCancellerParameterFileName;

                if(new File(path).exists()) {
                    trace("setupDeviceStream AEC Parameter file exists");
                    result = mAudioEngine.setEchoCancellerConfig(mConferenceId, streamId, 0, path.getBytes());
                    trace("setupDeviceStream mAudioEngine.setEchoCancellerConfig " + result);
                    if (result != 0) {
                        Configurations.errorTrace(Tag, "setupDeviceStream aec param file load error=" + result);
                    }
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            mAudioEngine.stopStream(mConferenceId, streamId);
        }
        trace("setupDeviceStream <<");
        return result;
    }

    private int startDeviceStream(int streamId) {
    	trace( String.format("startDeviceStream >>") );
    	
    	// This controller is registered as the headset listener, and the receiver is registered,
    	// on every start. This happens before the engine call, so registration takes place even
    	// when the start fails. stopDeviceStreams and cleanup unregister it.
    	AudioAdapter audioAdapter = AudioAdapter.getInstance();
    	audioAdapter.setOnReceiverListener(this);
    	audioAdapter.registerHeadsetPluggedReceiver(getContext());

        int result = -1;
        try {
	        result = mAudioEngine.startDeviceStream(mConferenceId, streamId);
	        trace("startDeviceStream mAudioEngine.startDeviceStream " + result);
	        if (result != 0) {
	            throw new RuntimeException("setupDeviceStream error " + result);
	        }
        } catch (RuntimeException e) {
            e.printStackTrace();
            trace("startDeviceStream mAudioEngine.stopStream");
            mAudioEngine.stopStream(mConferenceId, streamId);
        }
        trace("startDeviceStream <<");
        return result;
    }

    /**
	 * Set up and start audo dev./<br>
	 * IN: microphone
	 * OUT: speaker
	 * @param streamId						Identifier of stream
	 * @param deviceId						Identifier of device used for audio device.
	 * @param dir							direction for setting up network steam (SFAE_STREAM_DIRECTION_IN, SFAE_STREAM_DIRECTION_OUT, SFAE_STREAM_DIRECTION_INOUT)
	 * @param isLoadAecTuningFile 			true if AEC file should be load
	 * @return	SUCCESSFUL					The operation has succeeded.<br>
	 * @return	SFAE_CODEC_ERROR			Codec error.<br>
	 * @return	SFAE_DEVICE_ERROR			Audio device error.<br>
	 * @return	SFAE_FORMAT_ERROR			The given format is erroneous.<br>
	 * @return	SFAE_INSUFFICIENT_MEMORY	Insufficient memory error.<br>
	 * @return	SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return	SFAE_LIMITED				This profile has reached the simultaneous operation limit.<br>
	 * @return	SFAE_PROGRAM_ERROR			Program error, try again later<br>
	 * @return	SFAE_SYSTEM_ERROR			A call that should return a pointer returned zero<br>
	 */
    synchronized private int setupAndStartDeviceStream(int streamId, int deviceId, StreamDirection dir, boolean isLoadAecTuningFile) {
        trace( String.format("setupAndStartDeviceStream >> streamId=%s, deviceId=%s, dir=%s, isLoadAecTuningFile=%s",
            	streamId,
            	deviceId, 
            	dir,
            	isLoadAecTuningFile) );
        
        // startDeviceStream runs even when setup reported an error. Only the start code is
        // returned.
        int result = setupDeviceStream(streamId, deviceId, dir, isLoadAecTuningFile);
        trace("setupAndStartDeviceStream setupDeviceStream " + result);

        result = startDeviceStream(streamId);
        trace("setupAndStartDeviceStream startDeviceStream " + result);

        trace("setupAndStartDeviceStream <<");
        return result;
    }
    
	private int setupDeviceStream(int streamId, int deviceId, StreamDirection dir) {
        trace( String.format("setupDeviceStream >> streamId=%s, deviceId=%s, dir=%s",
        		streamId,
        		deviceId, 
        		dir)
        		);
        // This overload never loads the AEC tuning file.
        int result = setupDeviceStream(streamId, deviceId, dir, false);
        trace("setupDeviceStream <<result=" + result);
        return result;
    }

    /**
	 * stop device stream (mic, speaker).
	 */
    void stopDeviceStreams() {
        trace("stopDeviceStreams >>");
        if (!mAudioEngine.isIdle(mConferenceId, mDeviceOutStreamId)) {
            trace("stopDeviceStreams mAudioEngine.stopStream mDeviceOutStreamId");
            mAudioEngine.stopStream(mConferenceId, mDeviceOutStreamId);
            trace("stopDeviceStreams: set mDeviceOutId = OutSpeakerId");
            // The previous output id is kept in mLastSpeaker so getRecentSpeaker can report it
            // after the reset.
            mLastSpeaker = mDeviceOutId;
            mDeviceOutId = OutSpeakerId;//reset to default
        } else {
            trace("stopDeviceStreams DeviceOutStream is already stopped");
        }
        if (!mAudioEngine.isIdle(mConferenceId, mDeviceInStreamId)) {
            trace("stopDeviceStreams mAudioEngine.stopStream mDeviceInStreamId");
            mAudioEngine.stopStream(mConferenceId, mDeviceInStreamId);
            trace("stopDeviceStreams: set mDeviceInId = MicId");
            mDeviceInId = MicId;//reset to default
        } else {
            trace("stopDeviceStreams DeviceInStream is already stopped");
        }
        // Unregisters the headset receiver even when neither stream was running.
        AudioAdapter audioAdapter = AudioAdapter.getInstance(); 
        audioAdapter.unregisterHeadsetPluggedReceiver(getContext());
        trace("stopDeviceStreams <<");
    }
    
    @Override
    /**
	 * Callback : SFAudioEngine error
	 * @param conferenceId			Identifier of conference
	 * @param streamId				Identifier of stream
	 * @param result				Resultant error code returned from the framework
	 */
    public void onErrorNotify(int conferenceId, int streamId, final int result) {
        trace("onErrorNotify >> (" + conferenceId + "," + streamId + "," + result + ")");
        // The error is handed to the Handler's thread. The Runnable stores its own copy of the
        // code through setResult.
        mHandler.post(new Runnable() {
            int result;	//error code to report

            @Override
            public void run() {
                trace("onErrorNotify#run >>");
                AudioCallbackListener l = null;
                // mListener is read under this object's lock. The constructor guarantees it is
                // never null.
                synchronized (AudioController.this) {
                    l = mListener;
                }
                if (l != null) {
                	trace("onErrorNotify#run listener.onAudioError");
                    // Codes that getErrorCode does not list reach the listener as SFAE_OTHER.
                    l.onAudioError(getErrorCode(result));
                }
                trace("onErrorNotify#run <<");
            }
            Runnable setResult(int result) {
                this.result = result;
                return this;
            }
        }.setResult(result));
        trace("onErrorNotify <<");
    }

    
    /**
	 * Callback : SFAudioEngine network stream
	 * @param conferenceId			Identifier of conference
	 * @param streamId				Identifier of stream
	 * @param profile				Profile identifier
	 * @param result				Resultant error code returned from the framework
	 */
    @Override
    public void onNetworkStreamConnected(int conferenceId,
							           int streamId,
							           Profile profile,
							           int result) {
        trace("onNetworkStreamConnected >> uConferenceId: " + conferenceId +
        		" uStreamId: " + streamId + " eProfile: " + profile + " eResult: " + result);
        // Connect, disconnect, ICE and DTMF callbacks only log and change no state.
        if(result != 0) {
            trace("onNetworkStreamConnected << Error");
            return;
        }
        trace("onNetworkStreamConnected <<");
    }

    @Override
    /**
     * Audio network disconnect
     * @param conferenceId			Identifier of conference
     * @param streamId				Identifier of stream
     * @param profile				Profile identifier
     * @param result				Resultant error code returned from the framework
     */
    public void onNetworkStreamDisconnected(int conferenceId,
							            int streamId,
							            Profile profile,
							            int result) {
    	trace("onNetworkStreamDisconnected >> uConferenceId: " + conferenceId +
				" uStreamId: " + streamId + " eProfile: " + profile + " eResult: " + result);
        if(result != 0) {
        	trace("onNetworkStreamDisconnected << Error");
            return;
        }
        trace("onNetworkStreamDisconnected <<");
    }
    

    /**
     * Callback : ICE
	 * @param conferenceId 			Identifier of conference
	 * @param streamId				Identifier of stream
	 * @param result				Result code
	 * @param component				ICE component type
	 * @param type					ICE candidate type
	 * @param address				IP address
	 * @param pt					Port
     */
	@Override
	public void onIceCompleted(int conferenceId, int streamId, int result,
			IceComponentType component, IceCandidateType type, String address,
			int pt) {
		trace("onIceCompleted >> uConferenceId: " + conferenceId +
				" uStreamId: " + streamId + " nResult: " + result + " eComponent: " + component +
				" eRemoteCandType: " + type + " pcszAddress: " + address + " usPort: " + pt);
		trace("onIceCompleted >>");
	}
	
    @Override
    /**
	 * Called when a file stream completes playing its entire conent
	 * @param conferenceId			Identifier of conference
	 * @param streamId				Identifier of stream
	 */
    public void onPlayFileComplete(int conferenceId, int streamId) {
    	trace( String.format("onPlayFileComplete >> + conferenceId=%s, streamId=%s", conferenceId, streamId) );
        // The engine calls this on its own thread. The work is posted to mHandler so the listener
        // runs on the Handler's thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                trace("onPlayFileComplete#run >>");
                int id;
                synchronized (AudioController.this) {
                    // The id is read and cleared under the lock, and the listener is called
                    // outside it, so the listener may start a new playback. Any file-stream
                    // completion clears the slot. If stopPlaying ran first, the listener receives
                    // 0.
                    id = mPlayingId;
                    trace("onPlayFileComplete#run set mPlayingId=0");
                    mPlayingId = 0;
                }
                trace("onPlayFileComplete#run mListener.onCompletePlayAudioFile (playingId="+id+")");
				mListener.onCompletePlayAudioFile(id);
                trace("onPlayFileComplete#run <<");
            }
        });
    }

    @Override
    /**
	 * Called when an incoming DTMF signal is detected.<br>Callback.
	 * @param conferenceId			Identifier of conference
	 * @param streamId				Identifier of stream
	 * @param result 				received DTMF
	 */
    public void onRecvDtmf(final int conferenceId, final int streamId, final String result)
    {
    	trace( String.format("onRecvDtmf >> + conferenceId=%s, streamId=%s, result=%s", conferenceId, streamId, result) );
    	trace("onRecvDtmf <<");
    }

    /**
     * Returns Result from result code
     * @param code			Result code
     * @return Result for appolication
     */
    private CallConstants.Result getErrorCode(int code) {
    	CallConstants.Result retCode;
        // Maps engine codes to Result. -999 and -4 both give SFAE_INVALID_STATE. The -1 default
        // that callers start from gives SFAE_PROGRAM_ERROR, and any unlisted code gives
        // SFAE_OTHER.
        switch(code) {
            case 0:
            	retCode = CallConstants.Result.SUCCESSFUL;
                break;
            case -5:
            	retCode = CallConstants.Result.SFAE_UNSUPPORTED;
                break;
            case -3:
            	retCode = CallConstants.Result.SFAE_INVALID_PARAM;
                break;
            case -999:
            case -4:
            	retCode = CallConstants.Result.SFAE_INVALID_STATE;
                break;
            case -6:
            	retCode = CallConstants.Result.SFAE_INSUFFICIENT_MEMORY;
                break;
            case -7:
            	retCode = CallConstants.Result.SFAE_INSUFFICIENT_BUFFER;
                break;
            case -21:
            	retCode = CallConstants.Result.SFAE_FILE_NOT_FOUND;
                break;
            case -23:
            	retCode = CallConstants.Result.SFAE_FILE_READ_ERROR;
                break;
            case -22:
            	retCode = CallConstants.Result.SFAE_FILE_WRITE_ERROR;
                break;
            case -2:
            	retCode = CallConstants.Result.SFAE_SYSTEM_ERROR;
                break;
            case -1:
            	retCode = CallConstants.Result.SFAE_PROGRAM_ERROR;
                break;
            case -8:
            	retCode = CallConstants.Result.SFAE_NETWORK_ERROR;
                break;
            case -11:
            	retCode = CallConstants.Result.SFAE_FORMAT_ERROR;
                break;
            case -9:
            	retCode = CallConstants.Result.SFAE_CODEC_ERROR;
                break;
            case -10:
            	retCode = CallConstants.Result.SFAE_DEVICE_ERROR;
                break;
            case -65535:
            	retCode = CallConstants.Result.SFAE_FATAL_ERROR;
                break;
            case -31:
            	retCode = CallConstants.Result.SFAE_LIMITED;
                break;
            default:
            	retCode = CallConstants.Result.SFAE_OTHER;
                break;
        }
        return retCode;
    }
    
    /**
     * Is cancel echo available ?
	 * @param available 							true if available
	 * @return SUCCESSFUL	The operation has succeeded.<br>
	 * @return INVALID_STATE	The network stream is running.<br>
     */
    public Result setEchoCancellerAvailable(Boolean available) {
    	trace("setEchoCancellerAvailable available="+available);
    	Result result;
    	// Refused while the network stream is running. A null Boolean throws NullPointerException
    	// when it is unboxed.
    	boolean bResult = mAudioEngine.isRunning(mConferenceId, mNetworkStreamId);
    	if( bResult )
    	{
    		Configurations.errorTrace(Tag, "setEchoCancellerAvailable called on Invalid State");
    		result = CallConstants.Result.INVALID_STATE;
    	}
    	else
    	{
    		mEchoCancellerAvailable = available;
    		result = CallConstants.Result.SUCCESSFUL;
    	}
		
    	return result;
    }
    /**
     * Sets level of cancelling echo 
	 * @param type 							echo canceller type
	 * @param level 						echo canceller level
	 * @return true
     */
    public boolean setEchoCancellerParameter(CallConstants.EchoCancellerType type, int level) {
    	trace("setEchoCancellerParameter type="+type + ", level="+level);
		// Always returns true, and the value is stored even if no device stream exists yet.
		mEchoCancellerParameter= String.format("%d-%d", type.toValue(), level);
    	trace("setEchoCancellerParameter mEchoCancellerParameter="+mEchoCancellerParameter);
    	return true;
    }

    /**
	 * stop & set up audio network stream
	 * @param strAddress					IP address
	 * @param port							Port
	 * @param dir							StreamDirection
	 * @return	SFAE_CODEC_ERROR			Codec error<br>
	 * @return	SFAE_DEVICE_ERROR			Audio device error.<br>
	 * @return	SFAE_FILE_WRITE_ERROR		Writing the file, try again later.<br>
	 * @return	SFAE_FORMAT_ERROR			The given format is erroneous.<br>
	 * @return	SFAE_INSUFFICIENT_MEMORY	Insufficient memory error.<br>
	 * @return	SFAE_INVALID_PARAM			Invalid parameter passed to a function.<br>
	 * @return	SFAE_LIMITED				This profile has reached the simultaneous.<br>
	 * @return	SFAE_PROGRAM_ERROR			Program error, try again later.<br>
	 * @return	SFAE_SYSTEM_ERROR			A call that should return a pointer returned zero.<br>
	 * @return	SUCCESSFUL					The operation has succeeded.<br>
	 */
    synchronized int stopAndSetupNetworkStream(String strAddress, int port, StreamDirection dir) {
    	trace( String.format("stopAndSetupNetworkStream >> address=%s, port=%s, direction=%s", strAddress, port, dir) );
    	String[] localAddress = {strAddress};
    	int[] localPort = {port};
    	int result = mAudioEngine.getLocalAddress(mConferenceId, mNetworkStreamId, Profile.SFAE_PROFILE_RTP, localAddress, localPort);
    	trace("stopAndSetupNetworkStream mAudioEngine.getLocalAddress=" + result);
       trace("stopAndSetupNetworkStream mAudioEngine.stopStream");
		// The stream is stopped without checking its state and then set up again with the given
		// direction. A setup failure is thrown to the caller and not mapped. 0 is returned on
		// success.
		mAudioEngine.stopStream(mConferenceId, mNetworkStreamId);

        // wait until network stream stop
        try {
            // Each wait(2) pauses about 2 ms and releases the monitor meanwhile.
            wait(2);
        } catch (InterruptedException e) {
            e.getStackTrace();
        }
        
        trace("stopAndSetupNetworkStream mAudioEngine.setupNetworkStream");
    	result = mAudioEngine.setupNetworkStream(mConferenceId, mNetworkStreamId, dir, Profile.SFAE_PROFILE_RTP, Proto.SFAE_PROTO_IPV4, strAddress, port);
    	if ( result != 0) {
    		throw new RuntimeException("setupNetworkStream error " + result );
    	}
    	
    	// wait until network stream start
        try {
            wait(2);
        } catch (InterruptedException e) {
            e.getStackTrace();
        }
    	
    	trace("stopAndSetupNetworkStream <<");
    	return result;
    }
    
    /**
	 * Set Speaker On/Off
	 * @param audioManager	
	 * @param isOn new mode
	 */
    void setSpeakerphoneOn(AudioManager audioManager, boolean isOn) {
        trace("setSpeakerphoneOn <<");
        trace("setSpeakerphoneOn: Set speaker on if bluetooth is not connected");
		boolean isBluetoothAudioConnected = mImpl.getService().isBluetoothAudioConnected();
        trace("setSpeakerphoneOn: isBluetoothAudioConnected=" + isBluetoothAudioConnected);
		// While Bluetooth audio is connected, the system speakerphone setting is left unchanged.
		if (!isBluetoothAudioConnected ) {
			Configurations.trace(Tag, "setSpeakerphoneOn: AudioManager setSpeakerphoneOn: " + isOn);
			audioManager.setSpeakerphoneOn(isOn);
		}
        trace("setSpeakerphoneOn >>");
    }
}
