package jp.belnevan.stickranger;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A request to the score server, run off the main thread. The listener is told on the main thread:
 * 0 and the body for HTTP 200, else the HTTP status (-1 when there is none) and null.
 */
final class Connection {
	interface Listner {
		void onRecieve(int responseCode, String responseText);
	}

	private static int count = 0;	// requests in flight

	static int getCount() {
		return count;
	}

	// post: every caller passes null, so every request is a GET.
	static void send(String url, String post, final Listner listener) {
		count++;
		new AsyncTask<String, Void, Object[]>() {
			@Override
			protected Object[] doInBackground(String... params) {
				int code = -1;
				String text = null;
				try {
					HttpURLConnection http = (HttpURLConnection) new URL(params[0]).openConnection();
					code = http.getResponseCode();
					if (code == 200) {
						InputStream in = http.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
						in.close();
						text = out.toString("UTF-8");
						code = 0;
					}
					http.disconnect();
				} catch (IOException e) {
				}
				return new Object[] { code, text };
			}

			@Override
			protected void onPostExecute(Object[] result) {
				count--;
				listener.onRecieve((Integer) result[0], (String) result[1]);
			}
		}.execute(url);
	}
}
