/*
 * Runs one Android screen that hosts a multi-step account flow: sign-up in two steps, e-mail
 * login, Facebook login, password reset, and two web pages showing the terms of use and the
 * privacy policy. A single ViewFlipper holds every step, and the index of its displayed child
 * decides what the header, the Next button, the Back key, the field validation and the analytics
 * report do. Each network request runs on a plain background thread and posts its result back
 * through runOnUiThread, so views are only changed on the main thread. The activity finishes
 * through onBackPressed after setting a result code for the caller.
 */
package com.telmezo.ams.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.facebook.FacebookFacade;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.ui.AmsActivity;
import com.telmezo.ams.ui.CustomRegistrationDialog;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.CommonUtil;
import com.telmezo.ams.util.FlippsHttpResponse;
import com.telmezo.ams.util.GoogleAnalyticsUtil;
import com.telmezo.ams.util.NetworkUtil;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginResult;

import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives header clicks through View.OnClickListener and soft-keyboard show/hide callbacks from
 * RegistrationLayout, which it uses to slide the login panel.
 */
public class RegistrationActivity extends AmsActivity 
implements View.OnClickListener, RegistrationLayout.IKeyboardChanged {
	
	public final static String LOG_TAG = "RegistrationActivity";
	
	/**
	 * Compared with the IMS-ERROR-CODE response header only when the sign-up request returns HTTP
	 * 401, to choose which alert to show.
	 */
	private final static String RESPONSE_INVALID_PASSWORD = "E0001";
	private final static String RESPONSE_EMAIL_ALREADY_REGISTERED = "E0002";
	private final static String RESPONSE_INVALID_EMAIL = "E0003";
	
	/**
	 * Compiled once in onCreate and reused by isValidEmail, which the focus listeners and
	 * validateForm call on every check.
	 */
	private Pattern emailPattern;
	/**
	 * Used only in initUI, to pull a page URL out of the two legal-text string resources.
	 */
	private Pattern linkPattern;	
	/**
	 * Its displayed child index is the only record of the current screen; the focus listeners,
	 * onClick, onKeyDown, showNext and showPrevious all branch on it.
	 */
	private ViewFlipper mWizard;		
	/**
	 * Assigned at the end of initUI; showProgress and hideProgress dereference it, so they must
	 * not run before initUI completes.
	 */
	private View progressContainer;
	/**
	 * Created in onCreate, passed to FacebookFacade.login, and given the login activity result in
	 * onActivityResult so that the callback registered in onClick can fire.
	 */
	private CallbackManager fbLoginCallbackManager;
	
	/**
	 * True while the login panel sits at its layout margin. The slide methods check it and flip it
	 * so the panel's top margin is never shifted twice in the same direction.
	 */
	private volatile boolean isPanelDefaultPosition = true;   
	
	
	/**
	 * The values are used directly as ViewFlipper child indices (setDisplayedChild,
	 * getDisplayedChild). The order of the flipper's children must therefore match them, and
	 * showNext/showPrevious rely on SIGNUP_CREDENTIALS and FORGOTTEN_PASSWORD being one position
	 * after SIGNUP_NAME and LOGIN.
	 */
	class Screens {
		public static final int SIGNUP_NAME = 0;
		public static final int SIGNUP_CREDENTIALS = 1;
		public static final int LOGIN = 2;
		public static final int FORGOTTEN_PASSWORD = 3;
		public static final int TERMS_OF_USE = 4;
		public static final int PRIVACY_POLICY = 5;
	}
	
	/**
	 * Both patterns are compiled before initUI runs, because initUI uses linkPattern right away to
	 * extract the legal page URLs.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_activity);
        
        fbLoginCallbackManager = CallbackManager.Factory.create();
        
        // Compile regular expressions
        String LINK_PATTERN =
        		"<a href=([^>]+)>";
        linkPattern = Pattern.compile(LINK_PATTERN);
        String EMAIL_PATTERN =
				"^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
		emailPattern = Pattern.compile(EMAIL_PATTERN);
		
        initUI();			 
    }
	
	/**
	 * Wires fonts, listeners and spans for every screen in one pass. It then picks the start
	 * screen from the intent extras, points the two web views at their URLs, clears focus, and
	 * finally looks up the progress view.
	 */
	private void initUI() {	
		
		// Animation
		getWindow().getAttributes().windowAnimations = R.style.UserGuideAnimations;
		
		mWizard = (ViewFlipper) findViewById(R.id.registration_flipper);
			
		// Header
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		((TextView)findViewById(R.id.btn_next)).setTypeface(AmsApplication.fontRegular);
		((TextView)findViewById(R.id.btn_next)).getPaint().setSubpixelText(true);
		((TextView)findViewById(R.id.screen_title)).setTypeface(AmsApplication.fontBold);
		((TextView)findViewById(R.id.screen_title)).getPaint().setSubpixelText(true);
		
		
		// Screen1
		((TextView)findViewById(R.id.screen1_whats_your_name_text)).setTypeface(AmsApplication.fontRegular);
		((TextView)findViewById(R.id.screen1_whats_your_name_text)).getPaint().setSubpixelText(true);
		// The name field has no focus-loss listener; it is checked only when Next is pressed,
		// through validateForm.
		EditText userNameTView = (EditText)findViewById(R.id.screen1_username_text);
		userNameTView.setTypeface(AmsApplication.fontRegular);
		userNameTView.getPaint().setSubpixelText(true);
		userNameTView.addTextChangedListener(new ValidationTextWatcher(userNameTView));			
		userNameTView.setOnEditorActionListener(new DoneActionListener());	
    	
    	// Screen2
    	((TextView)findViewById(R.id.screen2_one_more_thing)).setTypeface(AmsApplication.fontRegular);
		((TextView)findViewById(R.id.screen2_one_more_thing)).getPaint().setSubpixelText(true);
		
		final EditText signupEmailText = (EditText)findViewById(R.id.screen2_email_text);
		final EditText signupPasswordText = (EditText)findViewById(R.id.screen2_password_text); 
		
		signupEmailText.setTypeface(AmsApplication.fontRegular);
		signupEmailText.getPaint().setSubpixelText(true);
		
		// Marks the field red when it loses focus while holding an invalid value. The
		// displayed-child check keeps fields on hidden screens from being flagged when focus moves
		// during a screen change.
		signupEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {	           
            public void onFocusChange(View v, boolean hasFocus) {
					if (mWizard.getDisplayedChild() == Screens.SIGNUP_CREDENTIALS
							&& !hasFocus
							&& !isValidEmail(signupEmailText.getText().toString())) {
							markError(signupEmailText, true);												
					}
            }
        });
		
		// Any edit resets the field to normal colours, so a red error clears as soon as the user
		// types and only returns on the next failed check.
		signupEmailText.addTextChangedListener(new ValidationTextWatcher(signupEmailText));	
		
		signupPasswordText.setTypeface(AmsApplication.fontRegular);
		signupPasswordText.getPaint().setSubpixelText(true);
		
		signupPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {	           
            public void onFocusChange(View v, boolean hasFocus) {
					if (mWizard.getDisplayedChild() == Screens.SIGNUP_CREDENTIALS
							&& !hasFocus
							&& !isValidPassword(signupPasswordText.getText().toString(), true)) {
							markError(signupPasswordText, true);												
					}
            }
        });
		
		signupPasswordText.addTextChangedListener(new ValidationTextWatcher(signupPasswordText));
		// Pressing Done on the last field of a screen acts as a tap on the header's Next button.
		signupPasswordText.setOnEditorActionListener(new DoneActionListener());		
		
		// Adding links to the terms and privacy policy
		final String termsOfServiceText = getString(R.string.lstr_registration_terms_of_use_title);
		final String privacyPolicyText = getString(R.string.lstr_registration_privacy_policy_title);
		// The two titles are inserted into the format string, and their positions are then located
		// again so each one can carry its own link span.
		final String termsAndPolicyText = getString(R.string.lstr_registration_terms_and_policy_text, 
				termsOfServiceText,
				privacyPolicyText);
		
		SpannableString termsSpannable = new SpannableString(termsAndPolicyText);
		ClickableSpan termsClickableSpan = new ClickableSpan() {  
		    @Override  
		    public void onClick(View textView) { 
		    	showScreen(Screens.TERMS_OF_USE, true, true);
		    }  
		};  
		// indexOf returns the first occurrence. The formatted text must contain each title,
		// because a result of -1 would produce an invalid span range for setSpan.
		int termsStartIndex =  termsAndPolicyText.indexOf(termsOfServiceText);
		termsSpannable.setSpan(termsClickableSpan,
				termsStartIndex,
				termsStartIndex + termsOfServiceText.length(), 
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);    
			
		termsSpannable.setSpan(new UnderlineSpan(), 
				termsStartIndex, 
				termsStartIndex + termsOfServiceText.length(), 
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		ClickableSpan privacyClickableSpan = new ClickableSpan() {  
		    @Override  
		    public void onClick(View textView) {  
		    	showScreen(Screens.PRIVACY_POLICY, true, true);
		    }  
		};
		
		int privacyStartIndex =  termsAndPolicyText.indexOf(privacyPolicyText);
		termsSpannable.setSpan(privacyClickableSpan,
				privacyStartIndex,
				privacyStartIndex + privacyPolicyText.length(), 
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		termsSpannable.setSpan(new UnderlineSpan(), 
				privacyStartIndex, 
				privacyStartIndex + privacyPolicyText.length(), 
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);	
		
		TextView textView = ((TextView)findViewById(R.id.signup_terms_and_privacy));		
		textView.setText(termsSpannable);
		textView.setTypeface(AmsApplication.fontRegular);
		// LinkMovementMethod is what routes taps to the ClickableSpans. The transparent highlight
		// stops a tapped link from keeping a coloured background.
		textView.setHighlightColor(Color.TRANSPARENT);
		textView.getPaint().setSubpixelText(true);
		textView.setMovementMethod(LinkMovementMethod.getInstance());  

		// Screen3
		if (findViewById(R.id.btn_wellcome_back) != null) {
			((TextView)findViewById(R.id.btn_wellcome_back)).setTypeface(AmsApplication.fontRegular);
			((TextView)findViewById(R.id.btn_wellcome_back)).getPaint().setSubpixelText(true);
		}
		
		((TextView)findViewById(R.id.btn_fb_login)).setTypeface(AmsApplication.fontRegular);
		((TextView)findViewById(R.id.btn_fb_login)).getPaint().setSubpixelText(true);
		// Facebook login is started from onClick; its result reaches the activity through
		// onActivityResult.
		findViewById(R.id.btn_fb_login).setOnClickListener(this);
		
		((TextView)findViewById(R.id.or)).setTypeface(AmsApplication.fontRegular);
		((TextView)findViewById(R.id.or)).getPaint().setSubpixelText(true);
		
		final EditText loginEmailText = (EditText)findViewById(R.id.screen3_email_text);
		final EditText loginPasswordText = (EditText)findViewById(R.id.screen3_password_text);
		
		loginEmailText.setTypeface(AmsApplication.fontRegular);
		loginEmailText.getPaint().setSubpixelText(true);
		
		loginEmailText.setOnFocusChangeListener(new View.OnFocusChangeListener() {	           
            public void onFocusChange(View v, boolean hasFocus) {
					if (mWizard.getDisplayedChild() == Screens.LOGIN
							&& !hasFocus
							&& !isValidEmail(loginEmailText.getText().toString())) {
							markError(loginEmailText, true);												
					}
            }
        });
		
		loginEmailText.addTextChangedListener(new ValidationTextWatcher(loginEmailText));
		
		loginPasswordText.setTypeface(AmsApplication.fontRegular);
		loginPasswordText.getPaint().setSubpixelText(true);	
		
		loginPasswordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {	           
            public void onFocusChange(View v, boolean hasFocus) {
					if (mWizard.getDisplayedChild() == Screens.LOGIN
							&& !hasFocus
							&& !isValidPassword(loginPasswordText.getText().toString(), false)) {
							markError(loginPasswordText, true);												
					}
            }
        });
		
		loginPasswordText.addTextChangedListener(new ValidationTextWatcher(loginPasswordText));
		loginPasswordText.setOnEditorActionListener(new DoneActionListener());
		
		((TextView)findViewById(R.id.link_forgot_password)).setTypeface(AmsApplication.fontRegular);
		((TextView)findViewById(R.id.link_forgot_password)).getPaint().setSubpixelText(true);
		((TextView)findViewById(R.id.link_forgot_password)).setOnClickListener(this);
		
		// Screen4
		((TextView)findViewById(R.id.screen4_please_provide_email)).setTypeface(AmsApplication.fontRegular);
		((TextView)findViewById(R.id.screen4_please_provide_email)).getPaint().setSubpixelText(true);
		
		final EditText forgotEmailText = (EditText)findViewById(R.id.screen4_email_text);
		// Same rule as the other e-mail fields, limited to the forgotten-password screen.
		View.OnFocusChangeListener forgotPasswordFocusListener = new View.OnFocusChangeListener() {	           
            public void onFocusChange(View v, boolean hasFocus) {
					if (mWizard.getDisplayedChild() == Screens.FORGOTTEN_PASSWORD
							&& !hasFocus
							&& !isValidEmail(forgotEmailText.getText().toString())) {
							markError(forgotEmailText, true);												
					}
            }
        };
		forgotEmailText.setTypeface(AmsApplication.fontRegular);
		forgotEmailText.getPaint().setSubpixelText(true);
		forgotEmailText.setOnFocusChangeListener(forgotPasswordFocusListener);
		forgotEmailText.addTextChangedListener(new ValidationTextWatcher(forgotEmailText));
		forgotEmailText.setOnEditorActionListener(new DoneActionListener());		
		
		RegistrationLayout rootLayout = 
				(RegistrationLayout)findViewById(R.id.regisration_root_layout);
		// The root layout reports keyboard visibility, which drives slideUpLoginPanel and
		// slideDownLoginPanel.
		rootLayout.addKeyboardListener(this);	
		
		// The first matching extra wins; with none set, the flipper stays on its initial child.
		// Screens are not logged here because onStart logs the displayed child, so logging here
		// would report the first screen twice.
		if (getIntent().getBooleanExtra("START_LOGIN", false)) {
			showScreen(Screens.LOGIN, false, false);			
		} else if (getIntent().getBooleanExtra("START_REGISTRATION", false)) {
			showScreen(Screens.SIGNUP_NAME, false, false);
		} else if (getIntent().getBooleanExtra("START_TERMS_OF_SERVICE", false)) {
			showScreen(Screens.TERMS_OF_USE, false, false);
		} else if (getIntent().getBooleanExtra("START_PRIVACY_POLICY", false)) {
			showScreen(Screens.PRIVACY_POLICY, false, false);
		}
		
		// Terms of use
    	Matcher m = linkPattern.matcher(getString(R.string.lstr_registration_terms_of_use));
    	// Stays null if the string contains no <a href=...> tag.
    	String termsOfUseUrl = null;
    	if (m.find()) {
    	  // Get the match result
    	  termsOfUseUrl = m.group(1);
    	}
    	
    	WebView termsWebView = ((WebView)findViewById(R.id.screen5).findViewById(R.id.web_view));
    	termsWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	// Links tapped inside the page open in an external viewer through ACTION_VIEW instead of
    	// loading in the embedded WebView; returning true tells the WebView not to load them
    	// itself.
    	termsWebView.setWebViewClient(new WebViewClient(){
    	    @Override
    	    public boolean shouldOverrideUrlLoading(WebView view, String url){
    	        Uri uri = Uri.parse(url);
    	        Intent i = new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(i);
    	        return true;
    	    }
    	});

    	termsWebView.loadUrl(termsOfUseUrl);
    	
    	// Privacy policy
    	m = linkPattern.matcher(getString(R.string.lstr_registration_privacy_policy));
    	String privacyPolicyUrl = null;
    	if (m.find()) {
    	  // Get the match result
    		privacyPolicyUrl = m.group(1);
    	}
    	
    	WebView privacyWebView = ((WebView)findViewById(R.id.screen6).findViewById(R.id.web_view));
    	privacyWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    	privacyWebView.setWebViewClient(new WebViewClient(){
    	    @Override
    	    public boolean shouldOverrideUrlLoading(WebView view, String url){
    	        Uri uri = Uri.parse(url);
    	        Intent i = new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(i);
    	        return true;
    	    }
    	});

    	privacyWebView.loadUrl(privacyPolicyUrl);
    	
    	// Clears focus from the input fields and hides the keyboard, so no field opens with the
    	// soft keyboard showing.
    	setDefaultFocusedComponent();
    	
    	// Looked up last, after the start screen has been chosen; nothing in initUI shows
    	// progress.
    	progressContainer = findViewById(R.id.progress_container);
	}
	
	/**
	 * Reports the screen that is on display, including the one chosen from the intent extras in
	 * initUI.
	 */
	@Override
	protected void onStart() {	   
		super.onStart();
		logScreen(mWizard.getDisplayedChild());
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard so it does not stay open over the next activity.
		closeSoftKeyboard();
	}

	/**
	 * btn_back and btn_next are shared by every screen, so their meaning depends on the flipper's
	 * current child.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				showPrevious();
				break;
				
			case R.id.btn_next:
				// On each form screen Next validates first; a failed validateForm only marks
				// fields red and sends nothing.
				if (mWizard.getDisplayedChild() == Screens.LOGIN) {
					if (validateForm(Screens.LOGIN)) {
						String email = ((EditText)findViewById(R.id.screen3_email_text))
								.getText().toString();
						String password = ((EditText)findViewById(R.id.screen3_password_text))
								.getText().toString();
						login(email, password);
					}
				} else if (mWizard.getDisplayedChild() == Screens.SIGNUP_NAME) {
					if (validateForm(Screens.SIGNUP_NAME)) {
						// The name screen sends nothing; it only advances to the credentials step,
						// where the name is read again and submitted with the e-mail and password.
						showNext();
					}
				} else if (mWizard.getDisplayedChild() == Screens.SIGNUP_CREDENTIALS) {
					if (validateForm(Screens.SIGNUP_CREDENTIALS)) {
						String username = ((EditText)findViewById(R.id.screen1_username_text))
								.getText().toString();
						String email = ((EditText)findViewById(R.id.screen2_email_text))
								.getText().toString();
						String password = ((EditText)findViewById(R.id.screen2_password_text))
								.getText().toString();
						signup(username, email, password);
					} 
				} else if (mWizard.getDisplayedChild() == Screens.FORGOTTEN_PASSWORD) {
					if (validateForm(Screens.FORGOTTEN_PASSWORD)) {
						String email = ((EditText)findViewById(R.id.screen4_email_text))
								.getText().toString();
						forgottenPassword(email);
					} 
				}
				break;
				
			case R.id.link_forgot_password:
				// Called from the login screen, so showNext moves to the forgotten-password
				// screen.
				showNext();				
				break;
				
			case R.id.btn_fb_login:
				// The callbacks run only when the facade waits for a result. On success, the
				// sharing service (if present) is marked dirty and the gateway receives the new
				// access token. The sign-in is recorded in analytics, and the activity closes with
				// result -15100.
				boolean waitForResult = FacebookFacade.login(
						this, 
                        fbLoginCallbackManager,
                        new FacebookCallback<LoginResult>() {                        	
							@Override
							public void onSuccess(LoginResult loginResult) {
								SharingService service = AmsApplication.getApplication().getSharingService();
                                if (service != null) {
                                    service.markDirtyContent();
                                }
                                FacebookFacade.notifyGateway(FacebookFacade.getAccessToken());
                                GoogleAnalyticsUtil.logSignInWithFacebookEvent(RegistrationActivity.this);
                                setResult(-15100);
								onBackPressed();								
							}
							
							@Override
							public void onError(FacebookException exception) {
								
							}
							
							@Override
							public void onCancel() {
								
							}
						}, 
                        true);
                // When the facade does not wait for a result, the activity closes at once with the
                // same result code as a successful login.
                if (!waitForResult) {
                	setResult(-15100);
                	onBackPressed();
                }
				break;
		}
	}
	
	/**
	 * Back on the forgotten-password, credentials or legal screens behaves like the header Back
	 * button, so showPrevious moves within the flow. On the sign-up name and login screens the
	 * default handling applies, and no result code is set here.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (mWizard.getDisplayedChild() == Screens.FORGOTTEN_PASSWORD
					|| mWizard.getDisplayedChild() == Screens.TERMS_OF_USE
					|| mWizard.getDisplayedChild() == Screens.PRIVACY_POLICY
					|| mWizard.getDisplayedChild() == Screens.SIGNUP_CREDENTIALS) {
				((View) findViewById(R.id.btn_back)).performClick();
			} else {
				result = super.onKeyDown(keyCode, event);
			}
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the Facebook login request code is forwarded, so other activity results never reach
		// the Facebook callback manager.
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
			fbLoginCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Every exit from the flow passes through here, so the keyboard is hidden before the activity
	 * closes.
	 */
	@Override
	public void onBackPressed() {		
		closeSoftKeyboard();
		super.onBackPressed();
	}
	
	/**
	 * Forward navigation: it updates the header before flipping, then resets focus, logs the new
	 * screen, and for the credentials step resets the colours of empty fields.
	 */
	private void showNext() {		
		int currentScreenIndex = mWizard.getDisplayedChild();
		
		switch (currentScreenIndex) {
		case Screens.SIGNUP_NAME:			
			updateNavBar(Screens.SIGNUP_CREDENTIALS);			
			resetAnimations();
			mWizard.showNext();
			setDefaultFocusedComponent();
			logScreen(Screens.SIGNUP_CREDENTIALS);
			initFields(Screens.SIGNUP_CREDENTIALS);
			break;
			
		case Screens.SIGNUP_CREDENTIALS:
			setResult(-15100);
        	onBackPressed();
			break;
			
		case Screens.LOGIN:		
			// This must run before the flip. slideDownLoginPanel returns early unless the login
			// screen is displayed, so calling it after showNext would leave the panel's margin
			// shifted.
			slideDownLoginPanel(false);
			updateNavBar(Screens.FORGOTTEN_PASSWORD);
			resetAnimations();
			mWizard.showNext();
			setDefaultFocusedComponent();
			logScreen(Screens.FORGOTTEN_PASSWORD);
			break;
			
		case Screens.FORGOTTEN_PASSWORD:
			// Leaving the reset screen this way closes the activity with -15102 rather than
			// returning to the login screen.
			setResult(-15102);	
			resetAnimations();
			onBackPressed();
			break;
		}
	}
	
	/**
	 * Back navigation: the first screen of each flow closes the activity with -15102, and the
	 * inner screens step back one child.
	 */
	private void showPrevious() {
		int currentScreenIndex = mWizard.getDisplayedChild();
		
		switch (currentScreenIndex) {
		case Screens.SIGNUP_NAME:
			setResult(-15102);
			onBackPressed();			
			break;
		
		case Screens.SIGNUP_CREDENTIALS:
			updateNavBar(Screens.SIGNUP_NAME);			
			resetAnimations();
			mWizard.showPrevious();
			setDefaultFocusedComponent();
			logScreen(Screens.SIGNUP_NAME);
			break;
		
		case Screens.LOGIN:
			setResult(-15102);	
			onBackPressed();
			break;
			
		case Screens.FORGOTTEN_PASSWORD:
			updateNavBar(Screens.LOGIN);
			resetAnimations();
			mWizard.showPrevious();
			setDefaultFocusedComponent();
			logScreen(Screens.LOGIN);
			break;
		case Screens.TERMS_OF_USE:
		case Screens.PRIVACY_POLICY:
			// If a legal page was reached from the sign-up text, Back returns to the credentials
			// screen. If the activity was opened directly on a legal page, Back closes it.
			if (!getIntent().getBooleanExtra("START_TERMS_OF_SERVICE", false) &&
				!getIntent().getBooleanExtra("START_PRIVACY_POLICY", false)) {
				showScreen(Screens.SIGNUP_CREDENTIALS, true, true);
			} else {
				setResult(-15102);
				onBackPressed();
			}
			break;
		}
	}
	
	/**
	 * Jumps straight to any screen index. When resetAnimations is false, the flipper's in and out
	 * animations are left as they are.
	 */
	private void showScreen(int screenIndex, boolean logScreen, boolean resetAnimations) {
		if (resetAnimations) {
			resetAnimations();
		}
		updateNavBar(screenIndex);
		mWizard.setDisplayedChild(screenIndex);
		setDefaultFocusedComponent();
		if (logScreen) {
			logScreen(screenIndex);
		}
	}
	
	/**
	 * Moving focus to the header causes the field that had focus on the previous screen to lose
	 * it. Its listener then sees the new displayed child and does not flag it.
	 */
	private void setDefaultFocusedComponent() {
		findViewById(R.id.header).requestFocus();
		closeSoftKeyboard();
	}
	
	/**
	 * On entering the credentials step, empty e-mail and password fields get normal colours, so
	 * hints left red by an earlier failed attempt turn grey again. Fields that still hold text
	 * keep their current colour.
	 */
	private void initFields(int screenIndex) {
		switch (screenIndex) {
		case Screens.SIGNUP_CREDENTIALS:
			EditText et = (EditText)findViewById(R.id.screen2_email_text);
			EditText pt = (EditText) findViewById(R.id.screen2_password_text);
			if (et.getText().length() == 0) {
				markError(et, false);
			}
			if (pt.getText().length() == 0) {
				markError(pt, false);
			}
			break;
		}		
	}
    
    /**
     * The legal screens hide the Next button, and every form screen shows it. The button reads
     * "next" only on the name screen and "done" on the others.
     */
    private void updateNavBar(int screenIndex) {
    	switch (screenIndex) {
		case Screens.SIGNUP_NAME:			
			((TextView)findViewById(R.id.screen_title)).setText(R.string.lstr_sign_up);
			((TextView)findViewById(R.id.btn_next)).setText(R.string.lstr_next);
			findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
			break;
			
		case Screens.SIGNUP_CREDENTIALS:			
			((TextView)findViewById(R.id.screen_title)).setText(R.string.lstr_sign_up);
			((TextView)findViewById(R.id.btn_next)).setText(R.string.lstr_done);
			findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
			break;
		
		case Screens.LOGIN:		
			((TextView)findViewById(R.id.screen_title)).setText(R.string.lstr_log_in);
			((TextView)findViewById(R.id.btn_next)).setText(R.string.lstr_done);
			findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
			break;
			
		case Screens.FORGOTTEN_PASSWORD:
			((TextView)findViewById(R.id.screen_title)).setText(R.string.lstr_reset_password_title);
			((TextView)findViewById(R.id.btn_next)).setText(R.string.lstr_done);
			findViewById(R.id.btn_next).setVisibility(View.VISIBLE);
			break;
			
		case Screens.TERMS_OF_USE:
			((TextView)findViewById(R.id.screen_title)).setText(R.string.lstr_registration_terms_of_use_title);						
			findViewById(R.id.btn_next).setVisibility(View.GONE);
			break;
			
		case Screens.PRIVACY_POLICY:
			((TextView)findViewById(R.id.screen_title)).setText(R.string.lstr_registration_privacy_policy_title);			
			findViewById(R.id.btn_next).setVisibility(View.GONE);
			break;
		}
    }
    
    /**
     * A null listener means the dialog has no dismiss action.
     */
    private void showAlert(int messageId, RegistrationDialogListener listener) {  		
		CustomRegistrationDialog alertDialog = new CustomRegistrationDialog(this, listener);
		alertDialog.show(messageId);
	}
    
    /**
     * Sends the sign-up request only when online, and otherwise shows a no-connection toast. The
     * server's answer is handled by onSignupResult on the main thread.
     */
    private void signup(final String username, final String email, final String password) {	    	
	    if (!NetworkUtil.isOnline()) {
	    	CommonUtil.showToast(RegistrationActivity.this, 
	    			getString(R.string.lstr_no_internet_connection), Toast.LENGTH_SHORT);
	    } else {
	    	// All three requests use the same plain-HTTP base path built from
	    	// RemoteGateway.appServer.
	    	final String basePath = "http://" + RemoteGateway.appServer + "/app/";
	    	final AmsProperties params = AmsProperties.getInstance("N");
	    	params.setProperty("c", "flipps");
	    	params.setProperty("r", username);
	    	params.setProperty("E", email);
	    	params.setProperty("P", password);
	    	
	    	showProgress();
	    	
	    	// The request blocks, so it runs off the main thread; the progress view stays visible
	    	// until onSignupResult hides it.
	    	new Thread(new Runnable() {
				public void run() {
					FlippsHttpResponse response = null;
			    	try {
			    		response = RemoteGateway.doGetRequest(basePath, 
	    		                ".info", 
	    		                params,
	    		                10000);    
			    	} catch (UnknownHostException ex) {
			    		Log.e(LOG_TAG, "[signup] exception: " + ex.getMessage(), ex);
			    		// An unresolvable host is turned into a synthetic 503 response, so the
			    		// user gets the no-connection toast. Any other exception leaves response
			    		// null, which leads to the general error alert.
			    		response = new FlippsHttpResponse();
			    		response.setHttpCode(503);
			    	} catch (Exception ex) {
			    		Log.e(LOG_TAG, "[signup] exception: " + ex.getMessage(), ex);
			    	}
			    	
			    	final FlippsHttpResponse result = response;
			    	
			    	runOnUiThread(new Runnable() {
						public void run() {
							onSignupResult(result);
						}
			    	});
				}
			}).start();
	    	
	    }
    }	
    
    /**
     * Maps the response to the UI. A null response shows the general error; 200 records the
     * sign-up and closes with -15100; 401 is refined by the error header; 503 shows the
     * no-connection toast; any other code shows the general error.
     */
    private void onSignupResult(FlippsHttpResponse response) {
    	hideProgress();
    	
    	if (response == null) {
    		showAlert(R.string.lstr_general_error, null);
    	} else {
    		if (response.getHttpCode() == 200) {    		
        		GoogleAnalyticsUtil.logSignUpWithEmailEvent(this);
                setResult(-15100);
            	onBackPressed();
        	} else if (response.getHttpCode() == 401) {
        		// For example, a 401 whose IMS-ERROR-CODE is "E0002" shows the already-registered
        		// alert, and a 401 with a missing or unknown code falls through to the general
        		// error.
        		if (RESPONSE_INVALID_PASSWORD.equals(response.getHeader("IMS-ERROR-CODE"))) {
        			showAlert(R.string.lstr_invalid_password, null);
        		} else if (RESPONSE_EMAIL_ALREADY_REGISTERED.equals(response.getHeader("IMS-ERROR-CODE"))) {
        			showAlert(R.string.lstr_email_already_registered_alternative, null);
        		} else if (RESPONSE_INVALID_EMAIL.equals(response.getHeader("IMS-ERROR-CODE"))) {
        			showAlert(R.string.lstr_invalid_email, null);
        		} else {
        			showAlert(R.string.lstr_general_error, null);
        		}        		        		
        	} else if (response.getHttpCode() == 503) {
        		CommonUtil.showToast(RegistrationActivity.this, 
		    			getString(R.string.lstr_no_internet_connection), Toast.LENGTH_SHORT);
            } else {
            	showAlert(R.string.lstr_general_error, null);
            }
        }    	    	 	
    }
    
    /**
     * Same pattern as signup, but only the HTTP status code is handed back to the main thread.
     */
    private void login(final String email, final String password) {	    	
	    if (!NetworkUtil.isOnline()) {
	    	CommonUtil.showToast(RegistrationActivity.this, 
	    			getString(R.string.lstr_no_internet_connection), Toast.LENGTH_SHORT);
	    } else {
	    	final String basePath = "http://" + RemoteGateway.appServer + "/app/";
	    	final AmsProperties params = AmsProperties.getInstance("U");
	    	params.setProperty("c", "flipps");	    	
	    	params.setProperty("E", email);
	    	params.setProperty("P", password);
	    	
	    	showProgress();
	    	
	    	new Thread(new Runnable() {
				public void run() {
					// Stays -1 when any exception other than UnknownHostException is thrown, and
					// onLoginResult then shows the general error. An unresolvable host becomes
					// 503, which shows the no-connection toast.
					int httpResponseCode = -1;
			    	try {
			    		FlippsHttpResponse response = RemoteGateway.doGetRequest(basePath, 
	    		                ".info", 
	    		                params,
	    		                10000);
			    		httpResponseCode = response.getHttpCode();
			    	} catch (UnknownHostException ex) {
			    		Log.e(LOG_TAG, ex.getMessage(), ex);
			    		httpResponseCode = 503;
			    	} catch (Exception ex) {
			    		Log.e(LOG_TAG, ex.getMessage(), ex);
    	    		} 
			    	
			    	final int code = httpResponseCode;
			    	
			    	runOnUiThread(new Runnable() {
						public void run() {
							onLoginResult(code);
						}
			    	});
				}
			}).start();	
	    }
    }	
    
    /**
     * 200 records the login and closes with -15100. 401 means the credentials were rejected. 503
     * shows the no-connection toast. Every other code, including -1, shows the general error.
     */
    private void onLoginResult(int httpResponseCode) {
		hideProgress();
		
		if (httpResponseCode == 200) {
			GoogleAnalyticsUtil.logLogInWithEmailEvent(this);
    		setResult(-15100);
        	onBackPressed();
    	} else if (httpResponseCode == 401) {
    		showAlert(R.string.lstr_invalid_credentials_error, null);        		        		        		
    	} else if (httpResponseCode == 503) {
    		CommonUtil.showToast(RegistrationActivity.this, 
	    			getString(R.string.lstr_no_internet_connection), Toast.LENGTH_SHORT);
        } else {
        	showAlert(R.string.lstr_general_error, null);
        }
	}
    
    /**
     * Sends only the e-mail. Each exception type, including an unresolvable host, ends as a null
     * response and the general error alert.
     */
    private void forgottenPassword(final String email) {	    	
	    if (!NetworkUtil.isOnline()) {
	    	CommonUtil.showToast(RegistrationActivity.this, 
	    			getString(R.string.lstr_no_internet_connection), Toast.LENGTH_SHORT);
	    } else {
	    	final String basePath = "http://" + RemoteGateway.appServer + "/app/";  
	    	final AmsProperties params = AmsProperties.getInstance("Q");
	    	params.setProperty("E", email);
	    	
	    	showProgress();
	    	
	    	new Thread(new Runnable() {
				public void run() {
					FlippsHttpResponse response = null;
			    	try {
			    		response = RemoteGateway.doGetRequest(basePath, 
	    		                ".info", 
	    		                params,
	    		                10000);    		    		    
			    	} catch (Exception ex) {
			    		Log.e(LOG_TAG, ex.getMessage(), ex);
    	    		}
			    	
			    	// Both branches hide the progress view on the main thread before showing any
			    	// result.
			    	if (response != null) {
			    		final FlippsHttpResponse result = response;
			    		
			    		runOnUiThread(new Runnable() {
							public void run() {
								hideProgress();
								onForgottenPasswordResult(result);
							}
				    	});
			    	} else {
			    		 runOnUiThread(new Runnable() {
							public void run() {
								hideProgress();
								showAlert(R.string.lstr_general_error, null);
							}
			    	});
			    	}
				}
			}).start();	
	    }
    }
    
    /**
     * Success is decided by the presence of the IMS-SUCCESS header, not by the HTTP status. It
     * switches to the login screen, shows an info alert, and when that alert is dismissed shows
     * the login screen again, which logs it a second time.
     */
    private void onForgottenPasswordResult(FlippsHttpResponse response) {
		if (response.getHeader("IMS-SUCCESS") != null) {
			showScreen(Screens.LOGIN, true, true);						
			showAlert(R.string.lstr_forgotten_password_info, new RegistrationDialogListener() {	
				@Override
				public void onClickDismiss() {
					showScreen(Screens.LOGIN, true, true);
				}
			});      		        		        			
    	} else {
    		EditText emailTView = ((EditText)findViewById(R.id.screen4_email_text));
    		markError(emailTView, true);
    		showAlert(R.string.lstr_forgotten_password_invalid_email, null);        		        		        		
    	} 
	}
    
    /**
     * Leading and trailing spaces do not count; for example, " ab " trims to "ab" and fails.
     */
    private boolean isValidName(String name) {
    	// Must contain three characters or more
    	return name != null && name.trim().length() > 2;
    }
    
    /**
     * A 256-character address is rejected before the regex runs. Anything shorter must match
     * emailPattern in full.
     */
    private boolean isValidEmail(String email) {
    	// Length must not exceed 255 characters
    	boolean isValid;
    	
    	if (email != null && email.length() > 255) {
    		isValid = false;
    	} else {
    		Matcher m = emailPattern.matcher(email);
        	isValid = m.matches();    		
    	}    	
    	
    	return isValid;
    	
    }
    
    /**
     * The check is strictly greater than minLength. For example, with isSignUp a 5-character
     * password fails and a 6-character one passes, while login accepts any password of length 1 or
     * more.
     */
    private boolean isValidPassword(String pass, boolean isSignUp) {
    	// Sign-up requires at least six characters, login any non-empty password
    	int minLength = isSignUp ? 5 : 0;
    	return pass != null && pass.length() > minLength;
    }
    
    /**
     * Passing false restores the normal black text and light grey hint, which is how the text
     * watcher and initFields clear an error.
     */
    private void markError(EditText et, boolean validationFailed) {
    	et.setTextColor(getResources().getColor(validationFailed ? R.color.red_text : R.color.black));
    	et.setHintTextColor(getResources().getColor(validationFailed ? R.color.red_text : R.color.light_grey));
    }
    
    /**
     * Marks every failing field red, not just the first one, and returns true only if all fields
     * on that screen pass. Screens without a case return true.
     */
    private boolean validateForm(int currentScreenIndex) {
			boolean result = true;
			
			switch (currentScreenIndex) {
	    	
	    	case Screens.SIGNUP_NAME:    
	    		EditText userNameTView = (EditText)findViewById(R.id.screen1_username_text);
	    		String name = userNameTView.getText().toString(); 
	    		result = isValidName(name);
	    		
	    		if (!result) {
	    			markError(userNameTView, true);															    			
	    		}
	    		break;
	    	
	    	case Screens.SIGNUP_CREDENTIALS:    		
	    		// The name from the first step is checked again here, because it is sent with this
	    		// step's e-mail and password.
	    		userNameTView = (EditText)findViewById(R.id.screen1_username_text);
	    		EditText emailTView = (EditText)findViewById(R.id.screen2_email_text);
	    		EditText passTView = (EditText)findViewById(R.id.screen2_password_text);
	    		String email;
	    		String password;
	    		
	    		name = userNameTView.getText().toString();    		
	    		email = emailTView.getText().toString();
	    		password = passTView.getText().toString();
	    		
	    		boolean nameValid = isValidName(name);
	    		boolean isValidEmail = isValidEmail(email);
	    		boolean isValidPassword = isValidPassword(password, true);
	    		
	    		if (!nameValid) {
					markError(userNameTView, true);																															
				}
	    		
	    		if (!isValidEmail) {
					markError(emailTView, true);											
	    		}			
				
				if (!isValidPassword) {
					markError(passTView, true);																
				}    		
	    		
	    		// For example, a valid name and e-mail with a 4-character password marks only the
	    		// password field and returns false.
	    		result = (nameValid == true) && (isValidEmail == true) && (isValidPassword == true);    		
	    		break;
	    	
	    	case Screens.LOGIN:
	    		emailTView = (EditText)findViewById(R.id.screen3_email_text);
	    		passTView = (EditText)findViewById(R.id.screen3_password_text);
	    		
	    		email = emailTView.getText().toString();
	    		password = passTView.getText().toString();
	    		
	    		isValidEmail = isValidEmail(email);
	    		isValidPassword = isValidPassword(password, false);
	    		
	    		if (!isValidEmail) {
					markError(emailTView, true);											
	    		}
				
				if (!isValidPassword) {
					markError(passTView, true);																
				}   
	    		
	    		result = (isValidEmail == true) && (isValidPassword == true);
	    		break;
	    		
	    	case Screens.FORGOTTEN_PASSWORD:
	    		emailTView = (EditText)findViewById(R.id.screen4_email_text);	    		
	    		email = emailTView.getText().toString();	    		
	    		isValidEmail = isValidEmail(email);
	    		
	    		if (!isValidEmail) {
					markError(emailTView, true);											
	    		}	    		
	    		
	    		result = isValidEmail;
	    		break;
	    	}
	    	
			return result;
	}
    
    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    private void closeSoftKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE);		
		View v = getCurrentFocus();
		if (v != null) {
			inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	/**
	 * Both keyboard callbacks fire on every screen; the slide methods ignore them unless the login
	 * screen is displayed.
	 */
	public void onKeyboardShown() {
		slideUpLoginPanel();
	}

	public void onKeyboardHidden() {
		slideDownLoginPanel(true);
	}
	
	/**
	 * Moves the login panel up by the Facebook panel's height plus 25dp, so the fields stay
	 * visible above the keyboard. It only runs from the default position on the login screen.
	 */
	private void slideUpLoginPanel() {
		if (!isPanelDefaultPosition || mWizard.getDisplayedChild() != Screens.LOGIN) {
			return;
		}
		
		final View loginPanel = findViewById(R.id.screen3);
		View fbLoginPanel =  loginPanel.findViewById(R.id.fb_login_panel);
		// For example, a measured panel height of 120 px and 25dp at a density of 2 (50 px) give a
		// 170 px shift.
		final int height = fbLoginPanel.getMeasuredHeight() + (int)CommonUtil.convertDpToPixel(25, this);
		
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -height);
		anim.setDuration(400);			
		anim.setAnimationListener(new Animation.AnimationListener() {				
			@Override public void onAnimationStart(Animation animation) {}			
			@Override public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// The animation only moves the drawing. At its end a one-millisecond zero
				// translation replaces it, and the top margin is shifted by the same amount, so
				// the panel stays in the moved position without jumping back.
				Animation resetAnimation = new TranslateAnimation(0, 0 ,0 ,0);
				resetAnimation.setDuration(1);
				loginPanel.startAnimation(resetAnimation);
				FrameLayout.LayoutParams params = 
						(FrameLayout.LayoutParams)loginPanel.getLayoutParams();
				params.topMargin -= height;
				loginPanel.setLayoutParams(params);
				isPanelDefaultPosition = false;
			}
		});
		
		loginPanel.startAnimation(anim);
	}
	
	/**
	 * Reverses slideUpLoginPanel by adding the same height back to the top margin. It only runs
	 * when the panel is raised and the login screen is displayed.
	 */
	private void slideDownLoginPanel(boolean animated) {
		if (isPanelDefaultPosition || mWizard.getDisplayedChild() != Screens.LOGIN) {
			return;
		}
		
		final View loginPanel = findViewById(R.id.screen3);
		View fbLoginPanel =  loginPanel.findViewById(R.id.fb_login_panel);
		final int height = fbLoginPanel.getMeasuredHeight() + (int)CommonUtil.convertDpToPixel(25, this);
		
		// The unanimated path changes the margin immediately. showNext uses it before leaving the
		// login screen, where a delayed change would come after the screen had already flipped.
		if (!animated) {
			FrameLayout.LayoutParams params = 
					(FrameLayout.LayoutParams)loginPanel.getLayoutParams();
			params.topMargin += height;
			loginPanel.setLayoutParams(params);
			isPanelDefaultPosition = true;
			return;
		}		
		
		TranslateAnimation anim = new TranslateAnimation(0, 0, 0, height);
		anim.setDuration(400);			
		anim.setAnimationListener(new Animation.AnimationListener() {				
			@Override public void onAnimationStart(Animation animation) {}			
			@Override public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				Animation resetAnimation = new TranslateAnimation(0, 0 ,0 ,0);
				resetAnimation.setDuration(1);
				loginPanel.startAnimation(resetAnimation);
				FrameLayout.LayoutParams params = 
						(FrameLayout.LayoutParams)loginPanel.getLayoutParams();
				params.topMargin += height;
				loginPanel.setLayoutParams(params);
				isPanelDefaultPosition = true;
			}
		});
		
		loginPanel.startAnimation(anim);
	}
	
	/**
	 * Hides any current progress first, then shows it only if the activity is not finishing.
	 */
	synchronized void showProgress() {
        hideProgress();       
        if (!isFinishing()) {                              
        	progressContainer.setVisibility(View.VISIBLE);                    
        }
    }
    
    /**
     * Only a visible container is changed, so repeated calls have no effect.
     */
    synchronized void hideProgress() {
		if (progressContainer.getVisibility() == View.VISIBLE) {
			progressContainer.setVisibility(View.GONE);
		}
    }
    
    /**
     * Each screen is reported under the same label to Google Analytics and to
     * RemoteGateway.reportScreen; indexes outside Screens are ignored.
     */
    private void logScreen(int screenIndex) {
	    switch (screenIndex) {
		    case Screens.SIGNUP_NAME:
		    	GoogleAnalyticsUtil.logAppView(this, "Flipps Signup: Fullname Screen", null, null);
		    	RemoteGateway.reportScreen("Flipps Signup: Fullname Screen");
		    	break;
		    	
		    case Screens.SIGNUP_CREDENTIALS:
		    	GoogleAnalyticsUtil.logAppView(this, "Flipps Signup: Account Screen", null, null);
		    	RemoteGateway.reportScreen("Flipps Signup: Account Screen");
		    	break;
		    	
		    case Screens.LOGIN:
		    	GoogleAnalyticsUtil.logAppView(this, "Flipps Login Screen", null, null);
		    	RemoteGateway.reportScreen("Flipps Login Screen");
		    	break;
		    	
		    case Screens.FORGOTTEN_PASSWORD:
		    	GoogleAnalyticsUtil.logAppView(this, "Flipps Forgot Password Screen", null, null);
		    	RemoteGateway.reportScreen("Flipps Forgot Password Screen");
		    	break;
		    	
		    case Screens.TERMS_OF_USE:
		    	GoogleAnalyticsUtil.logAppView(this, "Terms Of Service Screen", null, null);
		    	RemoteGateway.reportScreen("Terms Of Service Screen");
		    	break;
		    	
		    case Screens.PRIVACY_POLICY:
		    	GoogleAnalyticsUtil.logAppView(this, "Privacy Policy Screen", null, null);
		    	RemoteGateway.reportScreen("Privacy Policy Screen");
		    	break;
	    }
    }
    
    /**
     * Sets the flipper's in and out transitions before each screen change that requests it;
     * showNext, showPrevious and showScreen call it before flipping.
     */
    private void resetAnimations() {
    	mWizard.setInAnimation(this, R.anim.view_transition_in_left);		
  		mWizard.setOutAnimation(this, R.anim.view_transition_out_right);		
    }
    
    
    // Actions
    
  	class DoneActionListener implements TextView.OnEditorActionListener {
  		/**
  		 * Treats the IME Done action and a hardware Enter (IME_NULL) as a tap on Next. A hardware
  		 * key sends both a down and an up event, so only the down event, or a null event from the
  		 * soft keyboard, triggers the click, and Next fires once.
  		 */
  		@Override
  		public boolean onEditorAction(TextView v, int actionId,
  				KeyEvent event) {
  			
  			boolean handled = false;
  			
  			if (actionId == EditorInfo.IME_NULL) { // enter or done on hardware keyboard
  				handled = true;
  			} else if (actionId == EditorInfo.IME_ACTION_DONE) {
  				handled = true;
  			}
  			
  			
  			if (handled) {
  				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) { // Key down event on hardware keyboard
  					findViewById(R.id.btn_next).performClick();
                  }
  			}
  			
  			return handled;
  		}
  	}
  	
  	/**
  	 * Each instance is bound to one field and clears that field's error colours on any change,
  	 * whatever the new text is.
  	 */
  	class ValidationTextWatcher implements TextWatcher {
  		
  		EditText editTextField;
  		
  		public ValidationTextWatcher(EditText et) {
  			editTextField = et;
  		}

  		@Override
  		public void onTextChanged(CharSequence s, int start, int before,
  				int count) {
  			// Runs on every keystroke, including deletions, so even an invalid edit shows normal
  			// colours until the field loses focus or the form is submitted.
  			markError(editTextField, false);
  		}

  		@Override
  		public void beforeTextChanged(CharSequence s, int start, int count,
  				int after) {}

  		@Override
  		public void afterTextChanged(Editable s) {}
  	}
        
}
