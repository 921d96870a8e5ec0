/*
 * Handles events while an incoming call is ringing. On entry it calls lockWakeupCall for the
 * call's media type, plays tone RT on the speaker and, in answering mode, starts timer 101 for the
 * configured ringing term. On leave it removes that timer and stops the tone. Network events are
 * passed to the EarlyStateHandler superclass, which also runs its own entry step on every path.
 * answer() stores the recording path on mImpl and moves the service to ANSWERING_ATENDANT; enter,
 * leave and answer all share timer id 101 through mImpl's timer.
 */
package jp.co.brarara.callcontroller;

/**
 * 電話着信中(呼び出し中状態)
 */
class RingingStateHandler extends EarlyStateHandler {
    private static final String Tag = "RingingStateH";
    private static void trace(String string) {
        Configurations.trace(Tag, string);
    }
    RingingStateHandler(CallControllerImpl impl) {
        super(impl);
    }

    /**
     * ネットワーク接続状態が通知された
     * @param oldNetwork   移行前のネットワーク種別
     * @param newNetwork   移行後の接続しているネットワーク種別
     * @return rtn    親クラスの処理結果
     */
    @Override
    public CallConstants.Network onNetworkConnected(CallConstants.Network oldNetwork,
                                                    CallConstants.Network newNetwork) {
        trace("onNetworkConnected >> current = " + oldNetwork
            + ", connected = " + newNetwork);

        // The parent's chosen network is returned unchanged; this override only adds the entry and
        // exit trace lines around it.
        CallConstants.Network rtn = super.onNetworkConnected(oldNetwork, newNetwork);

        trace("onNetworkConnected <<");
        return rtn;
    }

    /**
     * ネットワークが切断された
     */
    @Override
    public void onNetworkDisconnected() {
        trace("onNetworkDisconnected >>");
        super.onNetworkDisconnected();
        trace("onNetworkDisconnected <<");
    }

    /**
     *  状態移行時の処理
     * 着信音を再生し、留守番モードであれば着信音再生終了のインターバルタイマを設定
     *
     * @return rtn  親クラスの処理結果
     */
    @Override
    public CallConstants.Result enter(ServiceState before) {
        trace("enter");
        CallConstants.Result rtn;
        // Each early return below still calls super.enter(before), so the parent's entry step runs
        // on failure paths too.
        CallConstants.Result result = mImpl.lockWakeupCall(getMediaType());
        // If the wakeup-call lock fails, the error is reported and the session disconnected before
        // any ringtone is started.
        if (result != CallConstants.Result.SUCCESSFUL) {
            trace("lockWakeup error " + result);
            mImpl.getNotifier().notifyError(result);
            mImpl.getSupree().disconnect();
            rtn = super.enter(before);
            return rtn;
        }

        Configurations config = mImpl.getConfig();
        result = mImpl.getTone().play(TonePlayer.Tone.RT,
                CallConstants.AudioOutputDevice.OUT_SPEAKER, config);
        if (result != CallConstants.Result.SUCCESSFUL) {
            Configurations.errorTrace(Tag, "play error "+result);
            mImpl.getNotifier().notifyError(result);
            // The call is disconnected only outside answering mode; in answering mode the session
            // is left up even though no ringtone plays.
            if (! config.getBoolean("AnsweringMode")) {
                mImpl.getSupree().disconnect();
            }
            rtn = super.enter(before);
            return rtn;
        }

        // RingingTerm picks the case. At 0, no timer starts and the recording term is checked now,
        // so RingingTerm 0 with AnsweringRecordTerm 0 disconnects at once. A positive value, say
        // 30, starts timer 101 with 30. A negative value does nothing.
        if (config.getBoolean("AnsweringMode")) {
            int RingingTerm = config.getInt("RingingTerm");
            if (RingingTerm == 0) {
                int term = config.getInt("AnsweringRecordTerm");
                if (term <= 0) {
                    Configurations.errorTrace(Tag, "Invalid recording term");
                    mImpl.getSupree().disconnect();
                }
            } else if (RingingTerm > 0) {
                result = mImpl.getTimer().start(101, RingingTerm);
                if (result != CallConstants.Result.SUCCESSFUL) {
                    Configurations.errorTrace(Tag, "ringing failed."+result);
                    // The timer's own result is replaced by SYSTEM_ERROR, and the state still
                    // completes its entry with the ringtone playing.
                    mImpl.getNotifier().notifyError(CallConstants.Result.SYSTEM_ERROR);
                }
            }
        }
        rtn = super.enter(before);
        return rtn;
    }

    /**
     *  状態移転時の処理
     */
    @Override
    public CallConstants.Result leave(ServiceState after) {
        trace("leave");
        // The pending 101 message is removed so it cannot arrive after this state is left; the
        // tone is stopped whichever state follows.
        if (mImpl.getTimer().hasMessages(101)) {
            mImpl.getTimer().removeMessages(101);
        }
        mImpl.getTone().stop();
        return super.leave(after);
    }
    /**
     * 着信音のミュートを設定
     * @param mute       ミュートフラグ  停止:true 再生:false
     * @return rtn       停止時はSUCCESSFUL、再生時は再生結果
     */
    @Override
    public CallConstants.Result muteRingtone(boolean mute) {
        trace("muteRingtone");
        CallConstants.Result rtn;
        if (mute) {
            mImpl.getTone().stop(TonePlayer.Tone.RT);
            rtn = CallConstants.Result.SUCCESSFUL;
        } else {
            // Unmuting plays RT on the speaker the audio component reports as current, not the
            // fixed OUT_SPEAKER used in enter(), and returns the play result.
            rtn =  mImpl.getTone().play(TonePlayer.Tone.RT,
                    mImpl.getAudio().getCurrentSpeaker(), mImpl.getConfig());
        }
        return rtn;
    }

    /**
     * 呼を接続する。
     *
     * @param toDestination 接続先電話番号
     * @param mediaType  メディアの種別
     * @return CallConstants.Result 結果コード
     */
    @Override
    public CallConstants.Result connect(String toDestination,
                                        CallConstants.MediaType mediaType) {
        trace("connect");
        // The request goes straight to the Supree component, with no state change here, and its
        // result is returned as is.
        return mImpl.getSupree().connect(toDestination, mediaType);
    }

    /**
     * 着信セッションのリング期間が経過した。
     */
    @Override
    public void onSessionRingingExpired() {
        trace("onSessionRingingExpired");
        trace("change state only");
        // Only the call state INCOMING_EXPIRED is notified; the service state, timer and ringtone
        // are left as they are.
        mImpl.getNotifier().notifyChangeCallState(
                CallConstants.CallState.INCOMING_EXPIRED,
                CallConstants.Result.SUCCESSFUL);
    }

    /**
     * 着信セッションに自動応答する。
     * @param fileName 録音ファイルパス
     *
     */
    @Override
    public CallConstants.Result answer(String fileName) {
        trace("answer >> path=" + fileName);

        // タイマーが動いていれば停止する。
        if (mImpl.getTimer().hasMessages(101)) {
            mImpl.getTimer().cancel(101);
        }

        int term = mImpl.getConfig().getInt("AnsweringRecordTerm");
        // A term of zero or less disconnects and reports SFAE_FILE_WRITE_ERROR through the
        // notifier, yet SUCCESSFUL is still returned to the caller.
        if (term <= 0) {
            trace("Recording term is 0!!!");
            mImpl.getSupree().disconnect();
            mImpl.getNotifier().notifyError(CallConstants.Result.SFAE_FILE_WRITE_ERROR);
            trace("answer << recordingTerm <= 0");
            return CallConstants.Result.SUCCESSFUL;
        }

        // The path is kept on mImpl, not in this handler, so it stays available after the state
        // change below.
        mImpl.setAudioRecordingFilePath(fileName);

        // 状態を応答メッセージ送信状態に移行する。
        mImpl.getService().setServiceState(ServiceState.ANSWERING_ATENDANT,
                CallConstants.Result.SUCCESSFUL);

        trace("answer << recordingTerm > 0");
        return CallConstants.Result.SUCCESSFUL;
    }

}
