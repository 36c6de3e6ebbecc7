/*
 * Wraps one full-screen interstitial ad and decides when to show it. The constructor reads the
 * app's manifest metadata and picks a tablet or phone ad unit from the screen size.
 * show_fullscreen first makes sure an ad is loading or loaded. It then shows the ad on the handler
 * only when both the time gate and the call-count gate pass. The listener callbacks clear the
 * loading flag, drop a failed ad, mark a shown ad as used and reload after dismissal, while the
 * AdInterstitial methods expose that state to a poller.
 */
package jp.belnevan.stickranger;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;

public class AdFull implements AdListener, AdInterstitial {
 private Activity activity;
 private Handler handler;
 private InterstitialAd admob;
 private int intervalTime;
 private int intervalCount;
 private long time;
 private int count;
 private boolean hasBeenUsed;
 private boolean loading;
 private final String unit_id;

 public AdFull(Activity activity, boolean isHorizontal, int interval_time, int interval_count) {
  this.activity = activity;
  this.handler = new Handler();
  this.intervalTime = interval_time * 1000;
  this.intervalCount = interval_count;
  this.time = 0;
  this.count = 0;
  this.hasBeenUsed = false;
  // AdMob
  DisplayMetrics disp = new DisplayMetrics();
  this.activity.getWindowManager().getDefaultDisplay().getMetrics(disp);
  int w;
  if (isHorizontal) {
   w = disp.heightPixels;
  } else {
   w = disp.widthPixels;
  }
  // The ad needs 468 density-independent pixels across. For example, at density 2.0 that is 936
  // pixels, so a 1080-pixel side selects the tablet unit.
  boolean disp_tab = 468.0F * disp.density <= w;
  ApplicationInfo appliInfo = null;
  try {
   appliInfo = this.activity.getPackageManager().getApplicationInfo(this.activity.getPackageName(), PackageManager.GET_META_DATA);
  } catch(PackageManager.NameNotFoundException e) {
   ;
  }
  this.unit_id = appliInfo.metaData.getString(disp_tab ? "admob_full_tablet" : "admob_full_phone");
 }

 public void load_fullscreen() {
  // An ad that is still loading or ready but unshown is kept, so repeated calls do not restart its
  // request.
  if (this.admob == null || this.hasBeenUsed) {
   this.admob = null;
   this.hasBeenUsed = false;
   this.admob = new InterstitialAd(this.activity, this.unit_id);
   this.admob.setAdListener(this);
   AdRequest request = new AdRequest();
   this.loading = true;
   this.admob.loadAd(request);
  }
 }
 public void show_fullscreen() {

  load_fullscreen();

  // Only a ready ad shows, and both gates must pass. With interval_count 3, at most every fourth
  // call shows. Time starts at 0, so the first time check passes.
  if (this.admob != null && this.admob.isReady() &&
      System.currentTimeMillis() >= this.time + intervalTime && this.count >= intervalCount) {
   this.time = System.currentTimeMillis();
   this.count = 0;

   // The handler is bound to the constructing thread's looper, so show runs there. Setting
   // hasBeenUsed means the next load builds a fresh ad.
   this.handler.post(new Runnable(){
    public void run() {
     hasBeenUsed = true;
     admob.show();
    }});
  } else {
   this.count++;
  }
 }

 //-------------------------------------------------------------------
 // AdInterstitial: AdManager.update_request loads a new ad when the last one has been used or failed
 @Override
 public boolean isLoading() {
  return this.loading;
 }
 @Override
 public boolean req_flag() {
  return this.admob == null || this.hasBeenUsed;
 }
 @Override
 public long req_time() {
  return this.time;
 }
 @Override
 public void request() {
  load_fullscreen();
 }

 //-------------------------------------------------------------------
 // (AdMob) InterstitialAd
 @Override
 public void onReceiveAd(Ad arg0) {
  this.loading = false;
 }
 @Override
 public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) { 
  this.loading = false;
  // Dropping the failed ad makes req_flag true, so the next load_fullscreen or request builds a
  // new one.
  this.admob = null;
 }
 @Override
 public void onPresentScreen(Ad arg0) {
  hasBeenUsed = true;
 }
 @Override
 public void onDismissScreen(Ad arg0) {
  // Restarting the clock here makes the interval count from when the ad was closed, not from when
  // it was shown.
  this.time = System.currentTimeMillis();
  hasBeenUsed = true; load_fullscreen();
 }
 @Override
 public void onLeaveApplication(Ad arg0) {
  load_fullscreen();
 }
}
