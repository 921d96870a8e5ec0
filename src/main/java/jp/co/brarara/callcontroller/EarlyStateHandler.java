/*
 * Handles a call in its early state, before it is established. Entering starts the keep-alive
 * client and leaving stops it, so the client runs while this state holds. Stopping registration
 * and starting a new outgoing connect are rejected with INVALID_STATE. Remote details and media
 * type are read from the Supree session being set up, and audio callbacks go to the shared helpers
 * in StateHandler. Network changes, a 3G off-hook and audio errors all tear the session down.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * 
 * This class handles #Early of Call Controller Service.
 * 
 *
 */
class EarlyStateHandler extends StateHandler {

    private static final String Tag = "EarlyStateH";

    private void trace(String message) {
	Configurations.trace(Tag, message);
    }
    
    EarlyStateHandler(CallControllerImpl service) {
	super(service);
    }
    
    @Override
    public Result enter(ServiceState previousState) {
	trace("enter" + previousState);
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
    public CallConstants.Result muteMic(boolean mute) {
	// Only records the mute flag in the controller. Nothing else is called here.
	mImpl.setMicMuteMode(mute);
	return CallConstants.Result.SUCCESSFUL;
    }

    @Override
    public boolean isMicMute() {
	trace("isMicMute");
	return mImpl.getMicMuteMode();
    }
    
    @Override
    public CallConstants.MediaType getMediaType() {
	trace("getMediaType return Supree().getSetupMediaType()");
	// Reads the media type requested at setup, while EstablishedStateHandler reads the current
	// one.
	return mImpl.getSupree().getSetupMediaType();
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
	trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
	// Switching networks is treated like losing the network. Both callbacks go through
	// onNetworkDisconnectedImplOnCall, and the new network is returned unchanged.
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
	public void on3GRinging() {
		// A 3G ringing event is only traced and leaves the early call untouched, while a 3G
		// off-hook disconnects it.
		trace("on3GRinging");	
	}

	@Override
	public void on3GOffHook() {
		trace("on3GOffHook");
		mImpl.getSupree().disconnect();
	}
   
	@Override
	public void onAudioError(CallConstants.Result reason) {
		trace("onAudioError (" + reason + ")");
		// Every audio error ends the early call after it is reported. EstablishedStateHandler
		// instead keeps the call for file write errors.
		mImpl.getNotifier().notifyError(reason);
		mImpl.getSupree().disconnect();
	}

	@Override
	public void onPrepareAudio(int mediaTransport, IPCEncodingInfo[] info, int port) {
		trace("onPrepareAudio");
		onPrepareAudioImpl(mediaTransport, info, port);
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
