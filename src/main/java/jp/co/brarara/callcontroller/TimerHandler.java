/*
 * Runs the controller's timers and delivers each expiry as a message whose what is the timer id,
 * passed on to CallService.handleMessage. The reinitialization timer is a wakeup alarm in
 * AlarmManager, whose broadcast comes back to mAlarmReceiver and is turned into a message. Every
 * other id is a delayed message on this handler. initialize must run before an alarm can be
 * received, because it registers the receiver; cleanup unregisters it and cancels all timers. The
 * service is held weakly, so once it is gone, expiries are dropped.
 */
package jp.co.brarara.callcontroller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.UUID;

import jp.co.brarara.callcontroller.CallConstants.Result;

/**
 * タイマを処理するハンドラ
 */

class TimerHandler extends Handler
{
    private static final String Tag = "TimerHandler";
    private static void trace(String str){
        if(Configurations.LogTrace) {
            Configurations.trace(Tag, str);
        }
    }

    // タイマイベント
    static final int OnReinitializationId  = 100;  // 再初期化
    static final int OnSessionRingingExpiredId = 101;  // 着信許可タイマ
    static final int OnCompleteAnswerRecordingId = 102; // 応答メッセージ再生完了
    static final int OnCompleteOnCallRecordingId = 103; // 通話中メッセージ再生時間
    static final int OnCompleteBusyToneId = 104;        // 通話中トーン再生時間
    static final int OnClientKeepAliveId = 105;         // 各クライアントKeepAliveタイマ

    private static final String AlarmTag = "CallControllerAlarm";
    private static final String IdTag = "id";
    private static final String TokenTag = "token";

    private final WeakReference<CallService> mService;
    /**
     * mActive is true only from startAlarmTimer until cancelAlarmTimer, initialize or cleanup. It
     * is one flag for one alarm, not one per id.
     */
    private boolean mActive;
    /**
     * Guards against registering the receiver twice and against unregistering it when it is not
     * registered, which Android rejects with an exception.
     */
    private boolean mRegistered;
    /**
     * A random token per instance goes into the alarm intent, so the receiver ignores alarm
     * broadcasts that carry another token or none.
     */
    private final String mToken = UUID.randomUUID().toString();

    TimerHandler(CallService service) {
        trace("InnerHandler");
        mService = new WeakReference<>(service);
        mActive = false;
    }

    private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            trace("onReceive");
            if (!mToken.equals(intent.getStringExtra(TokenTag))) {
                return;
            }
            // A missing id becomes -1, which handleMessage passes to the base Handler instead of
            // the service.
            int id = intent.getIntExtra(IdTag,-1);

            // The broadcast becomes an immediate message, so the expiry is handled on this
            // handler's looper like the delayed timers. The alarm is then cancelled, which clears
            // mActive.
            sendEmptyMessage(id);

            cancelAlarmTimer(id);
        }
    };

    @Override
    public void handleMessage(Message msg) {
        trace("handleMessage");

        CallService service = mService.get();
        if (service == null) {
            trace("service is null");
            return;
        }

        switch(msg.what) {
            case OnReinitializationId:
            case OnSessionRingingExpiredId:
            case OnCompleteAnswerRecordingId:
            case OnCompleteOnCallRecordingId:
            case OnCompleteBusyToneId:
            case OnClientKeepAliveId:
                service.handleMessage(msg);
                break;
            default :
                super.handleMessage(msg);
                break;
        }

    }

    synchronized Result initialize() {

        trace("initialize >>");

        // ブロードキャストレシーバと紐付け
        IntentFilter filter = new IntentFilter(AlarmTag);
        CallService service = mService.get();
        if (service != null && !mRegistered) {
            service.getApplicationContext().registerReceiver(mAlarmReceiver, filter);
            mRegistered = true;
        }

        mActive = false;

        trace("initialize <<");

        return Result.SUCCESSFUL;
    }

    synchronized void cleanup() {
        trace("cleanup >>");

        CallService service = mService.get();
        if (service != null) {
            if(mRegistered) {
                service.getApplicationContext().unregisterReceiver(mAlarmReceiver);
                mRegistered = false;
            }
        }
        mActive = false;

        cancel(OnCompleteAnswerRecordingId);
        cancel(OnCompleteBusyToneId);
        cancel(OnClientKeepAliveId);
        cancel(OnSessionRingingExpiredId);
        cancel(OnCompleteOnCallRecordingId);
        cancel(OnReinitializationId);


        trace("cleanup <<");
    }

    /** タイマ停止 */
    synchronized void cancel(final int timerId) {
        trace("cancel >> id="+ timerId);
        // Only the reinitialization timer has an alarm to cancel. For every id, including that
        // one, any message already queued by start or by the receiver is removed.
        if (timerId == OnReinitializationId) {
            cancelAlarmTimer(timerId);
        }

        if (hasMessages(timerId)) {
            removeMessages(timerId);
        }

        trace("cancel <<");
    }

    /** タイマ開始 */
    synchronized Result start(final int id, final int duration) {
        trace("start (" + id + ", " +duration + ")");

        Result result;
        switch (id) {
            // Handler delays count uptime, which stops in deep sleep. An ELAPSED_REALTIME_WAKEUP
            // alarm counts real elapsed time and wakes the device.
            case OnReinitializationId:
                result = startAlarmTimer(id, duration);
                break;

            default:
                // duration is in milliseconds, so start(OnCompleteBusyToneId, 3000) queues message
                // 104 about 3000 ms later. A false return means the message could not be queued,
                // for example while the looper is quitting, and is reported as SYSTEM_ERROR.
                if (sendEmptyMessageDelayed(id, duration) == false) {
                    Configurations.errorTrace(Tag, "sendEmptyMessageDelayed error.");
                    result = Result.SYSTEM_ERROR;
                } else {
                    result = Result.SUCCESSFUL;
                }
                break;
        }

        return result;
    }

    private Result startAlarmTimer(int id, int duration) {
        trace("startAlarmTimer");

        CallService service = mService.get();
        if (service == null) {
            trace("service is null");
            return Result.INVALID_STATE;
        }

        // 再初期化タイマはAlarmにて監視する
        Context c = service.getApplicationContext();
        Intent intent = new Intent(AlarmTag);
        intent.putExtra(IdTag, id);
        intent.putExtra(TokenTag, mToken);
        // With request code 0 and a fixed action, every start reuses one PendingIntent, so setting
        // it again replaces an alarm still pending rather than adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
            SystemClock.elapsedRealtime() + duration, pendingIntent);

        mActive = true;

        return Result.SUCCESSFUL;
    }

    private void cancelAlarmTimer(int id) {
        trace("cancelAlarmTimer");

        if (mActive) {
            CallService service = mService.get();
            if (service == null) {
                trace("service is null");
                return;
            }

            Context c = service.getApplicationContext();
            // The token is not needed here: PendingIntent matching ignores extras, so an intent
            // with the same action and request code finds the one set in startAlarmTimer.
            Intent intent = new Intent(AlarmTag);
            intent.putExtra(IdTag, id);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
            am.cancel(pendingIntent);
            mActive = false;
        }
    }

}
