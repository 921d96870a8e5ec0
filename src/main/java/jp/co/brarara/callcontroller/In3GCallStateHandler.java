/*
 * Adds trace lines around the inherited network callbacks and handles the end of a 3G call. When a
 * Wi-Fi call is still connected, it re-applies the stored microphone mode, retrying as configured.
 * It drops the call if that keeps failing, then always updates the service state and restarts
 * Bluetooth SCO.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class In3GCallStateHandler extends EstablishedStateHandler {
	
	private static final String Tag = "In3GCallStateH";

	In3GCallStateHandler(CallControllerImpl impl) {
        super(impl);
    }
    
    private void trace(String text) {
		Configurations.trace(Tag, text);
	}
    
	@Override
	public Network onNetworkConnected(
			Network current, 
			Network connected) {
		trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
		Network network = super.onNetworkConnected(current, connected);
		trace("onNetworkConnected <<");
		return network;
	}
	
	@Override
	public void onNetworkDisconnected() {
		trace("onNetworkDisconnected >>");
		super.onNetworkDisconnected();
		trace("onNetworkDisconnected <<");
	}

	@Override
	public void on3GIdle() {
		trace("on3GIdle >>");
		CallState callState = CallState.IDLE;
		Result result = Result.SUCCESSFUL;
		int interval = mImpl.getConfig().getInt("RetryIntervalAfter3G");
		int count = mImpl.getConfig().getInt("RetryCountAfter3G");
		// Makes up to count + 1 attempts. For example, RetryCountAfter3G 2 with
		// RetryIntervalAfter3G 500 gives three tries with a 500 ms sleep after each failed one.
		// The loop stops early once the call is no longer CONNECTED.
		for(int nRetry=0; nRetry<=count; nRetry++){
			callState = mImpl.getSupree().getCallState();
			if (callState != CallState.CONNECTED) {
				result = Result.SUCCESSFUL;
				break;
			}
			// Re-apply the stored microphone mode, retrying while it fails.
			if (!mImpl.getMicMuteMode()) {
				// Reached only when the stored mode is unmuted, so false is passed. When muted,
				// result stays SUCCESSFUL and the loop repeats without sleeping.
				result = mImpl.getAudio().muteMic(mImpl.getMicMuteMode());
				if (result == Result.SUCCESSFUL){
					break;
				}
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// The error is reported and the call dropped only when the last state seen was not IDLE
		// and the last attempt failed. A negative count skips the loop, leaving IDLE.
		if (callState != CallState.IDLE) {
			if (result != Result.SUCCESSFUL) {
				mImpl.getNotifier().notifyError(result);
				mImpl.getSupree().disconnect();
			}
		}
		// Change service state regardless previous failures.
		mImpl.getService().updateServiceState(Result.SUCCESSFUL);
		startBluetoothScoAgain();
		trace("on3GIdle <<");
	}
	
}
