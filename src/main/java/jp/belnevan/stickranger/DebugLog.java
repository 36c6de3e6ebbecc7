/*
 * Writes a debug message to the Android log under one fixed tag.
 */
package jp.belnevan.stickranger;

import android.util.Log;

final class DebugLog {
	static void Log(String msg) {
		Log.d("StickRanger", msg);
	}
}
