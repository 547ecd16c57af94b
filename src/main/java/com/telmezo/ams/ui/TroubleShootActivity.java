package com.telmezo.ams.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.ui.fragment.SettingsFragment;
import com.telmezo.ams.upnp.Device;
import com.telmezo.ams.util.GoogleAnalyticsUtil;
import com.telmezo.ams.util.NetworkUtil;

/**
 * The TV connect wizard: checks that the phone is on Wi-Fi, then searches the network for TVs
 * until one answers, and offers a support screen and a support e-mail when none does.
 * <p>
 * Screens (flipper children): 0 Wi-Fi check, 1 searching, 2 TV found, 3 support. currentState is
 * one of the STATE_ values; subclasses read it when they close.
 */
public class TroubleShootActivity extends AmsActivity implements View.OnClickListener
{
    /** Screen 0, checking the Wi-Fi connection. */
    private static final int STATE_CHECKING_WIFI = 0;
    /** Screen 2, a TV answered the search. */
    private static final int STATE_TV_FOUND = 1;
    /** Screen 0, the phone is not on Wi-Fi. */
    private static final int STATE_NO_WIFI = 2;
    /** Screen 1, searching for TVs. */
    private static final int STATE_SEARCHING = 3;
    /** Screen 1, the first search rounds found no TV; the search goes on. */
    private static final int STATE_NO_TV_FOUND = 4;
    /** Screen 3, support. */
    private static final int STATE_SUPPORT = 5;
    /** The user chose to connect a TV later. */
    private static final int STATE_SKIPPED = 6;

    private static final long WIFI_CHECK_DELAY = 1000;
    private static final long SEARCH_POLL_INTERVAL = 2000;
    /** Poll rounds without a TV before the no-TV hint shows; a new M-SEARCH goes out as often. */
    private static final int SEARCH_ROUNDS = 5;

    protected int currentState = -1;

    private ViewFlipper flipper;
    private int searchPolls;

    private final Runnable wifiCheck = new Runnable()
    {
        public void run()
        {
            checkWifi();
        }
    };

    private final Runnable searchPoll = new Runnable()
    {
        public void run()
        {
            pollRenderers();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (checkAppDestroyed())
        {
            return;
        }
        setContentView(R.layout.trouble_shoot_activity);

        flipper = (ViewFlipper)findViewById(R.id.trouble_shoot_flipper);
        findViewById(R.id.close_textview).setOnClickListener(this);
        findViewById(R.id.close2_textview).setOnClickListener(this);
        findViewById(R.id.close3_textview).setOnClickListener(this);
        findViewById(R.id.close4_textview).setOnClickListener(this);
        findViewById(R.id.wifi_textview).setOnClickListener(this);
        findViewById(R.id.contact_support).setOnClickListener(this);

        inflateConnectYourTvButtons();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (isFinishing())
        {
            return;
        }

        // The Wi-Fi check runs again on return, e.g. from the Wi-Fi settings; a search in progress
        // resumes its polling.
        if (currentState == -1 || currentState == STATE_CHECKING_WIFI || currentState == STATE_NO_WIFI)
        {
            setState(STATE_CHECKING_WIFI);
        }
        else if (currentState == STATE_SEARCHING || currentState == STATE_NO_TV_FOUND)
        {
            getHandler().removeCallbacks(searchPoll);
            getHandler().post(searchPoll);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if (getHandler() != null)
        {
            getHandler().removeCallbacks(wifiCheck);
            getHandler().removeCallbacks(searchPoll);
        }
    }

    /**
     * Without the sharing service the process was restarted into this screen after the app was
     * gone: the wizard has nothing to search with, so it closes.
     *
     * @return true if the screen is closing for that reason
     */
    protected boolean checkAppDestroyed()
    {
        AmsApplication app = AmsApplication.getApplication();
        if (app == null || app.getSharingService() == null)
        {
            finish();
            return true;
        }
        return false;
    }

    /**
     * Wires the actions of the searching screen. Subclasses add their own buttons there.
     */
    protected void inflateConnectYourTvButtons()
    {
        findViewById(R.id.show_support_screen).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.close_textview:
            case R.id.close2_textview:
            case R.id.close3_textview:
            case R.id.close4_textview:
                close();
                break;

            case R.id.wifi_textview:
                if (currentState == STATE_NO_WIFI)
                {
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;

            case R.id.show_support_screen:
                setState(STATE_SUPPORT);
                break;

            case R.id.contact_support:
                sendSupportTicket();
                break;

            case R.id.connect_later:
            case R.id.screen4_btn_skip_tv_connect:
                currentState = STATE_SKIPPED;
                close();
                break;
        }
    }

    protected void close()
    {
        finish();
    }

    private void setState(int state)
    {
        currentState = state;
        getHandler().removeCallbacks(wifiCheck);
        getHandler().removeCallbacks(searchPoll);

        TextView wifiText = (TextView)findViewById(R.id.wifi_textview);
        ImageView wifiCheckbox = (ImageView)findViewById(R.id.wifi_checkbox);
        TextView searchTitle = (TextView)findViewById(R.id.screen2_title);
        switch (state)
        {
            case STATE_CHECKING_WIFI:
                flipper.setDisplayedChild(0);
                findViewById(R.id.progress_wheel_1).setVisibility(View.VISIBLE);
                wifiText.setText(R.string.lstr_troubleshooting_screen1_wifi_title);
                wifiCheckbox.setVisibility(View.INVISIBLE);
                getHandler().postDelayed(wifiCheck, WIFI_CHECK_DELAY);
                break;

            case STATE_NO_WIFI:
                flipper.setDisplayedChild(0);
                findViewById(R.id.progress_wheel_1).setVisibility(View.GONE);
                wifiText.setText(R.string.lstr_troubleshooting_screen1_label2);
                wifiCheckbox.setImageResource(R.drawable.tickmark_dis);
                wifiCheckbox.setVisibility(View.VISIBLE);
                break;

            case STATE_SEARCHING:
                flipper.setDisplayedChild(1);
                findViewById(R.id.progress_wheel_2).setVisibility(View.VISIBLE);
                searchTitle.setText(R.string.lstr_troubleshooting_screen2_title);
                searchPolls = 0;
                sendSearch();
                getHandler().postDelayed(searchPoll, SEARCH_POLL_INTERVAL);
                break;

            case STATE_NO_TV_FOUND:
                flipper.setDisplayedChild(1);
                findViewById(R.id.progress_wheel_2).setVisibility(View.GONE);
                searchTitle.setText(R.string.lstr_troubleshooting_no_tv_found);
                GoogleAnalyticsUtil.logNoDeviceFoundEvent(this);
                getHandler().postDelayed(searchPoll, SEARCH_POLL_INTERVAL);
                break;

            case STATE_TV_FOUND:
                flipper.setDisplayedChild(2);
                break;

            case STATE_SUPPORT:
                flipper.setDisplayedChild(3);
                break;
        }
        logScreen(state);
    }

    private void checkWifi()
    {
        if (NetworkUtil.getConnectionType(true) == NetworkUtil.ConnectionType.WIFI)
        {
            ImageView wifiCheckbox = (ImageView)findViewById(R.id.wifi_checkbox);
            wifiCheckbox.setImageResource(R.drawable.tickmark);
            wifiCheckbox.setVisibility(View.VISIBLE);
            setState(STATE_SEARCHING);
        }
        else
        {
            setState(STATE_NO_WIFI);
        }
    }

    /**
     * Sends an M-SEARCH through the service; off the UI thread, since it goes to the network.
     */
    private void sendSearch()
    {
        final SharingService service = AmsApplication.getApplication().getSharingService();
        if (service == null)
        {
            return;
        }
        new Thread(new Runnable()
        {
            public void run()
            {
                service.search();
            }
        }).start();
    }

    private void pollRenderers()
    {
        if (currentState != STATE_SEARCHING && currentState != STATE_NO_TV_FOUND)
        {
            return;
        }

        SharingService service = AmsApplication.getApplication().getSharingService();
        Device[] renderers = service != null ? service.getRenderers() : null;
        if (renderers != null && renderers.length > 0)
        {
            showFoundTVs(renderers);
            GoogleAnalyticsUtil.logTVFoundEvent(this, renderers[0]);
            setState(STATE_TV_FOUND);
            return;
        }

        searchPolls++;
        if (searchPolls % SEARCH_ROUNDS == 0)
        {
            if (currentState == STATE_SEARCHING)
            {
                setState(STATE_NO_TV_FOUND);
                return;
            }
            sendSearch();
        }
        getHandler().postDelayed(searchPoll, SEARCH_POLL_INTERVAL);
    }

    private void showFoundTVs(Device[] renderers)
    {
        StringBuilder text = new StringBuilder(getString(R.string.lstr_troubleshooting_screen3_label1));
        for (Device device : renderers)
        {
            text.append('\n').append(device.getFriendlyName());
        }
        ((TextView)findViewById(R.id.screen3_text)).setText(text.toString());
    }

    /**
     * Logs the screen of the given state as an app view.
     *
     * @return the screen name, or null for a state without a screen
     */
    protected String logScreen(int screenIndex)
    {
        String screen = null;
        switch (screenIndex)
        {
            case STATE_CHECKING_WIFI:
                screen = "TV Connect: Checking WiFi";
                break;
            case STATE_NO_WIFI:
                screen = "TV Connect: No WiFi";
                break;
            case STATE_SEARCHING:
                screen = "TV Connect: Searching";
                break;
            case STATE_NO_TV_FOUND:
                screen = "TV Connect: No TV Found";
                break;
            case STATE_TV_FOUND:
                screen = "TV Connect: TV Found";
                break;
            case STATE_SUPPORT:
                screen = "TV Connect: Support";
                break;
        }
        if (screen != null)
        {
            GoogleAnalyticsUtil.logAppView(this, screen, null, null);
        }
        return screen;
    }

    /**
     * Opens an e-mail to support with the phone, the app version, the network and the TVs the
     * search has found.
     */
    protected void sendSupportTicket()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        String email = SettingsFragment.EMAIL_GENERAL_APP;
        if (AmsApplication.getApplicationId() == 2)
        {
            email = SettingsFragment.EMAIL_PREMIUM_APP;
        }
        else if (AmsApplication.getApplicationId() == 1)
        {
            email = SettingsFragment.EMAIL_LITE_APP;
        }
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "TV Connection Support Request");

        StringBuilder body = new StringBuilder("\n\n\nTroubleshooting Data:\n");
        body.append("Handset: ").append(Build.MODEL).append("\n");
        body.append("Software: ").append(Build.VERSION.RELEASE).append("\n");
        body.append("App Version: ").append(AmsApplication.getVersion()).append("\n");
        body.append("Network: ").append(NetworkUtil.getConnectionType(true)).append("\n");
        body.append("TVs found:");
        SharingService service = AmsApplication.getApplication().getSharingService();
        Device[] renderers = service != null ? service.getRenderers() : null;
        if (renderers == null || renderers.length == 0)
        {
            body.append(" none");
        }
        else
        {
            for (Device device : renderers)
            {
                body.append("\n  ").append(device.getFriendlyName())
                    .append(" (").append(device.getManufacturer()).append(' ')
                    .append(device.getModelName()).append(')');
            }
        }
        body.append("\n");
        emailIntent.putExtra(Intent.EXTRA_TEXT, body.toString());

        startActivity(Intent.createChooser(emailIntent, "Send Email"));
    }
}
