/*
 * Holds Messages in first-in, first-out order in a LinkedBlockingDeque. next blocks until a
 * message arrives, and after quit it returns null. first, size, clear and remove take a private
 * lock, while next, element, offer and enqueueMessage rely only on the deque's own thread safety.
 */
package jp.co.brarara.callcontroller;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class MessageQueue {

    private BlockingQueue<Message> mQueue;
    private boolean mQuiting = false;
    private final Object lock = new Object();

    public MessageQueue() {
        super();
        this.mQueue = new LinkedBlockingDeque<Message>();
    }

    public Message next() {
        // Quitting is checked only before waiting, so a thread already blocked in take() is not
        // released by quit.
        if (this.mQuiting) {
            return null;
        }

        try {
            return mQueue.take();
        } catch (InterruptedException e) {
            // After an interrupt it falls back to a non-blocking poll, which returns null if the
            // queue is empty.
            e.printStackTrace();
            return mQueue.poll();
        }
    }

    public Message first() {

        synchronized (lock) {
            return this.mQueue.peek();
        }
    }

    public Message element() {
        return this.mQueue.peek();
    }

    public int size() {
        synchronized (lock) {
            return this.mQueue.size();
        }
    }

    public void clear() {
        synchronized (lock) {
            this.mQueue.clear();
        }
    }

    public Message remove() {
        Message m = null;
        synchronized (lock) {
            // The size check makes remove return null on an empty queue instead of throwing
            // NoSuchElementException.
            if (this.mQueue.size() > 0)
                m = this.mQueue.remove();
        }
        return m;
    }

    public void offer(Message msg) {
        this.mQueue.offer(msg);
    }

    public void quit() {
        if (!mQuiting) {
            mQuiting = true;
        }
    }

    public void enqueueMessage(Message message, long when) throws InterruptedException {

        try {
            this.mQueue.put(message);
        } catch (InterruptedException ie) {
            // an interrupted put drops the message
        }

    }
}
