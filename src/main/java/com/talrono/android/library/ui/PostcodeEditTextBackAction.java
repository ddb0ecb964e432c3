/*
 * Extends the postcode field, which still sends its validity callbacks, and adds a key hook.
 * Deleting in an already empty field can then be handled by the screen, for example to move focus
 * back.
 */
package com.talrono.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * PostcodeEditText that also reports the delete key pressed while the field is empty.
 */
public class PostcodeEditTextBackAction extends PostcodeEditText
{

   private BackActionCallback backActionCallback;

   public PostcodeEditTextBackAction(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public void setBackActionCallback(BackActionCallback callback)
   {
      this.backActionCallback = callback;
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event)
   {
      // The text is checked before the key is handled, so only a press that starts on empty text
      // reports.
      if (keyCode == KeyEvent.KEYCODE_DEL && getText().length() == 0 && backActionCallback != null)
      {
         backActionCallback.onDeleteKeyPressedWithNoText();
      }
      // The key still goes on to the normal handling, which keeps delete working when text is
      // present.
      return super.onKeyDown(keyCode, event);
   }

   public interface BackActionCallback
   {
      void onDeleteKeyPressedWithNoText();
   }
}
