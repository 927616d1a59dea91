/*
 * Shows a text page with clickable links, whose title and content are chosen by the intent's
 * "mode" extra. A mode of 0, or no extra, gives the quick guide, and 1 gives the whitelisting
 * text.
 */
package com.pelrovik.replaybutton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.pelrovik.volumekeyclicker.R;

public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);
		int mode = 0;

		Intent i = getIntent();
		if (i != null) {
			mode = i.getIntExtra("mode", 0);
		}
		
		TextView tv = findViewById(R.id.textMain);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		// Any other mode leaves the default title and the layout's own text.
		switch (mode) {
		case 0:
			getActionBar().setTitle("Quick Guide");
			tv.setText(R.string.info);
			break;
		case 1:
			getActionBar().setTitle("Whitelisting the app");
			tv.setText(R.string.info2);
			break;
		}
	}

}
