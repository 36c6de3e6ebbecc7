// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: see README.
package com.google.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/** A full-screen ad: a loaded one shows once, as a solid placeholder with the word AD and a close button. */
public class InterstitialAd implements Ad {
	private final Activity activity;
	private final String unit_id;
	private AdListener listener;
	private boolean ready;

	public InterstitialAd(Activity activity, String unit_id) {
		this.activity = activity;
		this.unit_id = unit_id;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(this, unit_id, listener, new Runnable() {
			public void run() {
				ready = true;
			}
		});
	}

	public boolean isReady() {
		return ready;
	}

	public void show() {
		if (!ready) return;
		ready = false;
		// Unlike the real SDK, which shows the fetched ad in its own full-screen activity, this
		// stub only opens a local dialog with fixed colour, the word AD and a close button.
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		FrameLayout layout = new FrameLayout(activity);
		layout.setBackgroundColor(0xFF1A237E);
		TextView text = new TextView(activity);
		text.setText("AD");
		text.setTextColor(Color.WHITE);
		text.setTextSize(48);
		layout.addView(text, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		Button close = new Button(activity);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
		dialog.setContentView(layout);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (listener != null) listener.onDismissScreen(InterstitialAd.this);
			}
		});
		dialog.show();
		if (listener != null) listener.onPresentScreen(this);
	}
}
