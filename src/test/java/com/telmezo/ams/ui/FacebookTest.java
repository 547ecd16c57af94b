package com.telmezo.ams.ui;

import static com.telmezo.ams.UiSteps.latestAlert;
import static com.telmezo.ams.UiSteps.returnResult;
import static com.telmezo.ams.UiSteps.tap;
import static com.telmezo.ams.UiSteps.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.Session;
import com.facebook.internal.LocalGraph;
import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.AppHost;
import com.telmezo.ams.R;
import com.telmezo.ams.data.Channel;
import com.telmezo.ams.service.SharingService;
import com.telmezo.ams.upnp.av.controller.ControllerItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private SharingService service;

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
        AppHost.next(AppHost.launch()); // the launcher opens its first screen
        service = AmsApplication.getApplication().getSharingService();
        until(() -> facebookChannel() != null);
    }

    private Channel facebookChannel() {
        try {
            for (Channel c : service.getChannels()) {
                if ("fb".equals(c.getCode())) {
                    return c;
                }
            }
        } catch (Exception e) {
            // not loaded yet
        }
        return null;
    }

    /** The Facebook selector as the home screen's channel list opens it. */
    private FacebookSelector openSelector() {
        Channel channel = facebookChannel();
        Intent intent = new Intent(app, FacebookSelector.class)
                .putExtra("com.telmezo.ams.channel", channel)
                .putExtra("com.telmezo.ams.rootId", channel.getRootId())
                .putExtra("com.telmezo.ams.channelTitle", channel.getTitle())
                .putExtra("com.telmezo.ams.supportsSearch", channel.isSupportsSearch());
        return Robolectric.buildActivity(FacebookSelector.class, intent).setup().get();
    }

    /** Opens the selector and signs in on the sign-in screen it starts; answers when the friends show. */
    private FacebookSelector signIn() throws Exception {
        FacebookSelector selector = openSelector();
        Activity signIn = AppHost.next(selector);
        assertTrue(String.valueOf(signIn) + " " + selector.isFinishing() + " " + Session.getActiveSession().getState(), signIn instanceof FacebookActivity);
        returnResult(selector, signIn);
        until(() -> titles(selector).size() == 2 && latestAlert() != null);
        return selector;
    }

    /** The titles the selector lists (list or photo grid, whichever shows). */
    private static List<String> titles(Activity selector) {
        List<String> titles = new ArrayList<>();
        AbsListView shown = shownList(selector);
        for (int i = 0; shown != null && i < shown.getAdapter().getCount(); i++) {
            titles.add(((ControllerItem) shown.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    private static AbsListView shownList(Activity selector) {
        for (int id : new int[] {R.id.selector_items, R.id.selector_photo_items}) {
            AbsListView list = (AbsListView) selector.findViewById(id);
            if (list.getVisibility() == View.VISIBLE) {
                return list;
            }
        }
        return null;
    }

    private static void open(Activity selector, String title) {
        AbsListView list = shownList(selector);
        int position = titles(selector).indexOf(title);
        list.performItemClick(null, position, position);
    }

    @Test
    public void signsInAndListsTheFriendsAlbumsAndPhotos() throws Exception {
        FacebookSelector selector = signIn();
        assertEquals(List.of("Ann Example", "Ben Example"), titles(selector));
        assertEquals(View.VISIBLE, selector.findViewById(R.id.button_fb_logout).getVisibility());

        open(selector, "Ann Example");
        until(() -> titles(selector).contains("Birthday"));
        assertEquals(List.of("Summer at the Beach", "Birthday"), titles(selector));
        open(selector, "Summer at the Beach");
        until(() -> titles(selector).contains("Morning swim"));
        assertEquals(List.of("Morning swim", "Boats in the harbour"), titles(selector));
        assertEquals(R.id.selector_photo_items, shownList(selector).getId());
    }
}
