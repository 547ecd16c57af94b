/*
 * Drives a three-screen channel sign-in panel held in a ViewFlipper: a username/password form, a
 * signed-in screen with logout, and a subscription-expired screen. initUI resolves the channel and
 * an optional feed item, then wires every screen. It reads them from the fragment arguments, or
 * from the host activity's intent when the arguments are absent or empty. onStart picks the screen
 * from ChannelSessionManager state. login starts a LoginTask with this fragment as its
 * Authorizable callback; onStartLogin and onLoginResult toggle the progress overlay and pass each
 * event on to the host activity. The task field is shared by login, close and onDestroyView so a
 * running login can be cancelled.
 */
package com.telmezo.ams.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.channelauth.Authorizable;
import com.telmezo.ams.channelauth.ChannelSessionManager;
import com.telmezo.ams.channelauth.Credentials;
import com.telmezo.ams.channelauth.CredentialsStorage;
import com.telmezo.ams.channelauth.LoginTask;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.ParamCrypt;

public class ChannelLoginFragment extends Fragment implements View.OnClickListener, Authorizable {
    
    /**
     * Channel whose session this panel manages; set in initUI and left null when nothing resolves,
     * in which case the activity is finished and onStart returns early.
     */
    protected Channel channel;
    
    /**
     * Optional feed item the login is for; when set, onLoginResult judges the result by
     * ChannelSessionManager.hasPermission on it, and close returns its id.
     */
    private FeedItem item;
    
    /**
     * Overlay shown by onStartLogin and hidden by onLoginResult; it is null when the layout has no
     * progress_container, and both methods check for that.
     */
    private View progressView;
    
    /**
     * True when opened from settings. It picks the request code sent to the host, decides whether
     * a login without an item shows the signed-in screen, and decides whether the expired screen
     * shows the username and logout.
     */
    private boolean startedFromSettings;
    
    /**
     * Child indexes of sign_in_flipper; they must match the order of the children in
     * channel_login_fragment, since switchView passes them straight to setDisplayedChild.
     */
    private final int CHANNEL_LOGIN_FORM_VIEW = 0;
    private final int CHANNEL_LOGIN_OK_VIEW = 1;
    private final int CHANNEL_SUBSCRIPTION_EXPIRED_VIEW = 2;
    
    /**
     * Most recently started login, or null; cancelled and cleared by the close button and by
     * onDestroyView.
     */
    private LoginTask task;
    
    /**
     * Inflates the layout and wires it in initUI before returning it, so later callbacks find
     * their views through getView().
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.channel_login_fragment, container, false);
        initUI(view, getArguments());
        return view;
    }
    
    /**
     * Chooses the screen each time the fragment starts. An open session shows the signed-in screen
     * only if hasPermission accepts the item, which is null when none was passed. A user who is
     * logged in without an open session sees the expired screen, and anything else gets the form.
     * Example: open session with hasPermission false gives index 2.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (channel == null) return;
        
        if (ChannelSessionManager.isSessionOpen(channel.getChannelId())) {
            if (ChannelSessionManager.hasPermission(item)) {
                switchView(CHANNEL_LOGIN_OK_VIEW);
            } else {                
                switchView(CHANNEL_SUBSCRIPTION_EXPIRED_VIEW);
            }
        } else if(ChannelSessionManager.isUserLoggenIn(channel.getChannelId())) {
            switchView(CHANNEL_SUBSCRIPTION_EXPIRED_VIEW);
        } else {
            switchView(CHANNEL_LOGIN_FORM_VIEW);
        }
    }
    
    /**
     * Runs after onStart, so the flipper already shows the chosen screen: the form gets focus on
     * the username field, any other screen keeps the soft keyboard hidden for the window.
     */
    @Override
    public void onResume() {
        super.onResume();
        
        ViewFlipper loginViewFlipper = (ViewFlipper)getView().findViewById(R.id.sign_in_flipper);
        
        if (loginViewFlipper.getDisplayedChild() == CHANNEL_LOGIN_FORM_VIEW) {
            getView().findViewById(R.id.screen1_username_text).requestFocus();
        } else {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }
    
    /**
     * Cancels a running login along with the view, since onLoginResult and switchView look views
     * up through getView(), which returns null once the view is destroyed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(task != null) {
            task.cancel(true);
            task = null;
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.close:
                // Same cancellation as onDestroyView, done before close hands the result to the
                // activity.
                if (task != null) {
                    task.cancel(true);
                    task = null;
                }
                close();
                break;
            case R.id.screen1_button_login:
                login();
                break;
            case R.id.screen1_link_sign_up: {
                // Opens the channel's signup page with an ACTION_VIEW intent; with no signup URL
                // the click is ignored.
                String channelUrl = channel.getSignupUrl();
                if(channelUrl != null) {
                    Uri uri = Uri.parse(channelUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                break;
            }
            case R.id.screen2_button_logout:
            case R.id.screen3_button_logout:
                // Both logout buttons close the channel session with the flag set to true and then
                // leave through close, which still reports RESULT_OK.
                ChannelSessionManager.closeSession(channel.getChannelId(), true);
                close();
                break;
            case R.id.screen3_button_subscribe: {
            	// Reads the credentials stored under "wibi" and puts them with one fixed value
            	// into the "W" property set. It then opens the app server URL made of the
            	// ParamCrypt.encrypt output plus ".info". The URL is rebuilt on each click from
            	// whatever is currently stored.
            	Credentials wibiStoredCredentials = new Credentials();
                CredentialsStorage.read(AmsApplication.getContext(), "wibi", wibiStoredCredentials, true);
            	String basePath = "http://" + RemoteGateway.appServer + "/app/";
                AmsProperties httpParams = AmsProperties.getInstance("W");
                httpParams.setProperty("W", String.valueOf(2));
                httpParams.setProperty("r", wibiStoredCredentials.getUsername());
                httpParams.setProperty("P", wibiStoredCredentials.getPassword());
                
                String url = basePath + ParamCrypt.encrypt(httpParams) + ".info";
                Uri uri = Uri.parse(url);
            	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(intent);
            	break;
            }
        }
    }
    
    /**
     * Adjusts the screen for the LoginTask result, hides the progress overlay and forwards to the
     * host activity, which must implement Authorizable or the cast fails. Codes -15100 and -15101
     * share a branch. Without an item, -15100 switches to the signed-in screen only when opened
     * from settings, and -15101 always shows the expired screen. Code -15102 shows a dialog, and
     * any other code is only forwarded.
     */
    @Override
    public void onLoginResult(int requestCode, int resultCode, Channel channel, Intent data) {
        if (resultCode == -15100 || resultCode == -15101) {
            if (item == null) {
                if (resultCode == -15100) {
                    if (startedFromSettings) {
                        switchView(CHANNEL_LOGIN_OK_VIEW);
                    }
                } else {
                    switchView(CHANNEL_SUBSCRIPTION_EXPIRED_VIEW);
                }
            } else {
                // With an item, hasPermission overrides the code: a permitted item forwards -15100
                // and keeps the current screen, otherwise the expired screen shows and -15101 is
                // forwarded.
                if (ChannelSessionManager.hasPermission(item)) {
                    resultCode = -15100;
                } else {
                    switchView(CHANNEL_SUBSCRIPTION_EXPIRED_VIEW);
                    resultCode = -15101;
                }
            }
        } else if (resultCode == -15102) {
            // The dialog's OK listener does nothing; setCancelable(false) means the back key does
            // not dismiss it, so only that button closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.lstr_wibi_sign_in_failed_text))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lstr_button_ok_title), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            AlertDialog alert = builder.create();
            alert.show();
        }
        
        // isShown also needs every ancestor visible, so the overlay is hidden only when actually
        // on screen. The host then gets request code 1003 when opened from settings, else 1002,
        // plus the channel parameter rather than the field.
        if (progressView != null && progressView.isShown()) {
            progressView.setVisibility(View.GONE);
        }
        
        ((Authorizable)getActivity()).onLoginResult(
            startedFromSettings ? 1003 : 1002, 
                resultCode, channel, null);
    }
    
    /**
     * Returns to the previous screen with RESULT_OK and extras naming the channel by getId(), not
     * the getChannelId() used for sessions, plus the item id when present.
     */
    protected void close() {
        Intent data = new Intent();
        data.putExtra("com.telmezo.ams.channel", channel.getId());
        if (item != null) {
            data.putExtra("com.telmezo.ams.itemId", item.getId());
        }
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().onBackPressed();
    }
    
    /**
     * Resolves channel, item and startedFromSettings, then styles and wires the three screens.
     * Non-empty fragment arguments take precedence over the activity intent, and both sources use
     * the same keys. A channel id of "unknown" means the channel is taken from the item's own
     * channel id instead. If no channel results, the activity is finished and no view is wired.
     */
    private void initUI(View view, Bundle args) {
        if(args != null  && !args.isEmpty()) {
            String channelId = args.getString("com.telmezo.ams.channel");
            channel = AmsApplication.getApplication().getSharingService().getChannelById(channelId);

            String itemId = args.getString("com.telmezo.ams.itemId");
            if (itemId != null) {
                item = AmsApplication.getApplication().getSharingService().getItemById(itemId);
            }
            
            // This lookup depends on item having been loaded just above from an itemId.
            if(channelId.equals("unknown")) {
                int originalChannelId = item.getChannelId();
                channel = AmsApplication.getApplication().getSharingService().getChannelById(originalChannelId);
            }

            startedFromSettings = args.getBoolean("com.telmezo.ams.startedFromSettings", false);
        } else {
            String channelId = getActivity().getIntent().getStringExtra("com.telmezo.ams.channel");
            channel = AmsApplication.getApplication().getSharingService().getChannelById(channelId);
            
            String itemId = getActivity().getIntent().getStringExtra("com.telmezo.ams.itemId");
            if (itemId != null) {
                item = AmsApplication.getApplication().getSharingService().getItemById(itemId);
            }
            
            if(channelId.equals("unknown")) {
                int originalChannelId = item.getChannelId();
                channel = AmsApplication.getApplication().getSharingService().getChannelById(originalChannelId);
            }
            
            startedFromSettings = getActivity().getIntent().getBooleanExtra("com.telmezo.ams.startedFromSettings", false);
        }
        
        if(channel == null) {
            getActivity().finish();
        } else {
            progressView = view.findViewById(R.id.progress_container);
            
            ImageButton cb = (ImageButton) view.findViewById(R.id.close);
            if (cb != null) {
                cb.setOnClickListener(this);
            }
            
            String strTitle = channel.getTitle();
            View title = view.findViewById(R.id.channel_title);
            if(title != null) {
                ((TextView) title).setTypeface(AmsApplication.fontBold);
                ((TextView) title).getPaint().setSubpixelText(true);
                ((TextView) title).setText(strTitle);
            }
            
            title = view.findViewById(R.id.screen1_channel_title);
            if(title != null) {
                ((TextView) title).setTypeface(AmsApplication.fontRegular);
                ((TextView) title).getPaint().setSubpixelText(true);
                ((TextView) title).setText(strTitle);
            }
            
            EditText ut = (EditText)view.findViewById(R.id.screen1_username_text);
            ut.setTypeface(AmsApplication.fontRegular);
            ut.getPaint().setSubpixelText(true);
            
            // The EMAIL prefill is always read from the activity intent, even when the arguments
            // branch was used above.
            if (getActivity().getIntent().getExtras() != null) {
                String email = getActivity().getIntent().getExtras().getString("EMAIL");
                if (email != null && email.length() > 0) {
                    ut.setText(email);
                }
            }
            
            EditText pt = (EditText)view.findViewById(R.id.screen1_password_text);
            pt.setTypeface(AmsApplication.fontRegular);
            pt.getPaint().setSubpixelText(true);
            // Pressing Done or Enter in the password field logs in. A hardware Enter arrives as
            // IME_NULL; requiring a null event or ACTION_DOWN keeps its key-up from starting a
            // second login.
            pt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    
                    if ((actionId == EditorInfo.IME_NULL 
                            || actionId == EditorInfo.IME_ACTION_DONE)
                            && (event == null || event.getAction() == KeyEvent.ACTION_DOWN)) {
                        login();
                        return true;
                    }
                    return false;
                }
            });
            
            Button lb = (Button)view.findViewById(R.id.screen1_button_login);
            lb.setTypeface(AmsApplication.fontBold);
            lb.getPaint().setSubpixelText(true);
            lb.setOnClickListener(this);
            
            TextView textView = (TextView)view.findViewById(R.id.screen1_link_sign_up);
            // Underlines the whole sign-up label by spanning from 0 to its length, so the plain
            // TextView reads as a link.
            SpannableString content = new SpannableString(getText(R.string.lstr_wibi_sign_up_label));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            textView.setTypeface(AmsApplication.fontCondensed);
            textView.getPaint().setSubpixelText(true);
            textView.setText(content);
            textView.setOnClickListener(this);
            
            title = view.findViewById(R.id.screen2_channel_title);
            if(title != null) {
                ((TextView) title).setTypeface(AmsApplication.fontRegular);
                ((TextView) title).getPaint().setSubpixelText(true);
                ((TextView) title).setText(strTitle);
            }
            
            TextView userLabel = (TextView)view.findViewById(R.id.screen2_username_label);
            TextView userName = (TextView)view.findViewById(R.id.screen2_username);
            userLabel.setTypeface(AmsApplication.fontRegular);
            userLabel.getPaint().setSubpixelText(true);
            userName.setTypeface(AmsApplication.fontRegular);
            userName.getPaint().setSubpixelText(true);
            
            // The username is filled here and filled again in switchView, because session state
            // can change between creation and the screen being shown.
            if (ChannelSessionManager.isUserLoggenIn(channel.getChannelId())) {
                userName.setText(ChannelSessionManager.getUsername(channel.getChannelId()));
            }
            
            Button slb = (Button)view.findViewById(R.id.screen2_button_logout);
            slb.setTypeface(AmsApplication.fontBold);
            slb.getPaint().setSubpixelText(true);
            slb.setOnClickListener(this);
            
            title = view.findViewById(R.id.screen3_channel_title);
            if(title != null) {
                ((TextView) title).setTypeface(AmsApplication.fontRegular);
                ((TextView) title).getPaint().setSubpixelText(true);
                ((TextView) title).setText(strTitle);
            }
            
            userLabel = (TextView)view.findViewById(R.id.screen3_username_label);
            userName = (TextView)view.findViewById(R.id.screen3_username);
            userLabel.setTypeface(AmsApplication.fontRegular);
            userLabel.getPaint().setSubpixelText(true);
            userName.setTypeface(AmsApplication.fontRegular);
            userName.getPaint().setSubpixelText(true);
            
            if (ChannelSessionManager.isUserLoggenIn(channel.getChannelId())) {
                userName.setText(ChannelSessionManager.getUsername(channel.getChannelId()));
            }
            
            TextView message = (TextView)view.findViewById(R.id.screen3_subscribe_message);
            message.setTypeface(AmsApplication.fontRegular);
            message.getPaint().setSubpixelText(true);
            
            // The expired message takes the subscription URL and site label only when both are
            // non-empty, otherwise a fixed text; LinkMovementMethod then makes links in the HTML
            // clickable.
            if (channel.getSubscriptionUrl() != null && channel.getSubscriptionUrl().length() != 0
                    && channel.getSubscriptionSiteLabel() != null && channel.getSubscriptionSiteLabel().length() != 0) {
                message.setText(Html.fromHtml(
                        getString(R.string.lstr_wibi_subscription_expired_text, channel.getSubscriptionUrl(), channel.getSubscriptionSiteLabel())
                ));
            } else {
                message.setText(Html.fromHtml(
                        getString(R.string.lstr_wibi_subscription_expired_text2)
                ));
            }
            
            message.setMovementMethod(LinkMovementMethod.getInstance());
            
            Button sb = (Button)view.findViewById(R.id.screen3_button_subscribe);
            // The subscribe button is hidden only when the URL is null; an empty URL still shows
            // it.
            if (channel.getSubscriptionUrl() == null) {
                sb.setVisibility(View.GONE);
            } else {
                sb.setTypeface(AmsApplication.fontBold);
                sb.getPaint().setSubpixelText(true);
                sb.setOnClickListener(this);
                sb.setVisibility(View.VISIBLE);
            }
            
            slb = (Button)view.findViewById(R.id.screen3_button_logout);
            slb.setTypeface(AmsApplication.fontBold);
            slb.getPaint().setSubpixelText(true);
            slb.setOnClickListener(this);
        }
    }
    
    /**
     * Starts a LoginTask with this fragment as callback and the two field values. If either field
     * is empty (username "a", password ""), a dialog asks for both and no task starts. Lengths are
     * checked without trimming, so spaces count as content.
     */
    private void login() {
        String username = ((TextView)getView().findViewById(R.id.screen1_username_text)).getText().toString();
        String password = ((TextView)getView().findViewById(R.id.screen1_password_text)).getText().toString();
        
        if (username.length() != 0 && password.length() != 0) {
            // The new task replaces the field, so close and onDestroyView can cancel only the most
            // recent one.
            task = new LoginTask(getActivity(), this, channel, null);
            task.execute(new String[] {username, password});
        } else {
            // Show AlertDialog asking to provide username and password
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.lstr_wibi_provide_valid_credentials_message))
                   .setCancelable(false)
                   .setPositiveButton(getString(R.string.lstr_button_ok_title), new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                       }
                   });
            
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
    
    /**
     * Refreshes the target screen before flipping to it. The signed-in screen gets the current
     * username; the expired screen shows its username and logout only when opened from settings.
     * Both hide the keyboard through the username field's window token. The form index only flips.
     */
    private void switchView(int index) {
        if (index == CHANNEL_LOGIN_OK_VIEW) {
            TextView userName = (TextView)getView().findViewById(R.id.screen2_username);
            if (ChannelSessionManager.isUserLoggenIn(channel.getChannelId())) {
                userName.setText(ChannelSessionManager.getUsername(channel.getChannelId()));
            }
            
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().findViewById(R.id.screen1_username_text).getWindowToken(), 0);
        } else if (index == CHANNEL_SUBSCRIPTION_EXPIRED_VIEW) {
            TextView userLabel = (TextView)getView().findViewById(R.id.screen3_username_label);
            TextView userName = (TextView)getView().findViewById(R.id.screen3_username);
            Button slb = (Button)getView().findViewById(R.id.screen3_button_logout);
            
            if(startedFromSettings) {
                userLabel.setVisibility(View.VISIBLE);
                userName.setVisibility(View.VISIBLE);
                slb.setVisibility(View.VISIBLE);
                
                if (ChannelSessionManager.isUserLoggenIn(channel.getChannelId())) {
                    userName.setText(ChannelSessionManager.getUsername(channel.getChannelId()));
                }
            } else {
                userLabel.setVisibility(View.GONE);
                userName.setVisibility(View.GONE);
                slb.setVisibility(View.GONE);
            }
            
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().findViewById(R.id.screen1_username_text).getWindowToken(), 0);
        }
        ((ViewFlipper)getView().findViewById(R.id.sign_in_flipper)).setDisplayedChild(index);
    }
    
    /**
     * Hides the keyboard for whatever view has focus in the activity; with no focused view it does
     * nothing.
     */
    private void closeSoftKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        
        View v = getActivity().getCurrentFocus();
        if (v != null) {
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Called when a login begins. If the overlay is not already visible, the keyboard is closed
     * and the overlay shown. The host is told whenever it implements Authorizable.
     */
    @Override
    public void onStartLogin() {
        if (progressView != null && !progressView.isShown()) {
            closeSoftKeyboard();
            progressView.setVisibility(View.VISIBLE);
        }
        
        Activity parent = getActivity();
        if (parent instanceof Authorizable) {
            ((Authorizable)parent).onStartLogin();
        }
    }
}
