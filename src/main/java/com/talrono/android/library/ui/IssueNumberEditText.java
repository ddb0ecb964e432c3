/*
 * Adds nothing of its own; the constructor only passes the context and attributes to EditText.
 */
package com.talrono.android.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Field for a card's issue number.
 */
public class IssueNumberEditText extends EditText
{

   public IssueNumberEditText(Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }
}
