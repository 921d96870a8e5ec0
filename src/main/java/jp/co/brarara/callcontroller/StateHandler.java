/*
 * Supplies the fallback behaviour for every IStateHandler request and event, so a per-state
 * subclass overrides only what its state accepts. Most request methods just trace and answer
 * INVALID_STATE, while a few (disconnect, re-INVITE, speaker change, aborting authentication,
 * stopping recording, stopping audio) always forward to the controller. Stack and session
 * callbacks mostly become setServiceState transitions. All shared state lives behind mImpl, which
 * reaches the service, audio controller, tone player, notifier, SIP stack (getSupree) and
 * configuration. Of the protected helpers, the public methods here call only stopRegisterImpl,
 * onNetworkDisconnectedImplOnIdle, onStopAudioImpl and setDefaultAudioSpeaker.
 */
package jp.co.brarara.callcontroller;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

/*package private*/
abstract class StateHandler implements IStateHandler {
	/**
	 * getClass() resolves to the concrete subclass, and the identity hash is appended, so trace
	 * lines from different handler instances stay distinguishable.
	 */
	private String Tag = getClass().getSimpleName() + " " + hashCode();
	/**
	 * Private, so the anonymous Runnables below reach it as StateHandler.this.trace.
	 */
	private void trace(String message) {
		Configurations.trace(Tag, message);
	}
	
	/**
	 * Device model names kept as a protected static constant for subclasses.
	 */
	protected static final String[] QvgaOnlyDevices = {
		"Galaxy Nexus",
		"SO-01E",
	};

	/**
	 * Owning controller, assigned once in the constructor; nearly every delegation dereferences
	 * it, so it must not be null.
	 */
	protected CallControllerImpl mImpl;
	StateHandler(CallControllerImpl impl) {
		mImpl = impl;
	}
	
	/**
	 * Default transition hook: with nothing to set up, entering succeeds so a state change never
	 * fails on that account.
	 */
	public CallConstants.Result enter(ServiceState previous) {
		trace("enter >>");
		trace("Nothing to do");
		trace("enter <<");
		return CallConstants.Result.SUCCESSFUL;
	}

	public CallConstants.Result leave(ServiceState next) {
		trace("leave >>");
		trace("Nothing to do");
		trace("leave <<");
		return CallConstants.Result.SUCCESSFUL;
	}

	/**
	 * Outgoing calls are refused unless a subclass overrides this for a state that permits them.
	 */
	public CallConstants.Result connect(String uri, CallConstants.MediaType mediaType) {
		trace("connect >>");
		trace("Invalid state");
		trace("connect <<");
		return CallConstants.Result.INVALID_STATE;
	}

	/**
	 * The unregister flags are forwarded in every state and the controller's int result is
	 * returned unchanged.
	 */
	public int setSipUnregisterAtStart(int unregister) {
		return mImpl.setSipUnregisterAtStart(unregister);
	}

	public int setSipUnregisterAtStop(int unregister) {
		return mImpl.setSipUnregisterAtStop(unregister);
	}

	/**
	 * Unlike connect, a hang-up is always passed to the stack, whatever the current state.
	 */
	public void disconnect() {
		trace("disconnect >>");
		mImpl.getSupree().disconnect();
		trace("disconnect <<");
	}
	
	public int sendReInvite() {
		trace("sendReInvite >>");
		int result = mImpl.sendReInvite();
		trace("sendReInvite <<");
		return result;
	}
	
	/**
	 * The int-returning request methods encode INVALID_STATE with ordinal(), whereas
	 * pauseSendingNetworkStream uses toValue(); callers comparing codes must match the encoding of
	 * the method they called.
	 */
	public int startHold(int connectId, int callId) {
		trace("startHold >> mediaType=" + connectId + ", mediaDirection" + callId);
		trace("Invalid state");
		trace("startHold <<");
		return CallConstants.Result.INVALID_STATE.ordinal();
	}

	public int stopHold(int connectId, int mediaType) {
		trace("stopHold >> mediaType=" + connectId + ", mediaDirection" + mediaType);
		trace("Invalid state");
		trace("stopHold <<");
		return CallConstants.Result.INVALID_STATE.ordinal();
	}

	public int transferBlind(String number) {
		trace("transferBlind >> number=" + number);
		trace("Invalid state");
		trace("transferBlind <<");
		return CallConstants.Result.INVALID_STATE.ordinal();
	}

	public int changeMedia(int connectId, int mediaType) {
		trace("changeMedia >>");
		trace("Invalid state");
		trace("changeMedia <<");
		return CallConstants.Result.INVALID_STATE.ordinal();
	}

	public CallConstants.Result setDtmfParam() {
		trace("setDtmfParam >>");
		trace("Invalid state");
		trace("setDtmfParam <<");
		return CallConstants.Result.INVALID_STATE;
	}

	public CallConstants.Result answer(String servletPath){
		trace("answer >>");
		trace("Invalid state");
		trace("answer <<");
		return CallConstants.Result.INVALID_STATE;
	}

	public CallConstants.Result startAuthentication(String productCode) {
		trace("startAuthentication >> promotionCode=" + productCode);
		trace("Invalid state");
		trace("startAuthentication <<");
		return CallConstants.Result.INVALID_STATE;
	}

	/**
	 * Allowed in every state; SUCCESSFUL is returned without inspecting anything the abort
	 * produces.
	 */
	public CallConstants.Result abortAuthentication() {
		trace("abortAuthentication >>");
		mImpl.getLicensee().abort();
		trace("abortAuthentication <<");
		return CallConstants.Result.SUCCESSFUL;
	}

	public CallConstants.Result startAudioRecording(String fileFullPath, int durationMills) {
		trace("startAudioRecording >> path=" + fileFullPath + ", ms=" + durationMills);
		trace("Invalid state");
		trace("startAudioRecording <<");
		return CallConstants.Result.INVALID_STATE;
	}

	/**
	 * The pending timer with id 103 is cancelled before the recorder is stopped; both steps run in
	 * every state.
	 */
	public void stopAudioRecording() {
		trace("stopAudioRecording >>");
		mImpl.getTimer().cancel(103);
		mImpl.getAudio().stopRecording();
		trace("stopAudioRecording <<");
	}

	public CallConstants.Result muteMic(boolean mute) {
		trace("muteMic >> mute=" + mute);
		trace("Invalid state");
		trace("muteMic <<");
		return CallConstants.Result.INVALID_STATE;
	}

	public CallConstants.Result holdMute(boolean holdMute) {
		trace("holdMute >> mute=" + holdMute);
		trace("Invalid state");
		trace("holdMute <<");
		return CallConstants.Result.INVALID_STATE;
	}
	
	/**
	 * With no call in progress the mic is reported as unmuted.
	 */
	public boolean isMicMute() {
		trace("isMicMute: false");
		return false;
	}

	/**
	 * Speaker changes are valid in every state; the audio controller's result is passed straight
	 * back.
	 */
	public CallConstants.Result changeSpeaker(CallConstants.AudioOutputDevice speaker) {
		trace("changeSpeaker >>");
		CallConstants.Result result = mImpl.getAudio().changeSpeaker(speaker);
		trace("changeSpeaker <<");
		return result;
	}


	/**
	 * Returns the toValue() encoding of INVALID_STATE, not the ordinal used by startHold and its
	 * neighbours.
	 */
	public int pauseSendingNetworkStream(int iPauseSending) {
		trace("pauseSendingNetworkStream >> iPauseSending=" + iPauseSending);
		trace("Invalid state");
		trace("pauseSendingNetworkStream <<");
		return CallConstants.Result.INVALID_STATE.toValue();
	}

	public CallConstants.MediaType getMediaType() {
		trace("getMediaType: OTHER_MEDIA");
		return CallConstants.MediaType.OTHER_MEDIA;
	}

	/**
	 * Even though the request is reported as INVALID_STATE, mute=true still stops the RT tone;
	 * mute=false has no effect.
	 */
	public CallConstants.Result muteRingtone(boolean mute) {
		trace("muteRingtone >>");
		if ( mute ) {
			mImpl.getTone().stop(TonePlayer.Tone.RT);
		}
		trace("Invalid state");
		trace("muteRingtone <<");
		return CallConstants.Result.INVALID_STATE;
	}

	/**
	 * Both remote-party getters return empty strings rather than null, so callers can concatenate
	 * or compare the result without a null check.
	 */
	public String getRemoteTelephoneNumber() {
		trace("getRemoteTelephoneNumber: empty");
		return "";
	}
	public String getRemoteDisplayName() {
		trace("getRemoteDisplayName: empty");
		return "";
	}
	
	

	public CallConstants.Result startRegister() {		
		trace("startRegister");
		trace("startRegister >>");
		trace("Invalid state");
		trace("startRegister <<");
		return CallConstants.Result.INVALID_STATE;		
	}

	/**
	 * Wraps the overridable stopRegisterImpl, whose default moves the service to STOPPED with
	 * SUCCESSFUL.
	 */
	public CallConstants.Result stopRegister() {
		trace("stopRegister >>");
		CallConstants.Result result = stopRegisterImpl();
		trace("stopRegister <<");
		return result;
	}

	protected CallConstants.Result stopRegisterImpl() {
		trace("stopRegisterImpl >>");
		mImpl.getService().setServiceState(ServiceState.STOPPED, CallConstants.Result.SUCCESSFUL);
		trace("stopRegisterImpl <<");
		return CallConstants.Result.SUCCESSFUL;
	}

	/**
	 * Any audio error ends the current call via the stack; the reason code is only traced.
	 */
	public void onAudioError(CallConstants.Result code) {
		trace("onAudioError >> (reason=" +code + ")");
		mImpl.getSupree().disconnect();
		trace("onAudioError <<");
	}

	/**
	 * In the default state, a newly connected network is handled the same way as a lost one:
	 * WIFI_DISCONNECTED is reported and the service is forced to FORCE_STOPPING. next is then
	 * returned unchanged.
	 */
	public CallConstants.Network onNetworkConnected(CallConstants.Network current, CallConstants.Network next) {
		trace("onNetworkConnected >> current = " + current + ", connected = " + next);
		onNetworkDisconnectedImplOnIdle();
		trace("onNetworkConnected <<");
		return next;
	}

	public void onNetworkDisconnected() {
		trace("onNetworkDisconnected >>");
		onNetworkDisconnectedImplOnIdle();
		trace("onNetworkDisconnected <<");
	}

	/**
	 * Cellular call-state events are ignored unless a state overrides these hooks.
	 */
	public void on3GRinging() {
		trace("on3GRinging >>");
		trace("Nothing to do");
		trace("on3GRinging <<");
	}
	
	public void on3GOffHook() {
		trace("on3GOffHook >>");
		trace("Nothing to do");
		trace("on3GOffHook <<");
	}
	
	public void on3GIdle() {
		trace("on3GIdle >>");
		trace("Nothing to do");
		trace("on3GIdle <<");
	}

	/**
	 * The stack lifecycle maps to service states: init and inactive go to REGISTRATION_FAILED,
	 * starting to CONFIGURING, idle to READY. onSupreeStopping changes nothing, and the stack's
	 * reason is carried through each time.
	 */
	public void onSupreeInit(CallConstants.Result reason) {
		trace("onSupreeInit >>");
		trace("onSupreeInit change state only");
		mImpl.getService().setServiceState(ServiceState.REGISTRATION_FAILED, reason);
		trace("onSupreeInit <<");
	}

	public void onSupreeStarting(CallConstants.Result reason) {
		trace("onSupreeStarting >>");
		trace("onSupreeStarting change state only");
		mImpl.getService().setServiceState(ServiceState.CONFIGURING, reason);
		trace("onSupreeStarting <<");
	}

	public void onSupreeIdle(CallConstants.Result reason) {
		trace("onSupreeIdle >>");
		trace("onSupreeIdle change state only");
		mImpl.getService().setServiceState(ServiceState.READY, reason);
		trace("onSupreeIdle <<");
	}

	public void onSupreeInactive(CallConstants.Result reason) {
		trace("onSupreeInactive >>");
		trace("onSupreeInactive change state only");
		mImpl.getService().setServiceState(ServiceState.REGISTRATION_FAILED, reason);
		trace("onSupreeInactive <<");
	}

	public void onSupreeStopping(CallConstants.Result reason) {
		trace("onSupreeStopping >>");
		trace("Nothing to do");
		trace("onSupreeStopping <<");
	}

	/**
	 * No state change happens here; only a non-SUCCESSFUL reason is surfaced to the notifier.
	 */
	public void onSessionIdle(CallConstants.Result reason) {
		trace("onSessionIdle >>");
		trace("onSessionIdle Invalid state");
		if ( reason != CallConstants.Result.SUCCESSFUL ) {
			mImpl.getNotifier().notifyError(reason);
		}
		trace("onSessionIdle <<");
	}

	public void onSessionCalling(CallConstants.Result reason) {
		trace("onSessionCalling >>");
		mImpl.getService().setServiceState(ServiceState.CALLING, reason);
		trace("onSessionCalling <<");
	}

	/**
	 * The local RBT tone plays only while no network audio stream is running. If the tone fails,
	 * an error is reported but the state stays CALLING_RINGBACK.
	 */
	public void onSessionCallingRingback(CallConstants.Result reason) {
		trace("onSessionCallingRingback >> reason=" + reason);
		mImpl.getService().setServiceState(ServiceState.CALLING_RINGBACK, reason);
		if ( !mImpl.getAudio().isNetworkStreamRunning() ) {
			CallConstants.Result result = mImpl.getTone().play(TonePlayer.Tone.RBT,
					mImpl.getAudio().getCurrentSpeaker(),
					mImpl.getConfig());
			if ( result != CallConstants.Result.SUCCESSFUL ) {
				trace("failed to play tone.");
				mImpl.getNotifier().notifyError(result);
			}
		}
		trace("onSessionCallingRingback <<");
	}

	public void onSessionRinging(CallConstants.Result reason) {	
		trace("onSessionRinging >> ");
		// If the cellular call state is anything but idle (ringing or off-hook), the incoming VoIP
		// call is dropped and the service state is left untouched. A null TelephonyManager skips
		// this check.
		TelephonyManager telManager = (TelephonyManager)mImpl.getService().getSystemService(Context.TELEPHONY_SERVICE);
		if ( telManager != null && telManager.getCallState() != TelephonyManager.CALL_STATE_IDLE ) {
			Configurations.errorTrace(Tag, "Telephony call exists.");
			mImpl.getSupree().disconnect();
			trace("onSessionRinging << ");
			return;
		}
		mImpl.getService().setServiceState(ServiceState.RINGING, reason);
		// The media type offered by the stack picks the default output device before any UI is
		// started.
		CallConstants.MediaType mediaType = mImpl.getSupree().getSetupMediaType();
		setDefaultAudioSpeaker(mediaType);
		// Without push notification, an INCOMING intent carrying the media type's toValue() (keyed
		// by the MediaType class name) is used to start the activity. A failed kick is only
		// traced. With push on, no activity is launched here.
		if (mImpl.getPushNotifyOnOff() == false)
		{
			trace("onSessionRinging: broadcast the incoming call");
			Intent intent = ActivityNotifier.createIntent(mImpl.getService().getApplicationContext(), "jp.co.brarara.callcontroller.INCOMING");
			intent.putExtra(CallConstants.MediaType.class.getName(), mediaType.toValue());
			CallConstants.Result result = mImpl.getNotifier().kickActivity(mImpl.getService(), intent, 0);
			if ( result != CallConstants.Result.SUCCESSFUL ) {
				trace("timed out");
			}
		}
		else
		{
			trace("onSessionRinging: Push ON -> skip");
		}
		trace("onSessionRinging << ");
	}

	public void onSessionConnected(CallConstants.Result reason) {
		trace("onSessionConnected >>");
		trace("onSessionConnected change state only");
		mImpl.getService().setServiceState(ServiceState.ONCALL, reason);
		trace("onSessionConnected <<");
	}

	public void onSessionDisconnecting(CallConstants.Result reason) {
		trace("onSessionDisconnected >>");
		trace("onSessionDisconnected change state only");
		mImpl.getService().setServiceState(ServiceState.DISCONNECTING, reason);
		trace("onSessionDisconnected <<");
	}
	/**
	 * Both authentication-completion hooks ignore reason and only let the controller show any deny
	 * reason.
	 */
	public void onCompleteAuthAtInitialization(CallConstants.Result reason) {
		trace("onCompleteAuthAtInitialization");
		mImpl.showDenyReasonIfExists();
		trace("Nothing to do");
	}

	public void onCompleteAuthAtCall(CallConstants.Result reason) {
		trace("onCompleteAuthAtCall");
		mImpl.showDenyReasonIfExists();
		trace("Nothing to do");
	}

	/**
	 * A promotion code is stored only on SUCCESSFUL and only when non-empty, so an empty code
	 * keeps the saved value; on success, promotionCode must be non-null because length() is called
	 * on it.
	 */
	public void onCompleteAuthUser(CallConstants.LicenseState state, String promotionCode, CallConstants.Result reason) {
		trace("onCompleteAuthUser >>");
		if ( reason == CallConstants.Result.SUCCESSFUL ) {
			if ( promotionCode.length() > 0 ) {
				mImpl.getConfig().setString("PromotionCode", promotionCode);
			}
		}
		mImpl.showDenyReasonIfExists();
		trace("onCompleteAuthUser <<");
	}
	
	public void onSessionRingingExpired() {
		trace("onSessionRingingExpired >>");
		trace("Invalid state");
		trace("onSessionRingingExpired <<");
	}

	public void onCompleteAnsweringRecording() {
		trace("onCompleteAnsweringRecording");
		trace("Invalid state");
	}
	
	public void onCompleteOnCallRecording() {
		trace("onCompleteOnCallRecording");
		trace("Invalid state");
	}
	
	public void onReinitialization() {
		trace("onReinitialization");
		trace("Invalid state");
	}
	
	public void onCompleteBusyTone() {
		trace("onCompleteBusyTone");
		trace("Invalid state");
	}

	public void onCompletePlayAudio(AudioPlaying state) {
		trace("onCompleteAudioPlay (" + state + ")");
		trace("Invalid state");
	}

	public void onPrepareAudio(int sessionId, IPCEncodingInfo[] audioParams, int localRtpPort) {
		trace("onPrepareAudio");
		trace("Invalid state");
	}

	public void onStartAudio(IPCEncodingInfo audioParam, String remoteIp, int remoteRtpPort, int compatibleAudioParamIndex, IPCMediaCryptoInfo cryptType, IPCMediaCryptoInfo remoteMediaCryptInfo) {
		trace("onStartAudio");
		trace("Invalid state");
	}

	/**
	 * Unlike prepare and start, which do nothing here, stopping audio tears down the session in
	 * every state.
	 */
	public void onStopAudio() {
		trace("onStopAudio >>");
		onStopAudioImpl();
		trace("onStopAudio <<");
	}
	/**
	 * The primitive false is autoboxed to Boolean, signalling that crypto setup was not done.
	 */
	public Boolean onSetupAudioCrypto(IPCEncodingInfo[] audioParams, long mediaCryptInfoKey, String cryptName) {
		trace("onSetupAudioCrypto");
		trace("Invalid state");
		return false;
	}
	public void onClearAudioCrypto(int connectId, String cryptName) {
		trace("onClearAudioCrypto");
		trace("Invalid state");
	}

	/**
	 * The error is reported through the notifier, while the state change itself carries SUCCESSFUL
	 * as its reason.
	 */
	protected void onNetworkDisconnectedImplOnIdle() {
		trace("onNetworkDisconnectedImplOnIdle >> change state only: Result.WIFI_DISCONNECTED, ServiceState.FORCE_STOPPING");
		mImpl.getNotifier().notifyError(CallConstants.Result.WIFI_DISCONNECTED);
		mImpl.getService().setServiceState(ServiceState.FORCE_STOPPING, CallConstants.Result.SUCCESSFUL);
		trace("onNetworkDisconnectedImplOnIdle <<");
	}

	/**
	 * Reports WIFI_DISCONNECTED and then asks the stack to disconnect, calling it twice in a row;
	 * it does not change the service state itself.
	 */
	protected void onNetworkDisconnectedImplOnCall() {
		trace("onNetworkDisconnectedImplOnCall >>");
		trace("Force disconnect current call.");
		mImpl.getNotifier().notifyError(CallConstants.Result.WIFI_DISCONNECTED);
		mImpl.getSupree().disconnect();
		mImpl.getSupree().disconnect();
		trace("onNetworkDisconnectedImplOnCall <<");
	}

	/**
	 * Only a remote hang-up of a call that was outgoing or had connected leads to DISCONNECTED.
	 * Example: an incoming call hung up by the remote before answering gives disconnected=true,
	 * callee=true, missed=true, so !callee||!missed is false and the state becomes READY. A local
	 * hang-up always gives READY.
	 */
	protected void onSessionIdleImpl(CallConstants.Result reason) {
		trace("onSessionIdleImpl >>");
		boolean disconnected = (mImpl.getSupree().getLastCallDisconnectDirection() == CallConstants.CallDirection.REMOTE);
		boolean callee = (mImpl.getSupree().getLastCallConnectDirection() == CallConstants.CallDirection.REMOTE);
		boolean missed = !mImpl.getSupree().isLastCallConnected();
		if ( disconnected && (!callee || !missed) ) {
			mImpl.getService().setServiceState(ServiceState.DISCONNECTED, reason);
		} else {
			mImpl.getService().setServiceState(ServiceState.READY, reason);
		}
		// After the state update, the device streams are stopped and the wake-up hold is released.
		// The mic mute flag is also cleared, so the next call starts unmuted.
		mImpl.getAudio().stopDeviceStreams();
		mImpl.getReceivers().releaseWakeupCall();
		mImpl.setMicMuteMode(false);
		trace("onSessionIdleImpl <<");
	}
	
	protected void onPrepareAudioImpl(int sessionId, IPCEncodingInfo[] audioParams, int localRtpPort) {
		trace("onPrepareAudioImpl >> mediaTransport=" + sessionId + ", info" + audioParams + ", port" + localRtpPort);
		if ( Configurations.LogTrace ) {
			StringBuffer sb = new StringBuffer();
			for ( int n = 0; n < audioParams.length; ++n ) {
				String line = sb.append(" bw=").append(audioParams[n].bandwidth)
						.append(" cr=").append(audioParams[n].clockRate)
						.append(" pt=").append(audioParams[n].defaultPayloadType)
						.append(" enc=").append(audioParams[n].encodingName)
						.append(" par=").append(audioParams[n].encodingParam)
						.append(" fmt=").append(audioParams[n].formatParam)
						.append(" fr=").append(audioParams[n].frameRate)
						.append(" mt=").append(audioParams[n].mediaType)
						.append(" p=").append(audioParams[n].ptime).toString();
				trace(line);
			}
		}

		AudioController audio = mImpl.getAudio();

		// onStartAudioImpl locks the same monitor, so preparing and starting audio on one handler
		// cannot interleave on the shared AudioController.
		synchronized (this) {

			try {
				AudioManager audioManager = (AudioManager) mImpl.getAudio().getContext().getSystemService(Context.AUDIO_SERVICE);
				if (audioManager != null ) {
					// The speakerphone is forced off only when the chosen output is not the
					// loudspeaker; a loudspeaker choice is left for the audio controller to apply.
					if (audio.getCurrentSpeaker() != CallConstants.AudioOutputDevice.OUT_SPEAKER ) {
						trace("AudioManager setSpeakerphoneOn: false");
						audioManager.setSpeakerphoneOn(false);
					}
				}

				// The RTP network stream is created only when it is still idle, bound to the local
				// address and the stack's negotiated local port, so a stream already set up is
				// kept.
				if ( audio.isNetworkStreamIdle() ) {
					
					CallConstants.Result result = audio.setupAudioNetworkStream(mImpl.getLocalAddress(), localRtpPort);
					trace("onPrepareAudioImpl audio.setupAudioNetworkStream " + result);
				}
			} catch ( RuntimeException e ) {
				e.printStackTrace();
			}
			
			try {
				// Still idle after the setup attempt means setup failed. The disconnect is queued
				// through the service's post with zero delay rather than run inline, and device
				// setup below continues regardless.
				if ( audio.isNetworkStreamIdle() ) {
					
					Configurations.errorTrace(Tag, "onPrepareAudioImpl audio is idle");
					mImpl.getService().post(new Runnable() {
						public void run() {
							StateHandler.this.trace("onPrepareAudioImpl#run >>");
							mImpl.getSupree().disconnect();
							StateHandler.this.trace("onPrepareAudioImpl#run <<");
						}
					}, 0);
				}
			} catch ( RuntimeException e ) {
				e.printStackTrace();
			}

			// Order matters: input device first, then the pending mute, then the echo canceller,
			// then output. Mute and echo-canceller settings are applied to an input that already
			// exists.
			CallConstants.Result result = audio.setupAndStartDeviceIn();
			trace("onPrepareAudioImpl audio.setupAndStartDeviceIn " + result);

			// Mic.Mute is set before session start.
			if (mImpl.getMicMuteMode()) {
				audio.muteMic(true);
			}
			/* setup echo canceller */
			boolean ec = mImpl.getService().isEchoCancellerAvailable();
			result = audio.setEchoCancellerAvailable(ec);
			trace("onPrepareAudioImpl audio.setEchoCancellerAvailable " + result);
			// Type and level are applied only when the service reports the canceller as available.
			if ( ec ) {
				audio.setEchoCancellerParameter(mImpl.getService().getEchoCancellerType(),
						mImpl.getService().getEchoCancellerLevel());
			}
			/* setup speaker */
			result = audio.setupAndStartDeviceOut();
			trace("onPrepareAudioImpl audio.setupAndStartDeviceOut " + result);

		}

		trace("onPrepareAudioImpl <<");
	}
	
	/**
	 * Any tone, such as ringback, is stopped before the session starts. audioParam must be
	 * non-null, while compatibleAudioParamIndex and cryptType are only traced.
	 */
	protected void onStartAudioImpl(IPCEncodingInfo audioParam, String remoteIp, int remoteRtpPort, int compatibleAudioParamIndex, IPCMediaCryptoInfo cryptType, IPCMediaCryptoInfo remoteMediaCryptInfo) {
		trace("onStartAudioImpl >> (address=" + remoteIp + " port=" + remoteRtpPort +" dir=" + compatibleAudioParamIndex + " localCryptInfo=" + cryptType + ", remoteCryptInfo = " + remoteMediaCryptInfo);

		synchronized (this) {
			try {
				mImpl.getTone().stop();
				String remoteCryptKey = null;
				// With no remote crypto info, a null key is passed, starting the session without a
				// decrypt key.
				if (remoteMediaCryptInfo != null) {
					remoteCryptKey = remoteMediaCryptInfo.keyInfo;
				}

				CallConstants.Result result = mImpl.getAudio().startAudioSession(audioParam.encodingName, audioParam.defaultPayloadType, remoteIp, remoteRtpPort, remoteCryptKey);
				trace("onStartAudioImpl audio.startAudioSession " + result);

			} catch ( RuntimeException e ) {
				e.printStackTrace();
			}

			try {
				trace("onStartAudioImpl mImpl.getAudio().isRunning(): " + mImpl.getAudio().isNetworkStreamRunning());
				// If the stream is not running after the start attempt, the call is ended. Unlike
				// the prepare path, this disconnect runs inline.
				if ( !mImpl.getAudio().isNetworkStreamRunning() ) {
					Configurations.errorTrace(Tag, "onStartAudioImpl audio is not running => mImpl.getSupree().disconnect()");
					mImpl.getSupree().disconnect();
				}
			} catch ( RuntimeException e ) {
				e.printStackTrace();
			}

		}
		trace("onStartAudioImpl <<");
	}

	protected void onStopAudioImpl() {
		trace("onStopAudioImpl >>");

		// A RuntimeException is caught and printed, so stopping audio never throws into the state
		// machine.
		try {
			mImpl.getAudio().stopAudioSession();
		} catch ( RuntimeException e ) {
			e.printStackTrace();
		}

		trace("onStopAudioImpl <<");
	}

	/**
	 * The local key comes from the audio controller and is registered with the stack under
	 * mediaCryptInfoKey using the "inline" method. A remote key, if present, is then installed as
	 * the decrypt key. A missing local key or a failed step returns false; an absent or empty
	 * remote key still counts as success.
	 */
	protected boolean onSetupAudioCryptoImpl(IPCEncodingInfo[] audioParams, long mediaCryptInfoKey, String remoteCryptKey) {
		trace("onSetupAudioCryptoImpl >>");
		try {
			String encryptKey = mImpl.getAudio().getEncryptKey();
			trace("mediaCryptInfoKey :" + mediaCryptInfoKey);
			if ( encryptKey == null ) {
				Configurations.errorTrace(Tag, "getEncryptKey failed");
				trace("onSetupAudioCryptoImpl <<");
				return false;
			}
			CallConstants.Result result = mImpl.getSupree().setMediaCryptoInfo(mediaCryptInfoKey,
					"inline",
					encryptKey, "");

			if ( result != CallConstants.Result.SUCCESSFUL ) {
				Configurations.errorTrace(Tag, "setMediaCryptoInfo failed");
				trace("onSetupAudioCryptoImpl <<");
				return false;
			}
			if ( remoteCryptKey != null && !remoteCryptKey.isEmpty() ) {
				result = mImpl.getAudio().setDecryptKey(remoteCryptKey);
				if ( result != CallConstants.Result.SUCCESSFUL ) {
					Configurations.errorTrace(Tag, "setDecryptKey failed");
					trace("onSetupAudioCryptoImpl <<");
					return false;
				}
			}
		} catch ( RuntimeException e ) {
			e.printStackTrace();
		}
		trace("onSetupAudioCryptoImpl <<");
		return true;
	}

	protected void onClearAudioCryptoImpl(int sessionId, String cryptName) {
		trace("onClearAudioCryptoImpl >>");
		trace("onClearAudioCryptoImpl <<");
	}
	
	
	/**
	 * Non-video calls go to the earpiece. Video calls use the loudspeaker, or EAR_SPEAKER when
	 * Bluetooth audio is connected. Only SFAE_FATAL_ERROR escalates to an error report plus
	 * disconnect; other failures are traced. The PROGRAM_ERROR default is overwritten on every
	 * path.
	 */
	protected void  setDefaultAudioSpeaker(CallConstants.MediaType inMediaType)
	{
		trace("setDefaultAudioSpeaker >>");
		CallConstants.Result result = CallConstants.Result.PROGRAM_ERROR;
		
		AudioController audio = mImpl.getAudio();
		if (inMediaType != CallConstants.MediaType.VIDEO_AUDIO) {

			trace("setDefaultAudioSpeaker changes to: " + CallConstants.AudioOutputDevice.EAR_SPEAKER);
			result = audio.changeSpeaker(CallConstants.AudioOutputDevice.EAR_SPEAKER);
			if ( result != CallConstants.Result.SUCCESSFUL ) {
				trace("changeSpeaker error " + result);
				if ( result == CallConstants.Result.SFAE_FATAL_ERROR ) {
					mImpl.getNotifier().notifyError(result);
					mImpl.getSupree().disconnect();
				}
			}
		
		} else {
			
			trace("isBluetoothAudioConnected " + mImpl.getService().isBluetoothAudioConnected());
			
			if ( ! mImpl.getService().isBluetoothAudioConnected() ) {
				trace("setDefaultAudioSpeaker changes to: " + CallConstants.AudioOutputDevice.OUT_SPEAKER);
				result = audio.changeSpeaker(CallConstants.AudioOutputDevice.OUT_SPEAKER);
			} else {
				trace("setDefaultAudioSpeaker changes to: " + CallConstants.AudioOutputDevice.EAR_SPEAKER);
				result = audio.changeSpeaker(CallConstants.AudioOutputDevice.EAR_SPEAKER);
			}
			
			if ( result != CallConstants.Result.SUCCESSFUL ) {
				trace("changeSpeaker error " + result);
				if ( result == CallConstants.Result.SFAE_FATAL_ERROR ) {
					mImpl.getNotifier().notifyError(result);
					mImpl.getSupree().disconnect();
				}
			}
		}
		
		trace("setDefaultAudioSpeaker <<");	
	}
	
	/**
	 * Both Bluetooth hooks do nothing by default.
	 */
	public void onBluetoothDeviceConnected() {
		trace("onBluetoothDeviceConnected >>");
		//To replace this call, onBluetoothDeviceConnected in each handler.
		trace("onBluetoothDeviceConnected << Do nothing");
	}

	public void onBluetoothDeviceDisconnected() {
		trace("onBluetoothDeviceConnected >>");
		//To replace this call, onBluetoothDeviceDisconnected in each handler.
		trace("onBluetoothDeviceConnected << Do nothing");
	}
	
	/* package */ void processBluetoothDeviceConnectedCall() {
		trace("processBluetoothDeviceConnectedCall >>");
		trace("processBluetoothDeviceConnectedCall << Do nothing");
	}
	
	/* package */ void processBluetoothDeviceDisconnectedCall() {
		trace("processBluetoothDeviceDisconnectedCall >>");
		//Apply Speaker setting 
		AudioManager audioManager = ((AudioManager) mImpl.getService().getSystemService(Context.AUDIO_SERVICE));
		mImpl.getAudio().needApplySpeakerAgain(audioManager);
		trace("processBluetoothDeviceDisconnectedCall <<");
	}
	
	/**
	 * The Bluetooth connection is checked when the task runs, 1000 ms later, not when it is
	 * scheduled, so a headset lost in the meantime means SCO is not started.
	 */
	void startBluetoothScoAgain() {
		trace("startBluetoothScoAgain >> delay task 1000ms");
		mImpl.getService().post(new Runnable(){
            public void run(){
                StateHandler.this.trace("startBluetoothScoAgain run >>");
					if ( mImpl.getService().isBluetoothAudioConnected() ) {
						trace("startBluetoothScoAgain run: bluetooth is connecting -> Need start bluetooth for this app");
						AudioManager audioManager = ((AudioManager) mImpl.getService().getSystemService(Context.AUDIO_SERVICE));
						audioManager.startBluetoothSco();
						trace("startBluetoothScoAgain run << OK");
					} else {
						trace("startBluetoothScoAgain run << Do nothing");
					}
			}
		}, 1000);
		trace("startBluetoothScoAgain <<");	
	}
}
