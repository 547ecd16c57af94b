package com.telmezo.ams;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.ams.stubs.RendererStandIn;
import com.telmezo.ams.ui.UserGuideActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): the host's part only. It starts the stand-ins, launches
 * MainActivity as a launcher intent would, follows each screen that opens and prints each
 * screen's class and visible texts. It asserts nothing and is left out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        AppHost.configure();
        new RendererStandIn("Living Room TV", "127.0.0.2").start();
        new RendererStandIn("Bedroom TV", "127.0.0.3").start();
        System.out.println("== first run");
        launch();
        System.out.println("== second run");
        launch();
    }

    static void launch() throws Exception {
        Activity screen = AppHost.launch();
        for (int step = 0; step < 10 && screen != null; step++) {
            print(screen);
            if (screen instanceof UserGuideActivity && !screen.isFinishing()) {
                // the user leaves the guide
                screen.findViewById(R.id.skip_login_btn).performClick();
            }
            screen = AppHost.next(screen);
        }
    }

    static void print(Activity screen) {
        System.out.println("screen " + screen.getClass().getName());
        List<String> texts = new ArrayList<>();
        texts(screen.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == screen) {
            texts(dialog.getWindow().getDecorView(), texts);
        }
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }

    static void texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
