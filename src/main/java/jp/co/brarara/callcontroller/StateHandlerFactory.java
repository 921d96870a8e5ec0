/*
 * Creates one state handler per ServiceState once, in the constructor, all built around the same
 * CallControllerImpl, and returns the handler for a state on request. Handlers are keyed by the
 * enum ordinal through toValue(), so a lookup is a SparseArray search and the same instance comes
 * back every time for a given state.
 */
package jp.co.brarara.callcontroller;

import android.util.SparseArray;

class StateHandlerFactory {
    private final static String Tag = "StateHandlerFactory";
    private void trace(String string) {
        Configurations.trace(Tag, string);
    }
    /**
     * SparseArray.append is fastest for increasing keys; the keys below rise only until
     * AUTHENTICATING_USER, after which FORCE_STOPPING and the later entries have lower ordinals,
     * and append then inserts them like a normal put.
     */
    private final SparseArray<IStateHandler> mHandlers
            = new SparseArray<IStateHandler>();

    StateHandlerFactory(CallControllerImpl impl) {
        trace("StateHandlerFactory");

        // Each of the 26 ServiceState values gets a handler below, so every current state can be
        // looked up.
        mHandlers.append(ServiceState.SERVICE_DOWN.toValue(),
                new ServiceDownStateHandler(impl));

        mHandlers.append(ServiceState.NETWORK_DOWN.toValue(),
                new NetworkDownStateHandler(impl));
/*--------------------------------------------------*/
        mHandlers.append(ServiceState.AUTHENTICATING_AT_INITIALIZATION.toValue(),
                new AuthAtInitializationStateHandler(impl));
        mHandlers.append(ServiceState.CONFIGURING.toValue(),
                new ConfiguringStateHandler(impl));
        mHandlers.append(ServiceState.REGISTRATION_FAILED.toValue(),
                new RegistrationFailedStateHandler(impl));
        mHandlers.append(ServiceState.READY.toValue(),
                new ReadyStateHandler(impl));
/*--------------------------------------------------*/
        mHandlers.append(ServiceState.AUTHENTICATING_AT_CALL.toValue(),
                new AuthAtCallStateHandler(impl));
        mHandlers.append(ServiceState.CALLING.toValue(),
                new CallingStateHandler(impl));

        mHandlers.append(ServiceState.CALLING_RINGBACK.toValue(),
                new CallingRingbackStateHandler(impl));

        mHandlers.append(ServiceState.RINGING.toValue(),
                new RingingStateHandler(impl));

        mHandlers.append(ServiceState.ANSWERING_ATENDANT.toValue(),
                new AnsweringAtendantStateHandler(impl));

        mHandlers.append(ServiceState.ANSWERING_RECORDING.toValue(),
                new AnsweringRecordingStateHandler(impl));

        mHandlers.append(ServiceState.ANSWERING_END.toValue(),
                new AnsweringEndStateHandler(impl));

        mHandlers.append(ServiceState.ONCALL.toValue(),
                new OnCallStateHandler(impl));

        mHandlers.append(ServiceState.IN3GCALL.toValue(),
                new In3GCallStateHandler(impl));

        mHandlers.append(ServiceState.ONCALL_RECORDING.toValue(),
                new OnCallRecordingStateHandler(impl));

        mHandlers.append(ServiceState.DISCONNECTING.toValue(),
                new DisconnectingStateHandler(impl));
        mHandlers.append(ServiceState.DISCONNECTED.toValue(),
                new DisconnectedStateHandler(impl));

        mHandlers.append(ServiceState.AUTHENTICATING_USER.toValue(),
                new AuthUserStateHandler(impl));
/*--------------------------------------------------*/
        mHandlers.append(ServiceState.FORCE_STOPPING.toValue(),
                new ForceStoppingStateHandler(impl));
        mHandlers.append(ServiceState.STOPPING_TO_CLEANUP.toValue(),
                new StoppingToCleanupStateHandler(impl));
        mHandlers.append(ServiceState.STOPPED.toValue(),
                new StoppedStateHandler(impl));
/*--------------------------------------------------*/
        mHandlers.append(ServiceState.ONHOLD.toValue(),
                        new OnHoldStateHandler(impl));
        mHandlers.append(ServiceState.ONHELD.toValue(),
                        new OnHeldStateHandler(impl));
        mHandlers.append(ServiceState.ACCEPTING.toValue(),
                        new OnAcceptingStateHandler(impl));
        mHandlers.append(ServiceState.REQUESTING.toValue(),
                        new RequestingStateHandler(impl));
    }

    IStateHandler getStateHandler(ServiceState serviceState) {
        // SparseArray.get returns null for a key with no entry; with every state registered above,
        // that happens only if a state is added without a handler here.
        IStateHandler rtn =  mHandlers.get(serviceState.toValue());
        return rtn;
    }
}
