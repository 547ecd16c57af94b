package com.telmezo.ams.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface FragmentMediator {
    
    public static class FragmentTag {
        public static final String SETTINGS_DETAILS = "settings_details";
        public static final String SETTINGS_MAIN = "settings_main";
    }
    
    /**
     * Adds a fragment
     * @param fragment New fragment to add
     */
    public void addFragment(Fragment fragment);
    
    /**
     * Removes a fragment
     * @param fragment Fragment to remove
     * @param args Arguments
     */
    public void removeFragment(Fragment fragment, Bundle args);
    
    /**
     * Removes all fragments
     */
    public void removeAllFragments();
}
