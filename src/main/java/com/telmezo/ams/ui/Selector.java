/*
 * Abstract activity that shows a channel's media items in a list or grid, with a row of filter
 * tabs above them; subclasses supply the filters, content type, source type and label texts.
 * onCreate calls init, which builds two adapters over the one shared data list, builds the tab row
 * and runs the default filter. executeFilter makes a Filter the active one and lets it fill data;
 * updateViews then picks the grid or the list by the first item's media type. Tapping a container
 * sets the active filter's current id and re-runs it, while Back or the close button returns to
 * the previous id or finishes the activity at the root. When rootLevelIsOnLeft is true, a side
 * list of root-level entries is built, and it is filled once from the first load.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.ui.filter.Filter;
import com.telmezo.ams.ui.filter.FilterType;
import com.telmezo.ams.ui.view.SelectorBaseAdapter;
import com.telmezo.ams.upnp.av.controller.ControllerItem;
import com.telmezo.ams.util.StringUtil;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.peltadex.wasp.BitmapHelper;
import com.peltadex.wasp.BitmapMeta;
import com.peltadex.wasp.BitmapObserver;
import com.peltadex.wasp.BitmapUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The internal media selector activity.
 */
public abstract class Selector extends AmsActivity implements AdapterView.OnItemClickListener,
View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Node id of the most recently clicked item. It is set in click and cleared when the wide
     * layout returns to the root. Being static, it is shared by every Selector instance.
     */
    public static String selectedItemNodeId = null; 

    /**
     * Filter whose results are on screen. It stays null until executeDefaultFilter or a tab click
     * runs a filter. Clicks, the context menu, Back and the close button all read it.
     */
    protected Filter activeFilter = null;
    /**
     * Single list shared by the main adapter and the photo grid adapter created in init, and
     * filled by Filter.execute. Clearing it empties both views, and assigning a new list after
     * init would leave the adapters holding the old one.
     */
    protected ArrayList data;

    /**
     * Backs the left-side list. updateViewsXLarge copies data into it only while it is empty, so
     * it keeps the first root-level result.
     */
    protected ArrayList serversListData = new ArrayList();

    /**
     * Search text passed to Filter.execute. Back and the close button reset it to null before they
     * navigate.
     */
    protected String query;

    /**
     * Request code for VideoDetails, matched again in onActivityResult.
     */
    private static final int VIDEO_DETAILS_CODE = 1000;

    /**
     * Reset to -1 by executeFilter and by both view updates.
     */
    protected int prevFirst = -1;
    /**
     * Becomes true when any of the three lists starts a touch scroll or fling. Only executeFilter
     * sets it back to false, and isBusy exposes it.
     */
    private boolean busy = false;

    /**
     * Both gothic faces are loaded only on non-XLarge screens in init, so they stay null on
     * XLarge. gothicBold styles the title and the no-items text.
     */
    protected Typeface gothicBold = null;
    protected Typeface gothic = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before init, because init looks up its views by id. The ad is
        // requested last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.selector);

        //On XLarge screens change the animation
        if (AmsApplication.isXLarge()){
            // On XLarge screens the slide-in-left window animation replaces the default one.
            getWindow().getAttributes().windowAnimations = R.style.AnimationSlideInLeft;
        }

        initNowPlayingButton();
        init();

        Map<String,Object> extras = new HashMap<String,Object>();

        // A color resource read as a string has the form "#AARRGGBB". substring(3) drops the '#'
        // and the alpha byte, so "#ff102030" becomes "102030".
        String colorbg = getResources().getString(R.color.admob_adview_color_bg).substring(3);
        String colorbgtop = getResources().getString(R.color.admob_adview_color_bg_top).substring(3);

        extras.put("color_bg", colorbg);
        extras.put("color_bg_top", colorbgtop);

        // The two background colors travel to the ad request as extras.
        AdRequest adRequest = new AdRequest();
        adRequest.setExtras(extras);
        
        AdView adView = (AdView)findViewById(R.id.ad);
        adView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called to create this Activity's UI. It reads the data transferred
     * through the intent and sets up the UI to display it.
     */
    protected void init() {
        // Must run before the adapters are created below, since they keep this exact list.
        data = new ArrayList();

        // Goes through the overridden setTitle, so the intent's channel title lands in the
        // channel_title view.
        setTitle(getDisplayName());

        if (AmsApplication.isXLarge()){
            TextView channelTitle = (TextView)findViewById(R.id.channel_title);
            // XLarge uses its own condensed font for the title. gothic is loaded only in the else
            // branch and is not used by the code shown here.
            Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed.ttf");
            if (font != null) {
                channelTitle.setTypeface(font);
            }
        }else{
            TextView channelTitle = (TextView)findViewById(R.id.channel_title);
            gothicBold = Typeface.createFromAsset(getAssets(), "fonts/GOTHICB.TTF");
            if (gothicBold != null) {
                channelTitle.setTypeface(gothicBold);
            }

            gothic = Typeface.createFromAsset(getAssets(), "fonts/GOTHIC.TTF");
        }

        //Set icon
        ImageView titleImage = (ImageView)findViewById(R.id.channel_title_image);
        // The title image is optional in the layout. Channel ids -1 to -4 map to built-in
        // drawables, and any other id loads the channel's icon URL.
        if (titleImage != null) {
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            if (extras.containsKey("com.telmezo.ams.channel")) {
                Channel channel = (Channel)extras.get("com.telmezo.ams.channel");

                if (channel.getChannelId() == -1) {
                    titleImage.setImageResource(R.drawable.picker_item_image);
                } else if (channel.getChannelId() == -2) {
                    titleImage.setImageResource(R.drawable.picker_item_audio);
                } else if (channel.getChannelId() == -3) {
                    titleImage.setImageResource(R.drawable.picker_item_video);
                } else if (channel.getChannelId() == -4) {
                    titleImage.setImageResource(R.drawable.my_network);
                } else {
                    String imageUrl = channel.getIconUrl();

                    BitmapHelper bh = BitmapHelper.getInstance();
                    Bitmap bitmap = bh.getBitmap(imageUrl);

                    // A valid cached bitmap is shown at once. Otherwise an observer is registered
                    // with the view, the URL meta and a Handler made on this UI thread.
                    if (BitmapUtils.isBitmapValid(bitmap)) {
                        titleImage.setImageBitmap(bitmap);
                    } else {
                        BitmapMeta bitmapMeta = new BitmapMeta(imageUrl);
                        BitmapObserver observer = new BitmapObserver(titleImage, bitmapMeta, new Handler());
                        bh.registerBitmapObserver(this, observer);
                    }   
                }
            }
        }


        // The logo is optional; clicking it finishes the activity through onClick.
        View v = findViewById(R.id.ims_logo);
        if (v != null) {
            v.setOnClickListener(this);
        }

        // Placeholder drawables for items and folders are picked by the content type prefix. For
        // example, "audio" gives folder_albums for folders, and for items the same drawable on
        // XLarge or music elsewhere. An unmatched prefix leaves both at -1.
        int thumbId = -1;
        int folderThumbId = -1;

        if (getContentType().startsWith("image")) {
            folderThumbId = R.drawable.folder_photos;
            thumbId = R.drawable.hourglass;
        } else if (getContentType().startsWith("audio")) {
            folderThumbId = R.drawable.folder_albums;
            thumbId = (AmsApplication.isXLarge()) ? folderThumbId : R.drawable.music;
        } else if (getContentType().startsWith("video")) {
            folderThumbId = R.drawable.folder_video;
            thumbId = R.drawable.video;
        } else if (getContentType().startsWith("folder")) {
            folderThumbId = R.drawable.folder_video;
            thumbId = R.drawable.folder_video;
        }

        // Source type 3 overrides the content-type choice with the network drawables.
        if (getSourceType() == 3) {
            folderThumbId = R.drawable.folder_net;
            thumbId = R.drawable.network_default;
        }

        // selector_items may be a GridView or a ListView depending on the layout, so the concrete
        // type is cast before setAdapter is called.
        AbsListView listView = (AbsListView) findViewById(R.id.selector_items);

        SelectorBaseAdapter selectorBaseAdapter = new SelectorBaseAdapter(this, R.layout.selector_item, data, thumbId, folderThumbId);

        if (listView instanceof GridView) {
            ((GridView)listView).setAdapter(selectorBaseAdapter);
        } else {
            ((ListView)listView).setAdapter(selectorBaseAdapter);
        }

        // The photo grid always exists and uses the same data with an hourglass placeholder.
        // updateViews decides which of the two views is visible.
        GridView gridView = (GridView) findViewById(R.id.selector_photo_items);
        SelectorBaseAdapter selectorGridAdapter = new SelectorBaseAdapter(this, R.layout.selector_image_item, data, R.drawable.hourglass);
        gridView.setAdapter(selectorGridAdapter);

        // Both views report scroll state and item clicks to this activity, which tells them apart
        // by view id.
        listView.setOnScrollListener(this);
        gridView.setOnScrollListener(this);

        // The tab row must be built before executeDefaultFilter, because that method finds the
        // default filter through the tags on the row's children.
        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);
        if (row != null) {
            initFiltersUI(row);
        }        

        listView.setOnItemClickListener(this);
        gridView.setOnItemClickListener(this);

        // Only the main list gets a context menu; onCreateContextMenu checks for its id.
        registerForContextMenu(listView);

        // Runs the first default filter, which fills data and sets activeFilter.
        executeDefaultFilter();

        // The left side is built after the default filter has run.
        if (rootLevelIsOnLeft()){
            initLeftSide();
        }

        // The left list exists only once initLeftSide has added it, hence the null check.
        ListView leftSide = (ListView) findViewById(R.id.servers_list_view);
        if (leftSide != null && rootLevelIsOnLeft()) {
            leftSide.setOnScrollListener(this);
        }

        View closeButton = findViewById(R.id.close_button);
        if (closeButton != null){

            // Mirrors the Back key: clear the query, then finish at the root, or step to the
            // previous id and force a reload with goBack set.
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    query = null;
                    if (activeFilter.getRootId().equals(activeFilter.getCurrentId())) {
                        finish();
                    } else {
                        activeFilter.setCurrentId(activeFilter.getPreviousId());
                        executeFilter(activeFilter, true, null, true, 1);
                    }
                }
            });
        }

    }

    /**
     * Adds one LinearLayout per visible filter, tagged with that filter and clicked through
     * onClick. repaint relies on this child order: the icon at index 0 and the caption at index 1.
     * XLarge rows also get a check mark that repaint finds by id.
     */
    protected void initFiltersUI(View filterContainer) {

        for (Filter filter : getFilters()) {
            if (filter.isVisible()) {

                if (AmsApplication.isXLarge()) {

                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    layout.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

                    // XLarge tabs are full-width horizontal rows: icon, caption, then the check
                    // mark.
                    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    layout.setLayoutParams(tlp);

                    layout.setOnClickListener(this);
                    layout.setTag(filter);

                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(lp);

                    setIcon(imageView, filter);
                    layout.addView(imageView);

                    TextView textView = new TextView(this);
                    LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Weight 1 lets the caption take the spare width, which pushes the check mark
                    // to the right end.
                    lp1.weight = 1;
                    textView.setLayoutParams(lp1);

                    Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed.ttf");
                    if (font != null) {
                        textView.setTypeface(font);
                    }

                    textView.setGravity(Gravity.BOTTOM);
                    textView.setText(filter.getTitle());
                    textView.setTextSize(16);
                    textView.setTextColor(0xFFFFFFFF);

                    layout.addView(textView);


                    //Final chavka
                    ImageView chavkaImage = new ImageView(this);
                    // The id lets repaint find this mark with findViewById inside the row.
                    chavkaImage.setId(R.id.selector_filters_chavka_image);
                    LinearLayout.LayoutParams chavkaLP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Fixed 30 by 30 pixel size.
                    chavkaLP.width = 30;
                    chavkaLP.height = 30;
                    chavkaImage.setLayoutParams(chavkaLP);

                    chavkaImage.setImageResource(R.drawable.mark_blue);
                    // Hidden until repaint marks this filter active.
                    chavkaImage.setVisibility(View.INVISIBLE);
                    layout.addView(chavkaImage);


                    ((LinearLayout)filterContainer).addView(layout);

                } else {

                    // On smaller screens each tab stacks its icon above a 10sp caption, with 10
                    // pixel side margins.
                    LinearLayout layout = new LinearLayout(this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER);

                    LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    tlp.setMargins(10, 0, 10, 0);
                    layout.setLayoutParams(tlp);

                    layout.setOnClickListener(this);
                    layout.setTag(filter);

                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    imageView.setLayoutParams(lp);

                    setIcon(imageView, filter);
                    layout.addView(imageView);

                    TextView textView = new TextView(this);
                    // The caption reuses the icon's layout params.
                    textView.setLayoutParams(lp);
                    textView.setGravity(Gravity.CENTER);
                    textView.setText(filter.getTitle());
                    textView.setTextSize(10);
                    textView.setTextColor(0xFFFFFFFF);
                    layout.addView(textView);

                    ((LinearLayout)filterContainer).addView(layout);
                }
            }
        }
    }

    /**
     * Builds a menu only for the main list, and only for a leaf item of remote video content. Menu
     * item ids equal their index: 0 is play and 1 is view details, as read by
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == R.id.selector_items) {

            AbsListView list = (AbsListView) v;

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

            ControllerItem item = (ControllerItem)list.getAdapter().getItem(info.position);

            //Only non-container items of remote video content get a menu
            if (!item.isContainer() && activeFilter.getType().equals(FilterType.REMOTE_CONTENT) && getContentType().startsWith("video")) {

                menu.setHeaderTitle(getString(R.string.lstr_action_choose_title));

                String[] menuItems = { getString(R.string.lstr_action_play_title), getString(R.string.lstr_action_view_details_title) };

                for (int i = 0; i < menuItems.length; i++) {
                    menu.add(Menu.NONE, i, i, menuItems[i]);
                }   
            }
        }
    }

    /**
     * Id 0 plays the item the same way a tap does, and id 1 opens its details. Any other id
     * returns false so other handlers can act on it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        if (item.getItemId() == 0) {

            AbsListView list = (AbsListView) findViewById(R.id.selector_items);
            click(list, info.position);

        } else if (item.getItemId() == 1) {
            AbsListView list = (AbsListView) findViewById(R.id.selector_items);
            showVideoDetails(list, info.position);

        } else {
            handled = false;
        }
        return handled;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Writes to the layout's channel_title view instead of calling super, so the window title is
     * not changed.
     */
    @Override
    public void setTitle(CharSequence str) {
        TextView title = (TextView)findViewById(R.id.channel_title);
        title.setText(str);
    }

    /**
     * Reads back the text that setTitle put into channel_title.
     */
    public CharSequence getIMSTitle() {
        TextView title = (TextView)findViewById(R.id.channel_title);
        return title.getText();
    }

    /**
     * A tab click resets that filter to its root and forces a reload even if it is already active,
     * so tapping the current tab returns to its top level.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ims_logo) {
            finish();
        } else if (v instanceof LinearLayout && v.getTag() != null && v.getTag() instanceof Filter) {
            Filter f = (Filter)v.getTag();
            f.setCurrentId(f.getRootId());
            executeFilter(f, true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> list, View v, int position, long arg3) {

        // The main list, photo grid and left-side server list all share one click path.
        switch (list.getId()) {
        case R.id.servers_list_view:
        case R.id.selector_items:
        case R.id.selector_photo_items:
            click(list, position);
            break;

        default:
            break;
        }
    }

    /**
     * A container is entered by making its node id current and forcing a reload. A leaf is handed
     * to updateNowPlaying with its position and the current container id. Either way its node id
     * is recorded and the adapter is invalidated so its rows are bound again.
     */
    private void click(AdapterView<?> list, int position) {

        ControllerItem item = (ControllerItem)list.getAdapter().getItem(position);
        if (item.isContainer()) {
            activeFilter.setCurrentId(item.getNodeId());
            executeFilter(activeFilter, true, item, false, 1);
        } else {
            updateNowPlaying(item, position, activeFilter.getCurrentId(), true);
        }

        selectedItemNodeId = item.getNodeId();

        ((BaseAdapter) list.getAdapter()).notifyDataSetInvalidated();
    }

    /**
     * Repeats the context-menu condition, so other items open nothing. VideoDetails gets the item
     * id, its position, the content type and the current container id.
     */
    public void showVideoDetails(AdapterView<?> list, int position) {
        ControllerItem item = (ControllerItem)list.getAdapter().getItem(position);

        if (!item.isContainer() && activeFilter.getType().equals(FilterType.REMOTE_CONTENT) && getContentType().startsWith("video")) {
            Intent i = new Intent(this, VideoDetails.class); 
            i.putExtra("com.telmezo.ams.itemId", item.getNodeId());
            i.putExtra("com.telmezo.ams.itemPosition", position);
            i.putExtra("com.telmezo.ams.contentType", getContentType());
            i.putExtra("com.telmezo.ams.containerId", activeFilter.getCurrentId());

            startActivityForResult(i, VIDEO_DETAILS_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // When the details screen reports RESULT_OK, this selector closes as well.
        if (requestCode == VIDEO_DETAILS_CODE && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * Scroll positions are ignored here; only scroll state changes set busy.
     */
    @Override
    public void onScroll(AbsListView view, int first, int visible, int total) {
    }

    /**
     * Delegates to the active filter, which decides from the loaded total whether more items
     * exist.
     */
    protected boolean hasMore(int total) {
        return activeFilter.hasMore(total);
    }

    /**
     * Subclasses supply the filters, the content type prefix read by startsWith checks, the source
     * type (3 selects network icons) and whether the root level is shown on the left.
     */
    protected abstract List<Filter> getFilters();
    protected abstract String getContentType();
    protected abstract int getSourceType();

    protected abstract boolean rootLevelIsOnLeft();

    /**
     * Called when a user scrolls the left side list
     */
    protected void onLeftSideScroll(AbsListView view, int first, int visible, int total) {

    }

    /**
     * Only touch scroll and fling on the three known lists set busy. The idle state leaves it
     * unchanged.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

        switch (view.getId()) {
        case R.id.servers_list_view:
        case R.id.selector_items:
        case R.id.selector_photo_items:
            switch (scrollState) {
            case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
            case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                busy = true;
                break;
            }

            break;

        default:
            break;
        }
    }

    /**
     * Back climbs one level through getPreviousId, or finishes at the root. Other keys go to the
     * superclass, and its result is returned.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:

            query = null;

            if (activeFilter.getRootId().equals(activeFilter.getCurrentId())) {
                finish();
            } else {
                activeFilter.setCurrentId(activeFilter.getPreviousId());
                executeFilter(activeFilter, true, null, true, 1);
            }

            break;

        default:
            handled = super.onKeyDown(keyCode, event);
            break;
        }

        return handled;
    }

    /**
     * Asks the sharing service for the items under the active filter's root and enters the first
     * one marked as a search results container. If none is found nothing happens, and a
     * RemoteException is only logged.
     */
    protected void openSearchResults() {

        try {
            ControllerItem[] list = AmsApplication.getApplication().getSharingService().getItemsById(activeFilter.getRootId(), false);

            ControllerItem item = null;
            for (int i = 0; i < list.length; i++) {
                ControllerItem tmp = list[i];
                if (tmp.isSearchResultsContainer()) {
                    item = tmp;
                    break;
                }
            }

            if (item != null) {
                activeFilter.setCurrentId(item.getNodeId());
                executeFilter(activeFilter, true, item, false, 1);
            }
        } catch (RemoteException ex){
            Log.w("IMS:Selector", "Could not find search results node.", ex);
        }
    }

    /**
     * Does nothing when this filter is already active.
     */
    protected void executeFilter(Filter filter) {
        executeFilter(filter, false);
    }

    /**
     * With force set, the filter runs again even if it is already active. The load starts at index
     * 1 with no item.
     */
    protected void executeFilter(Filter filter, boolean force) {
        executeFilter(filter, force, null, false, 1);
    }

    /**
     * Execute the given filter
     */
    private void executeFilter(Filter filter, boolean force, ControllerItem item, boolean goBack, int startIndex) {

        //Skip an already active filter unless forced
        if (!force && filter.equals(activeFilter)) {
            return;
        }

        // Tab states and icons are updated before loading starts.
        setActiveFilter(filter);

        // Shows or hides the slider for the new active filter.
        toggleSlider();

        // A start index of 1 is a fresh load that replaces the list; any other index appends to
        // what is already in data.
        if (startIndex == 1) {

            data.clear();

        }

        // The filter is flagged as loading and scroll tracking is reset before it fills data with
        // the query from startIndex on.
        filter.setLoading(true);
        busy = false;
        prevFirst = -1;
        filter.execute(data, query, startIndex);

        //Reset scroll
        if (startIndex == 1) {
            // Fresh loads scroll the main list back to the top.
            AbsListView listView = (AbsListView) findViewById(R.id.selector_items);
            listView.scrollTo(0, 0);
            listView.setSelection(0);
        }
    }

    /**
     * Hides selector_scroller for a search filter, or when fewer than two visible non-search
     * filters exist. For example, a visible local filter, a visible remote filter and a search
     * filter count as 2, so the slider shows; with only one visible the count is 1 and it hides.
     */
    private void toggleSlider() {

        if (activeFilter.isSearchHandler()) { //We won't display the slider on search view
            findViewById(R.id.selector_scroller).setVisibility(View.GONE);
        } else {

            int count = 0;
            List<Filter> list = getFilters();

            for (Filter f: list) {
                if (!f.isSearchHandler() && f.isVisible()){
                    count++;
                }
            }

            if (count < 2) { //If there are fewer than two filters then don't display the slider
                findViewById(R.id.selector_scroller).setVisibility(View.GONE);
            } else { //Display the slider
                findViewById(R.id.selector_scroller).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the view from the first item's media type. Because && binds tighter than ||, image
     * types always use the grid, while video and audio use it only on XLarge. For example,
     * "audio/mpeg" on a phone shows the list. Empty data hides both views and shows the no-items
     * text.
     */
    public void updateViews(boolean invalidate) {

        if (rootLevelIsOnLeft()) {
            updateViewsXLarge(invalidate);

        } else{
            AbsListView listView = (AbsListView) findViewById(R.id.selector_items);
            GridView gridView = (GridView) findViewById(R.id.selector_photo_items);
            TextView textView = (TextView)findViewById(R.id.selector_no_items);

            // gothicBold is null on XLarge, so the text keeps its default typeface there.
            if (textView != null && gothicBold != null) {
                textView.setTypeface(gothicBold);
            }

            textView.setText(getNoItemsText());

            // Stays empty when there is no first item or its media type is null, which leads to
            // the list.
            String mediaType = "";
            if (!data.isEmpty()) {
                textView.setVisibility(View.GONE);

                ControllerItem firstItem = (ControllerItem)data.get(0);
                if (firstItem.getMediaType() != null) {
                    mediaType = firstItem.getMediaType();
                }
            }

            if (mediaType.startsWith("image") || (mediaType.startsWith("video") || mediaType.startsWith("audio")) && AmsApplication.isXLarge()) {

                gridView.setVisibility(View.VISIBLE);
                listView.setVisibility(View.GONE);

                ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();

                if (invalidate) {
                    ((BaseAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
                }

            } else {

                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);

                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                if (invalidate) {
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetInvalidated();
                }

            }

            // Applied last so an empty result overrides whichever view was chosen above.
            if (data.isEmpty()) {

                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }

            prevFirst = -1;
        }
    }

    /**
     * Subclasses may override the message shown when there are no items.
     */
    protected String getNoItemsText() {
        return StringUtil.getString(R.string.lstr_no_media_items_message);
    }

    /**
     * Text shown in the no-items view at the root when the root level is on the left.
     */
    protected abstract String getRootLevelInfo();

    /**
     * Execute the default filter, e.g. prepare content for the user
     */
    protected void executeDefaultFilter() {

        // Only visible filters have tabs in the row, so a hidden default filter is never run. The
        // first default found wins, and with none, activeFilter stays null.
        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);

        for (int i = 0; i < row.getChildCount(); i++) {
            LinearLayout view = (LinearLayout)row.getChildAt(i);
            Filter filter = (Filter)view.getTag();
            if (filter.isDefault()) {
                executeFilter(filter, true);
                break;
            }
        }
    }

    /**
     * Filters without a tab keep their active flag unchanged. repaint then restyles every tab.
     */
    private void setActiveFilter(Filter f) {

        activeFilter = f;

        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);

        for (int i = 0; i < row.getChildCount(); i++) {
            LinearLayout view = (LinearLayout)row.getChildAt(i);
            Filter filter = (Filter)view.getTag();

            if (filter.equals(activeFilter)) {
                filter.setActive(true);
            } else {
                filter.setActive(false);
            }
        }

        repaint();
    }

    private void repaint() {
        LinearLayout row = (LinearLayout)findViewById(R.id.TableRow01);
        for (int i = 0; i < row.getChildCount(); i++) {

            LinearLayout view = (LinearLayout)row.getChildAt(i);
            // Index 0 is the icon and index 1 the caption, in the order initFiltersUI added them.
            ImageView imageView = (ImageView)((LinearLayout)row.getChildAt(i)).getChildAt(0);
            Filter filter = (Filter)view.getTag();

            setIcon(imageView, filter);

            TextView textView = (TextView)((LinearLayout)row.getChildAt(i)).getChildAt(1);

            if (filter.isActive()) {

                // On small screens the active caption gets the appendix background, blue text and
                // 10 pixels of bottom padding. The inactive branch below undoes all three.
                if (!AmsApplication.isXLarge()) {
                    textView.setBackgroundResource(R.drawable.appendix);
                    textView.setGravity(Gravity.CENTER);
                    textView.setPadding(0, 0, 0, 10);
                    textView.setTextColor(0xFF15A6F9);

                } else {
                    // On XLarge the active tab is marked only by showing its check mark.
                    View chavka = view.findViewById(R.id.selector_filters_chavka_image);
                    if (chavka != null) {
                        chavka.setVisibility(View.VISIBLE);
                    }
                }

            } else {

                if (!AmsApplication.isXLarge()) {

                    textView.setBackgroundDrawable(null);
                    textView.setPadding(0, 0, 0, 0);
                    textView.setTextColor(0xFFFFFFFF);

                } else {
                    View chavka = view.findViewById(R.id.selector_filters_chavka_image);
                    if (chavka != null) {
                        chavka.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    /**
     * Shows the filter's own image resource.
     */
    private void setIcon(ImageView imageView, Filter filter) {

        if (filter.getType().equals(FilterType.LOCAL_CONTENT)) {

            imageView.setImageResource(filter.getImageResource());

        } else {

            imageView.setImageResource(filter.getImageResource());
        }
    }

    /**
     * Reads the channelTitle extra from the launching intent.
     */
    protected String getDisplayName() {
        return getIntent().getExtras().getString("com.telmezo.ams.channelTitle");
    }

    /**
     * Only on XLarge: a size above 2 hides the ad and anything else shows it. For example, 3 hides
     * it and 2 shows it.
     */
    public void toggleAds(int size) {
        if (AmsApplication.isXLarge()){
            if (size > 2){
                findViewById(R.id.ad).setVisibility(View.GONE);
            }else{
                findViewById(R.id.ad).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Adds a label and a single-choice list to the left sidebar. The list gets the
     * servers_list_view id so onItemClick and onScrollStateChanged recognise it, and its adapter
     * shows serversListData.
     */
    private void initLeftSide() {
        LinearLayout view = (LinearLayout) findViewById(R.id.selector_left_sidebar);

        //Add label
        TextView serversLabel = new TextView(this);
        serversLabel.setText(getLabel());
        serversLabel.setTextColor(getResources().getColor(R.color.white));
        serversLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        serversLabel.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD), Typeface.BOLD);
        serversLabel.setPadding(5, 10, 5, 10);
        serversLabel.setGravity(Gravity.CENTER);
        view.addView(serversLabel);

        //Add list
        ListView serversListView = new ListView(this);

        serversListView.setHorizontalScrollBarEnabled(false);
        serversListView.setVerticalScrollBarEnabled(false);
        serversListView.setId(R.id.servers_list_view);
        serversListView.setItemsCanFocus(false);
        serversListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.FILL_PARENT);
        serversListView.setLayoutParams(lp);


        SelectorBaseAdapter serversAdapter = new SelectorBaseAdapter(this, R.layout.selector_listview_item, serversListData, R.drawable.network_default, R.drawable.folder_net);
        serversListView.setAdapter(serversAdapter);

        view.addView(serversListView);

        //Add listener
        serversListView.setOnItemClickListener(this);
    }

    /**
     * The first call copies the current data into serversListData; later loads leave it as it is.
     * The grid-or-list choice matches updateViews, except that at the root the left list and
     * getRootLevelInfo text replace the main list.
     */
    private void updateViewsXLarge(boolean invalidate) {

        if (serversListData.size() == 0) {
            serversListData.addAll(data);
        }

        AbsListView listView = (AbsListView) findViewById(R.id.selector_items);
        GridView gridView = (GridView) findViewById(R.id.selector_photo_items);
        ListView serversListView = (ListView) findViewById(R.id.servers_list_view);

        TextView textView = (TextView) findViewById(R.id.selector_no_items);

        textView.setText(getNoItemsText());

        String mediaType = "";
        if (!data.isEmpty()) {
            textView.setVisibility(View.GONE);

            ControllerItem firstItem = (ControllerItem)data.get(0);
            if (firstItem.getMediaType() != null) {
                mediaType = firstItem.getMediaType();
            }
        }

        if (mediaType.startsWith("image") || (mediaType.startsWith("video") || mediaType.startsWith("audio")) && AmsApplication.isXLarge()) {

            gridView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);

            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();

            if (invalidate) {
                ((BaseAdapter) gridView.getAdapter()).notifyDataSetInvalidated();
            }

        } else {

            // At the root, the node selection is cleared and the side list is refreshed, while the
            // main list and grid are hidden.
            if (activeFilter != null && rootLevelIsOnLeft() && (activeFilter.getCurrentId()).equals(activeFilter.getRootId())) {
                //Show the left side list when at root
                selectedItemNodeId = null;

                textView.setText(getRootLevelInfo());
                textView.setVisibility(View.VISIBLE);

                serversListView.setVisibility(View.VISIBLE);
                ((BaseAdapter) serversListView.getAdapter()).notifyDataSetChanged();

                gridView.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);

            } else {

                listView.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.GONE);

                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                if (invalidate) {
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetInvalidated();
                }
            }
        }

        // Empty data hides both views and swaps in the no-items text, even at the root where the
        // root-level text had been set.
        if (data.isEmpty()) {
            gridView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);

            textView.setText(getNoItemsText());
            textView.setVisibility(View.VISIBLE);
        }

        prevFirst = -1;
    }

    /**
     * Text for the label placed above the left-side list.
     */
    protected abstract String getLabel();
}
