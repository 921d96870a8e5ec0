/*
 * Handles a forced stop and restart of the Supree service. Entering calls stopSupree, and if that
 * fails a fatal init error is reported and the service is cleaned up. When onSupreeInit arrives,
 * queued work deletes the Supree service. If the network is up, the work recreates the service,
 * sends a re-INVITE and starts it up again; with no network it moves to NETWORK_DOWN instead.
 * Network changes and idle reports are ignored meanwhile.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * 
 * This class handles #ForceStopping state of Call Controller Service.
 * 
 *
 */
class ForceStoppingStateHandler extends StateHandler {

    private static final String Tag = "ForceStoppingStateH";
    private void trace(String message) {
	Configurations.trace(Tag, message);
    }

    ForceStoppingStateHandler(CallControllerImpl service) {
	super(service);
    }

    @Override
    public CallConstants.Result enter(ServiceState previousState) {
	trace("enter >>");
	CallConstants.Result result = mImpl.stopSupree();
	// On success the state waits for later Supree callbacks instead of moving on here.
	if (result != CallConstants.Result.SUCCESSFUL) {
	    Configurations.errorTrace(Tag, "stopSupree error " + result);
	    mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
	    mImpl.cleanupService(result);
	}
	trace("enter <<");
	return result;
    }
    
    @Override
    public Network onNetworkConnected(Network current, Network connected) {
	trace("onNetworkConnected");
	// Ignored here; network availability is checked instead when onSupreeInit runs its queued
	// work.
	trace("Nothing to do");
	return connected;
    }

    @Override
    public void onNetworkDisconnected() {
	trace("onNetworkDisconnected");
	trace("Nothing to do");
    }

    @Override
    public void onSupreeInit(final CallConstants.Result reason) {
		trace("onSupreeInit >>");
		// Queues the rebuild on the service with zero delay instead of running it inside the
		// callback.
		mImpl.getService().post(new Runnable() {
	    @Override
		public void run() {
			trace("onSupreeInit run >>");
			mImpl.deleteSupreeService();
			if (mImpl.isNetworkAvailable()) {
				CallConstants.Result result = mImpl.createAndSetupSupreeService();
				// A creation failure stops the sequence: after cleanup, no re-INVITE or startup is
				// attempted.
				if (result != CallConstants.Result.SUCCESSFUL) {
					Configurations.errorTrace(Tag, "createAndSetupSupreeService error " + result);
					mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
					mImpl.cleanupService(result);
					return;
				}
				CallConstants.Result inviteResult = Supree.getErrorCode(sendReInvite());
				    trace("onSupreeInit sendReInvite " + result);
				// A failed re-INVITE is only logged. Startup still runs, with FLAG_NONE.
				if (!(inviteResult == CallConstants.Result.SUCCESSFUL)) {
					Configurations.errorTrace(Tag, "onSupreeInit Error, Result==" + inviteResult);
				}
				result = mImpl.startupSupree(RegisterThread.FLAG_NONE);
				trace("onSupreeInit mImpl.startupSupree(FLAG_NONE) " + result);
			}
			else {
				trace("onSupreeInit change state only");
				// Without a network the old service is still deleted, but no new one is made, and
				// the state becomes NETWORK_DOWN.
				mImpl.getService().setServiceState(ServiceState.NETWORK_DOWN, CallConstants.Result.SUCCESSFUL);
			}
			trace("onSupreeInit run <<");
	    }
		}, 0);
		trace("onSupreeInit <<");
    }

    @Override
    public void onSupreeStarting(Result reason) {
	trace("onSupreeStarting");
		    super.onSupreeStarting(reason);
    }

    @Override
    public void onSupreeIdle(CallConstants.Result reason) {
		trace("onSupreeIdle");
		trace("Nothing to do");
    }

    @Override
    public void onSupreeStopping(CallConstants.Result reason) {
	trace("onSupreeStopping");
	// A stopping report triggers another stopSupree call, queued like the init work. A failure
	// there is handled the same way as in enter.
	mImpl.getService().post(new Runnable() {
	    @Override
	    public void run() {
		CallConstants.Result ret = mImpl.stopSupree();
		if (ret != CallConstants.Result.SUCCESSFUL) {
		    Configurations.errorTrace(Tag, "stopSupree error " + ret);
		    mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
		    mImpl.cleanupService(ret);
		}
	    }
	}, 0);
    }
}
