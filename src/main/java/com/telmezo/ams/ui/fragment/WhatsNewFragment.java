package com.telmezo.ams.ui.fragment;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.telmezo.ams.R;
import com.telmezo.ams.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class WhatsNewFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.whats_new_fragment, container, false);
        initUI(view);
        return view;
    }
    
    private void initUI(View view) {
        View closeButton = view.findViewById(R.id.close_button);
        if(closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    close();
                }
            });
        }
        
        // Falls back to "1.0" when the package lookup fails, so the title always has a version.
        String currentVersion = "1.0";
        try {
            currentVersion = getActivity().getPackageManager().getPackageInfo("com.telmezo.ams", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do Nothing
        }
        
        int year = Calendar.getInstance().get(Calendar.YEAR);
        StringBuilder copyright = new StringBuilder();
        copyright.append("Copyright &copy; 2012-").append(year).append(", Northwind Apps");
        
        InputStream stream = getActivity().getResources().openRawResource(R.raw.whats_new_bullet_list);
        String template;
        // If the template can't be read, the method returns and the WebView stays empty.
        try {
            template = IOUtils.readStream(stream);
        } catch (IOException e) {
            return;
        }
        
        // Each placeholder is replaced everywhere it appears, in this order, so later replacements
        // also act on text inserted by earlier ones.
        String html = template
                .replace("regular_font_path", "fonts/RobotoCondensed-Light.ttf")
                .replace("bold_font_path", "fonts/RobotoCondensed-Regular.ttf")
                .replace("regular_font_size", "16")
                .replace("bold_font_size", "18")
                .replace("title_text", String.format(getString(R.string.lstr_whats_new_title), currentVersion))
                .replace("bullet_list", getString(R.string.lstr_whats_new_text))
                .replace("copyright_text", copyright);
        
        WebView wv = (WebView) view.findViewById(R.id.web_view);
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // The asset base URL lets the relative font paths in the template resolve to files in the
        // app's assets.
        wv.loadDataWithBaseURL("file:///android_asset/", html, "text/html", null, null);
    }
    
    protected void close() {
        getActivity().onBackPressed();
    }
}
