package com.talrono.android.library.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Date field in the form MM/YY: keeps up to four digits, puts the slash after the month, and is
 * complete once the month is 01 to 12 and the year has two digits.
 */
public class StartDateEditText extends BackgroundHintTextView
{

   public StartDateEditText(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      addTextChangedListener(new TextWatcher()
      {
         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }

         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
         }

         @Override
         public void afterTextChanged(Editable s)
         {
            String digits = s.toString().replaceAll("\\D", "");
            if (digits.length() > 4)
            {
               digits = digits.substring(0, 4);
            }
            String text = digits.length() > 2 ? digits.substring(0, 2) + "/" + digits.substring(2) : digits;
            // Rewriting the text calls this watcher again with the formatted text, which then
            // reports.
            if (!text.equals(s.toString()))
            {
               s.replace(0, s.length(), text);
               return;
            }
            if (entryCompleteListener != null)
            {
               entryCompleteListener.onProgress(text.length());
               if (isComplete(text))
               {
                  entryCompleteListener.onEntryComplete(text);
               }
            }
         }
      });
   }

   private static boolean isComplete(String text)
   {
      if (text.length() != 5)
      {
         return false;
      }
      int month = Integer.parseInt(text.substring(0, 2));
      return month >= 1 && month <= 12;
   }
}
