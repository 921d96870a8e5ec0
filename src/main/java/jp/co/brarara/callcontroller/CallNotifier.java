/*
 * Relays call-control events to remote clients through two RemoteCallbackList sets. Call listeners
 * receive controller state, call state, completion and error callbacks. Media listeners, normally
 * one client whose id is kept in mMediaId, are asked to prepare, start, stop and accept media.
 * Every method is synchronized on this object, which is also the monitor for the wait in
 * kickActivity and the notify in cancelKickActivity. As a CallService.ServiceStateListener,
 * onChangeServiceState turns service transitions into controller and call notifications. Every
 * broadcast pairs beginBroadcast with finishBroadcast, as RemoteCallbackList requires.
 */
package jp.co.brarara.callcontroller;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

class CallNotifier implements CallService.ServiceStateListener {

    /**
     * Uses the instance hash, so each notifier gets its own tag.
     */
    private String Tag = getClass().getSimpleName() + " " + hashCode();

    // ------------------------------------------
    // Field data

    // Listeners for notification
    private final RemoteCallbackList<IPCCallListener> mCallListeners =
            new RemoteCallbackList<IPCCallListener>();
    /**
     * addListener(String, IPCMediaListener) removes the existing entries before registering, so in
     * normal use this set holds one client.
     */
    private final RemoteCallbackList<IPCMediaListener> mMediaListeners =
            new RemoteCallbackList<IPCMediaListener>();
    /**
     * Id of the client that registered the current media listener, or null when none;
     * isMediaHandlingClient compares against it.
     */
    private String mMediaId;

    private void trace(String str) {
        Configurations.trace(Tag, str);
    }

    CallNotifier() {
        trace("CallNotifier");
        mMediaId = null;
    }

    /**
     * Registers the call listener, then sends the current controller state to that listener alone,
     * so a newly bound client starts in sync without the other clients getting a duplicate. The id
     * argument is not used. Registering a listener that is already present does not add it twice,
     * so it still gets only one state callback.
     */
    synchronized void addListener(String id, IPCCallListener listener,
            CallConstants.ControllerState currentControllerState)  {
        trace("addListener (call)");
        mCallListeners.register(listener);
        final int N = mCallListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                IPCCallListener ipcCallListener = mCallListeners.getBroadcastItem(i);
                // Listeners can only be read through the broadcast snapshot, so the new one is
                // found by comparing each item with equals.
                if (listener.equals(ipcCallListener)) {
                    // このリスナーのみカントローラの状態を通知しておく
                    // Only this listener notifies the state of the controller
                    ipcCallListener.onChangeCallControllerState(
                            currentControllerState.toValue(), CallConstants.Result.SUCCESSFUL.toValue());
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallListeners.finishBroadcast();
    }

    /**
     * Sends the intent meant to bring up a media client, then waits up to timeout milliseconds for
     * a media listener to register. wait releases this monitor, so addListener for media can run,
     * and its cancelKickActivity call wakes this thread early. With a timeout of 0 or less, the
     * check runs once right after sending. Example: with a timeout of 3000 and a client
     * registering after 500 ms, this returns SUCCESSFUL at about 500 ms. If nothing registers, it
     * returns TIMEOUT after 3000 ms; an interrupt gives SYSTEM_ERROR.
     */
    synchronized CallConstants.Result kickActivity(Context context, android.content.Intent intent, int timeout) {
        CallConstants.Result result;
        
        trace("kickActivity >>");
        // beginBroadcast is used only for its count and is closed at once, so no broadcast stays
        // open across the wait.
        final int count = mMediaListeners.beginBroadcast();
        mMediaListeners.finishBroadcast();
        if (count > 0) {
            // すでに登録されている
        	// Already registered  
            trace("kickActivity << (already exists)");
            result = CallConstants.Result.SUCCESSFUL;
        } else {
            try {
                context.sendBroadcast(intent);
                if (timeout > 0) {
                    // Returns on notify, on timeout, or on a spurious wakeup, with no loop; the
                    // recount below decides the result in every case.
                    wait(timeout);
                }
                // EventListener が登録されたかチェックする
                // Check whether or not the EventListener has been registered
                final int bcastCount = mMediaListeners.beginBroadcast();
                mMediaListeners.finishBroadcast();
                if (bcastCount > 0) {
                    result = CallConstants.Result.SUCCESSFUL;
                } else {
                    result = CallConstants.Result.TIMEOUT;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                result = CallConstants.Result.SYSTEM_ERROR;
            }
            trace("kickActivity << (" + result + ")");
        }
        return result;
    }

    /**
     * Wakes one thread waiting in kickActivity; if nothing is waiting, the notify has no effect.
     * synchronized supplies the monitor that notify requires.
     */
    synchronized void cancelKickActivity() {
        trace("cancelKickActivity >>");
        notify();
        trace("cancelKickActivity <<");
    }

    /**
     * Replaces the media client. Each existing media listener is told onUnregistered and removed,
     * then the new one is registered, any waiting kickActivity is woken, and id is recorded as the
     * media-handling client. The loop reads item 0 on every pass, and the assert expects exactly
     * one existing entry whenever there are any.
     */
    synchronized void addListener(String id, IPCMediaListener listener) {
        trace("addListener >>");
        // 既存の listener を動的に登録解除して新規に変更する
        // Existing listeners are unregistered and replaced by the new one
        final int count = mMediaListeners.beginBroadcast();
        for (int i=0; i < count; i++) {
            assert count == 1;
            try {
                IPCMediaListener ipcMediaListener = mMediaListeners.getBroadcastItem(0);
                ipcMediaListener.onUnregistered();
                mMediaListeners.unregister(ipcMediaListener);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mMediaListeners.finishBroadcast();
        
        // Registered before the wakeup, so a waiting kickActivity counts at least one listener
        // when it resumes.
        mMediaListeners.register(listener);
        
        // Wake up a waiting kickActivity(); no termination event is sent to the requester.
        cancelKickActivity();
        
        mMediaId = id;
        trace("addListener <<");
    }

    /**
     * True only when id equals the client that last registered a media listener; false while no
     * client holds that role.
     */
    synchronized boolean isMediaHandlingClient(String id) {
        return mMediaId != null && mMediaId.equals(id);
    }

    synchronized void removeListener(String id, IPCCallListener listener) {
        trace("removeListener (call)");
        mCallListeners.unregister(listener);
    }

    /**
     * mMediaId is cleared when this listener was registered or when no media listener remains; the
     * id argument is not compared with it. Example: for a listener already dropped by
     * RemoteCallbackList, unregister returns false, but a count of 0 still clears the id.
     */
    synchronized void removeListener(String id, IPCMediaListener listener) {
        trace("removeListener (media)");
        if (mMediaListeners.unregister(listener) || getMediaListenerCount() == 0) {
            mMediaId = null;
        }
    }
    
    /**
     * Counts the media listeners currently held; the broadcast is opened only to read the count.
     */
    synchronized int getMediaListenerCount() {
    	trace("getMediaListenerCount");
        final int size = mMediaListeners.beginBroadcast();
    	trace("MediaListeners size : " + size);
    	mMediaListeners.finishBroadcast();
    	return (size);
    }

    /**
     * Sent to every call listener. One that throws RemoteException is skipped and the rest are
     * still called; the notify methods below follow the same pattern.
     */
    synchronized void notifyChangeCallControllerState(CallConstants.ControllerState state,
            CallConstants.Result result) {
        if (Configurations.LogTrace) {
            trace("onChangeCallControllerState (" + result + ")");
        }
        final int N = mCallListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallListeners.getBroadcastItem(i).onChangeCallControllerState(state.toValue(),
                        result.toValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallListeners.finishBroadcast();
    }

    synchronized void notifyChangeCallState(CallConstants.CallState state, CallConstants.Result reason) {
        trace("onChangeCallState :" + reason);
        // 登録されたすべてのリスナに対して送信
        // All the registered listeners receive it
        final int N = mCallListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallListeners.getBroadcastItem(i).onChangeCallState(state.toValue(),
                        reason.toValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallListeners.finishBroadcast();
    }

    synchronized void notifyCompletePlayAudioFile(CallConstants.Result reason) {
        trace("onCompletePlayAudioFile");
        final int N = mCallListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallListeners.getBroadcastItem(i).onCompletePlayAudioFile(
                        reason.toValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallListeners.finishBroadcast();
    }

    synchronized void notifyCompleteRecordingAudio(CallConstants.Result result) {
        trace("onCompleteRecordingAudio");
        final int N = mCallListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallListeners.getBroadcastItem(i).onCompleteRecordingAudio(
                        result.toValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallListeners.finishBroadcast();
    }

    synchronized void notifyCompleteAuthentication(CallConstants.LicenseState state,
            CallConstants.Result result) {
        trace("notifyCompleteAuthentication");
        final int N = mCallListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallListeners.getBroadcastItem(i).onCompleteAuthentication(
                        state.toValue(), result.toValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallListeners.finishBroadcast();
    }

    synchronized void notifyError(CallConstants.Result reason) {
        trace("onError :" + reason);
        final int N = mCallListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mCallListeners.getBroadcastItem(i).onError(reason.toValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallListeners.finishBroadcast();
    }

    /**
     * The result reflects only the last media listener called: true if its stillAlive call
     * returned, false if it threw. With no media listener, the result is false. The returned value
     * is asserted to be 1 and not otherwise used.
     */
    synchronized boolean notifyStillAlive() {
        trace("stillAlive >>");
        boolean result = false;
        final int N = mMediaListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                // 正常に返ってきても、何時処理停止してもおかしくないので、タイムアウトは発生させない
                // Even a normal return does not mean it keeps running, so no timeout is raised
                int alive = mMediaListeners.getBroadcastItem(i).stillAlive();
                assert alive == 1;
                result = true;
            } catch (RemoteException e) {
                e.printStackTrace();
                result = false;
            }
        }
        mMediaListeners.finishBroadcast();
        trace("stillAlive << (" + result + ")");
        return result;
    }

    /**
     * Every media listener is told to stop the media of callId with the given type, and failures
     * are only printed.
     */
    synchronized void notifyStopMedia(int callId, CallConstants.MediaType type) {
        trace("onStopMedia >>");
        final int N = mMediaListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                mMediaListeners.getBroadcastItem(i).onStopMedia(callId,
                        type.toValue());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mMediaListeners.finishBroadcast();
        trace("onStopMedia <<");
    }

    /**
     * Stops at the first media listener that returns true. The result is false when there is no
     * listener, when none accepts, or when every call throws.
     */
    synchronized boolean notifyStartMedia(int callId, IPCEncodingInfo info, String addr, int port, int mode) {
        trace("onStartMedia >>");
        boolean result = false;
        final int N = mMediaListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            try {
                if (mMediaListeners.getBroadcastItem(i).onStartMedia(callId,info, addr, port, mode)) {
                    result = true;
                    // 最初の一つで処理が完了したとみなしてもう処理しない。結果は有無のみ。
                    // When judged that the processing is terminated with the first one, processing is not made any more
                    break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mMediaListeners.finishBroadcast();
        trace("onStartMedia >>");
        return result;
    }
    
    /**
     * port is an output: on success, port[0] receives the local port from the first listener that
     * returns true and reports a non-negative port. When the result is false, port is left
     * untouched. localPort starts at -1 so that a listener which never writes it is not counted.
     * Example: a listener returns true and sets 5004, so the result is true and port[0] becomes
     * 5004.
     */
    synchronized boolean notifyPrepareMedia(int callId, IPCEncodingInfo[] info, int[] port) {
        trace("notifyPrepareMedia >>");
        boolean result = false;
        int localPort[] = { -1 };

        final int N = mMediaListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            trace("notifyPrepareMedia mMediaListeners broadcast item " + i);
            try {
                if (mMediaListeners.getBroadcastItem(i).onPrepareMedia(callId, info, localPort)) {
                    trace("notifyPrepareMedia localPort[0]=" + localPort[0]);
                    if (localPort[0] >= 0) {
                        result = true;
                        port[0] = localPort[0];
                        trace("notifyPrepareMedia found broadcast item");
                        break;
                    }
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mMediaListeners.finishBroadcast();
        trace("notifyPrepareMedia <<");
        return result;
    }
    
    /**
     * Starts as true, so with no media listener the offer is accepted. The first false stops the
     * loop and is returned, and a RemoteException leaves the previous value in place.
     */
    synchronized boolean notifyOfferedMedia(int callId, IPCEncodingInfo info) {
        trace("onOfferedMedia >>");
        boolean result = true;

        // すべてのメディアリスナに、そのオファーを了承するかどうか聞く。一つでも NO が返れば NO とする。
        // For all media listeners, ask whether the offer is accepted or not.
        // NO is to be returned if one listener returns it
        final int N = mMediaListeners.beginBroadcast();
        for (int i = 0; i < N; i++) {
            trace("notifyPrepareMedia mMediaListeners broadcast item " + i);
            try {
                result = mMediaListeners.getBroadcastItem(i).onOfferedMedia(callId, info);
                if (!result) {
                    break;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mMediaListeners.finishBroadcast();
        trace("onOfferedMedia <<");
        return result;
    }
    
    /**
     * Each ServiceState is mapped twice, once to a controller state and once to a call state. Each
     * notification is sent when its mapped state changes or the reason is not SUCCESSFUL. Example:
     * if both states map to the same controller state with SUCCESSFUL, no controller notification
     * is sent. The same transition with a failure reason sends both notifications, with the
     * unchanged states.
     */
    @Override
    public void onChangeServiceState(
            CallService service, ServiceState current, ServiceState next, CallConstants.Result reason) {
        trace("onChangeServiceState >>");
        
        final CallConstants.ControllerState currentController = service.getCallControllerState(current);
        final CallConstants.ControllerState nextController = service.getCallControllerState(next);
        if (currentController != nextController || reason != CallConstants.Result.SUCCESSFUL) {
            trace(" - onChangeServiceState - controller: " + nextController);
            notifyChangeCallControllerState(nextController, reason);
        }

        final CallConstants.CallState currentCall = service.getCallState(current);
        final CallConstants.CallState nextCall = service.getCallState(next);
        if (currentCall != nextCall || reason != CallConstants.Result.SUCCESSFUL) {
            trace(" - onChangeServiceState - call: " + nextCall);
            notifyChangeCallState(nextCall, reason);
        }

        trace("onChangeServiceState <<");
    }
}
