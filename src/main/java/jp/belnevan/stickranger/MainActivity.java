package jp.belnevan.stickranger;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.ads.AdSize;

/**
 * The start. It creates the Java side's objects and keeps them in public fields for the native
 * engine (not part of this project), which also sets the ad flags below. A frame tick on the main
 * thread stands in for the engine's game loop.
 */
public class MainActivity extends FragmentActivity {
	private static final int RANKING_STAGE_NUM = 100;	// ranking tables (stages)
	private static final int RANKING_RANK_NUM = 10;		// rows per table
	private static final int AD_FULL_INTERVAL_TIME = 60;	// seconds between interstitials
	private static final int AD_FULL_INTERVAL_COUNT = 3;	// calls skipped between interstitials
	private static final int AD_LIFETIME = 60;			// seconds a banner stays on screen
	private static final int FRAME_MS = 100;			// frame tick interval
	static final int REQUEST_RANGER_WEB = 1000;			// RangerVS.vs starts RangerWeb with it

	public SystemManager sys;
	public RankingManager ranking;
	public RangerVS ranger_vs;
	public AdManager ad_manager;
	public AdBanner ad_banner;
	public AdBanner ad_rect;
	public AdFull ad_full;
	public FrameLayout layout;
	public Handler handler;

	// Set by the engine.
	public boolean gl_pause;
	public boolean banner_show;
	public int banner_pos;
	public boolean rect_show;
	public int rect_pos;

	private final Runnable frame = new Runnable() {
		public void run() {
			if (!gl_pause) {
				ad_manager.update_request(ad_banner, ad_rect, ad_full);
				ad_manager.update_banner(layout, ad_banner, banner_show, banner_pos, ad_rect, rect_show, rect_pos);
			}
			handler.postDelayed(this, FRAME_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handler = new Handler(Looper.getMainLooper());
		sys = new SystemManager(this);
		ranking = new RankingManager(this, RANKING_STAGE_NUM, RANKING_RANK_NUM);
		ranger_vs = new RangerVS(this, handler);
		ad_manager = new AdManager();
		ad_banner = new AdBanner(this, AdSize.BANNER, "admob_banner", AD_LIFETIME);
		ad_rect = new AdBanner(this, AdSize.IAB_MRECT, "admob_rect", AD_LIFETIME);
		ad_full = new AdFull(this, getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE,
				AD_FULL_INTERVAL_TIME, AD_FULL_INTERVAL_COUNT);
		layout = new FrameLayout(this);
		setContentView(layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(frame);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(frame);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
		gl_pause = true;
		ExitDialog dialog = new ExitDialog();
		dialog.ad_rect = ad_rect;
		dialog.show(getSupportFragmentManager(), "exit_dialog");
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_RANGER_WEB) return;
		if (resultCode == RESULT_OK && data != null && data.getStringExtra("url") != null) {
			ranger_vs.RangerWebDone(data.getStringExtra("url"));
		} else {
			ranger_vs.RangerWebCancel();
		}
	}

	public void web_showRanking(int stage, boolean flag) {
		sys.web2(sys.getWebRankingURL(stage));
	}
}
