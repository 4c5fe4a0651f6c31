/*
 * On a broadcast, reads the boolean enablepush from the private wpSettings preferences, which is
 * false when the key is absent, and only when it is true arms a repeating wakeup alarm that starts
 * MyService every hour, starting now.
 */
package ch.cyritix.pervivo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

public class MyIntentReceiver extends BroadcastReceiver {

	private int alarmCode = 65490;
	/**
	 * 60 * 1000 ms is one minute; times 60 gives 3,600,000 ms, one hour.
	 */
	private long interval = (60 * 1000) * 60;
    private SharedPreferences settings;
    private static final String PREFS_NAME = "wpSettings";
    
	@Override
	public void onReceive(Context context, Intent intent) {
	    
	    settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	Boolean enablepush = settings.getBoolean("enablepush", false);
	    
	    if (enablepush) {
	    	Intent i = new Intent(context, MyService.class);
		    // The fixed request code 65490 returns the same PendingIntent on every broadcast, so
		    // re-arming replaces the hourly alarm rather than stacking another.
		    PendingIntent mAlarmSender = PendingIntent.getService(context, alarmCode, i, 0);
			
			long firstTime = SystemClock.elapsedRealtime();
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, interval, mAlarmSender);
	    }
	}
	
}
