/*
 * Callback through which the content list hands over the item the user tapped.
 */
package com.telmezo.ams.ftug;

public interface ContentClickListener {
	void onContentClick(SelectContentItem selectedItem);
}
