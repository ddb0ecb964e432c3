/*
 * Runs a small activity, laid out as a full-width, content-high window, that other screens open
 * for a result. Each show overload packs message, title and mode into intent extras and calls
 * startActivityForResult, and onCreate reads them back to fill the layout. In confirmation mode
 * both buttons stay and may take custom labels. In alert mode the cancel button is hidden and OK
 * takes full width. The button handlers set RESULT_CANCELED or RESULT_OK and finish, and the
 * caller receives that in onActivityResult.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.utils.UiUtils;

public class Dialog extends Activity {
    /**
     * Request code used by every overload except the one that takes requestCode explicitly.
     */
    public static final int REQUEST_DIALOG = 10;
    /**
     * No show overload sets either button label extra, so custom labels must be put on the intent
     * by the caller.
     */
    public static final String EXTRA_CANCEL_BUTTON = "extra_cancel_button";
    public static final String EXTRA_OK_BUTTON = "extra_ok_button";
    public static final String EXTRA_TITLE = "extra_dialog_title";
    public static final String EXTRA_CONTENT = "extra_dialog_content";
    /**
     * Holds an int gravity read in onCreate; only the gravity overload of show sets it.
     */
    public static final String EXTRA_IS_CENTERED ="extra_dialog_is_centred_content";
    public static final String KEY_MODE_CONFIRM = "extra_dialog_confirmation";
    private FrameLayout mRootView;

    public static void show(Activity pActivity, String pMessage, String pTitle, boolean isConfirmationMode) {
        Intent intent = new Intent(pActivity, Dialog.class);
        intent.putExtra(EXTRA_CONTENT, pMessage);
        intent.putExtra(EXTRA_TITLE, pTitle);
        intent.putExtra(KEY_MODE_CONFIRM, isConfirmationMode);
        pActivity.startActivityForResult(intent, REQUEST_DIALOG);
    }

    /**
     * Delegates to the requestCode overload with REQUEST_DIALOG and confirmation mode on.
     */
    public static void show(Activity pActivity, int pMessage, int pTitle) {
        show(pActivity, pMessage, pTitle, REQUEST_DIALOG, true);
    }

    /**
     * Always uses confirmation mode. The gravity is passed through as given, and a negative value
     * leaves the layout's own gravity.
     */
    public static void show(Activity pActivity, int pMessage, int pTitle, int gravity) {
        Intent intent = new Intent(pActivity, Dialog.class);
        intent.putExtra(EXTRA_CONTENT, pActivity.getString(pMessage));
        intent.putExtra(EXTRA_TITLE, pActivity.getString(pTitle));
        intent.putExtra(KEY_MODE_CONFIRM, true);
        intent.putExtra(EXTRA_IS_CENTERED, gravity);
        pActivity.startActivityForResult(intent, REQUEST_DIALOG);
    }

    public static void show(Activity pActivity, int pMessage, int pTitle, int requestCode, boolean isConfirmationMode) {
        Intent intent = new Intent(pActivity, Dialog.class);
        intent.putExtra(EXTRA_CONTENT, pActivity.getString(pMessage));
        intent.putExtra(EXTRA_TITLE, pActivity.getString(pTitle));
        intent.putExtra(KEY_MODE_CONFIRM, isConfirmationMode);
        pActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_dialog);
        // Full width with height wrapped to the content, set on the window before the content
        // frame's parent gets params of the same shape.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        ((FrameLayout) mRootView.getParent()).setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));


        UiUtils.setText(mRootView,  R.id.txt_content, getIntent().getStringExtra(EXTRA_CONTENT));
        // a non-negative value is used as the content's gravity
        if(getIntent().getIntExtra(EXTRA_IS_CENTERED, -1)>=0)
        ((TextView) findViewById(R.id.txt_content)).setGravity(getIntent().getIntExtra(EXTRA_IS_CENTERED, -1));

        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        // Defaults to true, so an intent without the key shows both buttons.
        if (getIntent().getBooleanExtra(KEY_MODE_CONFIRM, true)) {
            // trySetText skips empty or missing labels, which keeps the layout's own text.
            trySetText(R.id.btn_cancel, getIntent().getStringExtra(EXTRA_CANCEL_BUTTON));
            trySetText(R.id.btn_ok, getIntent().getStringExtra(EXTRA_OK_BUTTON));
        } else {
            activateAlertMode();
        }
    }

    private void activateAlertMode() {
        findViewById(R.id.btn_cancel).setVisibility(View.GONE);
        // With cancel gone, OK is given full width.
        findViewById(R.id.btn_ok).setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private void trySetText(int pViewId, String pStringExtra) {
        if (!TextUtils.isEmpty(pStringExtra)) {
            UiUtils.setText(mRootView, pViewId, pStringExtra);
        }
    }

    /**
     * Leaving by Back also returns RESULT_CANCELED, the platform default when no result is set.
     */
    public void onCancel(View button) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void onOk(View button) {
        setResult(RESULT_OK);
        finish();
    }
}
