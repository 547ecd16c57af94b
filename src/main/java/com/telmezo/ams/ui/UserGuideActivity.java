/*
 * Runs a first-launch walkthrough whose pages sit in a ViewFlipper, moved by fling gestures or the
 * arrow images, with a row of dots marking the current page. onCreate goes straight to the home
 * screen when stored preferences show the guide was passed, unless the intent extra
 * "launchUserGuide" forces it open; a forced guide drops the Facebook page and shows a close link.
 * Between onResume and onPause a background thread asks the sharing service to search every two
 * seconds and posts a UI-thread refresh that rebuilds the fourth page (child index 3) from the
 * discovered renderers. Tapping a renderer plays a welcome picture on it through an AsyncTask,
 * then advances one page.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.ParcelableDevice;
import com.telmezo.ams.ui.view.Flip3DAnimation;
import com.telmezo.ams.ui.view.UserGuideChannelGroupsAdapter;
import com.telmezo.ams.ui.view.UserGuideDevicesAdapter;
import com.telmezo.ams.ui.xlarge.HomeActivityXLarge;
import com.telmezo.ams.util.StringUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

public class UserGuideActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
	public static final String AB_TEST_WALKTHROUGH = "walkthroughStep4";
	/**
	 * Sizes of the dots array on phone and tablet layouts; onCreate fills it with one dot per
	 * flipper child.
	 */
	private static final int PHONE_USERGUIDE_SCREENS_NUM = 6;
	private static final int TABLET_USERGUIDE_SCREENS_NUM = 5;
	/**
	 * Set from the "launchUserGuide" extra; while true, leaving the guide never records it as
	 * used.
	 */
	private boolean forceUserGuideLaunch = false;
	ViewFlipper userGuide = null;
	LayoutInflater inflater = null;
	private ImageView[] dots;
	/**
	 * Last renderer array fetched from the sharing service; an empty array when the fetch throws
	 * RemoteException.
	 */
	private ParcelableDevice[] devices = null;
	/**
	 * Null when the last refresh found no devices and no PlayStation; a change between null and
	 * non-null while page 3 is shown triggers the flip animation.
	 */
	private List<ParcelableDevice> renderers = null;
	/**
	 * Volatile because the UI thread writes it and the discovery thread reads it in its loop
	 * condition.
	 */
	private volatile boolean isDiscoveringDevices = true;
	private boolean isDiscoveredDevicesScreen = false;
	/**
	 * The discovery loop keeps running only while it is the thread held here.
	 */
	volatile Thread threadDiscoverDevices;
	private int screenWidth;
	private int screenHeight;
	private Typeface font;
	private GestureDetector gesture;
	/**
	 * Progress dialog shown while a welcome picture is sent; dismissed in onPostExecute or
	 * onDestroy.
	 */
	private ProgressDialog pd = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		forceUserGuideLaunch = getIntent().getBooleanExtra("launchUserGuide", false);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isUserGuideUsed = prefs.getBoolean("isUserGuideUsed", false);
		boolean fbLoginShown = prefs.getBoolean("fbLogin", false);

		// A finished guide or a stored Facebook-login flag skips the guide unless forced;
		// finishing removes this activity before any layout is set.
		if ((isUserGuideUsed || fbLoginShown) && !forceUserGuideLaunch)
		{
			startHomeActivity(false);
			this.finish();
			return;
		}
		if (AmsApplication.isXLarge())
		{
			dots = new ImageView[UserGuideActivity.TABLET_USERGUIDE_SCREENS_NUM];
		}
		else
		{
			dots = new ImageView[UserGuideActivity.PHONE_USERGUIDE_SCREENS_NUM];
		}
		setContentView(R.layout.user_guide_activity);
		this.getWindow().getAttributes().windowAnimations = R.style.UserGuideAnimations;
		inflater = this.getLayoutInflater();
		font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed.ttf");
		if (font != null)
		{			
			((TextView) findViewById(R.id.userguide_1_title)).setTypeface(font);
			((TextView) findViewById(R.id.userguide_2_title)).setTypeface(font);
			((TextView) findViewById(R.id.userguide_3_title)).setTypeface(font);
			((TextView) findViewById(R.id.userguide_5_title)).setTypeface(font);
			TextView tv = (TextView) this.findViewById(R.id.channel_groups_title);
			if (tv != null)
			{
				tv.setTypeface(font);
			}
		}
		userGuide = (ViewFlipper) findViewById(R.id.user_guide_flipper);
		// Only flings are handled: a positive velocityX (swipe to the right) goes back, any other
		// value including zero goes forward, and the dot is reset from the child now displayed.
		gesture = new GestureDetector(new GestureDetector.OnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				return false;
			}
			@Override
			public void onShowPress(MotionEvent e) { }
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
					float distanceY)
			{
				return false;
			}
			@Override
			public void onLongPress(MotionEvent e) { }
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
					float velocityY)
			{
				int currChildIndex = UserGuideActivity.this.userGuide.getDisplayedChild();
				if(velocityX > 0)
				{
					showPrevScreen(currChildIndex);
				}
				else
				{
					showNextScreen(currChildIndex);
				}
				int newChildIndex = userGuide.getDisplayedChild();
				setActivePageDot(newChildIndex);
				return true;
			}
			@Override
			public boolean onDown(MotionEvent e)
			{
				return false;
			}
		});
		findViewById(R.id.fb_login).setOnClickListener(this);
		findViewById(R.id.skip_login_btn).setOnClickListener(this);
		// A forced guide has no login page, so the close link is its way out, and it goes home
		// without saving the preference.
		if (forceUserGuideLaunch)
		{
			View v = findViewById(R.id.facebook_screen);
			if (v != null)
			{
				userGuide.removeView(v);
			}
			v = findViewById(R.id.close_textview);
			if (v != null)
			{
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(this);
				if (font != null && v instanceof TextView)
				{
					((TextView) v).setTypeface(font);
				}
			}
		}
		// Dots are counted after the Facebook page may have been removed, so on a forced phone
		// guide the last array entry stays null.
		LinearLayout dotsHolder = (LinearLayout)findViewById(R.id.dots_holder);
		int count = userGuide.getChildCount();
		for(int i = 0; i < count; i++)
		{
			ImageView dot = new ImageView(this);
			dot.setImageResource(R.drawable.dot_grey2);
			dots[i] = dot;
			dotsHolder.addView(dot);
		}
		// The flipper starts on child 0, so the first dot is highlighted and the left arrow
		// hidden.
		dots[0].setImageResource(R.drawable.dot_blue);
		ImageView leftArrowImage = (ImageView)(findViewById(R.id.arrow_l));
		leftArrowImage.setVisibility(View.INVISIBLE);
		leftArrowImage.setOnClickListener(this);
		findViewById(R.id.arrow_r).setOnClickListener(this);
		FlurryAgent.onPageView();

        // Screen size is kept as the centre point for the flip animation in refreshConnectScreen.
        screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        ListView lv = (ListView)findViewById(R.id.channel_groups);
        if (lv != null)
        {
        	lv.setAdapter(new UserGuideChannelGroupsAdapter(this));
        }
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		startDeviceDiscovery();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		stopDeviceDiscovery();
		ListView channelGroupsListView = (ListView)this.findViewById(R.id.channel_groups);
		if (channelGroupsListView != null)
		{
			// Expanded group states are saved on every pause, since the adapter is only created in
			// onCreate.
			UserGuideChannelGroupsAdapter adapter = (UserGuideChannelGroupsAdapter)channelGroupsListView.getAdapter();
			if (adapter != null)
			{
				adapter.saveGroupExpandedStates();
			}
		}
	}

	/**
	 * Highlights the dot at index and greys the rest; null entries, which occur when there are
	 * fewer pages than dots, are skipped.
	 */
	private void setActivePageDot(int index)
	{
		for(int i = 0; i < dots.length; i++)
		{
			if(dots[i] != null)
			{
				if(i == index)
				{
					dots[i].setImageResource(R.drawable.dot_blue);
				}
				else
				{
					dots[i].setImageResource(R.drawable.dot_grey2);
				}
			}
		}
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		// Close, skip and Facebook login all go home and finish; only the Facebook button adds the
		// auto-login extra.
		case R.id.close_textview:
		case R.id.skip_login_btn:
			startHomeActivity(false);//Let's start without FB
			if (!forceUserGuideLaunch)
			{
				saveUserGuideUsed();
			}
			finish();
			break;
		case R.id.fb_login:
			startHomeActivity(true);//Let's try with FB
			if (!forceUserGuideLaunch)
			{
				saveUserGuideUsed();
			}
			finish();
			break;
		case R.id.arrow_l:
			// Arrow taps use the same page logic as flings, reading the displayed child again
			// after the move to set the dot.
			showPrevScreen(userGuide.getDisplayedChild());
			setActivePageDot(userGuide.getDisplayedChild());
			break;
		case R.id.arrow_r:
			showNextScreen(userGuide.getDisplayedChild());
			setActivePageDot(userGuide.getDisplayedChild());
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Every touch the activity receives goes through the gesture detector, so only flings
		// change pages.
		return gesture.onTouchEvent(event);
	}

	/**
	 * Picks the tablet or phone home screen and starts it for result with code 100; each caller
	 * finishes this activity right after.
	 */
	private void startHomeActivity(boolean launcFacebookLogin)
	{
		Intent intent;
		if(AmsApplication.isXLarge())
		{
			intent = new Intent(this, HomeActivityXLarge.class);
		}
		else
		{
			intent = new Intent(this, HomeActivity.class);
		}
		if (launcFacebookLogin)
		{
			intent.putExtra("autoLaunchFacebookLogin", true);//start with facebook login
		}
		startActivityForResult(intent, 100);
	}
	
	private void saveUserGuideUsed()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isUserGuideUsed", true);
		// commit writes synchronously, so the flag is stored before finish runs.
		editor.commit();
	}

	/**
	 * Leaving page 0 shows the left arrow; leaving the second-to-last page hides the right one,
	 * e.g. with 6 pages moving from index 4 to 5. The page moves and a page view is logged only
	 * when the last child is not already shown.
	 */
	private synchronized void showNextScreen(int currScreenChildIndex)
	{
		if(currScreenChildIndex == 0)
		{
			((ImageView)(findViewById(R.id.arrow_l))).setVisibility(View.VISIBLE);
		}
		else if(currScreenChildIndex == (userGuide.getChildCount()-2))
		{
			((ImageView)findViewById(R.id.arrow_r)).setVisibility(View.INVISIBLE);
		}
		if(!userGuide.getCurrentView().equals(userGuide.getChildAt(userGuide.getChildCount()-1)))
		{
			userGuide.setInAnimation(this, R.anim.view_transition_in_left);
			userGuide.setOutAnimation(this, R.anim.view_transition_out_left);
			userGuide.showNext();
			FlurryAgent.onPageView();
		}		
	}

	/**
	 * Mirror of showNextScreen: leaving the last page shows the right arrow, leaving index 1 hides
	 * the left one, and no move happens from child 0.
	 */
	private synchronized void showPrevScreen(int currScreenChildIndex)
	{
		if(currScreenChildIndex == (userGuide.getChildCount()-1))
		{
			((ImageView)findViewById(R.id.arrow_r)).setVisibility(View.VISIBLE);
		}
		else if(currScreenChildIndex == 1)
		{
			((ImageView)(findViewById(R.id.arrow_l))).setVisibility(View.INVISIBLE);
		}
		if(!userGuide.getCurrentView().equals(userGuide.getChildAt(0)))
		{
			userGuide.setInAnimation(this, R.anim.view_transition_in_right);
			userGuide.setOutAnimation(this, R.anim.view_transition_out_right);
			userGuide.showPrevious();
			FlurryAgent.onPageView();
		}
	}

	private synchronized void refreshConnectScreen()
	{
		ViewGroup parent = ((ViewGroup)(findViewById(R.id.screen4)));

		try
		{
			// A RemoteException yields an empty list, so a service failure looks like no devices
			// found.
			devices = AmsApplication.getApplication().getSharingService().getParcelableRenderers();
		}
		catch (RemoteException e)
		{
			devices = new ParcelableDevice[0];
		}
		boolean ps = false;
		try
		{
			// Any failure while checking for a PlayStation leaves ps false and is only logged.
			ps = AmsApplication.getApplication().getSharingService().isPS();
		}
		catch (Exception ex)
		{
			Log.w("IMS:UserGuideActivity", "error checking for PS3", ex);
		}
		// Child index 3 is the page holding the screen4 container that this method rebuilds.
		if (userGuide.getDisplayedChild() == 3)
		{
			isDiscoveredDevicesScreen = true;
		}
		else
		{
			isDiscoveredDevicesScreen = false;
		}
		boolean animate = false;
		// Animate only when the result switches between empty and non-empty while page 3 is on
		// screen; e.g. renderers was null and now two devices arrive, so animate becomes true.
		if (devices.length == 0 && !ps)
		{
			if(renderers != null && isDiscoveredDevicesScreen)
			{
				animate = true;
			}
			renderers = null;
		}
		else
		{
			if(renderers == null && isDiscoveredDevicesScreen)
			{
				animate = true;
			}
			renderers = new ArrayList<ParcelableDevice>(devices.length);
			for(ParcelableDevice device : devices)
			{
				// Phone layouts get discovery icons: Xbox and Apple TV by type, a TV icon only
				// when the device has none (-1); tablet layouts keep the icons given.
				if (!AmsApplication.isXLarge())
				{
					if (device.isXbox())
					{
						device.setIconResId(R.drawable.icon_disc_xbox);
					}
					else if (device.isAppleTV())
					{
						device.setIconResId(R.drawable.icon_disc_apple_tv);
					}
					else if (device.getIconResId() == -1)
					{
						device.setIconResId(R.drawable.icon_disc_tv);
					}
				}
				renderers.add(device);
			}
			// The PlayStation is added as a pseudo device with udn "-2", which onItemClick
			// recognises and ignores.
			if(ps)
			{
				// pseudo device standing for the PlayStation
				ParcelableDevice ps3 = new ParcelableDevice(String.valueOf(-2), StringUtil.getString(R.string.lstr_device_type_ps3));
				if (AmsApplication.isXLarge())
				{
					ps3.setIconResId(R.drawable.ps3);
				}
				else
				{
					ps3.setIconResId(R.drawable.icon_disc_ps3);
				}
				renderers.add(ps3);
			}
		}

		if(renderers != null && renderers.size() > 0)
		{
			// If screen4 already holds a renderer list, its adapter is updated in place; otherwise
			// the with-renderers layout is inflated and replaces screen4's contents.
			ListView renderersListView = ((ListView) findViewById(R.id.renderers)); 
			if(renderersListView == null)
			{
				LinearLayout child = (LinearLayout) inflater.inflate(R.layout.userguide_screen_with_renderers, null);
				if (font != null)
				{
					((TextView) child.findViewById(R.id.userguide_4_5_title)).setTypeface(font);
				}
				renderersListView = ((ListView) child.findViewById(R.id.renderers)); 
				if(renderersListView != null)
				{
					renderersListView.setAdapter(new UserGuideDevicesAdapter(this, renderers));
					renderersListView.setOnItemClickListener(this);
				}
				parent.removeAllViews();
				parent.addView(child);
			}
			else
			{
				ListAdapter renderersAdapter = renderersListView.getAdapter();
				if(renderersAdapter != null && renderersAdapter instanceof UserGuideDevicesAdapter)
				{
					((UserGuideDevicesAdapter)renderersAdapter).setItems(renderers);
					((UserGuideDevicesAdapter)renderersAdapter).notifyDataSetChanged();
				}
				else
				{
					renderersListView.setAdapter(new UserGuideDevicesAdapter(this, renderers));
					renderersListView.setOnItemClickListener(this);
				}
			}
		}
		else
		{
			// With no renderers the no-renderers layout is inflated anew and replaces screen4's
			// contents on every refresh, about every two seconds.
			LinearLayout l = (LinearLayout) inflater.inflate(R.layout.userguide_screen_no_renderers, null);
			TextView tv1 = (TextView) l.findViewById(R.id.userguide_4_title);
			TextView tv2 = (TextView) l.findViewById(R.id.userguide_41);
			TextView tv3 = (TextView) l.findViewById(R.id.userguide_42);
			TextView tv4 = (TextView) l.findViewById(R.id.userguide_43);
			if (font != null)
			{
				if (tv1 != null)
				{
					tv1.setTypeface(font);
				}
				if (tv2 != null)
				{
					tv2.setTypeface(font);
				}
				if (tv3 != null)
				{
					tv3.setTypeface(font);
				}
				if (tv4 != null)
				{
					tv4.setTypeface(font);
				}
			}
			parent.removeAllViews();
			parent.addView(l);

			if (AmsApplication.isXLarge())
			{
				updateTextPosition();
			}
		}
		if(animate)
		{
			// Flip3DAnimation is given 90 and 0 degrees and half the screen width and height, runs
			// 500 ms, and setDisplayedChild(3) shows page 3 again so its new content enters with
			// it.
			Flip3DAnimation in = new Flip3DAnimation(90.0f, 0.0f, screenWidth / 2, screenHeight /2);
			in.setDuration(500);
			in.setInterpolator(new AccelerateInterpolator());
			userGuide.setInAnimation(in);
			userGuide.setDisplayedChild(3);
		}
	}

	/**
	 * On tablets only, and only when the lstr_userguide_4_2 string contains a newline (char 10),
	 * gives userguide_42 margins of 110 left and 73 top pixels and userguide_43 margins of 110 and
	 * 80.
	 */
	private void updateTextPosition()
	{
		int offsetLtrb[] = new int[]{110,73,0,0};
		String headerText = getString(R.string.lstr_userguide_4_2);
		int breakIndex = headerText.indexOf(10);
		if (breakIndex != -1)
		{
			TextView text2 = (TextView)this.findViewById(R.id.userguide_42);
			TextView text3 = (TextView)this.findViewById(R.id.userguide_43);
			if (text2 != null && text3 != null)
			{
				LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams)text2.getLayoutParams();
				params2.setMargins(offsetLtrb[0],offsetLtrb[1],offsetLtrb[2],offsetLtrb[3]);
				text2.setLayoutParams(params2);
				LinearLayout.LayoutParams params3 = (LinearLayout.LayoutParams)text3.getLayoutParams();
				offsetLtrb[1] += 7; 
				params3.setMargins(offsetLtrb[0],offsetLtrb[1],offsetLtrb[2],offsetLtrb[3]);
				text3.setLayoutParams(params3);
			}
		}
	}

	/**
	 * Waits for any previous discovery thread still referenced before making a new one; after
	 * stopDeviceDiscovery the reference is null, so no wait occurs.
	 */
	private  void startDeviceDiscovery()
	{
		if (threadDiscoverDevices != null)
		{
			try
			{
				threadDiscoverDevices.join();
			}
			catch (InterruptedException e)
			{
			}
		}
		threadDiscoverDevices = new Thread(new Runnable()
		{
			public void run()
			{
				// Each pass posts a refresh first, so the screen shows whatever the service
				// already knows before the next search, then searches and sleeps two seconds.
				while (UserGuideActivity.this.isDiscoveringDevices
						&& UserGuideActivity.this.threadDiscoverDevices == Thread.currentThread())
				{
					UserGuideActivity.this.runOnUiThread(new Runnable()
					{
						public void run()
						{
							UserGuideActivity.this.refreshConnectScreen();
						}
					});
					try
					{
						// Search failures are ignored and the loop simply tries again on the next
						// pass.
						AmsApplication.getApplication().getSharingService().search();
					}
					catch (Exception ex)
					{
					}
					try
					{
						Thread.sleep(2000L);
					}
					catch (InterruptedException e)
					{
						// This restores the interrupt status only; the loop still ends only on
						// the flag or on no longer being the current discovery thread.
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		// The flag is set before start so the new loop's first check sees true even after an
		// earlier stop.
		this.isDiscoveringDevices = true;
		threadDiscoverDevices.start();
	}

	private void stopDeviceDiscovery()
	{
		isDiscoveringDevices = false;
		// Dropping the reference means a later start does not join this thread; it ends on its own
		// once it sees the flag or that it is no longer the current discovery thread.
		threadDiscoverDevices = null; 
	}
	@Override
	public void onItemClick(AdapterView<?> list, View view, int position, long id)
	{
		// position indexes renderers because the adapter was built from that same list; the
		// PlayStation pseudo device is skipped.
		if(list.getId() == R.id.renderers)
		{
			ParcelableDevice dev = renderers.get(position);
			if (!dev.getUdn().equals(String.valueOf(-2)))
			{
				// The chosen udn is stored in DeviceSelectorActivity's static field before the
				// welcome picture is sent.
				DeviceSelectorActivity.udn = dev.getUdn();
				PlayWelcomeItemTask task = new PlayWelcomeItemTask(dev.getUdn());
				task.execute();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Dismiss failures while the activity is destroyed are ignored.
		if (pd != null && pd.isShowing())
		{
			try
			{
				pd.dismiss();
			}
			catch(Exception ex)
			{
				
			}
		}
	}

	/**
	 * Sends the welcome picture to one device off the UI thread, with a cancelable indeterminate
	 * progress dialog around it, then refreshes the renderer list and moves to the next page.
	 */
	private class PlayWelcomeItemTask extends AsyncTask<Void, Void, Void>
	{
		private String udn = null;
		PlayWelcomeItemTask(String udn)
		{
			this.udn = udn;
		}
		@Override
		protected void onPreExecute()
		{
			// A dialog already showing from an earlier tap is reused rather than stacked.
			if (pd == null || !pd.isShowing())
			{
				pd = ProgressDialog.show(UserGuideActivity.this, "", StringUtil.getString(R.string.lstr_please_wait_message), true, true);						
			}
		}
		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// Playback failures are logged, and onPostExecute still advances the guide.
				AmsApplication.getApplication().getSharingService().playWelcomePicture(this.udn);
			}
			catch (Exception e)
			{
				Log.w("UserGuideActivity", e);
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			if (pd != null && pd.isShowing())
			{
				pd.dismiss();
				pd = null;
			}
			ListView renderersListView = ((ListView) findViewById(R.id.renderers));
			if (renderersListView != null)
			{
				UserGuideDevicesAdapter adapter = (UserGuideDevicesAdapter)renderersListView.getAdapter();
				adapter.notifyDataSetChanged();
			}
			// The guide moves on after the attempt whether or not playback succeeded.
			showNextScreen(userGuide.getDisplayedChild());
			int newChildIndex = userGuide.getDisplayedChild();
			setActivePageDot(newChildIndex);
		}
	}
}
