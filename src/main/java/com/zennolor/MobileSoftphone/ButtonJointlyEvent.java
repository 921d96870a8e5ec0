package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * ImageButton that observes the dial pad.
 */
public class ButtonJointlyEvent  extends ImageButton implements Dtmfpad.Observer {

    /**
     * このコンポーネントのコンストラクタ
     * @param context
     * @param attrs
     */
    public ButtonJointlyEvent(Context context, AttributeSet attrs) {
        // The context and attribute constructor lets this button be inflated from XML layouts.
        super(context, attrs);
    }

    /**
     * Dial pad notifications are ignored, so this behaves as a plain ImageButton.
     */
    @Override
    public void onFriendClick() {
        // Nothing to do.
    }
}
