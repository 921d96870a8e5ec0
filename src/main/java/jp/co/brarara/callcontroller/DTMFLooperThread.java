/*
 * Thread that prepares a Looper, attaches a Handler forwarding each message's Bundle to the given
 * HandlerCallback, and then runs DTMFLooper.loop with its CallController. The loop dispatches to
 * this handler after every DTMF send attempt.
 */
package jp.co.brarara.callcontroller;

public class DTMFLooperThread extends LooperThread {
    CallController mCallController = null;

    public DTMFLooperThread(CallController callcontroller, HandlerCallback handlerCallback) {

        super(handlerCallback);
        mCallController = callcontroller;
    }

    @Override
    public void run() {
        try {
            // The main flag inherited from LooperThread picks between preparing the main looper
            // and a plain thread looper.
            if (main) {
                Looper.perpareMainLooper();
            } else {
                Looper.prepare();
            }
            // Always returns true, marking every message as handled, whether or not a callback is
            // set.
            handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (handlerCallback != null) {
                        handlerCallback.handleMessage(msg.getData());
                    }
                    return true;
                }
            });

            // Blocks this thread until the queue yields a null message.
            DTMFLooper.loop(mCallController);
        } catch (LooperHasExistException e) {
            e.printStackTrace();
        }
    }
}
