/*
 * Renders an HTML message, passed in the launching Intent under the debugMessage extra, in a
 * WebView.
 */
package com.telmezo.ams.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.telmezo.ams.R;

public class DebugActivity extends AmsActivity
{
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.debug_activity);

        String errorText = getIntent().getStringExtra("com.telmezo.ams.debugMessage");

        WebView webView = (WebView)findViewById(R.id.content_view);
        // With a null base URL, the string is loaded as UTF-8 HTML markup rather than fetched as
        // an address.
        webView.loadDataWithBaseURL(null, errorText, "text/html", "UTF-8", null);
    }
};
