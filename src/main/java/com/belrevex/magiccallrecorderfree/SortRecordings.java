package com.belrevex.magiccallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Picks the sort key and order of the player's list. The keys stand in sort_types in the order
 * that Item.compareTo numbers them (0 time stamp, 1 duration, 2 contact, 3 whole name, 4 file
 * size); the choice is returned as "sortType" and "ascend" and kept as prefSortType and prefAscend.
 */
public class SortRecordings extends Activity implements OnClickListener {
	Button ok, cancel;
	RadioGroup sortTypes;
	RadioButton ascend, descend;

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sort_recordings);
		AdView adView = (AdView) findViewById(R.id.ad);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		// getChildAt with prefSortType below relies on the buttons standing in compareTo's order.
		sortTypes = (RadioGroup) findViewById(R.id.sort_types);
		ascend = (RadioButton) findViewById(R.id.ascend);
		descend = (RadioButton) findViewById(R.id.descend);
		ok = (Button) findViewById(R.id.ok);
		cancel = (Button) findViewById(R.id.cancel);
		ok.setOnClickListener(this);
		cancel.setOnClickListener(this);
		// The current choice, with the same defaults as the player reads it with.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		((RadioButton) sortTypes.getChildAt(prefs.getInt("prefSortType", 0))).setChecked(true);
		// Defaults to ascending, as the player reads it.
		if (prefs.getBoolean("prefAscend", true)) {
			ascend.setChecked(true);
		} else {
			descend.setChecked(true);
		}
		if (prefs.getBoolean("prefKeepScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			// The key is the checked button's position in sort_types, not its id, so the group
			// must hold only the buttons, in that order: the third button gives 2, contact.
			int sortType = sortTypes.indexOfChild(findViewById(sortTypes.getCheckedRadioButtonId()));
			SharedPreferences.Editor editPref = PreferenceManager.getDefaultSharedPreferences(this).edit();
			editPref.putInt("prefSortType", sortType);
			// Descending is stored as ascend unchecked; the two buttons exclude each other.
			editPref.putBoolean("prefAscend", ascend.isChecked());
			// Kept for the next start and also returned, so the player can re-sort at once.
			editPref.commit();
			Intent result = new Intent();
			result.putExtra("sortType", sortType);
			result.putExtra("ascend", ascend.isChecked());
			setResult(RESULT_OK, result);
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		}
	}
}
