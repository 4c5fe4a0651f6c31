/*
 * Drives the app's list screens, web pages, back key and bottom menu through AppTest's helpers,
 * against the web service started before each test. It checks the rows, row colours, loaded URLs
 * and currentView values that result.
 */
package ch.cyritix.pervivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class BrowseTest extends AppTest {

	@Test
	public void candidatesLeadFromACategoryToACandidatesPage() throws Exception {
		// The candidates' categories are the first screen, so tapping a category row opens its
		// list of candidates.
		PervivoActivity app = tapRow(startApp(), "KV UND FINANZEN (2)");

		assertEquals("KV UND FINANZEN", text(app, R.id.tv_title_cat));
		assertEquals(Arrays.asList("Sachbearbeiterin Buchhaltung", "Treuhänder mit Fachausweis"), rows(app));
		// Rows take the font colour the service gives for each entry.
		assertEquals(Color.parseColor("#FF9933"), row(app, 0).getCurrentTextColor());

		tapRow(app, "Treuhänder mit Fachausweis");
		// An entry's page is chosen by its kind and id, and its HTML is checked through getPage.
		assertEquals("http://www.stellenapp.example/app/android/kandidat.php?id=2", loadedUrl(app));
		assertTrue(app.getPage(loadedUrl(app)).contains("<h1>Treuhänder mit Fachausweis</h1>"));
	}

	@Test
	public void stellenLeadFromACategoryToAnOffersPage() throws Exception {
		PervivoActivity app = tap(startApp(), R.id.b_stellen);
		assertEquals("STELLENSUCHE", text(app, R.id.tv_title_type));
		// The second category, SPEDITION, has no job offers but still gets a row, with count 0.
		assertEquals("SPEDITION (0)", rows(app).get(1));

		tapRow(app, "BAU UND GEWERBE (1)");
		assertEquals("BAU UND GEWERBE", text(app, R.id.tv_title_cat));
		assertEquals(Arrays.asList("Bauführer Hochbau"), rows(app));
		assertEquals(Color.parseColor("#99FF99"), row(app, 0).getCurrentTextColor());

		tapRow(app, "Bauführer Hochbau");
		assertEquals("http://www.stellenapp.example/app/android/job.php?id=3", loadedUrl(app));
		assertTrue(app.getPage(loadedUrl(app)).contains("<h1>Bauführer Hochbau</h1>"));
	}

	@Test
	public void anEmptyCategoryShowsOneRowThatLeadsBack() throws Exception {
		// Reads inside out: open a category, step back to the categories, then open the empty one.
		PervivoActivity app = tapRow(back(tapRow(startApp(), "KV UND FINANZEN (2)")), "GESUNDHEITSWESEN (0)");
		assertEquals(Arrays.asList("Keine Einträge gefunden"), rows(app));
		// The single no-entries row must not keep the colour of the previous list's first row.
		assertNotEquals("the earlier list's colour", Color.parseColor("#FF9933"), row(app, 0).getCurrentTextColor());
		tapRow(app, "Keine Einträge gefunden");
		// Tapping the no-entries row returns to the category screen of the same kind.
		assertEquals("candidateCatagories", app.currentView);

		// The same path for job offers, starting from the Stellen button.
		tapRow(tap(app, R.id.b_stellen), "SPEDITION (0)");
		assertEquals(Arrays.asList("Keine Einträge gefunden"), rows(app));
		tapRow(app, "Keine Einträge gefunden");
		assertEquals("auftragCatagories", app.currentView);
		assertEquals("STELLENSUCHE", text(app, R.id.tv_title_type));
	}

	@Test
	public void infoLoadsTheServicesPageWithTheAppsParameters() throws Exception {
		PervivoActivity app = tap(startApp(), R.id.b_info);

		// The info URL carries platform, app name, version and this installation's id.
		// Installation.id gives the same id the app sent, because the id is kept in a file.
		assertEquals("http://www.stellenapp.example/app/android/info.php?1=1&platform=android&appname=Pervivo&appversion=1.0&deviceuid="
				+ Installation.id(app), loadedUrl(app));
		assertTrue(app.getPage(loadedUrl(app)).contains("mailto:"));
	}

	@Test
	public void aMailtoLinkOpensAMailAndOtherLinksLoadInTheWebView() throws Exception {
		PervivoActivity app = tap(startApp(), R.id.b_info);
		WebView webView = app.findViewById(R.id.wv_start);
		Matcher mailto = Pattern.compile("mailto:([^\"]+)").matcher(app.getPage(loadedUrl(app)));
		assertTrue(mailto.find());

		// true means the WebView does not load the mailto link, and the app starts a chooser
		// around an ACTION_SEND mail instead.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, mailto.group()));
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// group(1) is the part after mailto:, and it must be the only recipient.
		assertEquals(Arrays.asList(mailto.group(1)), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		// Ordinary http links give false, so the WebView loads them itself.
		assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://www.stellenapp.example/app/android/job.php?id=1"));
	}

	@Test
	public void backStepsFromDetailsToTheirListAndToTheirCategories() throws Exception {
		// Nested taps: open INFORMATIK, then its only candidate.
		PervivoActivity app = tapRow(tapRow(startApp(), "INFORMATIK (1)"), "Java-Entwicklerin");
		// Back from a page returns to the list of the same category, with the same rows.
		assertEquals("candidateCatagoriesList", back(app).currentView);
		assertEquals(Arrays.asList("Java-Entwicklerin"), rows(app));
		assertEquals("candidateCatagories", back(app).currentView);

		tapRow(tapRow(tap(app, R.id.b_stellen), "INFORMATIK (1)"), "Systemtechniker Windows");
		assertEquals("auftragCatagoriesList", back(app).currentView);
		assertEquals(Arrays.asList("Systemtechniker Windows"), rows(app));
		assertEquals("auftragCatagories", back(app).currentView);
	}

	@Test
	public void duringALoadTheStellenButtonAndTheBackKeyWaitForIt() throws Exception {
		PervivoActivity app = startApp();
		// While the helper thread holds the web service's lock, the category tap starts a load
		// that cannot finish yet. The Stellen tap and the back key below therefore arrive during
		// that load.
		Thread held = holdWebService();
		((ListView) app.findViewById(R.id.lv_kategorien)).performItemClick(null, 0, 0);
		app.findViewById(R.id.b_stellen).performClick();
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		held.interrupt();

		// The first category's list is shown afterwards, so neither the Stellen tap nor the back
		// key during the load changed the result.
		assertEquals("candidateCatagoriesList", idle(app).currentView);
		assertEquals(Arrays.asList("Sachbearbeiterin Buchhaltung", "Treuhänder mit Fachausweis"), rows(app));
	}

	@Test
	public void backOnATopScreenAsksBeforeTheAppEnds() throws Exception {
		PervivoActivity app = back(startApp());
		// The dialog that the back key opened.
		AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.exit_question), shadowOf(question).getMessage().toString());
		// The negative answer closes the dialog and keeps the activity; the second back key,
		// answered positively, finishes it.
		question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(app);
		assertFalse(question.isShowing());
		assertFalse(app.isFinishing());

		back(app);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(app);
		assertTrue(app.isFinishing());
	}

	@Test
	public void theBottomMenuHighlightsTheCurrentSection() throws Exception {
		// Each row holds a button id, its normal drawable and its selected drawable.
		int[][] menu = {{R.id.b_stellen, R.drawable.menu_stellen, R.drawable.menu_stellen_sel},
				{R.id.b_info, R.drawable.menu_info, R.drawable.menu_info_sel},
				{R.id.b_settings, R.drawable.menu_settings, R.drawable.menu_settings_sel},
				{R.id.b_kandidaten, R.drawable.menu_kandidaten, R.drawable.menu_kandidaten_sel}};
		PervivoActivity app = startApp();
		for (int[] section : menu) {
			tap(app, section[0]);
			for (int[] button : menu) {
				// After a section is tapped, only its button has the selected drawable. The
				// reference comparison button == section picks out the tapped row, and
				// getCreatedFromResId tells which resource the background came from.
				assertEquals(button == section ? button[2] : button[1], shadowOf(app.findViewById(button[0]).getBackground()).getCreatedFromResId());
			}
		}
	}

	/**
	 * Only a key-down event is sent, then idle waits for any load the back key starts.
	 */
	private static PervivoActivity back(PervivoActivity app) throws InterruptedException {
		app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		return idle(app);
	}
}
