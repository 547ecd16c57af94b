/*
 * Process-wide singleton that passes sharing-service status events on to its own listeners and
 * wraps calls into the service. On the first getInstance call it registers with AmsApplication for
 * service events and creates a partial wake lock. startSharing acquires that lock and starts the
 * periodic search; stopSharing releases it, hides the notification and unregisters the Wi-Fi and
 * SD-card receivers. It also builds the thumbnail cache on demand and registers those broadcast
 * receivers behind flags, so each receiver is registered at most once.
 */
package com.telmezo.ams;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.RemoteException;

import com.telmezo.ams.cwac.cache.CacheBase;
import com.telmezo.ams.cwac.thumbnail.ThumbnailBus;
import com.telmezo.ams.cwac.thumbnail.ThumbnailMessage;
import com.telmezo.ams.receiver.NetworkStateReceiver;
import com.telmezo.ams.receiver.SDCardStateReceiver;
import com.telmezo.ams.service.ISharingService;
import com.telmezo.ams.util.FileUtil;
import com.telmezo.ams.util.LogWrapper;

import java.io.File;
import java.util.ArrayList;

/**
 * <p>
 * This class is used as a central management point for sharing operations. Each
 * activity that needs to react on network state changes or received specific
 * events, it should register itself as a listener.
 * </p>
 */
public class AmsManager implements AmsApplication.SharingServiceStatusListener
{

	/**
	 * Interface used by components that are interested in receiving general
	 * events from AmsManager.
	 */
	public interface AmsEventListener
	{
		/**
		 * This method is called whenever a general AMS event occurs.
		 * 
		 * @param amsEventCode
		 *            - The event received
		 * @param data
		 *            - If exist, event data.
		 */
		public void amsEventReceived(int amsEventCode, Object data);
	}

	private static final String TAG = "AmsManager";

	private static AmsManager theManager = null;

	/**
	 * This is ten days in milliseconds: 1000 × 3600 × 24 × 10 = 864,000,000. The L suffixes make
	 * the product long arithmetic.
	 */
	static final long CACHE_DURATION = (1000L * 3600L * 24L * 10L);

	/**
	 * These flags make registering and unregistering idempotent. Unregistering a receiver that is
	 * not registered would throw IllegalArgumentException.
	 */
	private boolean sdCardStateReceiverRegistered = false;

	private boolean networkStateReceiverRegistered = false;

	public ArrayList<AmsEventListener> iListeners = new ArrayList<AmsEventListener>();

	/**
	 * init creates the lock; startSharing and stopSharing acquire and release it.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Thumbnail cache: 50 bitmaps in memory over the "thumbnails" cache directory, whose files
	 * older than CACHE_DURATION are deleted when the cache is made.
	 */
	private ThumbnailCache<ThumbnailBus, ThumbnailMessage> cache;
	private static final String AMS_PM_LOCK_TAG = "iMediaShare_PowerManagerLock";

	private AmsManager()
	{
		/* empty */
	}

	public void registerAmsEventListener(AmsEventListener arg)
	{
		if (!iListeners.contains(arg))
			iListeners.add(arg);
	}

	public void unregisterAmsEventListener(AmsEventListener arg)
	{
		if (iListeners.contains(arg))
			iListeners.remove(arg);
	}

	/**
	 * Service events carry no payload, so every listener receives null data.
	 */
	private void notifyListeners(int eventCode)
	{
		for (AmsEventListener l : iListeners)
		{
			l.amsEventReceived(eventCode, null);
		}
	}

	/**
	 * Creation is lazy and unsynchronized, and it runs init, which also brings AmsApplication into
	 * existence if needed.
	 */
	public static AmsManager getInstance()
	{
		if (theManager == null)
		{
			LogWrapper.e(TAG, "Creating new Manager");
			theManager = new AmsManager();
			theManager.init();
		}
		return theManager;
	}

	/**
	 * The method is synchronized, so concurrent first calls build only one cache.
	 */
	public synchronized ThumbnailCache<ThumbnailBus, ThumbnailMessage> getCache()
	{
		if (cache == null)
		{
			cache = new ThumbnailCache<ThumbnailBus, ThumbnailMessage>(new File(FileUtil.getCacheDir(), "thumbnails"),
					new CacheBase.DiskCachePolicy()
					{
						public boolean eject(File cachedFile)
						{
							// For example, a file last modified 11 days ago is ejected, while one
							// modified 9 days ago is kept.
							return System.currentTimeMillis() - cachedFile.lastModified() >= CACHE_DURATION;
						}
					}, 50, new ThumbnailBus(), AmsApplication.getContext());
		}
		return cache;
	}

	private void init()
	{
		// Registering here means every service connect and disconnect reaches
		// onSharingServiceEvent and is forwarded to iListeners.
		AmsApplication.getApplication().registerSharingServiceStatusListener(this);
		PowerManager pm = (PowerManager) AmsApplication.getContext().getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off while the lock is held.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AMS_PM_LOCK_TAG);
	}

	/*
	 * Dynamic Broadcast receivers registration !!!!!!
	 */
	public void registerSDCardStateReceiver()
	{
		if (!sdCardStateReceiverRegistered)
		{
			IntentFilter sdCardFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
			sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			sdCardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
			sdCardFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			sdCardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry file: URIs, so without this data scheme the filter would not
			// match them.
			sdCardFilter.addDataScheme("file");

			AmsApplication.getContext().registerReceiver(
					SDCardStateReceiver.getInstance(), sdCardFilter);

			sdCardStateReceiverRegistered = true;
		}
	}

	public void unregisterSDCardStateReceiver()
	{
		if (sdCardStateReceiverRegistered)
		{
			AmsApplication.getContext().unregisterReceiver(
					SDCardStateReceiver.getInstance());

			sdCardStateReceiverRegistered = false;
		}
	}

	public void registerNetworkStateReceiver()
	{
		if (!networkStateReceiverRegistered)
		{
			IntentFilter networkfilter = new IntentFilter();
			// These strings equal WifiManager.NETWORK_STATE_CHANGED_ACTION,
			// SUPPLICANT_CONNECTION_CHANGE_ACTION and WIFI_STATE_CHANGED_ACTION.
			networkfilter.addAction("android.net.wifi.STATE_CHANGE");
			networkfilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");
			networkfilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
			AmsApplication.getContext().registerReceiver(NetworkStateReceiver.getInstance(), networkfilter);

			networkStateReceiverRegistered = true;
		}
	}

	public void unregisterNetworkStateReceiver()
	{
		if (networkStateReceiverRegistered)
		{
			AmsApplication.getContext().unregisterReceiver(NetworkStateReceiver.getInstance());

			networkStateReceiverRegistered = false;
		}
	}

	/**
	 * Returns false both when no service is connected and when the remote call fails.
	 */
	public boolean isSharing()
	{
		boolean sharingState = false;
		ISharingService sharingService = AmsApplication.getApplication().getSharingService();
		if (sharingService != null)
		{
			try
			{
				sharingState = sharingService.isSharing();
			}
			catch (RemoteException ex)
			{

			}
		}
		return sharingState;
	}

	public void startSharing(boolean loadChannels, boolean initMediaDirectories)
	{
		try
		{
			ISharingService sharingService = AmsApplication.getApplication().getSharingService();
			if (sharingService != null)
			{
				sharingService.startSharing(loadChannels, initMediaDirectories);
				// The lock is acquired only when a service is connected and the call succeeded.
				// The isHeld check matters because wake locks are reference-counted by default:
				// two acquires would need two releases.
				if (!wakeLock.isHeld())
					wakeLock.acquire();
			}

		}
		catch (RemoteException ex)
		{

		}

		// The search thread starts even when no service is connected, and each call starts another
		// thread.
		AmsApplication.getApplication().startSearchThread();
	}

	public void stopSharing()
	{
		try
		{
			ISharingService sharingService = AmsApplication.getApplication().getSharingService();
			if (sharingService != null)
				sharingService.stopSharing();
		}
		catch (RemoteException ex)
		{

		}

		// The lock is released whether or not the stop call reached the service.
		if (wakeLock.isHeld())
			wakeLock.release();

		AmsApplication.getApplication().hideNotification();

		// The receivers are unregistered here although startSharing does not register them; the
		// flags make these calls harmless when nothing is registered.
		unregisterNetworkStateReceiver();
		unregisterSDCardStateReceiver();
	}

	@Override
	public void onSharingServiceEvent(int sharingServiceEvent)
	{
		// Each service event is forwarded to this manager's listeners with null data.
		notifyListeners(sharingServiceEvent);
	}
}
