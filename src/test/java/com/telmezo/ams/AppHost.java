package com.telmezo.ams;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.telmezo.ams.cast.FlippsCastManager;
import com.telmezo.ams.player.PlayerActivity;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.stubs.GatewayStandIn;
import com.telmezo.ams.ui.DeviceSelectorActivity;
import com.telmezo.ams.util.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Does the host's part for tests and the launcher: points the app's settings at the stand-ins on
 * this machine, and starts the service that AmsApplication asked for, as the platform would.
 */
public class AppHost {

    private static GatewayStandIn gateway;

    /** The screens this host started, with what drives their lifecycle. */
    private static final Map<Activity, ActivityController<? extends Activity>> screens = new WeakHashMap<>();

    /** Launches MainActivity as the launcher does, and the service it asks for. */
    public static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        screens.put(controller.get(), controller);
        MainActivity main = controller.get();
        if (AmsApplication.getApplication().getSharingService() == null) {
            startService();
        }
        return main;
    }

    /**
     * Lets the screen work (main looper and its threads) until it starts another screen, and
     * starts that one; null when none comes within ten seconds.
     */
    public static Activity next(Activity screen) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // as on a device: the screen pauses, the next one comes up, then the first stops,
                // and goes if it finished (a test may have moved it on itself)
                ActivityController<? extends Activity> previous = screens.remove(screen);
                if (previous != null && stage(screen) == Stage.RESUMED) {
                    previous.pause();
                }
                ActivityController<? extends Activity> screenController = Robolectric.buildActivity(type, next).create();
                // a screen that finishes in onCreate goes no further
                if (!screenController.get().isFinishing()) {
                    screenController.start().postCreate(null).resume().visible();
                    screens.put(screenController.get(), screenController);
                }
                if (previous != null && stage(screen) == Stage.PAUSED) {
                    previous.stop();
                }
                if (previous != null && screen.isFinishing() && stage(screen) == Stage.STOPPED) {
                    previous.destroy();
                } else if (previous != null) {
                    screens.put(screen, previous);
                }
                return screenController.get();
            }
            Thread.sleep(100);
        }
        return null;
    }

    private static Stage stage(Activity screen) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(screen);
    }

    /** The user goes to the phone's home screen: the screens this host started pause and stop. */
    public static void home() {
        for (ActivityController<? extends Activity> screen : screens.values()) {
            if (stage(screen.get()) == Stage.RESUMED) {
                screen.pause();
            }
            if (stage(screen.get()) == Stage.PAUSED) {
                screen.stop();
            }
        }
    }

    /** The gateway stand-in of this JVM; RemoteGateway reads its address once. */
    public static synchronized GatewayStandIn gateway() throws IOException {
        if (gateway == null) {
            gateway = new GatewayStandIn(0);
            gateway.start();
        }
        return gateway;
    }

    /** Sets a value of the app's private config (AmsApplication.getSetting reads it). */
    public static void setting(String key, String value) throws IOException {
        File config = new File(RuntimeEnvironment.getApplication().getDir("conf", Context.MODE_PRIVATE), "config.properties");
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(config)) {
            p.load(in);
        }
        p.setProperty(key, value);
        try (FileOutputStream out = new FileOutputStream(config)) {
            p.store(out, null);
        }
    }

    /** How many requests of the action the gateway stand-in has had. */
    public static int requests(String action) {
        try {
            int n = 0;
            for (GatewayStandIn.Request r : gateway().getRequests()) {
                n += action.equals(r.action) ? 1 : 0;
            }
            return n;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The phone as the tests find it: SD card mounted, on Wi-Fi with the loopback address; the
     * app's private config written as the first run would, with the gateway's address.
     */
    public static void configure() throws IOException {
        // an earlier test's screens are left, as on leaving the app: the guide stops looking for TVs
        for (Map.Entry<Activity, ActivityController<? extends Activity>> screen : screens.entrySet()) {
            if (screen.getKey().isResumed()) {
                screen.getValue().pause();
            }
        }
        screens.clear();
        Context app = RuntimeEnvironment.getApplication();
        // the config first: the resets below load classes that read the settings once
        Properties p = new Properties();
        p.load(app.getAssets().open("resources/config.properties"));
        p.setProperty("gateway.host", "127.0.0.1");
        p.setProperty("gateway.port", String.valueOf(gateway().getPort()));
        // the search suggestions, from the gateway stand-in's catalogue
        p.setProperty("suggest.url", "http://127.0.0.1:" + gateway().getPort() + "/complete/search?client=firefox&ds=yt");
        // the welcome picture sent to TVs, from the gateway's static files
        p.setProperty("welcome.url", "http://127.0.0.1:" + gateway().getPort() + "/static/icon.png");
        try (FileOutputStream out = new FileOutputStream(new File(app.getDir("conf", Context.MODE_PRIVATE), "config.properties"))) {
            p.store(out, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // a new process: no connection type remembered from an earlier test
        NetworkUtil.clearConnectionType();
        // nor a shared item, a chosen TV or a TV followed by an earlier test's player
        MainActivity.sharedUri = null;
        PlayerActivity.clearState();
        DeviceSelectorActivity.udn = null;
        DeviceSelectorActivity.selectedDevice = null;
        RemotePlayer.instance = null;
        // nor a channel, Wibi, Picasa or Facebook sign-in
        UiSteps.forgetSignIns();
        // nor the receivers, once-only checks, caches and store products of the background parts
        BackgroundState.reset(app);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // a new process: no cast manager running yet
        FlippsCastManager.getInstance().shutdown();
        // the gateway is up, whatever an earlier test did to it
        gateway().setAnswering(true);
        // an earlier test's service lets its ports go, as its process would on exit
        if (SharingService.getInstance() != null) {
            SharingService.getInstance().stopSharing();
        }
    }

    /**
     * Creates the service that the application started and hands its binder to the
     * application's connection.
     */
    public static SharingService startService() {
        AmsApplication app = (AmsApplication) RuntimeEnvironment.getApplication();
        Intent started = shadowOf(app).getNextStartedService();
        SharingService service = Robolectric.buildService(SharingService.class, started).create().startCommand(0, 1).get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(started, started.getComponent(), service.onBind(started));
        app.restartService();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
