/*
 * Stops the Supree side on entry, then runs service cleanup once it reports init, or at once if
 * the stop request fails. Network events only add logging around the base handling. The stopping
 * notification is ignored, so cleanup waits for init.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * 停止後にクリーンアップを実行する状態を処理する.
 */
class StoppingToCleanupStateHandler extends StateHandler {

    private static final String Tag = "StoppingToCleanupStateH";
    private void trace(String str) {Configurations.trace(Tag, str);}

    @Override
    public Network onNetworkConnected(Network current, Network connected) {
        trace("onNetworkConnected >> current = " + current + ", connected = " + connected);

        Network ret = super.onNetworkConnected(current, connected);

        trace("onNetworkConnected <<");

        return ret;
    }

    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected >>");

        super.onNetworkDisconnected();

        trace("onNetworkDisconnected <<");
    }

    StoppingToCleanupStateHandler(final CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public Result enter(ServiceState prevState) {
        trace("enter >>");

        // When the stop fails, cleanup runs immediately with that error and no error is shown, but
        // the error is still returned from enter.
        Result result = mImpl.stopSupree();
        if (result != Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag, "enter: stopSupree error " + result);
            trace("enter: Skip showing error");
            mImpl.cleanupService(result);
        }

        trace("enter <<result=" + result);
        return result;
    }

    @Override
    public void onSupreeInit(final Result reason) {
        trace("onSupreeInit >>");

        /** サービスのハンドラ上でクリーンアップを実行する */
        mImpl.getService().post(new Runnable() {
            @Override
            public void run() {
                trace("onSupreeInit run >>");

                mImpl.cleanupService(reason);

                trace("onSupreeInit run <<");
            }
        }, 0);

        trace("onSupreeInit <<");
    }

    @Override
    public void onSupreeStopping(Result reason) {
        trace("onSupreeStopping: Nothing to do");
    }
}
