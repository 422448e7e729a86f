package com.valdanex.davranis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v7.app.NotificationCompat;

// Receiver for Alarm (it handle too the fact that phone can reboot)
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Static User fields may be empty when the process starts only for this broadcast, so
		// saved state is loaded before either branch reads it.
		User.loadUser(context);
		
		// Alarms do not survive a reboot, so the pending meeting is scheduled again from the saved
		// value. An empty string means no meeting is pending.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) { // If device reboot, we reset our alarm
			if (!User.nextMeeting.isEmpty())
				Utility.setupMeetingNotification(context, User.nextMeeting);
		} else { // We create notification only if device has not reboot
			// Any action other than boot is treated as the alarm firing.
			createNotification(context);
			
			// Cleared and saved so that a later reboot does not reschedule a meeting the user was
			// already reminded of.
			User.nextMeeting = "";
			User.saveUser(context);
		}
	}
    
	// Create notification
	private void createNotification(Context context) {
		// A fixed id means each new reminder replaces the previous one instead of stacking.
		int notificationId = 1;
		
        // Build intent for notification content
        Intent viewIntent = new Intent(context, MainActivity.class);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(
			context, 0, viewIntent, 0);
		
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notificationBuilder.setContentTitle(context.getResources().getString(R.string.str_title_meeting));
        notificationBuilder.setContentText(context.getResources().getString(R.string.str_dontforgetmeeting));
        notificationBuilder.setContentIntent(viewPendingIntent);

        // Get an instance of the NotificationManager service
        NotificationManager notifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        Notification not = notificationBuilder.build();
		// Timings in ms, starting with a delay: wait 150, vibrate 300, pause 150, vibrate 400.
		not.vibrate = new long[] {150, 300, 150, 400};
		
        notifyMgr.notify(notificationId, not);
		
		// Sound failures are only logged, because the notification has already been posted by this
		// point.
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(context, notification);
			r.play();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
}
