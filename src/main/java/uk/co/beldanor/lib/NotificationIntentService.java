/*
 * Handles Google Cloud Messaging callbacks for the app. An incoming message with a "message" extra
 * is wrapped in a NotificationMessage and saved to the database on a background thread by the
 * inner AsyncTask. It is then shown as a status-bar notification whose tap target depends on the
 * unread count and on whether an amount is present. Registration callbacks pass the registration
 * id to AmberGCMUtilites, errors are logged and reported to Analytics, and a static helper
 * schedules a delayed reminder through AlarmManager and ReminderService.
 */
package uk.co.beldanor.lib;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import uk.co.beldanor.lib.activities.MessageActivity;
import uk.co.beldanor.lib.activities.MessageHistoryListActivity;
import uk.co.beldanor.lib.activities.ReceiptActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.NotificationMessage;
import uk.co.beldanor.lib.gcm.AmberGCMUtilites;
import uk.co.beldanor.lib.services.ReminderService;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;

public class NotificationIntentService extends GCMBaseIntentService
{
   /**
    * Every notification posted here uses this id, so a new one replaces the one already shown
    * instead of adding another.
    */
   private static final int NOTIFY_ID = 528;
   private static final String TAG = "GCMIntentService";
   /**
    * 60 * 10000 = 600,000 ms, i.e. ten minutes added to a reminder's requested time.
    */
   private static final int DELAY = 60 * 10000;
   private int notificationType;

   public NotificationIntentService()
   {
      // The GCM sender id comes from the app settings, so these must be readable when the system
      // creates the service.
      super(AmberApp.getSettings().getGCMSender());
   }

   private static void generateNotification(Context context, NotificationMessage pushMessage)
   {
      String title = context.getString(R.string.app_name);
      Uri alarmSound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notification);

      NotificationCompat.Builder mBuilder =
            new NotificationCompat.Builder(context)
                  .setSmallIcon(R.mipmap.ic_launcher)
                  .setContentTitle(title)
                  .setContentText(pushMessage.getMessage())
                  .setAutoCancel(true)
                  .setSound(alarmSound);

      PendingIntent resultPendingIntent = null;

      // Counts unread rows in message_history to pick where tapping the notification leads; the
      // cursor is closed once a branch has run.
      Cursor cur = DataBaseHelper.getDB().query("message_history", new String[]{"count(*)"},
            "is_read = 0", null, null, null, null);
      // More than one unread message: open the message history instead of a single message
      if (cur.moveToFirst() && cur.getInt(0) > 1)
      {
         // For example, 3 unread rows lead here: the history list opens and the notification shows
         // the number 3.
         Intent notificationIntent = new Intent(context, MessageHistoryListActivity.class);
         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         notificationIntent.putExtra("fromNotification", true);
         // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
         // extras each time.
         resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
         mBuilder.setNumber(cur.getInt(0));
      }
      else if (pushMessage.getAmount() == null)
      {
         // With one or no unread rows, a message without an amount opens its own screen by
         // database id; one with an amount opens the receipt screen instead.
         Intent notificationIntent = MessageActivity.getIntent(pushMessage.getDbId());
         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         notificationIntent.putExtra("fromNotification", true);
         // The task stack adds MessageActivity's declared parent, so Back from the opened message
         // goes to that parent instead of leaving the app.
         TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
         stackBuilder.addParentStack(MessageActivity.class);
         stackBuilder.addNextIntent(notificationIntent);
         resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      else
      {
         Intent notificationIntent = ReceiptActivity.getIntent(pushMessage.getDbId());
         notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
         notificationIntent.putExtra("fromNotification", true);
         TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
         stackBuilder.addParentStack(ReceiptActivity.class);
         stackBuilder.addNextIntent(notificationIntent);
         resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
      }
      cur.close();

      mBuilder.setContentIntent(resultPendingIntent);
      NotificationManager mNotificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
      mNotificationManager.notify(NOTIFY_ID, mBuilder.build());
   }

   /**
    * Uses the RTC clock, so when is wall-clock milliseconds; the alarm fires at when + 600,000 ms
    * and is not a wakeup alarm, so a sleeping device gets it on next wake.
    */
   public static void generateNotificationInTime(Context context, String text, long when)
   {
      String title = context.getString(R.string.app_name);
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      long timer = when + DELAY;
      Intent intent = new Intent(context, ReminderService.class);
      intent.putExtra("title", title);
      intent.putExtra("text", text);
      // Request code 0 and matching intent filters mean a later reminder replaces an earlier one
      // not yet fired, and FLAG_UPDATE_CURRENT gives it the later text.
      PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
      am.set(AlarmManager.RTC, timer, pendingIntent);
   }

   @Override
   protected void onRegistered(Context context, String registrationId)
   {
      Log.i(TAG, "Device registered");
      // Registers the id through AmberGCMUtilites first, then announces that registration
      // finished.
      AmberGCMUtilites.register(context, registrationId);
      AmberGCMUtilites.notifyGCMRegistrationComplete(context);
   }

   @Override
   protected void onUnregistered(Context context, String registrationId)
   {
      Log.i(TAG, "Device unregistered");
      // Only a device already marked registered on the server is unregistered there.
      if (GCMRegistrar.isRegisteredOnServer(context))
      {
         AmberGCMUtilites.unregister(context, registrationId);
      }
      else
      {
         Log.i(TAG, "Ignoring unregister callback");
      }
   }

   @Override
   protected void onMessage(Context context, Intent intent)
   {
      // Intents without a "message" extra are dropped; the other extras may be null and are passed
      // on as they are.
      if (intent.getStringExtra("message") != null)
      {
         NotificationMessage pushMessage = new NotificationMessage(intent.getStringExtra("message"),
               intent.getStringExtra("car"), intent.getStringExtra("number_plate_label"), intent.getStringExtra("amount"),
               intent.getStringExtra("cardId"));
         Log.i(TAG, "Received message: " + pushMessage);
         // The database insert runs off the main thread; the notification is posted from
         // onPostExecute on the main thread.
         new SaveToDbAndVisualizeNotificationAsyncTask(context).execute(pushMessage);
      }
   }

   @Override
   protected void onError(Context context, String errorId)
   {
      // The registration-failure event is logged only while the device has no GCM registration;
      // the second event is logged on every error.
      if (!GCMRegistrar.isRegistered(getApplicationContext()))
      {
         Analytics.logEvent("PUSH_REGISTRATION_FAIL");
      }
      Analytics.logEvent("ERROR_UPDATING_API_DEVICE_TOKEN");
      Log.i(TAG, "Received error: " + errorId);
   }

   @Override
   protected boolean onRecoverableError(Context context, String errorId)
   {
      Log.i(TAG, "Received recoverable error: " + errorId);
      // Returns the base class answer, which decides whether the library retries.
      return super.onRecoverableError(context, errorId);
   }

   /**
    * Inner, non-static task that holds the service instance and the given context until it
    * completes.
    */
   @TargetApi(Build.VERSION_CODES.CUPCAKE)
   public class SaveToDbAndVisualizeNotificationAsyncTask extends
         AsyncTask<NotificationMessage, Void, NotificationMessage>
   {
      private final String LOG_TAG = SaveToDbAndVisualizeNotificationAsyncTask.class.getSimpleName();
      private final Context mContext;

      public SaveToDbAndVisualizeNotificationAsyncTask(Context context)
      {
         mContext = context;
      }

      @Override
      protected NotificationMessage doInBackground(NotificationMessage... params)
      {
         if (params != null)
         {
            // Only the first message passed to execute is saved.
            NotificationMessage message = params[0];
            if (message != null)
            {
               return AmberDataHelper.insertMessage(message);
            }
         }
         return null;
      }

      @Override
      protected void onPostExecute(NotificationMessage savedMessage)
      {
         super.onPostExecute(savedMessage);

         // A null result or a negative database id is treated as not saved, so no notification is
         // shown and an error is logged.
         if (savedMessage != null && savedMessage.getDbId() >= 0)
         {
            generateNotification(mContext, savedMessage);
            // Listeners are told only after the notification has been posted.
            AmberGCMUtilites.notifyNotificationReceived(mContext);
         }
         else
         {
            AmberLog.e(LOG_TAG, "savedMessage == null");
         }
      }
   }
}
