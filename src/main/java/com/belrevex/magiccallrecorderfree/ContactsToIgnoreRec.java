/*
 * Manages a list of contacts stored as "ignore" entries through DatabaseConnector. The items list
 * backs lvAdapter and is the state the methods share: listContactsToIgnore fills it from the
 * database on a background task, searchContact filters it in place, processContact adds a contact
 * picked in the system contacts app, and deleteContact removes one entry. When nothing is stored,
 * one placeholder row whose name is the default_mode string stands in, and later steps detect it
 * by that name. A search replaces the full list, so backToMain makes finishUp reopen the activity
 * to reload the full list rather than simply leave.
 */
package com.belrevex.magiccallrecorderfree;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The add and clear-all buttons share this class's onClick, while list rows get item listeners
 * that are set anew after each load.
 */
@SuppressWarnings("deprecation")
public class ContactsToIgnoreRec extends ListActivity implements View.OnClickListener{

	/**
	 * Backing data for lvAdapter, shared by loading, search, add and delete; after each change the
	 * code calls notifyDataSetChanged so the list redraws.
	 */
	ArrayList<Item> items = new ArrayList<Item>();
	CustomAdapter lvAdapter;
	Resources resources;
	ListView lst;
	/**
	 * Static, so it outlives any one instance; finishUp sets it back to null when leaving.
	 */
	public static Button add;
	Button clearAll;
	/**
	 * Request code passed to the contact picker and matched again in onActivityResult.
	 */
	private static final int PICK_CONTACT = 225;
	/**
	 * Hold the picked contact between onActivityResult and processContact, which reads them in its
	 * background task and again in onPostExecute.
	 */
	String contactNumber = "";
	String contactName = "";
	private InterstitialAd interstitial;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resources = getResources();
		setContentView(R.layout.contacts_to_ignore_rec);	
		
		// Loaded once here; displayInterstitial shows it from onResume and finishUp and starts a
		// new load after each show.
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		AdRequest adRequest2 = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest2);
		
		AdView mAdView = (AdView) this.findViewById(R.id.ad);
	    AdRequest adRequest = new AdRequest.Builder().build();
	    mAdView.loadAd(adRequest);
		
		// The action bar exists only from Honeycomb on, so older devices skip the up arrow and the
		// title.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setTitle(resources.getString(R.string.contacts_ignore));
		}

		//List
		lvAdapter = new CustomAdapter(this, items,"");
		lst = getListView();
		lst.setAdapter(lvAdapter);
		// The load is asynchronous, so the list starts empty and fills when the task's
		// onPostExecute runs.
		listContactsToIgnore();//not running on main thread
		
	
		//Search
		searchLayout = (LinearLayout) findViewById(R.id.search_layout);
		enterRec=(EditText) findViewById(R.id.search_rec_edit);
		searchRecButton=(ImageButton) findViewById(R.id.search_rec_button);
		
		add=(Button) findViewById(R.id.add);
		clearAll=(Button) findViewById(R.id.clear_all);
		searchRecButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Empty input gives a toast instead of a search; text of spaces only still
				// searches.
				if(!enterRec.getText().toString().equals("")){
						searchContact();//not running on main thread
				}else{
					Toast.makeText(getApplicationContext(), resources.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
				}

			}
		});
		
		//To make search possible when keyboard key is pressed
		enterRec.setOnKeyListener(new View.OnKeyListener(){

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				try{
					// Only the ENTER key-down starts a search, so the matching key-up does not
					// search a second time.
					if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN){
			
							if(!enterRec.getText().toString().equals("")){
								searchContact();//not running on main thread
							}else{
								Toast.makeText(getApplicationContext(), resources.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
							}
				
						}
					
				}catch(Exception e){}
				// Returning false lets the EditText still handle the key itself.
				return false;

		}});
		
		add.setOnClickListener(this);
		clearAll.setOnClickListener(this);
		
		// Keep-screen-on defaults to true when the preference has never been set.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean prefKeepScreenOn = settings.getBoolean("prefKeepScreenOn", true);
	    if(prefKeepScreenOn){
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    }
	}
	
	/** 
     *  List all data one by one 
     */
	private void listContactsToIgnore(){
		
		AsyncTask<String, Integer, Cursor> asyn=	new AsyncTask<String, Integer, Cursor>(){
            // Created with the task, opened in doInBackground and closed together with the cursor
            // in onPostExecute.
            DatabaseConnector dbConnector=new DatabaseConnector(ContactsToIgnoreRec.this);

			@Override
			protected void onPreExecute() {		
				super.onPreExecute();
			}

			@Override
			protected Cursor doInBackground(String... params) {
				
				
				//Connect to db
				dbConnector.open();
				Cursor cursor;
				//searching all contacts to ignore
				cursor=dbConnector.getContactsToIgnore();
	
				return cursor;
				
			} 
					


			@Override
			protected void onPostExecute(Cursor result) {
				super.onPostExecute(result);
				
				// A non-empty result rebuilds items from the cursor and lets row clicks offer
				// deletion.
				if(result.getCount()!=0){

					if(!clearAll.isEnabled()){
						clearAll.setEnabled(true);
					}
					
					items.clear();
					// Column 1 is read as the name and column 2 as the number, matching the (name,
					// number) order Item takes elsewhere in this class.
					while (result.moveToNext()) {
					
						//Add name and number to ArrayList
						items.add(new Item(ContactsToIgnoreRec.this, result.getString(1), result.getString(2)));
						
					}
				
					lvAdapter.notifyDataSetChanged();
					
					 //If list is selected
					lst.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Passes the row's number, which deleteContact uses as the database
							// key, and the position, which it removes from items.
							deleteContact(items.get(position).getItemNo(), position);//get number associated with this item
							
						}
					});
					
					result.close();
					dbConnector.close();
				}else{
                	//If no contact to ignore
					items.clear();
					// Placeholder row when nothing is stored: the default_mode string as name and
					// the no_contact_ignored message as number.
					items.add(new Item(ContactsToIgnoreRec.this,resources.getString(R.string.default_mode),resources.getString(R.string.no_contact_ignored)));		
	                
					 lvAdapter.notifyDataSetChanged();
					
					  
					 //If list is selected
					 lst.setOnItemClickListener(new AdapterView.OnItemClickListener(){

						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// Clicks do nothing while the first row is the placeholder; once
							// processContact clears the placeholder and adds a contact, later
							// clicks pass this check and reach deleteContact.
							if(!items.get(0).getItemName().contains(resources.getString(R.string.default_mode))){
								deleteContact(items.get(position).getItemNo(), position);//get number associated with this item
							}
						}
					});
					 
					 
					result.close();
					dbConnector.close();
					
				}
			}	

		};
		asyn.execute("");
		
	}
	
	  LinearLayout searchLayout;
	  EditText enterRec;
	  ImageButton searchRecButton;
	  
	  /** 
	     * This part to search contacts containing the given text
	     */
	    private void searchContact(){
	    	
			// Cancelable dialog, dismissed in onPostExecute in both outcomes.
			final ProgressDialog progDialog = ProgressDialog.show(this,resources.getString(R.string.searching_contact),resources.getString(R.string.please_wait),true);
			progDialog.setCancelable(true);
			
	    	AsyncTask<String, Integer, ArrayList<String>> asyn=	new AsyncTask<String, Integer, ArrayList<String>>(){
	    		
	    		 // Read when the task is built on the UI thread, so the background loop works on a
	    		 // fixed query.
	    		 String searchFor=enterRec.getText().toString();
	    		 // Filled in step with searchResults, so index i in both lists names the same
	    		 // item; onPostExecute pairs them back up by index.
	    		 ArrayList<String> searchResultsForNumbers=new ArrayList<String>();

				@Override
				protected ArrayList<String> doInBackground(String... params) {
					
					ArrayList<String> searchResults=new ArrayList<String>();
					
				 	
		    	 try{
					 	  
					 	   // Searches the rows now shown, not the database, lowercasing both sides
					 	   // with the default locale. Example: query "ann" matches name "Anna",
					 	   // and query "0100" matches number "555 0100". If items holds the
					 	   // placeholder row, it can match too.
					 	   for (int i = 0; i < items.size(); i++) {
					 	  
					 		   //method toLowerCase use for to avoid case sensitive
					 		   if(items.get(i).getItemName().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault()))
					 		   		||items.get(i).getItemNo().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault())))
					 			{ 
					 			   searchResults.add(items.get(i).getItemName()); 
					 			   searchResultsForNumbers.add(items.get(i).getItemNo()); 
							    }  
					 	   }
					 	  
		    	   }catch(Exception e){}
					
					return searchResults;
					
					
				}
						


				@Override
				protected void onPostExecute(ArrayList<String> result) {
					super.onPostExecute(result);
					
					if(result.size()!=0){
						//If search results	
						items.clear();
						
						 for (int i = 0; i < result.size(); i++) {
   			  
							 items.add(new Item(ContactsToIgnoreRec.this, result.get(i), searchResultsForNumbers.get(i))); 
 					   }
							
						lvAdapter.notifyDataSetChanged();
						
						  progDialog.dismiss();
						  
						  backToMain=true;//Remember you are on search result page
						  	
					}else{
						//If no search results
						items.clear();
						// No match still leaves one row: the no_result string as name with an
						// empty number.
						items.add(new Item(ContactsToIgnoreRec.this,resources.getString(R.string.no_result),""));		
						lvAdapter.notifyDataSetChanged();	
						progDialog.dismiss();
						
						backToMain=true;//Remember you are on search result page
						
					}

					// With the search bar hidden, another search needs the activity reopened,
					// which finishUp does because backToMain is now set.
					searchLayout.setVisibility(View.GONE);//hide search layout

				}	

			};
			asyn.execute("");
		}
	    
	    @Override
	   	public boolean onOptionsItemSelected(MenuItem item) {
	   		super.onOptionsItemSelected(item);
	   		// Only the home (up) item is handled; any other id returns false.
	   		boolean returnValue = false;
	   		
	   		switch(item.getItemId()){
	   			case android.R.id.home://If back arrow on top is pressed 
	   				finishUp();
	   				returnValue = true;
	   				break;
	   			
	   		}
	   		return returnValue;
	   	}

		private void displayInterstitial() {
			  // If Ads are loaded, show Interstitial else show nothing.
			  if (interstitial != null && interstitial.isLoaded()) {
				interstitial.show();
				// Load ads again
				interstitial.loadAd(new AdRequest.Builder().build());
			  }
			}
	    
		@Override
		protected void onResume() {
			super.onResume();
			
				// An interstitial that has finished loading is shown on every resume, including
				// the return from the contact picker.
				displayInterstitial();				
			
		}

		@Override
		public void onPause(){
			super.onPause();
		}
		
		 /** listen back button action **/
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	       // finishUp runs first, and super.onKeyDown then still receives the back key for its
	       // default handling.
	       if (keyCode == KeyEvent.KEYCODE_BACK){   

				finishUp();

	       }
	       return super.onKeyDown(keyCode, event);
	    }
	

	    
/**
 * Becomes true once a search has replaced the full list; finishUp reads it.
 */
boolean backToMain=false;

/**
 * Used by both the up arrow and the back key. After a search it starts a fresh ContactsToIgnoreRec
 * with a slide transition, so the full list is reloaded, and finishes this one; otherwise it only
 * finishes.
 */
private void finishUp(){
	displayInterstitial();
	add=null;
	if(backToMain){
		Intent in=new Intent(this,ContactsToIgnoreRec.class);
		startActivity(in);
		overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
		finish();
	}else{
		finish();
	}
}

@Override
public void onClick(View v) {
	if(v.getId()==R.id.add){
		// Opens the system contact picker; the chosen contact's URI comes back to onActivityResult
		// under PICK_CONTACT.
		Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
	    startActivityForResult(intent, PICK_CONTACT);
	}else if(v.getId()==R.id.clear_all){
		AlertDialog.Builder d=new AlertDialog.Builder(this);				
		
		d.setTitle(resources.getString(R.string.remove_contacts_ignore));
		d.setMessage(resources.getString(R.string.wanna_remove_contacts_ignore));
		
		//Finish task
		d.setPositiveButton(resources.getString(R.string.yes), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Deletes every stored ignore entry, then restarts the activity so the reload
				// shows the placeholder row.
				DatabaseConnector dbConnector=new DatabaseConnector(getApplicationContext());
				dbConnector.deleteContactIgnore();
				
				Toast.makeText(getApplicationContext(), resources.getString(R.string.contacts_removed), Toast.LENGTH_LONG).show();	
			
				//refresh activity
				
				Intent in=new Intent(ContactsToIgnoreRec.this,ContactsToIgnoreRec.class);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				finish();
			}
		});
		d.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {

				
			}
		});
		
		// show the alert dialog
		d.show();
		
		
	}
}

@Override
public void onActivityResult(int reqCode, int resultCode, Intent data) 
	{     
	    // Canceled picks and other request codes do nothing.
	    if (resultCode == Activity.RESULT_OK) {
	        switch (reqCode) {
	        case PICK_CONTACT:
	            Uri result = data.getData();
	            // The picked URI's last segment is the contact id, used to select all phone rows
	            // of that contact.
	            String id = result.getLastPathSegment();
	            Cursor c = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[]{id}, null);
	            int phoneIdx = c.getColumnIndex(Phone.DATA);
	            int nameIdx = c.getColumnIndex(Contacts.DISPLAY_NAME);
	            int phoneType = c.getColumnIndex(Phone.TYPE);
	            
	            // More than one phone row: the user picks one number from a dialog.
	            if (c.getCount() > 1)
	            	{
	   
	                    final CharSequence[] numbers = new CharSequence[c.getCount()];
	                    int i=0;
	                if (c.moveToFirst()) 
	                	{
	                    while (c.isAfterLast() == false) 
	                        {
	                        // Each entry reads like "Mobile: 555 0100", built from the number's
	                        // type label; contactName is overwritten on each row, but every row
	                        // belongs to the same contact.
	                        String type = (String) Phone.getTypeLabel(this.getResources(), c.getInt(phoneType), "");
	                        String number = type + ": " + c.getString(phoneIdx);
	                        contactName = c.getString(nameIdx);  
	                        numbers[i++] = number;
	                        c.moveToNext();
	                        }
	                    // Множественный вариант
	                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	                    builder.setItems(numbers, new DialogInterface.OnClickListener() 
	                    	{
	                        @Override
	                        public void onClick(DialogInterface dialog, int item) 
	                        {
	                            String number = (String)numbers[item];

	                            // Recovers the number by skipping the first colon and the space
	                            // after it. Example: "Mobile: 555 0100" has its colon at index 6,
	                            // so substring(8) gives "555 0100".
	                            int index = number.indexOf(":");
	                            contactNumber = number.substring(index + 2);
	                            processContact();
	                        }
	                    });
	                    AlertDialog alert = builder.create();
	                    alert.setOwnerActivity(this);
	                    alert.show();


          
	                	}
	                }
	            else if (c.getCount() == 1) 
	            {
	                // Один вариант
	                c.moveToFirst();
	                // Exactly one phone row is used without asking.
	                contactNumber = c.getString(phoneIdx);
	                contactName = c.getString(nameIdx);
		            processContact();
	               

	            } else {
	            	// No phone rows means the contact has no number to store.
	            	Toast.makeText(getApplicationContext(), resources.getString(R.string.number_not_associated), Toast.LENGTH_LONG).show();
	            }
	            // The dialog can outlive this close because it already holds its labels in
	            // numbers.
	            c.close();
	            break;
	        }
	    }
	}
/**
 * Stores the picked contact as an ignore entry on a background task, in one of three cases, and
 * reports the outcome with a toast.
 */
private void processContact(){
	
	AsyncTask<String, Integer, String> asyn=	new AsyncTask<String, Integer, String>(){
        DatabaseConnector dbConnector=new DatabaseConnector(ContactsToIgnoreRec.this);
        String saveInfo="";
        // Set when the number is already an ignore entry, so onPostExecute leaves the list
        // unchanged.
        boolean contactAlreadyAdded=false;

		@Override
		protected String doInBackground(String... params) {
				
				dbConnector.open();
				// The first cursor is closed before cursor is reassigned in the else branch; the
				// close below takes the last one.
				Cursor cursor=dbConnector.getContactToIgnoreRecByNumber(contactNumber);
				
				if(cursor.getCount()>0){
					//1. Check if number is already added to ignore
					saveInfo=resources.getString(R.string.contact_already_added);
					contactAlreadyAdded=true;
					
				}else{
					//2. Check if contact is in save file 
					cursor.close();
					// A number already stored under the save option is switched to ignore by
					// updateSaveToIgnore instead of being inserted a second time.
					cursor=dbConnector.getContactToSaveRecByNumber(contactNumber);
					
					if(cursor.getCount()>0){
						//Remove from save options and add to ignore
						dbConnector.updateSaveToIgnore(contactNumber);//add contact to ignore
						saveInfo=resources.getString(R.string.contact_record_toIgnore);
					}else{
						//3. Add to ignore
						dbConnector.insertContactToSaveOrIgnore(contactName, contactNumber, "ignore");//add contact to ignore
						saveInfo=resources.getString(R.string.contact_added);
					}
				}
				
				cursor.close();
				dbConnector.close();
				
				
            return saveInfo;
            
        }

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// Both branches show saveInfo; only the branch for a new or switched entry also
			// updates the list.
			if(contactAlreadyAdded){
				Toast.makeText(getApplicationContext(),saveInfo, Toast.LENGTH_LONG).show();	
			}else{
				Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();	
			    
			    // Drops the placeholder row before appending, so the list keeps only real entries.
			    if(items.get(0).getItemName().contains(resources.getString(R.string.default_mode))){
			    	items.clear();
			    }
			    if(!clearAll.isEnabled()){
			    	clearAll.setEnabled(true);//enable button if is disabled
			    }
			    // Brackets are stripped only from the shown number, after the database was already
			    // written with contactNumber as picked. Example: "(555) 0100" is shown as "555
			    // 0100".
			    contactNumber=contactNumber.replaceAll("\\(","");//remove brackets
			    contactNumber=contactNumber.replaceAll("\\)","");//remove closing brackets
						
				items.add(new Item(ContactsToIgnoreRec.this, contactName, contactNumber));
				lvAdapter.notifyDataSetChanged();
			}
		}
				

	};
	asyn.execute("");
	
}

/**
 * Asks for confirmation, then deletes the entry by number in the database and removes the row at
 * itemPosition from items.
 */
private void deleteContact(final String number, final int itemPosition){
	AlertDialog.Builder d=new AlertDialog.Builder(this);				
	
	d.setTitle(resources.getString(R.string.remove_contact));
	d.setMessage(resources.getString(R.string.wanna_remove_contact));
	
	//Finish task
	d.setPositiveButton(resources.getString(R.string.remove), new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {

			DatabaseConnector dbConnector=new DatabaseConnector(getApplicationContext());
			dbConnector.deleteContact(number);
			
			items.remove(itemPosition);//remove contact number at this position from list
			
			// Removing the last real row restarts the activity, so the reload shows the
			// placeholder row instead of an empty list.
			if(items.size()==0){
				//if no records left
				Toast.makeText(getApplicationContext(), resources.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
				//refresh activity		
				Intent in=new Intent(ContactsToIgnoreRec.this,ContactsToIgnoreRec.class);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
				finish();
			}else{
				Toast.makeText(getApplicationContext(), resources.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
				lvAdapter.notifyDataSetChanged();
			}
						
		}
	});
	// Declining closes the dialog and changes nothing.
	d.setNegativeButton(resources.getString(R.string.no), new DialogInterface.OnClickListener(){

		@Override
		public void onClick(DialogInterface dialog, int which) {

			
		}
	});
	
	// show the alert dialog
	d.show();

}

}
