/*
 * Text view that loads the font asset named by the font_name string resource and applies it on
 * creation.
 */
package io.crossroad.app.utils.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import io.crossroad.app.R;

public class FontTextView extends TextView {


    private static String fontName;

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fontName = context.getString(R.string.font_name);
        // The layout editor's preview skips asset loading and keeps the default typeface.
        if (!isInEditMode())
            init();
    }

    private void init() {
        Typeface font = Typeface.createFromAsset(getContext().getAssets(), fontName);
        this.setTypeface(font);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
    }


}
