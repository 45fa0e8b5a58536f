package com.valraren.gamesdk.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TextInputEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A text input with a tappable icon at its end (e.g. refresh suggestions).
 */
public class ActionTextInputEditText extends TextInputEditText {
    private ActionListener listener;

    public ActionTextInputEditText(Context context) {
        super(context);
    }

    public ActionTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // shows the drawable at the end of the field
    public void setActionIconId(int resId) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
    }

    public void setListener(ActionListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null && isOnActionIcon(event.getX())) {
            listener.onAction();
            return true;
        }
        return super.onTouchEvent(event);
    }

    private boolean isOnActionIcon(float x) {
        Drawable icon = getCompoundDrawablesRelative()[2];
        if (icon == null) {
            return false;
        }
        int iconWidth = icon.getBounds().width();
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            return x <= getPaddingLeft() + iconWidth;
        }
        return x >= getWidth() - getPaddingRight() - iconWidth;
    }
}
