/*
 * Handles an established call while its audio is being recorded. Events that end or interrupt the
 * call (a 3G ring or off-hook, a session disconnecting or going idle, a file write error) first go
 * through abort, which stops the recorder and reports completion with the cause, and then continue
 * with the usual handling. Recording also ends through stopAudioRecording or when the recording
 * timer completes. leave removes pending timer 103, which OnCallStateHandler.startAudioRecording
 * arms, so the timer does not outlive this state.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class OnCallRecordingStateHandler extends EstablishedStateHandler {
    private static final String Tag = "OnCallRecordingStateH";

    OnCallRecordingStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    private void trace(String msg) {
        Configurations.trace(Tag, msg);
    }

    @Override
    public Result enter(ServiceState prevState) {
        trace("enter");
        return super.enter(prevState);
    }

    @Override
    public Result leave(ServiceState nextState) {
        trace("leave");
        if (mImpl.getTimer().hasMessages(103)) {
            mImpl.getTimer().removeMessages(103);
        }
        return super.leave(nextState);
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

    /**
     * Stops the recorder and reports the given reason as the recording's completion result. It
     * does not change the service state, so each caller either continues with the parent's
     * handling or sets the state itself.
     */
    private void abort(Result reason) {
        trace("abort");
        mImpl.getAudio().stopRecording();
        mImpl.getNotifier().notifyCompleteRecordingAudio(reason);
    }

    @Override
    public void on3GRinging() {
        trace("on3GRinging");
        abort(Result.ABORTED);
        super.on3GRinging();
    };

    @Override
    public void on3GOffHook() {
        trace("on3GOffhook");
        abort(Result.ABORTED);
        super.on3GOffHook();
    };

    @Override
    public Result muteMic(boolean mute) {
        trace("muteAudio");
        Result ret = mImpl.getAudio().muteMic(mute);
        if (ret == Result.SUCCESSFUL) {
            mImpl.setMicMuteMode(mute);
        }
        return ret;
    }

    @Override
    public void onSessionDisconnecting(Result result) {
        trace("onSessionDisconnecting");
        abort(result);
        super.onSessionDisconnecting(result);
    }

    @Override
    public void onSessionIdle(Result result) {
        trace("onSessionIdle >>");
        abort(result);
        super.onSessionIdle(result);
        trace("onSessionIdle <<");
    }

    @Override
    public void onAudioError(Result error) {
        trace("onAudioError >> (" + error + ")");

        switch (error) {
        case SFAE_FILE_READ_ERROR:
            errorTrace(Tag, "failed to read file.");
            mImpl.getNotifier().notifyCompletePlayAudioFile(error);
            break;
        // A write failure ends only the recording: it is reported with the error, and the service
        // goes back to ONCALL with the call kept up.
        case SFAE_FILE_WRITE_ERROR:
            abort(error);
            mImpl.getService().setServiceState(ServiceState.ONCALL, error);
            break;
        default:
            super.onAudioError(error);
            break;
        }

        trace("onAudioError <<");
    }

    @Override
    public void stopAudioRecording() {
        Result ret;
        trace("stopAudioRecording");
        // A pending timer 103 means a timed recording was stopped before its time, which is
        // reported as CANCELLED. With no timer pending, the result is SUCCESSFUL.
        if (mImpl.getTimer().hasMessages(103)) {
            //手動停止
            ret = Result.CANCELLED;
        } else {
            ret = Result.SUCCESSFUL;
        }
        // The parent stops recording before completion is reported to the notifier, and only then
        // is the service state updated.
        super.stopAudioRecording();
        mImpl.getNotifier().notifyCompleteRecordingAudio(ret);
        mImpl.getService().updateServiceState(Result.SUCCESSFUL);
    }

    @Override
    public void onCompleteOnCallRecording() {
        trace("onCompleteOnCallRecording");
        /* on finish of recording timer (started by startAudioRecording) */
        mImpl.getAudio().stopRecording();
        mImpl.getNotifier().notifyCompleteRecordingAudio(Result.SUCCESSFUL);
        mImpl.getService().updateServiceState(Result.SUCCESSFUL);
    }

}
