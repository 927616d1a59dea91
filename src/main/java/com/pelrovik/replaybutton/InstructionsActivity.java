/*
 * Displays the static instructions layout under the action-bar title "Instructions", with no
 * further logic.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.os.Bundle;

import com.pelrovik.volumekeyclicker.R;

public class InstructionsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_instructions);
		getActionBar().setTitle("Instructions");
	}

}
