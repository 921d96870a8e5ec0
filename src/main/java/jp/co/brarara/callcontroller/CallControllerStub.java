/*
 * Exposes the call service to Binder clients: each IPCCallController.Stub method forwards one call
 * to the CallService held in mService. On the way it converts between the ints and Strings that
 * cross the interface and the CallConstants enums the service uses. Incoming ints become enums
 * through each enum's valueOf, and enum results go back out through toValue(), except for two
 * media-type getters that send ordinal(). A few methods change units or filter input before
 * delegating: durations in seconds are multiplied by 1000, DTMF characters are checked against a
 * fixed set, and error codes become text through one of three sources. This stub keeps no call
 * state of its own; apart from the log tag, everything lives in the service.
 */
package jp.co.brarara.callcontroller;

import android.os.RemoteException;

import jp.co.brarara.supree.SupreeEmbedded;

/**
 * Package-private, so only code in this package can create it. Calls from other processes arrive
 * on Binder threads, so several of these methods can enter mService at the same time; any locking
 * has to live in the service.
 */
class CallControllerStub extends IPCCallController.Stub {

	/** Log tag */
	private String Tag = this.getClass().getSimpleName() + " " + this.hashCode();

	/** Call service */
	private CallService mService;

	/**
	 * Constructor
	 * 
	 * @param service
	 *            call service
	 */
	CallControllerStub(CallService service) {
		// No null check is made here; a null service only surfaces as a NullPointerException in
		// whichever interface method a client calls first.
		mService = service;
	}

	/**
	 * Debug log
	 * 
	 * @param message
	 *            message
	 */
	private void trace(String message) {
		// Every log line in this class goes through here with the same Tag. Methods that skip
		// trace, such as the hold, accept, reject and last-call getters, leave no log lines at
		// all.
		Configurations.trace(Tag, message);
	}

	@Override
	public void addCallListener(String sZID, IPCCallListener listener) throws RemoteException {
		trace("addCallListener");
		// The client id sZID travels with the listener to the service. addMediaListener below
		// reaches an addListener overload that takes IPCMediaListener, so both listener kinds
		// share one service-side entry point, selected by argument type.
		mService.addListener(sZID, listener);
	}

	@Override
	public void removeCallListener(String sZID, IPCCallListener listener) throws RemoteException {
		trace("removeCallListener");
		mService.removeListener(sZID, listener);
	}

	@Override
	public int initialize() throws RemoteException {
		trace("initialize >>");
		// initialize and cleanup log both entry and exit. A trace showing ">>" with no matching
		// "<<" therefore means the service call never returned.
		final CallConstants.Result ret = mService.initialize();
		trace("initialize <<");
		// The Result enum is flattened to its int form with toValue() for transport. Clients
		// decode it with the same mapping, and getErrorString turns such a code back into text.
		return ret.toValue();
	}

	@Override
	public void cleanup() throws RemoteException {
		trace("cleanup >>");
		mService.cleanup();
		trace("cleanup <<");
	}

	@Override
	public int startRegister() throws RemoteException {
		trace("startRegister");
		// Registration start and stop return the service's Result as an int, in the same way as
		// initialize; neither step is ordered or guarded here.
		final CallConstants.Result ret = mService.startRegister();
		return ret.toValue();
	}

	@Override
	public int stopRegister() throws RemoteException {
		trace("stopRegister");
		final CallConstants.Result ret = mService.stopRegister();
		return ret.toValue();
	}

	@Override
	public void changeApplicationLifecycle(String sZID, final int state) throws RemoteException {
		trace("changeApplicationLifecycle >> id=" + sZID + ", state=" + state);
		// The int state is mapped to a Lifecycle through valueOf. The Result is only logged,
		// because this interface method returns void, so a client cannot see whether the change
		// succeeded.
		CallConstants.Result ret = mService.changeActivityState(sZID, CallConstants.Lifecycle.valueOf(state));
		// valueOf is run a second time only to print the enum name beside the result in the same
		// log line.
		trace("changeApplicationLifecycle(state=" + CallConstants.Lifecycle.valueOf(state) + ") " + ret);
		trace("changeApplicationLifecycle <<");
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#getErrorString(int)
	 */
	@Override
	public String getErrorString(int resultCode) throws RemoteException {
		trace("getErrorString");
		String sReturnString;

		// The int code is mapped back to a Result, because that enum records which text source
		// applies.
		CallConstants.Result res = CallConstants.Result.valueOf(resultCode);

		// getStringResourceId selects the source. A value of -1 means no text, -2 means the text
		// comes from the SupreeEmbedded library, and any other value is treated as an Android
		// string resource id read through the service.
		int id = res.getStringResourceId();
		if (id == -1) {
			sReturnString = "";
		} else if (id == -2) {
			// The raw resultCode is passed rather than the enum, so the library looks up exactly
			// the number the client sent.
			sReturnString = SupreeEmbedded.getInstance().getString_SUPREE_RESULT(resultCode);
		} else {
			sReturnString = mService.getString(id);
		}

		// Either lookup may yield null; this turns null into an empty string, so the method never
		// returns null.
		if (sReturnString == null) {
			return "";
		} else {
			return sReturnString;
		}
	}

	@Override
	public int setSipUnregisterAtStart(final int value) {

		// The int is passed through with no trace and no conversion, and the service's int reply
		// is returned unchanged. setSipUnregisterAtStop below behaves the same way.
		return mService.setSipUnregisterAtStart(value);
	}

	@Override
	public int setSipUnregisterAtStop(final int value) {

		return mService.setSipUnregisterAtStop(value);
	}

	@Override
	public int startAuthentication(String promotionCode) throws RemoteException {
		trace("startAuthentication");
		// The two authentication entry points reach two overloads of startAuthentication: this one
		// forwards the promotion code, and the next calls the overload that takes no argument.
		return mService.startAuthentication(promotionCode).toValue();
	}

	@Override
	public int startAuthenticationWithoutPromotionCode() throws RemoteException {
		trace("startAuthenticationWithoutPromotionCode");
		return mService.startAuthentication().toValue();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#abortAuthentication()
	 */
	@Override
	public int abortAuthentication() throws RemoteException {
		trace("abortAuthentication");
		// abortAuthentication is independent of both start variants here. Any rule about what may
		// be aborted, and when, is left to the service.
		return mService.abortAuthentication().toValue();
	}

	@Override
	public int answer(String callerTelNo) throws RemoteException {
		trace("answer");

		// The caller's number is forwarded as given, and the Result comes back through toValue().
		return mService.answer(callerTelNo).toValue();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#connect(java.lang.String, int)
	 */
	@Override
	public int connect(String number, int mediaType) throws RemoteException {
		trace("connect");

		// mediaType arrives as an int and becomes a MediaType through valueOf. getCurrentMediaType
		// and getSetupMediaType encode their results with ordinal() instead of toValue(), so a
		// client must decode those two by declaration order.
		return mService.connect(number, CallConstants.MediaType.valueOf(mediaType)).toValue();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#disconnect()
	 */
	@Override
	public void disconnect() throws RemoteException {
		trace("disconnect");

		// disconnect returns void, so the client gets no result code from it.
		mService.disconnect();
	}

	/**
	 * @see jp.co.brarara.callcontroller.IPCCallController#sendReInvite()
	 */
	@Override
	public int sendReInvite() {
		// sendReInvite, the hold methods, accept, reject and transferBlind all forward raw ints.
		// The service already answers with an int code, so nothing is converted and no trace line
		// is written.
		final int ret = mService.sendReInvite();
		return ret;
	}

	/********************************************************************
	 * Call Hold
	 ********************************************************************/
	@Override
	public int startHold(int whichCall, int holdType) {
		// whichCall and holdType reach the service unchanged; this stub gives them no meaning and
		// checks no range.
		final int ret = mService.startHold(whichCall, holdType);
		return ret;
	}

	@Override
	public int stopHold(int whichCall, int holdType) {
		final int ret = mService.stopHold(whichCall, holdType);
		return ret;
	}

	@Override
	public String getCurrentMediaDirection() {
		// The media direction is returned as the service's String, not as an enum code.
		return mService.getCurrentMediaDirection();
	}

	@Override
	public int getCurrentMediaType() {
		// ordinal() is the constant's zero-based position in its enum declaration. For example,
		// the third declared constant is sent as 2, so inserting or reordering constants changes
		// the number clients receive.
		return mService.getCurrentMediaType().ordinal();
	}

	@Override
	public int getSetupMediaType() {
		// Uses the same ordinal encoding as getCurrentMediaType, so both getters change together
		// if the enum is reordered.
		return mService.getSetupMediaType().ordinal();
	}

	@Override
	public int accept() {
		return mService.accept();
	}

	@Override
	public int reject() {
		return mService.reject();
	}

	@Override
	public int transferBlind(String strNumber) {
		return mService.transferBlind(strNumber);
	}

	@Override
	public int changeMedia(int mediaType, int direction) {
		trace("changeMedia");
		// Both ints are passed raw to the service, unlike connect, which maps its media type
		// through valueOf first.
		return mService.changeMedia(mediaType, direction);
	}

	@Override
	public int startRecordingAudio(String fullPath, int maxSeconds) throws RemoteException {
		trace("startRecordingAudio");
		// Clients give the limit in seconds and the service takes milliseconds, so maxSeconds 60
		// becomes 60000. The product is computed in int, so inputs above 2147483 wrap around.
		return mService.startRecordingAudio(fullPath, maxSeconds * 1000).toValue();
	}

	@Override
	public int sendDtmf(char dtmf) throws RemoteException {
		trace("sendDtmf");
		// Only '0'-'9', 'a'-'d', 'A'-'D', '#' and '*' are accepted
		String dtmfs = "0123456789abcdABCD#*";
		// indexOf returns -1 when the character is absent from the set. For example, '5' is found
		// at index 5 and is sent, while 'e' returns -1 and yields INVALID_PARAM.
		if (dtmfs.indexOf(dtmf) < 0) {
			return CallConstants.Result.INVALID_PARAM.toValue();
		}
		return mService.sendDtmf(dtmf).toValue();
	}

	@Override
	public int muteMic(boolean on) throws RemoteException {
		// The three mute setters forward the flag and return the service's Result as an int,
		// without a trace line.
		return mService.muteMic(on).toValue();
	}

	@Override
	public int muteSpeaker(boolean on) throws RemoteException {
		return mService.muteSpeaker(on).toValue();
	}

	@Override
	public int muteRingTone(boolean on) throws RemoteException {
		return mService.muteRingTone(on).toValue();
	}

	@Override
	public void stopRecordingAudio() throws RemoteException {
		trace("stopRecordingAudio");
		mService.stopRecordingAudio();
	}

	@Override
	public int playAudioFile(String fullPath, boolean repeat) throws RemoteException {
		trace("playAudioFile");
		// The service method takes the repeat flag first and the path second, the reverse of this
		// interface's order. The swap matters if either signature changes.
		return mService.playAudioFile(repeat, fullPath).toValue();
	}

	@Override
	public void stopPlayAudioFile() throws RemoteException {
		trace("stopPlayAudioFile");
		mService.stopPlayAudioFile();
	}

	@Override
	public int setSpeaker(int value) throws RemoteException {
		trace("setSpeaker");
		// The int device becomes an AudioOutputDevice through valueOf, the same mapping
		// isSpeakerAvailable uses.
		return mService.setSpeaker(CallConstants.AudioOutputDevice.valueOf(value)).toValue();
	}

	@Override
	public int getRemainingTrialTerm() throws RemoteException {
		trace("getRemainingTrialTerm");
		// The remaining trial term is returned as the service's int, with no unit conversion here.
		int value = mService.getRemainingTrialTerm();
		return value;
	}

	@Override
	public boolean isNetworkAvailable() throws RemoteException {
		trace("isNetworkAvailable");
		// Answered by the service's isNetworkConnected, so both names refer to the same check.
		boolean flag = mService.isNetworkConnected();
		return flag;
	}

	@Override
	public int getCurrentNetwork() throws RemoteException {
		trace("getCurrentNetwork");
		// The network kind is returned as its toValue() code.
		return mService.getCurrentNetwork().toValue();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#isIn3GCall()
	 */
	@Override
	public boolean isIn3GCall() throws RemoteException {
		trace("isIn3GCall");
		boolean res = mService.isIn3GCall();
		return res;
	}

	@Override
	public boolean isVideoAvailable() throws RemoteException {
		trace("isVideoAvailable");
		return mService.isVideoAvailable();
	}

	@Override
	public boolean isSpeakerAvailable(int device) throws RemoteException {
		// The log label here is "isAudioDeviceAvailable", not the interface method name, so search
		// traces for that label.
		trace("isAudioDeviceAvailable");
		return mService.isAudioOutputDeviceAvailable(CallConstants.AudioOutputDevice.valueOf(device));
	}

	@Override
	public String getExtensionNumber() throws RemoteException {
		trace("getExtensionNumber");
		return mService.getExtensionNumber();
	}

	@Override
	public String getExternalTelephoneNumber() throws RemoteException {
		trace("getExternalTelephoneNumber");
		return mService.getExternalTelephoneNumber();
	}

	@Override
	public String getRemoteTelephoneNumber() throws RemoteException {
		trace("getRemoteTelephoneNumber");
		return mService.getRemoteTelephoneNumber();
	}

	@Override
	public String getRemoteDisplayName() throws RemoteException {
		trace("getRemoteDisplayName");
		return mService.getRemoteDisplayName();
	}

	@Override
	public int getCallMediaType() throws RemoteException {
		trace("getCallMediaType");
		// Unlike getCurrentMediaType, this getter uses toValue(), so the two media-type answers
		// use different numbering.
		return mService.getCallMediaType().toValue();
	}

	@Override
	public boolean isLastCallConnected() {
		// The getLast group reads the previous call's details from the service and writes no trace
		// lines.
		return mService.isLastCallConnected();
	}

	@Override
	public int getLastCallConnectDirection() {
		// The connect and disconnect directions are sent as toValue() codes.
		return mService.getLastCallConnectDirection().toValue();
	}

	@Override
	public int getLastCallDisconnectDirection() {
		return mService.getLastCallDisconnectDirection().toValue();
	}

	@Override
	public String getLastRemoteTelephoneNumber() {
		return mService.getLastRemoteTelephoneNumber();
	}

	@Override
	public String getLastRemoteDisplayName() {
		return mService.getLastRemoteDisplayName();
	}

	@Override
	public int getLastMediaType() {
		return mService.getLastMediaType().toValue();
	}

	@Override
	public String getLocalAddress() throws RemoteException {
		trace("getLocalAddress");
		String sAddress = mService.getLocalAddress();
		return sAddress;
	}

	@Override
	public int getCallState() throws RemoteException {
		trace("getCallState");
		// Call state and controller state are two separate service enums, each sent as its
		// toValue() code.
		return mService.getCallState().toValue();
	}

	@Override
	public int getCallControllerState() throws RemoteException {
		trace("getCallControllerState");
		return mService.getCallControllerState().toValue();
	}

	@Override
	public int getChangeMediaState() {
		trace("getChangeMediaState");
		// Returns the service's int directly, with no enum in between.
		return mService.getChangeMediaState();
	}

	@Override
	public int getAudioCodec() throws RemoteException {
		trace("getAudioCodec");
		int audioCodec = mService.getAudioCodec().toValue();
		return audioCodec;
	}

	@Override
	public int getMissedCallCount() throws RemoteException {
		trace("getMissedCallCount");
		return mService.getMissedCallCount();
	}

	@Override
	public int getMissedCall(int index, String[] strDateTime, String[] strUser, String[] strHost, String[] strDisplayName)
			throws RemoteException {
		trace("getMissedCall");
		// The four arrays are handed to the service as they are. This stub neither allocates nor
		// checks their lengths, and the int result is the service's own.
		return mService.getMissedCall(index, strDateTime, strUser, strHost, strDisplayName);
	}

	@Override
	public void clearMissedCall() throws RemoteException {
		trace("clearMissedCall");
		mService.clearMissedCall();
	}

	@Override
	public boolean isAudioRecording() throws RemoteException {
		trace("isAudioRecording");
		return mService.isAudioRecording();
	}

	@Override
	public boolean isAudioFilePlaying() throws RemoteException {
		trace("isAudioFilePlaying");
		return mService.isAudioFilePlaying();
	}

	@Override
	public boolean isAudioMute() throws RemoteException {
		trace("isAudioMute");
		// Answered by the service's isMicMute, the counterpart of muteMic.
		return mService.isMicMute();
	}

	@Override
	public boolean isRingToneMute() throws RemoteException {
		trace("isRingToneMute");
		return mService.isRingToneMute();
	}

	@Override
	public int getCurrentSpeakerDevice() throws RemoteException {
		trace("getCurrentSpeakerDevice");
		return mService.getCurrentSpeakerDevice().toValue();
	}

	@Override
	public int getCurrentMicDevice() throws RemoteException {
		trace("getCurrentMicDevice");
		return mService.getCurrentMicDevice().toValue();
	}

	@Override
	public int getRingingTerm() throws RemoteException {
		trace("getRingingTerm");
		// Returned exactly as the service holds it. setRingingTerm multiplies by 1000 on the way
		// in, but nothing is divided here.
		int iRingingTerm = mService.getRingingTerm();
		return iRingingTerm;
	}

	@Override
	public boolean getAnsweringMode() throws RemoteException {
		trace("getAnsweringMode");
		boolean bAnsweringMode = mService.getAnsweringMode();
		return bAnsweringMode;
	}

	@Override
	public int getAnsweringRecordTerm() throws RemoteException {
		trace("getAnsweringRecordTerm");
		// As with the ringing term, no division is applied on the way out, while the setter
		// multiplies by 1000.
		int iAnsweringRecordTerm = mService.getAnsweringRecordTerm();
		return iAnsweringRecordTerm;
	}

	@Override
	public int setDtmfParam() throws RemoteException {
		trace("setDtmfParam");

		return mService.setDtmfParam().toValue();
	}

	@Override
	public int setAnsweringMode(boolean bAnsweringMode) throws RemoteException {
		trace("setAnsweringMode");

		return mService.setAnsweringMode(bAnsweringMode).toValue();
	}

	@Override
	public int setRingingTerm(int iRingingTerm) throws RemoteException {
		trace("setRingingTerm");
		// Seconds from the client become milliseconds for the service, so 20 becomes 20000. The
		// same int overflow limit of 2147483 seconds applies as in startRecordingAudio.
		return mService.setRingingTerm(iRingingTerm * 1000).toValue();
	}

	@Override
	public int setAnsweringRecordTerm(int iAnsweringRecordTerm) throws RemoteException {
		trace("setAnsweringRecordTerm");

		// Converted in the same way as setRingingTerm: seconds times 1000, computed in int.
		return mService.setAnsweringRecordTerm(iAnsweringRecordTerm * 1000).toValue();
	}

	@Override
	public String getVideoFilePath() throws RemoteException {
		trace("getVideoFilePath");
		return mService.getVideoFilePath();
	}

	@Override
	public int getVideoResourceId() throws RemoteException {
		trace("getVideoResourceId");
		return mService.getVideoResourceId();
	}

	@Override
	public int setVideoSource(String path, int resourceId) throws RemoteException {
		trace("setVideoSource");
		// The path and resource id are sent together in one call, and the getters read them back
		// separately.
		return mService.setVideoSource(path, resourceId).toValue();
	}

	@Override
	public int setBitrateNum(int bitrate) throws RemoteException {
		trace("setBitrateNum");
		return mService.setBitrateNum(bitrate).toValue();
	}

	@Override
	public int setFrameRateNum(int framerate) throws RemoteException {
		trace("setFrameRateNum");
		return mService.setFrameRateNum(framerate).toValue();
	}

	@Override
	public int setResolutionNum(String resolution) throws RemoteException {
		trace("setResolutionNum");
		// The resolution travels as a String, while bitrate and frame rate are ints.
		return mService.setResolutionNum(resolution).toValue();
	}

	@Override
	public String getRingTonePath() throws RemoteException {
		trace("getRingTonePath");
		return mService.getRingTonePath();
	}

	@Override
	public int setRingTonePath(String path) throws RemoteException {
		trace("setRingTonePath");
		return mService.setRingTonePath(path).toValue();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#isNgn()
	 */
	@Override
	public boolean isNgn() throws RemoteException {
		trace("isNgn");
		return mService.isNgn();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#setNgn(boolean)
	 */
	@Override
	public int setNgn(boolean ngn) throws RemoteException {
		trace("setNgn");
		return mService.setNgn(ngn).toValue();
	}

	@Override
	public int setPushNotifyOnOff(boolean bOnOff) throws RemoteException {
		trace("setPushNotifyOnOff");
		return mService.setPushNotifyOnOff(bOnOff).toValue();
	}

	@Override
	public int setUseSettingMobileNetwork(boolean value) throws RemoteException {
		trace("setUseSettingMobileNetwork");
		return mService.setUseSettingMobileNetwork(value).toValue();
	}

	@Override
	public boolean useSettingMobileNetwork() throws RemoteException {
		trace("useSettingMobileNetwork");
		boolean bUseSettingMobile = mService.useSettingMobileNetwork();
		return bUseSettingMobile;
	}

	@Override
	public int setSipLogCollect(boolean on) throws RemoteException {
		trace("setSipLogCollect");
		return mService.setSipLogCollect(on).toValue();
	}

	@Override
	public boolean isSipLogCollectOn() throws RemoteException {
		trace("isSipLogCollectOn");
		boolean res = mService.isSipLogCollectOn();
		return res;
	}

	@Override
	public int getTrialState() throws RemoteException {
		trace("getTrialState");
		// The trial state is answered by the service's licensing state and encoded with toValue().
		return mService.getLicensingState().toValue();
	}

	@Override
	public String getPushServerURL() throws RemoteException {
		trace("getPushServerURL");

		return mService.getPushServerURL();
	}

	@Override
	public String getAuthenticationServerURL() throws RemoteException {
		trace("getAuthenticationServerURL");

		return mService.getAuthenticationServerURL();
	}

	@Override
	public String getMprId() throws RemoteException {
		trace("getMprId");

		return mService.getMprId();
	}

	@Override
	public String getHashKey() throws RemoteException {
		trace("getHashKey");

		return mService.getHashKey();
	}

	@Override
	public String getAuthServerMessage() throws RemoteException {
		trace("getAuthServerMessage");

		return mService.getAuthServerMessage();
	}

	/**
	 * AuthServerのメッセージを設定
	 */
	@Override
	public int setAuthServerMessage(final String responseCode) {
		trace("setAuthServerMessage");

		// The response code is stored through the service, and the Result is returned as an int.
		return mService.setAuthServerMessage(responseCode).toValue();
	}

	@Override
	public String getTrialExpiredDate() throws RemoteException {
		trace("getTrialExpiredDate");
		return mService.getTrialExpiredDate();
	}

	@Override
	public void setPendingNotification(String sZID) throws RemoteException {
		trace("setPendingNotification");
		// Only the client id is passed on, and no result comes back.
		mService.setPendingNotification(sZID);
	}

	@Override
	public void addMediaListener(String sZID, IPCMediaListener listener) throws RemoteException {
		trace("addMediaListener");
		// Uses the same addListener entry point as addCallListener, chosen by overload on the
		// IPCMediaListener type.
		mService.addListener(sZID, listener);
	}

	@Override
	public void removeMediaListener(String sZID, IPCMediaListener listener) throws RemoteException {
		trace("removeMediaListener");
		mService.removeListener(sZID, listener);
	}

	@Override
	public String getVideoCapability() throws RemoteException {
		trace("getVideoCapability");
		return mService.getVideoCapability();
	}

	@Override
	public int getBitrateNum() throws RemoteException {
		trace("getBitrateNum");
		int bitrateNum = mService.getBitrateNum();
		return bitrateNum;
	}

	@Override
	public int getFrameRateNum() throws RemoteException {
		trace("getFrameRateNum");
		int frameRateNum = mService.getFrameRateNum();
		return frameRateNum;
	}

	@Override
	public String getResolutionNum() throws RemoteException {
		trace("getResolutionNum");
		return mService.getResolutionNum();
	}

	@Override
	public String getSipServer() throws RemoteException {
		trace("getSipServer");
		return mService.getSipServer();
	}

	/**
	 * @return ConnectivityType
	 */
	@Override
	public String getLastConnectivityType() throws RemoteException {
		trace("getLastConnectivityType");
		return mService.getLastConnectivityType();
	}

	@Override
	public String getSipServer2() throws RemoteException {
		trace("getSipServer2");
		return mService.getSipServer2();
	}

	@Override
	public String getSipServiceDomain() throws RemoteException {
		trace("getSipServiceDomain");
		return mService.getSipServiceDomain();
	}

	@Override
	public String getSipNumber() throws RemoteException {
		trace("getSipNumber");
		return mService.getSipNumber();
	}

	@Override
	public String getSipDomain() throws RemoteException {
		trace("getSipDomain");
		return mService.getSipDomain();
	}

	@Override
	public String getSipUser() throws RemoteException {
		trace("getSipUser");
		return mService.getSipUser();
	}

	@Override
	public String getSipPassword() throws RemoteException {
		trace("getSipPassword");
		return mService.getSipPassword();
	}

	@Override
	public int setNgnExtensionNumber(String extensionNumber) throws RemoteException {
		trace("setNgnExtensionNumber");
		return mService.setNgnExtensionNumber(extensionNumber).toValue();
	}

	@Override
	public int setPushServerURL(String url) throws RemoteException {

		trace("setPushServerURL");

		return mService.setPushServerURL(url).toValue();
	}

	@Override
	public int setAuthenticationServerURL(String url) {

		trace("setAuthenticationServerURL");

		return mService.setAuthenticationServerURL(url).toValue();
	}

	@Override
	public int setPrivatePolicyServerURL(String url) throws RemoteException {
		// This setter and the other privacy-policy and app-version setters put the argument value
		// itself into the trace line; most other setters log only their name.
		trace("setPrivatePolicyServerURL url=" + url);
		return mService.setPrivatePolicyServerURL(url).toValue();
	}

	@Override
	public String getPrivatePolicyServerUrl() throws RemoteException {
		// This getter writes no trace, unlike its setter.
		return mService.getPrivatePolicyServerURL();
	}

	@Override
	public int setIsPrivatePolicyAcceptedValueSent(boolean isSent) throws RemoteException {
		trace("setIsPrivatePolicyAcceptedValueSent isSent=" + isSent);
		return mService.setIsPrivatePolicyAcceptedValueSent(isSent).toValue();
	}

	@Override
	public boolean isPrivatePolicyAcceptedValueSent() throws RemoteException {
		return mService.isPrivatePolicyAcceptedValueSent();
	}

	@Override
	public int setPrivatePolicyAcceptedTime(String acceptedTime) {
		trace("setPrivatePolicyAcceptedTime acceptedTime=" + acceptedTime);
		return mService.setPrivatePolicyAcceptedTime(acceptedTime).toValue();
	}

	@Override
	public String getPrivatePolicyAcceptedTime() {
		trace("getPrivatePolicyAcceptedTime");
		return mService.getPrivatePolicyAcceptedTime();
	}

	@Override
	public int setAppVersion(String version) {
		trace("setAppVersion version=" + version);
		return mService.setAppVersion(version).toValue();
	}

	@Override
	public String getAppVersion() {
		trace("getAppVersion");
		return mService.getAppVersion();
	}

	@Override
	public int setSipServer(String server) throws RemoteException {
		trace("setSipServer");
		return mService.setSipServer(server).toValue();
	}

	@Override
	public int setSipServer2(String server) throws RemoteException {
		trace("setSipServer2");
		return mService.setSipServer2(server).toValue();
	}

	@Override
	public int setSipServiceDomain(String domain) throws RemoteException {
		trace("setSipServiceDomain");
		return mService.setSipServiceDomain(domain).toValue();
	}

	@Override
	public int setLastConnectivityType(String connectivityType) throws RemoteException {
		trace("setLastConnectivityType");
		return mService.setLastConnectivityType(connectivityType).toValue();
	}

	@Override
	public int setMajorVersion(String version) throws RemoteException {
		trace("setMajorVersion");
		return mService.setMajorVersion(version).toValue();
	}

	@Override
	public int setMinorVersion(String version) throws RemoteException {
		trace("setMinorVersion");
		return mService.setMinorVersion(version).toValue();

	}

	@Override
	public int setSipNumber(String number) throws RemoteException {
		trace("setSipNumber");
		return mService.setSipNumber(number).toValue();
	}

	@Override
	public int setSipDomain(String domain) throws RemoteException {
		trace("setSipDomain");
		return mService.setSipDomain(domain).toValue();
	}

	@Override
	public int setSipUser(String user) throws RemoteException {
		trace("setSipUser");
		return mService.setSipUser(user).toValue();
	}

	@Override
	public int setSipPassword(String password) throws RemoteException {
		trace("setSipPassword");
		// Credentials are forwarded as plain Strings. Only the method name is logged, not the
		// value.
		return mService.setSipPassword(password).toValue();
	}

	@Override
	public int setSipLocalPort(int port) throws RemoteException {
		trace("setSipLocalPort");
		// Ports are passed as raw ints; no range check is made here.
		return mService.setSipLocalPort(port).toValue();
	}

	@Override
	public int setSipServerPort(int port) throws RemoteException {
		trace("setSipServerPort");
		return mService.setSipServerPort(port).toValue();
	}

	@Override
	public int setSipServerPort2(int port) throws RemoteException {
		trace("setSipServerPort2");
		return mService.setSipServerPort2(port).toValue();
	}

	@Override
	public int setSipRegisterExpireTimer(int second) throws RemoteException {
		trace("setSipRegisterExpireTimer");
		// The expire timer is forwarded in seconds as given, with no conversion to milliseconds,
		// unlike the ringing and recording terms.
		return mService.setSipRegisterExpireTimer(second).toValue();
	}

	/**
	 * 拡張番号を取得する
	 * 
	 * @throws RemoteException
	 * @return 拡張番号
	 */
	@Override
	public String getNgnExtensionNumber() throws RemoteException {
		trace("getNgnExtensionNumber");
		return mService.getNgnExtensionNumber();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#isEchoCancellerAvailable()
	 */
	@Override
	public boolean isEchoCancellerAvailable() throws RemoteException {
		trace("isEchoCancellerAvailable");
		return mService.isEchoCancellerAvailable();
	}

	@Override
	public int setEchoCancellerAvailable(boolean available) throws RemoteException {
		trace("setEchoCancellerAvailable");
		return mService.setEchoCancellerAvailable(available).toValue();
	}

	@Override
	public int setEchoCancellerType(int type) throws RemoteException {
		trace("setEchoCancellerType");
		// The int type becomes an EchoCancellerType through valueOf, and getEchoCancellerType
		// sends it back with toValue().
		return mService.setEchoCancellerType(CallConstants.EchoCancellerType.valueOf(type)).toValue();
	}

	@Override
	public int getEchoCancellerType() throws RemoteException {
		trace("getEchoCancellerType");
		return mService.getEchoCancellerType().toValue();
	}

	@Override
	public int setEchoCancellerLevel(int level) throws RemoteException {
		trace("setEchoCancellerLevel");
		// The level is a raw int in both directions.
		return mService.setEchoCancellerLevel(level).toValue();
	}

	@Override
	public int getEchoCancellerLevel() throws RemoteException {
		trace("getEchoCancellerLevel");
		return mService.getEchoCancellerLevel();
	}

	@Override
	public int setServiceType(int serviceType) throws RemoteException {
		trace("setServiceType");
		// The service type and URI scheme are passed as raw ints, whereas media transport and
		// crypto are mapped to enums first.
		return mService.setServiceType(serviceType).toValue();
	}

	@Override
	public int setUriScheme(int type) throws RemoteException {
		trace("setUriScheme");
		return mService.setUriScheme(type).toValue();
	}

	@Override
	public int setTlsCertFileName(String name) throws RemoteException {
		trace("setTlsCertFileName");
		// The certificate name, password and format are each set through separate calls; the
		// getters further below return them unchanged.
		return mService.setTlsCertFileName(name).toValue();
	}

	@Override
	public int setTlsCertPass(String pass) throws RemoteException {
		trace("setTlsCertPass");
		return mService.setTlsCertPass(pass).toValue();
	}

	@Override
	public int setTlsCertFormatType(int type) throws RemoteException {
		trace("setTlsCertFormatType");
		return mService.setTlsCertFormatType(type).toValue();
	}

	/**
	 * G722コーデックの有効化状態を変更する 引数：true 有効化する、false 無効化する
	 * 
	 * @throws RemoteException
	 */
	@Override
	public int enableAudioCodecG722(boolean bFlag) throws RemoteException {
		trace("enableAudioCodecG722");

		// The read side is isAudioCodecG722Enabled, and updateAudioSetting can set both codec
		// flags together with the DTMF type.
		return mService.enableAudioCodecG722(bFlag).toValue();
	}

	/**
	 * G729コーデックの有効化状態を変更する 引数：true 有効化する、false 無効化する
	 * 
	 * @throws RemoteException
	 */
	@Override
	public int enableAudioCodecG729(boolean bFlag) throws RemoteException {
		trace("enableAudioCodecG729");

		return mService.enableAudioCodecG729(bFlag).toValue();
	}

	@Override
	public int updateDtmf(int dtmfType) throws RemoteException {
		trace("updateDtmf dtmfType=" + dtmfType);
		// Changes only the DTMF type and returns a Result code, unlike setSettingDtmfType, which
		// returns nothing.
		return mService.updateDtmf(dtmfType).toValue();
	}

	@Override
	public int updateAudioSetting(int dtmfType, boolean isCheckedG722, boolean isCheckedG729) throws RemoteException {
		trace("updateAudioSetting dtmfType=" + dtmfType + ", isAudioCodecG722Enabled=" + isCheckedG722
				+ ", isAudioCodecG729Enabled=" + isCheckedG729);
		// All three values are logged and sent in one call, so the service receives them together.
		return mService.updateAudioSetting(dtmfType, isCheckedG722, isCheckedG729).toValue();
	}

	/**
	 * 映像通話可能かどうかを設定する
	 */
	@Override
	public int setUseVideoCall(final boolean videoCall) throws RemoteException {

		trace("setUseVideoCall");
		// The flag is forwarded as given, and the Result is returned as an int.
		return mService.setUseVideoCall(videoCall).toValue();
	}

	@Override
	public int setMediaTransport(int transportType) throws RemoteException {

		trace("setMediaTransport");
		// The int becomes a MediaTransport through valueOf; getMediaTransport returns it with
		// toValue().
		return mService.setMediaTransport(CallConstants.MediaTransport.valueOf(transportType)).toValue();
	}

	@Override
	public int setMediaCrypto(int mediaCrypto) throws RemoteException {

		trace("setMediaCrypto");
		// Mapped through MediaCrypto.valueOf, mirroring getMediaCrypto's toValue().
		return mService.setMediaCrypto(CallConstants.MediaCrypto.valueOf(mediaCrypto)).toValue();
	}

	@Override
	public int getMediaTransport() throws RemoteException {

		trace("getMediaTransport");
		return mService.getMediaTransport().toValue();
	}

	@Override
	public int getMediaCrypto() throws RemoteException {

		trace("getMediaCrypto");
		return mService.getMediaCrypto().toValue();
	}

	@Override
	public int getServiceType() throws RemoteException {

		trace("getServiceType");
		return mService.getServiceType();
	}

	@Override
	public int getUriScheme() throws RemoteException {

		trace("getUriScheme");
		return mService.getUriScheme();
	}

	@Override
	public String getCertFileName() throws RemoteException {

		trace("getCertFileName");
		return mService.getCertFileName();
	}

	@Override
	public String getCertPass() throws RemoteException {

		trace("getCertPass");
		return mService.getCertPass();
	}

	@Override
	public int getCertFormatType() throws RemoteException {

		trace("getCertFormatType");
		return mService.getCertFormatType();
	}

	@Override
	public boolean isAudioCodecG722Enabled() throws RemoteException {

		// The log label is "getIsCheckedG722", not the method name; the G729 getter below follows
		// the same pattern.
		trace("getIsCheckedG722");
		return mService.isAudioCodecG722Enabled();
	}

	@Override
	public boolean isAudioCodecG729Enabled() throws RemoteException {

		trace("getIsCheckedG729");
		return mService.isAudioCodecG729Enabled();
	}

	@Override
	public int getSettingDtmfType() throws RemoteException {

		trace("getSettingDtmfType");
		return mService.getSettingDtmfType();
	}

	@Override
	public void setSettingDtmfType(int dtmfType) throws RemoteException {

		trace("setSettingDtmfType");
		// The return type is void, so unlike updateDtmf the client gets no result code.
		mService.setSettingDtmfType(dtmfType);
	}

	@Override
	public int getSipLocalPort() throws RemoteException {
		trace("getSipLocalPort");
		// The port and timer getters return the service's ints unchanged.
		return mService.getSipLocalPort();
	}

	@Override
	public int getSipServerPort() throws RemoteException {
		trace("getSipServerPort");
		return mService.getSipServerPort();
	}

	@Override
	public int getSipServerPort2() throws RemoteException {
		trace("getSipServerPort2");
		return mService.getSipServerPort2();
	}

	@Override
	public int getSipRegisterExpireTimer() throws RemoteException {
		trace("getSipRegisterExpireTimer");
		return mService.getSipRegisterExpireTimer();
	}

	/**
	 * スプリー側のセッション終了時に呼び出す
	 */
	@Override
	public int onSessionIdle(int resultCode) {
		mService.onSessionIdle(resultCode);
		// Whatever the service does with the code, this method always reports SUCCESSFUL's int
		// value.
		return CallConstants.Result.SUCCESSFUL.toValue();
	}

	@Override
	public void setDeviceToken(String token) {
		trace("callcontrolletstub setDeviceToken");
		mService.setDeviceToken(token);
	}

	@Override
	public void setPushURL(String strPush) {
		// setPushURL and setAuthURL return nothing and write no trace, unlike setPushServerURL and
		// setAuthenticationServerURL, which return a Result code.
		mService.setPushURL(strPush);
	}

	@Override
	public void setAuthURL(String strAuth) {
		mService.setAuthURL(strAuth);
	}

	@Override
	public void notifyChangePushSetting() {
		mService.notifyChangePushSetting();
	}

	@Override
	public void refreshService() {
		mService.refreshService();
	}

	@Override
	public void refreshServiceWhenPushIncoming() {
		mService.refreshServiceWhenPushIncoming();
	}

	@Override
	public void checkLicenseTimer() {
		mService.checkLicenseTimer();
	}

	@Override
	public long getCheckLicenseDelay() {
		// The delay is returned as the service's long, without conversion.
		return mService.getCheckLicenseDelay();
	}

	@Override
	public boolean isSipServerRemote() throws RemoteException {
		return mService.isSipServerRemote();
	}

	/**
	 * @throws RemoteException
	 * @see jp.co.brarara.callcontroller.IPCCallController#isIgnorableRegisterFailure()
	 */
	@Override
	public boolean isIgnorableRegisterFailure() throws RemoteException {

		trace("isIgnorableRegisterFailure");
		// The service decides whether a register failure is ignorable; the flag is returned
		// unchanged.
		boolean bIgnorable = mService.isIgnorableRegisterFailure();
		return bIgnorable;
	}

	@Override
	public String getSupreeServiceState() throws RemoteException {
		// The service state is a String and is returned without a trace.
		String strState = mService.getSupreeServiceState();
		return strState;
	}

	/**
	 * supree プロセス居ばの登録解除を一時的に停止する。
	 */
	@Override
	public void stopSupreeUnregister() {
		trace("stopSupreeUnregister");
		// This stub keeps no count of stop and start calls, so any pairing rule lives in the
		// service.
		mService.stopSupreeUnregister();
	}

	/**
	 * supree プロセス居ばの登録解除の停止状態を解除する
	 */
	@Override
	public void startSupreeUnregister() {
		trace("startSupreeUnregister");
		mService.startSupreeUnregister();
	}

	/**
	 * 現在使用しているDTMFタイプを取得する
	 */
	@Override
	public int getCurrentDtmfType() throws RemoteException {
		// Kept separate from getSettingDtmfType: each is a plain int from its own service method.
		int dtmfType = mService.getCurrentDtmfType();
		return dtmfType;
	}

	@Override
	public boolean isEmptyMprId() throws RemoteException {
		return mService.isEmptyMprId();
	}

	@Override
	public boolean isBluetoothAudioConnected() throws RemoteException {
		return mService.isBluetoothAudioConnected();
	}

	@Override
	public void notifyAppInForeground(boolean isCurrentTaskTypeForeground) throws RemoteException {
		// Entry and exit are both logged, with the foreground flag recorded on entry.
		trace("notifyAppInForeground >> isForeground=" + isCurrentTaskTypeForeground);
		mService.notifyAppInForeground(isCurrentTaskTypeForeground);
		trace("notifyAppInForeground <<");
	}

}
