/*
 * A Button that refuses to turn pressed while its parent view is pressed. Tapping a pressable
 * parent row therefore does not also light up this button.
 */
package com.telmezo.ams.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

public class DontPressWithParentButton extends Button {
	
	public DontPressWithParentButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DontPressWithParentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public DontPressWithParentButton(Context context) {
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
