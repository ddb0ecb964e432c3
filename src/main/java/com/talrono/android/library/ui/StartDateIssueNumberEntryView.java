package com.talrono.android.library.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talrono.android.api.ValidationHelper;
import com.talrono.android.api.exception.InvalidDataException;
import com.talrono.android.library.R;
import com.talrono.android.library.utils.UiUtils;

/**
 * Horizontal row holding the start date and issue number fields; forwards their completion events
 * to a single EntryCompleteListener.
 */
public class StartDateIssueNumberEntryView extends LinearLayout
{

   private StartDateEditText startDateEditText;
   private IssueNumberEditText issueNumberEditText;
   private EntryCompleteListener entryCompleteListener;

   public void setEntryCompleteListener(EntryCompleteListener l)
   {
      this.entryCompleteListener = l;
   }

   /**
    * Create a new instance of {@link StartDateIssueNumberEntryView}.
    *
    * @param context {@link Context}
    */
   public StartDateIssueNumberEntryView(Context context)
   {
      super(context);
      init();
   }

   /**
    * Create a new instance of {@link StartDateIssueNumberEntryView}.
    *
    * @param context {@link Context}
    * @param attrs   {@link AttributeSet}
    */
   public StartDateIssueNumberEntryView(final Context context, final AttributeSet attrs)
   {
      super(context, attrs);
      init();
   }

   /**
    * Returns the start date entered into this {@link StartDateIssueNumberEntryView}.
    *
    * @return String start date, or null if there is no text
    */
   public String getStartDate() throws InvalidDataException
   {
      // Stays null only when the field has no Editable; an empty field returns an empty string,
      // not null.
      String startDate = null;
      if (startDateEditText.getText() != null)
      {
         startDate = startDateEditText.getText().toString();
      }
      return startDate;
   }

   /**
    * Returns the issue number entered into this {@link StartDateIssueNumberEntryView}.
    *
    * @return String issue number, or null if there is no text
    */
   public String getIssueNumber() throws InvalidDataException
   {
      String issueNumber = null;
      if (issueNumberEditText.getText() != null)
      {
         issueNumber = issueNumberEditText.getText().toString();
      }
      return issueNumber;
   }

   /**
    * Validate the input data on the issue number field is valid.
    *
    * @return true if the issue number is valid
    */
   public boolean validate()
   {
      // Only checks that the issue number parses as an Integer, so "" fails and "-1" passes;
      // ValidationHelper.checkIssueNumber is not applied here.
      String entry = issueNumberEditText.getText().toString();
      boolean ret = false;
      try
      {
         Integer.valueOf(entry);
         ret = true;
      }
      catch (NumberFormatException e)
      {
      }
      return ret;
   }

   private void init()
   {
      setOrientation(HORIZONTAL);
      setGravity(Gravity.CENTER);
      setWeightSum(2f);
      setPadding(0, UiUtils.toPixels(getContext(), 16), 0, 0);

      // Attaches the inflated layout to this view, so findViewById below can locate both fields;
      // it must run before either lookup.
      LayoutInflater.from(getContext()).inflate(R.layout.startdate_and_issuenumber, this, true);

      startDateEditText = (StartDateEditText) findViewById(R.id.startDateEditText);
      startDateEditText.setEntryCompleteListener(new BackgroundHintTextView.EntryCompleteListener()
      {
         @Override
         public void onEntryComplete(String text)
         {
            // The outer listener is optional; focus still moves on to the issue number field when
            // none is set.
            if (entryCompleteListener != null)
            {
               entryCompleteListener.onStartDateEntered(text);
            }
            // Once the start date is complete, focus moves straight to the issue number, which is
            // created later in init but exists before any typing can happen.
            issueNumberEditText.requestFocus();
         }

         @Override
         public void onProgress(int length)
         {

         }
      });

      issueNumberEditText = (IssueNumberEditText) findViewById(R.id.issueNumberEditText);
      issueNumberEditText.setOnFocusChangeListener(new OnFocusChangeListener()
      {
         @Override
         public void onFocusChange(View v, boolean focused)
         {
            // Reports only when the field loses focus and the text passes checkIssueNumber;
            // invalid entries are dropped without a callback.
            if (!focused && issueNumberEditText.getText() != null)
            {
               String issueNum = issueNumberEditText.getText().toString();

               if (ValidationHelper.checkIssueNumber(issueNum))
               {
                  if (entryCompleteListener != null)
                  {
                     entryCompleteListener.onIssueNumberEntered(issueNum);
                  }
               }
            }
         }
      });
   }

   /**
    * Reset all input on the fields.
    */
   public void reset()
   {
      startDateEditText.setText("");
      issueNumberEditText.setText("");
   }

   @Override
   public boolean requestFocus(int direction, Rect previouslyFocusedRect)
   {
      return super.requestFocus(direction, previouslyFocusedRect);
   }

   /**
    * Callbacks are made on the UI thread from the field listeners; either may fire more than once
    * if the user edits and leaves a field again.
    */
   public interface EntryCompleteListener
   {
      /**
       * Called when a valid issue number is entered and the field loses focus.
       *
       * @param issueNumber is the issue number entered into this
       * {@link StartDateIssueNumberEntryView}.
       */
      void onIssueNumberEntered(String issueNumber);

      /**
       * Called when the start date entry is complete.
       *
       * @param startDate start date input by the customer.
       */
      void onStartDateEntered(String startDate);
   }
}
