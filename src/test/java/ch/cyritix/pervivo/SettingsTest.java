/*
 * Tests the settings form: what it shows for an unknown device and after saving. Saving sets
 * enablepush, arms or removes the hourly alarm and switches to the chosen start page. The offline
 * text shows when saving fails for lack of network or service.
 */
package ch.cyritix.pervivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import stubs.StellenService;

public class SettingsTest extends AppTest {

	/** Fills the open settings form as a user does: company, mail, two categories, push and start page. */
	static void fill(PervivoActivity app, boolean push, int startpage) {
		((EditText) app.findViewById(R.id.s_company)).setText("Muster AG");
		((EditText) app.findViewById(R.id.s_email)).setText("info@muster.example");
		((CheckBox) app.findViewById(R.id.s_benachrichtigung)).setChecked(push);
		((CheckBox) app.findViewById(R.id.s_commercial)).setChecked(true);
		((CheckBox) app.findViewById(R.id.s_construcion)).setChecked(true);
		((Spinner) app.findViewById(R.id.s_startpage)).setSelection(startpage);
	}

	static boolean checked(PervivoActivity app, int id) {
		return ((CheckBox) app.findViewById(id)).isChecked();
	}

	@Test
	public void theFormShowsWhatTheServiceHoldsForThisDevice() throws Exception {
		PervivoActivity app = tap(startApp(), R.id.b_settings);
		// A device the service does not know gets empty fields, unticked boxes and Kandidaten as
		// start page.
		assertEquals("", text(app, R.id.s_company));
		assertFalse(checked(app, R.id.s_commercial));
		assertEquals("Kandidaten", ((Spinner) app.findViewById(R.id.s_startpage)).getSelectedItem());

		// Start page index 1 is Stellen, as the later assert shows.
		fill(app, true, 1);
		((EditText) app.findViewById(R.id.s_filter)).setText("Hochbau");
		// Save, then reopen the form, so the fields shown are the ones read back for this device
		// and not the ones just typed.
		tap(tap(app, R.id.s_save), R.id.b_settings);

		assertEquals("Muster AG", text(app, R.id.s_company));
		assertEquals("info@muster.example", text(app, R.id.s_email));
		assertEquals("Hochbau", text(app, R.id.s_filter));
		assertTrue(checked(app, R.id.s_benachrichtigung));
		assertTrue(checked(app, R.id.s_commercial));
		assertFalse(checked(app, R.id.s_transport));
		assertTrue(checked(app, R.id.s_construcion));
		assertFalse(checked(app, R.id.s_healthcare));
		assertEquals("Stellen", ((Spinner) app.findViewById(R.id.s_startpage)).getSelectedItem());
	}

	@Test
	public void savingArmsOrCancelsTheHourlyCheckAndOpensTheChosenStartPage() throws Exception {
		PervivoActivity app = tap(startApp(), R.id.b_settings);
		fill(app, true, 1);
		// With the web service held, the save's request cannot finish. If the save ran on the UI
		// thread, performClick would block until the holder ended, so a live holder shows the save
		// runs off it.
		Thread held = holdWebService();
		app.findViewById(R.id.s_save).performClick();
		assertTrue("saving waits for the service off the UI thread", held.isAlive());
		held.interrupt();
		// Waits for the save's thread and for the toast, alarm and screen change it posts.
		idle(app);

		assertEquals("Einstellungen gespeichert", ShadowToast.getTextOfLatestToast());
		assertTrue(preferences().getBoolean("enablepush", false));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(MyService.class.getName(), startedBy(alarm));
		assertEquals(60 * 60 * 1000, alarm.interval);
		assertEquals("STELLENSUCHE", text(app, R.id.tv_title_type));
		// A fresh start of the app also opens the saved start page.
		assertEquals("STELLENSUCHE", text(startApp(), R.id.tv_title_type));

		// Push off and start page 0: enablepush false, no alarm left, the candidates screen.
		fill(tap(app, R.id.b_settings), false, 0);
		tap(app, R.id.s_save);
		// The default is true here, so the assert fails if enablepush were missing rather than
		// saved as false.
		assertFalse(preferences().getBoolean("enablepush", true));
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("KANDIDATENSUCHE", text(app, R.id.tv_title_type));
	}

	@Test
	public void savingWithoutNetworkOrServiceShowsTheOfflineScreen() throws Exception {
		String notSaved = "Ihre Einstellungen könnten nicht gespeichert werden. Bitte versuchen Sie es später noch einmal.";
		PervivoActivity app = tap(startApp(), R.id.b_settings);
		// Mobile is cut and Robolectric's Wi-Fi is off already, so the app sees no connection.
		goOffline();
		tap(app, R.id.s_save);
		assertEquals(notSaved, text(app, R.id.tv_offline));

		setNetworkState(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
		tap(app, R.id.b_settings);
		// Network is back but the service is stopped, so the request fails and the same offline
		// text shows.
		StellenService.stop();
		tap(app, R.id.s_save);
		assertEquals(notSaved, text(app, R.id.tv_offline));
		// No success toast in either case.
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
