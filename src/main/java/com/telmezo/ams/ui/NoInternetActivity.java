/*
 * Shows a no-connection screen with a retry button. Each retry waits two seconds on a new thread,
 * then sends a HEAD request to the app gateway with five-second timeouts. Any response counts as
 * connected and restarts the service. The outcome goes back to the UI thread, which either
 * finishes with RESULT_OK or restores the screen for another try. Back finishes with
 * RESULT_CANCELED.
 */
package com.telmezo.ams.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.util.GoogleAnalyticsUtil;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

public class NoInternetActivity extends AmsActivity
{
    /**
     * Five seconds in milliseconds, used for both the connect and the socket timeout.
     */
    private static final int RETRY_TIMEOUT = 5 * 1000;

    private TextView message;
    private ProgressBar progress;
    private Button retryBtn;
    /**
     * Written by the retry thread and read on the UI thread, hence volatile.
     */
    private volatile boolean isConnected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.no_internet_activity);

        message = (TextView) findViewById(R.id.no_internet_message);
        message.setTypeface(AmsApplication.fontCondensed);
        message.getPaint().setSubpixelText(true);

        final TextView message2 = (TextView) findViewById(R.id.no_internet_message2);
        message2.setTypeface(AmsApplication.fontRegular);
        message2.getPaint().setSubpixelText(true);

        progress = (ProgressBar) findViewById(R.id.progress_view);
        // The spinner stays hidden until a retry starts.
        progress.setVisibility(View.INVISIBLE);

        retryBtn = (Button) findViewById(R.id.btn_retry);
        retryBtn.setTypeface(AmsApplication.fontCondensed);
        retryBtn.getPaint().setSubpixelText(true);

        retryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Disabling the button stops a second retry thread from starting while one is
                // running.
                retryBtn.setEnabled(false);
                message.setText(R.string.lstr_no_internet_trying);
                progress.setVisibility(View.VISIBLE);

                Thread t = new Thread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // An interrupt only cuts the two-second pause short; the request still
                            // goes out.
                            Thread.sleep(2000);
                        }
                        catch(Exception ignored)
                        {
                        }
    
                        HttpHead req = new HttpHead(RemoteGateway.appBase() + "gw");
    
                        HttpParams httpParams = new BasicHttpParams();
                        httpParams.setParameter("http.socket.timeout", RETRY_TIMEOUT);
                        httpParams.setParameter("http.connection.timeout", RETRY_TIMEOUT);
    
                        HttpClient httpclient = new DefaultHttpClient(httpParams);
    
                        // Reset before each attempt, so a failed retry never reports an earlier
                        // success.
                        isConnected = false;
    
                        try
                        {
                            // Any HTTP response, error status included, counts as connected,
                            // because only an exception skips the flag. If restartService throws,
                            // the flag stays true.
                            httpclient.execute(req);
                            isConnected = true;
    
                            AmsApplication.getApplication().restartService();
                        }
                        catch(Exception ignored)
                        {
                        }
    
                        // Views may only be changed on the UI thread, so the outcome is posted
                        // there.
                        runOnUiThread(new Runnable()
                        {
                            public void run()
                            {
                                updateConnected();
                            }
                        });
                    }});

                    t.start();
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        GoogleAnalyticsUtil.logAppView(
                this,
                "FTUG: No Internet Connection Screen",
                null,
                null);
    }

    private void updateConnected()
    {
        if(isConnected)
        {
            setResult(RESULT_OK);
            finish();
        }
        else
        {
            retryBtn.setEnabled(true);
            message.setText(R.string.lstr_no_internet);
            progress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed()
    {
        // RESULT_CANCELED is set before the base back handling finishes the activity, so the
        // caller can tell a dismissal from a restored connection.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
