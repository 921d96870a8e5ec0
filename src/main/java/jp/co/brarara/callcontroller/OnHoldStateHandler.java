/*
 * Handles a call in the hold state. stopHold and transferBlind forward to the controller, and
 * disconnect goes to the session layer. When the session goes idle, the service returns to READY,
 * releases the wake-up hold and clears mic mute. Speaker and Bluetooth events behave as in the
 * other established states, and a finished 3G call restarts Bluetooth SCO after the parent's
 * handling.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.CallDirection;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class OnHoldStateHandler extends EstablishedStateHandler {
    private static final String Tag = "OnHoldStateH";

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

    OnHoldStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public int stopHold(int type, int direction) {
        // The int result of changeMediaTypes is passed back unchanged, and no service state is set
        // here.
        int ret = mImpl.changeMediaTypes(type, direction);
        return ret;
    }

    @Override
    public void disconnect() {
        mImpl.getSupree().disconnect();
    }

    @Override
    public void onSessionIdle(Result result) {
        trace("onSessionIdle << reason=" + result);
        CallConstants.CallDirection disconnectDirection = mImpl.getSupree()
                .getLastCallDisconnectDirection();
        // Device streams are stopped only when the last disconnect came from the remote side. For
        // any other direction, they are not stopped here.
        boolean isDisconnected = disconnectDirection == CallDirection.REMOTE ? true : false;
        trace("OnHoldStateHandler isDisconnected " + isDisconnected);

        if (isDisconnected) {
            mImpl.getAudio().stopDeviceStreams();
        }
        // The state returns to READY whatever the result code, which is only traced. The wake-up
        // release and the mute reset follow, so the stored mute mode does not carry into the next
        // call.
        mImpl.getService().setServiceState(ServiceState.READY, Result.SUCCESSFUL);

        mImpl.getReceivers().releaseWakeupCall();

        mImpl.setMicMuteMode(false);

        trace("onSessionIdle >>");
    }

    @Override
    public int transferBlind(String targetUri) {
        return mImpl.transferBlind(targetUri);
    }

    @Override
    public Result leave(ServiceState toState) {
        return super.leave(toState);
    };

    @Override
    public Result enter(ServiceState fromState) {
        return super.enter(fromState);
    };

    @Override
    public Result changeSpeaker(AudioOutputDevice speaker) {
        trace("changeSpeaker >>");

        Result ret = super.changeSpeaker(speaker);
        if (ret != Result.SUCCESSFUL) {
            errorTrace(Tag, "failed to changeSpeaker.");
        }
        // As in the other established states, a playing RBT tone is replayed on the new speaker,
        // and its result becomes the return value.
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
    public Result holdMute(boolean mute) {
        // Mutes or unmutes the mic without changing the mute mode stored by setMicMuteMode.
        trace("holdMute");
        return mImpl.getAudio().muteMic(mute);
    }

    @Override
    public void on3GIdle() {
        trace("on3GIdle >>");

        // The parent's 3G-idle handling runs first, and only then is Bluetooth SCO started again.
        super.on3GIdle();
        startBluetoothScoAgain();

        trace("on3GIdle <<");
    }

}
