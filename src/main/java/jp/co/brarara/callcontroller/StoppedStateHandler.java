/*
 * Handles events while the controller is stopped. On entry it stops the Supree side only when the
 * controller state is IDLE, and it treats the later onSupreeInit callback as the end of
 * unregistration. startRegister leaves this state by starting license authentication when a
 * network is available, or by moving to NETWORK_DOWN when there is none. Session callbacks and the
 * remaining Supree callbacks are unexpected here and only log.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.ControllerState;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * 停止を処理する.
 */
class StoppedStateHandler extends StateHandler {

    private static final String Tag = "StoppedStateH";
    private void trace(String str) {Configurations.trace(Tag, str);}

    StoppedStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public Result enter(ServiceState prevState) {
        trace("enter");

        // Only IDLE needs an explicit stop. Any other controller state counts as already
        // unregistered, so entry succeeds without calling stopSupree, and otherwise the stopSupree
        // result becomes the entry result.
        ControllerState state = mImpl.getSupree().getControllerState();
        if (state == ControllerState.IDLE) {
            trace("Start UnRegister.");
            return mImpl.stopSupree();
        } else {
            trace("UnRegister isn't required.");
            return Result.SUCCESSFUL;
        }
    }

    @Override
    public Result startRegister() {
        trace("startRegister >>");
        // This check only logs: registration goes ahead even if the service is still started and
        // unregistration has not finished.
        if (mImpl.getSupree().isServiceStarted()) {
            trace("Abort UnRegister");
            /** UnRegisterの完了を待たずに、登録処理を開始する */
        }

        boolean connected = mImpl.isNetworkAvailable();
        if (connected) {
            trace("Start Auth at initialization");
            // Authentication uses the PromotionCode config value and reports completion to the
            // service's mLicenseeCompleteInitializeListener. The state changes below only when the
            // request itself returns SUCCESSFUL.
            Result ret = mImpl.getLicensee().authenticate(mImpl.getConfig()
                    .getString("PromotionCode")
                    ,mImpl.getService()
                    .mLicenseeCompleteInitializeListener
                    ,true
            );
            if (ret == Result.SUCCESSFUL) {
                trace("setServiceState(ServiceState.AUTHENTICATING_AT_INITIALIZATION");
                mImpl.getService().setServiceState(ServiceState.AUTHENTICATING_AT_INITIALIZATION, ret);
            } else {
                // On a failed request, FATAL_ERROR_LICENSE_CHECKER is notified, but the service is
                // cleaned up with the authenticate result itself, and that result is returned
                // instead of SUCCESSFUL.
                Configurations.errorTrace(Tag, "authenticate error " + ret);
                mImpl.getNotifier().notifyError(Result.FATAL_ERROR_LICENSE_CHECKER);
                mImpl.cleanupService(ret);
                trace("startRegister <<");
                return ret;
            }
        } else {
            // Without a network no authentication is tried: the state becomes NETWORK_DOWN and the
            // call still returns SUCCESSFUL.
            mImpl.getService().setServiceState(ServiceState.NETWORK_DOWN, Result.SUCCESSFUL);
        }
        trace("startRegister <<");
        return Result.SUCCESSFUL;
    }

    @Override
    public Network onNetworkConnected(Network current, Network connected) {
        trace("onNetworkConnected");
        // The current network is ignored and the newly connected one is returned unchanged.
        return connected;
    }

    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected");
    }

    @Override
    public void onSupreeStopping(Result result) {
        trace("onSupreeStopping");
    }

    @Override
    public void onSupreeInit(Result result) {
        trace("onSupreeInit - Complete UnRegister");

        // Init arriving in this state means unregistration has completed, so the Supree service is
        // deleted here.
        mImpl.deleteSupreeService();
    }

    @Override
    public void onSupreeStarting(Result result) {
        // Starting, idle and inactive notifications are not expected once stopped; they are logged
        // and otherwise ignored.
        trace("onSupreeStarting");
        trace("invalid state");
    }

    @Override
    public void onSupreeIdle(Result result) {
        trace("onSupreeIdle");
        trace("invalid state");
    }

    @Override
    public void onSupreeInactive(Result result) {
        trace("onSupreeInactive");
        trace("invalid state");
    }

    @Override
    public void onSessionIdle(Result result) {
        trace("onSessionIdle >>");
        trace("Invalid state");
        trace("onSessionIdle <<");
    }

    @Override
    public void onSessionCalling(Result result) {
        trace("onSessionCalling");
        trace("Invalid state");
    }

    @Override
    public void onSessionCallingRingback(Result result) {
        trace("onSessionCallingRingbak");
        trace("Invalid state");
    }

    @Override
    public void onSessionRinging(Result result) {
        trace("onSessionRinging");
        trace("Invalid state");
    }

    @Override
    public void onSessionConnected(Result result) {
        trace("onSessionConnected");
        trace("Invalid state");
    }

    @Override
    public void onSessionDisconnecting(Result result) {
        trace("onSessionDisconnected");
        trace("Invalid state");
    }
}
