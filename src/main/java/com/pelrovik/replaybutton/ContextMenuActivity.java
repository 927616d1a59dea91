/*
 * Shows an edit form for one app's click and playback settings, filled from the launching intent's
 * extras, and lays out its buttons and checkboxes differently in portrait and landscape. Listener
 * classes keep a reference to the activity and read or write its package-visible fields.
 * readFields copies edit-box text into the ints, and refreshViews writes the ints back into the
 * boxes and rebinds the labels for the record-mode state. The activity finishes itself on pause,
 * so edits are kept only if Save was pressed before leaving.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrovik.volumekeyclicker.R;

public class ContextMenuActivity extends Activity {
	private final boolean LOG = false;
	
	final private int intervalMargin = 5;
	final int durationMargin = 5;
	/**
	 * Value of the stored pref_max_free_clicks preference that counts as the unlimited-click
	 * entitlement in onCreate.
	 */
	final private int maxFreeClicks = 10000;
	final private int lowLimit = 10;
	final private int highLimit = 100;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_context_menu);
		getActionBar().hide();
		
		// Missing extras default to 0 or false, so an intent without them opens the form with
		// every value at zero.
		Intent i = getIntent();
		if (i != null) {
			appNum       = i.getIntExtra("app_num", 0);
			currentSlot  = i.getIntExtra("cur_slot", 0);
			interval     = i.getIntExtra("interval", 0);
			len          = i.getIntExtra("len", 0);
			duration     = i.getIntExtra("duration", 0);
			randomRate   = i.getIntExtra("random_rate", 0);
			brightScreen = i.getBooleanExtra("bright", false);
			recordMode   = i.getBooleanExtra("record_mode", false);
			playbackLen  = i.getIntExtra("playback_len", 0);
			playbackRate = i.getIntExtra("playback_rate", 0);
			playbackDuration = i.getIntExtra("playback_duration", 0);
			playbackNormalDuration = i.getIntExtra("playback_normal_duration", 0);
			playbackLongpressDuration = i.getIntExtra("playback_longpress_duration", 0);
		}
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		isPaid = prefs.getBoolean("paid", false);
		freeClicks = prefs.getBoolean("pref_free_clicks", false);
		// unlimitedClicks is true when pref_free_clicks is set or the stored maximum equals
		// exactly 10000. A stored 9999, or no stored value, leaves it false unless free clicks are
		// on.
		unlimitedClicks = freeClicks || prefs.getInt("pref_max_free_clicks", 0) == maxFreeClicks; 

		intervalEdit = findViewById(R.id.editText);
		intervalEdit.setFocusableInTouchMode(true);
		intervalEdit.setSelectAllOnFocus(true);
		// Focus starts on the interval box, and select-all-on-focus means typing replaces the
		// whole value instead of appending to it.
		intervalEdit.requestFocusFromTouch();		
		lenEdit = findViewById(R.id.editText2);
		lenEdit.setSelectAllOnFocus(true);
		durationEdit = findViewById(R.id.editText3);
		durationEdit.setSelectAllOnFocus(true);
		playbackRateEdit = findViewById(R.id.editText6);
		playbackRateEdit.setSelectAllOnFocus(true);
		playbackLenEdit = findViewById(R.id.editText7);
		playbackLenEdit.setSelectAllOnFocus(true);
		
		intervalLabel = findViewById(R.id.textView);
		intervalHint = findViewById(R.id.textView1a);
		lenLabel = findViewById(R.id.textView2);
		lenHint = findViewById(R.id.textView2a);
		durationLabel = findViewById(R.id.textView3);
		durationHint = findViewById(R.id.textView3a);
		rateLabel = findViewById(R.id.textView6);
		lenUpLabel = findViewById(R.id.textView7);
		
		CheckBox brightBox = findViewById(R.id.checkBox1);
		brightBox.setChecked(brightScreen);
 
		CheckBox recordModeBox = findViewById(R.id.checkBox2);
		// setChecked does not invoke the OnClickListener, so putting the box in its initial state
		// does not toggle recordMode.
		recordModeBox.setOnClickListener(new RecordModeToggleListener(this));
		recordModeBox.setChecked(recordMode);
		
		Button saveButton = findViewById(R.id.buttonSave);
		saveButton.setOnClickListener(new SaveButtonListener(this));
		Button cancelButton = findViewById(R.id.buttonCancel);
		cancelButton.setOnClickListener(new CancelButtonListener(this));
		
		TextView brightLabel = findViewById(R.id.textView4);
		brightLabel.setOnClickListener(new ToggleBrightListener(this));
		final TextView recordModeLabel = findViewById(R.id.textView5);
		// Both record-mode views are GONE and cannot be tapped. SaveButtonListener still reads
		// checkBox2, which keeps the state taken from the intent.
		recordModeLabel.setVisibility(View.GONE);
		recordModeBox.setVisibility(View.GONE);
		recordModeLabel.setOnClickListener(new ToggleRecordModeListener(this));

		final WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		final DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		int displayWidth = metrics.widthPixels, displayHeight = metrics.heightPixels;
		// Orientation is inferred from pixel size. A 1080x1920 display is portrait and 1920x1080
		// is landscape; a square display counts as portrait.
		isLandscape = displayHeight < displayWidth;
		
		if (!isLandscape) {
			ViewGroup.LayoutParams lp = saveButton.getLayoutParams();
			// Button height scales with display width: 1080 px wide gives 180 px.
			lp.height = displayWidth / 6;
			saveButton.setLayoutParams(lp);
			lp = cancelButton.getLayoutParams();
			lp.height = displayWidth / 6;
			cancelButton.setLayoutParams(lp);
			
		} else {
			ViewGroup.LayoutParams lp = saveButton.getLayoutParams();
			// Landscape uses a smaller share: 1920 px wide gives 1920 / 14 = 137 px after integer
			// division.
			lp.height = displayWidth / 14;
			saveButton.setLayoutParams(lp);
			lp = cancelButton.getLayoutParams();
			lp.height = displayWidth / 14;
			cancelButton.setLayoutParams(lp);
			
			final ConstraintLayout clayout = findViewById(R.id.layout);
			final ConstraintSet constraintSet = new ConstraintSet();
			// Cloning copies the layout's current constraints so only the connections below
			// change; applyTo writes the result back.
			constraintSet.clone(clayout);
			// In landscape the checkbox rows move below the Cancel button, and the bright label
			// starts at guideline2a with its checkbox right after it.
			constraintSet.connect(R.id.textView5, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
			constraintSet.connect(R.id.checkBox2, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
			constraintSet.connect(R.id.textView4, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);
			constraintSet.connect(R.id.checkBox1, ConstraintSet.TOP, R.id.buttonCancel, ConstraintSet.BOTTOM, 0);

			constraintSet.connect(R.id.textView4, ConstraintSet.START, R.id.guideline2a, ConstraintSet.START, 0);
			constraintSet.connect(R.id.checkBox1, ConstraintSet.START, R.id.textView4, ConstraintSet.END, 0);
			constraintSet.applyTo(clayout);
			
			MarginLayoutParams mlp = (MarginLayoutParams) recordModeLabel.getLayoutParams();
			// Margins are given in dp and converted to pixels so the spacing keeps the same
			// physical size across densities. Each checkbox gets 6 dp less than its label.
			mlp.setMargins(0, dpToPx(236), 0, 0); // l t r b
			// Editing the layout params in place does not re-lay out the view, so requestLayout is
			// called after each change.
			recordModeLabel.requestLayout();
			
			mlp = (MarginLayoutParams) recordModeBox.getLayoutParams();
			mlp.setMargins(0, dpToPx(230), 0, 0); // l t r b
			recordModeBox.requestLayout();
			
			mlp = (MarginLayoutParams) brightLabel.getLayoutParams();
			mlp.setMargins(0, dpToPx(236), 0, 0); // l t r b
			brightLabel.requestLayout();
			
			mlp = (MarginLayoutParams) brightBox.getLayoutParams();
			mlp.setMargins(0, dpToPx(230), 0, 0); // l t r b
			brightBox.requestLayout();
		}
		
		// Must run after the findViewById calls above, because it writes into those views.
		refreshViews();
	}
	
	@Override
	protected void onPause() {
		// Finishing on pause closes the form whenever the user leaves it, dropping any edits that
		// were not saved.
		finish();
		super.onPause();
	}
	
	/**
	 * Copies each non-empty edit box into its int. Empty or unparseable text, such as "12a" or a
	 * number beyond int range, leaves the previous value unchanged.
	 */
	final void readFields() {
		String s = intervalEdit.getText().toString();
		if (s.length() != 0) {
			try {
				interval = Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		
		s = lenEdit.getText().toString();
		if (s.length() != 0) {
			try {
				len = Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		
		s = durationEdit.getText().toString();
		if (s.length() != 0) {
			try {
				duration = Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		
		s = playbackRateEdit.getText().toString();
		if (s.length() != 0) {
			try {
				playbackRate = Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
		
		s = playbackLenEdit.getText().toString();
		if (s.length() != 0) {
			try {
				playbackLen = Integer.valueOf(s);
			} catch (NumberFormatException e) {
			}
		}
	}
	
	/**
	 * Writes the current ints back into the fields and sets the labels for the current mode.
	 * textBuffer and valueText are reused for every value.
	 */
	final void refreshViews() {
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(interval);
		valueText = textBuffer.toString();	

		// SetIntervalTextRunnable reads the shared valueText when it runs. On the UI thread runOnUiThread
		// runs it at once, before valueText is overwritten below. Called from another thread, it
		// would be posted and show a later value.
		runOnUiThread(new SetIntervalTextRunnable(this));
		
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(len);
		valueText = textBuffer.toString();
		lenEdit.setText(valueText);
		
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(duration);
		valueText = textBuffer.toString();
		durationEdit.setText(valueText);
		
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(playbackRate);
		valueText = textBuffer.toString();	
		playbackRateEdit.setText(valueText);
		
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(playbackLen);
		valueText = textBuffer.toString();	
		playbackLenEdit.setText(valueText);
		
		// Labels are reset on every refresh so their text matches the current record mode.
		intervalLabel.setText(R.string.context_interval);
		intervalHint.setText(R.string.context_interval2);
		intervalHint.setVisibility(View.VISIBLE);
		lenLabel.setText(R.string.context_len);
		lenHint.setVisibility(View.VISIBLE);
		lenHint.setText(R.string.context_len2);
		durationLabel.setText(R.string.context_duration);

		// The duration hint is hidden in both modes.
		durationHint.setVisibility(View.GONE);

		// In portrait, record mode aligns the rate row with the duration row (textView3 and
		// editText3); otherwise the row is aligned with the interval row (textView and editText).
		// In landscape the layout's own placement is kept.
		if (recordMode) {
			rateLabel.setText(R.string.context_random_rate);
			if (!isLandscape) {
				final ConstraintLayout clayout = findViewById(R.id.layout);
				final ConstraintSet constraintSet = new ConstraintSet();
				constraintSet.clone(clayout);
				constraintSet.connect(R.id.textView6, ConstraintSet.TOP, R.id.textView3, ConstraintSet.TOP, 0);
				constraintSet.connect(R.id.editText6, ConstraintSet.TOP, R.id.editText3, ConstraintSet.TOP, 0);
				constraintSet.applyTo(clayout);
			}
		} else {
			rateLabel.setText(R.string.context_interval_up);
			if (!isLandscape) {
				final ConstraintLayout clayout = findViewById(R.id.layout);
				final ConstraintSet constraintSet = new ConstraintSet();
				constraintSet.clone(clayout);
				constraintSet.connect(R.id.textView6, ConstraintSet.TOP, R.id.textView, ConstraintSet.TOP, 0);
				constraintSet.connect(R.id.editText6, ConstraintSet.TOP, R.id.editText, ConstraintSet.TOP, 0);
				constraintSet.applyTo(clayout);
			}
		}
		
		// always show
		lenUpLabel.setText(R.string.context_len_up);
		lenUpLabel.setVisibility(View.VISIBLE);
		playbackLenEdit.setVisibility(View.VISIBLE);
	}

	/**
	 * Form values shared with the listeners: SaveButtonListener clamps and stores them, and
	 * ToggleRecordModeListener flips recordMode.
	 */
	boolean recordMode;
	int duration;
	int len;
	int interval;
	/**
	 * randomRate has no edit box; it passes from the intent extra to the saved preference
	 * unchanged.
	 */
	int randomRate;
	
	int playbackLen;
	int playbackRate;
	/**
	 * playbackDuration and the two fields after it also have no edit box and are stored exactly as
	 * received.
	 */
	int playbackDuration;
	int playbackNormalDuration;
	int playbackLongpressDuration;
	
	private EditText playbackLenEdit;
	private EditText playbackRateEdit;
	
	boolean brightScreen;
	
	/**
	 * appNum forms the suffix of every saved key and is sent with the refresh broadcast;
	 * currentSlot chooses the slot suffix for the playback keys.
	 */
	int appNum;
	int currentSlot;
	
	/**
	 * Entitlement flags read from preferences in onCreate and checked by SaveButtonListener before
	 * saving.
	 */
	boolean isPaid;
	boolean freeClicks;
	boolean unlimitedClicks;
	
	private EditText lenEdit, durationEdit;
	EditText intervalEdit;
	
	private TextView intervalLabel, intervalHint;
	private TextView lenLabel, durationLabel;
	private TextView lenUpLabel;
	private TextView rateLabel;
	
	private boolean isLandscape;
	private TextView lenHint, durationHint;
	/**
	 * Scratch buffer and result string shared by refreshViews and SaveButtonListener for
	 * int-to-text conversion. Each conversion overwrites the previous result.
	 */
	String valueText;
	StringBuilder textBuffer = new StringBuilder(15);

	/**
	 * Converts dp to pixels using the current display density and truncates the result: at density
	 * 2.0, 236 dp gives 472 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
