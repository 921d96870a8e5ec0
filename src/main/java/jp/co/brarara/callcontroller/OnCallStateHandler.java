/*
 * Handles a connected call that is not being recorded. On entry it warns with MANNER_MODE when the
 * ringer is not normal, unless the call is coming back from IN3GCALL or ONCALL_RECORDING. A 3G
 * ring or off-hook moves the service to IN3GCALL, and startAudioRecording moves it to
 * ONCALL_RECORDING, optionally arming timer 103 for a timed stop. Mute, speaker and Bluetooth
 * changes go to the audio layer or the parent, and unhandled audio errors fall through to
 * EstablishedStateHandler.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import android.content.Context;
import android.media.AudioManager;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class OnCallStateHandler extends EstablishedStateHandler {
    private static final String Tag = "OnCallStateH";

    OnCallStateHandler(CallControllerImpl impl) {
        super(impl);
    }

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

    @Override
    public Result enter(ServiceState prevState) {
        trace("enter");
        // Coming back from a 3G call or from recording gives no warning, while entry from any
        // other state checks the ringer again. For example, ONCALL_RECORDING back to ONCALL shows
        // nothing.
        if (prevState != ServiceState.IN3GCALL && prevState != ServiceState.ONCALL_RECORDING) {
            AudioManager am = (AudioManager) mImpl.getService().getSystemService(Context.AUDIO_SERVICE);
            assert (am != null);
            // The null test still guards when assertions are disabled, and the warning never stops
            // the parent's enter from running.
            if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                mImpl.getNotifier().notifyError(Result.MANNER_MODE);
            }
        }

        return super.enter(prevState);
    }

    private void processGsmCalls() {
        trace("processGsmCalls <<");

        mImpl.getService().setServiceState(ServiceState.IN3GCALL, Result.SUCCESSFUL);

        trace("processGsmCalls >>");
    }

    @Override
    public void on3GRinging() {
        trace("on3GRinging");
        processGsmCalls();
    }

    @Override
    public void on3GOffHook() {
        trace("on3GOffHook");
        processGsmCalls();
    }

    @Override
    public Result changeSpeaker(AudioOutputDevice speaker) {
        trace("changeSpeaker >>");

        Result ret = super.changeSpeaker(speaker);
        if (ret != Result.SUCCESSFUL) {
            errorTrace(Tag, "failed to changeSpeaker.");
        }
        // If the ringback tone is playing, it is replayed on the newly chosen speaker. Its result
        // then replaces the speaker change result, so the value returned reflects the replay.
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
    public void onAudioError(Result error) {
        trace("onAudioError (" + error + ")");

        switch (error) {
        case SFAE_FILE_READ_ERROR:
            errorTrace(Tag, "failed to read file.");
            mImpl.getNotifier().notifyCompletePlayAudioFile(error);
            break;
        default:
            super.onAudioError(error);
            break;
        }
    }

    @Override
    public Result muteMic(boolean mute) {
        trace("muteAudio");
        // The controller's mute flag is stored only when the audio layer accepts the change, so a
        // failure leaves the stored mode as it was.
        Result ret = mImpl.getAudio().muteMic(mute);
        if (ret == Result.SUCCESSFUL) {
            mImpl.setMicMuteMode(mute);
        }
        return ret;
    }

    @Override
    public Result holdMute(boolean mute) {
        trace("holdMute");
        return mImpl.getAudio().muteMic(mute);
    }

    @Override
    public Result startAudioRecording(String filename, int ms) {
        trace("startAudioRecording >>");
        Result ret;

        //時間指定あり
        if (ms > 0) {
            ret = mImpl.getTimer().start(103, ms);
            if (ret != Result.SUCCESSFUL) {
                trace("startAudioRecording <<");
                return ret;
            }
        }
        ret = mImpl.getAudio().startRecording(filename);
        // If the recorder fails, timer 103 is cancelled so no timed stop is left pending. On
        // success, the service enters ONCALL_RECORDING with the timer still armed.
        if (ret != Result.SUCCESSFUL) {
            mImpl.getTimer().cancel(103);
            trace("startAudioRecording <<");
        } else {
            mImpl.getService().setServiceState(ServiceState.ONCALL_RECORDING, ret);
            trace("startAudioRecording <<");
        }

        return ret;
    }

    @Override
    public void onCompletePlayAudio(AudioPlaying track) {
        trace("onCompleteAudioPlay (" + track + ")");
        // Playback is stopped before success is reported, so the listener is told only after the
        // player has been released.
        mImpl.getAudio().stopPlaying();
        mImpl.getNotifier().notifyCompletePlayAudioFile(Result.SUCCESSFUL);
    }
}
