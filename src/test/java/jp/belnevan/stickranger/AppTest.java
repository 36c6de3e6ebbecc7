package jp.belnevan.stickranger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void startKeepsIds() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(10, main.sys.uid.length());
		assertEquals(8, main.ranger_vs.srid.length());
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals(main.sys.uid, again.sys.uid);
		assertEquals(main.ranger_vs.srid, again.ranger_vs.srid);
	}
}
