// Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: see README.
package com.google.ads;

import android.os.Handler;
import android.os.Looper;

/** One ad load. There is no ad service: a unit id answers with a placeholder, an empty one fails. */
public class AdRequest {
	public enum ErrorCode { INVALID_REQUEST }

	/** Answers the load on the main thread; received runs before the listener is told. */
	void answer(final Ad ad, final String unit_id, final AdListener listener, final Runnable received) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				boolean ok = unit_id != null && unit_id.length() > 0;
				if (ok) received.run();
				if (listener == null) return;
				if (ok) listener.onReceiveAd(ad);
				else listener.onFailedToReceiveAd(ad, ErrorCode.INVALID_REQUEST);
			}
		});
	}
}
