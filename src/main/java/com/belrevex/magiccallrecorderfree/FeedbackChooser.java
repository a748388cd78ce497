package com.belrevex.magiccallrecorderfree;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

/**
 * Request a feature: offers the phone's mail apps a new message through a chooser, then closes.
 */
public class FeedbackChooser extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		Resources r = getResources();
		// SENDTO with a bare "mailto:" is matched only by mail apps, not by other share targets.
		Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		email.putExtra(Intent.EXTRA_SUBJECT, r.getString(R.string.app_name) + ": "
				+ r.getString(R.string.request_feature));
		// A chooser with no mail app to offer would show nothing useful.
		if (email.resolveActivity(getPackageManager()) == null) {
			Toast.makeText(getApplicationContext(), r.getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
		} else {
			startActivity(Intent.createChooser(email, r.getString(R.string.request_feature)));
		}
		// Closes at once either way; the chooser or the toast outlives this activity.
		finish();
	}
}
