/*
 * Each start runs one check on a fresh background thread. The thread posts the last check time and
 * this installation's id to the web service and counts the JSON array it answers. It saves the
 * time of this check and then stops the service for its own start id. An exception is only logged,
 * which leaves lastupdate as it was.
 */
package ch.cyritix.pervivo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;

/**
 * Started every hour while "enablepush" is on: asks the web service for the entries that came
 * since "lastupdate", posts one notification when there are any, then stops itself.
 */
public class MyService extends Service {
	private static final String PREFS_NAME = "wpSettings";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The thread of the latest start; tests join it to wait for a check to finish.
	 */
	Thread check;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// The network is not asked on the main thread.
		check = new Thread() {
			@Override
			public void run() {
				checkNews();
				// stopSelf(startId) stops the service only if no later start has come in since, so
				// an overlapping start keeps it running.
				stopSelf(startId);
			}
		};
		check.start();
		// If the process is killed, this start is not delivered again.
		return START_NOT_STICKY;
	}

	private void checkNews() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// Read before the request, so the next check also covers anything that arrives while this
		// one runs.
		long now = System.currentTimeMillis();
		try {
			String address = "http://www.stellenapp.example/app/android.php?cmd=getNews&lastupdate=" + settings.getLong("lastupdate", 0)
					+ "&platform=android&deviceuid=" + Uri.encode(Installation.id(this));
			HttpResponse response = new DefaultHttpClient().execute(new HttpPost(address));
			String result = EntityUtils.toString(response.getEntity(), "iso-8859-1").trim();

			// A body of exactly null counts as zero entries; any other text that is not a JSON
			// array throws and is logged.
			int count = result.equals("null") ? 0 : new JSONArray(result).length();
			if (count > 0) {
				PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, PervivoActivity.class), 0);
				Notification notification = new Notification.Builder(this)
						.setSmallIcon(R.drawable.ic_stat_notify)
						.setContentTitle(getString(R.string.app_name))
						.setContentText("Neue Einträge: " + count)
						.setContentIntent(open)
						.setAutoCancel(true)
						.build();
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
			}

			SharedPreferences.Editor editor = settings.edit();
			// Reached only after a successful request and parse, so a failed check makes the next
			// one ask again from the same time.
			editor.putLong("lastupdate", now);
			editor.commit();
		} catch (Exception e) {
			Log.e(getString(R.string.app_name), "Error checking news " + e.toString());
		}
	}
}
