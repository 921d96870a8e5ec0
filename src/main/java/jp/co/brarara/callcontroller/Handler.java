/*
 * Binds to the current thread's Looper when constructed and queues messages on it, stamped with
 * the current uptime, after marking itself as each message's target; dispatchMessage forwards a
 * message to the callback, and clearQueue and quit act on the same Looper.
 */
package jp.co.brarara.callcontroller;

import android.os.SystemClock;

/**
 * Puts messages to the Looper of the thread that created it and passes them to its Callback.
 */
public class Handler {

    public interface Callback {
        boolean handleMessage(Message msg);
    }

    private final Looper mLooper;
    private final Callback mCallback;

    public Handler(Callback callback) {
        mLooper = Looper.myLooper();
        if (mLooper == null) {
            throw new RuntimeException("Looper.prepare() has not been called on this thread");
        }
        mCallback = callback;
    }

    public void sendMessage(Message msg) throws InterruptedException {
        msg.target = this;
        mLooper.getQueue().enqueueMessage(msg, SystemClock.uptimeMillis());
    }

    public void clearQueue() {
        mLooper.getQueue().clear();
    }

    public void quit() {
        mLooper.quit();
    }

    public void dispatchMessage(Message msg) {
        // With a null callback, messages are dropped, and the boolean that handleMessage returns
        // is always ignored.
        if (mCallback != null) {
            mCallback.handleMessage(msg);
        }
    }
}
