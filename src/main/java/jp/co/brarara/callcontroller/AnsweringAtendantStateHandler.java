/*
 * Drives the answering-attendant phase of a call. On entry it connects with the setup media type;
 * once media starts it plays the configured guidance clip. When that clip completes it records to
 * the stored path and moves to ANSWERING_RECORDING. If recording cannot start, it plays the
 * failure clip and moves to ANSWERING_END. A connect request during this phase stops the guidance,
 * clears the recording path and switches to ONCALL. A 3G ringing or off-hook event aborts the
 * phase. Network events and the rest of error handling go through EstablishedStateHandler.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class AnsweringAtendantStateHandler extends EstablishedStateHandler
{
	private static final String Tag = "AnsweringAtendantStateH";
	
	private void trace(String text)
	{
		Configurations.trace(Tag, text);
	} // trace
	
	AnsweringAtendantStateHandler(CallControllerImpl impl)
	{
		super(impl);
	} // AnsweringAtendantStateHandler
	
	// ********** ServiceStateHandlerImpl **********
	
	@Override public CallConstants.Result enter(ServiceState prev)
	{
		trace("enter");
		
		super.enter(prev);
		
		Supree supree = mImpl.getSupree();
		CallConstants.MediaType currentMediaType = mImpl.getSupree().getSetupMediaType();
		// Connects with an empty number and the media type the call was set up with. If that
		// fails, abort stops playback, clears the path and disconnects, and the failure result is
		// still returned to the caller.
		CallConstants.Result result = supree.connect("", currentMediaType);
		
		if (result != Result.SUCCESSFUL)
		{
			Configurations.errorTrace(Tag, "connect failed with the error : " + result);
			abort();
		} // if
		
		return result;
	} // enter
	
	@Override public CallConstants.Network onNetworkConnected(Network current, Network next)
	{
		trace("onNetworkConnected >> current = " + current + ", connected = " + next);
		
		Network network = super.onNetworkConnected(current, next);
		
		trace("onNetworkConnected <<");
		
		return network;
	} // onNetworkConnected
	
	@Override public void onNetworkDisconnected()
	{
		trace("onNetworkDisconnected >>");
		
		super.onNetworkDisconnected();
		
		trace("onNetworkDisconnected <<");
	} // onNetworkDisconnected

	/**
	 * Clearing the recording path here means no later step in this state records to it.
	 */
	private void abort()
	{
		trace("abort");
		mImpl.getAudio().stopPlaying();
		mImpl.setAudioRecordingFilePath(null);
		mImpl.getSupree().disconnect();
	} // abort
	
	@Override public CallConstants.MediaType getMediaType()
	{
        trace("getMediaType return Supree().getSupreeCurrentMediaType()");

        // Reports the current media type, which can differ from the setup type that enter
        // connected with.
        return mImpl.getSupree().getCurrentMediaType();
	} // getMediaType
	
	@Override public void on3GRinging()
	{
		trace("on3GRinging");
		
		abort();
	} // on3GRinging

	@Override public void on3GOffHook()
	{
		trace("on3GOffHook");
		
		abort();
	} // on3GOffHook
	
	@Override public void onPrepareAudio(int mediaTransport, IPCEncodingInfo[] infos, int terminal)
	{
		trace("onPrepareAudio");
		
		// Delegates to the inherited onPrepareAudioImpl unchanged.
		onPrepareAudioImpl(mediaTransport, infos, terminal);
	} // onPrepareAudio

	@Override public void onStartAudio(IPCEncodingInfo infoOption, String IP, int port, int terminal, IPCMediaCryptoInfo LocalCryptoInfo, IPCMediaCryptoInfo RemoteCryptoInfo)
	{
		trace("onStartAudio >> (address=" + IP + " port=" + port + " dir=" + terminal);
		
		// Each failed step throws a RuntimeException that is caught below. The remaining steps are
		// skipped, but control still reaches the stream check.
		try
		{
			// The tone is stopped before the guidance clip starts on the audio session.
			mImpl.getTone().stop();
			
			AudioController audio = mImpl.getAudio();
			byte[] audioData = mImpl.readAudioAsset(mImpl.getConfig().getString("AnsweringGuidanceAudioPath"));
			if (audioData == null)
			{
				trace("onStartMedia (readAudioAsset)");
				throw new RuntimeException("readAudioAsset");
			} // if
			
			boolean isAvailableEchoCanceller = mImpl.getService().isEchoCancellerAvailable();
			audio.setEchoCancellerAvailable(isAvailableEchoCanceller);
			// The echo-canceller type and level are only passed when the service reports a
			// canceller as available.
			if (isAvailableEchoCanceller)
			{
				audio.setEchoCancellerParameter(mImpl.getService().getEchoCancellerType(),
				                                mImpl.getService().getEchoCancellerLevel());
			}

            String keyInformation = null;
            // When there is no remote crypto info, a null key is passed to startAudioSession.
            if(RemoteCryptoInfo != null){
                keyInformation = RemoteCryptoInfo.keyInfo;
            }

			Result result = audio.startAudioSession(infoOption.encodingName, infoOption.defaultPayloadType, IP, port, keyInformation);
			if (result != Result.SUCCESSFUL)
			{
				trace("onStartMedia (startAudioSession " + result + ")");
				throw new RuntimeException("startAudioSession error " + result);
			} // if

			// The playback is tagged with the AnsweringAttendentPlaying value, which is how this
			// playback is identified from the others.
			result = audio.startPlaying(false, audioData, AudioPlaying.AnsweringAttendentPlaying.toValue());
			if (result != Result.SUCCESSFUL)
			{
				trace("onStartMedia (startPlaying " + result + ")");
				throw new RuntimeException("startPlaying error " + result);
			} // if
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		} // try
		
		// The stream check has its own try block so it runs even when setup failed. A session that
		// never started, for example, leaves the stream stopped, and the call is disconnected.
		try
		{
			if (!mImpl.getAudio().isNetworkStreamRunning())
			{
				Configurations.errorTrace(Tag, "onStartMedia audio is not running => mImpl.getSupree().disconnect()");
				mImpl.getSupree().disconnect();
			} // if
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		} // try

		trace("onStartMedia <<");
	} // onStartAudio
	
	@Override public void onCompletePlayAudio(AudioPlaying playing)
	{
		trace("onCompletePlayAudio >> (playing=" + playing + ")");

		// The finished guidance is stopped first, then recording starts to the path stored for
		// this call.
		mImpl.getAudio().stopPlaying();
		String path = mImpl.getAudioRecordingFilePath();

		CallConstants.Result result;
		result = mImpl.getAudio().startRecording(path);
		if (result == CallConstants.Result.SUCCESSFUL)
		{
			// ANSWERING_RECORDING's enter starts the timer that bounds the recording length.
			mImpl.getService().setServiceState(ServiceState.ANSWERING_RECORDING, result);
		}
		else
		{
			Configurations.errorTrace(Tag, "onCompletePlayAudio startRecording " + result + "(" + path + ")");

			// Recording could not start, so the caller hears the failure clip instead. If that
			// clip is missing or won't play, the call is disconnected at once and the failing
			// result is passed with ANSWERING_END.
			byte[] audioData = mImpl.readAudioAsset(mImpl.getConfig().getString("AnsweringFailureAudioPath"));
			if (audioData == null)
			{
				Configurations.errorTrace(Tag, "onCompletePlayAudio readAudioAsset " + result + "(" + path + ")");

				mImpl.getSupree().disconnect();
				mImpl.getService().setServiceState(ServiceState.ANSWERING_END, result);

				trace("onCompletePlayAudio <<");
				return;
			} // if

			result = mImpl.getAudio().startPlaying(false, audioData, AudioPlaying.AnsweringEndPlaying.toValue());
			if (result != CallConstants.Result.SUCCESSFUL)
			{
				Configurations.errorTrace(Tag, "onCompletePlayAudio startPlaying " + result + "(" + path + ")");

				mImpl.getSupree().disconnect();
				mImpl.getService().setServiceState(ServiceState.ANSWERING_END, result);

				trace("onCompletePlayAudio <<");
				return;
			}
			else
			{
				// Here the failure clip is playing, so ANSWERING_END receives the SUCCESSFUL
				// result from startPlaying rather than the recording error.
				// AnsweringEndStateHandler disconnects when the clip completes.
				mImpl.getService().setServiceState(ServiceState.ANSWERING_END, result);
			} // if
		} // if
		
		trace("onCompletePlayAudio <<");
	} // onCompletePlayAudio

	// ********** Operations Class Impl **********
	
	@Override public Result connect(String Call_No, MediaType ServiceType)
	{
		trace("connect >> number=" + Call_No + ", media=" + ServiceType);

		// Taking the call over: guidance stops, the path is cleared so nothing is recorded, and
		// the mic mute mode is applied before moving to ONCALL. The mute result is both passed
		// with the state change and returned.
		mImpl.getAudio().stopPlaying();
		mImpl.setAudioRecordingFilePath(null);

		Result result = mImpl.getAudio().muteMic(mImpl.getMicMuteMode());

		mImpl.getService().setServiceState(ServiceState.ONCALL, result);
		
		trace("connect <<");
		return result;
	} // connect
	
	@Override public void onAudioError(Result reason)
	{
		trace("onAudioError >> (reason=" + reason + ")");

		// The state moves to ANSWERING_END before the base-class error handling runs.
		mImpl.getService().setServiceState(ServiceState.ANSWERING_END, reason);
		
		super.onAudioError(reason);
		
		trace("onAudioError <<");
	} // onAudioError

} // AnsweringAtendantStateHandler
