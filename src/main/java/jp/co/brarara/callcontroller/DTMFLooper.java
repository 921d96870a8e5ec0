/*
 * Runs a message loop on the current thread that sends one DTMF digit per message through the
 * controller. A failed send is retried at fixed intervals, and the message's target handler is
 * dispatched after every attempt. The loop ends only when the queue returns null.
 */
package jp.co.brarara.callcontroller;

import android.os.RemoteException;

public class DTMFLooper extends Looper {



    /**
     * Retry limits in milliseconds: retries continue while the elapsed counter is at most 480 and
     * advance it by 80 each time.
     */
    private static int MAX_TIME_REPEAT = 480;
    private static int TIME_JUMP       = 80;

    public static void loop(CallController cc) {
        // The thread must have prepared a Looper first, as DTMFLooperThread.run does, or this
        // throws.
        Looper me = Looper.myLooper();
        if(me == null) {
            throw new IllegalArgumentException("my looper is null , in loop()");
        }
        MessageQueue queue = me.getQueue();

        while (true) {
            Configurations.trace("Looper: ", ";;");
            // A null message means the queue has ended, and it is the only way out of the loop.
            Message msg = queue.next();
            if (msg == null) {
                return;
            }
            // Only the first character of the bundled string is sent.
            String dtmf = (String) msg.getData().get("handlerMsgBundle");
            CallConstants.Result result = CallConstants.Result.PROGRAM_ERROR;
            try {
                // The controller's reply is turned into a Result through Result.valueOf, and any
                // exception from the send is caught below, so one bad message does not stop the
                // loop.
                result = CallConstants.Result.valueOf(cc.getController().sendDtmf(dtmf.charAt(0)));
                Configurations.trace("SEND DTMF RESULT: ", result.toString());
                // The handler's callback runs after each send attempt, not only after one that
                // succeeds.
                msg.target.dispatchMessage(msg);

                if(result != CallConstants.Result.SUCCESSFUL) {
                    waitBit(TIME_JUMP);
                    int time = 0;
                    // Example: the counter takes 0, 80, …, 480, which gives up to 7 retries after
                    // the first attempt, about 560 ms of extra waiting.
                    while (result != CallConstants.Result.SUCCESSFUL && time <= MAX_TIME_REPEAT) {
                        result = CallConstants.Result.valueOf(cc.getController().sendDtmf(dtmf.charAt(0)));
                        Configurations.trace("RESEND DTMF RESULT: ", result.toString());
                        msg.target.dispatchMessage(msg);
                        if (result == CallConstants.Result.SUCCESSFUL) {
                            break;
                        }
                        waitBit(TIME_JUMP);
                        time = time + TIME_JUMP;
                    }
                } else {
                    // After a successful first send, a 220 ms pause spaces it from the next digit.
                    waitBit(TIME_JUMP + 140);
                }

                if (result == CallConstants.Result.SUCCESSFUL) {
                    msg.recycleUnchecked();
                } else {
                    msg.recycleUnchecked();
                    Configurations.trace("SEND DTMF RESULT: ", "FAILED MAX TIME " + MAX_TIME_REPEAT);
                }
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void waitBit(long ms) {
        try {
            Thread thread = Thread.currentThread();
            thread.sleep(ms);
        } catch (InterruptedException e) { }
    }
}
