/*
 * Handles the state in which the service is down, where almost every event is logged as an invalid
 * state and answered only with an error notification. Supree and session callbacks report
 * FATAL_ERROR_SUPREE_SERVICE_INIT. The three license-check completions first show any deny reason,
 * then report FATAL_ERROR_LICENSE_CHECKER. Recording completions and audio playback completion
 * report FATAL_ERROR_RECORDING_SAVE. stopRegister and onNetworkConnected return a fixed refusal,
 * network disconnection is passed to the StateHandler superclass, and session idle releases the
 * wakeup-call hold. No method here sets the service state directly.
 */
package jp.co.brarara.callcontroller;

/**
 * サービス無効状態
 */
class ServiceDownStateHandler extends StateHandler {
    private static final String Tag = "ServiceDownStateH";
    private static void trace(String string) {
        Configurations.trace(Tag, string);
    }
    ServiceDownStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    /**
     * 再登録を中断する。
     * @return rtn 常にINVALID_STATE
     */
    @Override
    public CallConstants.Result stopRegister() {
        final String methodName = "stopRegister";
        trace(methodName);
        // Stopping re-registration is refused with INVALID_STATE, and unlike the callbacks below
        // no error is notified.
        CallConstants.Result rtn = CallConstants.Result.INVALID_STATE;
        trace("Invalid State");
        return rtn;
    }

    /**
     * ネットワーク接続状態が通知された
     * 不正状態
     * @param oldNetwork   移行前のネットワーク種別
     * @param newNetwork   移行後の接続しているネットワーク種別
     * @return  不正状態であるためDOWNに書き換える。
     */
    @Override
    public CallConstants.Network onNetworkConnected(CallConstants.Network oldNetwork,
                                                    CallConstants.Network newNetwork) {
        trace("Invalid state");
        // Both arguments are ignored: DOWN is returned for any old and new network pair.
        return CallConstants.Network.DOWN;
    }

    /**
     * ネットワークが切断された
     */
    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected >>");
        // Disconnection is not treated as an error here; only the parent's handling runs and
        // nothing is notified.
        super.onNetworkDisconnected();
        trace("onNetworkDisconnected <<");
    }

    /**
     * SupreeService初期化完了通知
     * 不正状態
     * @param result 結果コード
     */
    @Override
    public void onSupreeInit(CallConstants.Result result) {
        final String methodName = "onSupreeInit";
        trace(methodName);
        trace("Invalid state");
        // The result argument is ignored, so even a successful init reported in this state is
        // turned into FATAL_ERROR_SUPREE_SERVICE_INIT.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * SupreeService起動開始通知
     *
     * @param result 結果コード
     */
    @Override
    public void onSupreeStarting(CallConstants.Result result) {
        final String methodName = "onSupreeStarting";
        trace(methodName);
        trace("Invalid state");
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * Like the other Supree lifecycle callbacks, an idle report ignores its result and raises
     * FATAL_ERROR_SUPREE_SERVICE_INIT.
     */
    @Override
    public void onSupreeIdle(CallConstants.Result result) {
        final String methodName = "onSupreeIdle";
        trace(methodName);
        trace("Invalid state");
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * An inactive report is handled the same way as idle, with the same error code whatever result
     * carries.
     */
    @Override
    public void onSupreeInactive(CallConstants.Result result) {
        final String methodName = "onSupreeInactive";
        trace(methodName);
        trace("Invalid state");
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * A stopping report also becomes FATAL_ERROR_SUPREE_SERVICE_INIT here, not a normal shutdown
     * step.
     */
    @Override
    public void onSupreeStopping(CallConstants.Result result) {
        final String methodName = "onSupreeStopping";
        trace(methodName);
        trace("Invalid state");
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }
    /**
     * 着信セッションが切断された。
     * @param result 結果コード
     */
    @Override
    public void onSessionIdle(CallConstants.Result result) {
        trace("onSessionIdle >>");
        trace("onSessionIdle: releaseWakeupCall");
        // Session idle is the one session callback handled without an error: the wakeup-call hold
        // is released through mImpl's receivers.
        mImpl.getReceivers().releaseWakeupCall();
        trace("onSessionIdle <<");
    }

    /**
     * 発呼セッションのキャリアへの着信通知。
     * @param result 結果コード
     */
    @Override
    public void onSessionCalling(CallConstants.Result result) {
        trace("onSessionCalling");
        trace("Invalid state");
        // Session callbacks reuse the Supree init error code rather than a session-specific one.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * キャリアから呼出音が鳴っている
     * @param result 結果コード
     */
    @Override
    public void onSessionCallingRingback(CallConstants.Result result) {
        trace("onSessionCallingRingbak");
        trace("Invalid state");
        // Ringback in this state gets the same error as the other session callbacks.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * 自局で呼び出し続けている。
     * @param result 結果コード
     */
    @Override
    public void onSessionRinging(CallConstants.Result result) {
        trace("onSessionRinging");
        trace("Invalid state");
        // An incoming ring while down is not taken up; no ringing state is entered, only the error
        // is sent.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * 着信セッションが完了し、通話中状態になった。
     * @param result 結果コード
     */
    @Override
    public void onSessionConnected(CallConstants.Result result) {
        trace("onSessionConnected");
        trace("Invalid state");
        // A connected session is likewise reported only as FATAL_ERROR_SUPREE_SERVICE_INIT.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * 着信セッションが切断処理中状態になった。
     * @param result 結果コード
     */
    @Override
    public void onSessionDisconnecting(CallConstants.Result result) {
        trace("onSessionDisconnected");
        trace("Invalid state");
        // A disconnecting session is reported as an error too, unlike the idle case above.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * ライセンス認証完了通知
     *
     * @param result 認証結果
     */
    @Override
    public void onCompleteAuthAtInitialization(CallConstants.Result result) {
        trace("onCompleteAuthAtInitialization");
        trace("Invalid state");
        // The deny reason is shown before the error is notified; the same order is kept in all
        // three authentication callbacks.
        mImpl.showDenyReasonIfExists();
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_LICENSE_CHECKER);
    }

    /**
     * 発呼時ライセンス認証完了通知
     * @param result 認証結果
     */
    @Override
    public void onCompleteAuthAtCall(CallConstants.Result result) {
        trace("onCompleteAuthAtCall");
        trace("Invalid state");
        mImpl.showDenyReasonIfExists();
        // The call-time license result is ignored and replaced by FATAL_ERROR_LICENSE_CHECKER.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_LICENSE_CHECKER);
    }

    /**
     * ユーザ認証完了通知
     *
     * @param authedState  ライセンス認証結果
     * @param promoCode プロモーションコード
     * @param result 結果コード
     */
    @Override
    public void onCompleteAuthUser(CallConstants.LicenseState authedState, String promoCode, CallConstants.Result result) {
        trace("onCompleteAuthUser");
        trace("Invalid state");
        mImpl.showDenyReasonIfExists();
        // authedState, promoCode and result are all ignored; only the deny reason and the license
        // error go out.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_LICENSE_CHECKER);
    }

    /**
     * 着信セッション呼び出し期間満了
     *
     */
    @Override
    public void onSessionRingingExpired() {
        trace("onSessionRingingExpired");
        trace("Invalid state");
        // Ringing expiry while down is reported with the Supree init error, not as a call state
        // change.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * 着信セッション応答での録音完了通知
     *
     */
    @Override
    public void onCompleteAnsweringRecording() {

        trace("onCompleteAnsweringRecording");
        trace("Invalid state");
        // Recording completions use FATAL_ERROR_RECORDING_SAVE instead of the Supree init code.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_RECORDING_SAVE);
    }

    /**
     * 発信／着信セッション通話応答での録音完了通知
     */
    @Override
    public void onCompleteOnCallRecording() {
        trace("onCompleteOnCallRecording");
        trace("Invalid state");
        // A completed on-call recording is treated the same way as an answering recording here.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_RECORDING_SAVE);
    }

    /**
     * 再初期化通知
     *
     */
    @Override
    public void onReinitialization() {
        trace("onReinitialization");
        trace("Invalid state");
        // Reinitialization is not carried out in this state; only the error is notified.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * 内部状態：接続先話中時の処理完了通知
     *
     */
    @Override
    public void onCompleteBusyTone() {
        trace("onCompleteBusyTone");
        trace("Invalid state");
        // Busy-tone completion raises the Supree init error code.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }

    /**
     * 音声データ再生完了通知
     * @param streamType 再生種別
     */
    @Override
    public void onCompletePlayAudio(AudioPlaying streamType) {
        trace("onCompleteAudioPlay (" + streamType + ")");
        trace("Invalid state");
        // Audio playback completion reports FATAL_ERROR_RECORDING_SAVE whatever streamType was
        // played.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_RECORDING_SAVE);
    }

    /**
     * 内部状態：音声再生停止要求を受信した時の処理完了通知
     *
     */
    @Override
    public void onStopAudio() {
        trace("onStopAudio");
        trace("Invalid state");
        // A stop-audio completion is reported with the Supree init error.
        mImpl.getNotifier().notifyError(CallConstants.Result.FATAL_ERROR_SUPREE_SERVICE_INIT);
    }
}
