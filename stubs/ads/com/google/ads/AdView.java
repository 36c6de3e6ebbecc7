// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: see README.
package com.google.ads;

import android.app.Activity;
import android.view.View;

/** The banner view: a solid box of its ad size, coloured once an ad has arrived. */
public class AdView extends View implements Ad {
	private final AdSize size;
	private final String unit_id;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String unit_id) {
		super(activity);
		this.size = size;
		this.unit_id = unit_id;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		request.answer(this, unit_id, listener, new Runnable() {
			public void run() {
				setBackgroundColor(size.color);
			}
		});
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension((int) (size.width * density), (int) (size.height * density));
	}
}
