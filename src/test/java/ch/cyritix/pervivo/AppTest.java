package ch.cyritix.pervivo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StellenService;

/**
 * Runs the app under Robolectric against the web-service stand-in, as a user taps through it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@BeforeClass
	public static void startWebService() throws Exception {
		StellenService.main(new String[0]);
	}

	/** Starts the app and waits for its first screen. */
	static PervivoActivity startApp() throws InterruptedException {
		return idle(Robolectric.setupActivity(PervivoActivity.class));
	}

	/** Waits for the screen's background load and the work it posts to the main thread. */
	static PervivoActivity idle(PervivoActivity app) throws InterruptedException {
		app.tsearch.join();
		shadowOf(Looper.getMainLooper()).idle();
		return app;
	}

	static PervivoActivity tap(PervivoActivity app, int id) throws InterruptedException {
		app.findViewById(id).performClick();
		return idle(app);
	}

	static List<String> rows(PervivoActivity app) {
		ListView list = app.findViewById(R.id.lv_kategorien);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.tv_label)).getText().toString());
		}
		return rows;
	}

	static PervivoActivity tapRow(PervivoActivity app, String label) throws InterruptedException {
		ListView list = app.findViewById(R.id.lv_kategorien);
		int position = rows(app).indexOf(label);
		list.performItemClick(null, position, position);
		return idle(app);
	}

	static String text(PervivoActivity app, int id) {
		return ((TextView) app.findViewById(id)).getText().toString();
	}
}
