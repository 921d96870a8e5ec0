/*
 * Handles network changes while the controller is in its configuring state. Both events are passed
 * unchanged to the base StateHandler, with entry and exit trace lines around each call. The
 * network the base class chooses is returned as is.
 */
package jp.co.brarara.callcontroller;

class ConfiguringStateHandler extends StateHandler {

    private static final String Tag = "ConfiguringStateH";

    ConfiguringStateHandler(CallControllerImpl ccm) {
        super(ccm);
    }

    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    @Override
    public CallConstants.Network onNetworkConnected(CallConstants.Network currentNetwork, CallConstants.Network connectedNetwork) {
        trace("onNetworkConnected >> " + "current = " + currentNetwork + ", connected = " + connectedNetwork);

        CallConstants.Network network = super.onNetworkConnected(currentNetwork, connectedNetwork);

        trace("onNetworkConnected <<");
        return network;
    }

    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected >>");

        super.onNetworkDisconnected();

        trace("onNetworkDisconnected <<");
    }

}
