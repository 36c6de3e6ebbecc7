/*
 * Wraps an AdMob interstitial so the game can request full-screen ads and show one at most once
 * per ten minutes. The constructor reads a phone or tablet unit id from manifest meta-data, and
 * load_fullscreen replaces the held ad only when none exists or the last one was shown.
 */
package jp.belnevan.stickranger;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class AdInter implements AdListener{
	
	private Activity activity;
	private InterstitialAd admob;
	private final String unit_id;
	private long date;
    private Handler handler;
    private boolean hasBeenUsed;
	
	public AdInter(Activity activity_, boolean landscape){
		activity = activity_;
        handler = new Handler();
        hasBeenUsed = false;
        
        // スマートフォンか タブレットかを判別する
		DisplayMetrics disp = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
        int width;
        if(landscape) width = disp.heightPixels;
        else width = disp.widthPixels;
        // For example, density 2.0 sets the threshold at 936 pixels, so a 1080-pixel side counts
        // as a tablet.
        boolean tablet = (468.0f * disp.density) <= width;
        
        // ユニットIDを取得する
        ApplicationInfo appliInfo = null;
        try {
			appliInfo = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
        unit_id = appliInfo.metaData.getString((tablet)?"admob_inter_tablet":"admob_inter_phone");
	}
	
	public void load_fullscreen(){
		// An ad that is still loading or ready and unshown is kept, so repeated calls do not
		// restart requests.
		if(admob == null || hasBeenUsed){
			admob = null;
			hasBeenUsed = false;
			admob = new InterstitialAd(activity, unit_id);
			admob.setAdListener(this);
			AdRequest request = new AdRequest();
			admob.loadAd(request);
		}
	}
	
    public void show_fullscreen(){
    	load_fullscreen();
		// 前回の表示から10分以上経過している場合のみ表示する
		if(admob != null && admob.isReady()
			&& 600000 + date < System.currentTimeMillis()){
			// Stamped before posting, so a call within the next ten minutes is refused even before
			// the ad appears. Since date starts at zero, the first ready ad may show at once.
			date = System.currentTimeMillis();
            // The Handler was created in the constructor, so show() runs on that thread's looper.
            handler.post(new Runnable() {
                @Override
                public void run() {
    				admob.show();
                }
            });
		}
    }
    
	// AdListenerインターフェース
	@Override
	public void onReceiveAd(Ad ad) {
	}

	@Override
	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error) {
		// The failed ad is dropped, so the next call requests a new one.
		admob = null;
	}

	@Override
	public void onDismissScreen(Ad ad) {
		// The wait restarts from closing, and hasBeenUsed makes the load below fetch a fresh ad.
		date = System.currentTimeMillis();
		hasBeenUsed = true;
		Log.d("test", "admob fullscreen close");
		load_fullscreen();
	}

	@Override
	public void onLeaveApplication(Ad ad) {
		load_fullscreen();
	}

	@Override
	public void onPresentScreen(Ad ad) {
	}
	
}
