/*
 * Positions, shows and hides two ad views, a banner and a rect, inside a parent layout, and starts
 * ad requests one at a time. Each view has its own layout params and fade-in animation, built once
 * and reused. update_banner rewrites the params' gravity from a packed position code on every
 * call. update_request starts at most one pending request per call, and none while any ad is still
 * loading.
 */
package jp.belnevan.stickranger;

import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

final public class AdManager {
	/**
	 * Gravity here is overwritten by update_banner whenever the banner is non-null, so the
	 * constructor's centering only lasts until the first update.
	 */
	public FrameLayout.LayoutParams banner_params;
	public FrameLayout.LayoutParams rect_params;
	private AlphaAnimation banner_animation;
	private AlphaAnimation rect_animation;
	
	public AdManager() {
		banner_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		banner_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		banner_params.setMargins(0, 0, 0, 0);
		
		// Fades from transparent to opaque over 500 ms; setFillAfter keeps the view opaque after
		// the animation ends.
		banner_animation = new AlphaAnimation(0.0f, 1.0f);
		banner_animation.setDuration(500);
		banner_animation.setFillAfter(true);
		
		rect_params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		rect_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		rect_params.setMargins(0, 0, 0, 0);
		
		rect_animation = new AlphaAnimation(0.0f, 1.0f);
		rect_animation.setDuration(500);
		rect_animation.setFillAfter(true);
	}
	
	// pos: high nibble selects horizontal placement (0 center, 16 left, else right),
	// low nibble selects vertical placement (0 center, 1 top, else bottom)
	public void update_banner(ViewGroup parent,
			AdBanner ad_banner, boolean banner_show, int banner_pos,
			AdBanner ad_rect, boolean rect_show, int rect_pos) {
		if (ad_banner != null) {
			// Example: banner_pos 0x12 masks to 0x10 (16), which gives LEFT, and to 2, which gives
			// BOTTOM. 0x21 gives RIGHT|TOP.
			banner_params.gravity = ((banner_pos & 0xf0) == 0 ? Gravity.CENTER_HORIZONTAL :
				(banner_pos & 0xf0) == 16 ? Gravity.LEFT :
				Gravity.RIGHT) |
				((banner_pos & 0xf) == 0 ? Gravity.CENTER_VERTICAL :
				(banner_pos & 0xf) == 1 ? Gravity.TOP :
				Gravity.BOTTOM);
			// A view already in this parent can only be hidden here. A view not in it, including
			// one attached elsewhere, is shown only when requested.
			if (ad_banner.getParent() == parent) {
				if (!banner_show || ad_banner.isExpired() || ad_banner.isDummyAbort()) {
					ad_banner.hide();
				}
			} else {
				if (banner_show) {
					ad_banner.show(parent, banner_params, banner_animation, true);
				}
			}
		}
		
		if (ad_rect != null) {
			rect_params.gravity = ((rect_pos & 0xf0) == 0 ? Gravity.CENTER_HORIZONTAL :
				(rect_pos & 0xf0) == 16 ? Gravity.LEFT :
				Gravity.RIGHT) |
				((rect_pos & 0xf) == 0 ? Gravity.CENTER_VERTICAL :
				(rect_pos & 0xf) == 1 ? Gravity.TOP :
				Gravity.BOTTOM);
			if (ad_rect.getParent() == parent) {
				if (!rect_show || ad_rect.isExpired() || ad_rect.isDummyAbort()) {
					ad_rect.hide();
				}
			} else {
				if (rect_show) {
					ad_rect.show(parent, rect_params, rect_animation, true);
				}
			}
		}
	}
	
	public void update_request(AdBanner ad_banner, AdBanner ad_rect, AdInterstitial ad_inter) {
		boolean banner_have = ad_banner != null;
		boolean rect_have = ad_rect != null;
		boolean inter_have = ad_inter != null;
		// Returning while anything is loading keeps requests from overlapping.
		if ((banner_have && ad_banner.isLoading()) || (rect_have && ad_rect.isLoading()) ||
				(inter_have && ad_inter.isLoading())) {
			return;
		}
		boolean req_exec = false;
		
		// Of the ads whose req_flag is set, the one with the smallest req_time is requested, with
		// ties going to banner and then rect. Example: banner 5, rect 3, inter 4 skips banner,
		// then rect passes because 4 >= 3.
		if (banner_have && ad_banner.req_flag() && !req_exec &&
				(!rect_have || !ad_rect.req_flag() || ad_rect.req_time() >= ad_banner.req_time()) &&
				(!inter_have || !ad_inter.req_flag() || ad_inter.req_time() >= ad_banner.req_time())) {
			ad_banner.request();
			req_exec = true;
		}
		if (rect_have && ad_rect.req_flag() && !req_exec &&
				(!inter_have || !ad_inter.req_flag() || ad_inter.req_time() >= ad_rect.req_time())) {
			ad_rect.request();
			req_exec = true;
		}
		if (inter_have && ad_inter.req_flag() && !req_exec) {
			ad_inter.request();
		}
	}
}
