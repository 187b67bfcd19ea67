/*
 * Keeps at most one indeterminate, non-cancelable progress dialog in a static field. show
 * dismisses any earlier dialog first, and both methods lock the class so they can't interleave.
 */
package com.lanbelia.subway;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The progress dialog shown while a request runs. dismiss may come from any thread, and more than
 * once.
 */
public class WaitingDialog {

	private static ProgressDialog sDialog;

	public static synchronized void show(Context context, int messageId) {
		dismiss();
		sDialog = ProgressDialog.show(context, null, context.getString(messageId), true, false);
	}

	public static synchronized void dismiss() {
		if (sDialog != null) {
			sDialog.dismiss();
			sDialog = null;
		}
	}
}
