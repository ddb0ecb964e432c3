package com.talrono.android.library.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talrono.android.library.JudoSDKManager;

import java.util.Calendar;

/**
 * Card entry built in code: the card number first; once it is a complete and valid Visa,
 * Mastercard or (when enabled) Amex number, the expiry date (MM/YY) and CV2 fields appear below
 * it. Prompts are written into the hint TextView.
 */
public class CardEntryView extends LinearLayout
{

   private static final String PROMPT_NUMBER = "Enter your card number";
   private static final String PROMPT_NOT_ACCEPTED = "Card type not accepted";
   private static final String PROMPT_INVALID_NUMBER = "Invalid card number";
   private static final String PROMPT_EXPIRY_AND_CV2 = "Enter expiry date (MM/YY) and CV2";
   private static final String PROMPT_INVALID_EXPIRY = "Invalid expiry date";

   private final EditText cardNumberEditText;
   private final StartDateEditText expiryEditText;
   private final EditText cv2EditText;
   private final LinearLayout expiryAndCv2Layout;
   private TextView hintTextView;
   private EntryCompleteListener entryCompleteListener;
   private String prompt = PROMPT_NUMBER;

   public CardEntryView(Context context, AttributeSet attrs)
   {
      super(context, attrs);
      setOrientation(VERTICAL);

      cardNumberEditText = createField(context, "Card number", 16);
      addView(cardNumberEditText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

      expiryEditText = new StartDateEditText(context, null);
      expiryEditText.setHint("MM/YY");
      // A date keyboard: a number field's key listener would drop the "/" the field writes.
      expiryEditText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
      cv2EditText = createField(context, "CV2", 4);
      expiryAndCv2Layout = new LinearLayout(context);
      expiryAndCv2Layout.addView(expiryEditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
      expiryAndCv2Layout.addView(cv2EditText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
      expiryAndCv2Layout.setVisibility(GONE);
      addView(expiryAndCv2Layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

      cardNumberEditText.addTextChangedListener(new AfterTextChangedWatcher()
      {
         @Override
         public void afterTextChanged(Editable s)
         {
            onCardNumberChanged();
         }
      });
      expiryEditText.setEntryCompleteListener(new BackgroundHintTextView.EntryCompleteListener()
      {
         @Override
         public void onEntryComplete(String text)
         {
            cv2EditText.requestFocus();
         }

         @Override
         public void onProgress(int length)
         {
            checkExpiryAndCV2();
         }
      });
      cv2EditText.addTextChangedListener(new AfterTextChangedWatcher()
      {
         @Override
         public void afterTextChanged(Editable s)
         {
            checkExpiryAndCV2();
         }
      });
   }

   private static EditText createField(Context context, String hint, int maxLength)
   {
      EditText editText = new EditText(context);
      editText.setHint(hint);
      editText.setInputType(InputType.TYPE_CLASS_NUMBER);
      editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
      return editText;
   }

   public void setHintTextView(TextView hintTextView)
   {
      this.hintTextView = hintTextView;
      setPrompt(prompt);
   }

   public void setEntryCompleteListener(EntryCompleteListener l)
   {
      this.entryCompleteListener = l;
   }

   /**
    * @return the card number when complete and valid, otherwise ""
    */
   public String getCardNumber()
   {
      String number = cardNumberEditText.getText().toString();
      return isValidCardNumber(number) ? number : "";
   }

   /**
    * @return the expiry date as MM/YY when valid and not past, otherwise ""
    */
   public String getCardExpiry()
   {
      String expiry = expiryEditText.getText().toString();
      return isValidExpiry(expiry) ? expiry : "";
   }

   /**
    * @return the CV2 when it has the length the card type needs, otherwise ""
    */
   public String getCardCV2()
   {
      String cv2 = cv2EditText.getText().toString();
      return isValidCv2(cv2) ? cv2 : "";
   }

   private void setPrompt(String prompt)
   {
      this.prompt = prompt;
      if (hintTextView != null)
      {
         hintTextView.setText(prompt);
      }
   }

   private void onCardNumberChanged()
   {
      String number = cardNumberEditText.getText().toString();
      if (isValidCardNumber(number))
      {
         expiryAndCv2Layout.setVisibility(VISIBLE);
         expiryEditText.requestFocus();
         setPrompt(PROMPT_EXPIRY_AND_CV2);
         if (entryCompleteListener != null)
         {
            entryCompleteListener.onCreditCardEntered(number);
         }
         // Expiry and CV2 kept from before the number was changed complete the entry at once.
         checkExpiryAndCV2();
         return;
      }

      int expectedLength = expectedLength(number);
      if (expectedLength == 0 && number.length() >= 4)
      {
         setPrompt(PROMPT_NOT_ACCEPTED);
      }
      else if (expectedLength > 0 && number.length() >= expectedLength)
      {
         setPrompt(PROMPT_INVALID_NUMBER);
      }
      else
      {
         setPrompt(PROMPT_NUMBER);
      }
      if (expiryAndCv2Layout.getVisibility() == VISIBLE)
      {
         expiryAndCv2Layout.setVisibility(GONE);
         if (entryCompleteListener != null)
         {
            entryCompleteListener.onReturnToCreditCardNumberEntry();
         }
      }
   }

   private void checkExpiryAndCV2()
   {
      if (!isValidCardNumber(cardNumberEditText.getText().toString()))
      {
         return;
      }
      String expiry = expiryEditText.getText().toString();
      String cv2 = cv2EditText.getText().toString();
      if (expiry.length() == 5 && !isValidExpiry(expiry))
      {
         setPrompt(PROMPT_INVALID_EXPIRY);
         return;
      }
      setPrompt(PROMPT_EXPIRY_AND_CV2);
      if (isValidExpiry(expiry) && isValidCv2(cv2) && entryCompleteListener != null)
      {
         entryCompleteListener.onExpiryAndCV2Entered(expiry, cv2);
      }
   }

   /**
    * Length of the accepted card type the number starts with: Visa (4) and Mastercard (51-55,
    * 2221-2720) 16, Amex (34, 37) 15 when enabled; 0 when no accepted type matches.
    */
   private static int expectedLength(String number)
   {
      if (!number.matches("\\d+"))
      {
         return 0;
      }
      if (number.startsWith("4"))
      {
         return 16;
      }
      if (number.length() >= 2)
      {
         int prefix = Integer.parseInt(number.substring(0, 2));
         if (prefix >= 51 && prefix <= 55)
         {
            return 16;
         }
         if ((prefix == 34 || prefix == 37) && JudoSDKManager.isAmexEnabled())
         {
            return 15;
         }
      }
      if (number.length() >= 4)
      {
         int prefix = Integer.parseInt(number.substring(0, 4));
         if (prefix >= 2221 && prefix <= 2720)
         {
            return 16;
         }
      }
      return 0;
   }

   private static boolean isValidCardNumber(String number)
   {
      return expectedLength(number) == number.length() && passesLuhn(number);
   }

   private static boolean passesLuhn(String number)
   {
      int sum = 0;
      for (int i = 0; i < number.length(); i++)
      {
         int digit = number.charAt(number.length() - 1 - i) - '0';
         // Every second digit from the right is doubled, its digits summed.
         if (i % 2 == 1)
         {
            digit *= 2;
            if (digit > 9)
            {
               digit -= 9;
            }
         }
         sum += digit;
      }
      return sum % 10 == 0;
   }

   private static boolean isValidExpiry(String expiry)
   {
      if (!expiry.matches("\\d\\d/\\d\\d"))
      {
         return false;
      }
      int month = Integer.parseInt(expiry.substring(0, 2));
      int year = 2000 + Integer.parseInt(expiry.substring(3));
      Calendar now = Calendar.getInstance();
      return month >= 1 && month <= 12
            && year * 12 + month >= now.get(Calendar.YEAR) * 12 + now.get(Calendar.MONTH) + 1;
   }

   /**
    * Amex needs four digits, the other types three.
    */
   private boolean isValidCv2(String cv2)
   {
      return cv2.matches("\\d+") && cv2.length() == (expectedLength(cardNumberEditText.getText().toString()) == 15 ? 4 : 3);
   }

   private abstract static class AfterTextChangedWatcher implements TextWatcher
   {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after)
      {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count)
      {
      }
   }

   /**
    * Callbacks made on the UI thread as the customer types.
    */
   public interface EntryCompleteListener
   {
      /**
       * The number became incomplete or invalid after it had been accepted; the expiry and CV2
       * fields are hidden again.
       */
      void onReturnToCreditCardNumberEntry();

      /**
       * The number is complete and valid.
       */
      void onCreditCardEntered(String number);

      /**
       * Both the expiry date (MM/YY, not past) and the CV2 are valid.
       */
      void onExpiryAndCV2Entered(String expiryDate, String cv2);
   }
}
