/*
 * Handles the result of a user-initiated license authentication. On success it saves a non-empty
 * promotion code and, only when no call is active, re-enables the echo canceller and stores the
 * media capability and QVGA-only flag before notifying completion. It then moves the service to
 * FORCE_STOPPING if the Supree service is already started; otherwise it recreates the service,
 * sends a re-INVITE and starts the engine with FLAG_NONE. A failure result goes to the notifier
 * and to the service's state update. Stopping registration is refused, and network and Supree
 * lifecycle callbacks are ignored in this state.
 */
package jp.co.brarara.callcontroller;

import android.os.Build;

import jp.co.brarara.callcontroller.CallConstants.CallState;
import jp.co.brarara.callcontroller.CallConstants.LicenseState;
import jp.co.brarara.callcontroller.CallConstants.Network;
import jp.co.brarara.callcontroller.CallConstants.Result;

class AuthUserStateHandler extends StateHandler {
    private static final String Tag = "AuthUserStateH";

    private void trace(String message) {
        Configurations.trace(Tag, message);
    }

    AuthUserStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    @Override
    public Result stopRegister() {
        trace("stopRegister");
        trace("Invalid State");
        return Result.INVALID_STATE;
    }

    @Override
    public void onCompleteAuthUser(LicenseState licenseState, String promotionCode, Result result) {
        trace("onCompleteAuthUser >>");
        mImpl.showDenyReasonIfExists();
        CallNotifier notifier = mImpl.getNotifier();
        if (result == Result.SUCCESSFUL) {
            trace("onCompleteAuthUser reason SUCCESSFUL");
            Configurations config = mImpl.getConfig();
            // promotionCode must be non-null here, as isEmpty is called on it directly; an empty
            // code leaves the stored PromotionCode unchanged.
            if (!promotionCode.isEmpty()) {
                trace("onCompleteAuthUser !promotionCode.isEmpty()");
                config.setString("PromotionCode", promotionCode);
            }
            // Settings are applied only when no call is active; during a call only the promotion
            // code above is saved, and FATAL_ERROR_LICENSE_CHECKER is reported.
            if (mImpl.getSupree().getCallState() == CallState.IDLE) {
                trace("onCompleteAuthUser getCallState() = CallState.IDLE");
                
                trace("onCompleteAuthUser SFLC_TRIAL_EXPIRED - set EchoCanceller Enable ");
                // The echo canceller is re-enabled whatever the license result, undoing the false
                // value that initialization stores for an expired trial.
                mImpl.getConfig().setBoolean("EchoCancellerAvailable", true);
                
                String capabilityString = mImpl.getLicensee().getCapabilityString();
                if (capabilityString != null && !capabilityString.isEmpty()) {
                    mImpl.getConfig().setString("MediaCapability", capabilityString);   
                }
                //for QVGA Only Device SupportList
                for(int i = 0; i < QvgaOnlyDevices.length; i++){
                    if(Build.MODEL.equals(QvgaOnlyDevices[i])){
                        trace("onCompleteAuthUser This Device is QVGA Only");
                        mImpl.getConfig().setBoolean("IsQvgaOnly", true);
                        break;
                    }
                }
                
                mImpl.getAudio().setAudioCapability(mImpl.getConfig().getString("MediaCapability"));
                // Completion is reported with the licensee's current licensing state, not the
                // licenseState argument used on the failure path.
                mImpl.getNotifier().notifyCompleteAuthentication(mImpl.getLicensee().getLicensingState(), result);

                // An already started service is not rebuilt here; instead the service state moves
                // to FORCE_STOPPING with SUCCESSFUL.
                if (mImpl.getSupree().isServiceStarted()) {
                    trace("onCompleteAuthUser mImpl.getSupree().isServiceStarted() => FORCE_STOPPING");
                    mImpl.getService().setServiceState(ServiceState.FORCE_STOPPING, Result.SUCCESSFUL);
                } else {
                    trace("onCompleteAuthUser !mImpl.getSupree().isServiceStarted()");

                    trace("onCompleteAuthUser re-startService");
                    
                    // The old service is deleted before a new one is created and set up.
                    mImpl.deleteSupreeService();
                    
                    trace("createAndSetupSupreeService");
                    
                    Result serviceResult = mImpl.createAndSetupSupreeService();
                    if (serviceResult != Result.SUCCESSFUL) {
                        Configurations.errorTrace(Tag, "onCompleteAuthUser createAndSetupSupreeService error " + serviceResult);
                        mImpl.getNotifier().notifyError(serviceResult);
                        // On creation failure registration is stopped and the method returns
                        // before the re-INVITE and startup.
                        stopRegisterImpl();
                        trace("onCompleteAuthUser <<");
                        return;
                    }
                    
                    Result reInviteResult = Supree.getErrorCode(this.sendReInvite());
                    // A failed re-INVITE is only logged; startup still proceeds.
                    if (reInviteResult != Result.SUCCESSFUL) {
                        Configurations.errorTrace(Tag, "onCompleteAuthUser sendReInvite Error, Result==" + reInviteResult);
                    }
                    
                    // The startup flag differs from the value used after initialization (FLAG_AUTH).
                    Result altResult = mImpl.startupSupree(RegisterThread.FLAG_NONE);
                    trace("onCompleteAuthUser mImpl.startupSupree(FLAG_NONE) " + altResult);
                }
            } else {
                trace("onCompleteAuthUser getCallState() != CallState.IDLE");
                trace("Invalid call state ");
                mImpl.getNotifier().notifyError(Result.FATAL_ERROR_LICENSE_CHECKER);
            }
        } else {
            trace("onCompleteAuthUser reason " + result);
            // On failure the licenseState argument is passed on, and the service state is updated
            // from the same result.
            notifier.notifyCompleteAuthentication(licenseState, result);
            mImpl.getService().updateServiceState(result);
        }
        trace("onCompleteAuthUser <<");
    }

    @Override
    public Network onNetworkConnected(Network current, Network connected) {
        trace("onNetworkConnected");
        trace("Nothing to do");
        // Network changes are ignored; the connected network is simply returned as the new current
        // one.
        return connected;
    }

    @Override
    public void onNetworkDisconnected() {
        trace("Nothing to do");
    }

    @Override
    public void onSupreeInit(Result result) {
        // The Supree lifecycle callbacks here and below take no action while the user
        // authentication is running.
        trace("onSupreeInit");
        trace("Nothing to do");
    }

    @Override
    public void onSupreeStarting(Result result) {
        trace("onSupreeStarting");
        trace("Nothing to do");
    }

    @Override
    public void onSupreeIdle(Result result) {
        trace("onSupreeIdle");
        trace("Nothing to do");
    }

    @Override
    public void onSupreeInactive(Result result) {
        trace("onSupreeInactive");
        trace("Nothing to do");
    }

    @Override
    public void onSupreeStopping(Result result) {
        trace("onSupreeStopping");
        trace("Nothing to do");
    }
}
