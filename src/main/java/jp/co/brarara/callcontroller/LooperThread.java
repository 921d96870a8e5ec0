/*
 * Runs a thread that prepares a looper, either with perpareMainLooper or prepare depending on the
 * main flag, then creates a Handler whose callback passes each message's data to the optional
 * HandlerCallback. It then runs any Runnable given to the constructor and finally enters
 * Looper.loop(). send, clearQueue and quit delegate to that handler. Until run() has assigned the
 * handler they do nothing, so a message sent before the thread has started is silently dropped.
 * The handler field is volatile so callers on other threads see it once it is set.
 */
package jp.co.brarara.callcontroller;

public class LooperThread extends Thread {

    protected volatile Handler handler;
    protected HandlerCallback handlerCallback;
    protected Runnable run;
    /**
     * When true, run() prepares the looper with perpareMainLooper instead of prepare.
     */
    protected boolean main;

    public LooperThread() {
    }

    public LooperThread(HandlerCallback handlerCallback) {
        this.handlerCallback = handlerCallback;
    }

    public void send(Message msg) throws Exception {
        if (this.handler != null)
            this.handler.sendMessage(msg);
    }

    public void clearQueue() {
        if (this.handler != null) {
            this.handler.clearQueue();
        }

    }

    public void quit() {
        if (this.handler != null) {
            this.handler.quit();
        }

    }

    public LooperThread(Runnable run, String threadName, boolean isMain) {
        super(run, threadName);
        this.run = run;
        this.main = isMain;
    }

    public LooperThread(String name) {
        super(name);
    }

    public LooperThread(ThreadGroup group, String name) {
        super(group, name);
    }

    public LooperThread(boolean isMain) {
        super();
        this.main = isMain;
    }

    public LooperThread(Runnable run, boolean isMain) {
        super(run);
        this.main = isMain;
        this.run = run;
    }

    protected LooperThread(Runnable run, String threadName) {
        super(run, threadName);
        this.run = run;
    }

    protected LooperThread(Runnable run) {
        super(run);
        this.run = run;
    }

    public LooperThread(ThreadGroup group, Runnable run, String threadName, long stackSize) {
        super(group, run, threadName, stackSize);
        this.run = run;
    }

    public LooperThread(ThreadGroup group, Runnable run, String threadName) {
        super(group, run, threadName);
    }

    public LooperThread(ThreadGroup group, Runnable run) {
        super(group, run);
    }

    @Override
    public void run() {
        try {
            if (this.main) {
                Looper.perpareMainLooper();
            } else {
                Looper.prepare();
            }
            // The handler is created before super.run(), so the Runnable can already send messages
            // through it. The callback returns true for every message, even when no
            // HandlerCallback is set.
            this.handler = new Handler(new Handler.Callback() {
                public boolean handleMessage(Message msg) {
                    if (handlerCallback != null) {
                        handlerCallback.handleMessage(msg.getData());
                    }
                    return true;
                }
            });
            // Thread.run() calls the constructor's Runnable, if any. Looper.loop() is entered only
            // after it returns.
            super.run();
            Looper.loop();
        } catch (LooperHasExistException e) {
            e.printStackTrace();
        }
    }
}
