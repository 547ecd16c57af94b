/*
 * Drives the settings menu on extra-large layouts, where detail screens open beside the menu as
 * fragments managed by the hosting activity, which must implement FragmentMediator. Menu actions
 * either add the matching xlarge detail fragment or clear all fragments and then fall back to the
 * parent's behaviour. When a detail fragment is shown or hidden, toggleSelectedFragment maps its
 * class to one menu row, and toggleSelection restyles that row as selected or not.
 */
package com.telmezo.ams.ui.fragment.xlarge;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.Channel;
import com.telmezo.ams.ui.fragment.FragmentMediator;
import com.telmezo.ams.ui.fragment.SettingsFragment;

public class SettingsFragmentXLarge extends SettingsFragment {

	/**
	 * Matches only the exact xlarge subclasses, so a fragment of any other class, including the
	 * base classes, leaves every row unchanged; getView() is used directly, so the menu view must
	 * exist.
	 */
	@Override
	public void toggleSelectedFragment(boolean on, Fragment fragment) {
		if(fragment instanceof FacebookSettingsFragmentXLarge) {
			toggleSelection(on, getView().findViewById(R.id.facebook_settings));
		}
		else if(fragment instanceof ChannelLoginFragmentXLarge) {
			// Channel fragments must carry the channel id under this argument key; only channel
			// 247 maps to a row, so any other channel or an unknown id changes nothing.
			String channelId = fragment.getArguments().getString("com.telmezo.ams.channel");
			Channel channel = AmsApplication.getApplication().getSharingService().getChannelById(channelId);
			// 247 is the FilmOn channel
			if(channel != null && channel.getChannelId() == 247) {
				toggleSelection(on, getView().findViewById(R.id.filmon_settings));
			}
		}
		else if(fragment instanceof WhatsNewFragmentXLarge) {
			toggleSelection(on, getView().findViewById(R.id.whats_new));
		}
		else if(fragment instanceof AboutFragmentXLarge) {
			toggleSelection(on, getView().findViewById(R.id.about_imediashare));
		}
	}
	
	/**
	 * The row is chosen by its view id; any id without a case falls to the default and is left
	 * unchanged.
	 */
	@Override
	protected void toggleSelection(boolean on, View v) {
		switch (v.getId()) {
		
		case R.id.facebook_settings:
			// Selected rows get the block background, blue label, blue username and the active
			// arrow; deselected rows turn transparent with a body-coloured label and a light-grey
			// username.
			v.setBackgroundColor(getResources().getColor(on ? R.color.block_background : R.color.full_transparent));
			((TextView)v.findViewById(R.id.facebook_label)).setTextColor(getResources().getColor(on ? R.color.text_blue : R.color.body_text));
			((TextView)v.findViewById(R.id.facebook_username)).setTextColor(getResources().getColor(!on ? R.color.light_grey : R.color.text_blue));
			((ImageView)v.findViewById(R.id.facebook_arrow)).setImageResource(on ? R.drawable.chavki_active : R.drawable.chavki);
			break;	
			
		case R.id.wibi_settings:
			v.setBackgroundColor(getResources().getColor(on ? R.color.block_background : R.color.full_transparent));
			((TextView)v.findViewById(R.id.wibi_label)).setTextColor(getResources().getColor(on ? R.color.text_blue : R.color.body_text));
			((TextView)v.findViewById(R.id.wibi_username)).setTextColor(getResources().getColor(!on ? R.color.light_grey : R.color.text_blue));
			((ImageView)v.findViewById(R.id.wibi_arrow)).setImageResource(on ? R.drawable.chavki_active : R.drawable.chavki);
			break;
			
		case R.id.filmon_settings:
			v.setBackgroundColor(getResources().getColor(on ? R.color.block_background : R.color.full_transparent));
			((TextView)v.findViewById(R.id.filmon_label)).setTextColor(getResources().getColor(on ? R.color.text_blue : R.color.body_text));
			((TextView)v.findViewById(R.id.filmon_username)).setTextColor(getResources().getColor(!on ? R.color.light_grey : R.color.text_blue));
			((ImageView)v.findViewById(R.id.filmon_arrow)).setImageResource(on ? R.drawable.chavki_active : R.drawable.chavki);
			break;
			
		// Rows without a username only recolour the label and swap the arrow.
		case R.id.whats_new:
			v.setBackgroundColor(getResources().getColor(on ? R.color.block_background : R.color.full_transparent));
			((TextView)v.findViewById(R.id.whats_new_label)).setTextColor(getResources().getColor(!on ? R.color.body_text : R.color.text_blue));
			((ImageView)v.findViewById(R.id.whats_new_arrow)).setImageResource(on ? R.drawable.chavki_active : R.drawable.chavki);
			break;
			
		case R.id.about_imediashare:
			v.setBackgroundColor(getResources().getColor(on ? R.color.block_background : R.color.full_transparent));
			((TextView)v.findViewById(R.id.about_ims_label)).setTextColor(getResources().getColor(!on ? R.color.body_text : R.color.text_blue));
			((ImageView)v.findViewById(R.id.about_ims_arrow)).setImageResource(on ? R.drawable.chavki_active : R.drawable.chavki);
			break;

		default:
			break;
		}
	}
	
	/**
	 * Closing the menu clears every fragment the activity holds, not just this one.
	 */
	@Override
	protected void close() {
		((FragmentMediator)getActivity()).removeAllFragments();
	}
	
	/**
	 * Clears all detail fragments before handing over to the parent's intro flow; reportProblem
	 * below uses the same order.
	 */
	@Override
	protected void showAppIntro() {
		((FragmentMediator)getActivity()).removeAllFragments();
		super.showAppIntro();
	}
	
	/**
	 * Each call adds a new fragment instance, and nothing here checks whether one is already
	 * shown.
	 */
	@Override
	protected void openFBProfile() {
		((FragmentMediator)getActivity()).addFragment(new FacebookSettingsFragmentXLarge());
	}
	
	@Override
	protected void showWhatsNew() {
		((FragmentMediator)getActivity()).addFragment(new WhatsNewFragmentXLarge());
	}
	
	@Override
	protected void showAbout() {
		((FragmentMediator)getActivity()).addFragment(new AboutFragmentXLarge());
	}
	
	@Override
	protected void reportProblem() {
		((FragmentMediator)getActivity()).removeAllFragments();
		super.reportProblem();
	}
}
