/*
 * Infers whether the soft keyboard is showing from height changes during layout measurement, and
 * reports this to one registered listener. On each onMeasure pass, the height the parent proposes
 * is compared with the current laid-out height. A shrink of more than 50 dp is reported as
 * keyboard shown, and a growth of more than 50 dp as keyboard hidden. The context is kept only to
 * convert that threshold from dp to pixels.
 */
package com.telmezo.ams.account;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.telmezo.ams.util.CommonUtil;

/**
 * This layout allows to detect when the keyboard is shown or hidden.
 */
public class RegistrationLayout extends RelativeLayout {
    /**
     * Only one listener is held; addKeyboardListener replaces any earlier one, and passing null
     * turns notifications off.
     */
    private IKeyboardChanged listener;
    private Context context;

    public RegistrationLayout(Context context) {
        super(context);
        this.context = context;
    }

    public RegistrationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public RegistrationLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Adds listener that will be notified when keyboard will be shown/hidden.
     * @param listener IKeyboardChanged listener
     */
    public void addKeyboardListener(IKeyboardChanged listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        int actualHeight = getHeight();
        int diff = (int) CommonUtil.convertDpToPixel(50, context);
        // Example: if 50 dp is 100 px, a current height of 1000 with a proposed 600 reports shown,
        // while a proposed 950 reports nothing because the change is within the threshold.
        if (actualHeight > proposedheight && Math.abs(actualHeight - proposedheight) > diff) {
            if (listener != null) {
                listener.onKeyboardShown();
            }
        } else if (actualHeight < proposedheight && Math.abs(actualHeight - proposedheight) > diff) {
            if (listener != null) {
                listener.onKeyboardHidden();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public interface IKeyboardChanged {
        public void onKeyboardShown();
        public void onKeyboardHidden();
    }
}
