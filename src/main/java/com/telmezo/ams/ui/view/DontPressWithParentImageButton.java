/*
 * An ImageButton that refuses to turn pressed while its parent view is pressed. Tapping a
 * pressable parent row therefore does not also show this button as pressed.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

public class DontPressWithParentImageButton extends ImageButton {
	
	public DontPressWithParentImageButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DontPressWithParentImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DontPressWithParentImageButton(Context context) {
		super(context);
	}
	
	/**
	 * Don't become pressed when the press comes from a pressed parent.
	 */
	@Override
	public void setPressed(boolean pressed) {
	    // Only the change to pressed is blocked. Unpressing always reaches the superclass, so the
	    // button is never left stuck in the pressed state.
	    if (pressed && (getParent() instanceof View) && ((View) getParent()).isPressed()) {
	        return;
	    }
	    super.setPressed(pressed);
	}
}
