/*
 * Reacts to network changes while the service is down. On a connect it either defers to
 * ServiceDownStateHandler, when push notification is on and the app is in the background, or, for
 * a usable network, starts licence authentication and moves the service to
 * AUTHENTICATING_AT_INITIALIZATION. The returned Network is the one now in effect, or DOWN when
 * starting authentication failed.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class NetworkDownStateHandler extends ServiceDownStateHandler {
    private static final String Tag = "NetworkDownStateH";

    private void trace(String msg) {
        Configurations.trace(Tag, msg);
    }

    NetworkDownStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public Result enter(ServiceState prevState) {
        trace("enter");
        return Result.SUCCESSFUL;
    }

    @Override
    public Result stopRegister() {
        trace("stopRegister");
        return stopRegisterImpl();
    }

    @Override
    public Network onNetworkConnected(Network connectedNetwork, Network currentNetwork) {
        trace("onNetworkConnected >> ");

        if ( /* PushNotify Functionality */ mImpl.getPushNotifyOnOff() && !mImpl.getAppInForeground()) {
            /* Background ONLY */
            connectedNetwork = super.onNetworkConnected(connectedNetwork, currentNetwork);
            trace("onNetworkConnected <<");
            return connectedNetwork;
        }
        // WIFI and ETHERNET go on to authentication. WIMAX and MOBILE go on only when the service
        // is not NGN and the mobile-network setting is on, and any other value returns unchanged.
        // For example, MOBILE with isNgn true returns MOBILE without authenticating.
        switch (currentNetwork) {
        case WIFI:
        case ETHERNET:
            break;
        case WIMAX:
        case MOBILE:
            boolean isNGN = mImpl.getService().isNgn();
            boolean isUseMobileNetwork = mImpl.getService().useSettingMobileNetwork();

            if (isNGN || !isUseMobileNetwork) {
                trace("Unsupport Network : Network = " + currentNetwork + ", IsNgn = " + isNGN
                        + ", UseMobileNetwork = " + isUseMobileNetwork);
                trace("onNetworkConnected <<");
                return currentNetwork;
            }
            break;
        default:
            return currentNetwork;
        }

        Result result = mImpl.getLicensee().authenticate(
                mImpl.getConfig().getString("PromotionCode"),
                mImpl.getService().mLicenseeCompleteInitializeListener, true);

        // Any failure is reported to the notifier as FATAL_ERROR_LICENSE_CHECKER, while
        // cleanupService receives the actual code. Returning DOWN tells the caller that no network
        // is usable.
        if (result != Result.SUCCESSFUL) {
            errorTrace(Tag, "initializeService error " + result);
            mImpl.getNotifier().notifyError(Result.FATAL_ERROR_LICENSE_CHECKER);
            mImpl.cleanupService(result);
            trace("onNetworkConnected <<");
            return Network.DOWN;
        }
        mImpl.getService().setServiceState(ServiceState.AUTHENTICATING_AT_INITIALIZATION, result);

        trace("onNetworkConnected <<");
        return currentNetwork;
    }

    /**
     * The service is already down, so a further disconnect needs no action.
     */
    @Override
    public void onNetworkDisconnected() {
        /* NOP */
    }

}
