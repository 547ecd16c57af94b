/*
 * Shows the details screen for one media item and lets the user play or share it. onCreate
 * resolves the intent's item id, first as a media server item and then as a catalogue FeedItem
 * converted to a ControllerItem, picks a layout by channel type, and calls init to fill whichever
 * views that layout has and wire the clicks. Playback runs through startController, which either
 * sends a catalogue item to the selected device, opens a login flow for two channel codes, or
 * calls updateNowPlaying; onActivityResult and onLoginResult resume that flow. A raw HTML template
 * shows the description, and JavaScriptInterface may shorten it.
 */
package com.telmezo.ams.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.player.RemotePlayer;
import com.telmezo.ams.service.RemoteGateway;
import com.telmezo.ams.service.data.FeedItem;
import com.telmezo.ams.ui.view.RenderersAdapter;
import com.telmezo.ams.ui.xlarge.WibiLoginActivityXLarge;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.AmsProperties;
import com.telmezo.ams.util.Duration;
import com.telmezo.ams.util.IOUtils;
import com.telmezo.ams.util.ParamCrypt;
import com.telmezo.ams.util.ShareUtils;
import com.telmezo.ams.wibi.WibiSessionManager;
import com.flurry.android.FlurryAgent;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Serves as click listener for its own buttons and as the AuthorizableActivity that gets login
 * results through onLoginResult; device selection and now-playing updates come from
 * DeviceSelectorActivity.
 */
public class VideoDetails extends DeviceSelectorActivity implements View.OnClickListener, AuthorizableActivity {

    /**
     * The item every view and action reads. onCreate finishes before init when it stays null, so
     * init, the click handlers and the JavaScript callback all read it without null checks.
     */
    private ControllerItem selectedMovieItem;	
    /** The catalogue's item when the id names one of the later screens' items (VideoListActivity). */
    private FeedItem feedItem;
    /**
     * True when the item's channel type equals 1; it selects the movie layout and changes how
     * duration, title and stars are filled.
     */
    private boolean isMovieChannel = false;
    /**
     * Title of the containing program, taken from the containerId item or, for catalogue items,
     * from the feed item's layout; it stays "" when neither gives one.
     */
    private String programTitle;
    /**
     * Both fonts are loaded together and only on non-xlarge screens, so they are null on xlarge
     * and a check of font also covers boldFont.
     */
    private Typeface font = null;
    private Typeface boldFont = null;
    /**
     * Text of the raw HTML template, read once in init; each load replaces its "title_value" and
     * "desc_value" placeholders. It stays "" if the layout has no web view or the read fails.
     */
    private String webViewHtml = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; a missing item id reaches the outer else and finishes the
        // activity.
        String itemId = getIntent().getExtras().getString("com.telmezo.ams.itemId");
        if (itemId != null) {
            // A RemoteException is only logged and leaves selectedMovieItem null, so the catalogue
            // lookup below still runs.
            try {
                selectedMovieItem
                        = AmsApplication.getApplication().getSharingService().getItem(
                                itemId);
            } catch (RemoteException e1) {
                Log.w("IMS:VideoDetails", "error in initialization.", e1);
            }
            // No node of the media server: the id may name an item of the catalogue.
            if (selectedMovieItem == null || selectedMovieItem.getNodeId() == null) {
                // Reached both when the server has no such item and when its item has no node id;
                // the id is then tried as a FeedItem.
                feedItem = AmsApplication.getApplication().getSharingService().getItemById(itemId);
                selectedMovieItem = feedItem != null ? AmsApplication.getApplication().getSharingService().toControllerItem(feedItem) : null;
            }
            // finish() only schedules the close, so the else branch is what keeps the rest of
            // setup from running with a null item.
            if (selectedMovieItem == null) {
                finish();
            } else {
                // The container id is optional; without it, or when its lookup fails, programTitle
                // keeps the "" set just before.
                String progItemId = getIntent().getExtras().getString("com.telmezo.ams.containerId");
                programTitle = "";
                if (progItemId != null) {
                    try {
                        ControllerItem program = AmsApplication.getApplication().getSharingService().getItem(progItemId);
                        programTitle = program != null ? program.getTitle() : programTitle;
                    } catch (RemoteException e1) {
                        Log.w("IMS:VideoDetails", "error in initialization.", e1);
                    }
                }
                // A feed item's layout title overrides any title found through the container id.
                if (feedItem != null && feedItem.getLayout() != null) {
                    programTitle = feedItem.getLayout().getTitle();
                }
                // The channel must be non-null here; its type decides the layout before any view
                // lookup, since init reads views from it.
                isMovieChannel = selectedMovieItem.getChannel().getChannelType() == 1;
                if (isMovieChannel) {
                    setContentView(R.layout.video_details_movies);
                } else {
                    setContentView(R.layout.video_details_v2);
                }
                boolean isXLarge = AmsApplication.isXLarge();
                if (!isXLarge) {
                    font = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
                    boldFont = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");
                }
                setDeviceSelectorType(DeviceSelectorType.INFO_DIALOG_SELECTOR);
                // Only a floating window on an xlarge screen is resized, to two thirds of the
                // display width and five sixths of its height. Example: 1280 x 800 gives 2*1280/3
                // = 853 and 5*800/6 = 666; multiplying before the integer division keeps the
                // result from rounding down early.
                if ((this.getWindow().isFloating()) && isXLarge) {
                    setLightTheme(true);
                    Display display = getWindowManager().getDefaultDisplay();
                    int width = display.getWidth();
                    int height = display.getHeight();
                    width = 2 * width / 3;
                    height = 5 * height / 6;
                    getWindow().setLayout(width, height);
                    getWindow().getAttributes().windowAnimations
                            = R.style.AnimationFlip;
                }
                // Adds 100 pixels of bottom padding to the description when the layout has one.
                if (findViewById(R.id.video_details_description) != null) {
                    TextView description 
                        = (TextView) findViewById(R.id.video_details_description);
                    description.setPadding(0, 0, 0, 100);
                }
                // init needs the content view set above, as every part of it reads views by id.
                init();
                initNowPlayingButton();
                FlurryAgent.onPageView();
                Map<String, Object> extras = new HashMap<String, Object>();
                // substring(3) drops the first three characters of the colour's text form, so a
                // value written as "#ff112233" is passed as "112233".
                String colorbg = getResources().getString(R.color.admob_adview_color_bg).substring(3);
                String colorbgtop = getResources().getString(R.color.admob_adview_color_bg_top).substring(3);
                extras.put("color_bg", colorbg);
                extras.put("color_bg_top", colorbgtop);
                AdRequest adRequest = new AdRequest();
                adRequest.setExtras(extras);
                // Both layouts are expected to contain the ad view, as it is used without a null
                // check.
                AdView adView = (AdView)findViewById(R.id.ad);
                adView.loadAd(adRequest);
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Fills the chosen layout from selectedMovieItem. Each part first checks for its view, because
     * the movie, regular and xlarge layouts hold different subsets of the ids; values that are
     * null, empty or zero leave their row hidden or hide it.
     */
    private void init() {
        View screenTitle = findViewById(R.id.video_details_screen_title);
        if (screenTitle != null) {
            if (selectedMovieItem.getChannel() != null 
                    && selectedMovieItem.getChannel().getTitle() != null) {
                ((TextView) screenTitle).setText(selectedMovieItem.getChannel().getTitle());
            }
            // Sets boldFont; font and boldFont are always loaded together, so this check covers
            // it.
            if (font != null) {
                ((TextView) screenTitle).setTypeface(boldFont);
            }
        }

        TextView date = (TextView) findViewById(R.id.video_details_when);
        if (date != null) {
            // The date view shows the item's recency only when the channel asks for it; otherwise
            // it is removed from the layout with GONE.
            if (selectedMovieItem.getChannel().isShowRecency()) {
                date.setText(selectedMovieItem.getRecency());
                
                if (!AmsApplication.isXLarge() && font != null) {
                    date.setTypeface(font);
                }
            } else {
                date.setVisibility(View.GONE);
            }
        }
        TextView duration = (TextView) findViewById(R.id.video_details_duration);
        // A duration of zero or less hides the whole row and its separator when the layout has a
        // row, or else only the text view.
        if (selectedMovieItem.getDuration() > 0) {
            if (isMovieChannel) {
                if (AmsApplication.isXLarge()) {
                    // On xlarge the formatted value is appended in grey after whatever text the
                    // layout already gave the view, so the label and value share one TextView.
                    duration.setText(Html.fromHtml(
                        duration.getText() + "<font color=\"#666666\"> " 
                                + Duration.format(selectedMovieItem.getDuration(), false) + "</font>"));
                } else {
                    if (font != null) {
                        if (findViewById(R.id.video_details_duration_label) != null) {
                            ((TextView)findViewById(R.id.video_details_duration_label)).setTypeface(boldFont);
                        }    
                        duration.setTypeface(font);
                    }                    
                    duration.setText(Duration.format(selectedMovieItem.getDuration(), false));
                }
            } else {
                if (AmsApplication.isXLarge()) {
                    duration.setText(getString(R.string.lstr_time_duration) + ": " + 
                                     Duration.format(selectedMovieItem.getDuration(), false));
                } else {
                    // The four-argument Duration.format is used only for non-movie items on small
                    // screens.
                    duration.setText(Duration.format(selectedMovieItem.getDuration(), false, false, false));
                    duration.setTypeface(font);
                }
            }
        } else {
            if (findViewById(R.id.video_details_duration_row) != null) {
                findViewById(R.id.video_details_duration_row).setVisibility(View.GONE);
                findViewById(R.id.video_details_duration_separator).setVisibility(View.GONE);
            } else {
                duration.setVisibility(View.GONE);
            }
        }
        // On xlarge the title view shows the item's own title. On small screens it shows
        // programTitle, except that search results hide it and move programTitle into the screen
        // title instead.
        TextView title = (TextView) findViewById(R.id.video_details_title);
        if (AmsApplication.isXLarge()) {
            title.setText(selectedMovieItem.getTitle());
        } else {
            if (!isMovieChannel) {
                // hide program title
                if (getIntent().getExtras().getBoolean(
                    "com.telmezo.ams.isSearchResult", false)) {
                    title.setVisibility(View.GONE);
                    if (screenTitle != null) {
                        ((TextView) screenTitle).setText(programTitle);
                    }
                } else {
                    title.setText(programTitle);
                }
            } else {
                title.setText(programTitle);
            }
        }        
        if (font != null) {
            title.setTypeface(font);
        }
        // set video title
        
        if (!AmsApplication.isXLarge() && findViewById(R.id.video_details_video_title) != null) {
            TextView tv = (TextView) findViewById(R.id.video_details_video_title);
            tv.setText(selectedMovieItem.getTitle());
            if (font != null) {
                tv.setTypeface(font);
            }
        }
        if (selectedMovieItem.getDescription() != null && findViewById(R.id.video_details_description) != null) {
            TextView description
                    = (TextView) findViewById(R.id.video_details_description);
            // Carriage returns are stripped so "\r\n" line ends show as single breaks.
            description.setText(selectedMovieItem.getDescription().replaceAll("\r", ""));
            if (font != null) {
                description.setTypeface(font);
            }
        }
        // set view count
        TextView viewCountText = (TextView) findViewById(R.id.video_details_view_count);
        // View counts appear only for non-movie items on small screens. Example: 12345 views
        // formats with "%,d" as "12,345" in a locale that groups with commas, followed by the grey
        // label. INVISIBLE keeps the space the view takes.
        if (!AmsApplication.isXLarge() && !isMovieChannel && viewCountText != null) {
            if (selectedMovieItem.getViewCount() > 0) {  
                String viewCountLabel = getString(R.string.lstr_view_count_label);                                
                Spanned str = Html.fromHtml("<font color=\"#27AAE1\">" + String.format("%,d", selectedMovieItem.getViewCount()) + "</font>"
                                            + "<font color=\"#999999\">" + "&nbsp;" + viewCountLabel +"</font>");
                viewCountText.setText(str);                
                viewCountText.setTypeface(font);
            } else {
                viewCountText.setVisibility(View.INVISIBLE);
            }
        }
                
        // init web view window
        View webView = findViewById(R.id.web_view_window);
        // JavaScript is enabled and JavaScriptInterface is exposed under the name "IMS". After
        // every page load while this client is set, the template's getContentHeight function is
        // called; receiveContentHeight is the method offered to report title and description
        // heights back.
        if (webView != null) {
            final WebView wv = (WebView) webView;
            wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
            wv.getSettings().setJavaScriptEnabled(true);
            wv.addJavascriptInterface(new JavaScriptInterface(this), "IMS");
            wv.setWebViewClient(new WebViewClient(){
                @Override
                public void onPageFinished(WebView view, String url) {
                    // This call inject JavaScript into the page which just finished loading.
                    wv.loadUrl("javascript:getContentHeight()");
                }
            });
            // If the read fails the template stays "", and the web view gets an empty page.
            try {
                InputStream in = getResources().openRawResource(R.raw.movie_details);
                webViewHtml = IOUtils.readStream(in);
                in.close();
            } catch (IOException e) {
                Log.w("IMS:VideoDetails", "error in initialization.", e);
            }
            // The description is escaped before the newlines become "<br>", so the inserted tags
            // survive while markup in the text does not. Example: "a<b\r\nc" becomes
            // "a&lt;b<br>c".
            String s = selectedMovieItem.getDescription() == null ? "" : TextUtils.htmlEncode(selectedMovieItem.getDescription().replaceAll("\r", "")).replaceAll("\n", "<br>");
            // String.replace substitutes every occurrence of each placeholder. The asset base URL
            // lets the template refer to files in the app's assets by relative path.
            String html = webViewHtml.replace("title_value", TextUtils.htmlEncode(selectedMovieItem.getTitle())).replace("desc_value", s);
            ((WebView) webView).loadDataWithBaseURL(
                    "file:///android_asset/", html, "text/html", null, null);
        }
        // Non-movie items prefer the big thumbnail when it exists; movies always use the normal
        // one.
        ImageView imageView = (ImageView) findViewById(R.id.video_details_thumb);
        String imageUrl = selectedMovieItem.getThumbnail();
        if (!isMovieChannel && selectedMovieItem.getBigThumbnail() != null) {
            imageUrl = selectedMovieItem.getBigThumbnail();
        }
        // A valid cached bitmap is set at once. Otherwise a BitmapObserver bound to the image view
        // and a Handler created on this thread is registered with BitmapHelper to handle the image
        // later. No URL leaves the view as the layout drew it.
        if (imageUrl != null) {
            final BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
            BitmapHelper bh = BitmapHelper.getInstance();
            Bitmap bitmap = bh.getBitmap(imageUrl);
            if (BitmapUtils.isBitmapValid(bitmap)) {
                imageView.setImageBitmap(bitmap);
            } else {
                BitmapObserver observer = new BitmapObserver(imageView, bitmapMeta, new Handler());
                bh.registerBitmapObserver(this, observer);
            }
        }       
        
        // init channel icon
        
        ImageView channelImageView
                = (ImageView) findViewById(R.id.video_details_channel);
        // The channel icon is shown only on small screens, and there only when the item has a view
        // count, shows recency, or has a page URL; the item's own icon is preferred over the
        // channel's small icon. With no icon the bottom separator is hidden.
        if (channelImageView != null && !AmsApplication.isXLarge()) {
            String iconUrl = null;
            if (AmsApplication.isXLarge()) {
                if (selectedMovieItem.getChannel() != null
                    && selectedMovieItem.getChannel().getIconUrl() != null) {
                    iconUrl = selectedMovieItem.getChannel().getIconUrl();
                }
            } else {
                if ((selectedMovieItem.getViewCount() > 0) || (selectedMovieItem.getChannel().isShowRecency())
                    || (selectedMovieItem.getPageUrl() != null)){
                    iconUrl = selectedMovieItem.getChannelIcon();
                    if (iconUrl == null) {
                        iconUrl = selectedMovieItem.getChannel().getSmallIconUrl();
                    }
                }
            }
            if (iconUrl != null) {
                BitmapHelper bh = BitmapHelper.getInstance();
                Bitmap bitmap = bh.getBitmap(iconUrl);
                if (BitmapUtils.isBitmapValid(bitmap)) {
                    channelImageView.setImageBitmap(bitmap);
                } else {
                    BitmapMeta bitmapMeta = new BitmapMeta(iconUrl);
                    BitmapObserver observer = new BitmapObserver(channelImageView, bitmapMeta, new Handler());
                    bh.registerBitmapObserver(this, observer);
                }
            } else {
                View v = findViewById(R.id.details_bottom_separator);
                if (v != null) {
                    v.setVisibility(View.GONE);
                }
            }
        }
        
        // init directed by
        
        if (findViewById(R.id.video_details_directedby) != null &&
            selectedMovieItem.getDirectorName() != null) {           
            if (selectedMovieItem.getDirectorName().length() > 0) {            
                TextView tv = (TextView) findViewById(R.id.video_details_directedby);
                if (AmsApplication.isXLarge()) {
                    tv.setText(Html.fromHtml(
                        tv.getText() + "<font color=\"#666666\"> " 
                                + selectedMovieItem.getDirectorName() + "</font>"));
                } else {
                    if (font != null) {
                        if (findViewById(R.id.video_details_directedby_label) != null) {
                            ((TextView)findViewById(R.id.video_details_directedby_label)).setTypeface(boldFont);
                        }    
                        tv.setTypeface(font);
                    } 
                    tv.setText(selectedMovieItem.getDirectorName());
                }
                if (findViewById(R.id.video_details_directedby_row) != null) {
                    findViewById(R.id.video_details_directedby_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.video_details_directedby_separator).setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // init stars
        
        if (findViewById(R.id.video_details_stars) != null &&
            selectedMovieItem.getStars() != null) {
            if (selectedMovieItem.getStars().length() > 0) {
                final TextView detailsStars = (TextView) findViewById(R.id.video_details_stars);
                if (AmsApplication.isXLarge()) {
                    detailsStars.setText(Html.fromHtml(
                        detailsStars.getText() + "<font color=\"#666666\"> " 
                                + selectedMovieItem.getStars() + "</font>"));
                } else {                    
                    if (font != null) {
                        if (findViewById(R.id.video_details_stars_label) != null) {
                            ((TextView)findViewById(R.id.video_details_stars_label)).setTypeface(boldFont);
                        }    
                        detailsStars.setTypeface(font);
                    }
                    // Movie stars are wrapped by hand after layout, when widths are measured. The
                    // listener removes itself so it runs once. The usable width is the row width
                    // minus the label width minus 50 pixels.
                    if (isMovieChannel) {
                        detailsStars.getViewTreeObserver().addOnGlobalLayoutListener( 
                        new ViewTreeObserver.OnGlobalLayoutListener() { 
                            @Override 
                            public void onGlobalLayout() { 
                                detailsStars.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                float textView2Width = (float)(findViewById(R.id.video_details_stars_row).getMeasuredWidth() 
                                                        - findViewById(R.id.video_details_stars_label).getMeasuredWidth() 
                                                        - 50);
                                float myTextSize = detailsStars.getTextSize();
                                Paint paint = new Paint();
                                paint.setTypeface(font);
                                paint.setTextSize(myTextSize);
                                // Names are split on commas, trimmed and joined by three spaces.
                                // When the joined candidate has more characters than breakText
                                // says fit in the width, the buffered line is emitted and a new
                                // line starts. Example: "A, B, C" where "A   B" fits but "A   B
                                // C" does not gives "A   B\nC".
                                StringTokenizer tokens = new StringTokenizer(selectedMovieItem.getStars(), ",");
                                int numChars = 0;
                                String token;
                                StringBuilder wrappedtext = new StringBuilder();
                                StringBuilder buffer = new StringBuilder();
                                while (tokens.hasMoreElements()) {
                                    token = tokens.nextToken().trim();
                                    if (buffer.length() == 0) {
                                        buffer.append(token);
                                    } else {
                                        numChars = paint.breakText(buffer.toString() + "   " + token, true, textView2Width, null);
                                        // buffer length plus token length plus 3 is the
                                        // candidate's exact length, so this is true only when part
                                        // of it would not fit.
                                        if (buffer.length() + token.length() + 3 > numChars) {
                                            wrappedtext.append(buffer.toString());
                                            wrappedtext.append("\n");
                                            buffer.delete(0, buffer.length());
                                            buffer.append(token);
                                        } else {
                                            buffer.append("   ");
                                            buffer.append(token);
                                        }
                                    }
                                }
                                // The last buffered line is added without a trailing newline; a
                                // single name passes through unchanged.
                                wrappedtext.append(buffer.toString());
                                detailsStars.setText(wrappedtext.toString());
                                detailsStars.invalidate();
                            } 
                        });                      
                    } else {
                        detailsStars.setText(selectedMovieItem.getStars());
                    }                    
                }
                if (findViewById(R.id.video_details_stars_row) != null) {
                    findViewById(R.id.video_details_stars_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.video_details_stars_separator).setVisibility(View.VISIBLE);
                } else {
                    detailsStars.setVisibility(View.VISIBLE);
                }
                
            }
        }
        
        // init story by
        
        if (findViewById(R.id.video_details_story) != null &&
            selectedMovieItem.getStoryBy() != null) {           
            if (selectedMovieItem.getStoryBy().length() > 0) {            
                TextView tv = (TextView) findViewById(R.id.video_details_story);
                if (AmsApplication.isXLarge()) {
                    tv.setText(Html.fromHtml(
                        tv.getText() + "<font color=\"#666666\"> " 
                                + selectedMovieItem.getStoryBy() + "</font>"));
                } else {
                    if (font != null) {
                        if (findViewById(R.id.video_details_story_label) != null) {
                            ((TextView)findViewById(R.id.video_details_story_label)).setTypeface(boldFont);
                        }    
                        tv.setTypeface(font);
                    } 
                    tv.setText(selectedMovieItem.getStoryBy());
                }
                if (findViewById(R.id.video_details_story_row) != null) {
                    findViewById(R.id.video_details_story_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.video_details_story_separator).setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // init release date
        
        if (findViewById(R.id.video_details_release) != null &&
            selectedMovieItem.getReleaseDate() != null) {           
            if (selectedMovieItem.getReleaseDate().length() > 0) {            
                TextView tv = (TextView) findViewById(R.id.video_details_release);
                if (AmsApplication.isXLarge()) {
                    tv.setText(Html.fromHtml(
                        tv.getText() + "<font color=\"#666666\"> " 
                                + selectedMovieItem.getReleaseDate() + "</font>"));
                } else {
                    if (font != null) {
                        if (findViewById(R.id.video_details_release_label) != null) {
                            ((TextView)findViewById(R.id.video_details_release_label)).setTypeface(boldFont);
                        }    
                        tv.setTypeface(font);
                    } 
                    tv.setText(selectedMovieItem.getReleaseDate());
                }
                if (findViewById(R.id.video_details_release_row) != null) {
                    findViewById(R.id.video_details_release_row).setVisibility(View.VISIBLE);
                    findViewById(R.id.video_details_release_separator).setVisibility(View.VISIBLE);
                } else {
                    tv.setVisibility(View.VISIBLE);
                }
            }
        }
        
        // init IMDb rating
        
        if (findViewById(R.id.video_details_imdb_rating) != null 
                && selectedMovieItem.getRating() > 0.0) {
            TextView imdbRating = (TextView) findViewById(R.id.video_details_imdb_rating);
            if (AmsApplication.isXLarge()) {
                imdbRating.setText(Html.fromHtml(imdbRating.getText() 
                        + "<font color=\"#666666\"> " 
                        + String.format("%.1f", selectedMovieItem.getRating()) + "/10</font>"));
            } else {
                if (font != null) {
                    if (findViewById(R.id.video_details_imdb_rating_label) != null) {
                        ((TextView)findViewById(R.id.video_details_imdb_rating_label)).setTypeface(boldFont);
                    }    
                    imdbRating.setTypeface(font);
                } 
                imdbRating.setText(String.format("%.1f", selectedMovieItem.getRating()) + " / 10");
            }
            // The row is shown based on whether the label exists, so layouts with the label are
            // expected to have the rating row too.
            if (findViewById(R.id.video_details_imdb_rating_label) != null) {
                findViewById(R.id.video_details_imdb_rating_row).setVisibility(View.VISIBLE);
            } else {
                imdbRating.setVisibility(View.VISIBLE);
            }
        }        
                
        // Thumb and player views are expected in every layout; clicks on them start playback or
        // open the device panel.
        findViewById(R.id.video_details_thumb).setOnClickListener(this);
        findViewById(R.id.video_details_player).setOnClickListener(this);
        // Sharing is offered only for items that allow it. Its shadow view is made INVISIBLE to
        // keep its space when sharing is shown, and GONE when sharing is hidden.
        if ((findViewById(R.id.video_details_share)) != null) {
            if (selectedMovieItem.isAllowedForFacebookSharing()) {
                findViewById(R.id.video_details_share).setVisibility(View.VISIBLE);            
                findViewById(R.id.video_details_share).setOnClickListener(this);
                if (findViewById(R.id.video_details_share_shadow) != null) {
                    findViewById(R.id.video_details_share_shadow).setVisibility(View.INVISIBLE);
                }
            } else {
                findViewById(R.id.video_details_share).setVisibility(View.GONE);
                if (findViewById(R.id.video_details_share_shadow) != null) {
                    findViewById(R.id.video_details_share_shadow).setVisibility(View.GONE);
                }
            }
        }    
        if ((findViewById(R.id.video_details_close)) != null) {
            findViewById(R.id.video_details_close).setOnClickListener(this);
        }    
        if ((findViewById(R.id.video_details_share_layout)) != null) {
            if (selectedMovieItem != null && selectedMovieItem.isAllowedForFacebookSharing()) {
                findViewById(R.id.video_details_share_layout).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.video_details_share_layout).setVisibility(View.GONE);
            }
        }    
        View expand = findViewById(R.id.vd_expand);
        if (expand != null) {
            expand.setOnClickListener(this);
        }            
        // The read-more button is shown and wired only when the item has a page URL, which
        // redirectToPageUrl needs.
        View readMore = findViewById(R.id.read_more_button);
        if (readMore != null && selectedMovieItem.getPageUrl() != null) {                   
            if (font != null) {
                ((TextView)readMore).setTypeface(font);
            }
            readMore.setOnClickListener(this);
            readMore.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; ids not listed here are ignored.
        switch (v.getId()) {            
            case R.id.video_details_share:
                ShareUtils.openShareDialog(this, selectedMovieItem);
                break;

            case R.id.video_details_player:
                toggleDevicePanel(false);
                break;
                
            case R.id.video_details_close:
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.vd_expand:
                expandDescription();
                break;
            case R.id.read_more_button:
                redirectToPageUrl(selectedMovieItem.getPageUrl());
                break;
            case R.id.video_details_thumb:
                startController();
                break;
        }
    }
    
    /**
     * Starts playback by one of three paths, and each can also defer it. Catalogue items need a
     * selected device with a UDN; without one the device panel opens instead, and the return keeps
     * the channel checks below from running. Items of the two listed channel codes need an open
     * session first. All other items go straight to updateNowPlaying.
     */
    protected void startController() {
        // A catalogue item plays on the TV chosen in the app, through the device controller.
        if (feedItem != null) {
            if (selectedDevice == null || selectedDevice.udn == null) {
                toggleDevicePanel(false);
            } else {
                RemotePlayer.getInstance().setRemoteDevice(selectedDevice);
                RemotePlayer.getInstance().play(feedItem, 0, false);
            }
            return;
        }
        if ((selectedMovieItem.getChannel().getCode().equals("wibisd") 
                || selectedMovieItem.getChannel().getCode().equals("wibihd"))
                && !WibiSessionManager.isSessionOpen()) {
            // With stored credentials the login runs in the background through WibiLoginTask;
            // without them the login screen opens for result 1002, which onActivityResult handles.
            if (WibiSessionManager.loadStoredCredentials()) {
                AsyncTask<String, Void, Integer> task = new WibiLoginTask(this);
                task.execute(WibiSessionManager.getUsername(), WibiSessionManager.getPassword());
            } else {
                Intent i;
                if (AmsApplication.isXLarge()) {
                    i = new Intent(this, WibiLoginActivityXLarge.class);
                } else {
                    i = new Intent(this, WibiLoginActivity.class);
                }
                i.putExtra("com.telmezo.ams.channel", selectedMovieItem.getChannel());
                startActivityForResult(i, 1002);
            }
        } else {
            // The item's list position comes from the intent and defaults to 0.
            updateNowPlaying(selectedMovieItem, getIntent().getIntExtra("com.telmezo.ams.itemPosition", 0), null, true);    
        }
    }

    /**
     * Id -4 goes to handleMyPhone; ids -3 to -1 first update now playing with the last argument
     * false, then go to handleSpecialPlayer. Other ids do nothing here.
     */
    @Override
    protected void deviceSelected(IconedListItem item) {
        if (item.id == -4) {
            handleMyPhone(selectedMovieItem, 1, -1);
        } else {
            if (item.id > -4 && item.id < 0) {
                updateNowPlaying(selectedMovieItem, getIntent().getIntExtra("com.telmezo.ams.itemPosition", 0), null, false);
                handleSpecialPlayer(selectedMovieItem, item.id);            
            }
        }
    }

    /**
     * Supplies the base class with the item this screen shows.
     */
    @Override
    protected ControllerItem getItem() {
        return selectedMovieItem;
    }

    /**
     * For request 1001 with RESULT_OK, the returned UDN is looked up in the renderer list, and the
     * first match is clicked through performItemClick so the base class selects it before
     * startController runs. No match does nothing. Request 1002 plays the item only when the
     * result code is -15100.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1001) && (resultCode == RESULT_OK)) {
             if (data.hasExtra("com.telmezo.ams.deviceUDN")) {
                 ListView list = (ListView) findViewById(R.id.renderers);
                 String udn = data.getStringExtra("com.telmezo.ams.deviceUDN");
                 RenderersAdapter adapter = (RenderersAdapter)list.getAdapter();
                 for (int i = 0; i < adapter.getCount(); i++) {
                     IconedListItem device = (IconedListItem)adapter.getItem(i);
                     if (udn.equals(device.udn)) {
                         list.performItemClick(null, i, 0);
                         startController();
                         break;
                     }
                 }
             }
        } else if ((requestCode == 1002) && (resultCode == -15100)) {
            updateNowPlaying(selectedMovieItem, getIntent().getIntExtra("com.telmezo.ams.itemPosition", 0), null, true);    
        }
   }
    
    /**
     * Builds a link from three properties: the "L" action, the page URL and the channel code.
     * ParamCrypt encrypts them and the result is joined between the gateway's base path and the
     * ".www" suffix. The link then opens through ACTION_VIEW in whichever app handles it.
     */
    private void redirectToPageUrl(String pageUrl) {
        AmsProperties params = AmsProperties.getDefaultInstance();
        params.setProperty("a", "L");
        params.setProperty("u", pageUrl);
        params.setProperty("c", selectedMovieItem.getChannel().getCode());
        String basePath = RemoteGateway.appBase();
        String url = basePath + ParamCrypt.encrypt(params) + ".www";
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }
    
    /**
     * Reloads the full description. The layout listener is added before the reload and removes
     * itself after one call; it then hides the expand button and sizes padding_view to the web
     * view's measured height. The client was cleared when the text was shortened, so this reload
     * does not call getContentHeight and is not shortened again.
     */
    private void expandDescription() {
        findViewById(R.id.vd_expand).getViewTreeObserver().addOnGlobalLayoutListener( 
            new ViewTreeObserver.OnGlobalLayoutListener() { 
                @Override 
                public void onGlobalLayout() { 
                    findViewById(R.id.vd_expand).getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.vd_expand).setVisibility(View.GONE);
                            View vdLayout = findViewById(R.id.padding_view);
                            vdLayout.getLayoutParams().height = findViewById(R.id.web_view_window).getMeasuredHeight();
                            vdLayout.invalidate();
                        }
                    });
                } 
            });
        String s = selectedMovieItem.getDescription() == null ? "" : TextUtils.htmlEncode(selectedMovieItem.getDescription().replaceAll("\r", "")).replaceAll("\n", "<br>");
        String html = webViewHtml.replace("title_value", TextUtils.htmlEncode(selectedMovieItem.getTitle())).replace("desc_value", s);
        ((WebView) findViewById(R.id.web_view_window)).loadDataWithBaseURL(
                "file:///android_asset/", html, "text/html", null, null);        
    }    
    
    /**
     * Its methods are called from page script, not on the UI thread, which is why
     * receiveContentHeight posts its work with runOnUiThread. The constructor ignores its Context.
     */
    public class JavaScriptInterface {
        JavaScriptInterface(Context c) {
        }

        @JavascriptInterface
        public void receiveContentHeight(final int titleHeight, final int descHeight) {
            runOnUiThread(new Runnable() {
                public void run() {
                    WebView wView = (WebView) findViewById(R.id.web_view_window);
                    float densityMultiplier = getResources().getDisplayMetrics().density;
                    int availHeight = findViewById(R.id.padding_view).getMeasuredHeight();
                    // Page heights are multiplied by display density so they compare with the
                    // measured pixel height; text that fits is left as loaded.
                    if ((titleHeight + descHeight) * densityMultiplier > availHeight) {
                        // Estimates characters per line with breakText at 14 * density text size,
                        // in the width of padding_view minus the gallery minus 10 pixels. Line
                        // height is the bounds of the first line plus font spacing, and fitting
                        // lines are the height left below the title divided by it. Shortening
                        // happens only when chars per line times lines is less than the text
                        // length.
                        String textToWrap = selectedMovieItem.getDescription().replaceAll("[\n\r]", "");
                        int galleryWidth = findViewById(R.id.gallery).getMeasuredWidth();
                        int viewWidth = findViewById(R.id.padding_view).getMeasuredWidth();
                        int viewHeight = findViewById(R.id.padding_view).getMeasuredHeight();
                        Paint paint = new Paint();
                        paint.setTypeface(font);
                        paint.setTextSize(14 * densityMultiplier);
                        paint.setSubpixelText(true);
                        int numCharsInLine = paint.breakText(textToWrap, true, viewWidth - galleryWidth - 10, null);
                        Rect bounds = new Rect();
                        paint.getTextBounds(textToWrap.substring(0, numCharsInLine) , 0, numCharsInLine, bounds);
                        int lineHeight = bounds.height() + Math.round(paint.getFontSpacing());
                        int numFittingLines = (int)(viewHeight - titleHeight * densityMultiplier) / lineHeight;
                        if (numCharsInLine * numFittingLines < textToWrap.length()) {
                            StringBuilder shortDesc = new StringBuilder();
                            int currentLine = 0;
                            if (numFittingLines > 1) {
                                for (; currentLine < numFittingLines - 1; currentLine++) {
                                    shortDesc.append(textToWrap.substring(numCharsInLine * currentLine, (currentLine + 1) * numCharsInLine));
                                }
                            }
                            if (textToWrap.substring(numCharsInLine * currentLine).length() < numCharsInLine - 3){
                                shortDesc.append(textToWrap.substring(numCharsInLine * currentLine));
                            } else {      
                                int lastWhitespaceIndex = (currentLine + 1) * numCharsInLine - 3;
                                // Walks back to the nearest space. If that space lies before the
                                // current line's start at 80, the cut stays at 117, so a long word
                                // is cut mid-word.
                                while (lastWhitespaceIndex > 0 && textToWrap.charAt(lastWhitespaceIndex) != ' ') {
                                    lastWhitespaceIndex--;
                                } 
                                if (lastWhitespaceIndex < numCharsInLine * currentLine) {
                                    lastWhitespaceIndex = (currentLine + 1) * numCharsInLine - 3;
                                }
                                shortDesc.append(textToWrap.substring(numCharsInLine * currentLine, lastWhitespaceIndex));
                            }
                            shortDesc.append("...");
                            // Clearing the client keeps the shortened load from calling
                            // getContentHeight again and shortening in a loop. Newlines were
                            // stripped, so the short text needs no "<br>".
                            wView.setWebViewClient(null);
                            String html = webViewHtml.replace("title_value", TextUtils.htmlEncode(selectedMovieItem.getTitle()));
                            html = html.replace("desc_value", TextUtils.htmlEncode(shortDesc.toString()));
                            wView.loadDataWithBaseURL(
                                    "file:///android_asset/", html, "text/html", null, null);
                            findViewById(R.id.vd_expand).setVisibility(View.VISIBLE);
                        }
                    }
                    // The web view is shown once this check is done, whether or not the text was
                    // shortened.
                    wView.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Result 200 plays the item. Results 402 and 403 reopen the login screen for request 1002, and
     * 402 also passes false for the valid-subscription extra. Any other code does nothing.
     */
    @Override
    public void onLoginResult(int requestCode, int resultCode) {
        if (resultCode == 200) {
            updateNowPlaying(selectedMovieItem, getIntent().getIntExtra("com.telmezo.ams.itemPosition", 0), null, true);    
        } else if(resultCode == 402 || resultCode == 403) {
            Intent i;
            if (AmsApplication.isXLarge()) {
                i = new Intent(this, WibiLoginActivityXLarge.class);
            } else {
                i = new Intent(this, WibiLoginActivity.class);
            }
            i.putExtra("com.telmezo.ams.channel", selectedMovieItem.getChannel());
            if (resultCode == 402) {
                i.putExtra("com.telmezo.ams.wibiValidSubscription", false);
            }
            startActivityForResult(i, 1002);
        }
    }
}
