/*
 * Finds the launcher activity through the package manager rather than by name, starts it with the
 * launch intent and waits for its loads. It then walks the content view depth-first and prints
 * each TextView's text, list rows included.
 */
package ch.cyritix.pervivo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * README's start: Robolectric starts the manifest's launcher activity against the web-service
 * stand-in and prints what its first screen shows. Not run by a plain `mvn test`.
 */
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The cast to PervivoActivity below fails if the manifest launches some other activity.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		PervivoActivity app = idle((PervivoActivity) Robolectric.buildActivity(launcher, launch).setup().get());
		print(app.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ListView) {
			ListView list = (ListView) view;
			// ListView is a ViewGroup, so this branch must come before the next one. Its rows are
			// built from the adapter, so every item prints, not only the child views the list
			// holds.
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
