package jp.co.brarara.callcontroller;

/**
 * サービスの状態定義
 */
enum ServiceState {
    SERVICE_DOWN,                    //サービス無効状態
    NETWORK_DOWN,                    //ネットワーク無効状態
    AUTHENTICATING_AT_INITIALIZATION, //起動時ライセンス認証中状態
    CONFIGURING,                     //SIP接続設定中状態
    REGISTRATION_FAILED,             //SIP接続設定失敗状態
    READY,                           //SIP接続設定完了状態
    FORCE_STOPPING,                 //強制停止中状態
    STOPPING_TO_CLEANUP,            //サービス終了処理中状態
    STOPPED,                         //サービス停止状態
    AUTHENTICATING_AT_CALL,           //発呼時ライセンス認証中状態
    CALLING,                         //発呼セッション着信状態
    CALLING_RINGBACK,                //発呼セッション呼び出し中状態
    RINGING,                         //着信セッション着信状態
    ANSWERING_ATENDANT,               //着信セッション応答音声送信状態
    ANSWERING_RECORDING,              //着信セッション応答録音状態
    ANSWERING_END,                    //着信セッション応答完了状態
    ONCALL,                          //接続中
    ONHOLD,                          //通話中保留中
    ONHELD,                          //通話中保留を受けた状態
    IN3GCALL,                        //接続中（3G通話）
    ONCALL_RECORDING,                //通話録音中
    DISCONNECTING,                   //切断処理中
    DISCONNECTED,                    //切断処理完了

    /**
     * ACCEPTING and REQUESTING are transient states between stable ones.
     */
    ACCEPTING,                       //受入中の一時的な状態
    REQUESTING,                      //要求中の一時的な状態

    AUTHENTICATING_USER,              //ユーザライセンス認証中
    ;

    /**
     * The value is the ordinal, and StateHandlerFactory keys its handlers by it. Inserting or
     * reordering constants shifts every later value.
     */
    final int toValue() {
        return ordinal();
    }
}
