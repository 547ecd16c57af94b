/*
 * Fetches an RSS feed named by the launching intent and shows its channel title and description in
 * a toast, then closes. Every resume shows a progress dialog and starts a worker thread. That
 * thread downloads and parses the feed with KXML2Parser. It hands the result, or a general error,
 * back to the UI thread before finishing the activity.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.telmezo.ams.R;
import org.cybergarage.xml.Node;
import com.telmezo.ams.xml.parser.KXML2Parser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RSSActivity extends Activity
{
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.share_main);
    }
    
    public void onResume()
    {
        super.onResume();
        
        // The dialog is indeterminate and cancelable, and a new one is shown on every resume, so
        // each return to the activity fetches the feed again.
        final ProgressDialog pd = ProgressDialog.show(RSSActivity.this, "", getText(R.string.lstr_please_wait_message), true, true);
             
        // Start the thread now
        (new Thread() 
        {      
            public void run() 
            {   
                try
                {
                    // The first ten characters of the intent's data string are dropped and the
                    // rest is used as the feed URL. An intent with no data throws here and ends in
                    // the error toast.
                    String url = getIntent().getData().toString().substring(10);
                    URL u = new URL(url);
                    HttpURLConnection con = (HttpURLConnection)u.openConnection();
                    
                    KXML2Parser parser = new KXML2Parser();
                    Node rss;
                    InputStream in = null;
                    try
                    {
                        in = con.getInputStream();
                        rss = parser.parse(in);
                    }
                    finally
                    {
                        if (in != null)
                        {
                            in.close();
                        }
                        con.disconnect();
                    }
                    
                    final String title = rss.getNode("channel").getNodeValue("title");
                    final String description = rss.getNode("channel").getNodeValue("description");
                     
                    // show Toast message
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            pd.dismiss();
                            Toast.makeText(RSSActivity.this, "Title: " + title + "\n\nDescription: " + description, Toast.LENGTH_LONG).show();
                        }
                    });
                     
                }
                catch (Exception e)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            pd.dismiss();
                            Toast.makeText(RSSActivity.this, getText(R.string.lstr_general_error), Toast.LENGTH_LONG).show();
                        }
                    });
                }

                // The activity finishes after either the success or the error path.
                RSSActivity.this.finish();
            }
        }).start();
    }
}
