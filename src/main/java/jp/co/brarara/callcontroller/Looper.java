/*
 * Gives each thread at most one Looper, kept in a ThreadLocal, whose loop() drains that thread's
 * MessageQueue and hands each message to its target Handler. A thread must call prepare(), or
 * perpareMainLooper() once for the whole process, before loop(). quit() ends the loop from another
 * thread by quitting the queue and interrupting the looping thread.
 */
package jp.co.brarara.callcontroller;

/**
 * Runs the MessageQueue of one thread. A thread gets its Looper from prepare() or perpareMainLooper().
 */
public class Looper {

    private static final ThreadLocal<Looper> sThreadLocal = new ThreadLocal<Looper>();
    private static Looper sMainLooper;

    private final MessageQueue mQueue;
    private final Thread mThread;

    /**
     * Records the creating thread, which quit() later interrupts; prepare() makes it the thread
     * whose ThreadLocal holds this Looper.
     */
    protected Looper() {
        mQueue = new MessageQueue();
        mThread = Thread.currentThread();
    }

    public static void prepare() throws LooperHasExistException {
        if (sThreadLocal.get() != null) {
            throw new LooperHasExistException();
        }
        sThreadLocal.set(new Looper());
    }

    /**
     * As prepare(), and the Looper becomes the main one; there can be only one.
     */
    public static void perpareMainLooper() throws LooperHasExistException {
        // The class lock makes the check and the assignment of sMainLooper one step across
        // threads; prepare() still throws if this thread already has a Looper.
        synchronized (Looper.class) {
            if (sMainLooper != null) {
                throw new LooperHasExistException();
            }
            prepare();
            sMainLooper = myLooper();
        }
    }

    public static Looper myLooper() {
        return sThreadLocal.get();
    }

    public MessageQueue getQueue() {
        return mQueue;
    }

    /**
     * Dispatches the messages of this thread's queue until it returns null.
     */
    public static void loop() {
        Looper me = myLooper();
        if (me == null) {
            throw new IllegalArgumentException("my looper is null , in loop()");
        }
        MessageQueue queue = me.getQueue();

        while (true) {
            Message msg = queue.next();
            if (msg == null) {
                return;
            }
            msg.target.dispatchMessage(msg);
            // Clears target and data after dispatch, so a handler must not keep the message and
            // read it later.
            msg.recycleUnchecked();
        }
    }

    /**
     * The interrupt wakes a next() that waits on an empty queue, so that it returns null.
     */
    void quit() {
        mQueue.quit();
        mThread.interrupt();
    }
}
