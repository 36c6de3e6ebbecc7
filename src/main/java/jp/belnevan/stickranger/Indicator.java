package jp.belnevan.stickranger;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * The progress indicator shown while a request to the score server runs.
 */
final class Indicator {
	private static ProgressDialog dialog;

	static void show(Activity activity) {
		hide();
		dialog = ProgressDialog.show(activity, null, null, true, false);
	}

	static void hide() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}
}
