/*
 * Loads the stored password in onCreate and checks each OK tap against it. An empty entry or a
 * wrong one gets a toast and leaves the screen open. A match starts the player with the forwarded
 * recording extras, or else the launcher, marks that intent as unlocked and finishes, so Back from
 * there does not return to this screen.
 */
package com.belrevex.magiccallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * The lock screen. The password that ManagePassword stored opens the recording that was asked
 * for in the player, or else the launcher, both with the "unlocked" extra that their lock checks
 * read.
 */
public class UnlockApp 
extends Activity 
implements OnClickListener
{
	
	Button ok;
	EditText password;
	Resources resources;
	
	String userPassword;
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		resources = getResources();
		
	    setContentView(R.layout.unlock_app);
	    
	    AdView mAdView = (AdView) findViewById(R.id.ad);
	    AdRequest adRequest1 = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest1);
	    
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
	    // Same key and default as ManagePassword uses.
	    userPassword = sharedPrefs.getString("prefUserPass","0432");
	    
	    password = (EditText) findViewById(R.id.password);
	    ok = (Button) findViewById(R.id.ok);
	    ok.setOnClickListener(this);
	    
        // The preference defaults to true, so the screen stays on unless the user turned it off.
        if(sharedPrefs.getBoolean("prefKeepScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onClick(View v) {
		String pass = password.getText().toString();
		if(pass.equals("")) 
		{
			Toast.makeText(getApplicationContext(),resources.getString(R.string.enter_something),Toast.LENGTH_SHORT).show();
		}
		else if(!pass.equals(userPassword)) 
		{
			Toast.makeText(getApplicationContext(),resources.getString(R.string.wrong_pass),Toast.LENGTH_LONG).show();
		}
		else 
		{
			Intent inThatStarted = getIntent();
			Intent in;
			// A recording asked for (as from the saved-recording notification) opens in the player.
			if(inThatStarted.hasExtra("filePath")) 
			{
				in = new Intent(this, CallRecordingsPlayer.class);
				// filePath and file are passed on unchanged, so the player opens the same
				// recording that was asked for before the lock.
				in.putExtra("filePath", inThatStarted.getStringExtra("filePath"));
				in.putExtra("file", inThatStarted.getStringExtra("file"));
			}
			else 
			{
				in = new Intent(this, CallRecordingsActivity.class);
			}
			// CallRecordingsActivity checks only that this extra is present, so an empty value is
			// enough; without it that activity would send the user back here.
			in.putExtra("unlocked", "");
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left); 
			finish();
		}
	}

}
