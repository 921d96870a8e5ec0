/*
 * Handles the requesting state by reusing EstablishedStateHandler for entry, leaving and network
 * events, adding only tracing. The single change in behavior is on3GIdle, which starts Bluetooth
 * SCO again after the inherited idle handling.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class RequestingStateHandler extends EstablishedStateHandler {

	private static final String Tag = "RequestingStateH";

	private void trace(final String str) {
		Configurations.trace(Tag,str);
	}

	@Override
	public Network onNetworkConnected(Network current, Network connected) {
		trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
		final Network network = super.onNetworkConnected(current, connected);
		trace("onNetworkConnected <<");
		return network;
	}

	@Override
	public void onNetworkDisconnected() {
		trace("onNetworkDisconnected >>");
		super.onNetworkDisconnected();
		trace("onNetworkDisconnected <<");
	}

	RequestingStateHandler(final CallControllerImpl service) {
		super(service);
	}

	@Override
	public Result leave(final ServiceState nextState) {
		return super.leave(nextState);
	}

	@Override
	public Result enter(final ServiceState previousState) {
		return super.enter(previousState);
	}

	@Override
	public void on3GIdle() {
		trace("on3GIdle >>");
		super.on3GIdle();
		// This runs only after the base idle handling has finished, so SCO is restarted once the
		// cellular call has gone idle.
		startBluetoothScoAgain();
		trace("on3GIdle <<");
	}
}
