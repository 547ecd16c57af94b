package com.telmezo.ams;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.android.vending.billing.PurchaseManager;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.peltadex.wasp.BitmapHelper;
import com.telmezo.ams.action.CheckForUpdateAction;
import com.telmezo.ams.action.ShowRateItAction;
import com.telmezo.ams.receiver.NetworkStateReceiver;

import java.io.IOException;
import java.util.HashMap;

import org.robolectric.util.ReflectionHelpers;

/**
 * The background parts as a new process has them: once-per-process flags unset, no receivers
 * registered, no bitmaps or store products in memory, the app in the foreground.
 */
public class BackgroundState {

    public static void reset(Context app) throws IOException {
        AmsApplication.isInBackground = false;
        AmsApplication.wasInBackgroundLonger = false;
        ReflectionHelpers.setStaticField(AmsManager.class, "theManager", null);
        ReflectionHelpers.setField(NetworkStateReceiver.getInstance(), "firstTime", true);
        ReflectionHelpers.setStaticField(CheckForUpdateAction.class, "executed", false);
        ReflectionHelpers.setStaticField(ShowRateItAction.class, "shown", false);
        ReflectionHelpers.setStaticField(PurchaseManager.class, "mService", null);
        ReflectionHelpers.setStaticField(PurchaseManager.class, "products", new HashMap<>());
        BitmapHelper.getInstance().clearCache();
        AppHost.gateway().setLatestVersion(null);
        // the permissions the installed app has; analytics only logs what it would send
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        GoogleAnalytics.getInstance(app).setDryRun(true);
    }
}
