/*
 * Starts MainActivity under Robolectric for each test and checks the parts that need no server:
 * ids kept across starts, the back-key quit dialog and the rectangle ad it borrows, typed
 * settings, the local ranking tables and their files, outgoing web links and saving a picture.
 * views and button find widgets in dialogs for the other test classes as well.
 */
package jp.belnevan.stickranger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

/** The app's start and its local jobs, through MainActivity's objects. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	private MainActivity main;

	@Before
	public void start() {
		main = Robolectric.setupActivity(MainActivity.class);
	}

	/**
	 * Walks depth first, parent before children in child order, and includes the root itself; leaf
	 * views skip the loop through its instanceof test. ServerJobsTest relies on this order to tell
	 * the name field from the comment field.
	 */
	static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view)) found.add(type.cast(view));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	/**
	 * Matches the exact shown text and returns the first match in walk order, or null, on which a
	 * later performClick throws.
	 */
	static Button button(Dialog dialog, String text) {
		for (Button button : views(dialog.getWindow().getDecorView(), Button.class)) {
			if (text.equals(button.getText().toString())) return button;
		}
		return null;
	}

	@Test
	public void startKeepsIds() {
		assertEquals(10, main.sys.uid.length());
		assertEquals(8, main.ranger_vs.srid.length());
		// A second activity reads back the same ids, so they are stored once rather than remade at
		// each start.
		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals(main.sys.uid, again.sys.uid);
		assertEquals(main.ranger_vs.srid, again.ranger_vs.srid);
	}

	@Test
	public void quitDialog() {
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		shadowOf(Looper.getMainLooper()).idle();
		// While gl_pause is set, the frame tick leaves the ads alone.
		assertTrue(main.gl_pause);
		Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("exit_dialog")).getDialog();
		// The rectangle is moved into the dialog: attached, but not to the layout.
		assertNotNull(main.ad_rect.getParent());
		assertNotSame(main.layout, main.ad_rect.getParent());
		// The back key is consumed: only the buttons close it.
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(dialog.isShowing());
		// Cancel clears gl_pause, detaches the rectangle and leaves the activity running.
		button(dialog, "Cancel").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(main.gl_pause);
		assertFalse(dialog.isShowing());
		assertNull(main.ad_rect.getParent());
		assertFalse(main.isFinishing());

		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
		dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("exit_dialog")).getDialog();
		// Quit finishes the activity and sets req_stop, which forces req_flag false.
		button(dialog, "Quit").performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
		assertTrue(main.ad_rect.req_stop);
		assertFalse(main.ad_rect.req_flag());
	}

	@Test
	public void settingsRoundTrip() {
		main.sys.saveInt("i", 7);
		main.sys.saveFloat("f", 1.5f);
		main.sys.saveBool("b", true);
		main.sys.saveString("s", "text");
		// A new activity reads the same stored values; a key never saved gives the default passed
		// in.
		SystemManager sys = Robolectric.setupActivity(MainActivity.class).sys;
		assertEquals(7, sys.loadInt("i", 0));
		assertEquals(1.5f, sys.loadFloat("f", 0f), 0f);
		assertTrue(sys.loadBool("b", false));
		assertEquals("text", sys.loadString("s", null));
		assertEquals(-2, sys.loadInt("missing", -2));
	}

	@Test
	public void localRanking() throws Exception {
		RankingManager r = main.ranking;
		// insert returns the row the value takes, highest first: 5 takes row 0, then 9 takes row 0
		// and pushes 5 to row 1, then another 5 takes row 1 above the older one, which moves to
		// row 2, as v1 confirms.
		assertEquals(0, r.insert(0, 5, 1, 0, 0));
		assertEquals(0, r.insert(0, 9, 2, 0, 0));
		// A tie goes above the older entry.
		assertEquals(1, r.insert(0, 5, 3, 0, 0));
		assertEquals(3, r.v1(0, 1));
		assertEquals(1, r.v1(0, 2));
		// A negative value and stage 100, past the tables 0 to 99, are both refused with -1.
		assertEquals(-1, r.insert(0, -1, 0, 0, 0));
		assertEquals(-1, r.insert(100, 1, 0, 0, 0));
		r.set(0, 9, 4, 3, 2, 1);
		// Counts this process's open file descriptors through /proc/self/fd, which exists on Linux
		// only.
		int open = new File("/proc/self/fd").list().length;
		r.save();
		RankingManager loaded = new RankingManager(main, 100, 10);
		// Saving and loading the hundred tables leaves no file open.
		assertTrue(new File("/proc/self/fd").list().length < open + 10);
		assertEquals(9, loaded.v0(0, 0));
		assertEquals(5, loaded.v0(0, 2));
		assertEquals(1, loaded.v3(0, 9));
		assertEquals(0, loaded.v0(0, 10));

		// A line with fewer than four fields leaves its row as it was.
		try (FileOutputStream out = main.openFileOutput("ranking1.dat", Context.MODE_PRIVATE)) {
			// ranking1.dat holds table 1 with one row per line in order, so the second line fills
			// row 1 even though the first was skipped.
			out.write("1,2,3\n4,5,6,7\n".getBytes("UTF-8"));
		}
		loaded = new RankingManager(main, 100, 10);
		assertEquals(0, loaded.v0(1, 0));
		assertEquals(4, loaded.v0(1, 1));
		assertEquals(7, loaded.v3(1, 1));
	}

	@Test
	public void webLinks() {
		// Each call below starts one activity; the expected ranking URL embeds the stored uid.
		main.sys.web();
		main.sys.showReview();
		main.web_showRanking(3, true);
		shadowOf(Looper.getMainLooper()).idle();
		// The latest started comes first.
		assertEquals("http://developer.example/en/m/ranking.php?a=120&b=" + main.sys.uid + "120US&c=131&d=0",
				shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("market://details?id=jp.belnevan.stickranger", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals("http://developer.example/en/m/", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void savePhoto() {
		ShadowContentResolver resolver = shadowOf(main.getContentResolver());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// The first inserted image is expected to get row id 1, so only that picture's bytes reach
		// png.
		resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), png);
		// A 2 by 2 picture at 4 bytes a pixel needs a 16-byte buffer.
		main.sys.savePhoto(ByteBuffer.allocate(2 * 2 * 4), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, main.sys.photo_state);
		assertEquals("Succeeded.", ShadowToast.getTextOfLatestToast());
		assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));
		// Bytes 1 to 3 of every PNG file spell PNG, after the signature's first byte.
		assertEquals("PNG", new String(png.toByteArray(), 1, 3));
		// No stream behind the next picture: the save fails.
		main.sys.savePhoto(ByteBuffer.allocate(2 * 2 * 4), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1, main.sys.photo_state);
		assertEquals("Failed.", ShadowToast.getTextOfLatestToast());
	}
}
