package com.telmezo.ams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.ExpandableListView;

import com.telmezo.ams.ui.HomeActivity;
import com.telmezo.ams.ui.UserGuideActivity;
import com.telmezo.ams.ui.expandlist.CustomExpandableListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.configure();
    }

    @Test
    public void firstRunShowsTheGuideThenTheChannelGroupsOfTheGateway() throws Exception {
        // Launching brings up MainActivity only; next follows the one screen it starts, which on a
        // first run must be the guide.
        Activity guide = AppHost.next(AppHost.launch());
        assertTrue(guide instanceof UserGuideActivity);
        // Skipping sign-in is the step that makes the guide start home, which the next call then
        // waits for.
        guide.findViewById(R.id.skip_login_btn).performClick();
        Activity home = AppHost.next(guide);
        assertTrue(home instanceof HomeActivity);

        // The channel groups are read from the adapter behind the expandable list, not from the
        // drawn rows.
        CustomExpandableListAdapter groups = (CustomExpandableListAdapter) ((ExpandableListView) home.findViewById(R.id.gridview)).getExpandableListAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < groups.getGroupCount(); i++) {
            names.add(groups.getGroupName(i));
        }
        assertTrue(names.toString(), names.contains("Video") && names.contains("Photos and Friends"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getBoolean("isUserGuideUsed", false));
    }

    @Test
    public void laterRunGoesStraightHome() throws Exception {
        // commit writes the flag synchronously, so it is already stored when launch reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("isUserGuideUsed", true).commit();
        Activity guide = AppHost.next(AppHost.launch());
        // In a later run, the first screen that MainActivity starts finishes in onCreate, so next
        // left it created only; the following next still collects the home screen it started.
        assertTrue(guide.isFinishing());
        assertTrue(AppHost.next(guide) instanceof HomeActivity);
    }

    @Test
    public void withoutNetworkTheWarningShows() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clears the Wi-Fi network that configure made active, leaving the app with no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppHost.launch();
        // No next call here: the test expects the warning dialog to be shown by the time launch
        // returns.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.lstr_noconnection_warning_text),
                shadowOf(dialog).getMessage().toString());
    }
}
