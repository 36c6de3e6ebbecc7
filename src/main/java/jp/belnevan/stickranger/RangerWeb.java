package jp.belnevan.stickranger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The opponent page. Choosing an opponent leads to the return address, which this activity hands
 * back in the "url" extra; the back key cancels.
 */
public class RangerWeb extends Activity {
	// RangerVS.RangerWebDone drops it before reading a=...&b=...&c=...&d=...&e=...
	static final String RETURN_URL = "srvs://vs?";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(RETURN_URL)) return false;
				setResult(RESULT_OK, new Intent().putExtra("url", url));
				finish();
				return true;
			}
		});
		setContentView(web);
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
