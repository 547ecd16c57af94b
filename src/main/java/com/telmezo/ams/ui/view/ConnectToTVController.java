/*
 * Manages a "connect to TV" banner and two tooltips in an activity: a blue hint tooltip and a
 * welcome tooltip. Their text and visibility follow the renderers the sharing service reports. The
 * state is static and shared by every controller: the banner and tooltip flags loaded from default
 * SharedPreferences, the device the banner names, and whether a welcome picture has played.
 * initConnectToTVBanner must run before the toggle methods, because it loads that state and wires
 * the click handlers. Sharing-service callbacks and the banner's worker thread change the shared
 * device, then post view updates through runOnUiThread.
 */
package com.telmezo.ams.ui.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.airplay.AppleTV;
import com.telmezo.ams.cast.CastDevice;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.SharingServiceListener;
import com.telmezo.ams.ui.AmsActivity;
import com.telmezo.ams.ui.DeviceSelectorActivity;
import com.telmezo.ams.ui.SharingServiceListenerAdapter;
import com.telmezo.ams.ui.TroubleShootActivity;
import com.telmezo.ams.ui.xlarge.TroubleShootActivityXLarge;
import com.telmezo.ams.upnp.Device;

import java.util.Locale;

public class ConnectToTVController {
	/**
	 * Each HIDE flag is a separate bit, so they can be OR-ed into showBlueTooltipMode. For
	 * example, showing the tooltip once with no devices and once with a device gives 1 | 2 = 3.
	 */
	private final static int HIDE_BLUE_TOOLTIP_DEVICES_NOT_FOUND = 1;
	private final static int HIDE_BLUE_TOOLTIP_DEVICES_FOUND = 2;
	private final static int HIDE_BLUE_TOOLTIP_ALWAYS = 4;
	/**
	 * Null means the "showConnectToTV" preference has not been read yet. Unboxing it before
	 * initConnectToTVBanner runs throws NullPointerException, as in toggleConnectToTVBanner,
	 * shouldShowBanner and toggleTooltip.
	 */
	private static Boolean showConnectToTVBanner = null;
	/**
	 * -1 means the flags are not loaded yet. Otherwise it holds the OR of the HIDE flags stored
	 * under "showConnectToTVTooltipFlags", where 0 means nothing is suppressed.
	 */
	private static int showBlueTooltipMode = -1;
	/**
	 * Device named by the banner text and targeted by a banner tap. It is written from listener
	 * callbacks and from the banner's worker thread.
	 */
	private static Device firstDiscoveredDevice = null;
	/**
	 * Once true, toggleTooltip drives the welcome tooltip instead of the blue one. Nothing in this
	 * class sets it back to false.
	 */
	private static boolean isWelcomeSentToRenderer = false;
	/**
	 * One-shot trigger. toggleTooltip clears it on the first animated open, and each device event
	 * sets it again before re-showing.
	 */
	private static boolean showFirstTimeAnimation = true;
	
	protected AmsActivity activity = null;
	
	public ConnectToTVController(AmsActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Pair with detachSharingServiceListener. Both do nothing when the application has no sharing
	 * service yet.
	 */
	public void attachSharingServiceListener() {
		SharingService sharingService = AmsApplication.getApplication().getSharingService();
		if (sharingService != null) {
			sharingService.registerSharingListener(listener);
		}
	}
	
    public void detachSharingServiceListener() {
		SharingService sharingService = AmsApplication.getApplication().getSharingService();
		if (sharingService != null) {
			sharingService.unregisterSharingListener(listener);
		}
    }

    /**
     * Forwards the three events to the public handlers below, so an activity can also call them
     * directly.
     */
    private SharingServiceListener listener = new SharingServiceListenerAdapter() {
		@Override
		public void onDeviceAdded(final Device dev) {
			ConnectToTVController.this.onDeviceAdded(dev);
		}
		
		@Override
		public void onDeviceRemoved(final Device dev) {
			ConnectToTVController.this.onDeviceRemoved(dev);
		}
		
		@Override
		public void onSharingStopped() {
			ConnectToTVController.this.onSharingStopped();
		}
    };
    
    public void onDeviceAdded(final Device dev) {
    	// Only the first device seen while none is tracked becomes the banner device; later
    	// additions change nothing. The tooltip is re-shown with animation only if no welcome has
    	// played and it is not already visible.
    	if (ConnectToTVController.firstDiscoveredDevice == null) {
			ConnectToTVController.firstDiscoveredDevice = dev;
    		activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ConnectToTVController.this.refreshConnectToTVBannerText();
					if (!ConnectToTVController.this.isWelcomeSentToRenderer && ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_tooltip).getVisibility() != View.VISIBLE) {
						showFirstTimeAnimation = true;
						ConnectToTVController.this.toggleTooltip(true, true);
					}
				}
			});
    	}
    }
    
    public void onDeviceRemoved(final Device dev) {
    	// A null device is ignored. The renderer list is then read fresh to decide whether the
    	// banner must fall back to "no TV" or switch to another device.
    	if (dev == null) {
    		return;
    	}
		Device[] devices = AmsApplication.getApplication().getSharingService().getRenderers();
		if (devices == null || devices.length == 0) {
			firstDiscoveredDevice = null;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ConnectToTVController.this.refreshConnectToTVBannerText();
					if (!ConnectToTVController.this.isWelcomeSentToRenderer && ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_tooltip).getVisibility() != View.VISIBLE) {
						showFirstTimeAnimation = true;
						ConnectToTVController.this.toggleTooltip(true, true);
					}
				}
			});
		}
		else if (ConnectToTVController.firstDiscoveredDevice != null && dev.getFriendlyName().equals(ConnectToTVController.firstDiscoveredDevice.getFriendlyName()) ) {
			ConnectToTVController.firstDiscoveredDevice = null; 
			// The loop does not break, so the last renderer with a different friendly name wins.
			// With [A, B, C] and A removed, C becomes the banner device. If none differs, the
			// field stays null.
			for (Device device : devices) {
				if (!dev.getFriendlyName().equals(device.getFriendlyName())) {
					ConnectToTVController.firstDiscoveredDevice = device;
				}
			}
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ConnectToTVController.this.refreshConnectToTVBannerText();
					if (!ConnectToTVController.this.isWelcomeSentToRenderer && ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_tooltip).getVisibility() != View.VISIBLE) {
						showFirstTimeAnimation = true;
						ConnectToTVController.this.toggleTooltip(true, true);
					}
				}
			});
		}
    }
    
    public void onSharingStopped() {
		// Forgetting the device makes the refreshed text show the "no TV" strings.
		firstDiscoveredDevice = null;
    	activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ConnectToTVController.this.refreshConnectToTVBannerText();
				if (!ConnectToTVController.this.isWelcomeSentToRenderer && ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_tooltip).getVisibility() != View.VISIBLE) {
					showFirstTimeAnimation = true;
					ConnectToTVController.this.toggleTooltip(true, true);
				}
			}
		});
    }
    
    /**
     * maxHeight becomes the fully open height of both tooltip layouts. The static sentinels mean
     * the preferences are read only once per process, even across several controllers.
     */
    public void initConnectToTVBanner(int maxHeight) {
		if (showConnectToTVBanner == null) {
			showConnectToTVBanner = readBooleanConnectToTVFlag("showConnectToTV", true);
		}
		if (showBlueTooltipMode == -1) {
			showBlueTooltipMode = readIntConnectToTVFlag("showConnectToTVTooltipFlags", 0);
		}

		Device[] arrRenderers = AmsApplication.getApplication().getSharingService().getRenderers();
		// An already tracked device is kept while renderers exist. Otherwise the first renderer is
		// taken, or null when the list is empty.
		if (arrRenderers == null || arrRenderers.length == 0) {
			firstDiscoveredDevice = null;
		}
		else if (firstDiscoveredDevice == null) {
			firstDiscoveredDevice = arrRenderers[0];
		}
		
		TextView text = (TextView)activity.findViewById(R.id.connect_to_tv_text);
		text.setTypeface(AmsApplication.isXLarge() ? AmsApplication.fontBold : AmsApplication.fontRegular);
		text.getPaint().setSubpixelText(true);
		refreshConnectToTVBannerText();
		
		activity.findViewById(R.id.connect_to_tv_banner).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no device, a tap opens troubleshooting instead, using the XLarge activity
				// on large screens and request code 1017.
				if (firstDiscoveredDevice == null) {
		    		Intent myIntent;
		    		if (AmsApplication.isXLarge()) {
		    			myIntent = new Intent(ConnectToTVController.this.activity, TroubleShootActivityXLarge.class);
		    	    }
		    		else {
		    	    	myIntent = new Intent(ConnectToTVController.this.activity, TroubleShootActivity.class);
		    	    }
		    		ConnectToTVController.this.activity.startActivityForResult(myIntent, 1017);
				}
				else {
					// The progress bar stays up until the worker thread finishes the welcome
					// attempt.
					ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_progress_bar).setVisibility(View.VISIBLE);
					DeviceSelectorActivity.udn = firstDiscoveredDevice.getUDN();
					// A local copy keeps the worker on the tapped device, even if callbacks
					// replace firstDiscoveredDevice meanwhile.
					final Device selectedDevice = firstDiscoveredDevice;
					(new Thread(new Runnable() {
						@Override
						public void run() {
							boolean welcomePlayed = true;
							// When the config disables the welcome image, the attempt counts as a
							// success without contacting the renderer.
							if (!RemoteGateway.Config.dontPlayWelcomeImage) {
								welcomePlayed = AmsApplication.getApplication().getSharingService().playWelcomePicture(selectedDevice.getUDN());
							}
							final boolean success = welcomePlayed;
							ConnectToTVController.this.activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_progress_bar).setVisibility(View.GONE);
								}
							});
							// On failure the banner moves to the first renderer with a different
							// UDN and returns at once. With renderers [A, B] and A failing, B is
							// chosen. With no alternative, it falls back to the "no TV" text.
							if (!success) {
								// Fall back to another renderer, if any
								Device[] devices = AmsApplication.getApplication().getSharingService().getRenderers();
								for (Device d : devices != null ? devices : new Device[0]) {
									if (!d.getUDN().equals(selectedDevice.getUDN())) {
										firstDiscoveredDevice = d;
										ConnectToTVController.this.activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												ConnectToTVController.this.refreshConnectToTVBannerText();
												if (!ConnectToTVController.this.isWelcomeSentToRenderer && ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_tooltip).getVisibility() != View.VISIBLE) {
													showFirstTimeAnimation = true;
													ConnectToTVController.this.toggleTooltip(true, true);
												}
											}
										});
										return; 
									}
								}
								firstDiscoveredDevice = null;
								ConnectToTVController.this.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ConnectToTVController.this.refreshConnectToTVBannerText();
										if (!ConnectToTVController.this.isWelcomeSentToRenderer && ConnectToTVController.this.activity.findViewById(R.id.connect_to_tv_tooltip).getVisibility() != View.VISIBLE) {
											showFirstTimeAnimation = true;
											ConnectToTVController.this.toggleTooltip(true, true);
										}
									}
								});
							}
							else {
								// Set on the worker thread before posting
								// toggleConnectToTVBanner(true). That call then takes the
								// welcome-tooltip path, animated because showFirstTimeAnimation is
								// set again here.
								ConnectToTVController.isWelcomeSentToRenderer = true;
								showFirstTimeAnimation = true;
								ConnectToTVController.this.activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ConnectToTVController.this.toggleConnectToTVBanner(true);
									}
								});
								// Saved synchronously because this already runs off the UI thread.
								// Only the stored preference changes; showConnectToTVBanner stays
								// true for this session.
								saveBooleanConnectToTVFlag("showConnectToTV", false, false);
							}
						}
					})).start();
				}
			}
		});
		
		AnimatedRelativeLayout tooltipLayout = (AnimatedRelativeLayout)activity.findViewById(R.id.connect_to_tv_tooltip);
		tooltipLayout.setLayoutMaxHeight(maxHeight);

		text = (TextView)activity.findViewById(R.id.connect_to_tv_tooltip_text);
		text.setTypeface(AmsApplication.fontRegular);
		text.getPaint().setSubpixelText(true);
		
		activity.findViewById(R.id.connect_to_tv_tooltip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectToTVController.this.toggleTooltip(false, true);
				// Replaces any other bits with HIDE_ALWAYS, so after a tap the blue tooltip is
				// suppressed in every situation, now and after restart.
				ConnectToTVController.showBlueTooltipMode = HIDE_BLUE_TOOLTIP_ALWAYS;
				saveIntConnectToTVFlag("showConnectToTVTooltipFlags", HIDE_BLUE_TOOLTIP_ALWAYS, true);
			}
		});
		
		AnimatedRelativeLayout welcomeTooltipLayout = (AnimatedRelativeLayout)activity.findViewById(R.id.connect_to_tv_welcome_tooltip);
		welcomeTooltipLayout.setLayoutMaxHeight(maxHeight);
		
		text = (TextView)activity.findViewById(R.id.connect_to_tv_welcome_tooltip_text);
		text.setTypeface(AmsApplication.fontRegular);
		text.getPaint().setSubpixelText(true);
	
		activity.findViewById(R.id.connect_to_tv_welcome_tooltip).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the welcome tooltip hides it, turns the banner off permanently, and lets
				// the activity react.
				ConnectToTVController.this.toggleConnectToTVBanner(false);
				ConnectToTVController.discardConnectToTVBanner();
				ConnectToTVController.this.activity.onConnectToTVBannerDiscarded();
			}
		});
    }
    
    public void toggleConnectToTVBanner(boolean show) {
		// When the banner view is absent from the layout, nothing happens.
		final View connectToTVBanner = activity.findViewById(R.id.connect_to_tv_banner);
		if (connectToTVBanner != null) {
			// A disabled banner hides its whole layout, whatever show is.
			if (!showConnectToTVBanner) {
				activity.findViewById(R.id.connect_banner_layout).setVisibility(View.GONE);
			}
			else if (ConnectToTVController.isWelcomeSentToRenderer) {
				toggleTooltip(show, true);
			}
			else {
				refreshConnectToTVBannerText();
				if (show) {
					connectToTVBanner.setVisibility(View.VISIBLE);
					toggleTooltip(true, true);
				}
				else {
					// When hiding, the tooltip is closed before the banner is set to GONE.
					toggleTooltip(false, true);
					connectToTVBanner.setVisibility(View.GONE);
				}
			}
		}
    }
    
    public void clear() {
		// Hides everything at once and cancels running animations. The static state is left
		// untouched, so a later toggle can show them again.
		View banner = activity.findViewById(R.id.connect_to_tv_banner);
		if (banner != null) {
			banner.setVisibility(View.GONE);
			activity.findViewById(R.id.connect_to_tv_tooltip).clearAnimation();
			activity.findViewById(R.id.connect_to_tv_tooltip).setVisibility(View.GONE);
			activity.findViewById(R.id.connect_to_tv_welcome_tooltip).clearAnimation();
			activity.findViewById(R.id.connect_to_tv_welcome_tooltip).setVisibility(View.GONE);
		}
    }
    
    public boolean shouldShowBanner() {
		return showConnectToTVBanner;
    }
    
    public boolean isTooltipVisible() {
    	// False when the layout has no banner. Otherwise true if either tooltip is visible.
    	boolean isVisible = false;
		final View connectToTVBanner = activity.findViewById(R.id.connect_to_tv_banner);
		if (connectToTVBanner != null) {
			final View connectToTVTooltip = activity.findViewById(R.id.connect_to_tv_tooltip);
			final View connectToTVWelcomeTooltip = activity.findViewById(R.id.connect_to_tv_welcome_tooltip);
			isVisible = (connectToTVTooltip.getVisibility() == View.VISIBLE || connectToTVWelcomeTooltip.getVisibility() == View.VISIBLE);
		}
		return isVisible;
    }
    
    public void toggleTooltip(boolean show, boolean animate) {
		final AnimatedRelativeLayout connectToTVTooltip = (AnimatedRelativeLayout)activity.findViewById(R.id.connect_to_tv_tooltip);
		if (connectToTVTooltip == null) {
			return;
		}
		// Opening needs both show and an enabled banner. Any other case goes to the hide branches
		// below.
		boolean openPopup = (show && ConnectToTVController.showConnectToTVBanner);
		// Consumes the one-shot flag, so only the first open after it is armed animates. Later
		// opens jump straight to full height.
		final boolean animateBannerOnOpen = (show && animate && ConnectToTVController.showFirstTimeAnimation);
		if (animateBannerOnOpen) {
			ConnectToTVController.showFirstTimeAnimation = false; 
		}
		if (ConnectToTVController.isWelcomeSentToRenderer) {
			final AnimatedRelativeLayout connectToTVWelcomeTooltip = (AnimatedRelativeLayout)activity.findViewById(R.id.connect_to_tv_welcome_tooltip);
			if (openPopup) {
				TextView text = (TextView)activity.findViewById(R.id.connect_to_tv_welcome_tooltip_text);
				String popupText;
				// The text is chosen in order. With the SIMPLE popup option, an Xbox-like device,
				// AppleTV or CastDevice adds the device-specific line. Failing that, "samsung" in
				// the manufacturer or model adds the grant-access line. Otherwise only the welcome
				// text is shown.
				if (firstDiscoveredDevice != null && 
					(firstDiscoveredDevice.getManufacturer().toLowerCase(Locale.getDefault()).contains("xbox") ||
					((firstDiscoveredDevice.getManufacturer().toLowerCase(Locale.getDefault()).contains("microsoft corporation") &&
					  firstDiscoveredDevice.getModelName() != null && firstDiscoveredDevice.getModelName().toLowerCase(Locale.getDefault()).contains("xbox"))) ||
					  firstDiscoveredDevice instanceof AppleTV || firstDiscoveredDevice instanceof CastDevice) &&
					RemoteGateway.Config.devicePopup == RemoteGateway.Config.DevicePopupOption.SIMPLE) {
					Device[] discoveredDevices = AmsApplication.getApplication().getSharingService().getRenderers(); 
					String grantAccess;
					String shortName;
					// The long name is used when DeviceSelector.hasMoreThanOneSameShortName
					// reports a clash among the current renderers.
					if (DeviceSelector.hasMoreThanOneSameShortName(firstDiscoveredDevice.getShortName(), discoveredDevices)) {
						shortName = firstDiscoveredDevice.getLongName();
					}
					else {
						shortName = firstDiscoveredDevice.getShortName();
					}
					grantAccess = this.activity.getString(R.string.lstr_device_popup_option_1, shortName);
					popupText = this.activity.getText(R.string.lstr_connect_to_tv_welcome_tooltip).toString() + 
						"\n" + grantAccess.toString();
					text.setText(popupText);
				}
				else if (firstDiscoveredDevice != null && (firstDiscoveredDevice.getManufacturer().toLowerCase(Locale.getDefault()).indexOf("samsung") != -1 ||
						(firstDiscoveredDevice.getModelName() != null && firstDiscoveredDevice.getModelName().toLowerCase(Locale.getDefault()).indexOf("samsung") != -1))) {
					popupText = this.activity.getText(R.string.lstr_connect_to_tv_welcome_tooltip).toString() + 
						"\n" + this.activity.getString(R.string.lstr_grant_access_message).toString();
					text.setText(popupText);
				}
				else {
					text.setText(R.string.lstr_connect_to_tv_welcome_tooltip);
				}
				
				// Resetting an already visible welcome tooltip makes the open below start from
				// hidden.
				if (connectToTVWelcomeTooltip.getVisibility() == View.VISIBLE) {
					connectToTVWelcomeTooltip.clearAnimation();
					connectToTVWelcomeTooltip.setVisibility(View.GONE);
				}
				if (animateBannerOnOpen) {
					// When animated, the blue tooltip and banner are hidden only as the welcome
					// animation starts. The non-animated path hides them immediately.
					connectToTVWelcomeTooltip.setOnOpenListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
							if (connectToTVTooltip.getVisibility() == View.VISIBLE) {
								connectToTVTooltip.clearAnimation();
								connectToTVTooltip.setVisibility(View.GONE);
							}
							View connectToTVBanner = activity.findViewById(R.id.connect_to_tv_banner);
							if (connectToTVBanner.getVisibility() == View.VISIBLE) {
								connectToTVBanner.setVisibility(View.GONE);
							}
						}
						@Override
						public void onAnimationRepeat(Animation animation) {
						}
						@Override
						public void onAnimationEnd(Animation animation) {
						}
					});
					connectToTVWelcomeTooltip.show();
				}
				else {
					if (connectToTVTooltip.getVisibility() == View.VISIBLE) {
						connectToTVTooltip.clearAnimation();
						connectToTVTooltip.setVisibility(View.GONE);
					}
					View connectToTVBanner = this.activity.findViewById(R.id.connect_to_tv_banner);
					if (connectToTVBanner.getVisibility() == View.VISIBLE) {
						connectToTVBanner.setVisibility(View.GONE);
					}
					connectToTVWelcomeTooltip.clearAnimation();
					// The height is set to the maximum so the tooltip appears fully open without
					// animating. The parent layout must give LinearLayout.LayoutParams.
					LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams)connectToTVWelcomeTooltip.getLayoutParams();
					mLayoutParams.height = connectToTVWelcomeTooltip.getLayoutMaxHeight();
					connectToTVWelcomeTooltip.setVisibility(View.VISIBLE);
				}
			}
			else {
				if (animate) {
					// The close listener is cleared so no handler left from an earlier hide runs.
					connectToTVWelcomeTooltip.setOnCloseListener(null);
					connectToTVWelcomeTooltip.hide();
				}
				else {
					connectToTVWelcomeTooltip.clearAnimation();
					connectToTVWelcomeTooltip.setVisibility(View.GONE);
				}
			}
		}
		else {
			// The pointer and separator alternate: the pointer shows while the blue tooltip is
			// open, the separator otherwise.
			final View connectToTVTooltipPointer = activity.findViewById(R.id.connect_to_tv_tooltip_pointer);
			final View connectToTVSeparator = activity.findViewById(R.id.connect_to_tv_separator);
			if (openPopup) {
				// When the flags suppress it, the tooltip is forced closed with the separator
				// shown.
				if (!shouldShowBlueTooltip()) {
					connectToTVTooltip.clearAnimation();
					connectToTVTooltip.setVisibility(View.GONE);
					connectToTVTooltipPointer.setVisibility(View.INVISIBLE);
					connectToTVSeparator.setVisibility(View.VISIBLE);
				}
				else {
					if (connectToTVTooltip.getVisibility() == View.VISIBLE) {
						connectToTVTooltip.clearAnimation();
						connectToTVTooltip.setVisibility(View.GONE);
					}
					// Records that the tooltip was shown in the current situation, so
					// shouldShowBlueTooltip hides it next time in that situation. Starting at 0
					// with a device present gives 2. A later show with no device gives 3. The
					// value is saved asynchronously.
					showBlueTooltipMode |= (ConnectToTVController.firstDiscoveredDevice == null ? HIDE_BLUE_TOOLTIP_DEVICES_NOT_FOUND : HIDE_BLUE_TOOLTIP_DEVICES_FOUND);
					saveIntConnectToTVFlag("showConnectToTVTooltipFlags", showBlueTooltipMode, true);
					connectToTVSeparator.setVisibility(View.GONE);
					connectToTVTooltipPointer.setVisibility(View.VISIBLE);
					if (animateBannerOnOpen) {
						connectToTVTooltip.setOnOpenListener(null);
						connectToTVTooltip.show();
					}
					else {
						connectToTVTooltip.clearAnimation();
						LinearLayout.LayoutParams mLayoutParams = (LinearLayout.LayoutParams)connectToTVTooltip.getLayoutParams();
						mLayoutParams.height = connectToTVTooltip.getLayoutMaxHeight();
						connectToTVTooltip.setVisibility(View.VISIBLE);
					}
				}
			}
			else {
				// Hiding acts only on a visible tooltip. When animated, the pointer and separator
				// swap waits for the close animation to end.
				if (connectToTVTooltip.getVisibility() == View.VISIBLE) {
					if (animate) {
						connectToTVTooltip.setOnCloseListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationStart(Animation animation) {}
							@Override
							public void onAnimationRepeat(Animation animation) {}
							@Override
							public void onAnimationEnd(Animation animation) {
								connectToTVTooltipPointer.setVisibility(View.INVISIBLE);
								connectToTVSeparator.setVisibility(View.VISIBLE);
							}
						});
						connectToTVTooltip.hide();
					}
					else {
						connectToTVTooltip.clearAnimation();
						connectToTVTooltip.setVisibility(View.GONE);
						connectToTVTooltipPointer.setVisibility(View.INVISIBLE);
						connectToTVSeparator.setVisibility(View.VISIBLE);
					}
				}
			}
		}
    }

    /* Static methods */
	public static void discardConnectToTVBanner() {
		// Static so it works without a controller. It updates memory at once and persists on a
		// background thread.
		showConnectToTVBanner = false;
		saveBooleanConnectToTVFlag("showConnectToTV", false, true);
	}
	
	/* Helper methods */
    private void refreshConnectToTVBannerText() {
		TextView text = (TextView)activity.findViewById(R.id.connect_to_tv_text);
		TextView tooltipText = (TextView)activity.findViewById(R.id.connect_to_tv_tooltip_text);
		// With no device, both texts show the "no TV" strings. Otherwise they show the ready
		// strings, with the name chosen by the same short or long rule as the welcome tooltip.
		if (firstDiscoveredDevice == null) {
			text.setText(activity.getString(R.string.lstr_connect_to_tv_no_tv));
			tooltipText.setText(activity.getString(R.string.lstr_connect_to_tv_no_tv_tooltip));
		}
		else {
			final String shortName;
			Device[] discoveredDevices = AmsApplication.getApplication().getSharingService().getRenderers(); 
			if (DeviceSelector.hasMoreThanOneSameShortName(ConnectToTVController.firstDiscoveredDevice.getShortName(), discoveredDevices)) {
				shortName = ConnectToTVController.firstDiscoveredDevice.getLongName();
			}
			else {
				shortName = ConnectToTVController.firstDiscoveredDevice.getShortName();
			}
			
			text.setText(activity.getString(R.string.lstr_connect_to_tv_ready, shortName));
			tooltipText.setText(activity.getString(R.string.lstr_connect_to_tv_ready_tooltip));
		}
	}
	
	protected static Boolean readBooleanConnectToTVFlag(String key, Boolean defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		return prefs.getBoolean(key, defaultValue);
	}

	/**
	 * With async true, commit's disk write runs on a new thread instead of the caller's. The
	 * worker thread above passes false because it is already off the UI thread.
	 */
	protected static void saveBooleanConnectToTVFlag(final String key, final Boolean value, boolean async) {
		if (async) {
			Thread savePreferenceThread = new Thread(new Runnable(){
				@Override
				public void run(){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean(key, value);
					editor.commit();
				}
			});
			savePreferenceThread.start();
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean(key, value);
			editor.commit();
		}
	}

	protected static int readIntConnectToTVFlag(String key, int defaultValue) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		return prefs.getInt(key, defaultValue);
	}

	protected static void saveIntConnectToTVFlag(final String key, final int value, boolean async) {
		if (async) {
			Thread savePreferenceThread = new Thread(new Runnable(){
				@Override
				public void run(){
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt(key, value);
					editor.commit();
				}
			});
			savePreferenceThread.start();
		}
		else {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, value);
			editor.commit();
		}
	}
	
	/* Private methods */
	private boolean shouldShowBlueTooltip() {
		// Returns false when the banner is disabled. Mode 0 shows the tooltip, and the HIDE_ALWAYS
		// bit hides it. Otherwise the bit for the current situation decides: FOUND (2) when a
		// device is tracked, NOT_FOUND (1) when none is. For example, mode 1 shows it with a
		// device (1 & 2 = 0) but hides it without one (1 & 1 = 1).
		boolean show = false;
		if (ConnectToTVController.this.shouldShowBanner()) {
			if (ConnectToTVController.showBlueTooltipMode <= 0) {
				show = true;
			}
			else if ((ConnectToTVController.showBlueTooltipMode & ConnectToTVController.HIDE_BLUE_TOOLTIP_ALWAYS) <= 0) {
				if ((ConnectToTVController.firstDiscoveredDevice != null || (ConnectToTVController.showBlueTooltipMode & ConnectToTVController.HIDE_BLUE_TOOLTIP_DEVICES_NOT_FOUND) <= 0) &&
					(ConnectToTVController.firstDiscoveredDevice == null || (ConnectToTVController.showBlueTooltipMode & ConnectToTVController.HIDE_BLUE_TOOLTIP_DEVICES_FOUND) <= 0)) {
					show = true;
				}
			}
		}
		
		return show;
	}
}
