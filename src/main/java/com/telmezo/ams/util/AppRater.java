/*
 * Decides when to ask the user to rate the app and builds that prompt. The state lives in static
 * fields mirrored to the default SharedPreferences. notifyAppStart loads it and must run first;
 * until then the playback count is 0, so isRatingTime returns false. notifyPlayback counts plays,
 * and isRatingTime needs two plays, a day since install or the last version upgrade, and a day
 * since any "remind later". The dialog's buttons record rate, decline or remind-later. After a
 * rate or a decline, counting stops and the prompt is never offered again.
 */
package com.telmezo.ams.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;

public class AppRater {
    private static final String APP_INSTALL_TIME = "APP_INSTALL_TIME";
    private static final String USER_PERFORMED_RATE = "USER_PERFORMED_RATE";
    private static final String USER_DECLINED_RATE = "USER_DECLINED_RATE";
    private static final String NUMBER_OF_PLAYBACKS = "NUMBER_OF_PLAYBACKS";
    private static final String REMIND_LATER_TIME = "REMIND_LATER_TIME";
    private static final String APP_CURRENT_VERSION = "APP_CURRENT_VERSION";
    // 1 day
    private static final long WAIT_TIME_BEFORE_RATING = 24 * 60 * 60 * 1000; 
    /**
     * In-memory copies of the persisted values, filled by notifyAppStart and written back by the
     * notify methods.
     */
    private static boolean userPerformedRate;
    private static boolean userDeclinedRate;
    private static long appInstallTime;
    private static int numberOfPlaybacks;
    private static long remindLaterTime;
    /**
     * Not persisted; it only stops the same item counting twice in a row, so plays A, A, B count 2
     * and A, B, A count 3.
     */
    private static String lastPlaybackItemNodeId;
    
    static {
        userPerformedRate = false;
        userDeclinedRate = false;
        appInstallTime = 0;
        numberOfPlaybacks = 0;
        remindLaterTime = 0;
        lastPlaybackItemNodeId = null;
    }
    
    private AppRater() {
    }
    
    public static void notifyAppStart() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        userPerformedRate = prefs.getBoolean(USER_PERFORMED_RATE, false);
        userDeclinedRate = prefs.getBoolean(USER_DECLINED_RATE, false);
        // Once a choice is stored, the counters stay at their defaults because nothing will read
        // them.
        if (userPerformedRate || userDeclinedRate) {
            return;
        } 
        numberOfPlaybacks = prefs.getInt(NUMBER_OF_PLAYBACKS, 0);
        appInstallTime = prefs.getLong(APP_INSTALL_TIME, 0);
        remindLaterTime = prefs.getLong(REMIND_LATER_TIME, 0);
        // First run: stamps now as the install time and stores the current version for later
        // upgrade checks.
        if (appInstallTime == 0) {
            appInstallTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong(APP_INSTALL_TIME, appInstallTime);
            editor.putInt(APP_CURRENT_VERSION, getAppVersion());
            editor.commit();           
        } else {
            int currentVersion = getAppVersion();
            int lastAppStartVersion = prefs.getInt(APP_CURRENT_VERSION, 0);
            // An upgrade restarts the one-day wait but keeps the playback count and the
            // remind-later time; an equal or lower version changes nothing.
            if (currentVersion > lastAppStartVersion) {
                appInstallTime = System.currentTimeMillis();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong(APP_INSTALL_TIME, appInstallTime);
                editor.putInt(APP_CURRENT_VERSION, currentVersion);
                editor.commit();                
            }
        }
    }
    
    public static void notifyPlayback(String itemNodeId) {
        // TextUtils.equals treats two nulls as equal, so a null id on the first call is not
        // counted.
        if (!userPerformedRate && !userDeclinedRate && !TextUtils.equals(itemNodeId, lastPlaybackItemNodeId)) {
            lastPlaybackItemNodeId = itemNodeId;
            ++numberOfPlaybacks;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(NUMBER_OF_PLAYBACKS, numberOfPlaybacks);
            editor.commit();            
        }
    }
    
    /**
     * Persisted at once with commit, so the choice survives a restart.
     */
    public static void notifyRate() {
        userPerformedRate = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(USER_PERFORMED_RATE, userPerformedRate);
        editor.commit();        
    }
    
    public static void notifyNoRate() {
        userDeclinedRate = true;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(USER_DECLINED_RATE, userDeclinedRate);
        editor.commit();                
    }
    
    /**
     * Pushes the next possible prompt to one day after now.
     */
    public static void notifyRemindLater() {
        remindLaterTime = System.currentTimeMillis(); 
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(REMIND_LATER_TIME, remindLaterTime);
        editor.commit();                
    }
    
    /**
     * Example: install at T, 2 plays, no remind-later gives true from T+86,400,000 on. After
     * remind-later at R, it also needs now ≥ R+86,400,000.
     */
    public static boolean isRatingTime() {
        boolean isRating = false;
        if (!userPerformedRate && !userDeclinedRate) {
            if (numberOfPlaybacks >= 2) {
                long currentTime = System.currentTimeMillis();
                if ((currentTime >= appInstallTime + WAIT_TIME_BEFORE_RATING) && 
                        ((remindLaterTime <= 0) || (currentTime >= remindLaterTime + WAIT_TIME_BEFORE_RATING))) {
                    isRating = true;
                }
            }
        }
        return isRating;
    }
    
    /**
     * Not cancelable, so back or an outside touch cannot dismiss it. Each button persists its
     * choice before dismissing.
     */
    public static Dialog getRateDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setIcon(R.drawable.icon);
        dialog.setTitle(context.getString(R.string.lstr_app_name));
        dialog.setMessage(context.getString(R.string.lstr_rate_it_dialog_message)); 
        dialog.setCancelable(false);
                
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.lstr_rate_it_title),  
                new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int id) {  
                        // Recorded before the store is opened, so it stands even when no app can
                        // open the link.
                        notifyRate();
                        String marketUrl = getMarketUrl();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl));
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // No app can open the market link
                        }
                        dialog.dismiss();
                    }  
                });  
          
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.lstr_rate_dialog_cancel),  
                new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int id) {  
                        notifyNoRate();  
                        dialog.dismiss();
                    }  
                });  
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.lstr_rate_dialog_remind_later),  
                new DialogInterface.OnClickListener() {  
                    @Override  
                    public void onClick(DialogInterface dialog, int id) {  
                        notifyRemindLater();  
                        dialog.dismiss();
                    }  
                });
        
        return dialog;        
    }
    
    /**
     * Reads this package's versionCode; gives 0 if the package manager is null or the package is
     * not found.
     */
    public static int getAppVersion() {
        int version = 0;
        PackageManager packageManager = AmsApplication.getApplication().getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        AmsApplication.getApplication().getPackageName(), 0);
                version = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // Do nothing
            }          
        }
           
        return version;
    }
    
    /**
     * Fixed market URI for this package, opened with ACTION_VIEW by the rate button.
     */
    public static String getMarketUrl() {
        return "market://details?id=com.telmezo.ams";
    }
}
