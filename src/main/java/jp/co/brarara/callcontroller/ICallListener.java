/*
 * Callbacks through which the call controller reports controller and call state changes, the end
 * of audio playback, recording and authentication, a new preview surface, and errors, most of them
 * paired with the Result that caused them.
 */
package jp.co.brarara.callcontroller;

import android.view.SurfaceView;

/**
 * Listener of CallController. The callbacks come on the thread that created the CallController.
 */
public interface ICallListener {

    void onChangeCallControllerState(CallConstants.ControllerState state, CallConstants.Result cause);

    void onChangeCallState(CallConstants.CallState state, CallConstants.Result cause);

    void onCompletePlayAudioFile(CallConstants.Result cause);

    void onCompleteRecordingAudio(CallConstants.Result cause);

    void onCompleteAuthentication(CallConstants.LicenseState state, CallConstants.Result cause);

    void onChangePreview(SurfaceView preview, CallConstants.VideoInputDevice device);

    void onError(CallConstants.Result reason);
}
