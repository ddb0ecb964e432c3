package com.talrono.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Entry field that reports its progress and completion to an EntryCompleteListener.
 */
public class BackgroundHintTextView extends EditText
{

   protected EntryCompleteListener entryCompleteListener;

   public BackgroundHintTextView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public void setEntryCompleteListener(EntryCompleteListener l)
   {
      this.entryCompleteListener = l;
   }

   public interface EntryCompleteListener
   {
      /**
       * Called when the entry is complete and well formed.
       */
      void onEntryComplete(String text);

      /**
       * Called on every change with the length of the text.
       */
      void onProgress(int length);
   }
}
