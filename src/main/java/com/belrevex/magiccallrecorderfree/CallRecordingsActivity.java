package com.belrevex.magiccallrecorderfree;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The launcher: rows that open the recordings player and the settings. With the app lock on, it
 * hands over to UnlockApp first.
 */
public class CallRecordingsActivity extends ListActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// UnlockApp adds "unlocked" once the password matched; without that check the launcher
		// would send the user back to UnlockApp every time.
		if (prefs.getBoolean("prefLockApp", false) && !getIntent().hasExtra("unlocked")) {
			startActivity(new Intent(this, UnlockApp.class));
			// Finished, so Back from the lock screen does not reach the list.
			finish();
			return;
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				new String[] { getString(R.string.player), getString(R.string.settings) }));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows follow the array set in onCreate: 0 is the player, 1 the settings.
		if (position == 0) {
			Intent player = new Intent(this, CallRecordingsPlayer.class);
			player.putExtra("fromRecsActivity", true);
			startActivity(player);
		} else {
			startActivity(new Intent(this, CallRecorderPreference.class));
		}
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * The mount points of removable storage, from the SECONDARY_STORAGE list that the system sets
	 * where such storage exists; only folders that are there count. Empty where there are none.
	 */
	public static Set<String> getExternalMounts() {
		// LinkedHashSet keeps the listed order and drops a path listed twice.
		Set<String> mounts = new LinkedHashSet<String>();
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			for (String path : secondary.split(":")) {
				// Entries are colon-separated; an empty one, as from "a::b", is skipped, and so is
				// any path that is not an existing folder.
				if (!path.equals("") && new File(path).isDirectory()) {
					mounts.add(path);
				}
			}
		}
		return mounts;
	}
}
