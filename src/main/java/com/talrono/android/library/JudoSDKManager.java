package com.talrono.android.library;

import android.content.Context;
import android.content.Intent;

/**
 * Global payment configuration, set before the card screens start and kept for the whole process.
 */
public class JudoSDKManager
{

   private static boolean productionMode = false;
   private static String apiToken;
   private static String apiSecret;
   private static boolean amexEnabled = false;

   /**
    * Switches from the sandbox to the live environment.
    */
   public static void setProductionMode(Context context)
   {
      productionMode = true;
   }

   public static void setKeyAndSecret(Context context, String token, String secret)
   {
      apiToken = token;
      apiSecret = secret;
   }

   public static void setAmexEnabled(boolean enabled)
   {
      amexEnabled = enabled;
   }

   public static boolean isAmexEnabled()
   {
      return amexEnabled;
   }

   /**
    * Result data for a failed card screen: the message under "TalroNo-error" and the cause under
    * "TalroNo-exception".
    */
   public static Intent createErrorIntent(String message, Throwable throwable)
   {
      Intent intent = new Intent();
      intent.putExtra("TalroNo-error", message);
      intent.putExtra("TalroNo-exception", throwable);
      return intent;
   }
}
