/*
 * Checks the first screen. With network and service, a device gets the candidate categories with
 * their counts. With no service or no connection, it gets the offline text and a still-labelled
 * menu, and Wi-Fi alone counts as connected.
 */
package ch.cyritix.pervivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.StellenService;

public class StartTest extends AppTest {

	@Test
	public void newDeviceStartsWithTheCandidateCategories() throws Exception {
		Thread held = holdWebService();
		PervivoActivity app = Robolectric.setupActivity(PervivoActivity.class);
		// setupActivity returned while the service was held, so the start's load runs off the UI
		// thread.
		assertTrue("the start waits for the service off the UI thread", held.isAlive());
		held.interrupt();
		idle(app);

		assertEquals("KANDIDATENSUCHE", text(app, R.id.tv_title_type));
		assertEquals(Arrays.asList("KV UND FINANZEN (2)", "SPEDITION (1)", "INDUSTRIE UND TECHNIK (1)",
				"BAU UND GEWERBE (1)", "INFORMATIK (1)", "GESUNDHEITSWESEN (0)"), rows(app));
	}

	@Test
	public void withoutNetworkOrServiceTheStartShowsTheOfflineScreen() throws Exception {
		// First case: network up, service down.
		StellenService.stop();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.offlinetext), text(startApp(), R.id.tv_offline));

		// Second case: mobile cut, and Wi-Fi off as Robolectric starts it.
		goOffline();

		PervivoActivity app = startApp();

		assertEquals(app.getString(R.string.offlinetext), text(app, R.id.tv_offline));
		assertEquals(Arrays.asList("Stellen", "Kandidaten", "Info", "Einstellungen"), Arrays.asList(text(app, R.id.b_stellen),
				text(app, R.id.b_kandidaten), text(app, R.id.b_info), text(app, R.id.b_settings)));
	}

	@Test
	public void aConnectedWifiAloneIsEnoughToStart() throws Exception {
		goOffline();
		// Only Wi-Fi connected must be enough for the app to load the categories.
		setNetworkState(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);

		assertEquals("KANDIDATENSUCHE", text(startApp(), R.id.tv_title_type));
	}
}
