/*
 * Handles a call once it is established, and is also the base for DisconnectingStateHandler.
 * Entering starts the keep-alive client and leaving stops it. While here it configures DTMF, mute
 * and hold, changes media through the controller's changeMediaTypes, and reads remote details and
 * media type from the current Supree session. Network changes end the call through
 * onNetworkDisconnectedImplOnCall, and session idle goes to the shared idle handling. Audio errors
 * end the call, except for file write failures.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.audioengine.SFAudioEngine;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * 
 * This class handles #Established state of Call Controller Service.
 * 
 *
 */
class EstablishedStateHandler extends StateHandler {
    
    private static final String Tag = "EstablishedStateH";
    private void trace(String message) {
	Configurations.trace(Tag, message);
    }
    
    EstablishedStateHandler(CallControllerImpl service) {
	super(service);
    }

    public Result enter(ServiceState previousState) {
    	trace("enter");
    	mImpl.startKeepAliveClient();
    	return Result.SUCCESSFUL;
    }
    
    @Override
    public Result leave(ServiceState nextState) {
	trace("leave");
	mImpl.stopKeepAliveClient();
	return Result.SUCCESSFUL;
    }

	@Override
	public CallConstants.Result stopRegister() {
	trace("stopRegister");
	trace("Invalid State");
	return CallConstants.Result.INVALID_STATE;
	}

    @Override
    public Result setDtmfParam() {
	// PLAY_LOCAL is the fallback when the configured DTMF type is neither 0 nor 1.
	SFAudioEngine.Dtmf dtmfType = SFAudioEngine.Dtmf.SFAE_DTMF_PLAY_LOCAL;
	switch (mImpl.getConfigDTMFType()) {
	// A configured type of 0 selects INBAND and 1 selects OUTBAND.
	case 0:
	    dtmfType = SFAudioEngine.Dtmf.SFAE_DTMF_INBAND;
	    break;
	case 1:
	    dtmfType = SFAudioEngine.Dtmf.SFAE_DTMF_OUTBAND;
	    break;
	}
	int localType;
	int remoteType;

	localType = mImpl.getCurrentDtmfLocalPayloadType();
	remoteType = mImpl.getCurrentDtmfRemotePayloadType();
	int currentDtmfType = mImpl.getCurrentDtmfType();
	// A current DTMF type of 0 overrides both the configured type and the stored payload types.
	// For example, with config 1 and payload types 96 and 97, the engine still receives INBAND
	// with 101 and 101.
	if (currentDtmfType == 0) {
		trace("currentDtmfType = INBAND ( PayloadType <= 101 )");
		dtmfType = SFAudioEngine.Dtmf.SFAE_DTMF_INBAND;
		localType = 101;
		remoteType = 101;
	}
	trace("setDtmfParam(" + dtmfType + ", " + localType + ", " + remoteType + ")");
	return mImpl.setDtmfParam(dtmfType, localType, remoteType);
    }

    public Result muteMic(boolean mute) {
	// Only stores the mute flag; holdMute is what mutes the microphone through the audio component
	// directly.
	mImpl.setMicMuteMode(mute);
	return CallConstants.Result.SUCCESSFUL;
    }
    
    public Result holdMute(boolean mute) {
	trace("holdMute"); 
	return mImpl.getAudio().muteMic(mute);
    }

    public int startHold(int mediaTypes, int direction) {    	
		// Starting and stopping hold make the same changeMediaTypes call, so the arguments alone
		// decide whether the call is held or resumed.
		int result = mImpl.changeMediaTypes(mediaTypes, direction);
		return result;
    }

    public int stopHold(int mediaTypes, int direction) {
		int result = mImpl.changeMediaTypes(mediaTypes, direction);		
		return result;
	
    }
	
    public int transferBlind(String replaceURI) {
	return super.transferBlind(replaceURI);
    }

	@Override
	public int changeMedia(int mediaTypes, int direction) {	
	return mImpl.changeMediaTypes(mediaTypes, direction);
	}
    
    public boolean isMicMute() {
	trace("isMicMute");
	return mImpl.getMicMuteMode();
    }
    
    public int pauseSendingNetworkStream(int iPauseSending) {
	trace("pauseSendingNetworkStream");
	return mImpl.pauseSendingNetworkStream(iPauseSending);
    }
    
    @Override
    public CallConstants.MediaType getMediaType() {
    	trace("getMediaType return Supree().getSupreeCurrentMediaType()");
    	return mImpl.getSupree().getSupreeCurrentMediaType();
    }

    @Override
    public String getRemoteTelephoneNumber() {
	trace("getRemoteTelephoneNumber");
	return mImpl.getSupree().getRemoteTelephoneNumber();
    }
    
    @Override
    public String getRemoteDisplayName() {
	trace("getRemoteDisplayName");
	return mImpl.getSupree().getRemoteDisplayName();
    }
    
    @Override
    public CallConstants.Result connect(String number, CallConstants.MediaType media) {
	trace("connect");
	trace("invalid state");
	return CallConstants.Result.INVALID_STATE;
    }

	@Override
	public Network onNetworkConnected(Network current, Network connected) {
		trace("onNetworkConnected >> current = " + current + ", connected = "
				+ connected);
		// Connecting to a new network is handled like losing one, so the call ends the same way in
		// both callbacks.
		onNetworkDisconnectedImplOnCall();
		trace("onNetworkConnected <<");
		return connected;
	}

	public void onNetworkDisconnected() {
	trace("onNetworkDisconnected >>");
	onNetworkDisconnectedImplOnCall();
	trace("onNetworkDisconnected <<");
    }

    @Override
    public void onSessionIdle(CallConstants.Result reason) {
	trace("onSessionIdle >>");
	super.onSessionIdleImpl(reason);
	trace("onSessionIdle <<");
    }

	@Override
	public void onAudioError(CallConstants.Result reason) {
		trace("onAudioError (" + reason + ")");
		mImpl.getNotifier().notifyError(reason);
		// A file write error is logged and the call stays up. Every other reason disconnects the
		// session after the error has been reported.
		switch (reason) {
		case SFAE_FILE_WRITE_ERROR:
			Configurations.errorTrace(Tag, "failed to write file.");
			break;
		default:
			mImpl.getSupree().disconnect();
			break;
		}
	}
    @Override
    public void onSessionConnected(CallConstants.Result reason) {
	trace("onSessionConnected");
        // The call is already established, so a connected notification needs no action.
        trace("nothing to do");
    }
	@Override
	public void onPrepareAudio(int mediaTransport, IPCEncodingInfo[] info, int port) {
		trace("onPrepareAudio >>");
		onPrepareAudioImpl(mediaTransport, info, port);
		trace("onPrepareAudio <<");
	}

	@Override
	public void onStartAudio(IPCEncodingInfo info, String remoteAddress, int remotePort,
			                 int direction, IPCMediaCryptoInfo localCryptInfo, IPCMediaCryptoInfo remoteCryptInfo) {
		trace("onStartAudio");
		onStartAudioImpl(info, remoteAddress, remotePort, direction, localCryptInfo, remoteCryptInfo);
	}

	@Override
	public Boolean onSetupAudioCrypto(IPCEncodingInfo[] info, long mediaCryptInfoKey, String keyInfo) {
        trace("onSetupAudioCrypto");
        return onSetupAudioCryptoImpl(info, mediaCryptInfoKey, keyInfo);
	}

	@Override
	public void onClearAudioCrypto(int sessionId, String keyInfo) {
		trace("onClearAudioCrypto");
        onClearAudioCryptoImpl(sessionId, keyInfo);
	}

}
