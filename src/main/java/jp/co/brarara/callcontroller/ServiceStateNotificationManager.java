package jp.co.brarara.callcontroller;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

/**
 * CallService状態通知用のNotificationマネージャ
 *   状態変化時に通知メッセージを再設定し、コールバックとしてActivityを呼び出す。
 */
class ServiceStateNotificationManager implements CallService.ServiceStateListener{
    private static final String Tag = "StateNotifyManager";
    private static void trace(String string) {
        if (Configurations.LogTrace ) {
            Configurations.trace(Tag, string);
        }
    }
    /**
     * Last notification built by showNotification; null until one is built and again after
     * cleanup.
     */
    private Notification mNotification;
    /**
     * A value of -1 means unset; the same id is used to post and to cancel, so each post replaces
     * the one already shown.
     */
    private int mNotificationId;
    private String mPendingIntentHostName;
    private int mSmallIconId;
    /**
     * With mSmallIconId, this holds the resources of the last handled state, or -1 before any;
     * setPendingIntentHostName checks this field for -1 to tell that nothing has been shown yet.
     */
    private int mContentTextId;

    ServiceStateNotificationManager() {
        trace("NotificationManager");
        mNotification = null;
        mNotificationId = -1;
        mPendingIntentHostName = null;
        mSmallIconId = -1;
        mContentTextId = -1;
    }

    /**
     * Notification設定
     * @param notificationId
     * @param hostName
     */
    synchronized void initNotification(int notificationId, String hostName) {
        trace("initNotification");
        // Only the id and host name are set here; mNotification stays null until the first handled
        // state change.
        mNotificationId = notificationId;
        mPendingIntentHostName = hostName;
    }

    /**
     *  Notification取得
     * @return mNotification
     */
    synchronized Notification getNotification() {
        trace("getNotification");
        return mNotification;
    }

    /**
     * 通知のキャンセル
     */
    synchronized void cancelNotification(Context context) {
        trace("cancelNotification >>");

        NotificationManager notificationManager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            trace("cancelNotification: cancel Notification id="+mNotificationId);
            // Cancels by the stored id; before initNotification, or after cleanup, that id is -1.
            notificationManager.cancel(mNotificationId);
        }

        trace("cancelNotification <<");
    }

    /**
     * 自身の解放を行う。
     * @param context
     */
    synchronized void cleanup(Context context) {
        trace("cleanup >>");
        // Cancelling must come before the reset, while mNotificationId still holds the posted id;
        // reversed, the cancel would target id -1.
        cancelNotification(context);

        trace("cleanup: Reset all parameters");
        mNotification = null;
        mNotificationId = -1;
        mPendingIntentHostName = null;
        mSmallIconId = -1;
        mContentTextId = -1;
        trace("cleanup <<OK");
    }

    /**
     * pendingIntentを設定する。
     * @param hostName
     */
    synchronized void setPendingIntentHostName(Context context, String hostName) {
        trace("setPendingIntentHostName : " + hostName);
        if (mPendingIntentHostName.equals(hostName)) {
            // 同じ値を設定された場合は何もしない。
            trace("same notification.");
        } else {
            // The notification is rebuilt with the last icon and text once a state has been
            // handled, and the new host name is kept afterwards.
            if (mContentTextId != -1) {
                showNotification(context, mNotificationId, hostName, mSmallIconId, mContentTextId);
            }
            mPendingIntentHostName = hostName;
        }
    }
    /**
     * サービス状態変化通知
     * @param oldState 移行前サービス状態
     * @param newState 移行後サービス状態
     * @param result 状態変更要因
     */
    @Override
    public void onChangeServiceState(CallService context, ServiceState oldState, ServiceState newState, CallConstants.Result result) {
        trace("onChangeServiceState >> " + newState);

        // No intent data can be built without a host name, so the change is dropped and the
        // remembered icon and text keep their previous values.
        if (mPendingIntentHostName == null || mPendingIntentHostName.isEmpty()) {
            Configurations.errorTrace(Tag, "onChangeServiceState: mPendingIntentHostName is empty.");
            trace("onChangeServiceState <<");
            return;
        }
        int smallIconId;
        int contentTextId;

        // Every current ServiceState value has a case. The default branch returns because, without
        // it, smallIconId and contentTextId would not be definitely assigned before use; it is
        // reached only for a value added without a case.
        switch (newState) {
            default:
                trace("onChangeServiceState: Nothing to do");
                trace("onChangeServiceState <<");
                return;
            // 初期状態
            case SERVICE_DOWN:
            // SERVICE_DOWN and STOPPING_TO_CLEANUP show the configuring text, the same as
            // CONFIGURING and STOPPED; every case uses the same small icon, so only the text
            // differs.
            case STOPPING_TO_CLEANUP:
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_configuring;
                break;

            case CONFIGURING:
            case AUTHENTICATING_AT_INITIALIZATION: // 起動時ライセンス認証中
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_configuring;
                break;
            case REGISTRATION_FAILED: // 再登録失敗
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_registration_failed;
                break;
            case STOPPED:
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_configuring;
                break;
            case FORCE_STOPPING:
            // Force stopping and network down share the registration-failed text.
            case NETWORK_DOWN:
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_registration_failed;
                break;
            case READY:
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_ready;
                break;
            case AUTHENTICATING_USER: // ユーザライセンス認証中
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_authenticating_user;
                break;
            case AUTHENTICATING_AT_CALL: // 通話発信時ライセンス認証中
            case CALLING:  //　発呼セッション着信状態
            case CALLING_RINGBACK:// 相手音鳴り中
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_calling;
                break;
            case ANSWERING_ATENDANT:
            case ANSWERING_END:
            case ANSWERING_RECORDING:
                smallIconId = R.drawable.ic_nortification;
            // 応答メッセージ再生
                contentTextId = R.string.notification_status_answering_machine_responding;
                break;
            case DISCONNECTED:  // 着信セッション切断完了
            case DISCONNECTING: // 着信セッション切断中
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_disconnecting;
                break;

            // 着信中
            case RINGING: // 着信中
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_ringing;
                break;
            // 通話中
            case IN3GCALL:
            case ONCALL:
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_talking;
                break;
            case ONHOLD:    // HOLD
            case ONHELD:
            // Hold, held, accepting and requesting all show the talking text, like ONCALL.
            case ACCEPTING:
            case REQUESTING:
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_talking;
                break;
            case ONCALL_RECORDING:
                smallIconId = R.drawable.ic_nortification;
                contentTextId = R.string.notification_status_oncall_recording;
                break;
        }
        // The icon and text are stored even when showNotification skips posting, so a later
        // host-name change rebuilds with them.
        showNotification(context, mNotificationId, mPendingIntentHostName, smallIconId, contentTextId);
        mSmallIconId = smallIconId;
        mContentTextId = contentTextId;

        trace("onChangeServiceState <<");
    }

    private void showNotification(Context context, int notificationId, String hostName, int smallIconId, int contentTextId) {
        trace("showNotification >>");

        // When Configurations disables the foreground service, nothing is built or posted and
        // mNotification keeps its previous value.
        if (!Configurations.enableForegroundService(context)) {
            trace("onCreate: disable ForegroundService -> skip");
            trace("showNotification <<");
            return;
        }

        String contentTitle;
        // The ticker is left null and passed as is to createNotification.
        String ticker = null;
        final String action = "jp.co.brarara.callcontroller.NOTIFICATION";

        String contentText = context.getString(contentTextId);

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Configurations.errorTrace(Tag, "get NotificationManager failed.");
            trace("showNotification <<");
            return;
        }

        // アプリケーション情報取得
        ApplicationInfo appInfo = context.getApplicationContext().getApplicationInfo();

        // Activityタイトル
        contentTitle = appInfo.loadLabel(context.getPackageManager()).toString();

        // PendingIntentにセットするIntentを生成
        Intent intent = ActivityNotifier.createIntent(
                                    context.getApplicationContext(), action);
        Uri uri = Uri.parse("id://"+hostName);
        intent.setData(uri);
        trace(" - uri= " + uri.toString());

        mNotification = ActivityNotifier.createNotification(context.getApplicationContext(),
                intent, smallIconId, contentTitle, ticker, contentText);

        trace("showNotification: show Notification id="+notificationId);
        // Posting under an id that is already shown replaces that notification rather than adding
        // a second one.
        notificationManager.notify(notificationId, mNotification);
        trace("showNotification <<");
    }
}
