package ch.cyritix.pervivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.StellenService;

/**
 * Runs the app under Robolectric against the web-service stand-in, as a user taps through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startWebService() throws Exception {
		// Returns at once while the server runs, so tests share it. After StellenService.stop() it
		// starts again and rereads the entries.
		StellenService.main(new String[0]);
	}

	/** Holds the web service's answers until the returned thread is interrupted, or for 5 s. */
	static Thread holdWebService() throws InterruptedException {
		CountDownLatch held = new CountDownLatch(1);
		Thread holder = new Thread(() -> {
			// handle and main synchronize on this same class lock, so every request blocks while
			// it is held.
			synchronized (StellenService.class) {
				held.countDown();
				try {
					Thread.sleep(5000);
				} catch (InterruptedException released) {
				}
			}
		});
		holder.start();
		// Returns only once the lock is taken, so requests made after this call wait.
		held.await();
		return holder;
	}

	/** Robolectric's mobile network is connected and its Wi-Fi not: this cuts the mobile one. */
	static void goOffline() {
		setNetworkState(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
	}

	static void setNetworkState(int type, NetworkInfo.State state) {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity.getNetworkInfo(type)).setConnectionStatus(state);
	}

	static SharedPreferences preferences() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("wpSettings", Context.MODE_PRIVATE);
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
	}

	/** The class of the service that an alarm starts. */
	static String startedBy(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The intent saved in the alarm's PendingIntent names the service to start.
		return shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
	}

	/** Starts the app and waits for its first screen. */
	static PervivoActivity startApp() throws InterruptedException {
		return idle(Robolectric.setupActivity(PervivoActivity.class));
	}

	/** Waits for the screen's background loads and the work they post to the main thread. */
	static PervivoActivity idle(PervivoActivity app) throws InterruptedException {
		// Finishing one load can start another, so this repeats until no thread is loading and the
		// main looper is empty. tsearch is read again on each pass.
		do {
			app.tsearch.join();
			shadowOf(Looper.getMainLooper()).idle();
		} while (app.tsearch.isAlive() || !shadowOf(Looper.getMainLooper()).isIdle());
		return app;
	}

	static PervivoActivity tap(PervivoActivity app, int id) throws InterruptedException {
		app.findViewById(id).performClick();
		return idle(app);
	}

	static TextView row(PervivoActivity app, int position) {
		ListView list = app.findViewById(R.id.lv_kategorien);
		// A fresh view (null convertView), so text and colour come from the adapter's current
		// state.
		return list.getAdapter().getView(position, null, list).findViewById(R.id.tv_label);
	}

	static List<String> rows(PervivoActivity app) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < ((ListView) app.findViewById(R.id.lv_kategorien)).getCount(); i++) {
			rows.add(row(app, i).getText().toString());
		}
		return rows;
	}

	static PervivoActivity tapRow(PervivoActivity app, String label) throws InterruptedException {
		ListView list = app.findViewById(R.id.lv_kategorien);
		// A label that is not shown gives position -1.
		int position = rows(app).indexOf(label);
		list.performItemClick(null, position, position);
		return idle(app);
	}

	static String text(PervivoActivity app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}

	/** The address that the screen's WebView was last told to load. */
	static String loadedUrl(PervivoActivity app) {
		return shadowOf((WebView) app.findViewById(R.id.wv_start)).getLastLoadedUrl();
	}
}
