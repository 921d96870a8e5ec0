/*
 * Handles the accepting phase of a call. It adds entry and exit traces around the network
 * callbacks and otherwise delegates to EstablishedStateHandler, so all behaviour here, including
 * enter and leave, is the parent's.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class OnAcceptingStateHandler extends EstablishedStateHandler {

    private static final String Tag = "OnAcceptingStateH";

    private void trace(String msg) {
        Configurations.trace(Tag, msg);
    }

    @Override
    public Network onNetworkConnected(Network connectedNetwork, Network currentNetwork) {
        trace("onNetworkConnected >> current = " + connectedNetwork + ", connected = " + currentNetwork);

        // Whatever network the parent decides is in effect is returned to the caller unchanged.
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

    OnAcceptingStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public Result leave(ServiceState toState) {
        return super.leave(toState);
    };

    @Override
    public Result enter(ServiceState fromState) {
        return super.enter(fromState);
    };

}
