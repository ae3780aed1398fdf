package io.crossroad.app.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class EditTextBack extends EditText {
    OnBackButtonListener _listener;

    public EditTextBack(Context context) {
        super(context);
    }

    public EditTextBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackButtonListener(OnBackButtonListener l) {
        _listener = l;
    }

    /**
     * Only the release of the back key reaches the listener. When the listener returns true,
     * super.onKeyPreIme is skipped and true is returned: the key is handled.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            if (_listener != null && _listener.OnEditTextBackButton()) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }


    /**
     * Return true to take the back press away from the default handling.
     */
    public interface OnBackButtonListener {
        public boolean OnEditTextBackButton();
    }

}
