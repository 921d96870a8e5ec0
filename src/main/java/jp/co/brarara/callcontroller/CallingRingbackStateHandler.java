/*
 * Handles call-control events while an outgoing call is ringing back, on top of EarlyStateHandler.
 * Network events pass straight to the superclass with tracing around them. Leaving the state stops
 * whatever tone is playing, and a speaker change replays the ringback tone on the new output if it
 * was playing. Bluetooth events only matter for video calls, where a disconnect switches the
 * platform speakerphone on or off.
 */
package jp.co.brarara.callcontroller;

import android.content.Context;
import android.media.AudioManager;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.TonePlayer.Tone;

class CallingRingbackStateHandler extends EarlyStateHandler {
	private static final String Tag = "CallingRingbackStateH";
	
	CallingRingbackStateHandler(final CallControllerImpl impl) {
		super(impl);
	}
	
	private void trace(final String message) {
		Configurations.trace(Tag, message);
	}

	@Override
	public Network onNetworkConnected(final Network current, final Network connected) {
		trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
		Network net = super.onNetworkConnected(current, connected);
		trace("onNetworkConnected <<");
		return net;
	}

	@Override
	public void onNetworkDisconnected() {
		trace("onNetworkDisconnected >>");
		super.onNetworkDisconnected();
		trace("onNetworkDisconnected <<");
	}

	@Override
	public Result leave(final ServiceState nextState) {
		trace("leave");
		// The tone is stopped before the superclass leave runs, so it cannot keep playing into the
		// next state.
		mImpl.getTone().stop();
		return super.leave(nextState);
	}

	@Override
	public Result changeSpeaker(final AudioOutputDevice speaker) {
		trace("changeSpeaker >>");
		Result result = super.changeSpeaker(speaker);
		// A failed speaker change is only logged. The tone restart below still runs, and if it
		// runs, its result replaces this one as the return value.
		if (result != Result.SUCCESSFUL) {
			Configurations.errorTrace(Tag, "failed to changeSpeaker.");
		}
		// Restart the ringback tone on the new output device
		if (mImpl.getTone().getCurrentTone() == Tone.RBT) {
			// Replays on whatever speaker the audio component reports as current after the switch.
			// A failure here is both sent to the notifier and returned to the caller.
			result = mImpl.getTone().play(Tone.RBT, mImpl.getAudio().getCurrentSpeaker(), mImpl.getConfig());
			if (result != Result.SUCCESSFUL) {
				trace("failed to play tone.");
				mImpl.getNotifier().notifyError(result);
			}
		}
		trace("changeSpeaker <<");
		return result;
	}
	
	@Override
	public void onBluetoothDeviceConnected() {
		// Connecting a Bluetooth device leaves audio routing unchanged in this state.
		trace("onBluetoothDeviceConnected >>");
		trace("onBluetoothDeviceConnected << Do nothing");
		return;
	}
	
	@Override
	public void onBluetoothDeviceDisconnected() {
		trace("onBluetoothDeviceConnected >>");

		// Only VIDEO and VIDEO_AUDIO calls go on. Any other media type returns without touching
		// routing.
		if (getMediaType() != MediaType.VIDEO &&
				getMediaType() != MediaType.VIDEO_AUDIO) {
			// audio call -> do nothing
			trace("onBluetoothDeviceConnected << Do nothing");
			return;
		}

		trace("onBluetoothDeviceConnected: in case video call -> Update speaker");
		
		// Use the speakerphone unless a wired headset is plugged in
		boolean enableSpeaker;
		if (mImpl.getAudio().isHeadsetPluggedOn() == false) {
			enableSpeaker = true;
		} else {
			enableSpeaker = false;
		}
		// Routing is set directly on the platform AudioManager fetched through the service, not
		// through mImpl.getAudio().
		AudioManager am = (AudioManager) mImpl.getService().getSystemService(Context.AUDIO_SERVICE);
		am.setSpeakerphoneOn(enableSpeaker);
		trace("onBluetoothDeviceDisconnected: AudioManager.setSpeakerphoneOn("+enableSpeaker+")");
		trace("onBluetoothDeviceConnected <<");
	}
}
