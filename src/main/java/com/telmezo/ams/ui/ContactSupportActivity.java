/*
 * An Android support-request screen that collects a problem description, a TV manufacturer and a
 * TV model, then hands them to an email app. A ViewFlipper switches between the form (child 0) and
 * a manufacturer picker (child 1). The picker offers seven tappable labels plus a free-text
 * "other" field at slot 7. selectedManufacturerIndex is the shared state between the picker's
 * click handlers, its text watcher and the two methods that copy the choice between the form and
 * the picker. The send button stays enabled only while the manufacturer and model fields pass the
 * check in the first text watcher.
 */
package com.telmezo.ams.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.telmezo.ams.AmsApplication;
import com.telmezo.ams.R;
import com.telmezo.ams.ui.view.SupportPhoneDetailsListAdapter;

public class ContactSupportActivity extends Activity implements View.OnClickListener {	
	/**
	 * sendSupportTicket picks one of these three recipients from
	 * AmsApplication.getApplicationId().
	 */
	private static final String EMAIL_LITE_APP = "android-lite@support.example";
	private static final String EMAIL_PREMIUM_APP = "android-full@support.example";
	private static final String EMAIL_GENERAL_APP = "android@support.example";

	/**
	 * For example, model "A" keeps send disabled, while "AB" with any manufacturer set enables it.
	 */
	public static final int MIN_TVMODEL_CHAR_LENGTH = 2;
	
	/**
	 * -1 means nothing is picked, 0 to 6 are the fixed labels and 7 is the "other" text field.
	 * setSelectedManufacturer resets it each time the picker opens.
	 */
	private int selectedManufacturerIndex;
	/**
	 * Parallel arrays: the label at position i is marked by the check view at the same position.
	 * Both are filled in init.
	 */
	private int manufacturerLabelIDs[];
	private int manufacturerCheckIDs[];
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_support_activity);
		
		init();
	}
	
	/**
	 * Wires every view listener, so it must run after setContentView has inflated the layout.
	 */
	private void init() {
		// Only large-screen devices get the slide-in window animation.
		if (AmsApplication.isXLarge()) {
			Window window = getWindow();
			WindowManager.LayoutParams wlp = window.getAttributes();
			wlp.windowAnimations = R.style.AnimationSlideInLeft;
		}

		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/helvetica_neue_condensed.ttf");
		// Only the title gets the custom face. It is skipped when the font object is null.
		if (font != null) {
		    TextView tv = (TextView)findViewById(R.id.contact_support_title);
		    tv.setTypeface(font);
		}

		final EditText description = (EditText)findViewById(R.id.support_description_text);
		final TextView tvManufacturer = (TextView) findViewById(R.id.support_selected_manufacturer);
		final EditText tvModel = (EditText)findViewById(R.id.support_tvmodel_text);
		final Button sendButton = (Button)findViewById(R.id.support_send_button);
		
		TextWatcher textWatcher = new TextWatcher() {
	    		
	    	public void beforeTextChanged(
	    			CharSequence s, int start, int count, int after) {}
	    		
	    	public void onTextChanged(
	    			CharSequence s, int start, int before, int count) { }
	    		
	    	// The description's own content never affects the result, even though it has this
	    	// listener. Send needs at least two model characters and any non-empty manufacturer.
	    	public void afterTextChanged(Editable s) {
	    		if (tvModel.getText().length() >= MIN_TVMODEL_CHAR_LENGTH && 
			    		tvManufacturer.getText()!= null && tvManufacturer.getText().length() != 0)
						sendButton.setEnabled(true);
	    		else
		    		sendButton.setEnabled(false);
	    	}
		};
		// The check runs on edits to the description or model, and when the picker changes
		// the manufacturer text.
		description.addTextChangedListener(textWatcher);
		tvModel.addTextChangedListener(textWatcher);
		tvManufacturer.addTextChangedListener(textWatcher);

		final EditText otherManufacturerText = (EditText) findViewById(R.id.manufacturer_other);
		final View otherManufacturerCheck = (View) findViewById(R.id.mark_7);
		otherManufacturerText.addTextChangedListener(new TextWatcher() {
    		
	    	public void beforeTextChanged(
	    			CharSequence s, int start, int count, int after) {}
	    		
	    	public void onTextChanged(
	    			CharSequence s, int start, int before, int count) { }
	    		
	    	// Fewer than two typed characters do not count as a choice. Clearing the field drops
	    	// the selection only if "other" was the one chosen.
	    	public void afterTextChanged(Editable s) {
	    		if (otherManufacturerText.getText().length() < 2) {
	    			otherManufacturerCheck.setVisibility(View.GONE);
	    			if (selectedManufacturerIndex == 7)
	    				selectedManufacturerIndex = -1;
	    		} else {
	    			// Hides the previous mark before showing mark_7, so at most one check is
	    			// visible.
	    			if (selectedManufacturerIndex != -1)
	    				findViewById(manufacturerCheckIDs[selectedManufacturerIndex]).setVisibility(View.GONE);
	    			otherManufacturerCheck.setVisibility(View.VISIBLE);
	    			selectedManufacturerIndex = 7;
	    		}
			}
		});
		

		sendButton.setOnClickListener(this);
		((Button) findViewById(R.id.support_cancel)).setOnClickListener(this);
		ListView lv = (ListView) findViewById(R.id.phone_details_list);
		lv.setAdapter(new SupportPhoneDetailsListAdapter(this));
		
		findViewById(R.id.manufacturer_layout).setOnClickListener(this);
		
		findViewById(R.id.support_manufacturer_ok_button).setOnClickListener(this);
		
		findViewById(R.id.label_0).setOnClickListener(this);
		findViewById(R.id.label_1).setOnClickListener(this);
		findViewById(R.id.label_2).setOnClickListener(this);
		findViewById(R.id.label_3).setOnClickListener(this);
		findViewById(R.id.label_4).setOnClickListener(this);
		findViewById(R.id.label_5).setOnClickListener(this);
		findViewById(R.id.label_6).setOnClickListener(this);
		
		// Both arrays have eight entries, but only labels 0 to 6 get click listeners. Slot 7 is
		// selected through the text field's watcher.
		manufacturerLabelIDs = new int[] {R.id.label_0, R.id.label_1, R.id.label_2, R.id.label_3,
										R.id.label_4, R.id.label_5, R.id.label_6, R.id.label_7};
		manufacturerCheckIDs = new int[] {R.id.mark_0, R.id.mark_1, R.id.mark_2, R.id.mark_3,
				R.id.mark_4, R.id.mark_5, R.id.mark_6, R.id.mark_7};
		
		// Keeps the keyboard hidden when the screen opens, even though the form has text fields.
		this.getWindow().setSoftInputMode(
			      WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);		

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
	      case R.id.support_send_button:
	    	  sendSupportTicket();
	    	  break;
		  case R.id.support_cancel:
		      finish();
		      break;
		  // The picker is synced to the current manufacturer text before it is shown, so the
		  // checks match what the form displays.
		  case R.id.manufacturer_layout:
			  setSelectedManufacturer();
			  findViewById(R.id.screen_2_layout).requestFocus();
			  ((ViewFlipper) findViewById(R.id.contact_support_details_flipper)).setDisplayedChild(1);
			  break;
		  // Copying the choice into the form's manufacturer text fires the first watcher, which
		  // re-evaluates the send button.
		  case R.id.support_manufacturer_ok_button:
			  getSelectedManufacturer();
			  ((ViewFlipper) findViewById(R.id.contact_support_details_flipper)).setDisplayedChild(0);
			  break;
		  case R.id.label_0:
		  case R.id.label_1:
		  case R.id.label_2:
		  case R.id.label_3:
		  case R.id.label_4:
		  case R.id.label_5:
		  case R.id.label_6:
			  // getIndex searches only slots 0 to 6, so these labels resolve to their own index.
			  int index = getIndex(v.getId());
			  if (index != -1) {
					if (selectedManufacturerIndex != -1)
						findViewById(manufacturerCheckIDs[selectedManufacturerIndex]).setVisibility(View.GONE);
					findViewById(manufacturerCheckIDs[index]).setVisibility(View.VISIBLE);
					selectedManufacturerIndex = index;
			  }
		  default:
			  break;
		}		
	}
	
	private void sendSupportTicket() {
    	Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
	    // Id 2 maps to the premium address, id 1 to the lite one, and any other id to the general
	    // address.
	    if (AmsApplication.getApplicationId() == 2)
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { EMAIL_PREMIUM_APP });
	    else if (AmsApplication.getApplicationId() == 1)
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { EMAIL_LITE_APP });
	    else
	    	emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { EMAIL_GENERAL_APP });
	    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "iMediaShare Support Request");
		StringBuilder str = new StringBuilder();
		// The body lists each field followed by a blank line, then adds device model and OS
		// release taken from Build.
		str.append("Description: ").append(((EditText)findViewById(R.id.support_description_text)).getText()).append("\n\n")
			.append("TV Manufacturer: ").append(((TextView)findViewById(R.id.support_selected_manufacturer)).getText()).append("\n\n")
			.append("TV Model: ").append(((EditText)findViewById(R.id.support_tvmodel_text)).getText()).append("\n\n")
			.append("Handset: ").append(Build.MODEL).append("\n\n")
			.append("Software: ").append(android.os.Build.VERSION.RELEASE).append("\n\n");
		str.append("App Version: ");
		// If the package lookup fails, the version is left blank but the email is still sent.
		try {
			str.append(getPackageManager().getPackageInfo("com.telmezo.ams", 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {}
		str.append("\n\n");
    	emailIntent.putExtra(Intent.EXTRA_TEXT, str.toString());
    	// The chooser lets the user pick which email app sends the request.
    	startActivity(Intent.createChooser(emailIntent, "Send Email"));    	
	}

	/**
	 * Rebuilds the picker from the manufacturer shown on the form. Text equal to a label checks
	 * that label, and any other non-empty text is moved into the "other" field.
	 */
	private void setSelectedManufacturer() {
		TextView tvManufacturer = (TextView) findViewById(R.id.support_selected_manufacturer);	
		selectedManufacturerIndex = -1;
		EditText otherManufacturerText = (EditText) findViewById(R.id.manufacturer_other);
		// Clearing the field fires its watcher, which hides mark_7 while the index is already -1.
		otherManufacturerText.setText("");
		// An empty manufacturer means nothing has been chosen yet, so every check is hidden.
		if (tvManufacturer.getText() == null || tvManufacturer.getText().length() == 0) {
			for (int i = 0; i < 8; i++) {
				View tvManufacturerCheck = findViewById(manufacturerCheckIDs[i]);
				tvManufacturerCheck.setVisibility(View.GONE);
			}
		} else {	
			for (int i = 0; i < 8; i++) {
				TextView tvManufacturerLabel = (TextView) findViewById(manufacturerLabelIDs[i]);
				View tvManufacturerCheck = findViewById(manufacturerCheckIDs[i]);
				// Slot 7 is reached last, so it is used only when none of labels 0 to 6 matched.
				// For example, "Acme" with no matching label fills the other field and checks slot
				// 7. Setting the field's text also fires its watcher, and the explicit visibility
				// and index set here apply after it.
				if (i == 7 && selectedManufacturerIndex == -1) {
					otherManufacturerText.setText(tvManufacturer.getText());
					otherManufacturerText.setSelection(otherManufacturerText.getText().length());
					tvManufacturerCheck.setVisibility(View.VISIBLE);
					selectedManufacturerIndex = i;
				} else if (tvManufacturer.getText().equals(tvManufacturerLabel.getText())) {
					tvManufacturerCheck.setVisibility(View.VISIBLE);
					selectedManufacturerIndex = i;
				} else {
					tvManufacturerCheck.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Copies the picker's choice back to the form. With index -1 the form keeps its previous
	 * manufacturer.
	 */
	private void getSelectedManufacturer() {
		TextView tvManufacturer = (TextView) findViewById(R.id.support_selected_manufacturer);		
		if (selectedManufacturerIndex != -1) {
			if (selectedManufacturerIndex == 7) {
				EditText otherManufacturerText = (EditText) findViewById(R.id.manufacturer_other);
				tvManufacturer.setText(otherManufacturerText.getText());
			} else {
				TextView tvManufacturerLabel = (TextView) findViewById(manufacturerLabelIDs[selectedManufacturerIndex]);
				tvManufacturer.setText(tvManufacturerLabel.getText());
			}
		}
	}
	
	/**
	 * Returns the label slot for a view id. Only the first seven entries are searched, so label_7
	 * or any unknown id gives -1.
	 */
	private int getIndex(int id) {
		for (int i = 0; i < 7; i++) {
			if (manufacturerLabelIDs[i] == id)
				return i;
		}
		return -1;
	}	
}
