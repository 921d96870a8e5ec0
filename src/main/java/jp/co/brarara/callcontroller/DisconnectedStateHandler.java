/*
 * Handles the service while it is disconnected, after a call has ended. On entry it either returns
 * at once to READY, when the local side ended the call, or plays Tone.BT on the current speaker
 * and starts timer 104. In the second case the state lasts until onCompleteBusyTone moves the
 * service to READY. Remote details and media type come from the Supree last-call getters, since
 * the session is over. Network loss, 3G events and an explicit disconnect all end the state early
 * by setting READY.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.CallDirection;
import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.TonePlayer.Tone;

/**
 * 
 * This class handles #Disconnected state of Call Controller Service.
 * 
 *
 */
class DisconnectedStateHandler extends StateHandler {

    private static final String Tag = "DisconnectedStateH";
    private void trace(String message) {
	Configurations.trace(Tag, message);
    }
    
    DisconnectedStateHandler(CallControllerImpl service) {
	super(service);
    }

    @Override
    public CallConstants.MediaType getMediaType() {
		trace("getMediaType return Supree().getLastMediaType()");
		return mImpl.getSupree().getLastMediaType();
	}

    @Override
    public String getRemoteTelephoneNumber() {
	trace("getRemoteTelephoneNumber");
	return mImpl.getSupree().getLastRemoteTelephoneNumber();
    }

    @Override
    public String getRemoteDisplayName() {
	trace("getRemoteDisplayName");
	return mImpl.getSupree().getLastRemoteDisplayName();
    }

	@Override
	public Result enter(ServiceState previousState) {
		trace("enter >> previousState=" + previousState);
		// A LOCAL disconnect skips the tone. Any other direction, including null, falls through
		// and plays it.
		CallDirection dir = mImpl.getService().getLastCallDisconnectDirection();
		if (dir == CallDirection.LOCAL) {
			mImpl.getService().setServiceState(ServiceState.READY,
					CallConstants.Result.SUCCESSFUL);
			return CallConstants.Result.SUCCESSFUL;
		}
		AudioOutputDevice speaker = mImpl.getAudio().getCurrentSpeaker();
		// If the tone cannot start, the timer is never started. The service goes to READY with the
		// play failure as its result, and that failure is also returned.
		Result result = mImpl.getTone().play(TonePlayer.Tone.BT, speaker,
				mImpl.getConfig());
		if (result == CallConstants.Result.SUCCESSFUL) {
			TimerHandler timer = mImpl.getTimer();
			// 104: busy tone completion timer
			result = timer.start(104, mImpl.getConfig().getInt(
					"BusyToneInterval"));
			// A timer failure also leaves for READY, carrying the timer's result. On success the
			// state is held until the timer fires.
			if (result != CallConstants.Result.SUCCESSFUL) {
				mImpl.getService().setServiceState(ServiceState.READY, result);
			}
		} else {
			mImpl.getService().setServiceState(ServiceState.READY, result);
		}
		trace("enter <<");
		
		return result;
	}

    @Override
    public CallConstants.Result leave(ServiceState nextState) {
	trace("leave");
	// Releases both things enter may have started: timer 104 and the playing tone.
	mImpl.getTimer().cancel(104);
	mImpl.getTone().stop();
	return CallConstants.Result.SUCCESSFUL;
    }

    @Override
    public Result muteRingtone(boolean mute) {
	trace("muteRingtone");
	Result result;
	// Muting stops only Tone.BT and always reports SUCCESSFUL. Unmuting replays it on whatever
	// speaker is current and returns the play result.
	if (mute) {
	    mImpl.getTone().stop(Tone.BT);
	    result = Result.SUCCESSFUL;
	}
	else {
	    result = mImpl.getTone().play(Tone.BT, mImpl.getAudio().getCurrentSpeaker(), mImpl.getConfig());
	}
	return result;
    }
    
    @Override
    public CallConstants.Result changeSpeaker(CallConstants.AudioOutputDevice speaker) {
	trace("changeSpeaker >>");
	CallConstants.Result result = super.changeSpeaker(speaker);
	if (result != CallConstants.Result.SUCCESSFUL) {
	    Configurations.errorTrace(Tag, "failed to changeSpeaker.");
	}
	// If Tone.BT was playing, it is restarted so it follows the new speaker. In that case the
	// returned result is the replay's, which replaces the speaker-change result; that earlier
	// result was only logged.
	if (mImpl.getTone().getCurrentTone() == Tone.BT) {
	    result = mImpl.getTone().play(Tone.BT, mImpl.getAudio().getCurrentSpeaker(), mImpl.getConfig());
	    if (result != CallConstants.Result.SUCCESSFUL) {
		trace("failed to play tone.");
		mImpl.getNotifier().notifyError(result);
	    }
	}
	trace("changeSpeaker <<");
	return result;
    }

    @Override
    public CallConstants.Network onNetworkConnected(
	    CallConstants.Network current, CallConstants.Network connected) {
	trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
	// Any network change here is reported as lost Wi-Fi. The session is torn down, the service
	// returns to READY and the new network is returned unchanged.
	mImpl.getNotifier().notifyError(CallConstants.Result.WIFI_DISCONNECTED);
	mImpl.getSupree().disconnect();
	mImpl.getService().setServiceState(ServiceState.READY, CallConstants.Result.SUCCESSFUL);
	trace("onNetworkConnected <<");
	return connected;
    }

    @Override
    public void onNetworkDisconnected() {
	trace("onNetworkDisconnected >>");
	mImpl.getNotifier().notifyError(CallConstants.Result.WIFI_DISCONNECTED);
	mImpl.getSupree().disconnect();
	mImpl.getService().setServiceState(ServiceState.READY, CallConstants.Result.SUCCESSFUL);
	trace("onNetworkDisconnected <<");
    }

    @Override
    public void onSessionRinging(CallConstants.Result reason) {
	trace("onSessionRinging");
	// Reports IDLE to listeners first, so the ended call is closed out before the base class
	// handles the new ringing session.
	mImpl.getNotifier().notifyChangeCallState(CallState.IDLE, CallConstants.Result.SUCCESSFUL);
	super.onSessionRinging(reason);
    }

    @Override
    public void onCompleteBusyTone() {
	trace("onCompleteBusyTone >>");
	// Reached when timer 104 expires; this is the normal way out of the state after a remote
	// disconnect.
	mImpl.getService().setServiceState(ServiceState.READY, CallConstants.Result.SUCCESSFUL);
	trace("onCompleteBusyTone <<");
    }

	@Override
	public void on3GRinging() {
		trace("on3GRinging >>");
		// A 3G ringing or off-hook event ends the state at once instead of waiting for timer 104.
		mImpl.getService().setServiceState(ServiceState.READY,
				CallConstants.Result.SUCCESSFUL);
		trace("on3GRinging <<");
	}

	@Override
	public void on3GOffHook() {
		trace("on3GOffHook >>");
		mImpl.getService().setServiceState(ServiceState.READY,
				CallConstants.Result.SUCCESSFUL);
		trace("on3GOffHook <<");
	}
	
	@Override
	public void disconnect() {
		trace("disconnect >>");
		// Disconnects the session before switching to READY, so an explicit disconnect ends the
		// state without waiting for the timer.
		mImpl.getSupree().disconnect();
		mImpl.getService().setServiceState(ServiceState.READY,
				CallConstants.Result.SUCCESSFUL);
		trace("disconnect <<");
	}
}
