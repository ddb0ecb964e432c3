package com.talrono.android.library.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.regex.Pattern;

/**
 * Postcode field that tells its PostcodeCallback, on every change, whether the text is empty, a
 * valid UK postcode or neither.
 */
public class PostcodeEditText extends EditText
{

   /**
    * Outward code (area letters, district digit and an optional digit or letter), optional space,
    * inward code (a digit and two letters), e.g. "SW1A 1AA" or "m11ae".
    */
   private static final Pattern UK_POSTCODE = Pattern.compile("^[A-Z]{1,2}[0-9][A-Z0-9]? ?[0-9][A-Z]{2}$", Pattern.CASE_INSENSITIVE);

   private PostcodeCallback postcodeCallback;

   public PostcodeEditText(Context context, AttributeSet attrs)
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
            if (postcodeCallback == null)
            {
               return;
            }
            String postcode = s.toString().trim();
            if (postcode.isEmpty())
            {
               postcodeCallback.onEmptyPostcode();
            }
            else if (UK_POSTCODE.matcher(postcode).matches())
            {
               postcodeCallback.onValidPostcode(postcode.toUpperCase());
            }
            else
            {
               postcodeCallback.onInvalidPostcode(postcode);
            }
         }
      });
   }

   public void setPostcodeCallback(PostcodeCallback callback)
   {
      this.postcodeCallback = callback;
   }

   public interface PostcodeCallback
   {
      void onValidPostcode(String postcode);

      void onInvalidPostcode(String postcode);

      void onEmptyPostcode();
   }
}
