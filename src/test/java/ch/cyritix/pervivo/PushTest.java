/*
 * Checks the push path in three parts. The boot receiver arms the alarm only when enablepush is
 * set, and the old receiver arms the old service. One run of MyService posts a single notification
 * for the entries newer than lastupdate, and the run after it posts nothing.
 */
package ch.cyritix.pervivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Instant;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends AppTest {

	private static void broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		// sendBroadcast only queues the delivery, and idling the main looper runs the receiver
		// before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void afterARestartTheHourlyCheckIsArmedOnlyWhenPushIsOn() {
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// enablepush is not set on a fresh device, so booting arms nothing.
		assertTrue(alarms().getScheduledAlarms().isEmpty());

		preferences().edit().putBoolean("enablepush", true).commit();
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(MyService.class.getName(), startedBy(alarm));
		// One hour in milliseconds.
		assertEquals(60 * 60 * 1000, alarm.interval);
	}

	@Test
	public void theOldAlarmReceiverSchedulesTheOldServiceEvery20Seconds() {
		broadcast(new Intent(RuntimeEnvironment.getApplication(), AlarmReceiverOld.class));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
		assertEquals(PervivoServiceOld.class.getName(), startedBy(alarm));
		assertEquals(20000, alarm.interval);
	}

	@Test
	public void theServiceNotifiesOnceOfTheEntriesSinceTheLastCheck() throws Exception {
		PervivoActivity app = tap(startApp(), R.id.b_settings);
		// Saving the form with push on and two categories ticked makes this device known to the
		// web service, whose getNews answers only for a known device.
		SettingsTest.fill(app, true, 0);
		tap(app, R.id.s_save);
		// lastupdate is moved to a fixed point, so only entries dated after it count; three do.
		preferences().edit().putLong("lastupdate", Instant.parse("2026-11-01T00:00:00Z").toEpochMilli()).commit();
		long checked = System.currentTimeMillis();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		// The check runs on the service's own thread, so joining that thread waits for the
		// notification.
		service.get().check.join();
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("Neue Einträge: 3", shadowOf(posted.get(0)).getContentText());
		assertEquals(PervivoActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
		// lastupdate now holds the time read at the start of this check, which is at least
		// checked.
		assertTrue(preferences().getLong("lastupdate", 0) >= checked);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());

		// Clears the first notification, so the empty assert below sees only what the second run
		// posts.
		notifications.cancelAll();
		// The second run asks from the new lastupdate, with nothing newer, so it posts no
		// notification.
		service.startCommand(0, 2);
		service.get().check.join();
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
