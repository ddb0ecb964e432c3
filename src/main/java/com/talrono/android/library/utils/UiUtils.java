/*
 * Static helpers that turn a density-independent length into device pixels and map three country
 * names to fixed numeric codes.
 */
package com.talrono.android.library.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class UiUtils
{

   public static int toPixels(final Context context, float dips)
   {
      DisplayMetrics metrics = new DisplayMetrics();
      WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
      wm.getDefaultDisplay().getMetrics(metrics);
      // Scales by densityDpi over the default density, then truncates: at 320 dpi, 320 / 160 =
      // 2.0, so 16 dips give 32 pixels.
      return (int) (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT * dips);
   }

   public static int convertCountryToISO(final String _countryName)
   {
      if (!TextUtils.isEmpty(_countryName))
      {
         if (_countryName.equalsIgnoreCase("uk"))
         {
            return 826;
         }
         else if (_countryName.equalsIgnoreCase("usa"))
         {
            return 840;
         }
         else if (_countryName.equalsIgnoreCase("canada"))
         {
            return 124;
         }
      }
      // Null, empty or unmatched names give 0; matching ignores case.
      return 0;
   }
}
