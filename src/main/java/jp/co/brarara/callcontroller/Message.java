/*
 * Holds a target Handler and a Bundle made on demand; Looper.loop() dispatches it through target
 * and then calls recycleUnchecked(), after which both are null.
 */
package jp.co.brarara.callcontroller;

import android.os.Bundle;

/**
 * A message of this package's Looper; its data is carried in a Bundle.
 */
public class Message {

    /** Handler that sent the message and dispatches it */
    Handler target;

    private Bundle mData;

    public Message() {
    }

    /**
     * Never null: an empty Bundle is made on first use.
     */
    public Bundle getData() {
        if (mData == null) {
            mData = new Bundle();
        }
        return mData;
    }

    /**
     * Null is allowed here; the next getData() then makes a new empty Bundle.
     */
    public void setData(Bundle data) {
        mData = data;
    }

    /**
     * Clears the message once it has been handled. There is no pool.
     */
    void recycleUnchecked() {
        target = null;
        mData = null;
    }
}
