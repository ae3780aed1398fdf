package io.crossroad.app.activities;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import io.crossroad.app.R;

/**
 * Full-screen dialog showing the FAQ text. The back key closes it.
 */
public class FaqDialog extends Dialog {

    public FaqDialog(Context context) {
        super(context, R.style.AppTheme);
        // The title feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_faq);
    }
}
