/*
 * Shows the logged-in Facebook account's name and profile picture with a logout button, and closes
 * straight away when nothing is logged in. If FacebookFacade has no profile yet, a ProfileTracker
 * handed to FacebookSettingsActivity fills the views once one arrives. Logout ends the session,
 * relaunches MainActivity in a fresh task and backs out of this screen.
 */
package com.telmezo.ams.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.MainActivity;
import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FacebookFacade;
import com.telmezo.ams.ui.FacebookSettingsActivity;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.widget.ProfilePictureView;

public class FacebookSettingsFragment extends Fragment implements View.OnClickListener {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fb_settings_fragment, container, false);
        initUI(view, getArguments());
        return view;
    }
    
    private void initUI(View view, Bundle args) {
        if (view.findViewById(R.id.settings_label) != null) {
            ((TextView) view.findViewById(R.id.settings_label)).setTypeface(AmsApplication.fontBold);
            ((TextView) view.findViewById(R.id.settings_label)).getPaint().setSubpixelText(true);
        }
        
        // Closing here happens inside onCreateView, so the view is still returned but none of its
        // buttons are wired.
        if(!FacebookFacade.isLoggedIn()) {
            close();
        } else {
            final TextView title = ((TextView) view.findViewById(R.id.fb_settings_title));
            title.setTypeface(AmsApplication.fontRegular);
            title.getPaint().setSubpixelText(true);

            final ProfilePictureView icon = ((ProfilePictureView) view.findViewById(R.id.fb_settings_icon));
            icon.setBackgroundColor(getResources().getColor(R.color.full_transparent));
            
            Profile fbProfile = FacebookFacade.getFacebookProfile();
            if(fbProfile != null) {
                title.setText(fbProfile.getName());
                icon.setProfileId(fbProfile.getId());
            } else if (FacebookFacade.isLoggedIn()) {
                if(getActivity() instanceof FacebookSettingsActivity) {
                    ((FacebookSettingsActivity) getActivity()).setFbprofileTracker(new ProfileTracker() {
                        @Override
                        protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                            if(currentProfile != null) {
                                // A profile with a null name shows "---"; a null profile clears
                                // both the title and the picture.
                                title.setText(currentProfile.getName() != null ? currentProfile.getName() : "---");
                                icon.setProfileId(currentProfile.getId());
                            } else {
                                title.setText("");
                                icon.setProfileId(null);
                            }
                        }
                    });
                }
                
                FacebookFacade.loadFacebookProfile();
            } else {
                title.setText("");
                icon.setProfileId(null);
            }
            
            View btnLogout = view.findViewById(R.id.button_logout);
            btnLogout.setOnClickListener(this);
            TextView tvLogout = ((TextView) view.findViewById(R.id.button_logout));
            tvLogout.setTypeface(AmsApplication.fontBold);
            tvLogout.getPaint().setSubpixelText(true);
            
            View closeButton = view.findViewById(R.id.close_button);
            if(closeButton != null) {
                closeButton.setOnClickListener(this);
            }                    
        }
        
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.close_button:
                close();
                break;
            case R.id.button_logout:
                logout();
                break;
        }
    }
    
    protected void close() {
        getActivity().onBackPressed();
    }
    
    private void logout() {
        FacebookFacade.logout(getActivity());
        
        // Restart
        restart();
        
        // Exit
        close();
    }
    
    /**
     * NEW_TASK together with CLEAR_TASK removes the existing back stack, so MainActivity starts
     * fresh after logout.
     */
    private void restart() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
