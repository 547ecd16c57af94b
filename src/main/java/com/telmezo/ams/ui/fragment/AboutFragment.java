package com.telmezo.ams.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;

import java.util.Calendar;

/**
 * The About page: the text of the app variant (premium or lite), the links and the copyright line.
 */
public class AboutFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.about_fragment, container, false);
		initUI(view);
		return view;
	}

	private void initUI(View view) {
		view.findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		TextView aboutText = (TextView) view.findViewById(R.id.about_text);
		// The string resource is parsed as HTML, so its tags become styled text and links.
		aboutText.setText(Html.fromHtml(getString(AmsApplication.isPremium()
				? R.string.lstr_settings_about_premium_text : R.string.lstr_settings_about_lite_text)));
		// Links in HTML text only react to taps once a movement method is set.
		aboutText.setMovementMethod(LinkMovementMethod.getInstance());

		TextView links = (TextView) view.findViewById(R.id.about_links);
		links.setText(Html.fromHtml(getString(R.string.lstr_about_links)));
		links.setMovementMethod(LinkMovementMethod.getInstance());

		int year = Calendar.getInstance().get(Calendar.YEAR);
		TextView copyright = (TextView) view.findViewById(R.id.about_copyright);
		copyright.setText(Html.fromHtml("Copyright &copy; 2012-" + year + ", Northwind Apps"));
	}

	protected void close() {
		// Leaves the same way as the back key. Since close is protected, a subclass can change how
		// the page closes.
		getActivity().onBackPressed();
	}
}
