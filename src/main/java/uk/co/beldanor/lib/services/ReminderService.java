/*
 * Each start of the service posts one notification built from the starting intent's "title" and
 * "text" extras. It plays the app's bundled notification sound, and a tap opens SplashActivity.
 * Every notification uses the same fixed id, so a new reminder replaces one still showing instead
 * of adding another.
 */
package uk.co.beldanor.lib.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.SplashActivity;

/**
 * Started by the reminder alarm with the extras "title" and "text"; shows them as a notification
 * whose tap opens the app.
 */
public class ReminderService extends IntentService {

    private static final int NOTIFY_ID = 529;

    public ReminderService() {
        super("ReminderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The android.resource URI points at the raw resource packaged inside this app, so no file
        // on storage is needed for the sound.
        Uri alarmSound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.notification);
        Intent openIntent = new Intent(this, SplashActivity.class);
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each reminder reuse the same PendingIntent
        // for opening the app.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setAutoCancel clears the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("text"))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFY_ID, builder.build());
    }
}
