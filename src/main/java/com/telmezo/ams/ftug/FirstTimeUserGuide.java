/*
 * Runs the first-run guide: a ViewFlipper holding a login/sign-up screen and a "where do you want
 * to start" content list, plus a TV-connect wizard that is opened as a separate activity rather
 * than shown in the flipper. onCreate picks the first step from intent extras, from static flags
 * loaded by prepareFTUGActivity and from Config switches. gotoScreen and showNext then move
 * between steps, and onClick and onActivityResult send results from the registration (1015),
 * wizard (1016) and no-internet (1011) activities back into the same branching. Progress is
 * written to default SharedPreferences on background threads and mirrored in static fields. Behind
 * the login screen, a disabled TwoWayView with an effectively endless adapter is scrolled by a
 * Timer to animate the sign-up images.
 */
package com.telmezo.ams.ftug;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Request.Priority;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.account.RegistrationActivity;
import com.telmezo.ams.account.RegistrationActivityXLarge;
import com.telmezo.ams.channelauth.Authorizable;
import com.telmezo.ams.facebook.FacebookFacade;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.RemoteGateway.Config;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.ui.AmsActivity;
import com.telmezo.ams.ui.FTUGTroubleShootActivity;
import com.telmezo.ams.ui.NoInternetActivity;
import com.telmezo.ams.ui.xlarge.FTUGTroubleShootActivityXLarge;
import com.telmezo.ams.ui.xlarge.NoInternetActivityXLarge;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.GoogleAnalyticsUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.telmezo.ams.util.VolleySingleton;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

/**
 * Serves as click listener for the four buttons, as the listener for content rows through
 * onContentClick, and as Authorizable receiving login results through onLoginResult.
 */
public class FirstTimeUserGuide extends AmsActivity implements View.OnClickListener, ContentClickListener,Authorizable {

    private static final String TAG = "FirstTimeUserGuide";
    /**
     * These values double as ViewFlipper child indices for setDisplayedChild and
     * getDisplayedChild. gotoScreen never displays index 0; for that value it launches the wizard
     * activity instead.
     */
    private static final int USERGUIDE_TV_CONNECT_INTRO_SCREEN = 0;
    private static final int USERGUIDE_LOGIN_SCREEN = 1;
	private static final int USERGUIDE_CONTENT_SCREEN = 2;
	private static final String STATE_LOAD_LOCAL_SIGNUP_IMAGES = "STATE_LOAD_LOCAL_SIGNUP_IMAGES";
	private static final String STATE_PASSED_THROUGH_TV_CONNECT = "STATE_PASSED_THROUGH_TV_CONNECT";
	public static final String BLURRED_INTRO_BGR_FILE = "blurredCategoriesBgr.png";

	/**
	 * Static flags are shared by every instance and outlive activity recreation within the
	 * process. enableTVWizard is overwritten from the intent only when extras exist.
	 */
	private static volatile boolean enableTVWizard = false;
	/**
	 * Set by prepareFTUGActivity. When true, a successful login returns to the caller instead of
	 * advancing through the guide.
	 */
	public static boolean isFTUGConsumed = false;
	private static boolean isCategoriesReached = false;
    /**
     * In this class both fields are only assigned, by prepareFTUGActivity, from the stored show
     * count and activation flag.
     */
    public static int tvConnectWizardCounter = 0;
    public static boolean isUserActivated = false;
    /**
     * Set when the wizard is launched. markTVConnectPassed turns it into one persisted counter
     * increment, and it is also kept in saved instance state.
     */
    private static boolean passedThroughTVConnect = false;
    
    private CallbackManager fbLoginCallbackManager;
    private ArrayList<SelectContentItem> selectContentItems;
    private ListView selectContentList;
    private ViewFlipper viewFlipper;
    private TwoWayView horizontalScrollview;
    /**
     * True between a button press and the next enableButtons(true), which runs in onResume, so
     * repeated taps are ignored.
     */
    private boolean alreadyClicked;
    
    private Timer scrollTimer = null;
    private TimerTask scrollerSchedule = null;
    private String[] signupImageUrls;
    /**
     * Selects bundled animation frames (true) or remote sign-up URLs (false) for the scrolling
     * strip.
     */
    private boolean loadLocalSignupImages;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // && binds tighter than ||, so content is fetched when there are no extras, or when
        // START_LOGIN is absent and no items are loaded yet.
        if (intent.getExtras() == null || !(intent.getExtras().containsKey("START_LOGIN")) 
                && (selectContentItems == null || selectContentItems.size() == 0)){
        	// Items arrive asynchronously in onSelectableContentReceived, which fills the content
        	// list.
        	new GetFirstTimeContentTask().execute();
        }
        setContentView(R.layout.first_time_user_guide);
        getWindow().getAttributes().windowAnimations = R.style.UserGuideAnimations;

        selectContentList = (ListView) findViewById(R.id.select_content_list);
        viewFlipper = (ViewFlipper) findViewById(R.id.user_guide_flipper);
        findViewById(R.id.btn_fb_login).setOnClickListener(this);
        findViewById(R.id.btn_skip_login).setOnClickListener(this);
        findViewById(R.id.btn_signup).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        
        ((TextView)findViewById(R.id.btn_fb_login)).setTypeface(AmsApplication.fontBold);
        ((TextView)findViewById(R.id.btn_fb_login)).getPaint().setSubpixelText(true);
        ((TextView)findViewById(R.id.btn_skip_login)).setTypeface(AmsApplication.fontBold);
        ((TextView)findViewById(R.id.btn_skip_login)).getPaint().setSubpixelText(true);
        ((TextView)findViewById(R.id.btn_signup)).setTypeface(AmsApplication.fontBold);
        ((TextView)findViewById(R.id.btn_signup)).getPaint().setSubpixelText(true);
        ((TextView)findViewById(R.id.btn_login)).setTypeface(AmsApplication.fontRegular);
        ((TextView)findViewById(R.id.btn_login)).setText(Html.fromHtml(getString(R.string.lstr_registration_login_button)));
        ((TextView)findViewById(R.id.btn_login)).getPaint().setSubpixelText(true);
        ((TextView)findViewById(R.id.ready_to_start)).setTypeface(AmsApplication.fontCondensed);
        ((TextView)findViewById(R.id.ready_to_start)).getPaint().setSubpixelText(true);
        
        // A configured slogan replaces the default heading text and its condensed font.
        if(Config.regIntroSlogan != null){
        	((TextView)findViewById(R.id.ready_to_start)).setTypeface(AmsApplication.fontRegular);
        	((TextView)findViewById(R.id.ready_to_start)).setText(Config.regIntroSlogan);
        }
       
        ((TextView)findViewById(R.id.sub_title)).setTypeface(AmsApplication.fontRegular);
        ((TextView)findViewById(R.id.sub_title)).getPaint().setSubpixelText(true);
        
        if(Config.signupPushToActionText != null && Config.signupPushToActionText.length()>0){
        	((TextView) findViewById(R.id.sub_title)).setText(Config.signupPushToActionText);
        }
        
        ((TextView)findViewById(R.id.text_or)).setTypeface(AmsApplication.fontRegular);
        ((TextView)findViewById(R.id.text_or)).getPaint().setSubpixelText(true);
        
        ((TextView)findViewById(R.id.screen3_title)).setTypeface(AmsApplication.fontCondensed);
        ((TextView)findViewById(R.id.screen3_title)).getPaint().setSubpixelText(true);
        
        signupImageUrls = AmsApplication.getApplication().getSharingService().getSignUpImageUrls();
        // Every launch hides the static background and shows the scrolling strip with a dimming
        // overlay on top of it.
        findViewById(R.id.reg_intro_background_image).setVisibility(View.GONE);
        findViewById(R.id.horiztonal_scrollview_holder).setVisibility(View.VISIBLE);
        findViewById(R.id.reg_intro_image_dimmer).setVisibility(View.VISIBLE);
        findViewById(R.id.reg_intro_image_dimmer).setBackgroundColor(0xb4000000);
        // Local frames are forced when there are no URLs. Otherwise a recreated activity restores
        // the earlier choice, and a fresh one keeps false until checkIfLoadLocalSignupImages runs.
        if(signupImageUrls == null || signupImageUrls.length == 0){
        	loadLocalSignupImages = true;
        }else if(savedInstanceState != null){
        	loadLocalSignupImages = savedInstanceState.getBoolean(STATE_LOAD_LOCAL_SIGNUP_IMAGES);
        }
        
        horizontalScrollview = (TwoWayView)findViewById(R.id.horiztonal_scrollview);
        horizontalScrollview.setHorizontalScrollBarEnabled(false);
        // Disabled so the user cannot drag the strip; only the timer in startAutoScrolling moves
        // it.
        horizontalScrollview.setEnabled(false);
        Display display = getWindowManager().getDefaultDisplay();
        // Each item fills the window height minus the status bar.
        final int height = display.getHeight() - getStatusBarHeight();
        
 		horizontalScrollview.setAdapter(new BaseAdapter(){

			@Override
			public int getCount() {
			    // The huge count makes the strip effectively endless; getItem wraps with a modulo.
			    // For example, with 3 URLs, position 7 gives 7 % 3 = 1, the second URL.
			    return 100000000;
			}

			@Override
			public Object getItem(int position) {
				return signupImageUrls[position%signupImageUrls.length];
			}

			@Override
			public long getItemId(int position) {
			    return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ImageView result = (ImageView)FirstTimeUserGuide.this.getLayoutInflater().inflate(R.layout.horizontal_scroll_item, parent, false);
				if(loadLocalSignupImages){
			        result.setImageResource(getLocalImageResId(position));
				}else{
					// Remote mode tags the view with its URL and leaves loading to
					// VolleySingleton, passing the matching bundled frame for that position.
					String imageUrl = (String) getItem(position);
					result.setTag(imageUrl);
					VolleySingleton.getInstance(FirstTimeUserGuide.this).loadImage(imageUrl,Priority.NORMAL,
							true, result,getLocalImageResId(position),getLocalImageResId(position),false);
				}
				ViewGroup.LayoutParams p = (ViewGroup.LayoutParams)result.getLayoutParams();
				p.height = height;
				// Keeps a 318:660 width-to-height ratio. For example, height 1320 gives 318 * 1320
				// / 660 = 636 px wide.
				p.width=(318*height)/660;
				result.setLayoutParams(p);
			    return result;
			}
			
			// cycles through the eight bundled animation frames
			private int getLocalImageResId(int position){
				int result = R.drawable.registration_animation_frame_1;
				// For example, position 13 gives 13 % 8 = 5, which is frame 6; multiples of 8 fall
				// to the default, frame 1.
				switch(position % 8){
				case 1: result = R.drawable.registration_animation_frame_2;break;
				case 2: result = R.drawable.registration_animation_frame_3;break;
				case 3: result = R.drawable.registration_animation_frame_4;break;
				case 4: result = R.drawable.registration_animation_frame_5;break;
				case 5: result = R.drawable.registration_animation_frame_6;break;
				case 6: result = R.drawable.registration_animation_frame_7;break;
				case 7: result = R.drawable.registration_animation_frame_8;break;
				default: break;
				}
				return result;
			}
 			}
 		);
       
  	
		ViewTreeObserver vto = horizontalScrollview.getViewTreeObserver(); 
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
		@Override 
		public void onGlobalLayout() { 
			// Removing the listener means scrolling starts once, after the first layout, when the
			// view has a size.
			horizontalScrollview.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
			startAutoScrolling();
			}
		});
        
        
        // Must exist before onActivityResult forwards the login request code to it.
        fbLoginCallbackManager = CallbackManager.Factory.create();
        if(intent.getExtras() != null){
        	enableTVWizard = intent.getExtras().getBoolean("ENABLE_TV_CONNECT_WIZARD", false);
        }
        if (savedInstanceState != null) {
            passedThroughTVConnect = savedInstanceState.getBoolean(STATE_PASSED_THROUGH_TV_CONNECT);
        }
        // Start screen by priority: APP_FIRST_LAUNCH, START_LOGIN, categories already reached,
        // ENFORCE_TV_CONNECT_WIZARD, wizard placed before the intro and not yet passed, askLogin,
        // else content. The content screen may finish the activity at once inside gotoScreen.
        if(intent.getExtras() != null && intent.getExtras().containsKey("APP_FIRST_LAUNCH")){
        	gotoScreen(USERGUIDE_CONTENT_SCREEN, false);
        }else if(intent.getExtras() != null && intent.getExtras().containsKey("START_LOGIN")){
        	// A login-only entry swaps the slogan for the logo.
        	findViewById(R.id.ready_to_start).setVisibility(View.GONE);
        	findViewById(R.id.flipps_logo).setVisibility(View.VISIBLE);
        	if(enableTVWizard && Config.showTVWizardInFTUGPosition ==
        		Config.TVWizardPosition.BEFORE_REGISTRATION_INTRO){
        		gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN, false);
        	}else{
        		gotoScreen(USERGUIDE_LOGIN_SCREEN, false);
        	}
        }else if(isCategoriesReached){
        	// Returning user: the wizard is shown when it is placed before the intro, or after the
        	// intro when no login is asked.
        	if(enableTVWizard && (Config.showTVWizardInFTUGPosition ==
            		Config.TVWizardPosition.BEFORE_REGISTRATION_INTRO || 
            		(Config.showTVWizardInFTUGPosition ==
            		Config.TVWizardPosition.AFTER_REGISTRATION_INTRO && !Config.askLogin))){
            	gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN, false);
            }else if(Config.askLogin){
            	findViewById(R.id.ready_to_start).setVisibility(View.GONE);
            	findViewById(R.id.flipps_logo).setVisibility(View.VISIBLE);
    			gotoScreen(USERGUIDE_LOGIN_SCREEN, false);
    		}else{
    			gotoScreen(USERGUIDE_CONTENT_SCREEN, false);
    		}
        }else if(intent.getExtras() != null && intent.getExtras().containsKey("ENFORCE_TV_CONNECT_WIZARD")){
        	gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN, false);
        }else if(enableTVWizard && Config.showTVWizardInFTUGPosition ==
        		Config.TVWizardPosition.BEFORE_REGISTRATION_INTRO && !passedThroughTVConnect){
        	gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN, false);
        }else if(Config.askLogin){
        	gotoScreen(USERGUIDE_LOGIN_SCREEN, false);
        }else{
        	gotoScreen(USERGUIDE_CONTENT_SCREEN, false);
        }
    }
    
	@Override
    protected void onStart() {
        super.onStart();
        // logScreen reports only the login and content screens.
        logScreen();
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Skip visibility is refreshed on each resume, and buttons are re-armed after returning
		// from a child activity.
		findViewById(R.id.btn_skip_login).setVisibility(Config.skipLogin? View.VISIBLE : View.GONE);
    	enableButtons(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancelling the timer stops ticks from posting scroll calls to a destroyed activity.
		if (scrollTimer != null) {
			scrollTimer.cancel();
			scrollTimer = null;
		}
		super.onDestroy();
	}
    
	
	 @Override
	    protected void onSaveInstanceState(Bundle outState) {
	    	outState.putBoolean(STATE_LOAD_LOCAL_SIGNUP_IMAGES, loadLocalSignupImages);
	    	outState.putBoolean(STATE_PASSED_THROUGH_TV_CONNECT, passedThroughTVConnect);
	        super.onSaveInstanceState(outState);
	    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
			fbLoginCallbackManager.onActivityResult(requestCode,
					resultCode, data);
		}

		// The request-code routing below runs only when handleServiceRestartRequest returns false.
		if (!handleServiceRestartRequest(data)) {
			// For 1011 (no-internet screen), cancel leaves the guide with RESULT_OK and OK retries
			// the content fetch.
			if (requestCode == 1011) {
				if (resultCode == RESULT_CANCELED) {
					onBackPressed(null, RESULT_OK);
				}
				if (resultCode == RESULT_OK){
					new GetFirstTimeContentTask().execute();
				}
			}
			// For 1015 (registration), a login-only or already-consumed guide either opens the
			// wizard (after-intro position) or returns -15100 to its caller. Otherwise the guide
			// advances without logging.
			if (requestCode == 1015
					&& resultCode == -15100) {
				if ((getIntent().getExtras() != null && getIntent()
						.getExtras().containsKey("START_LOGIN")) || isFTUGConsumed) {
					if(enableTVWizard && Config.showTVWizardInFTUGPosition ==
							Config.TVWizardPosition.AFTER_REGISTRATION_INTRO){
						findViewById(R.id.registration_progress).setVisibility(View.GONE);
						gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN);
					}else{
						onBackPressed(null, -15100);
					}	
				} else {
					showNext(false);
					findViewById(R.id.registration_progress).setVisibility(
							View.GONE);
				}
			}
			// For 1016 (wizard), a SHUTDOWN extra is passed straight through to this activity's
			// caller.
			if (requestCode == 1016 ) {
				if(data != null && data.hasExtra("SHUTDOWN")){
					Intent newData = new Intent();
					newData.putExtra("SHUTDOWN", true);
					onBackPressed(newData, RESULT_OK);
				}else{
					// A login-only entry with the wizard placed before the intro must still reach
					// the login screen after the wizard, even if the guide is consumed.
					boolean standaloneLoginShouldFollow = false;
					if (getIntent().getExtras() != null && getIntent()
		    				.getExtras().containsKey("START_LOGIN") && Config.showTVWizardInFTUGPosition ==
		    					Config.TVWizardPosition.BEFORE_REGISTRATION_INTRO) {
		    			standaloneLoginShouldFollow = true;
		    		}
					if(isFTUGConsumed && !standaloneLoginShouldFollow){
						onBackPressed(null, RESULT_OK);
					}else if(data != null && "support".equals(data.getStringExtra("TROUBLESHOOTING_SCREEN"))){
						gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN, false);
					}else if(standaloneLoginShouldFollow || (Config.showTVWizardInFTUGPosition ==
		            		Config.TVWizardPosition.BEFORE_REGISTRATION_INTRO && Config.askLogin)){
						gotoScreen(USERGUIDE_LOGIN_SCREEN, false);
					}else{
						gotoScreen(USERGUIDE_CONTENT_SCREEN, false);
					}
				}
				
			}
		}
	}

	@Override
	public void onClick(View v) {
	    if(alreadyClicked){
	    	return;
	    }
	    enableButtons(false);
		switch (v.getId()) {
		case R.id.btn_fb_login:	
			findViewById(R.id.registration_progress).setVisibility(View.VISIBLE);
			// When login returns false, the routing below runs at once instead of waiting for
			// onSuccess.
			boolean waitForResult = FacebookFacade.login(this, fbLoginCallbackManager, new FacebookCallback<LoginResult>(){

				@Override
				public void onError(FacebookException exception) {
					findViewById(R.id.registration_progress).setVisibility(View.GONE);
				}

				@Override
				public void onSuccess(LoginResult loginResult) {
					SharingService service = AmsApplication.getApplication().getSharingService();
					// The service can be null, so marking content dirty is skipped in that case.
					if(service != null){
						service.markDirtyContent();
					}
					FacebookFacade.notifyGateway(FacebookFacade.getAccessToken());
					GoogleAnalyticsUtil.logSignInWithFacebookEvent(FirstTimeUserGuide.this);
					
					// Same exit routing as request 1015 in onActivityResult, but it logs the next
					// screen.
					if ((getIntent().getExtras() != null && getIntent()
							.getExtras().containsKey("START_LOGIN")) || isFTUGConsumed) {
						if(enableTVWizard && Config.showTVWizardInFTUGPosition ==
								Config.TVWizardPosition.AFTER_REGISTRATION_INTRO){
							findViewById(R.id.registration_progress).setVisibility(View.GONE);
							gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN);
						}else{
							onBackPressed(null, -15100);
						}	
					} else {
						showNext(true);
					}
				}

				@Override
				public void onCancel() {
					findViewById(R.id.registration_progress).setVisibility(View.GONE);
				}
				
			}, true);
			if(!waitForResult && ((getIntent().getExtras() != null && getIntent()
					.getExtras().containsKey("START_LOGIN")) || isFTUGConsumed)) {
				if(enableTVWizard && Config.showTVWizardInFTUGPosition ==
						Config.TVWizardPosition.AFTER_REGISTRATION_INTRO){
					gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN);
				}else{
					onBackPressed(null, -15100);
				}	
			} 
			break;
		case R.id.btn_signup:	
			startRegistration();
			break;
		case R.id.btn_login:
    		startLogin();
			break;
		case R.id.btn_skip_login:
			// sendLogout runs on its own thread, off the UI thread.
			new Thread(new Runnable() {
				public void run() {
					RemoteGateway.sendLogout();
				}
			}).start();
			if (getIntent().getExtras() != null && getIntent()
					.getExtras().containsKey("START_LOGIN")) {
				if(enableTVWizard && Config.showTVWizardInFTUGPosition ==
						Config.TVWizardPosition.AFTER_REGISTRATION_INTRO){
					gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN);
				}else{
					// -1 is RESULT_OK's value on Android.
					onBackPressed(null, -1);
				}	
			} else {
				showNext(true);
			}
			
		    break;
		}
	}
	
	/**
	 * Stores a show count one above Config.numTimesToShowFTUG and marks the user activated. The
	 * write runs on a background thread, so the static tvConnectWizardCounter and isUserActivated
	 * keep their old values until prepareFTUGActivity runs again.
	 */
	public static void discardTVConnectWizard() {
	    new Thread(new Runnable() {
	        public void run() {
	            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
	            SharedPreferences.Editor editor = prefs.edit();
	            editor.putInt("tvConnectShowCount", Config.numTimesToShowFTUG + 1);
	            editor.putBoolean("userActivated", true);
	            editor.commit();
	        }
	    }).start();
	}

	private void onSelectableContentReceived(ArrayList<SelectContentItem> items) {
		selectContentItems = items;
		// preload the icons
		for (SelectContentItem item : selectContentItems) {
			String iconUrl = item.getIconUrl();
			VolleySingleton.getInstance(FirstTimeUserGuide.this).loadImage(iconUrl, Priority.NORMAL, false,  false);
		}

		if (selectContentItems != null && selectContentItems.size()>0) {
			SelectContentAdapter adapter = new SelectContentAdapter(this, selectContentItems, this);
			selectContentList.setAdapter(adapter);
			selectContentList.setVisibility(View.VISIBLE);
			findViewById(R.id.content_progress).setVisibility(View.INVISIBLE);
		}else{
			// An empty list while offline opens the no-internet screen under request 1011. An
			// empty list while online leaves the progress indicator showing.
			if(!NetworkUtil.isOnline()){
				Intent intent;
				if (AmsApplication.isXLarge()) {
					intent = new Intent(this, NoInternetActivityXLarge.class);
				} else {
					intent = new Intent(this, NoInternetActivity.class);
				}
				startActivityForResult(intent, 1011);
			}
		}
	}

	@Override
	public void onContentClick(SelectContentItem item) {
		// This selectContent is also used as screen in user guide,
		// so user had passed all the previous screens in this flow.
		// so we save that user used the user guide.
		saveUserGuideUsed();
		getIntent();
		//report to GA about user's choice
		GoogleAnalyticsUtil.logWhereDoYouWantToStartEvent(this, item);
		// The caller receives the chosen item's link and title along with OPEN_FTUG_CHANNEL.
		Intent newData = new Intent();
		newData.putExtra("OPEN_FTUG_CHANNEL", true);
		newData.putExtra("com.telmezo.ams.link", item.getLink());
		newData.putExtra("com.telmezo.ams.channelTitle", item.getTitle());
		setResult(RESULT_OK, newData);
		//and go to home screen
		finish();
	}
	
	// Save that user reached the categories screen
	// so it won't show to him again the next time he opens the app.
	private void saveCategoriesReached(){
		// Committed on a background thread. The static isCategoriesReached is not updated here,
		// only by the next prepareFTUGActivity.
		new Thread(new Runnable() {
				public void run() {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FirstTimeUserGuide.this);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("isUserGuideCategoriesReached", true);
					editor.commit();
				}
			}).start();
		}
		
		// Save that user have consumed the FTUG 
		// so it won't show to him again the next time he opens the app.
		private void saveUserGuideUsed(){
		new Thread(new Runnable() {
				public void run() {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FirstTimeUserGuide.this);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isUserGuideUsed", true);
				// Also stores APP_FIRST_LAUNCH alongside the used flag.
				editor.putBoolean("APP_FIRST_LAUNCH", true);
				editor.commit();
				}
			}).start();
		}
		
		private static void incrementTvConnectCounter() {
		    new Thread(new Runnable() {
		        public void run() {
		            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
		            SharedPreferences.Editor editor = prefs.edit();
		            // Reads the stored count (0 if absent) and writes one more, for example 2
		            // becomes 3.
		            editor.putInt("tvConnectShowCount", prefs.getInt("tvConnectShowCount", 0) + 1);
		            editor.commit();
		        }
		    }).start();
		}
		
	    /**
	     * Tags the result with ARRIVE_FROM_FTUG and echoes the START_LOGIN and
	     * ENFORCE_TV_CONNECT_WIZARD entry extras, so the caller knows how the guide was opened.
	     * super.onBackPressed then closes it.
	     */
	    private void onBackPressed(Intent data, int resultCode){
    		if(data == null){
    			data = new Intent();
    		}
	    	data.putExtra("ARRIVE_FROM_FTUG", true);
    		if (getIntent().getExtras() != null && getIntent()
    				.getExtras().containsKey("START_LOGIN")) {
    			data.putExtra("START_LOGIN", true);
    		}
    		if (getIntent().getExtras() != null && getIntent()
    				.getExtras().containsKey("ENFORCE_TV_CONNECT_WIZARD")) {
    			data.putExtra("ENFORCE_TV_CONNECT_WIZARD", true);
    		}
			setResult(resultCode, data);
	    	super.onBackPressed();
	    } 
	    

	    private void logScreen(){
	    	int screenIndex = viewFlipper.getDisplayedChild();
	    	if(screenIndex == USERGUIDE_LOGIN_SCREEN){
	    		GoogleAnalyticsUtil.logAppView(this, "FTUG: Login/Signup Screen", null, null);
	    		RemoteGateway.reportScreen("FTUG: Login Screen/Signup Screen");
	    	}else if(screenIndex == USERGUIDE_CONTENT_SCREEN){
	    		GoogleAnalyticsUtil.logAppView(this, "FTUG: Where Do You Want To Start", null, null);
	    		RemoteGateway.reportScreen("FTUG: Where Do You Want To Start");
	    	}
	    }
	    
	    /**
	     * Sign-up and login open the same registration activity under request 1015 and differ only
	     * in the extra passed.
	     */
	    private void startRegistration() {
			Intent intent;
			if (AmsApplication.isXLarge()) {
				intent = new Intent(FirstTimeUserGuide.this,
						RegistrationActivityXLarge.class);
			} else {
				intent = new Intent(FirstTimeUserGuide.this,
						RegistrationActivity.class);
			}

			intent.putExtra("START_REGISTRATION", true);
			startActivityForResult(intent, 1015);
		}
	    
	    private void startLogin() {
			Intent intent;
			if (AmsApplication.isXLarge()) {
				intent = new Intent(FirstTimeUserGuide.this,
						RegistrationActivityXLarge.class);
			} else {
				intent = new Intent(FirstTimeUserGuide.this,
						RegistrationActivity.class);
			}

			intent.putExtra("START_LOGIN", true);
			startActivityForResult(intent, 1015);
		}
	    
	    @Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
	    	boolean result = true;
	    	// When skipping is not allowed, back ends the guide with RESULT_OK and
	    	// ARRIVE_FROM_FTUG; otherwise the default key handling applies.
	    	if(keyCode == KeyEvent.KEYCODE_BACK && !Config.skipLogin){
	    		Intent data = new Intent();
	    		data.putExtra("ARRIVE_FROM_FTUG", true);
	    		setResult(RESULT_OK, data);
	    		finish();
	    	}else{
	    		result = super.onKeyDown(keyCode, event);
	    	}
	    	
	    	return result;
	    }

	    private void gotoScreen(int screen){
	    	gotoScreen(screen, true);
	    }
	    /**
	     * The content screen always marks categories reached. If Config.showWdywtsScreen is off,
	     * the guide ends there with a result. The wizard index launches an activity and leaves the
	     * flipper unchanged; the login index first rechecks the image source.
	     */
	    private void gotoScreen(int screen, boolean resetAnimations){
	    	if(screen == USERGUIDE_CONTENT_SCREEN){
	    		saveCategoriesReached();
	    		if(!Config.showWdywtsScreen){
	    			saveUserGuideUsed();
	    			Intent newData = new Intent();
	    			newData.putExtra("ARRIVE_FROM_FTUG", true);
	    			newData.putExtra("EXIT_AFTER_ACTION", false);
	    			setResult(RESULT_OK, newData);
	    		    finish();
	    		    return;
	    		}
	    	}
	    	
	    	if(screen == USERGUIDE_TV_CONNECT_INTRO_SCREEN){
	    	    passedThroughTVConnect = true;
	    		startTVConnectWizard();
	    	}else{
	    	    if(screen == USERGUIDE_LOGIN_SCREEN){
	    	    	checkIfLoadLocalSignupImages();
	    	    }
		    	if(resetAnimations){
		    		resetAnimations(R.anim.view_transition_in_left, R.anim.view_transition_out_left);
		    	}
		    	viewFlipper.setDisplayedChild(screen);
	    	}
	    }
	    

		/**
		 * If the strip is visible and the first remote URL is not in the Volley cache, this
		 * instance switches to local frames. Nothing here switches it back.
		 */
		private void checkIfLoadLocalSignupImages() {
			if(findViewById(R.id.horiztonal_scrollview_holder)!= null && 
					findViewById(R.id.horiztonal_scrollview_holder).getVisibility()==View.VISIBLE){
				if(signupImageUrls == null ||
						signupImageUrls.length == 0 || !VolleySingleton.getInstance(this).containsKey(signupImageUrls[0])){
					loadLocalSignupImages = true;
				}
			}
		}

	    /**
	     * The next step depends on the flipper's current child. Wizard position,
	     * ENFORCE_TV_CONNECT_WIZARD, isCategoriesReached and askLogin pick the target, and any
	     * other child just flips forward one view.
	     */
	    private void showNext(boolean log) {
	    	int displayIndex = viewFlipper.getDisplayedChild();
	    	switch(displayIndex){
	    	case USERGUIDE_LOGIN_SCREEN:
	    		if(enableTVWizard && Config.showTVWizardInFTUGPosition ==
	    			Config.TVWizardPosition.AFTER_REGISTRATION_INTRO){
	    			gotoScreen(USERGUIDE_TV_CONNECT_INTRO_SCREEN);
	    			return;
	    		}else{
	    			gotoScreen(USERGUIDE_CONTENT_SCREEN);
	    		}
		    	break;
	    	case USERGUIDE_TV_CONNECT_INTRO_SCREEN:
	    		if(getIntent().getExtras() != null && getIntent()
	    				.getExtras().containsKey("ENFORCE_TV_CONNECT_WIZARD")){
	    			onBackPressed(null, RESULT_OK);
	    			return;
	    		}else if(isCategoriesReached){
	    			if(Config.askLogin){
						if(Config.showTVWizardInFTUGPosition == 
								Config.TVWizardPosition.BEFORE_REGISTRATION_INTRO){
							gotoScreen(USERGUIDE_LOGIN_SCREEN);
						}else{
							gotoScreen(USERGUIDE_CONTENT_SCREEN);
						}
	    			}else{
	    				gotoScreen(USERGUIDE_CONTENT_SCREEN);
	    			}
		    	}else{
		    		if(Config.showTVWizardInFTUGPosition ==
		        			Config.TVWizardPosition.BEFORE_REGISTRATION_INTRO && Config.askLogin){
	    				gotoScreen(USERGUIDE_LOGIN_SCREEN);
					}else{
		    			gotoScreen(USERGUIDE_CONTENT_SCREEN);
		    		}
		    	}
	    		break;
	    	default:
	    	    resetAnimations(R.anim.view_transition_in_left, R.anim.view_transition_out_left);
	    	    viewFlipper.showNext();
	    	}
            // Runs after every branch, including ones already handled in gotoScreen, so reaching
            // the content screen is always recorded.
            if (viewFlipper.getDisplayedChild() == USERGUIDE_CONTENT_SCREEN) {
            	saveCategoriesReached();
            }
            if(log){
            	logScreen();
            }
        }

		
		
		@Override
		public void onStartLogin() {
			//no-op
		}

		@Override
		public void onLoginResult(int requestCode, int resultCode,
				Channel channel, Intent data) {
			// With ADD_DELAY, progress is shown during an empty background pass. The activity then
			// finishes with -15100 and ADD_DELAY set.
			if(data != null && data.hasExtra("ADD_DELAY")){
				new AsyncTask<Void, Void, Void>() {
					
					@Override
		            protected void onPreExecute(){
						findViewById(R.id.registration_progress).setVisibility(View.VISIBLE);
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						return null;
					}
					
					@Override
		            protected void onPostExecute(final Void result) {
						findViewById(R.id.registration_progress).setVisibility(View.GONE);
						Intent returnIntent = new Intent();
						returnIntent.putExtra("ADD_DELAY", true);
						setResult(-15100, returnIntent);
						FirstTimeUserGuide.this.finish();
					}
					
				}.execute();
			}else{
				// Both -15100 and -15101 are returned as -15100. Other codes finish with whatever
				// result was set earlier.
				if(resultCode == -15100 || resultCode == -15101){
					findViewById(R.id.registration_progress).setVisibility(View.GONE);
					setResult(-15100);
				}
				finish();
			}
		}
		
		private class GetFirstTimeContentTask extends AsyncTask<Void, Void, ArrayList<SelectContentItem>> {
			@Override
			protected ArrayList<SelectContentItem> doInBackground(Void... params) {

				String jsonContent = RemoteGateway.getFirstTimeContent(FirstTimeUserGuide.this);

				ArrayList<SelectContentItem> items = new ArrayList<SelectContentItem>();
				try {
					// A JSONException ends the loop and keeps the items parsed so far. For
					// example, if the third object lacks "link", two items are returned.
					JSONArray jsonArray = new JSONArray(jsonContent);

					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject c = jsonArray.getJSONObject(i);

						String  title = c.getString("title"), iconUrl = c.getString("icon_url"),
								description = c.getString("description"),  link = c.getString("link");
						// org.json's getString returns the text "null" for a JSON null, so it is
						// mapped back to a real null.
						if ("null".equals(description)) {
							description = null;
						}

						SelectContentItem item = new SelectContentItem(iconUrl, title, description, link);
						items.add(item);
					}

				} catch (JSONException e) {
					Log.e(TAG, e.getMessage(), e);
				}
				return items;
			}

			@Override
			protected void onPostExecute(ArrayList<SelectContentItem> items) {
				super.onPostExecute(items);
				onSelectableContentReceived(items);
			}
		}

		/**
		 * Copies four stored values into static fields that onCreate, onClick and showNext read,
		 * so it must run before the guide starts to affect screen choice.
		 */
		public static void prepareFTUGActivity(Context context) {
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		    isFTUGConsumed = prefs.getBoolean("isUserGuideUsed", false);
		    isCategoriesReached = prefs.getBoolean("isUserGuideCategoriesReached", false);
            tvConnectWizardCounter = prefs.getInt("tvConnectShowCount", 0);
            isUserActivated = prefs.getBoolean("userActivated", false);
		}
		
		private void startTVConnectWizard() {
			Intent intent = null;
			if (AmsApplication.isXLarge()) {
				intent = new Intent(this, FTUGTroubleShootActivityXLarge.class);
			} else {
				intent = new Intent(this, FTUGTroubleShootActivity.class);
			}
		    // The result comes back to onActivityResult under request 1016.
		    startActivityForResult(intent, 1016);
		}
		
		 private void resetAnimations(int inAnimationId, int outAnimationId){
		    	viewFlipper.setInAnimation(FirstTimeUserGuide.this, inAnimationId);
		    	viewFlipper.setOutAnimation(FirstTimeUserGuide.this, outAnimationId);
		    	// Every callback is empty, so the listener adds no behaviour beyond the two
		    	// animations.
		    	viewFlipper.getInAnimation().setAnimationListener(new Animation.AnimationListener() {

		    		
		    		@Override
		    		public void onAnimationStart(Animation animation) {
		    				}

		    		@Override
		    		public void onAnimationRepeat(Animation animation) {}

		    		@Override
		    		public void onAnimationEnd(Animation animation) {}
					
				});
		    }
		 
		 /**
		  * Called from outside this class: if the wizard was launched, it records one more showing
		  * in preferences and clears the flag, so repeated calls count once.
		  */
		 public static void markTVConnectPassed(){
		     if (passedThroughTVConnect) {
		         incrementTvConnectCounter();
		         passedThroughTVConnect = false;
		     }
		 }
		 
		 private void startAutoScrolling(){
				// Scrolling starts when local frames are used, at most one URL exists, or the
				// second URL is already cached. Otherwise it retries every 250 ms until one holds.
				if(loadLocalSignupImages ||
						signupImageUrls.length <= 1 || VolleySingleton.getInstance(FirstTimeUserGuide.this).containsKey(signupImageUrls[1])){
					// The null check keeps later calls from starting a second timer.
					if(scrollTimer == null){ //start the speed regulator timer
						scrollTimer = new Timer();
						final Runnable timerTick = new Runnable() {
							@Override
							public void run() {
								moveScrollView();
							}
						};
						// clear old schedules
						if (scrollerSchedule != null) {
							scrollerSchedule.cancel();
							scrollerSchedule = null;
						}
						
						// prepare new schedule
						scrollerSchedule = new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(timerTick);
							}
						};
	
						// Ticks every 30 ms after a 30 ms delay. Each tick hops to the UI thread,
						// because views may only be touched there.
						scrollTimer.schedule(scrollerSchedule, 30, 30);
	
					}
				}else{
					// wait until the second remote image is cached
					getHandler().postDelayed(new Runnable() {  
					@Override
						public void run() {
							startAutoScrolling();
						}
					}, 250);
				}
			}
		 
		  private void moveScrollView() { 
		      // One pixel per tick: at 30 ms that is about 1000 / 30 ≈ 33 px per second.
		      horizontalScrollview.scrollBy(-1); 
		  }
		  
		  private int getStatusBarHeight() { 
		      int result = 0;
		      // Reads the platform's status bar dimension, falling back to 25 dp when the resource
		      // is missing.
		      int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		      if (resourceId > 0) {
		          result = getResources().getDimensionPixelSize(resourceId);
		      } else {
		    	  result = (int) CommonUtil.convertDpToPixel(25, this);
		      }
		      return result;
		  }
		  
		  private void enableButtons(boolean enabled){
		    // alreadyClicked is set to the opposite of enabled, so the onClick guard and the
		    // button states change together.
		    alreadyClicked = !enabled;
		    findViewById(R.id.btn_fb_login).setEnabled(enabled);
	        findViewById(R.id.btn_skip_login).setEnabled(enabled);
	        findViewById(R.id.btn_signup).setEnabled(enabled);
	        findViewById(R.id.btn_login).setEnabled(enabled);
	
		  }
}
