/*
 * A linear animation that grows a view in a LinearLayout from 0 to a target height (EXPAND) or
 * shrinks it from that height to 0 (COLLAPSE). It works by changing the view's layout height on
 * each frame and requesting layout. The constructor sets the starting height and makes the view
 * visible at once, so the view is already visible when the animation begins.
 */
package com.telmezo.ams.ui.view;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class CustomSlideAndPushAnimation extends Animation {

    public static final int COLLAPSE = 1;
    public static final int EXPAND = 0;

    private int mType;
    private int mEndHeight;
    private View mView;
    private LinearLayout.LayoutParams mLayoutParams;

    public CustomSlideAndPushAnimation(View view,
            int duration, int type, int endHeight) {
           setDuration(duration);
           mView = view;
           mType = type;
           mEndHeight = endHeight;
           setInterpolator(new LinearInterpolator());
           // The view must sit in a LinearLayout, or this cast throws.
           mLayoutParams = (LinearLayout.LayoutParams) mView.getLayoutParams();
           if (mType == EXPAND) {
           mLayoutParams.height = 0;
           } else {
           mLayoutParams.height = mEndHeight;
           }
           if (mView.getVisibility() != View.VISIBLE) {
           mView.setVisibility(View.VISIBLE);
           }
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            if (mType == EXPAND) {
                // Example: with endHeight 200 at time 0.25, expand gives a height of 50 and
                // collapse gives 150.
                mLayoutParams.height = (int) (mEndHeight * interpolatedTime);
            } else {
                mLayoutParams.height = (int) (mEndHeight
                        * (1 - interpolatedTime));
            }
            mView.requestLayout();
        } else {
            // At the end, expand snaps to the exact target, undoing any truncation by the int
            // cast. Collapse instead hides the view with GONE and leaves its last interpolated
            // height as it is.
            if (mType == EXPAND) {
                mLayoutParams.height = mEndHeight;
                mView.requestLayout();
            } else {
                mView.clearAnimation();
                mView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean willChangeBounds() {
        return true;
     }
}
