/*
 * An EditText that also declares Serializable; its three constructors pass straight to EditText,
 * so it can be created in code or inflated from XML.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.Serializable;

public class SerializableEditText extends EditText implements Serializable {
	
	public SerializableEditText(Context context) {
		super(context);
	}

	public SerializableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SerializableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
