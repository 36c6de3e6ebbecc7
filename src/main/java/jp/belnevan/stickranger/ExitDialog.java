/*
 * Callbacks for a connection's error or its finished file, each tagged with a request.
 */
package jp.belnevan.stickranger;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.util.Locale;

/**
 * Builds a quit-confirmation dialog in code: a prompt and Quit and Cancel buttons in one row, with
 * ad_rect, if set, shown above it. Quit sets req_stop on the ad and finishes the host activity.
 * Cancel clears MainActivity's gl_pause and closes the dialog. Back and search presses are
 * consumed, and the ad is hidden when the fragment detaches. ad_rect must be assigned before
 * onCreateDialog runs, since that is where it is read.
 */
final public class ExitDialog extends DialogFragment {
	public AdBanner ad_rect;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		// Only an exact ja_JP default locale selects Japanese; plain "ja" or any other locale gets
		// English.
		final boolean ja = Locale.JAPAN.equals(Locale.getDefault());
		LinearLayout layoutH = new LinearLayout(activity);
		layoutH.setOrientation(LinearLayout.HORIZONTAL);
		TextView text = new TextView(activity);
		text.setText(ja ? "終了しますか？" : "Quit?");
		text.setTextColor(Color.LTGRAY);
		text.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams param_text =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		param_text.weight = 1.0f;
		layoutH.addView(text, param_text);
		Button buttonP = new Button(activity);
		buttonP.setText(ja ? "終了" : "Quit");
		buttonP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ad_rect != null) {
					// The flag is set before finish() so it is already in place while the activity
					// tears down.
					ad_rect.req_stop = true;
				}
				getActivity().finish();
				dismiss();
			}
		});
		LinearLayout.LayoutParams param_button =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Both buttons share this one params object, so they always get the same weight.
		param_button.weight = 1.02f;
		layoutH.addView(buttonP, param_button);
		Button buttonN = new Button(activity);
		buttonN.setText(ja ? "キャンセル" : "Cancel");
		buttonN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity)getActivity()).gl_pause = false;
				dismiss();
			}
		});
		layoutH.addView(buttonN, param_button);
		LinearLayout layoutV = new LinearLayout(activity);
		layoutV.setOrientation(LinearLayout.VERTICAL);
		if (ad_rect != null) {
			// The ad is added to layoutV before the button row, so it sits above it.
			ad_rect.show(layoutV,
					new LinearLayout.LayoutParams(
							ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
					null, false);
		}
		layoutV.addView(layoutH,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		Dialog dialog = new Dialog(getActivity());
		// requestFeature must come before setContentView, or Android throws an
		// AndroidRuntimeException.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		dialog.setContentView(layoutV);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_SEARCH:
					// Returning true consumes these keys, so they neither cancel the dialog nor
					// reach the activity.
					return true;
				}
				return false;
			}
		});
		return dialog;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Hidden on detach, not in onDestroy, so the ad shown in onCreateDialog is released as the
		// fragment leaves its activity.
		if (ad_rect != null) {
			ad_rect.hide();
		}
	}
}
