/*
 * Handles call-controller events while a license check runs before a call is placed, with the call
 * held as the controller's pending call. When the check completes, a non-idle call state on the
 * Supree engine means the call is connected at once. An idle engine means the licensing state
 * decides between returning the service to READY and connecting, with an expired trial refusing
 * video and downgrading AUDIO to BASIC. A 3G ring, a 3G off-hook or a local disconnect aborts the
 * license check. Audio media callbacks go to the shared base-class implementations.
 */
package jp.co.brarara.callcontroller;

import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.MediaType;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;
import jp.co.brarara.callcontroller.CallControllerImpl.CallInfo;

class AuthAtCallStateHandler extends StateHandler {
    private static final String Tag = "AuthAtCallStateH";

    AuthAtCallStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    @Override
    public Result leave(ServiceState to) {
       trace("leave");
        // The tone keeps playing only when the next state is CALLING; any other target silences
        // it.
        if (to != ServiceState.CALLING) {
            mImpl.getTone().stop();
        }
        // The pending call is cleared on every exit, so the getters below fall back to their empty
        // defaults once this state is left.
        mImpl.setPendingCall(null);
        return Result.SUCCESSFUL;
    }

    @Override
    public Result stopRegister() {
        trace("stopRegister");
        trace("Invalid State");
        // Registration cannot be stopped while a call is being authorized; the caller gets
        // INVALID_STATE and the license check is not aborted.
        return Result.INVALID_STATE;
    }

    @Override
    public MediaType getMediaType() {
        trace("getMediaType");
        MediaType retval;
        CallInfo callInfo = mImpl.getPendingCall();
        // With no pending call there is no media to report, so OTHER_MEDIA is returned as the
        // neutral answer.
        if (callInfo == null) {
            trace("getMediaType << MediaType.OTHER_MEDIA");
            retval = MediaType.OTHER_MEDIA;
        } else {
            trace("getMediaType << return callInfo.getMediaType()");
            retval = callInfo.getMediaType();
        }
        return retval;
    }

    @Override
    public String getRemoteTelephoneNumber() {
        trace("getRemoteTelephoneNumber");
        String retval;
        CallInfo callInfo = mImpl.getPendingCall();
        if (callInfo == null) {
            // An empty string, not null, is returned when no call is pending.
            retval = "";
        } else {
            retval = callInfo.getNumber();
        }
        return retval;
    }

    @Override
    public String getRemoteDisplayName() {
        trace("getRemoteDisplayName");
        return "";
    }

    @Override
    public void on3GRinging() {
        trace("on3GRinging");
        // A ringing 3G call aborts the license check in progress; the same happens on a 3G
        // off-hook below.
        mImpl.getLicensee().abort();
    }

    @Override
    public void on3GOffHook() {
        trace("on3GOffHook");
        mImpl.getLicensee().abort();
    }

    @Override
    public void onCompleteAuthAtCall(Result result) {
        trace("onCompleteAuthAtCall >>");
        mImpl.showDenyReasonIfExists();
        CallInfo callInfo = mImpl.getPendingCall();
        Supree supree = mImpl.getSupree();
        CallState callState = supree.getCallState();
        // A non-idle engine already has a call underway, so the tone is stopped and connect is
        // issued without looking at the licensing state; a missing pending call falls back to an
        // empty number and OTHER_MEDIA.
        if (callState != CallState.IDLE) {
            mImpl.getTone().stop();
            String remoteTelephoneNumber = callInfo == null ? "" : callInfo.getNumber();
            MediaType mediaType = callInfo == null ? MediaType.OTHER_MEDIA : callInfo.getMediaType();
            Result connectResult = supree.connect(remoteTelephoneNumber, mediaType);
            if (connectResult != Result.SUCCESSFUL) {
                // In this branch a failed connect is only logged and the service state is left as
                // it is.
                Configurations.errorTrace(Tag, "connect error " + connectResult);
            }
        } else {
            LicenseState licensingState = mImpl.getLicensee().getLicensingState();
            // With an idle engine, IN_PROGRESS or ERROR means no usable license, so the service
            // returns to READY carrying the authentication result and nothing is dialled.
            switch (licensingState) {
                case IN_PROGRESS:
                case ERROR: {
                    Configurations.errorTrace(Tag, "getLicensingState error " + licensingState);
                    mImpl.getService().setServiceState(ServiceState.READY, result);
                } break;

                default: {
                    if (callInfo == null) {
                        trace("PendingCall is null");
                        mImpl.getService().setServiceState(ServiceState.READY, Result.INVALID_STATE);
                        break;
                    }

                    // On an expired trial, VIDEO or VIDEO_AUDIO ends at READY with
                    // VIDEO_UNAVAILABLE and no connect, AUDIO is rewritten to BASIC on the pending
                    // call itself, and any other media type passes through unchanged.
                    if (licensingState == LicenseState.TRIAL_EXPIRED) {
                        MediaType mediaType = callInfo.getMediaType();
                        if (mediaType == MediaType.VIDEO_AUDIO || mediaType == MediaType.VIDEO) {
                            trace("rejects video");
                            mImpl.getService().setServiceState(ServiceState.READY, Result.VIDEO_UNAVAILABLE);
                            break;
                        } else if (mediaType == MediaType.AUDIO) {
                            callInfo.setMediaType(MediaType.BASIC);
                        }
                    }

                    // The speaker default is chosen from the media type after any downgrade, so a
                    // trial-expired AUDIO call is set up as BASIC.
                    setDefaultAudioSpeaker(callInfo.getMediaType());
                    Result connectResult = mImpl.getSupree().connect(callInfo.getNumber(), callInfo.getMediaType());
                    if (connectResult != Result.SUCCESSFUL) {
                        Configurations.errorTrace(Tag, "connect error " + connectResult);
                        // A failed connect returns the service to READY with the authentication
                        // result, not the connect error, which only goes to the log.
                        mImpl.getService().setServiceState(ServiceState.READY, result);
                    }
                } break;
            }
        }
        trace("onCompleteAuthAtCall <<");
    }

    @Override
    public Network onNetworkConnected(Network current, Network connected) {
        trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
        // Network changes follow the base-class behaviour unchanged; only tracing is added here.
        Network next = super.onNetworkConnected(current, connected);
        trace("onNetworkConnected <<");
        return next;
    }

    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected >>");
        super.onNetworkDisconnected();
        trace("onNetworkDisconnected <<");
    }

    @Override
    public void disconnect() {
        trace("disconnect");

        trace("cancel authentication");
        // The license check is aborted first, and only then is the engine told to disconnect.
        mImpl.getLicensee().abort();

        Supree supree = mImpl.getSupree();
        supree.disconnect();
    }
    
    @Override
    public void onPrepareAudio(int remotePort, IPCEncodingInfo[] encodingInfos, int randomPort) {
        trace("onPrepareAudio");
        // Audio setup callbacks, and the crypto callbacks below, are forwarded unchanged to the
        // base-class implementations.
        onPrepareAudioImpl(remotePort, encodingInfos, randomPort);
    }

    @Override
    public void onStartAudio(IPCEncodingInfo encodingInfo, String remoteAddress, int remotePort, int mediaDirection,
            IPCMediaCryptoInfo localCryptoInfo, IPCMediaCryptoInfo remoteCryptoInfo) {
        trace("onStartAudio");
        onStartAudioImpl(encodingInfo, remoteAddress, remotePort, mediaDirection, localCryptoInfo, remoteCryptoInfo);
    }
    
    @Override
    public Boolean onSetupAudioCrypto(IPCEncodingInfo[] encodingInfoList, long supportedCryptoInfo, String encodingInfoListData) {
        trace("onSetupAudioCrypto");
        return onSetupAudioCryptoImpl(encodingInfoList, supportedCryptoInfo, encodingInfoListData);
    }
    
    @Override
    public void onClearAudioCrypto(int mediaState, String cryptoInfoData) {
        trace("onClearAudioCrypto");
        onClearAudioCryptoImpl(mediaState, cryptoInfoData);
    }
}
