/*
 * Lets the user set a password or, when started with a "changePass" extra, change it, storing it
 * in the default shared preferences under "prefUserPass". onCreate loads the stored value and
 * wires the two buttons. In change mode it also shows the third field and relabels the three
 * fields as old, new and confirm-new. onClick checks the fields in a fixed order and shows a toast
 * for the first rule that fails; on success it commits the value and closes the screen.
 */
package com.belrevex.magiccallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ManagePassword 
extends Activity 
implements OnClickListener
{
	
	Button ok, cancel;
	EditText password, confirmPassword, confirmNewPassword;
	Resources resources;
	
	String userPassword;
	boolean changePassword;
	
	@SuppressLint("NewApi") @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The no-title feature is requested before setContentView, after which window features can
		// no longer be requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		resources = getResources();
		
	    setContentView(R.layout.manage_password);
	    
	    AdView mAdView = (AdView) findViewById(R.id.ad);
	    AdRequest adRequest1 = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest1);
	    
	    // Loaded before any click can arrive, because the change branch compares the old-password
	    // field with this value.
	    loadOldPassword();
	    
	    password = (EditText) findViewById(R.id.password);
		confirmPassword = (EditText) findViewById(R.id.confirm_password);
		confirmNewPassword = (EditText) findViewById(R.id.confirm_new_password);
	    
	    ok = (Button) findViewById(R.id.ok);
	    cancel = (Button) findViewById(R.id.cancel);
	    
	    // Clicks on these two fields reach onClick but match neither button id, so they do
	    // nothing.
	    confirmPassword.setOnClickListener(this);
	    confirmNewPassword.setOnClickListener(this);
	    
	    ok.setOnClickListener(this);
	    cancel.setOnClickListener(this);
	    
	    SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The screen stays on unless the user has turned this preference off; it defaults to on.
        if(sharedPrefs.getBoolean("prefKeepScreenOn", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	    
	    if(getIntent().hasExtra("changePass")) 
	    {
	    	changePassword = true;
	    	confirmNewPassword.setVisibility(View.VISIBLE);
	    	password.setHint(getResources().getString(R.string.enter_old_pass));
			confirmPassword.setHint(getResources().getString(R.string.enter_new_password));
	    	confirmNewPassword.setHint(getResources().getString(R.string.confirm_new_password));
	    }
	}


	@Override
	public void onClick(View v) {
		//set password
		if(v.getId()==R.id.ok )
		{
			String pass = password.getText().toString();
			String confPass = confirmPassword.getText().toString();
			String ConfirmNewPassword =confirmNewPassword.getText().toString();
			// Change mode checks, in order: old password at least 4 characters, old password equal
			// to the stored one, new password at least 4 characters, and new and confirm fields
			// equal. For example, a 3-character old entry gets the length message before it is
			// compared.
			if(changePassword) 
			{
				//change password logic here
				if(pass.length() <= 3)
				{
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.pass_length_short),Toast.LENGTH_LONG).show();
				}
				else if(!pass.equals(userPassword)) {
					Toast.makeText(getApplicationContext(), getResources().getString(R.string.old_pass_wrong), Toast.LENGTH_LONG).show();
				}
				else if(confPass.length() <= 3) 
				{
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.pass_length_short),Toast.LENGTH_LONG).show();
				}
				else if(!confPass.equals(ConfirmNewPassword)) 
				{
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.pass_dont_match),Toast.LENGTH_LONG).show();
				}
				else 
				{
					//success
					//write to pref
	        		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	        		SharedPreferences.Editor editPref = sharedPrefs.edit();
	        		// Only the password is rewritten, and prefSetPass keeps its earlier value.
	        		// commit writes synchronously, so the value is stored before finish closes the
	        		// screen.
	        		editPref.putString("prefUserPass", confPass);
	        		editPref.commit();
	        		Toast.makeText(getApplicationContext(),getResources().getString(R.string.success_pass_changed),Toast.LENGTH_LONG).show();
					overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right); 
					finish();
				}
			}
			else 
			{
				// Set mode needs 4 or more characters and two matching entries; the third field's
				// text is not checked here.
				if(pass.length() <= 3)
				{
					Toast.makeText(getApplicationContext(),getResources().getString(R.string.pass_length_short),Toast.LENGTH_LONG).show();
				}
				else 
				{
					if(!pass.equals(confPass)) 
					{
						Toast.makeText(getApplicationContext(),getResources().getString(R.string.pass_dont_match),Toast.LENGTH_LONG).show();
					}
					else 
					{
						//success pass set
						//write to pref
		        		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		        		SharedPreferences.Editor editPref = sharedPrefs.edit();
		        		editPref.putString("prefUserPass", pass);
		        		// Records that a password now exists, alongside the value itself.
		        		editPref.putBoolean("prefSetPass", true);
		        		editPref.commit();
		        		Toast.makeText(getApplicationContext(),getResources().getString(R.string.success_pass_set),Toast.LENGTH_LONG).show();
						overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right); 
						finish();
					}
				}
			} 
		}
		else if(v.getId()==R.id.cancel) {
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right); 
			finish();
		}
	}
	
	private void loadOldPassword() 
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// With nothing saved yet, the fixed default given here is used as the stored password.
		userPassword = sharedPrefs.getString("prefUserPass","0432");
	}
	
	//back key closes the screen
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// Back closes the screen with the same slide animation as the buttons, and the key is
    	// still passed on to the base class.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right); 
			finish();
		}
    	return super.onKeyDown(keyCode, event);
    }

}
