/*
 * Adapts the troubleshooting flow for first-time use: it shows a skip button, adds its own connect
 * buttons with an underlined support link, and reports logged screens remotely. Every close goes
 * through a private close that returns a result of 1000. Depending on the current state and on
 * whether the user closed it, that result also carries a support or a shutdown extra.
 */
package com.telmezo.ams.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.RemoteGateway;

public class FTUGTroubleShootActivity extends TroubleShootActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Setup runs only when checkAppDestroyed returns false.
        if(!checkAppDestroyed())
        {
            findViewById(R.id.screen4_btn_skip_tv_connect).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.screen4_btn_skip_tv_connect)).setTypeface(
                    AmsApplication.fontRegular);
            ((TextView)findViewById(R.id.screen4_btn_skip_tv_connect)).getPaint().setSubpixelText(
                    true);
            ((TextView)findViewById(R.id.screen4_btn_skip_tv_connect)).setOnClickListener(this);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent e)
    {
        boolean isProcessed = true;

        // Back on key-up is consumed here as a user close, so the base class never sees it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && e.getAction() == KeyEvent.ACTION_UP)
        {
            close(true);
        }
        else
        {
            isProcessed = super.onKeyUp(keyCode, e);
        }

        return isProcessed;
    }

    @Override
    protected void close()
    {
        // Closes started by the base class count as non-user closes.
        close(false);
    }

    private void close(boolean userClose)
    {
        Intent intent = new Intent();
        intent.putExtra("result", 1000);

        // State 5 asks for the support screen, and state 7 always requests shutdown. States 0, 2,
        // 3, 4, 6 and 8 request shutdown only on a user close. For example, back in state 3 gives
        // SHUTDOWN true, while close() in state 3 adds neither extra.
        if(currentState == 5)
        {
            intent.putExtra("TROUBLESHOOTING_SCREEN", "support");
        }
        else if(currentState == 7 ||
                (userClose && (currentState == 0 ||
                        currentState == 2 ||
                        currentState == 8 ||
                        currentState == 4 ||
                        currentState == 3 ||
                        currentState == 6)))
        {
            intent.putExtra("SHUTDOWN", true);
        }

        // The result is set before onBackPressed ends the activity, so the caller receives it.
        setResult(RESULT_OK, intent);
        onBackPressed();
    }

    @Override
    protected void inflateConnectYourTvButtons()
    {
        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.screen2);
        View connectYourTvButtonslayout = getLayoutInflater().inflate(
                R.layout.ts_connect_your_tv_buttons_ftug, null);
        mainLayout.addView(connectYourTvButtonslayout);

        ((TextView)findViewById(R.id.connect_later)).setTypeface(AmsApplication.fontCondensed);
        ((TextView)findViewById(R.id.connect_later)).getPaint().setSubpixelText(true);
        ((TextView)findViewById(R.id.connect_later)).setOnClickListener(this);

        ((TextView)findViewById(R.id.show_support_screen)).setTypeface(AmsApplication.fontRegular);
        ((TextView)findViewById(R.id.show_support_screen)).getPaint().setSubpixelText(true);
        SpannableString spString = new SpannableString(this.getText(
                R.string.lstr_troubleshooting_screen4_label1));
        // The underline spans the whole label, from 0 to its length.
        spString.setSpan(new UnderlineSpan(), 0, spString.length(), 0);
        ((TextView)findViewById(R.id.show_support_screen)).setText(spString);
        findViewById(R.id.show_support_screen).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                sendSupportTicket();
            }
        });
    }

    @Override
    protected String logScreen(int screenIndex)
    {
        // Only non-null screen names are reported remotely; the name is returned either way.
        String actualScreen = super.logScreen(screenIndex);
        if (actualScreen != null)
        {
            RemoteGateway.reportScreen(actualScreen);
        }
        return actualScreen;
    }
}
