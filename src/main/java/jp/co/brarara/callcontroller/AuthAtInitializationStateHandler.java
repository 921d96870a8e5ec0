/*
 * Handles events while the license is checked at start-up. When the check finishes in a usable
 * licensing state, it stores license-derived settings, hands the media capability to the audio
 * layer, recreates the Supree service, sends a re-INVITE and starts the engine with FLAG_AUTH. An
 * IN_PROGRESS or ERROR state only reports an error. Stopping registration or losing the network
 * aborts the license check first. A switch to a mobile or WiMAX network is handled like a
 * disconnect unless the service is non-NGN and set to use mobile networks.
 */
package jp.co.brarara.callcontroller;

import android.os.Build;

import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class AuthAtInitializationStateHandler extends StateHandler {
    private static final String Tag = "AuthAtInitStateH";

    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    AuthAtInitializationStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public Result stopRegister() {
        trace("stopRegister");
        // The license check is aborted before the shared stop routine runs.
        mImpl.getLicensee().abort();
        return stopRegisterImpl();
    }

    @Override
    public void onCompleteAuthAtInitialization(Result result) {
        trace("onCompleteAuthAtInitialization >>");
        mImpl.showDenyReasonIfExists();
        LicenseState licensingState = mImpl.getLicensee().getLicensingState();
        switch (licensingState) {
            case IN_PROGRESS:
            // IN_PROGRESS and ERROR mean no usable license; the error is reported and no service
            // is created or started.
            case ERROR: {
                Configurations.errorTrace(Tag, "onCompleteAuthAtInitialization onComplete error " + result);
                mImpl.getNotifier().notifyError(result);
            } break;

            default: {
                // Only the SFLC_TRIAL_EXPIRED result turns the echo canceller off; other results
                // leave the stored value unchanged.
                if(result == Result.SFLC_TRIAL_EXPIRED){
                    trace("onCompleteAuthAtInitialization SFLC_TRIAL_EXPIRED - set EchoCanceller disable ");
                    mImpl.getConfig().setBoolean("EchoCancellerAvailable", false);
                }
                
                String capabilityString = mImpl.getLicensee().getCapabilityString();
                // A null or empty capability string keeps the previously stored MediaCapability,
                // which is still read back further down.
                if (capabilityString != null && !capabilityString.isEmpty()) {
                    mImpl.getConfig().setString("MediaCapability", capabilityString);
                }
                //for QVGA Only Device SupportList
                for(int i = 0; i < QvgaOnlyDevices.length; i++){
                    if(Build.MODEL.equals(QvgaOnlyDevices[i])){
                        trace("onCompleteAuthAtInitialization This Device is QVGA Only");
                        mImpl.getConfig().setBoolean("IsQvgaOnly", true);
                        break;
                    }
                }
                
                // The capability is read back from the configuration, not from the local string,
                // so a stored earlier value is used when the license supplied none.
                mImpl.getAudio().setAudioCapability(mImpl.getConfig().getString("MediaCapability"));

                trace("onCompleteAuthAtInitialization createAndSetupSupreeService");
                // Any existing service is deleted before a new one is created and set up.
                mImpl.deleteSupreeService();
                
                Result serviceResult = mImpl.createAndSetupSupreeService();
                if (serviceResult != Result.SUCCESSFUL) {
                    Configurations.errorTrace(Tag, "onCompleteAuthAtInitialization createAndSetupSupreeService error " + serviceResult);
                    mImpl.getNotifier().notifyError(serviceResult);
                    // If service creation fails, registration is stopped and the method returns
                    // without sending the re-INVITE or starting the engine.
                    stopRegisterImpl();
                    trace("onCompleteAuthAtInitialization <<");
                    return;
                }

                Result reInviteResult = Supree.getErrorCode(this.sendReInvite());
                
                // A failed re-INVITE is only logged; engine startup still goes ahead.
                if (reInviteResult != Result.SUCCESSFUL) {
                    Configurations.errorTrace(Tag, "onCompleteAuthAtInitialization sendReInvite Error, Result==" + reInviteResult);
                }
                
                // The startup result is only traced and does not change the flow.
                Result altResult = mImpl.startupSupree(RegisterThread.FLAG_AUTH);
                trace("onCompleteAuthAtInitialization mImpl.startupSupree(FLAG_AUTH) " + altResult);
                
            } break;
        }
        trace("onCompleteAuthAtInitialization <<");
    }

    @Override
    public Network onNetworkConnected(Network current, Network connected) {
        trace("onNetworkConnected >> current = " + current + ", connected = " + connected);
        // Reconnecting to the same network type needs no action.
        if (current == connected) {
            trace("Nothing to do.");
        } else {
            switch (connected) {
            case ETHERNET:
            case WIFI:
                trace("onNetworkConnected <<");
                break;

            case MOBILE:
            case WIMAX:
                boolean isNgn = mImpl.getService().isNgn();
                boolean useMobileNetwork = mImpl.getService().useSettingMobileNetwork();
                // Mobile and WiMAX are kept only for a non-NGN service set to use the mobile
                // network; for example, with isNgn true the license check is aborted and idle
                // disconnect handling runs even if mobile use is enabled.
                if (!isNgn && useMobileNetwork) {
                    trace("onNetworkConnected <<");
                    break;
                }
                trace("Unsupport Network");
                mImpl.getLicensee().abort();
                onNetworkDisconnectedImplOnIdle();
                trace("onNetworkConnected <<");
                return connected;

            default:
                // Every branch returns the connected network as the new current network.
                return connected;
            }
        }
        return connected;
    }

    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected >>");
        mImpl.getLicensee().abort();
        onNetworkDisconnectedImplOnIdle();
        trace("onNetworkDisconnected <<");
    }
}
