/*
 * Handles the state after registration has failed. On entry it starts a retry timer, unless push
 * notification is on and the app is in the background. If the timer or the interval is unusable,
 * it reports a fatal error and cleans up the service. leave cancels that timer. onReinitialization
 * sends a re-INVITE and restarts Supree. When a usable network connects, it re-authenticates and
 * moves to AUTHENTICATING_AT_INITIALIZATION. Network loss is ignored.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class RegistrationFailedStateHandler extends StateHandler {

	private static final String Tag = "RegistrationFaiStateH";

	private void trace(final String str) {
		Configurations.trace(Tag,str);
	}

	@Override
	public Network onNetworkConnected(Network current, Network connected) {
		trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
		Network network;
		// This is the same push-on, background condition that makes enter skip the retry timer.
		// Here the base handler decides instead.
		if (mImpl.getPushNotifyOnOff() && !mImpl.getAppInForeground()) {
			network = super.onNetworkConnected(current, connected);
		} else {
			switch (connected) {
			case WIMAX:
			case MOBILE:
				// WIMAX or MOBILE is ignored when the NGN flag is set or the mobile-network
				// setting is off, with no state change. Otherwise control falls through into the
				// WIFI and ETHERNET case, since there is no break.
				final boolean IsNgn = mImpl.getService().isNgn();
				final boolean UseMobileNetwork = mImpl.getService().useSettingMobileNetwork();
				if (IsNgn || !UseMobileNetwork) {
					trace("Unsupport Network : Network = " + connected + ", IsNgn = " + IsNgn + ", UseMobileNetwork = " + UseMobileNetwork);
					trace("onNetworkConnected <<");
					return connected;
				}
			case WIFI:
			case ETHERNET:
				final Result result = mImpl.getLicensee().authenticate(
					mImpl.getConfig().getString("PromotionCode"),
					mImpl.getService().mLicenseeCompleteInitializeListener, true);
				// An authentication failure is fatal. The service is notified with
				// FATAL_ERROR_LICENSE_CHECKER, cleaned up, and DOWN is returned.
				if (result != Result.SUCCESSFUL) {
					errorTrace(Tag, "initializeService error " + result);
					mImpl.getNotifier().notifyError(Result.FATAL_ERROR_LICENSE_CHECKER);
					mImpl.cleanupService(result);
					trace("onNetworkConnected <<");
					return Network.DOWN;
				}
				mImpl.getService().setServiceState(ServiceState.AUTHENTICATING_AT_INITIALIZATION, result);
				network = connected;
				break;
			// Other network types are returned unchanged, without authentication or the closing
			// trace.
			default:
				return connected;
			}
		}

		trace("onNetworkConnected <<");
		return network;
	}

	@Override
	public void onNetworkDisconnected() {
		trace("onNetworkDisconnected >>");
		// Do nothing
		trace("onNetworkDisconnected << Do nothing");
	}

	RegistrationFailedStateHandler(final CallControllerImpl service) {
		super(service);
	}

	private Result setRetryTimer() {
		trace("setRetryTimer >>");
		Result result;
		// If Supree is already running, no retry is needed and SUCCESSFUL is returned without a
		// timer.
		if (mImpl.getSupree().isServiceStarted()) {
			trace("SUPREE has already started");
			result = Result.SUCCESSFUL;
			trace("setRetryTimer << SUCCESSFUL");
		} else {
			// The trace divides by 1000, so an interval of 30000 logs as "try again: 30".
			final int interval = mImpl.getReinitializationInterval();
			trace("try again: " + (interval/1000));
			// An interval of zero or less is treated as an internal error. The service is notified
			// with FATAL_ERROR_CALL_CONTROLLER_INIT, cleaned up, and PROGRAM_ERROR is returned.
			if (interval <= 0) {
				trace("invalid interval " + interval);
				result = Result.PROGRAM_ERROR;
				// Internal error.
				mImpl.getNotifier().notifyError(Result.FATAL_ERROR_CALL_CONTROLLER_INIT);
				mImpl.cleanupService(result);
				trace("setRetryTimer << Failed");
			} else {
				// The same 100 is passed to cancel in leave. A failed timer start is handled as
				// fatal, like a bad interval.
				result = mImpl.getTimer().start(100, interval);
				if (result != Result.SUCCESSFUL) {
					errorTrace(Tag, "reinitialize failed.");
					mImpl.getNotifier().notifyError(Result.FATAL_ERROR_CALL_CONTROLLER_INIT);
					mImpl.cleanupService(result);
					trace("setRetryTimer << Failed");
				} else {
					trace("setRetryTimer << SUCCESSFUL");
					result = Result.SUCCESSFUL;
				}
			}
		}
		return result;
	}

	@Override
	public Result enter(final ServiceState previousState) {
		trace("enter");
		Result result;
		// In push-on, background mode no retry timer is set, and entry still reports SUCCESSFUL.
		if(mImpl.getPushNotifyOnOff() && !mImpl.getAppInForeground()) {
			trace("enter: Don't retry register in mode Push Off and app is in background");
			result = Result.SUCCESSFUL;
		} else {
			result = this.setRetryTimer();
		}
		return result;
	}

	@Override
	public Result leave(final ServiceState nextState) {
		trace("leave");
		mImpl.getTimer().cancel(100);
		return Result.SUCCESSFUL;
	}

	@Override
	public void onReinitialization() {
		trace("onReinitialization >>");
		// A failed re-INVITE is only logged. Supree startup is attempted regardless, and its
		// result is only traced.
		final Result reInviteResult = Supree.getErrorCode(sendReInvite());
		if (reInviteResult != Result.SUCCESSFUL) {
			errorTrace("StateHandler", "sendReInvite Error, Result==" + reInviteResult);
		}
		final Result result = mImpl.startupSupree(RegisterThread.FLAG_NONE);
		trace("onReinitialization mImpl.startupSupree(FLAG_NONE) " + result);
		trace("onReinitialization <<");
	}

	@Override
	public Result startAuthentication(final String promotionCode) {
		trace("startAuthentication >>");
		Result result;
		// A null code returns INVALID_PARAM. A failed authentication leaves the state unchanged,
		// and success moves to AUTHENTICATING_USER.
		if (promotionCode == null) {
			trace("startAuthentication << promotionCode == null");
			result = Result.INVALID_PARAM;
		} else {
			result = mImpl.getLicensee().authenticate(promotionCode,
				mImpl.getService().mLicenseeCompleteAuthenticateListener,true);
			if (result != Result.SUCCESSFUL) {
				trace("startAuthentication << mImpl.getLicensee().authenticate failed");
			} else {
				mImpl.getService().setServiceState(ServiceState.AUTHENTICATING_USER, result);
				trace("startAuthentication <<");
			}
		}
		return result;
	}
}
