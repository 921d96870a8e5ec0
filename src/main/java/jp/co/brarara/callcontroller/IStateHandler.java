/*
 * Declares every operation and event callback that a call-service state handler must answer. They
 * cover entering and leaving a state, audio and microphone control, registration, license
 * authentication, 3G telephony and Bluetooth events, placing, holding and ending calls, SIP engine
 * and session callbacks, network changes, media preparation, recording and audio crypto setup.
 * Commands mostly return a Result or an int status, while event callbacks return nothing. Each
 * implementation decides what a given state does with each call.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Result;

interface IStateHandler {
	
	/**
	 * enter gets the state being left and leave gets the state about to be entered, so a handler
	 * sees both ends of a transition.
	 */
	public Result enter(ServiceState preState);
	public Result leave(ServiceState nextState);
	
	public Result muteMic(boolean mute);
	public boolean isMicMute();
	
	public Result muteRingtone(boolean mute);
	
	public Result changeSpeaker(AudioOutputDevice device);
	
	public Result startRegister();
	public Result stopRegister();
	
	public Result startAuthentication(String promotionCode);
	public Result abortAuthentication();
	public void onCompleteAuthAtInitialization(Result result);
	public void onCompleteAuthAtCall(Result result);
	public void onCompleteAuthUser(LicenseState status, String promoCode, Result result);
	
	public void onBluetoothDeviceConnected();
	public void onBluetoothDeviceDisconnected();	
	
	public void on3GOffHook();
	public void on3GRinging();
	public void on3GIdle();
	
	public Result connect(String remoteNumber, MediaType mediaType);
	public Result answer(String remoteNumber);
	
	public void disconnect();
	
	public Result holdMute(boolean isHold);
	/**
	 * Hold, re-invite, media change and transfer return int status codes rather than a Result.
	 */
	public int startHold(int localId, int direction);
	public int stopHold(int localId, int direction);
	
	public int sendReInvite();
	public int changeMedia(int localId, int mediaType);

	public void onSupreeInit(Result result);
	public void onReinitialization();
	public void onSupreeStarting(Result result);
	public void onSupreeIdle(Result result);
	public void onSupreeInactive(Result result);
	public void onSupreeStopping(Result result);
	
	public void onSessionCalling(Result result);
	public void onSessionCallingRingback(Result result);
	public void onSessionRinging(Result result);
	public void onSessionConnected(Result result);
	public void onSessionIdle(Result result);
	public void onSessionDisconnecting(Result result);

	public int setSipUnregisterAtStart(int outCallMode);
	public int setSipUnregisterAtStop(int outCallMode);

	/**
	 * Receives the network in use and the one just connected, and returns the Network that the
	 * caller should continue with.
	 */
	public CallConstants.Network onNetworkConnected(
			CallConstants.Network current, 
			CallConstants.Network connected);
	public void onNetworkDisconnected();
	
	public void onCompleteBusyTone();

	public void onAudioError(Result result);
	
	/**
	 * The port count is passed as a plain int here, whereas IPCMediaListener.onPrepareMedia
	 * returns the ports through an array.
	 */
	public void onPrepareAudio(
			int localID, 
			IPCEncodingInfo[] listSupportedInfo, 
			int numPorts);
	public void onStartAudio(
			IPCEncodingInfo info, 
			String destIP, 
			int destPort, 
			int localID,
			IPCMediaCryptoInfo local,
			IPCMediaCryptoInfo remote);
	public void onStopAudio();

	public Result startAudioRecording(
			String filepath,
			int audiocodec);	
	public void stopAudioRecording();	
	public void onCompleteAnsweringRecording();
	public void onCompleteOnCallRecording();
	
	public void onSessionRingingExpired();
	
	public String getRemoteTelephoneNumber();
	public String getRemoteDisplayName();

	public MediaType getMediaType();

	public int pauseSendingNetworkStream(int action);
	
	public void onCompletePlayAudio(AudioPlaying audioPlaying);

	public Result setDtmfParam();

	public int transferBlind(String str);
	
    /**
     * Returns a boxed Boolean, so the declared type admits null as well as true and false.
     */
    public Boolean onSetupAudioCrypto(
    		IPCEncodingInfo[] supportedInfo, 
    		long sid, 
    		String localKey);
    
    public void onClearAudioCrypto(int cid, String key);

}
