/*
 * Handles the last answering phase, while the closing clip started by the previous state plays.
 * When that clip completes, playback is stopped and the call disconnected. A 3G ringing or
 * off-hook event stops recording and disconnects. onStartAudio only stops the tone and disconnects
 * when the network stream is not running.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.Network;

class AnsweringEndStateHandler extends EstablishedStateHandler
{
	private static final String Tag = "AnsweringEndStateH";
	
	private void trace(String text)
	{
		Configurations.trace(Tag, text);
	} // trace
	
	AnsweringEndStateHandler(CallControllerImpl impl)
	{
		super(impl);
	} // AnsweringEndStateHandler
	
	// ********** ServiceStateHandlerImpl **********
	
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

	private void abort()
	{
		trace("abort");
		// Unlike the attendant state's abort, this one stops recording rather than playback before
		// disconnecting.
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
	
	@Override public void onStartAudio(IPCEncodingInfo EncInfo, String address, int port, int direction, IPCMediaCryptoInfo LocalCryptoInfo, IPCMediaCryptoInfo RemoteCryptoInfo)
	{
		if (Configurations.LogTrace)
		{
			trace("onStartAudio >> (address=" + address + " port=" + port + " dir=" + direction);
		} // if

		try
		{
			mImpl.getTone().stop();

			trace("Answering ended.");
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		} // try

		// This is a separate try block so a failure stopping the tone does not skip the stream
		// check.
		try
		{
			if (!mImpl.getAudio().isNetworkStreamRunning())
			{
				Configurations.errorTrace(Tag, "isNetworkStreamRunning false => audio is not running => mImpl.getSupree().disconnect()");
				mImpl.getSupree().disconnect();
			} // if
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		} // try
	} // onStartAudio

	@Override public void onCompletePlayAudio(AudioPlaying playing)
	{
		trace("onCompletePlayAudio (" + playing + ")");
		
		// Playback is stopped before disconnecting, whichever clip finished.
		mImpl.getAudio().stopPlaying();

		mImpl.getSupree().disconnect();
	} // onCompletePlayAudio

} // AnsweringEndStateHandler
