/*
 * Shows the settings screen: app intro, a tooltips toggle, account entries for Facebook, Wibi and
 * Picasa, and info pages. onCreate fills in the signed-in user names and initUI applies fonts and
 * registers this activity as the click handler. onClick then sends each row to its handler.
 * Account rows open a settings screen when signed in, or retry a stored login in the background,
 * or open a login screen under request codes 1002 to 1005. onActivityResult and onLoginResult use
 * those codes to refresh the matching name label.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.content.AmsContentProvider;
import com.telmezo.ams.content.AmsDbHelper;
import com.telmezo.ams.facebook.FacebookLoginUtil;
import com.telmezo.ams.picasa.PicasaLogin;
import com.telmezo.ams.ui.view.PicasaLoginActivity;
import com.telmezo.ams.ui.xlarge.UserGuideActivityXLarge;
import com.telmezo.ams.ui.xlarge.WibiLoginActivityXLarge;
import com.telmezo.ams.util.CryptUtil;
import com.telmezo.ams.wibi.WibiSessionManager;
import com.facebook.CallbackManager;
import com.facebook.GraphUser;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

public class SettingsActivity extends FragmentActivity implements View.OnClickListener, AuthorizableActivity
{
    /**
     * Used as both key and value of the result extra that tells the calling activity to handle
     * Facebook itself.
     */
    public static final String HANDLE_FACEBOOK = "handleFacebook";
    
    private Typeface gothic = null;
    private Typeface gothicBold = null;
    
    // Facebook sign-in and invite results of a hosted SettingsFragment come back through here.
    private CallbackManager fbLoginCallbackManager = CallbackManager.Factory.create();
    private CallbackManager fbInviteCallbackManager = CallbackManager.Factory.create();
    
    public CallbackManager getFbLoginCallbackManager()
    {
        return fbLoginCallbackManager;
    }
    
    public CallbackManager getFbInviteCallbackManager()
    {
        return fbInviteCallbackManager;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.settings_activity);
        
        // Both typefaces must be loaded before initUI, which applies them to the labels.
        this.gothic = Typeface.createFromAsset(this.getAssets(), "fonts/GOTHIC.TTF");
        this.gothicBold = Typeface.createFromAsset(this.getAssets(), "fonts/GOTHICB.TTF");
        
        final TextView fbUsername = (TextView)this.findViewById(R.id.facebook_username);
        
        Session session = Session.getActiveSession();
        if (session != null && session.getState().isOpened())
        {
            // The Graph request runs asynchronously, so the name label is filled and
            // FacebookLoginUtil.user is stored only after this method has returned.
            Request request = Request.newMeRequest(session, new Request.GraphUserCallback() 
                {
                    // callback after Graph API response with user object
                    @Override
                    public void onCompleted(GraphUser user, Response response) 
                    {
                        if (fbUsername != null && user != null) 
                        {
                            fbUsername.setText(user.getName());
                        }
                        FacebookLoginUtil.user = user;
                    }
                });
            Request.executeBatchAsync(request);
        }
        
        final TextView wibiUsername = (TextView)this.findViewById(R.id.wibi_username);
        if (WibiSessionManager.isUserLoggenIn())
        {
            wibiUsername.setText(WibiSessionManager.getUsername());
        }
        
        final TextView picasaUsername = (TextView)this.findViewById(R.id.picasa_username);
        // The Picasa name is read from the stored settings only while an auth token is held.
        if (PicasaLogin.getAuthToken() != null)
        {
            AmsDbHelper db = new AmsDbHelper(this);
            String user = db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString());
            if (user != null)
            {
                picasaUsername.setText(user);
            }
        }
        
        this.initUI();
    } 
    
    private void initUI()
    {
        TextView settingsLabel = (TextView)this.findViewById(R.id.settings_label);
        if (settingsLabel != null)
        {
            settingsLabel.setTypeface(gothicBold);
        }
        Button closeButton = (Button)this.findViewById(R.id.close_button);
        if (closeButton != null)
        {
            closeButton.setOnClickListener(this);
            closeButton.setTypeface(gothic);
        }
        
        TextView optionsLabel = (TextView)this.findViewById(R.id.options_label);
        if (optionsLabel != null)
        {
            optionsLabel.setTypeface(gothicBold);
        }
        TextView showAppIntroView = (TextView)this.findViewById(R.id.show_app_intro);
        if (showAppIntroView != null)
        {
            showAppIntroView.setTypeface(gothic);
            showAppIntroView.setOnClickListener(this);
        }
        this.findViewById(R.id.show_tooltips).setOnClickListener(this);
        TextView showTooltipsLabel = (TextView)this.findViewById(R.id.show_tooltips_label);
        if (showTooltipsLabel != null)
        {
            showTooltipsLabel.setTypeface(gothic);
        }
        
        TextView accountsLabel = (TextView)this.findViewById(R.id.accounts_label);
        if (accountsLabel != null)
        {
            accountsLabel.setTypeface(gothicBold);
        }
        
        this.findViewById(R.id.facebook_settings).setOnClickListener(this);
        TextView facebookLabel = (TextView)this.findViewById(R.id.facebook_label);
        if (facebookLabel != null)
        {
            facebookLabel.setTypeface(gothic);
        }
        TextView facebookUsernameView = (TextView)this.findViewById(R.id.facebook_username);
        if (facebookUsernameView != null)
        {
            facebookUsernameView.setTypeface(gothic);
        }
        
        this.findViewById(R.id.wibi_settings).setOnClickListener(this);
        TextView wibiLabel = (TextView)this.findViewById(R.id.wibi_label);
        if (wibiLabel != null)
        {
            wibiLabel.setTypeface(gothic);
        }
        TextView wibiUsernameView = (TextView)this.findViewById(R.id.wibi_username);
        if (wibiUsernameView != null)
        {
            wibiUsernameView.setTypeface(gothic);
        }
        
        this.findViewById(R.id.picasa_settings).setOnClickListener(this);
        TextView picasaLabel = (TextView)this.findViewById(R.id.picasa_label);
        if (picasaLabel != null)
        {
            picasaLabel.setTypeface(gothic);
        }
        TextView picasaUsernameView = (TextView)this.findViewById(R.id.picasa_username);
        if (picasaUsernameView != null)
        {
            picasaUsernameView.setTypeface(gothic);
        }
        
        TextView moreLabel = (TextView)this.findViewById(R.id.more_label);
        if (moreLabel != null)
        {
            moreLabel.setTypeface(gothicBold);
        }        
        this.findViewById(R.id.whats_new).setOnClickListener(this);
        TextView whatsNewLabel = (TextView)this.findViewById(R.id.whats_new_label);
        if (whatsNewLabel != null)
        {
            whatsNewLabel.setTypeface(gothic);
        }
        this.findViewById(R.id.about_imediashare).setOnClickListener(this);
        TextView aboutImsLabel = (TextView)this.findViewById(R.id.about_ims_label);
        if (aboutImsLabel != null)
        {
            aboutImsLabel.setTypeface(gothic);
        }
        
        // The tick image is set only when tooltips are enabled; otherwise the image from the
        // layout stays.
        ImageView cb = (ImageView)this.findViewById(R.id.tooltips_checkbox);
        if (this.isTooltipsEnabled())
        {
            cb.setImageResource(R.drawable.tickmark);
        }
    }
    
    public void onClick(View v) 
    {
        Intent intent;
        switch (v.getId()) 
        {
            case R.id.close_button:
                this.finish();
                break;
                
            case R.id.show_app_intro:
                this.showAppIntro();
                break;
                
            case R.id.show_tooltips:
                this.toggleTooltips();
                break;
                
            case R.id.facebook_settings:
                this.facebookSettings();
                break;
 
            case R.id.wibi_settings:
                this.wibiSettings();
                break;
                
            case R.id.picasa_settings:
                this.picasaSettings();
                break;
                
            case R.id.whats_new:
                intent = new Intent(this, WhatsNewActivity.class);
                this.startActivity(intent);
                break;
                
            case R.id.about_imediashare:
                intent = new Intent(this, AboutUsActivity.class);
                this.startActivity(intent);
                break;
        }
    }

    /**
     * Turning tooltips off sets all three overlay flags. Turning them on removes all three, so
     * each falls back to false. For example, with only the photos flag set, tooltips count as off
     * and a toggle clears it and re-enables them.
     */
    private void toggleTooltips()
    {
        ImageView cb = (ImageView)this.findViewById(R.id.tooltips_checkbox);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        
        if (this.isTooltipsEnabled())
        {   
            editor.putBoolean("IS_OVERLAY_PHOTOS_CONSUMED", true);
            editor.putBoolean("IS_OVERLAY_MUSIC_CONSUMED", true);
            editor.putBoolean("IS_OVERLAY_REMOTE_VIDEO_CONSUMED", true);
            
            cb.setImageResource(R.drawable.tickmark_dis);
        }
        else
        {
            editor.remove("IS_OVERLAY_PHOTOS_CONSUMED");
            editor.remove("IS_OVERLAY_MUSIC_CONSUMED");
            editor.remove("IS_OVERLAY_REMOTE_VIDEO_CONSUMED");
            
            cb.setImageResource(R.drawable.tickmark);
        }
        // commit writes the preferences synchronously before the method returns.
        editor.commit();
    }
    
    /**
     * Tooltips count as enabled only while none of the three overlay flags is true.
     */
    private boolean isTooltipsEnabled()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        return !prefs.getBoolean("IS_OVERLAY_PHOTOS_CONSUMED", false) &&
               !prefs.getBoolean("IS_OVERLAY_MUSIC_CONSUMED", false) &&
               !prefs.getBoolean("IS_OVERLAY_REMOTE_VIDEO_CONSUMED", false);
    }
    
    private void showAppIntro()
    {
        Intent intent;
        if(AmsApplication.isXLarge())
        {
            intent = new Intent(this, UserGuideActivityXLarge.class);
        }
        else
        {
            intent = new Intent(this, UserGuideActivity.class);
        }
        intent.putExtra("launchUserGuide", true);
        startActivity(intent);
    }
    
    /**
     * Facebook is not handled here: the activity returns RESULT_OK with the HANDLE_FACEBOOK extra
     * and closes, leaving it to the caller.
     */
    private void facebookSettings()
    {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SettingsActivity.HANDLE_FACEBOOK, SettingsActivity.HANDLE_FACEBOOK);
        this.setResult(Activity.RESULT_OK, returnIntent);
        this.finish();
    }
    
    private void wibiSettings()
    {
        if (WibiSessionManager.isUserLoggenIn())
        {
            Intent intent = new Intent(this, WibiSettingsActivity.class);
            // Request code 1003 marks the Wibi settings screen; its return refreshes the Wibi name
            // in onActivityResult.
            this.startActivityForResult(intent, 1003);
        }
        else
        {
            if (WibiSessionManager.loadStoredCredentials())
            {
                // Stored credentials are retried in the background; the task reports back through
                // onLoginResult.
                AsyncTask<String, Void, Integer> task = new WibiLoginTask(this);
                task.execute(WibiSessionManager.getUsername(), WibiSessionManager.getPassword());
            }
            else
            {
                Intent i = new Intent(this, WibiLoginActivity.class);
                this.startActivityForResult(i, 1002);
            }
        }
    }

    private void picasaSettings()
    {
        if (PicasaLogin.getAuthToken() == null)
        {
            // With no token but a saved user, the saved password is decrypted and a background
            // login is started; with no saved user, the login screen opens under 1004.
            AmsDbHelper db = new AmsDbHelper(this);
            String user = db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString());
            if (user == null)
            {
                Intent i = new Intent(this, PicasaLoginActivity.class);
                this.startActivityForResult(i, 1004);
            }
            else
            {   
                String pass = db.getSetting(AmsContentProvider.Settings.PICASA_PASS.toString());
                try 
                {
                    // If decryption throws, the stored value is passed to the login task
                    // unchanged.
                    pass = CryptUtil.decrypt(PicasaLogin.CRYPT_KEY, pass);
                } 
                catch (Exception e) 
                {}
                
                AsyncTask<String, Void, String> task = new PicasaLoginTask(this);
                task.execute(user, pass);
            }
        }
        else
        {
            Intent intent = new Intent(this, PicasaSettingsActivity.class);
            // Request code 1005 marks the Picasa settings screen, whose return refreshes the
            // Picasa name.
            startActivityForResult(intent, 1005);
        }
    }
    
    private void updateWibiUsername()
    {
        TextView wibiUsername = (TextView)this.findViewById(R.id.wibi_username);
        if (WibiSessionManager.isUserLoggenIn())
        {
            wibiUsername.setText(WibiSessionManager.getUsername());
        }
        else
        {
            wibiUsername.setText(R.string.lstr_facebook_login); // TODO: Wibi login in
        }
    }

    private void updatePicasaUsername()
    {
        final TextView pUsername = (TextView)this.findViewById(R.id.picasa_username);
        AmsDbHelper db = new AmsDbHelper(this);
        String user = db.getSetting(AmsContentProvider.Settings.PICASA_USER.toString());
        if (user != null)
        {
            pUsername.setText(user);
        }
        else
        {
            pUsername.setText(R.string.lstr_facebook_login);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed to both Facebook callback managers, whatever its request code,
        // before the account-specific checks below.
        fbLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
        fbInviteCallbackManager.onActivityResult(requestCode, resultCode, data);
        // Codes 1002 and 1003 come from the Wibi login and settings screens, and 1004 and 1005
        // from the Picasa ones.
        if (requestCode == 1002 ||
            requestCode == 1003)
        {
            this.updateWibiUsername();
        }
        else if (requestCode == 1004 ||
                 requestCode == 1005)
        {
            this.updatePicasaUsername();
        }
    }
    
    @Override
    public void onLoginResult(int requestCode, int resultCode)
    {
        if (requestCode == 1002)
        {
            if (resultCode == 200 ||
                resultCode == 402)
            {
                this.updateWibiUsername();
            }
            else if (resultCode == 403)
            {
                Intent i;
                if (AmsApplication.isXLarge())
                {
                    i = new Intent(this, WibiLoginActivityXLarge.class);
                }
                else
                {
                    i = new Intent(this, WibiLoginActivity.class);
                }
                // The cast selects the Parcelable overload of putExtra so the channel extra is
                // present but null.
                i.putExtra("com.telmezo.ams.channel", (Parcelable)null);
                this.startActivityForResult(i, 1002);
            }
        }
        else if (requestCode == 1004)
        {
            this.updatePicasaUsername();
        }
    }
}
