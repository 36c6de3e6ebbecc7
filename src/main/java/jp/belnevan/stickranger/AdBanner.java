package jp.belnevan.stickranger;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * A banner or rectangle ad that AdManager places and reloads. An ad expires once it has been on
 * screen for its lifetime; a new one is then needed.
 */
public class AdBanner implements AdListener {
	public boolean req_stop;		// no more loads (set when the app quits)
	private final AdView view;
	private final long lifetime;	// ms an ad stays on screen
	private boolean loading;
	private boolean failed;			// the last load failed
	private boolean received;		// an ad has arrived and is current
	private long show_time;			// when the current ad first went on screen, 0 before
	private long need_time;			// when the need for a first ad arose

	public AdBanner(Activity activity, AdSize size, String unit_key, int lifetime_sec) {
		String unit_id = null;
		try {
			unit_id = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(unit_key);
		} catch (PackageManager.NameNotFoundException e) {
		}
		view = new AdView(activity, size, unit_id);
		view.setAdListener(this);
		lifetime = lifetime_sec * 1000L;
		need_time = System.currentTimeMillis();
	}

	public ViewParent getParent() {
		return view.getParent();
	}

	// wait: only once an ad has arrived; otherwise at once.
	public void show(ViewGroup parent, ViewGroup.LayoutParams params, Animation animation, boolean wait) {
		if (wait && !received) return;
		hide();
		parent.addView(view, params);
		if (animation != null) view.startAnimation(animation);
		if (received && show_time == 0) show_time = System.currentTimeMillis();
	}

	public void hide() {
		if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
	}

	public boolean isExpired() {
		return show_time != 0 && System.currentTimeMillis() >= show_time + lifetime;
	}

	public boolean isDummyAbort() {
		return failed;
	}

	public boolean isLoading() {
		return loading;
	}

	public boolean req_flag() {
		return !req_stop && !loading && (!received || isExpired());
	}

	public long req_time() {
		return received ? show_time + lifetime : need_time;
	}

	public void request() {
		loading = true;
		view.loadAd(new AdRequest());
	}

	@Override
	public void onReceiveAd(Ad ad) {
		loading = false;
		failed = false;
		received = true;
		show_time = 0;
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		loading = false;
		failed = true;
		received = false;
		need_time = System.currentTimeMillis();
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}

	@Override
	public void onDismissScreen(Ad ad) {
	}

	@Override
	public void onLeaveApplication(Ad ad) {
	}
}
