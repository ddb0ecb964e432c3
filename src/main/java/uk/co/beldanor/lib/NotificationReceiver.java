/*
 * Routes GCM broadcasts to NotificationIntentService by returning its class name to the GCM base
 * receiver.
 */
package uk.co.beldanor.lib;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * Class for handling GCM messages.
 */
public class NotificationReceiver extends GCMBroadcastReceiver
{

   @Override
   protected String getGCMIntentServiceClassName(Context context)
   {
      return NotificationIntentService.class.getName();
   }
}
