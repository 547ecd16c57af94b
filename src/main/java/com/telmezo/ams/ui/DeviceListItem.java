/*
 * Holds one device-list entry: an id, a label, and either an icon name or a drawable resource id,
 * plus mutable selection and device fields.
 */
package com.telmezo.ams.ui;

import com.telmezo.ams.R;

public class DeviceListItem
{
    public final int id;
    public final String text;
    public final String icon;
    public final int iconResId;
    public String udn;
    public boolean isSelected;

    private int amsDeviceId;

    public DeviceListItem(int id, String text, String icon)
    {
        this.id = id;
        this.text = text;
        this.icon = icon;
        // -1 marks that the icon is given by name, not by resource.
        this.iconResId = -1;
    }

    public DeviceListItem(int id, String text, int iconResId)
    {
        this.id = id;
        this.text = text;
        this.icon = null;
        this.iconResId = iconResId;
    }

    public boolean isRenderer()
    {
        // Positive ids and ids below -5 count as renderers; ids -5 through 0 do not. For example,
        // -3 gives false and -6 gives true.
        return this.id > 0 || this.id < -5;
    }

    public int getAmsDeviceId()
    {
        return amsDeviceId;
    }

    public void setAmsDeviceId(int amsDeviceId)
    {
        this.amsDeviceId = amsDeviceId;
    }

    public boolean isXbox()
    {
        return this.iconResId == R.drawable.icon_disc_xbox;
    }
}
