/*
 * Shows the upgrade-to-premium screen, giving its title, summary and download button the app's
 * regular font. On extra-large screens every text grows by 2 pixels, and the button wraps its
 * content with 50 dp of extra padding on each side. A click on the button opens the premium app's
 * store page and closes this screen. onCreate must set the content view before the init methods,
 * because they look their views up in it.
 */
package com.telmezo.ams.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;

public class UpgradeToPremiumActivity extends AmsActivity {
    
    private TextView titleView;
    private TextView summaryView;
    private Button downloadButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.upgrade_to_premium_activity);
        initTitle();
        initSummary();
        initDownloadButton();
    }
    
    private void initTitle() {
        titleView = (TextView) findViewById(R.id.title);
        setTypeFace(titleView);
    }
    
    private void initSummary() {
        summaryView = (TextView) findViewById(R.id.summary);
        setTypeFace(summaryView);
    }
    
    private void initDownloadButton() {
        downloadButton = (Button) findViewById(R.id.download_button);
        setTypeFace(downloadButton);
        if (AmsApplication.isXLarge()) {
            ViewGroup.LayoutParams layoutParams = downloadButton.getLayoutParams();
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            downloadButton.setLayoutParams(layoutParams);
            // The 50 dp becomes pixels for the current density, so at density 2.0 each side gains
            // 100 pixels.
            int additionalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            downloadButton.setPadding(downloadButton.getPaddingLeft() + additionalPadding,
                                      downloadButton.getPaddingTop(),
                                      downloadButton.getPaddingRight() + additionalPadding,
                                      downloadButton.getPaddingBottom());
        }
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The market scheme sends the view intent to an installed app store, straight to
                // the premium package's details page.
                intent.setData(Uri.parse("market://details?id=com.telmezo.amspremium"));
                startActivity(intent);
                // Closing the screen after the store opens means Back from the store does not
                // return here.
                finish();
            }
        });
    }

    private void setTypeFace(TextView view) {
        view.setTypeface(AmsApplication.fontRegular);
        // Subpixel positioning places the glyphs more evenly in the regular font.
        view.getPaint().setSubpixelText(true);
        if (AmsApplication.isXLarge()) {
            // getTextSize returns pixels, so the new size is set in pixels too: 30 pixels becomes
            // 32.
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() + 2);
        }
    }
}
