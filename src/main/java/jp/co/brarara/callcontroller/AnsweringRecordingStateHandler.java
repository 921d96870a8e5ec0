/*
 * Handles the answering-recording phase. Entering starts timer 102 with the AnsweringRecordTerm
 * setting, and leaving cancels it. When recording completes, the file is judged by its size, the
 * success or failure clip is played, and the state moves to ANSWERING_END. An audio error plays
 * the failure clip the same way. connect turns the call into a normal ONCALL, and a 3G ringing or
 * off-hook event aborts.
 */
package jp.co.brarara.callcontroller;

import java.io.File;

import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class AnsweringRecordingStateHandler extends EstablishedStateHandler
{
	private static final String Tag = "AnsweringRecordStateH";
	
	private void trace(String text)
	{
		Configurations.trace(Tag, text);
	} // trace
	
	AnsweringRecordingStateHandler(CallControllerImpl impl)
	{
		super(impl);
	} // AnsweringRecordingStateHandler
	
	// ********** ServiceStateHandlerImpl **********
	
	@Override public Result enter(ServiceState prev)
	{
		trace("enter");
		
		// 102: answering record timer
		mImpl.getTimer().start(102, mImpl.getConfig().getInt("AnsweringRecordTerm"));
		
		// The timer is already running by the time base-class entry runs.
		return super.enter(prev);
	} // enter
	
	@Override public Result leave(ServiceState next)
	{
		trace("leave");
		
		// Cancelling here keeps the record timer from firing after a leave, such as a connect to
		// ONCALL.
		mImpl.getTimer().cancel(102);
		
		return super.leave(next);
	} // leave
	
	@Override public Network onNetworkConnected(Network current, Network next)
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

	private void abort()
	{
		trace("abort");
		mImpl.setAudioRecordingFilePath(null);
		mImpl.getAudio().stopRecording();
		mImpl.getSupree().disconnect();
	} // abort
	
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
	
	@Override public void onCompleteAnsweringRecording()
	{
		trace("onCompleteAnsweringRecording >>");

		mImpl.getAudio().stopRecording();
		// The path is read before it is cleared so the finished file can still be checked.
		String path = mImpl.getAudioRecordingFilePath();
		mImpl.setAudioRecordingFilePath(null);

		File file = new File(path);
		// Success needs the file to exist and be non-empty. A 0-byte file selects
		// AnsweringFailureAudioPath.
		boolean isSucceeded = ((file.exists()) && (0 < file.length()));
		
		byte[] audioData = 
			mImpl.readAudioAsset(mImpl.getConfig().getString(isSucceeded ? "AnsweringSuccessAudioPath" : "AnsweringFailureAudioPath"));
		if (audioData == null)
		{
			Configurations.errorTrace(Tag, "readAudioAsset (" + path + ")");
			
			mImpl.getSupree().disconnect();
			// A missing clip disconnects immediately and reports SFAE_FILE_NOT_FOUND.
			mImpl.getService().setServiceState(ServiceState.ANSWERING_END, Result.SFAE_FILE_NOT_FOUND);

			trace("onCompleteAnsweringRecording <<");
			return;
		} // if

		CallConstants.Result result = mImpl.getAudio().startPlaying(false, audioData, AudioPlaying.AnsweringEndPlaying.toValue());
		if (result != CallConstants.Result.SUCCESSFUL)
		{
			Configurations.errorTrace(Tag, "startPlaying " + result + "(" + path + ")");

			mImpl.getSupree().disconnect();
			mImpl.getService().setServiceState(ServiceState.ANSWERING_END, result);

			trace("onCompleteAnsweringRecording <<");
			return;
		}
		else
		{
			// startPlaying succeeded, so its SUCCESSFUL result is passed. The end state
			// disconnects once the clip finishes.
			mImpl.getService().setServiceState(ServiceState.ANSWERING_END, result);
		} // if
		
		trace("onCompleteAnsweringRecording <<");
	} // onCompleteAnsweringRecording

	// ********** Operations Class Impl **********
	
	@Override public Result connect(String Call_No, MediaType ServiceType)
	{
		trace("connect >> number=" + Call_No + ", media=" + ServiceType);

		// The path is cleared and recording stopped before the mic mute mode is applied and the
		// state becomes ONCALL.
		mImpl.setAudioRecordingFilePath(null);
		mImpl.getAudio().stopRecording();

		Result result = mImpl.getAudio().muteMic(mImpl.getMicMuteMode());

		mImpl.getService().setServiceState(ServiceState.ONCALL, result);
		
		trace("connect <<");
		return result;
	} // connect
	
	@Override public void onAudioError(Result reason)
	{
		trace("onAudioError >> (reason=" + reason + ")");

		mImpl.getAudio().stopRecording();
		String path = mImpl.getAudioRecordingFilePath();
		mImpl.setAudioRecordingFilePath(null);

		// An audio error always plays the failure clip, whatever was recorded.
		byte[] audioData = mImpl.readAudioAsset(mImpl.getConfig().getString("AnsweringFailureAudioPath"));
		if (audioData == null)
		{
			Configurations.errorTrace(Tag, "readAudioAsset (" + path + ")");

			mImpl.getSupree().disconnect();
			mImpl.getService().setServiceState(ServiceState.ANSWERING_END, Result.SFAE_FILE_NOT_FOUND);

			trace("onAudioError <<");
			return;
		} // if

		Result result = mImpl.getAudio().startPlaying(false, audioData, AudioPlaying.AnsweringEndPlaying.toValue());
		if (result != CallConstants.Result.SUCCESSFUL)
		{
			Configurations.errorTrace(Tag, "startPlaying " + result + "(" + path + ")");

			mImpl.getSupree().disconnect();
			mImpl.getService().setServiceState(ServiceState.ANSWERING_END, result);

			trace("onAudioError <<");
			return;
		}
		else
		{
			// When the failure clip plays, the original error reason is passed rather than the
			// playback result.
			mImpl.getService().setServiceState(ServiceState.ANSWERING_END, reason);
		} // if

		trace("onAudioError <<");
	} // onAudioError

} // AnsweringRecordingStateHandler
