/*
 * Handles the ready service state. On entry, if there is no local address or it has changed, it
 * queues a forced stop of the service, unless a media listener is registered. connect rejects a
 * second pending call or an active cellular call, then authenticates. It then moves the service to
 * AUTHENTICATING_AT_CALL, sets the audio output for the media type and stores the pending call.
 * startAuthentication authenticates a promotion code and moves to AUTHENTICATING_USER. The network
 * callbacks only add tracing around the base handler.
 */
package jp.co.brarara.callcontroller;

import static jp.co.brarara.callcontroller.Configurations.errorTrace;

import android.content.Context;
import android.telephony.TelephonyManager;

import jp.co.brarara.callcontroller.CallConstants.AudioOutputDevice;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallControllerImpl.CallInfo;

class ReadyStateHandler extends StateHandler {

	private static final String Tag = "ReadyStateH";

	private void trace(final String str) {
		Configurations.trace(Tag,str);
	}

	@Override
	public Network onNetworkConnected(Network current, Network connected) {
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

	ReadyStateHandler(final CallControllerImpl service) {
		super(service);
	}

	@Override
	public Result enter(final ServiceState previousState) {
		trace("enter");

		/*
		 * ネットワークが無い または ローカルアドレスが変わった場合は、
		 * メディア利用中でなければサービスを強制停止する
		 */
		final String newLocalAddress = mImpl.getLocalAddress();
		// The address stored in Receivers is the old one and mImpl's is the new one. A null or
		// empty stored address counts as no network. A null new address never counts as a change.
		// For example, stored "a" and new "b" mismatch and lead to the stop check.
		final String localAddress = mImpl.getReceivers().getCurrentLocalAddress();
		if ((localAddress == null || localAddress.isEmpty()) ||
			(newLocalAddress != null && !localAddress.equals(newLocalAddress))) {
			// With one or more media listeners, no stop is queued and the base enter runs as
			// usual.
			if (mImpl.getNotifier().getMediaListenerCount() > 0) {
				return super.enter(previousState);
			}
			trace("Start force stopping service.");
			final CallService callSerivce = mImpl.getService();
			// The change to FORCE_STOPPING is queued through post with zero delay rather than
			// applied inside enter.
			callSerivce.post(
				callSerivce.createChangeStateCleanupHandler(
					ServiceState.FORCE_STOPPING, Result.SUCCESSFUL),
				0);
		}
		return super.enter(previousState);
	}

	@Override
	public Result leave(final ServiceState nextState) {
		trace("leave");
		// The tone keeps playing into AUTHENTICATING_AT_CALL, the state that connect switches to.
		if (nextState != ServiceState.AUTHENTICATING_AT_CALL) {
			mImpl.getTone().stop();
		}
		return Result.SUCCESSFUL;
	}

	@Override
	public Result connect(final String phone, final MediaType media) {
		trace("connect >>");
		// Only one pending call may exist. A second connect returns INVALID_STATE before anything
		// is changed.
		if (mImpl.getPendingCall() != null) {
			errorTrace(Tag, "connect: call exists");
			trace("connect <<");
			return Result.INVALID_STATE;
		}

		final TelephonyManager tm = (TelephonyManager) mImpl.getService().getSystemService(Context.TELEPHONY_SERVICE);
			// A null TelephonyManager skips this check. Any cellular call state other than idle
			// returns CANCELLED_SIM_CALL_IN_USE.
			if (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
				errorTrace(Tag, "connect: Telephony call exists");
				trace("connect <<");
				return Result.CANCELLED_SIM_CALL_IN_USE;
		}

		// 認証
		final CallService service = mImpl.getService();
		// Uses the configured PromotionCode and the connect-completion listener. If this fails,
		// the error is returned and no state, speaker or pending call is changed.
		final Result result = mImpl.getLicensee().authenticate(
			mImpl.getConfig().getString("PromotionCode"),
			service.mLicenseeCompleteConnectListener, false);
		if (result != Result.SUCCESSFUL) {
			errorTrace(Tag, "connect: authenticate error " + result);
			trace("connect <<");
			return result;
		}

		// 発信待ち状態に設定
		final CallInfo call = new CallInfo();
		call.setNumber(phone);
		call.setMediaType(media);
		// The state is set before the speaker switch and setPendingCall, so the pending call is
		// stored last.
		service.setServiceState(ServiceState.AUTHENTICATING_AT_CALL, result);

		// スピーカ切り替え
		if (media != MediaType.VIDEO_AUDIO &&
			mImpl.getAudio().getCurrentSpeaker() == AudioOutputDevice.OUT_SPEAKER) {
			// Non-video calls move from the loudspeaker to the earpiece, and VIDEO_AUDIO calls
			// move the other way. Any other current output device is left as it is.
			changeSpeaker(AudioOutputDevice.EAR_SPEAKER);
		} else if (media == MediaType.VIDEO_AUDIO &&
				   mImpl.getAudio().getCurrentSpeaker() == AudioOutputDevice.EAR_SPEAKER) {
			changeSpeaker(AudioOutputDevice.OUT_SPEAKER);
		}

		mImpl.setPendingCall(call);
		trace("connect <<");

		return result;
	}

	@Override
	public Result startAuthentication(final String promotionCode) {
		trace("startAuthentication >>");
		Result result;
		// A null code returns INVALID_PARAM without authenticating. After a failed authentication
		// the state is left unchanged.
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
