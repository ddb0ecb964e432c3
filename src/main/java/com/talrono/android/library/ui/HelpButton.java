/*
 * Keeps one on/off help state per button and flips it on each tap. The listener hears the new
 * value, and the state flips even when no listener is set.
 */
package com.talrono.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Button that toggles help on and off; each tap reports the new state to the HelpClickListener.
 */
public class HelpButton extends ImageButton
{

   private HelpClickListener helpClickListener;
   /**
    * Starts false, so the first tap reports true and the second false.
    */
   private boolean showHelp = false;

   public HelpButton(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            showHelp = !showHelp;
            if (helpClickListener != null)
            {
               helpClickListener.onClick(showHelp);
            }
         }
      });
   }

   public void setHelpClickListener(HelpClickListener l)
   {
      this.helpClickListener = l;
   }

   public interface HelpClickListener
   {
      void onClick(boolean showHelp);
   }
}
