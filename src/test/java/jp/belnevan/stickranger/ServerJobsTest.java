/*
 * Runs RangerVS's versus jobs and SystemManager's world-ranking send against GameServer, started
 * once for the class, over real connections. Parties are seeded by fetching the entry address
 * directly and read back with reqParty; the helpers idle the main looper until Connection's
 * in-flight count is zero, so each answer is delivered before the asserts. Two tests call the
 * response handler and RangerDialog directly, with no request.
 */
package jp.belnevan.stickranger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import gameserver.GameServer;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The versus and world-ranking jobs against the game servers' stand-in (stubs/server). Conscrypt
 * is off: as the first security provider it breaks the JDK's TLS, which the stand-in serves with.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ServerJobsTest {
	/**
	 * Fetching this address with a to e seeds a party for id a; with only a, the test reads back
	 * that id's list.
	 */
	private static final String ENTRY = "https://game.example/score/mobile_ranger_entry.php";
	private MainActivity main;
	private RangerVS vs;

	@BeforeClass
	public static void server() throws Exception {
		GameServer.start();
	}

	@Before
	public void start() {
		main = Robolectric.setupActivity(MainActivity.class);
		vs = main.ranger_vs;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Idles the main thread until the background work is answered.
	private static void until(BooleanSupplier done) throws InterruptedException {
		// Connection delivers each answer in onPostExecute on the main thread, so the looper must
		// be idled after the background work ends; the loop tries up to 500 times at 10 ms, about
		// five seconds, then fails.
		idle();
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static void settle() throws InterruptedException {
		// A zero count means every listener has run, since onPostExecute lowers the count just
		// before calling it.
		until(() -> Connection.getCount() == 0);
	}

	private static String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	// Fills in RangerDialog's name and comment and submits them.
	private void submit(String tag, String name, String comment) {
		idle();
		AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
		// The walk order of views puts the name field first and the comment field second.
		List<EditText> fields = AppTest.views(dialog.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(name);
		fields.get(1).setText(comment);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void listParties() throws Exception {
		get(ENTRY + "?a=" + vs.srid + "&b=Red&c=Hello%20all&d=SAVE1&e=120");
		vs.reqParty();
		settle();
		// The comment was sent as Hello%20all and is read back decoded.
		assertEquals(1, vs.party_num);
		assertEquals("Red", vs.name(0));
		assertEquals("Hello all", vs.comment(0));
		assertEquals("SAVE1", vs.savedata(0));
		assertEquals(0, vs.win(0) + vs.lose(0) + vs.per(0));
	}

	@Test
	public void registerParty() throws Exception {
		// With no save data the job stops at an alert and sends nothing.
		vs.addParty(null);
		idle();
		assertEquals("Equip a weapon.", alert());
		assertEquals(0, Connection.getCount());

		vs.addParty("SAVE2");
		// The inputs carry a comma, a percent sign and a tab; below, the comma comes back as a
		// period, % as / and the tab as a space.
		submit("rsvs_dialog", "Blue, team", "100% tab\tdone");
		settle();
		assertEquals("Uploaded completed.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, vs.party_num);
		assertEquals("Blue. team", vs.name(0));
		assertEquals("100/ tab done", vs.comment(0));
		assertEquals("SAVE2", vs.savedata(0));
		assertEquals("Blue. team", PreferenceManager.getDefaultSharedPreferences(main).getString("sr_name", null));
	}

	@Test
	public void deleteParty() throws Exception {
		get(ENTRY + "?a=" + vs.srid + "&b=Gone&c=Bye&d=SAVE3&e=120");
		vs.reqParty();
		settle();
		vs.setSelectParty(0);
		vs.delParty();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("Delete completed.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, vs.party_num);
		// The server's list for this id then holds only the ok line.
		assertEquals("=ok\n", get(ENTRY + "?a=" + vs.srid));
	}

	@Test
	public void match() throws Exception {
		vs.vs();
		idle();
		// vs with no party selected fails at once with an alert.
		assertEquals("Selected error.", alert());

		// The foe is seeded under a different id, x plus srid, and its save data embeds srid so
		// its link can be picked out on the page.
		String foe_save = "FOE" + vs.srid;
		get(ENTRY + "?a=x" + vs.srid + "&b=Foe&c=Hi%21&d=" + foe_save + "&e=120");
		get(ENTRY + "?a=" + vs.srid + "&b=Me&c=Yo&d=MINE&e=120");
		vs.reqParty();
		settle();
		vs.setSelectParty(0);
		vs.vs();
		idle();
		Intent page = shadowOf(main).getNextStartedActivityForResult().intent;
		String url = page.getStringExtra("url");
		// vs opens RangerWeb for a result on the versus page.
		assertTrue(url, url.matches("https://game\\.example/en/m/mb_ranger_versus\\.php\\?no=\\d+&ver=120"));
		RangerWeb web = Robolectric.buildActivity(RangerWeb.class, page).setup().get();
		WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		// Following the opponent's link on the page returns to the app.
		Matcher link = Pattern.compile("href=\"([^\"]*&amp;e=" + foe_save + ")\"").matcher(get(url));
		assertTrue(link.find());
		String back = link.group(1).replace("&amp;", "&");
		// The return address is intercepted: true is returned, the result set and the activity
		// finishing.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, back));
		assertTrue(web.isFinishing());
		// Hands RangerWeb's result to MainActivity, whose onActivityResult passes the url to
		// RangerWebDone.
		shadowOf(main).receiveResult(page, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
		settle();
		assertEquals("Foe", vs.name(10));
		assertEquals("Hi!", vs.comment(10));
		assertEquals(0, vs.vs_time());

		// Reporting the match updates both records: a win and 100 per for party 0, a loss for the
		// opponent at index 10.
		vs.vs1("1RESULT");
		settle();
		assertEquals(1, vs.win(0));
		assertEquals(0, vs.lose(0));
		assertEquals(100, vs.per(0));
		assertEquals(0, vs.win(10));
		assertEquals(1, vs.lose(10));
		// The next match waits.
		vs.RangerWebDone(back);
		// Taking the same link again at once gives a positive vs_time, the wait before the next
		// match.
		settle();
		assertTrue(vs.vs_time() > 0);

		// With x and y as c and d, the address is rejected with an alert.
		vs.RangerWebDone(RangerWeb.RETURN_URL + "a=1&b=120&c=x&d=y");
		assertEquals("Received data error.", alert());
	}

	@Test
	public void secondRequestWhileOneRuns() throws Exception {
		vs.reqParty();
		// Runs just the first queued main task, enough to start the request, so one is in flight
		// when the second call comes.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals(1, Connection.getCount());
		vs.reqParty();
		assertEquals(3, vs.status);
		idle();
		assertEquals("Already connecting.", alert());
		settle();
	}

	@Test
	public void worldRanking() throws Exception {
		main.sys.showNameDialog(2, 4321, 1, 2, 3, "Stage 3");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		AppTest.views(dialog.getWindow().getDecorView(), EditText.class).get(0).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the send state to leave 2; the test expects 1, together with a dialog titled
		// Submitted.
		until(() -> main.sys.getSendState() != 2);
		assertEquals(1, main.sys.getSendState());
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Submitted", shadowOf(done).getTitle().toString());
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		String page = shadowOf(main).getNextStartedActivity().getDataString();
		// Confirming opens the ranking page for stage 2, which now lists the score 4321.
		assertEquals(main.sys.getWebRankingURL(2), page);
		assertTrue(get(page).contains("<li>name 4321</li>"));
	}

	@Test
	public void connectionFinishedCodes() {
		// Before a match, a different rank or a re-challenge is no error.
		vs.ConnectionFinished("=err3\n", 3);
		assertEquals(2, vs.status);
		vs.ConnectionFinished("=err5\n", 3);
		assertEquals(2, vs.status);
		assertEquals("This is re-challenge.(Does not count)", alert());
		vs.ConnectionFinished("=err1\n", 3);
		assertEquals(4, vs.status);
		assertEquals("Challenger does not exist.", alert());
		// The same err3 under job 1 is an error with its own message, so codes are read per job.
		vs.ConnectionFinished("=err3\n", 1);
		assertEquals(4, vs.status);
		assertEquals("Cannot upload more than 10 posts.", alert());
		// A short party line is skipped.
		vs.ConnectionFinished("=ok\n=1,120,A,B,0,0,0,S,5\n=2,120,C\n", 0);
		assertEquals(2, vs.status);
		// The first party line has nine fields and is kept; the second has three and is dropped,
		// leaving one party.
		assertEquals(1, vs.party_num);
		// After a match, fewer than six counts is an error.
		vs.setSelectParty(0);
		vs.ConnectionFinished("=ok\n=1\n=2\n", 4);
		assertEquals(4, vs.status);
		// So is an error line in place of the counts.
		vs.status = 0;
		vs.ConnectionFinished("=err1\n", 4);
		assertEquals(4, vs.status);
	}

	@Test
	public void dialogWidthLimits() throws Exception {
		final String[] got = new String[2];
		// Replaces RangerDialog's static listener so the test catches the values the dialog hands
		// on.
		RangerDialog.listener = new RangerDialogInterface() {
			public void RangerDialogDone(String name, String comment) {
				got[0] = name;
				got[1] = comment;
			}
			public void RangerDialogCancel() {
			}
		};
		new RangerDialog().show(main.getSupportFragmentManager(), "width");
		// Full-width characters count two: 16 for the name, 20 for the comment.
		submit("width", "ＡＢＣＤＥＦＧＨＩ", "1234567890123456789０");
		idle();
		// Nine full-width letters count 18, over 16, so eight are kept; 19 digits plus one
		// full-width digit count 21, over 20, so the last goes. The name comes back URL-encoded in
		// UTF-8.
		assertEquals(URLEncoder.encode("ＡＢＣＤＥＦＧＨ", "UTF-8"), got[0]);
		assertEquals("1234567890123456789", got[1]);
	}
}
