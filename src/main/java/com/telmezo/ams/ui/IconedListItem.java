/*
 * One list row holds an id, a label, and either an icon string or a drawable resource id, plus a
 * mutable udn and a selection flag.
 */
package com.telmezo.ams.ui;

public class IconedListItem {
    public String udn;
    public final int id;
    public final String text;
    public final String icon;
    public final int iconResId;
    public boolean isSelected;

    public IconedListItem(final int id, final String text, final String icon) {
        this.id = id;
        this.text = text;
        this.icon = icon;
        this.iconResId = -1;
    }

    public IconedListItem(final int id, final String text, final int iconResId) {
        this.id = id;
        this.text = text;
        this.icon = null;
        this.iconResId = iconResId;
    }

    /**
     * Ids from -4 to 0 do not denote renderers.
     */
    public boolean isRenderer() {
        // For example, ids 0 and -3 give false, while 5 and -5 give true.
        return this.id > 0 || this.id < -4;
    }
}
