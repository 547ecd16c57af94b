/*
 * Builds one row view per Category for a list widget, showing the category title and a check
 * image. The row whose title matches the selection stored for its channel is highlighted; when
 * nothing is stored, the first row is highlighted instead.
 */
package com.telmezo.ams.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.service.data.Category;

import java.util.List;

public class CategoriesAdapter extends BaseAdapter {
	private List<Category> categories;
	private VideoListActivity context;

	public CategoriesAdapter(List<Category> programs, VideoListActivity context) {
		this.categories = programs;
		this.context = context;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are just positions, so an id does not follow its category if the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is never reused and a fresh row is inflated on each call. Because the
		// branches below change the highlight and check only in some cases, a new view starts
		// every row from the layout defaults.
		View v = context.getLayoutInflater().inflate(R.layout.program_item, null);

		if (position < categories.size()) {
			Category c = categories.get(position);

			TextView text = (TextView) v.findViewById(R.id.grid_text);
			if (text != null) {
				text.setText(c.getTitle());
				text.setTypeface(AmsApplication.fontRegular);
				text.getPaint().setSubpixelText(true);
			}

			// The stored value is compared with the title, not an id, so two categories with the
			// same title on one channel would both be marked.
			String selectedProgramId =
					VideoListActivity.restoreUserSelection(c.getChannel().getChannelId(), context);
			ImageView checkBox = (ImageView) v.findViewById(R.id.program_checkbox);

			if (selectedProgramId != null) {
				if (selectedProgramId.equals(c.getTitle())) {
					if (text != null) {
						// Extra-large screens mark the selection with blue text, and other screens
						// use the bold font.
						if (AmsApplication.isXLarge()) {
							text.setTextColor(context.getResources()
									.getColor(R.color.text_blue));
						} else {
							text.setTypeface(AmsApplication.fontBold);
						}
					}
					checkBox.setVisibility(View.VISIBLE);
				} else {
					checkBox.setVisibility(View.INVISIBLE);
				}
			} else if (position == 0) {
				if (text != null) {
					if (AmsApplication.isXLarge()) {
						text.setTextColor(context.getResources()
								.getColor(R.color.text_blue));
					} else {
						text.setTypeface(AmsApplication.fontBold);
					}
				}
				checkBox.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}
}
