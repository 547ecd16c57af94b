/*
 * Builds an expandable list of channel groups from the sharing service's channel list and shows
 * each group's channels as rows of three icons. The constructor groups the channels once and keeps
 * the groups in the order each name first appears. getChildrenCount and getChildView then map each
 * row to three consecutive channel indexes. Tapping an icon checks connectivity and availability,
 * then starts a selector activity looked up by class name. Group headers carry a separator view
 * whose id comes from the group position, so the expand and collapse callbacks can find it again.
 */
package com.telmezo.ams.ui.expandlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CustomExpandableListAdapter extends BaseExpandableListAdapter {
    /**
     * Channels shown per child row. The row layout must have at least this many ImageView
     * children, because getChildView reads slots 0 to ITEMS_PER_ROW-1 by index.
     */
    private static final int ITEMS_PER_ROW = 3;
    
    private LayoutInflater mInflater;
    private Activity mActivity;
    /**
     * Channels keyed by group name. Every name in mGroupNames has an entry here, since the
     * constructor fills both together.
     */
    private HashMap<String, ExpandListGroup> mGroups;
    /**
     * Group names in the order their first channel arrived. Group positions index this list.
     */
    private ArrayList<String> mGroupNames;
    /**
     * Expanded flag taken from the first channel of each group. Later channels of the same group
     * don't overwrite it.
     */
    private Map<String, Boolean> mGroupsServerState;


    private Typeface mFont;
    private final int mTenDPinPx;
    private final int mFiveDPinPx;
    /**
     * Base added to a group position to form the header separator's view id; for example, group 2
     * gets id 10002.
     */
    private static final int BOTTOM_LINE_SEPARATOR_ID = 10000;


    public CustomExpandableListAdapter(Activity activity) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mGroups = new HashMap<String, ExpandListGroup>();
        mGroupNames = new ArrayList<String>();
        mGroupsServerState = new HashMap<String, Boolean>();

        mTenDPinPx = (int) CommonUtil.convertDpToPixel(10, mActivity);
        mFiveDPinPx = (int) CommonUtil.convertDpToPixel(5,mActivity);

        try {
            Channel[] list = AmsApplication.getApplication().getSharingService()
                    .getChannels();

            for (Channel channel : list) {
                String groupName = channel.getGroupName();
                boolean groupExpanded = channel.isGroupExpanded();

                ExpandListGroup g;
                // The first channel with a given name creates its group and later ones append to
                // it, so channel order within a group follows the service's list.
                if (!mGroups.containsKey(groupName)) {
                    g = new ExpandListGroup(groupName);
                    g.add(channel);
                    mGroups.put(groupName, g);
                } else {
                    g = mGroups.get(groupName);
                    g.add(channel);
                }

                if (!mGroupNames.contains(groupName)) {
                    mGroupNames.add(groupName);
                }

                if (!mGroupsServerState.containsKey(groupName)) {
                    mGroupsServerState.put(groupName, groupExpanded);
                }

            }
        } catch (Exception e) {
            // Channels could not be fetched; the adapter stays empty
        }

        // Typeface applied to every group header title in getGroupView.
        mFont = Typeface.createFromAsset(
                AmsApplication.getApplication().getAssets(), "fonts/GOTHIC.TTF");

    }


    /**
     * Returns null past the end of the group. getChildView relies on this to leave the trailing
     * slots of the last row empty.
     */
    public Object getChild(int groupPosition, int childPosition) {
        String groupName = mGroupNames.get(groupPosition);
        ArrayList<Channel> channels = mGroups.get(groupName).getChannels();

        if (childPosition < channels.size()) {
            return channels.get(childPosition);
        }

        return null;
    }

    /**
     * Ids are row positions within the group.
     */
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    public View getChildView(final int groupPosition, final int childPosition,
            final boolean isLastChild, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.channel_row, parent, false);
        }

        //Here we inflate a set of 3 items per row
        //The original set comes as a collapsed group
        //We just calculate the boundaries of which items to take
        int start = childPosition * ITEMS_PER_ROW;
        int end = start + ITEMS_PER_ROW;

        // Row r covers channel indexes 3r to 3r+2. For example, row 2 of a 7-channel group tries
        // 6, 7 and 8: it shows channel 6 in slot 0 and leaves slots 1 and 2 invisible.
        for (int idx = start; idx < end; idx++) {

            ViewGroup p = (ViewGroup) convertView;

            int offset = idx % ITEMS_PER_ROW;
            ImageView gridIcon = (ImageView) p.getChildAt(offset);
            // Hidden first because convertView may be a recycled row still showing another
            // channel. Only slots that get a channel are made visible again, and INVISIBLE keeps
            // the empty slots' space in the row.
            gridIcon.setVisibility(View.INVISIBLE);

            final Channel channel = (Channel) getChild(groupPosition, idx);

            if (channel != null) {
                
                // Built-in local channels use fixed negative ids
                if (channel.getChannelId() == -1) {
                    gridIcon.setImageResource(R.drawable.picker_item_image);
                } else if (channel.getChannelId() == -2) {
                    gridIcon.setImageResource(R.drawable.picker_item_audio);
                } else if (channel.getChannelId() == -3) {
                    gridIcon.setImageResource(R.drawable.picker_item_video);
                } else if (channel.getChannelId() == -4) {
                    gridIcon.setImageResource(R.drawable.my_network);
                } else {
                    // Uses the cached bitmap when it is valid. Otherwise it shows the default icon
                    // and registers an observer holding this ImageView, so the image can be set
                    // once loaded. The Handler binds to the thread running getChildView.
                    String imageUrl = channel.getIconUrl();
                    BitmapHelper bh = BitmapHelper.getInstance();
                    Bitmap bitmap = bh.getBitmap(imageUrl);
                    if (BitmapUtils.isBitmapValid(bitmap)) {
                        gridIcon.setImageBitmap(bitmap);
                    } else {
                        gridIcon.setImageResource(R.drawable.channel_default);
                        BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                        BitmapObserver observer =
                                new BitmapObserver(gridIcon, bitmapMeta, new Handler());
                        bh.registerBitmapObserver(mActivity, observer);
                    }
                }

                gridIcon.setVisibility(View.VISIBLE);

                // Set on every bind because a tap below disables the icon; rebinding a recycled
                // row re-enables the slot.
                gridIcon.setClickable(true);
                gridIcon.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // Because of short-circuit evaluation at most one dialog appears: when
                        // offline for a non-built-in channel, the availability check is skipped.
                        if (!isNetworkNeeded(channel) && isChannelAllowed(channel)) {
                            // Blocks repeat taps while the activity starts. The icon stays
                            // disabled until the row is bound again, including when the class
                            // lookup below fails and returns early.
                            v.setClickable(false);

                            // Just fix up for current possibility of old
                            // RemoteSelector
                            if (channel.getSelectorClass().equals("RemoteSelector")) {
                                channel.setSelectorClass("RemoteSelectorV2");
                            }

                            // The selector class is found by name: "X" maps to
                            // com.telmezo.ams.ui.X, or to com.telmezo.ams.ui.xlarge.XXLarge on
                            // extra-large screens.
                            String selectorActivityClass;
                            if (AmsApplication.isXLarge()) {
                                selectorActivityClass = "com.telmezo.ams.ui.xlarge." + channel.getSelectorClass()
                                        + "XLarge";
                            } else {
                                selectorActivityClass = "com.telmezo.ams.ui." + channel.getSelectorClass();
                            }

                            Intent i;
                            try {
                                i = new Intent(mActivity, Class.forName(selectorActivityClass));
                            } catch (ClassNotFoundException ex) {
                                Log.w("IMS:HomeActivity", "error: " + ex.getMessage());
                                return;
                            }

                            i.putExtra("com.telmezo.ams.channel", channel);
                            // The optional extras are added only when set, so the receiving
                            // activity finds them absent rather than null.
                            if (channel.getRootId() != null) {
                                i.putExtra("com.telmezo.ams.rootId", channel.getRootId());
                            }
                            
                            if (channel.getTitle() != null) {
                                i.putExtra("com.telmezo.ams.channelTitle", channel.getTitle());
                            }
                            
                            i.putExtra("com.telmezo.ams.supportsSearch", channel.isSupportsSearch());


                            // Launched with request code 0 for every channel.
                            mActivity.startActivityForResult(i, 0);
                        }
                    }
                });
            }

        }


        // Both branches set padding because a recycled row may come from either position. Only the
        // last row of a group gets the 5dp bottom gap.
        if (isLastChild) {
            convertView.setPadding(mTenDPinPx, 0, mTenDPinPx, mFiveDPinPx);

        } else {
            convertView.setPadding(mTenDPinPx, 0, mTenDPinPx, 0);

        }


        return convertView;
    }


    /**
     * Rows needed to hold all channels, rounded up. Seven channels give 7/3 = 2, plus 1 for the
     * remainder, so 3 rows; an empty group gives 0.
     */
    public int getChildrenCount(int groupPosition) {
        String groupName = mGroupNames.get(groupPosition);
        ArrayList<Channel> channels = mGroups.get(groupName).getChannels();

        int childrenCount = channels.size();

        childrenCount = childrenCount / ITEMS_PER_ROW;
        if ((channels.size() % ITEMS_PER_ROW) != 0) {
            childrenCount ++;
        }

        return childrenCount;
    }

    public Object getGroup(int groupPosition) {
        String groupName = mGroupNames.get(groupPosition);
        return mGroups.get(groupName);
    }

    /**
     * mGroups and mGroupNames hold the same names, so this equals the length of the position list.
     */
    public int getGroupCount() {
        return mGroups.size();
    }

    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    public String getGroupName(int groupPosition) {
        return mGroupNames.get(groupPosition);
    }

    public View getGroupView(int groupPosition, boolean isExpanded,
            View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.channel_group_header,
                    parent, false);
        }

        ExpandListGroup group = (ExpandListGroup) getGroup(groupPosition);
        TextView tv = (TextView) convertView.findViewById(R.id.grid_row_header);
        tv.setTypeface(mFont);
        tv.setText(group.getName());

        // The header must be a LinearLayout whose third child is the separator. Its id is
        // reassigned on every bind because recycled headers can move to another group position.
        View v = ((LinearLayout)convertView).getChildAt(2);
        v.setId(groupPosition + BOTTOM_LINE_SEPARATOR_ID);
        if (!isExpanded) {
            v.setVisibility(View.GONE);
        } else {
            v.setVisibility(View.VISIBLE);
        }


        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Rows are never selectable as a whole; each icon's own listener handles taps.
     */
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Returns true when the device is offline and the channel is not one of the built-in ids -1 to
     * -4, after showing a modal alert whose OK button only dismisses it. Built-in channels never
     * need the network here.
     */
    private boolean isNetworkNeeded(Channel channel) {
        boolean needed = false;
        if (!NetworkUtil.isOnline()
                && channel.getChannelId() != -1
                && channel.getChannelId() != -2
                && channel.getChannelId() != -3
                && channel.getChannelId() != -4) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("No internet connection").setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
            needed = true;
        }

        return needed;
    }

    /**
     * Shows a modal alert and returns false when the channel isn't allowed; otherwise returns true
     * without any UI.
     */
    private boolean isChannelAllowed(Channel channel) {
        boolean allowed = false;
        if (!channel.isAllowed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setMessage("This channel is not available in this country.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            allowed = true;
        }

        return allowed;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);

        // Searches the activity's view tree for the id assigned in getGroupView. The result is
        // null when that header is not currently in the hierarchy, hence the check.
        View v = mActivity.findViewById(groupPosition + BOTTOM_LINE_SEPARATOR_ID);
        if (v != null) {
            v.setVisibility(View.GONE);
        }

    }

    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);


        View v = mActivity.findViewById(groupPosition + BOTTOM_LINE_SEPARATOR_ID);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
    
    
    /**
     * Returns the adapter's own map rather than a copy, so a caller's changes show up in later
     * calls.
     */
    public Map<String, Boolean> getGroupsExpandedServerState() {
        return mGroupsServerState;
    }
    
    
}
