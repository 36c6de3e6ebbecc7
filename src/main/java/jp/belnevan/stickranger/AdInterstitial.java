package jp.belnevan.stickranger;

/**
 * A full-screen ad as AdManager.update_request serves it: one load at a time, oldest need first.
 */
interface AdInterstitial {
	boolean isLoading();
	boolean req_flag();
	long req_time();
	void request();
}
