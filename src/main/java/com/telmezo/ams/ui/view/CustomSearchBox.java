/*
 * An autocomplete text field that handles the Back key before the input method does. On Back
 * release it hands the event to a registered activity, or, with none set, empties itself and drops
 * focus. It also passes an item-click listener on to its adapter.
 */
package com.telmezo.ams.ui.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.telmezo.ams.ui.SearchAutoCompleteAdapter;

public class CustomSearchBox extends AutoCompleteTextView {
    
    private Activity onKeyUpActivity;
    
    public CustomSearchBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomSearchBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomSearchBox(Context context) {
        super(context);
    }
    
    public void setOnKeyUpActivity(Activity onKeyUpActivity) {
        this.onKeyUpActivity = onKeyUpActivity;
    }
    
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    // Only the release of Back is acted on. Returning false leaves the event unconsumed, so the
    // input method and the rest of the key dispatch still see it.
    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
        if (onKeyUpActivity != null) {
            onKeyUpActivity.onKeyUp(keyCode, event);
        } else {
            this.setText("");
            this.clearFocus();
        }
    }
    return false;
    }

    public void setOnAddItemTextListener(AdapterView.OnItemClickListener addItemTextListener) {
        // The listener is dropped silently when no adapter is set or the adapter is another type,
        // so setAdapter has to be called first.
        if (this.getAdapter() instanceof SearchAutoCompleteAdapter) {
            SearchAutoCompleteAdapter adapter = (SearchAutoCompleteAdapter) this.getAdapter();
            adapter.setOnAddItemTextListener(addItemTextListener);
        }
    }
}
