/*
 * Wraps PopupWindow so that back-key handling lives in one listener set on the content view.
 */
package com.zalvora.fastcamera;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A focusable popup with a back listener on its content. Where the popup's window takes the back
 * key itself and closes the popup before its content sees the key, the listener is handed that
 * release, once; a popup closed by its own buttons or by the code only closes.
 */
class BackKeyPopupWindow extends PopupWindow
{
    private final View.OnKeyListener backListener;

    BackKeyPopupWindow(View contentView, int width, int height, View.OnKeyListener backListener)
    {
        super(contentView, width, height, true);
        this.backListener = backListener;
        // Without focus in touch mode the content view would get no key events, and the listener
        // would never see back.
        contentView.setFocusableInTouchMode(true);
        contentView.setOnKeyListener(backListener);
    }

    @Override
    public void dismiss()
    {
        KeyEvent release = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The window still tracks the back press that it is closing on.
        KeyEvent.DispatcherState keys = isShowing() ? getContentView().getKeyDispatcherState() : null;
        super.dismiss();
        if (keys != null && keys.isTracking(release))
            backListener.onKey(getContentView(), KeyEvent.KEYCODE_BACK, release);
    }
}
