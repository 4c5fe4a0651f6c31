/*
 * On each broadcast it receives, arms a repeating wakeup alarm that starts PervivoServiceOld every
 * 20000 ms (20 seconds), with the first start due at once; any exception is caught, shown as a
 * short toast and printed.
 */
package ch.cyritix.pervivo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * When the alarm fires, this receiver schedules {@code PervivoServiceOld}
 * to be started repeatedly.
 */
public class AlarmReceiverOld extends BroadcastReceiver {
	
	// notification id
    private static int NOTIFICATION_ID = 1;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
		    Intent i = new Intent(context, PervivoServiceOld.class);  
		    // Request code 0 and no flags mean an equal intent yields the same PendingIntent, so a
		    // later setRepeating replaces the earlier alarm instead of adding a second one.
		    PendingIntent mAlarmSender = PendingIntent.getService(context, 0, i, 0);

			long firstTime = SystemClock.elapsedRealtime();
	        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, 20000, mAlarmSender);
	        
	    } catch (Exception e) {
	    	Toast.makeText(context,"There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
	        e.printStackTrace();
	    }
	}
	
}
