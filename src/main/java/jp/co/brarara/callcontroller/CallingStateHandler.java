/*
 * Handles the calling state of an outgoing call on top of EarlyStateHandler. Entering takes a wake
 * lock for the call's media type, leaving stops any tone, and network events pass through to the
 * superclass with tracing.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class CallingStateHandler extends EarlyStateHandler {
	private static final String Tag = "CallingStateH";

	CallingStateHandler(final CallControllerImpl impl) {
		super(impl);
	}

	private void trace(final String message) {
		Configurations.trace(Tag, message);
	}

	@Override
	public Network onNetworkConnected(final Network current, final Network connected) {
		trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
		Network net = super.onNetworkConnected(current, connected);
		trace("onNetworkConnected <<");
		return net;
	}

	@Override
	public void onNetworkDisconnected() {
		trace("onNetworkDisconnected >>");
		super.onNetworkDisconnected();
		trace("onNetworkDisconnected <<");
	}

	@Override
	public Result enter(final ServiceState previousState) {
		trace("enter");
		// The wake lock request depends on the call's media type. Any result other than SUCCESSFUL
		// is handled below.
		Result result = mImpl.lockWakeupCall(getMediaType());
		if (result != Result.SUCCESSFUL) {
			// Coming from ringback, the wake lock may still be held
			if (previousState == ServiceState.CALLING_RINGBACK && result == Result.INVALID_STATE) {
				trace("Already have WakeLock");
			} else {
				// Other failures are reported through the notifier and a disconnect is requested.
				// Even so, super.enter still runs and its result is returned, just as on success.
				trace("lockWakeup error " + result);
				mImpl.getNotifier().notifyError(result);
				mImpl.getSupree().disconnect();
				return super.enter(previousState);
			}
		}
		return super.enter(previousState);
	}

	@Override
	public Result leave(final ServiceState nextState) {
		trace("leave");
		// Stops any tone left playing before the superclass leave runs.
		mImpl.getTone().stop();
		return super.leave(nextState);
	}
}
