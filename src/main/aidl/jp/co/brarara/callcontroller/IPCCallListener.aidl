package jp.co.brarara.callcontroller;

/**
 * Binder interface through which CallNotifier reports to each CallController.CallListener.
 * Every value is the toValue() of the matching CallConstants enum.
 */
interface IPCCallListener {
    void onChangeCallControllerState(int state, int reason);
    void onChangeCallState(int state, int reason);
    void onCompletePlayAudioFile(int result);
    void onCompleteRecordingAudio(int result);
    void onCompleteAuthentication(int state, int result);
    void onError(int result);
}
