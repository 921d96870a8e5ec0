/*
 * Handles the disconnecting state by inheriting all of EstablishedStateHandler's behavior, so a
 * call being torn down accepts the same commands and callbacks as an established one. Only the two
 * network callbacks are overridden, and only to add this class's trace tag around the inherited
 * handling.
 */
package jp.co.brarara.callcontroller;

/**
 * 
 * This class handles #Disconnecting state of Call Controller Service.
 * 
 *
 */
class DisconnectingStateHandler extends EstablishedStateHandler {

    private static final String Tag = "DisconnectingStateH";

    DisconnectingStateHandler(CallControllerImpl service) {
	super(service);
    }
    
    private void trace(String message) {
	Configurations.trace(Tag, message);
    }

    @Override
    public CallConstants.Network onNetworkConnected(
	    CallConstants.Network current, CallConstants.Network connected) {
	trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
	CallConstants.Network network = super.onNetworkConnected(current, connected);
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
