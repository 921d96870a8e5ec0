/*
 * Handles a call in the held state, which is marked by the HET tone. Entering starts HET on the
 * current speaker and leaving stops it, each around the parent's enter or leave. Speaker,
 * Bluetooth and network events are handled as in the other established states. muteMic stores the
 * mute mode, while holdMute mutes the mic without touching it.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class OnHeldStateHandler extends EstablishedStateHandler {
    private static final String Tag = "OnHeldStateH";

    private void trace(String msg) {
        Configurations.trace(Tag, msg);
    }

    @Override
    public Network onNetworkConnected(Network connectedNetwork, Network currentNetwork) {
        trace("onNetworkConnected >> current = " + connectedNetwork + ", connected = " + currentNetwork);

        Network retValue = super.onNetworkConnected(connectedNetwork, currentNetwork);

        trace("onNetworkConnected <<");

        return retValue;
    }

    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected >>");

        super.onNetworkDisconnected();

        trace("onNetworkDisconnected <<");
    }

    OnHeldStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public Result leave(ServiceState toState) {
        // The tone is stopped before the parent's leave, so HET does not keep playing into the
        // next state.
        mImpl.getTone().stop(TonePlayer.Tone.HET);
        return super.leave(toState);
    };

    @Override
    public Result enter(ServiceState fromState) {
        // A tone failure is only reported through the notifier. Entry still proceeds through the
        // parent, and the parent's result is returned rather than the tone's.
        Result ret = mImpl.getTone().play(TonePlayer.Tone.HET, mImpl.getAudio().getCurrentSpeaker(),
                mImpl.getConfig());
        if (ret != Result.SUCCESSFUL) {
            trace("failed to play tone.");
            mImpl.getNotifier().notifyError(ret);
        }
        return super.enter(fromState);
    };

    @Override
    public Result changeSpeaker(AudioOutputDevice speaker) {
        trace("changeSpeaker >>");

        Result ret = super.changeSpeaker(speaker);
        if (ret != Result.SUCCESSFUL) {
            errorTrace(Tag, "failed to changeSpeaker.");
        }
        // Only an RBT tone is replayed on the new speaker, and its result replaces the speaker
        // change result. If the speaker change failed but the replay succeeded, SUCCESSFUL is
        // returned.
        if (mImpl.getTone().getCurrentTone() == TonePlayer.Tone.RBT) {
            ret = mImpl.getTone().play(TonePlayer.Tone.RBT, mImpl.getAudio().getCurrentSpeaker(),
                    mImpl.getConfig());
            if (ret != Result.SUCCESSFUL) {
                trace("failed to play tone.");
                mImpl.getNotifier().notifyError(ret);
            }
        }

        trace("changeSpeaker <<");

        return ret;
    }

    @Override
    public void onBluetoothDeviceConnected() {
        trace("onBluetoothDeviceConnected >>");
        processBluetoothDeviceConnectedCall();
        trace("onBluetoothDeviceConnected <<");
    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        trace("onBluetoothDeviceDisconnected >>");
        processBluetoothDeviceDisconnectedCall();
        trace("onBluetoothDeviceDisconnected <<");
    }

    @Override
    public Result muteMic(boolean mute) {
        trace("muteAudio");
        Result ret = mImpl.getAudio().muteMic(mute);
        // The mute mode is stored only after the audio layer reports success, so a failed mute
        // leaves the stored mode unchanged.
        if (ret == Result.SUCCESSFUL) {
            mImpl.setMicMuteMode(mute);
        }
        return ret;
    }

    @Override
    public Result holdMute(boolean mute) {
        // This leaves the stored mute mode untouched, so a later muteMic still reflects the user's
        // last choice.
        trace("holdMute");
        return mImpl.getAudio().muteMic(mute);
    }
}
