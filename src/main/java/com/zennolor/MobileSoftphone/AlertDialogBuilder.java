/*
 * Keeps the positive button's listener and, once the dialog is shown, puts it straight on the
 * button's view, so a tap runs the listener with BUTTON_POSITIVE but no longer closes the dialog
 * by itself.
 */
package com.zennolor.MobileSoftphone;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * An AlertDialog.Builder whose positive button leaves the dialog open: its listener dismisses the
 * dialog itself once the input is right, so wrong settings can be corrected.
 */
public class AlertDialogBuilder extends AlertDialog.Builder {

	private DialogInterface.OnClickListener mPositiveListener;

	public AlertDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public AlertDialog.Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		// Kept here because the dialog's button view exists only after show.
		mPositiveListener = listener;
		return super.setPositiveButton(textId, listener);
	}

	@Override
	public AlertDialog show() {
		final AlertDialog dialog = super.show();
		if (mPositiveListener != null) {
			// Replacing the view's click listener takes the dialog's own click handling, which
			// would dismiss it, out of the path.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPositiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
		}
		return dialog;
	}
}
