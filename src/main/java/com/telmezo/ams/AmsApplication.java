/*
 * Holds the process-wide application object, which starts and binds the sharing service as it is
 * created, keeps the binder it receives, and passes connect and disconnect events to registered
 * status listeners. Other classes reach it through the static getApplication and getContext
 * accessors. Through it they call into the service for sharing settings, a periodic search and
 * shutdown. It also loads shared typefaces and tracks whether any activity is visible. It reads a
 * private properties file, copied from the assets on first use, for the application type and other
 * settings, and it caches screen-size and version checks in static fields.
 */
package com.telmezo.ams;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.upnp.UPnP;
import com.telmezo.ams.util.LogWrapper;
import com.telmezo.ams.youtube.Config;
import com.telmezo.ams.youtube.URLHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.Vector;

public class AmsApplication extends Application {

	public interface SharingServiceStatusListener
	{
		public void onSharingServiceEvent(int amsEventCode);
	}
	
	public static final String LOG_TAG = "AmsApplication";
	
	/**
	 * The start, bind and stop intents all target this component, and the connection callbacks
	 * compare class names against it to ignore other bindings.
	 */
	private static final ComponentName AMS_SERVICE_COMPONENT = new ComponentName("com.telmezo.ams", "com.telmezo.ams.service.SharingService");
	
	private static AmsApplication theApplication;	
	private static String appVersion = null;
	
	/**
	 * List of AMS status listeners
	 */
	private Vector<SharingServiceStatusListener> iSharingServiceStatusListeners = 
		new Vector<SharingServiceStatusListener>(1);
	/**
	 * This is null until onServiceConnected runs, and null again after a disconnect or
	 * stopImServiceIfNotSharing. Callers either test it for null or wrap the call in a try block.
	 */
	private SharingService iSharingService;
	/**
	 * This is set as soon as the start and bind intents are issued, not when the connection
	 * arrives, so it can be true while iSharingService is still null.
	 */
	private boolean iServiceStarted = false;
	/**
	 * Only the thread from the most recent startSearchThread call is kept, and shutdown interrupts
	 * that one.
	 */
	private Thread searchThread;

	private ServiceConnection iSharingServiceConnection = new ServiceConnection() 
	{
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
        	if (className.getClassName().equals(AMS_SERVICE_COMPONENT.getClassName())) 
        	{
        		if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG))
        		{
        			log("SharingService connected");
        		}
        		// asInterface returns the service's own object when the binder lives in this
        		// process, and the cast to SharingService relies on that.
        		iSharingService = (SharingService) ISharingService.Stub.asInterface(service);
        		// AmsManager is one such listener and passes the code on to its own listeners.
        		notifySharingServiceStatusListeners(AmsEvent.EVENT_SERVICE_CONNECTED);
        	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) 
        {
        	if (className.getClassName().equals(AMS_SERVICE_COMPONENT.getClassName()))
            {
        		if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG))
        		{
        			log("service disconnected");
        		}
        		// Once this is cleared, serviceConnected reports false and the search loop skips
        		// its calls until the service connects again.
        		iSharingService = null;
            	notifySharingServiceStatusListeners(AmsEvent.EVENT_SERVICE_DISCONNECTED);
            }
        }
    };
    
	public SharingService getSharingService()
	{
		return iSharingService;
	}
	
	/**
	 * Callers test isLoggable first, so the message string is only built when debug logging is on.
	 */
	static final void log(String log)
	{
		LogWrapper.d(LOG_TAG, log);
	}
	
	/**
	 * <p>
	 * Gets the unique Application instance.
	 * </p>
	 * 
	 * @return A Ams Application instance
	 */
	public static AmsApplication getApplication()
	{
		if (theApplication == null)
		{
			// This covers calls made before the platform has created the application.
			initialize();
		}

		return theApplication;
	}

	private static void initialize()
	{
		// Lazy initialization
		theApplication = new AmsApplication();
		// The instance keeps these resources so the getResources override can return them for an
		// instance that is not the current application.
		theApplication.iPrivateResources = theApplication.getResources();
		// onCreate makes this instance the current application, loads the fonts and starts the
		// service.
		theApplication.onCreate();
	}

	/**
	 * Only initialize sets this, so it stays null on the instance the platform creates.
	 */
	private Resources iPrivateResources;

	/**
	 * Get service started flag
	 * 
	 * @return The service started flag
	 */
	public boolean isSharingServiceStarted()
	{
		return iServiceStarted;
	}

	/**
	 * Interface is not safe (it returns a valid Resources object even during onCreate() method)
	 */
	@Override
	public Resources getResources()
	{
		// The current application answers from its own context. Any other instance returns the
		// resources cached in initialize(); one that has none yet (the platform's new instance
		// before its onCreate) answers from its own context too.
		return (theApplication == this || iPrivateResources == null ? super.getResources() : iPrivateResources);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.content.ContextWrapper#getContentResolver()
	 */
	@Override
	public ContentResolver getContentResolver()
	{
		ContentResolver dr;

		// The current application asks the framework. Any other instance forwards to the current
		// application, and first becomes the current application itself if there is none.
		if (theApplication == this)
		{
			dr = super.getContentResolver();
		}
		else
		{
			// After this assignment, the forwarded call below lands on this same instance and
			// takes the first branch.
			if (theApplication == null)
				theApplication = this;

			dr = theApplication.getContentResolver();
		}

		return dr;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// The instance is published before loadFonts and startServiceIfNeed, because
		// startServiceIfNeed issues its intents through theApplication.
		theApplication = this;
		loadFonts(this);

		startServiceIfNeed();

		// the app is in the background while none of its screens is visible (push messages then notify)
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
		{
			// This counts activities between onStart and onStop. For example, two screens started
			// give 2 and isInBackground false; stopping one gives 1 and still false; stopping the
			// other gives 0 and true.
			private int visibleScreens = 0;
			public void onActivityStarted(Activity activity) { visibleScreens++; isInBackground = false; }
			public void onActivityStopped(Activity activity) { isInBackground = --visibleScreens == 0; }
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			public void onActivityResumed(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	@Override
	public void onTerminate()
	{
		super.onTerminate();

		shutdown();
	}

	/**
	 * Shutdowns the application by stopping the engine if necessary.
	 */
	public void shutdown()
	{
		if (searchThread != null)
		{
			// The periodic search stops first, so it makes no calls into a service that is being
			// torn down.
			searchThread.interrupt();
		}

		hideNotification();
		
		try
		{
			// Unbinding, stopping and killing happen only while the service is connected. Any
			// exception from these steps is swallowed by the catch below.
			if (iSharingServiceConnection != null && iSharingService != null)
			{
				theApplication.unbindService(iSharingServiceConnection);

				Intent lIntent = new Intent();
				lIntent.setComponent (AMS_SERVICE_COMPONENT);
				this.stopService (lIntent);
					
				// This kills the process whose id the service reports.
				android.os.Process.killProcess (iSharingService.getPid());
			}
		}
		catch (Exception e)
		{
			// Ignore errors
		}
	}

	/**
	 * <p>
	 * Get the AMS Application context
	 * </p>
	 * 
	 * @return The Application context.
	 */
	public static Context getContext()
	{
		return theApplication;
	}

	/**
	 * Start, stop and restart share the instance lock, so a stop and a start cannot interleave.
	 */
	private synchronized void startServiceIfNeed()
	{
		if (!iServiceStarted )
		{
			if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG))
			{
				log("start iMediaShareService");
			}
			
			Intent serviceIntent = new Intent();
			serviceIntent.setComponent(AMS_SERVICE_COMPONENT);
			serviceIntent.setAction(ISharingService.class.getName());
			theApplication.startService(serviceIntent);
			
			// With flags 0 the bind does not create the service; the startService call above does.
			// So the service keeps running after an unbind until stopService is called.
			theApplication.bindService(serviceIntent, iSharingServiceConnection, 0);
			
			// The flag is set before the connection arrives, so a second call does not issue the
			// intents again.
			iServiceStarted = true;
		}
	}
	
	public synchronized void restartService()
	{
		// Stopping clears iServiceStarted, so the start that follows always sends fresh start and
		// bind intents.
		stopImServiceIfNotSharing();
		startServiceIfNeed();
	}
	
	private synchronized void stopImServiceIfNotSharing()
	{
		boolean serverRunning = false;
		
		// serverRunning is never changed from false, so the service is stopped whenever it has
		// been started.
		if (!serverRunning && iServiceStarted)
		{

			if (LogWrapper.isLoggable(LOG_TAG, Log.DEBUG))
			{
				log("stopping iMediaShareService because currently not sharing");
			}

			// The field is cleared here because an explicit unbind does not deliver
			// onServiceDisconnected.
			if (iSharingService != null)
			{
				theApplication.unbindService(iSharingServiceConnection);
				iSharingService = null;	
			}
			Intent intent = new Intent();
			intent.setComponent(AMS_SERVICE_COMPONENT);
			theApplication.stopService(intent);
			
			iServiceStarted = false;
		}
	}

	/**
	 * Register to AMS server status events
	 */
	public void registerSharingServiceStatusListener(SharingServiceStatusListener arg)
	{
		// Registering the same listener again is ignored, so it is called only once per event.
		if (!iSharingServiceStatusListeners.contains(arg))
			iSharingServiceStatusListeners.add(arg);
	}
	
	/**
	 * UnRegister from AMS server status events
	 */
	public void unregisterSharingServiceStatusListener(SharingServiceStatusListener arg)
	{
		if (iSharingServiceStatusListeners.contains(arg))
			iSharingServiceStatusListeners.remove(arg);
	}
	
	/**
	 * Notify AMS listeners that a new AMS event has arrived
	 * 
	 * @param amsEventCode
	 *            The new event code.
	 */
	public void notifySharingServiceStatusListeners(int amsEventCode)
	{
		// Listeners are called in the order they registered, on the thread that delivers the
		// event; for connect and disconnect that is the service connection callback.
		for (SharingServiceStatusListener listener : iSharingServiceStatusListeners)
		{
			listener.onSharingServiceEvent(amsEventCode);
		}
	}
	
	public boolean serviceConnected()
	{
		return iSharingService != null;
	}

	
	public void showNotification()
	{
	}

	public void hideNotification()
	{
	}

	/**
	 * Each call starts a new thread and overwrites searchThread. The loop sleeps 30 seconds before
	 * each search, so the first search runs 30 seconds after the start.
	 */
	public synchronized void startSearchThread()
	{
		searchThread = new Thread()
		{
			@Override
			public void run()
			{
				while (true)
				{
					try
					{
						Thread.sleep(30000);
					}
					catch (InterruptedException e)
					{
						// If an interrupt arrives while a search is running, the interrupted
						// status stays set, so the next sleep throws at once and the thread still
						// ends here.
						return;
					}
					
					// Anything thrown by search is swallowed, so one failure does not stop the
					// polling.
					try
					{
						if (iSharingService != null)
						{
							iSharingService.search();
						}
					}
					catch (Throwable e)
					{
						
					}
				}
			}
		};

		searchThread.start();
	}

	
	public static String getVersion()
	{
		if (appVersion == null)
		{
			// This default remains when the package lookup throws. The result is cached, so later
			// calls skip the lookup while it is non-null.
			appVersion = "1.0";

			try
			{
				appVersion = getApplication().getPackageManager().getPackageInfo("com.telmezo.ams", 0).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.w("IMS:AmsApplication", "Could not retreive application version.", e);
			}
		}
		return appVersion;
	}
	
	public void setGWSessionId(String gwSessionId)
	{
		// The id is stored locally before it is forwarded. If the service is not connected, the
		// call below fails inside the try and only the local value changes.
		UPnP.gwSessionId = gwSessionId;
		try
		{
			iSharingService.sessionStarted(gwSessionId);
			
		}
		catch (Exception e)
		{
		}
	}

	private static Boolean isXLarge = null;

	public static boolean isXLarge()
	{
		if (isXLarge == null)
		{
			// The mask keeps only the size bits of screenLayout. The result is cached, so a later
			// configuration change does not update it.
			if ((getApplication().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
			{
				isXLarge = Boolean.TRUE;
			}
			else
				isXLarge = Boolean.FALSE;
		}

		return isXLarge;
	}

	/** Fonts of the later screens, loaded from the assets at start. */
	public static Typeface fontRegular;
	public static Typeface fontBold;
	public static Typeface fontCondensed;
	public static Typeface fontLanguageTag;

	public static boolean isFirstAppLaunch = false;
	public static boolean isInBackground = false;
	public static boolean wasInBackgroundLonger = false;

	/**
	 * getGATracker creates this lazily under the class lock, so concurrent first calls create only
	 * one tracker.
	 */
	private static Tracker gaTracker;

	private static void loadFonts(Context c)
	{
		fontRegular = Typeface.createFromAsset(c.getAssets(), "fonts/RobotoCondensed-Light.ttf");
		fontBold = Typeface.createFromAsset(c.getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		fontCondensed = Typeface.createFromAsset(c.getAssets(), "fonts/helvetica_neue_condensed.ttf");
		fontLanguageTag = Typeface.createFromAsset(c.getAssets(), "fonts/GOTHICB.TTF");
	}

	public static synchronized Tracker getGATracker()
	{
		if (gaTracker == null)
			gaTracker = GoogleAnalytics.getInstance(getApplication()).newTracker("<GA_TRACKING_ID>");
		return gaTracker;
	}

	public static VideoCastManager getCastManager(Context context)
	{
		return VideoCastManager.initialize(context, "<CAST_APPLICATION_ID>", null, null);
	}

	public static boolean isKidsModeEnabled()
	{
		// The preference is read from the default shared preferences on every call and is false
		// when it has never been set.
		return PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("KIDS_MODE_ENABLED", false);
	}

	public static boolean isNormalMdpi()
	{
		Configuration c = getApplication().getResources().getConfiguration();
		// Both conditions must hold, a normal-size screen and medium density, so a normal hdpi
		// phone returns false.
		return (c.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
				&& c.densityDpi == DisplayMetrics.DENSITY_MEDIUM;
	}

	/**
	 * The phone's address on the Wi-Fi network; the loopback address when it has none.
	 */
	public String getLocalIpAddress()
	{
		// The address comes back as an int, and 0 means the Wi-Fi connection has no address.
		int ip = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
		if (ip == 0)
			return "127.0.0.1";
		return android.text.format.Formatter.formatIpAddress(ip);
	}

	/**
	 * A value of the private config, such as the gateway's address ("gateway.host",
	 * "gateway.port"); def when the key or the application is absent.
	 */
	public static String getSetting(String key, String def)
	{
		// Before any application exists, the default is returned without touching the file system.
		if (theApplication == null)
			return def;
		// This is called only for its side effect of copying the bundled config into the private
		// directory when it is absent; the returned id is discarded.
		getApplicationId();
		File config = new File(getApplication().getDir("conf", Context.MODE_PRIVATE), "config.properties");
		Properties p = new Properties();
		// Any read failure, including a missing file, leaves p empty, so the default is returned.
		try (FileInputStream in = new FileInputStream(config))
		{
			p.load(in);
		}
		catch (Exception e)
		{
		}
		return p.getProperty(key, def);
	}

	public static String getFlurryKey()
	{
		// Besides giving the type, this call copies the config file into place, so the existence
		// check below can succeed on first use.
		int appType = com.telmezo.ams.AmsApplication.getApplicationId();

		File config = new File(AmsApplication.getApplication().getDir("conf", Context.MODE_PRIVATE), "config.properties");

		Properties p = new Properties();

		if (config.exists())
		{
			try (FileInputStream in = new FileInputStream(config))
			{
				p.load(in);

				// An "fid" entry in the private config overrides the choice by application type.
				if (p.containsKey("fid"))
					return p.getProperty("fid");
			}
			catch (Exception e)
			{

			}
		}

		// Each listed type has its own key constant, and both VF types share one. Types not
		// listed, such as FREE (1) or ASUS_FREE (8), fall through to the last line.
		if (appType == Type.MTEL)
			return "<FLURRY_KEY_MTEL>";
		if (appType == Type.AMAZAON_FREE)
			return "<FLURRY_KEY_AMAZON_FREE>";
		if (appType == Type.AMAZAON_PREMIUM)
			return "<FLURRY_KEY_AMAZON_PREMIUM>";
		if (appType == Type.COMPUTER_BILD_PREMIUM)
			return "<FLURRY_KEY_COMPUTER_BILD_PREMIUM>";
		if (appType == Type.BEZEQ_PREMIUM)
			return "<FLURRY_KEY_BEZEQ_PREMIUM>";
		if (appType == Type.CAVIUM_PREMIUM)
			return "<FLURRY_KEY_CAVIUM_PREMIUM>";
		if (appType == Type.FUTURE_SHOP_PREMIUM)
			return "<FLURRY_KEY_FUTURE_SHOP_PREMIUM>";
		if (appType == Type.TURKCELL_LITE)
			return "<FLURRY_KEY_TURKCELL_LITE>";
		if (appType == Type.HTC_LITE)
			return "<FLURRY_KEY_HTC_LITE>";
		if (appType == Type.VF_LITE || appType == Type.VF_PREMIUM)
			return "<FLURRY_KEY_VF>";
		if (appType == Type.HTC_PREMIUM)
			return "<FLURRY_KEY_HTC_PREMIUM>";
		if (appType == Type.SONY_LITE)
			return "<FLURRY_KEY_SONY_LITE>";
		if (appType == Type.SONY_PREMIUM)
			return "<FLURRY_KEY_SONY_PREMIUM>";
		if (appType == Type.CHINA_MOBILE)
			return "<FLURRY_KEY_CHINA_MOBILE>";
		if (appType == Type.SENKATEL)
			return "<FLURRY_KEY_SENKATEL>";
		// isPremium is constant false, so this picks the free key.
		return isPremium() ? "<FLURRY_KEY_PREMIUM>" : "<FLURRY_KEY_FREE>";
	}

	/**
	 * The id comes from the "at" entry of the private config. On the first call it copies
	 * resources/config.properties from the assets into the private conf directory and rewrites it
	 * with Properties.store. If that copy fails, no file exists and the fallback applies.
	 */
	public static int getApplicationId()
	{
		File config = new File(AmsApplication.getApplication().getDir("conf", Context.MODE_PRIVATE), "config.properties");

		Properties p = new Properties();

		if (!config.exists())
		{
			try (InputStream in = getApplication().getAssets().open("resources/config.properties"))
			{
				p.load(in);
				try (FileOutputStream out = new FileOutputStream(config))
				{
					p.store(out, null);
				}
			}
			catch (Exception e)
			{

			}
		}

		if (config.exists())
		{
			try (FileInputStream in = new FileInputStream(config))
			{
				p.load(in);
				if (p.containsKey("at"))
				{
					// A non-numeric value throws NumberFormatException, which is caught, so the
					// fallback below applies.
					return Integer.parseInt(p.getProperty("at"));
				}
			}
			catch (Exception e)
			{
			}
		}

		// Because isPremium returns false, the fallback is 1, which is Type.FREE.
		return AmsApplication.isPremium() ? 2 : 1;
	}
	
	/**
	 * Indicator of premium
	 * 
	 * @return Isv premium flag
	 */
	public static boolean isPremium()
	{
		// getApplicationId and getFlurryKey take their fallbacks from this constant.
		return false;
	}
	
	/**
	 * Types of imShare available
	 */
	public static class Type
	{
		/**
		 * These values are what the "at" config entry is compared against. They are not contiguous
		 * and are not listed in numeric order.
		 */
		public static final int FREE = 1;
		public static final int PREMIUM = 2;
		public static final int MTEL = 3;
		public static final int ASUS_FREE = 8;
		public static final int ASUS_PREMIUM = 9;
		public static final int COMPUTER_BILD_PREMIUM = 12;
		public static final int BEZEQ_PREMIUM = 13;
		public static final int AMAZAON_PREMIUM = 11;
		public static final int AMAZAON_FREE = 10;
		public static final int UBINURI_FREE = 6;
		public static final int UBINURI_PREMIUM = 7;
		public static final int CAVIUM_PREMIUM = 15;
		public static final int FUTURE_SHOP_PREMIUM = 16;
		public static final int TURKCELL_LITE = 17;
		public static final int HTC_LITE = 18;
		public static final int VF_LITE = 21;
		public static final int VF_PREMIUM = 22;
		public static final int HTC_PREMIUM = 23;
		public static final int SONY_LITE = 26;
		public static final int SONY_PREMIUM = 27;
		public static final int CHINA_MOBILE = 28;
		public static final int SENKATEL = 29;
	}
	
	public void setYoutubeDS(boolean directStreaming)
	{
		// The static flag is set first. When no service is connected, the forwarding call fails
		// inside the try and only the local value changes.
		Config.directStreaming = directStreaming;
		try
		{
			iSharingService.setYoutubeDS(directStreaming);
		}
		catch (Exception e)
		{
		}
	}

	public void setFormulasLastUpdate(long time)
	{
		// The same rule as setYoutubeDS applies: the static value is updated even if forwarding to
		// the service fails.
		URLHelper.formulasLastUpdate = time;
		try
		{
			iSharingService.setFormulasLastUpdate(time);
		}
		catch (Exception e)
		{
		}
	}
}
