/*
 * Supplies the rows of a settings list whose length and layouts depend on whether a Wibi session
 * is logged in: four rows without it, five with it. Row 0 is always the Facebook account entry,
 * and row 1 is the Wibi username only while logged in. The what's new, user guide and about rows
 * follow, each shifted down one position when the Wibi row is present.
 */
package com.telmezo.ams.ui.view;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FacebookLoginUtil;
import com.telmezo.ams.facebook.FacebookUtil;
import com.telmezo.ams.ui.AmsActivity;
import com.telmezo.ams.wibi.WibiSessionManager;
import com.facebook.ProfilePictureView;
import com.facebook.Session;

public class SettingsListAdapter extends BaseAdapter {

    private AmsActivity context;
    private LayoutInflater inflater;
    /**
     * Stays null except on extra-large screens, where the constructor loads a condensed font;
     * getView applies it to the Facebook subtitle only.
     */
    Typeface font =  null;

    public SettingsListAdapter(AmsActivity c) {
        context = c;
        inflater = context.getLayoutInflater();
        if(AmsApplication.isXLarge()) {
            font = Typeface.createFromAsset(context.getAssets(),"fonts/helvetica_neue_condensed.ttf");
        }
        
    }

    public int getCount() {
        // The extra row is the Wibi account entry at position 1.
        return WibiSessionManager.isUserLoggenIn() ? 5 : 4;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position,
                        View convertView,
                        ViewGroup parent) {
        View result;

        // A fresh row is inflated on every call instead of reusing convertView, so the chosen
        // layout never has to match a recycled row of a different type.
        if (position == 0){
            result = inflater.inflate(R.layout.settings_fb_item, null);                
        }else if (position == 1 && WibiSessionManager.isUserLoggenIn()){
            result = inflater.inflate(R.layout.settings_wibi_item, null); 
        }else{
            result = inflater.inflate(R.layout.settings_item, null); 
        }
            
        TextView title = (TextView) result.findViewById(R.id.menu_title);
        TextView subtitle = (TextView) result.findViewById(R.id.menu_subtitle);
        
        if (position == 0){
            ProfilePictureView icon = (ProfilePictureView) result.findViewById(R.id.settings_icon);
            title.setText(context.getString(R.string.lstr_facebook_title));
            if(font != null) subtitle.setTypeface(font);
            // The Facebook row prefers the cached user. Failing that, it uses an open active
            // session, whose profile FacebookUtil loads into the subtitle and picture. Otherwise
            // it shows the login prompt and clears the picture.
            if (FacebookLoginUtil.user != null){
                subtitle.setText(FacebookLoginUtil.user.getName());
                icon.setUserId(FacebookLoginUtil.user.getId());
            }else{
                Session session = Session.getActiveSession();
                if (session != null && session.getState().isOpened()) 
                {
                    FacebookUtil.loadFacebookProfile(subtitle, icon, context, session);
                } else {
                    subtitle.setText(context.getString(R.string.lstr_facebook_login));
                    icon.setUserId(null);
                }
            }
        }else if (position == 1 && WibiSessionManager.isUserLoggenIn()){
            subtitle.setText(WibiSessionManager.getUsername());
        }else if ((position == 1 && !WibiSessionManager.isUserLoggenIn()) || (position == 2 && WibiSessionManager.isUserLoggenIn())){
            title.setText(context.getString(R.string.lstr_settings_whats_new_title));
            result.findViewById(R.id.settings_icon).setVisibility(View.GONE);
        }else if ((position == 2 && !WibiSessionManager.isUserLoggenIn()) || (position == 3 && WibiSessionManager.isUserLoggenIn())){
            title.setText(context.getString(R.string.lstr_settings_userguide_title));
            result.findViewById(R.id.settings_icon).setVisibility(View.GONE);
        }else if ((position == 3 && !WibiSessionManager.isUserLoggenIn()) || (position == 4 && WibiSessionManager.isUserLoggenIn())){
            title.setText(context.getString(R.string.lstr_settings_about_title));
            result.findViewById(R.id.settings_icon).setVisibility(View.GONE);
        }

        return result;
    }
}
