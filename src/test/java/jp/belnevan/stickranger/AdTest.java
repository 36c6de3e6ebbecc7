/*
 * Runs MainActivity under Robolectric and steps the paused main looper, so its frame tick runs
 * AdManager's request and placement passes as in the app. Tests read which ads sit in the layout
 * and with what gravity, call update_banner on banners built here, and use Fake's request counts
 * to see which ad one update_request pass picks.
 */
package jp.belnevan.stickranger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Gravity;

import com.google.ads.AdSize;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Banner, rectangle and interstitial ads, run by MainActivity's frame tick. */
@RunWith(RobolectricTestRunner.class)
public class AdTest {
	private MainActivity main;

	@Before
	public void start() {
		main = Robolectric.setupActivity(MainActivity.class);
	}

	private void frames(int n) {
		// Each step moves the looper clock by FRAME_MS, so one frame runs per step, along with any
		// ad answers posted meanwhile.
		for (int i = 0; i < n; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void bannerAndRectPlacement() {
		// The first frame served the oldest need, the interstitial's.
		assertFalse(main.ad_full.req_flag());
		// Each pass serves one ad, so the banner, not loading and with no ad yet, still wants one.
		assertTrue(main.ad_banner.req_flag());
		main.banner_show = true;
		main.banner_pos = 0x12;
		main.rect_show = true;
		main.rect_pos = 0x21;
		// Four ticks let the banner and the rectangle each be requested, answered and then placed.
		frames(4);
		assertSame(main.layout, main.ad_banner.getParent());
		assertSame(main.layout, main.ad_rect.getParent());
		assertEquals(Gravity.LEFT | Gravity.BOTTOM, main.ad_manager.banner_params.gravity);
		assertEquals(Gravity.RIGHT | Gravity.TOP, main.ad_manager.rect_params.gravity);

		main.banner_pos = 0x00;
		main.rect_show = false;
		frames(1);
		assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, main.ad_manager.banner_params.gravity);
		assertNull(main.ad_rect.getParent());

		// While the engine pauses, the ads stay as they are.
		main.gl_pause = true;
		main.banner_show = false;
		// With banner_show off the banner would be detached, but the tick skips both passes while
		// gl_pause is set.
		frames(1);
		assertSame(main.layout, main.ad_banner.getParent());
	}

	@Test
	public void expiredOrFailedAdIsHidden() {
		// A lifetime of 0 makes isExpired true the moment show_time is set on first display.
		AdBanner ad = new AdBanner(main, AdSize.BANNER, "admob_banner", 0);
		main.ad_manager.update_banner(main.layout, ad, true, 0, null, false, 0);
		assertNull(ad.getParent());
		ad.request();
		assertTrue(ad.isLoading());
		assertFalse(ad.req_flag());
		shadowOf(Looper.getMainLooper()).idle();
		// Attaching stamps show_time, which at lifetime 0 already expires the ad, so req_flag
		// turns true again.
		main.ad_manager.update_banner(main.layout, ad, true, 0, null, false, 0);
		assertSame(main.layout, ad.getParent());
		assertTrue(ad.isExpired());
		assertTrue(ad.req_flag());
		main.ad_manager.update_banner(main.layout, ad, true, 0, null, false, 0);
		assertNull(ad.getParent());

		// This key is absent from the app's metadata, so the unit id is null and the load fails.
		AdBanner failing = new AdBanner(main, AdSize.IAB_MRECT, "no_such_unit", 60);
		failing.request();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(failing.isDummyAbort());
		// ExitDialog shows it at once, without waiting for an ad.
		failing.show(main.layout, main.ad_manager.rect_params, null, false);
		assertSame(main.layout, failing.getParent());
		main.ad_manager.update_banner(main.layout, null, false, 0, failing, true, 0);
		assertNull(failing.getParent());
	}

	/**
	 * Fills update_request's banner slots as an AdBanner and its interstitial slot as an
	 * AdInterstitial, with hand-set answers in place of real ad state.
	 */
	static final class Fake extends AdBanner implements AdInterstitial {
		boolean flag = true, loading;
		long time;
		int requests;

		Fake(MainActivity main, long time) {
			super(main, AdSize.BANNER, "admob_banner", 60);
			this.time = time;
		}

		@Override public boolean isLoading() { return loading; }
		@Override public boolean req_flag() { return flag; }
		@Override public long req_time() { return time; }
		@Override public void request() { requests++; }
	}

	private String served(Fake banner, Fake rect, Fake inter) {
		// The result has one digit per slot, banner, rectangle, interstitial, so "010" means only
		// the rectangle was asked.
		main.ad_manager.update_request(banner, rect, inter);
		return "" + banner.requests + rect.requests + inter.requests;
	}

	@Test
	public void requestOrder() {
		// The lowest req_time wins: 3 picks the rectangle, then 4 the interstitial.
		assertEquals("010", served(new Fake(main, 5), new Fake(main, 3), new Fake(main, 4)));
		assertEquals("001", served(new Fake(main, 5), new Fake(main, 6), new Fake(main, 4)));
		// On a tie the earlier slot wins, banner first.
		assertEquals("100", served(new Fake(main, 3), new Fake(main, 3), new Fake(main, 3)));
		Fake none = new Fake(main, 1);
		none.flag = false;
		// A slot whose req_flag is false is passed over even with the lowest time.
		assertEquals("010", served(none, new Fake(main, 3), new Fake(main, 3)));
		Fake loading = new Fake(main, 9);
		loading.loading = true;
		// An interstitial still loading stops the pass: nothing is asked.
		assertEquals("000", served(new Fake(main, 1), new Fake(main, 1), loading));
	}

	@Test
	public void interstitialGates() {
		// With AD_FULL_INTERVAL_COUNT at 3, the first three calls show nothing.
		for (int i = 0; i < 3; i++) {
			main.ad_full.show_fullscreen();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(ShadowDialog.getLatestDialog());
		}
		main.ad_full.show_fullscreen();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertTrue(main.ad_full.req_flag());
		AppTest.button(ad, "Close").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ad.isShowing());
		// Closing loads the next one; the time gate holds it back however often it is asked.
		for (int i = 0; i < 8; i++) {
			// The looper clock is never advanced here, so the 60 seconds of AD_FULL_INTERVAL_TIME
			// have not passed since the close.
			main.ad_full.show_fullscreen();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(main.ad_full.req_flag());
		assertSame(ad, ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedInterstitial() {
		// A unit whose loads fail, as with no network.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName())
				.applicationInfo.metaData.putString("admob_full_phone", "");
		// Zero interval seconds and zero count, so neither gate holds a show back.
		AdFull ad = new AdFull(main, false, 0, 0);
		ad.request();
		shadowOf(Looper.getMainLooper()).idle();
		// The failed ad is dropped, so AdManager asks for a new one.
		assertTrue(ad.req_flag());
		// Both gates pass, but no ad is ready: nothing shows and the interval does not restart.
		ad.show_fullscreen();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, ad.req_time());
	}
}
