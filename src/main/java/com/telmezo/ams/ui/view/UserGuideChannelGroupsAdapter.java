/*
 * Shows one row per distinct channel group and lets the user toggle each group's expanded flag by
 * tapping its row, with the flag drawn as a checkbox image. The constructor gathers group names
 * and server flags from the sharing service's channels. initGroupsExpandedState then picks each
 * group's starting flag from a comma-separated index list in shared preferences, falling back to
 * the server flags. Taps flip flags in a position-indexed array, and saveGroupExpandedStates
 * writes the expanded indices back for the next construction.
 */
package com.telmezo.ams.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserGuideChannelGroupsAdapter extends BaseAdapter implements View.OnClickListener {
    private LayoutInflater mInflater;
    private Activity mContext;
    /**
     * Holds group names in first-seen order; a row's position is its index both here and in
     * mGroupsExpandedState.
     */
    private ArrayList<String> mGroupNames;
    private Map<String, Boolean> mGroupsServerState;
    private boolean []mGroupsExpandedState; 

    public UserGuideChannelGroupsAdapter(Activity context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mGroupsServerState = new HashMap<String, Boolean>();
        mGroupNames = new ArrayList<String>();
        try {
            // Any exception while fetching or walking the channels is swallowed, leaving whatever
            // groups were gathered so far, possibly none.
            Channel[] list = AmsApplication.getApplication().getSharingService().getChannels();
            for(Channel channel : list) {
                String groupName = channel.getGroupName();
                boolean groupExpanded = channel.isGroupExpanded();
                if (!mGroupNames.contains(groupName)) {
                    mGroupNames.add(groupName);
                }
                // Only the first channel of a group sets its server flag. Every name added to
                // mGroupNames gets an entry here in the same pass, so lookups by those names never
                // return null.
                if (!mGroupsServerState.containsKey(groupName)) {
                    mGroupsServerState.put(groupName, groupExpanded);
                }
            }
        } catch (Exception e) {
        }
        initGroupsExpandedState();
    }
    
    public int getCount() {
        return mGroupNames.size();
    }

    public String getItem(int position) {
        return mGroupNames.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    private boolean isGroupExpanded(int position){
        return mGroupsExpandedState[position];
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.userguide_group_listview_item, parent, false);
        }

        TextView groupName = (TextView) convertView.findViewById(R.id.group_name);
        groupName.setText(getItem(position));
        // onClick reads this position tag to know which group was tapped.
        convertView.setTag(position);        
        
        ImageView groupCheckBox = (ImageView) convertView.findViewById(R.id.group_checkbox);
        boolean isGroupExpanded = isGroupExpanded(position);
        if(isGroupExpanded) {
            groupCheckBox.setVisibility(View.VISIBLE);
        } else {
            groupCheckBox.setVisibility(View.GONE);
        }

        convertView.setOnClickListener(this);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are positions, and the group list does not change after construction.
        return true;
    }

    private void initGroupsExpandedState(){
        int groupCount = getCount();
        mGroupsExpandedState = new boolean[groupCount];

        //Try to read groups state from shared preferences
        SharedPreferences settings = mContext.getSharedPreferences("KEY_EXPANDABLE_SAVED_STATE", Context.MODE_PRIVATE);
        String expandedGroupIdsListString = settings.getString("KEY_EXPANDABLE_SAVED_STATE", null);
        
        //If we managed to read info from shared preferences than use it 
        if (expandedGroupIdsListString != null){
            if (expandedGroupIdsListString.length() > 0){
                boolean onlyTheFirstTwoGroupsAreExpanded = true;
                // The whitespace-tolerant comma pattern turns, say, "0, 2" into "0" and "2".
                List<String> expandedGroupIdsList = Arrays.asList(expandedGroupIdsListString.split("\\s*,\\s*"));
                for (String groupId: expandedGroupIdsList) {
                    int gid = Integer.valueOf(groupId);
                    
                    // Indices outside the current group count are ignored, yet they still count as
                    // a group other than 0 or 1 below.
                    if (gid >= 0 && gid < groupCount) mGroupsExpandedState[gid] = true;
                    
                    if(gid != 0 && gid != 1){
                        onlyTheFirstTwoGroupsAreExpanded = false;
                    }
                }
                
                // A saved list of exactly groups 0 and 1 is treated like no saved state and
                // replaced by the server flags. For example, "0,1" restores the server flags,
                // while "0,2" expands groups 0 and 2 only.
                if(onlyTheFirstTwoGroupsAreExpanded && expandedGroupIdsList.contains("0") && expandedGroupIdsList.contains("1")){
                    //Restore groups state from server info
                    for (int i = 0; i < groupCount; i++) mGroupsExpandedState[i] = mGroupsServerState.get(mGroupNames.get(i));
                }
            }else{
                //Collapse all groups
                for (int i = 0; i < groupCount; i++) mGroupsExpandedState[i] = false; 
            }
        }else{
            //Restore groups state from server info
            for (int i = 0; i < groupCount; i++) mGroupsExpandedState[i] = mGroupsServerState.get(mGroupNames.get(i));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof Integer) {
            int groupId = (Integer) v.getTag();
            boolean isGroupExpanded = isGroupExpanded(groupId);
            // Toggling and then notifying makes the list rebind, so getView shows or hides the
            // checkbox for the new flag.
            setGroupExpandedStates(groupId, !isGroupExpanded);
            notifyDataSetChanged();
        }
    }
    
    private void setGroupExpandedStates(int position, boolean isExpanded) {
        mGroupsExpandedState[position] = isExpanded;
    }
    
    public void saveGroupExpandedStates() {
        StringBuilder expandedGroupIdsList = new StringBuilder();
        int groupCount = getCount();
        for (int i = 0; i < groupCount; i++) {
            if (isGroupExpanded(i)) {
                // With three groups where 0 and 2 are expanded, this builds "0,2" once the
                // trailing comma is removed. With none expanded it builds an empty string, which
                // the next load reads as all collapsed.
                expandedGroupIdsList.append(Long.toString(i)).append(",");
            }
        }
        if (expandedGroupIdsList.length() > 0) {
            int lastCharPos = expandedGroupIdsList.length() - 1;
            if (expandedGroupIdsList.charAt(lastCharPos) == ',') {
                expandedGroupIdsList.deleteCharAt(lastCharPos);
            }
        }
        
        SharedPreferences settings = mContext.getSharedPreferences("KEY_EXPANDABLE_SAVED_STATE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("KEY_EXPANDABLE_SAVED_STATE", expandedGroupIdsList.toString());
        // commit writes synchronously; the saved list takes effect only when a new adapter is
        // constructed.
        editor.commit();
    }
}
