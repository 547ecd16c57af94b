/*
 * Settings screen loaded from the preferences XML. It keeps the server-name preference's title
 * showing the current name and, while the screen is in the foreground, forwards server-name
 * changes to the sharing service. Of the public key constants, only the server-name key is used
 * here.
 */
package com.telmezo.ams.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ISharingService;

public class AmsPreferenceActivity extends PreferenceActivity
implements SharedPreferences.OnSharedPreferenceChangeListener
{
    public static final String SERVER_NAME_PREFERENCE_KEY = "serverNamePref";
    public static final String DONT_SHOW_PREFERENCE_KEY = "dontShowPref";
    public static final String WHATS_NEW_PREFERENCE_KEY = "whatsNewPref";
    public static final String NUMBER_OF_LAUNCHES_PREFERENCE_KEY ="numLaunchesPref";
    public static final String INSTALL_DATE_PREFERENCE_KEY = "installDatePref";
    public static final String EMAIL_PREFERENCE_KEY = "emailPref";
    public static final String EMAIL_INPUT_SHOWN_PREFERENCE_KEY = "emailInputPref";
    public static final String PRIVACY_POLICY_SHOWN_PREFERENCE_KEY ="ppPref";
    public static final String FB_LOGIN_SHOWN = "fbLogin";
    public static final String FB_PUBLISH_ON_TIMELINE = "fbPublishOnTimeline";
    public static final String YT_FORMULAS = "ytFormulas";
    public static final String YT_FORMULAS_LAST_UPD = "ytFormulasLastUpd";
    public static final String LAST_UDN = "lastUdn";
    public static final String IS_USER_GUIDE_USED = "isUserGuideUsed";
    
    private EditTextPreference iServerNamePreference;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        // Must run after addPreferencesFromResource, because the preference exists only once the
        // XML is loaded.
        iServerNamePreference = (EditTextPreference) findPreference(SERVER_NAME_PREFERENCE_KEY);
        formatSetServerNameTitle();
    }
    
    private void formatSetServerNameTitle()
    {
        // The title is the label, a colon and the preference's current text.
        iServerNamePreference.setTitle(getString(R.string.lstr_server_name_title) + ": " + iServerNamePreference.getText());
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Changes to any other key are ignored here.
        if (key.equals(SERVER_NAME_PREFERENCE_KEY))
        {
            String newServerName = iServerNamePreference.getText();
            // Empty or whitespace-only names are replaced with the default name, which is written
            // back to the preference.
            if (newServerName == null || newServerName.trim().length() == 0)
            {
                newServerName = getString(R.string.lstr_default_server_name);
                iServerNamePreference.setText(newServerName);
            }

            try
            {
                final ISharingService sharingService = AmsApplication.getApplication().getSharingService(); 
                // When the service is not available, the change is not forwarded.
                if (sharingService != null) {
                    sharingService.onServerNameChanged(newServerName);
                }
            }
            catch (RemoteException e)
            {
            }

            // Runs even after a RemoteException, which is ignored, so the title always reflects
            // the stored name.
            formatSetServerNameTitle();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        // Registered here and unregistered in onPause, so changes are handled only while this
        // screen is in the foreground.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }


    @Override
    protected void onPause() {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
}
