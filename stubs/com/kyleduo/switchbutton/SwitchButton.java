// Stand-in for com.kyleduo.switchbutton.SwitchButton (served only as an AAR that needs its own
// generated R): a plain CompoundButton, which toggles its checked state when clicked; it is drawn
// with the platform's check box, so its state is seen.
package com.kyleduo.switchbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class SwitchButton extends CompoundButton {
    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        // Drawn with the platform check box style, not the library's own thumb and track.
        this(context, attrs, android.R.attr.checkboxStyle);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }
}
