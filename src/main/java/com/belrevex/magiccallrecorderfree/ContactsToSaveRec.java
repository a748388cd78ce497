/*
 * Shows and edits the list of contacts whose calls are to be recorded; the list is stored through
 * DatabaseConnector and shown in a ListView. The items list backs the adapter, and every path
 * refills or trims it and then calls notifyDataSetChanged: loading from the database, searching,
 * adding a picked contact and removing a tapped one. A contact is added by opening the system
 * contact picker, resolving its phone numbers in onActivityResult, and handing the chosen name and
 * number to processContact through shared fields. Heavier steps run in AsyncTasks whose
 * onPostExecute updates the views on the main thread, and an interstitial ad is shown on resume
 * and on leaving.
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
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class ContactsToSaveRec extends ListActivity implements View.OnClickListener {

    // request code for onActivityResult()
    private static final int PICK_CONTACT = 225;

    /**
     * Public and static, so it is reachable without an instance; finishUp sets it back to null
     * when the screen is left.
     */
    public static Button add;
    Button clearAll;

    LinearLayout searchLayout;
    EditText enterRec;
    ImageButton searchRecButton;

    ListView lst;
    CustomAdapter lvAdapter;

    /**
     * Shared backing list for lvAdapter; it holds either saved contacts, search hits, or a single
     * placeholder row, and the adapter must be told after each change.
     */
    ArrayList<Item> items=new ArrayList<Item>();

    /**
     * Set once a search has replaced the list, so leaving the screen relaunches it with the full
     * list instead of just finishing.
     */
    boolean backToMain=false;
    /**
     * Filled in onActivityResult (directly or from the number picker) and read by processContact,
     * so those two must run in that order.
     */
    String contactNumber="";
    String contactName="";

	Resources r;

    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		r=getResources();

        setContentView(R.layout.contacts_to_save_rec);

        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Create ad request.
        AdRequest adRequest2 = new AdRequest.Builder().build();

        // Begin loading your interstitial.
        interstitial.loadAd(adRequest2);

        AdView adView=(AdView)findViewById(R.id.ad);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setTitle(r.getString(R.string.contacts_record));
        }

        // The adapter is bound to items before anything is loaded, so the later loads only mutate
        // items and notify.
        lvAdapter=new CustomAdapter(ContactsToSaveRec.this, items, "");
        lst= getListView();
        lst.setAdapter(lvAdapter);

        // Runs asynchronously; its onPostExecute is posted to the main thread and so cannot run
        // until onCreate returns, by which point clearAll below has been assigned.
        listContactsToSave();

        searchLayout=(LinearLayout) findViewById(R.id.search_layout);
        enterRec= (EditText) findViewById(R.id.search_rec_edit);
        searchRecButton=(ImageButton)findViewById(R.id.search_rec_button);

        add=(Button) findViewById(R.id.add);
        clearAll=(Button) findViewById(R.id.clear_all);

        searchRecButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty query is refused with a toast instead of filtering every row.
                if(!enterRec.getText().toString().equals(""))
                    searchContact();
                else
                    Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
            }
        });

        enterRec.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                try {
                    if(keyCode==KeyEvent.KEYCODE_ENTER && event.getAction()==KeyEvent.ACTION_DOWN){
                        if(!enterRec.getText().toString().equals(""))
                            searchContact();
                        else
                            Toast.makeText(getApplicationContext(), r.getString(R.string.enter_something), Toast.LENGTH_SHORT).show();
                    }

                } catch (Exception e) {
                }
                // Returning false lets the EditText still handle the key after a search is started
                // by Enter.
                return false;
            }
        });

        add.setOnClickListener(this);
        clearAll.setOnClickListener(this);

        SharedPreferences sharedPrefs=PreferenceManager.getDefaultSharedPreferences(this);
        // default 'true' for screen on check.
        boolean screenOn=sharedPrefs.getBoolean("prefKeepScreenOn", true);
        if(screenOn)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean returnValue=false;

        // Only the action bar's up button is handled; it leaves through finishUp so the
        // interstitial and backToMain logic still apply.
        switch(item.getItemId()){
            case android.R.id.home:
                finishUp();
                returnValue=true;
                break;
        }
        return returnValue;
    }

    private void listContactsToSave(){
        // Loads the saved contacts off the main thread, then fills items and picks the row click
        // behaviour to match.
        AsyncTask<String, Integer, Cursor> asyn=new AsyncTask<String, Integer, Cursor>() {
            DatabaseConnector dbConnector=new DatabaseConnector(ContactsToSaveRec.this);

            protected void onPreExecute(){
                super.onPreExecute();
            };
            @Override
            protected Cursor doInBackground(String... params) {
                dbConnector.open();
                Cursor cursor=dbConnector.getContactsToSave();

                return cursor;
            }
            protected void onPostExecute(Cursor result){
                super.onPostExecute(result);

                // With saved rows, clear all is enabled and tapping any row asks to delete that
                // row's number.
                if(result.getCount()!=0){

                    if(!clearAll.isEnabled())
                        clearAll.setEnabled(true);

                    items.clear();

                    while(result.moveToNext()){
                        // Columns 1 and 2 of each row are passed to Item and read back later as
                        // the row's name and number.
                        items.add(new Item(ContactsToSaveRec.this, result.getString(1), result.getString(2)));
                    }
                    lvAdapter.notifyDataSetChanged();

                    lst.setOnItemClickListener(new OnItemClickListener(){
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                            deleteContact(items.get(position).getItemNo(), position);
                        }
                    });

                    result.close();
                    dbConnector.close();
                }else{
                    // With nothing saved, a single placeholder row describes the default mode, so
                    // the list is never shown empty.
                    items.clear();
                    items.add(new Item(ContactsToSaveRec.this, r.getString(R.string.default_mode), r.getString(R.string.all_contacts_except_ignored)));
                    lvAdapter.notifyDataSetChanged();

                    lst.setOnItemClickListener(new OnItemClickListener(){
                        public void onItemClick(AdapterView<?> arg0, View arg1,
                                                int position, long arg3) {
                            // The placeholder cannot be deleted; the check on row 0 lets taps
                            // through only once a real contact has replaced the placeholder.
                            if(!items.get(0).getItemName().contains(r.getString(R.string.default_mode)))
                                deleteContact(items.get(position).getItemNo(), position);
                        }
                    });

                    result.close();
                    dbConnector.close();
                }
            }
        };
        asyn.execute("");
    }
    /**
     * Filters the rows already in items, not the database, and shows the matches in place of the
     * full list.
     */
    private void searchContact(){
        // Cancelable so the user can dismiss the spinner; the search itself still completes.
        final ProgressDialog progDialog=ProgressDialog.show(ContactsToSaveRec.this, r.getString(R.string.searching_contact), r.getString(R.string.please_wait), true);
        progDialog.setCancelable(true);

        AsyncTask<String, Integer, ArrayList<String>> asyn=new AsyncTask<String, Integer, ArrayList<String>>() {
            String searchFor=enterRec.getText().toString();
            // Kept in step with searchResults: index i in both lists belongs to the same matched
            // row, and onPostExecute pairs them by that index.
            ArrayList<String> searchResultsForNumbers=new ArrayList<String>();

            protected ArrayList<String> doInBackground(String... params) {
                ArrayList<String> searchResults=new ArrayList<String>();
                try {
                    for (int i=0; i<items.size(); i++) {
                        // A row matches when the query appears anywhere in its name or number,
                        // ignoring case under the default locale; for example the query 55 matches
                        // a number 555-1234.
                        if ((items.get(i).getItemName().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault())))
                                ||(items.get(i).getItemNo().toLowerCase(Locale.getDefault()).contains(searchFor.toLowerCase(Locale.getDefault())))) {
                            searchResults.add(items.get(i).getItemName());
                            searchResultsForNumbers.add(items.get(i).getItemNo());
                        }
                    }
                    return searchResults;
                }catch (Exception e) {
                    return searchResults;
                }
            }
            protected void onPostExecute(ArrayList<String> result) {
                super.onPostExecute(result);
                if (result.size()!=0) {
                    items.clear();

                    for (int i=0; i<result.size(); i++) {
                        items.add(new Item(ContactsToSaveRec.this, result.get(i), searchResultsForNumbers.get(i)));
                    }
                    lvAdapter.notifyDataSetChanged();
                    progDialog.dismiss();

                    // The list now shows only matches, so leaving must reload the screen to get
                    // the full list back.
                    backToMain=true;
                }
                else {
                    items.clear();
                    // With no match a single no-result row is shown, and its number is empty.
                    items.add(new Item(ContactsToSaveRec.this, r.getString(R.string.no_result), ""));
                    lvAdapter.notifyDataSetChanged();
                    progDialog.dismiss();

                    backToMain=true;
                }
                // The search bar is hidden after any search, so another search needs the screen
                // reloaded.
                searchLayout.setVisibility(View.GONE);
            }
        };
        asyn.execute("");
    }

    private InterstitialAd interstitial;

    /**
     * Shows the ad only when one has finished loading, then starts loading the next one so a later
     * call can show it.
     */
    private void displayInterstitial() {
        // If the Interstitial Ad is successfully loaded then show.
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            // again load the interstitial.
            interstitial.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayInterstitial();
    }
    public void onPause() {
        super.onPause();
    }
    /**
     * Back leaves through finishUp first; the call to super still runs afterwards.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode==KeyEvent.KEYCODE_BACK){
            finishUp();
            }
        return super.onKeyDown(keyCode, event);

    }
    /**
     * Common exit path for the up button and Back.
     */
    private void finishUp(){
        displayInterstitial();

        add=null;

        // After a search the activity is started again with a slide animation so the full list is
        // reloaded; otherwise it simply finishes.
        if(backToMain){
            Intent in=new Intent(this, ContactsToSaveRec.class);
            startActivity(in);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            finish();
        }else
            finish();
    }
    @Override
    public void onClick(View v) {
        // open contacts on clicking this
        if(v.getId()==R.id.add){
            Intent intent=new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // The picked contact comes back in onActivityResult under the PICK_CONTACT request
            // code.
            startActivityForResult(intent,PICK_CONTACT);
        }
        if(v.getId()==R.id.clear_all){
            AlertDialog.Builder d=new AlertDialog.Builder(this);
            d.setTitle(r.getString(R.string.remove_contacts_record));
            d.setMessage(r.getString(R.string.wanna_remove_contacts_record));
            d.setPositiveButton(r.getString(R.string.yes), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                    // After the stored list is cleared, the activity restarts itself so
                    // listContactsToSave runs again and shows the placeholder row.
                    new DatabaseConnector(getApplicationContext()).deleteContactSave();

                    Toast.makeText(getApplicationContext(), r.getString(R.string.contacts_removed), Toast.LENGTH_LONG).show();

                    Intent in=new Intent(ContactsToSaveRec.this, ContactsToSaveRec.class);
                    startActivity(in);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();

                }
            });
            d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            d.show();
        }
    }
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // Only a successful pick from this screen's own request is handled; a cancelled picker
        // does nothing.
        if (resultCode==Activity.RESULT_OK && reqCode==PICK_CONTACT) {
            Uri result = data.getData();
            // get the contact id from the Uri
            String id = result.getLastPathSegment();
            // query for the phone numbers of this contact
            Cursor c = getContentResolver().query(Phone.CONTENT_URI,
                    null, Phone.CONTACT_ID + "=?", new String[]{id}, null);

            // Column indexes are looked up once and reused for every row of the cursor.
            int phoneIdx = c.getColumnIndex(Phone.NUMBER);
            int nameIdx=c.getColumnIndex(Phone.DISPLAY_NAME);
            int phoneType=c.getColumnIndex(Phone.TYPE);

            if (c.getCount()>1) {
                // contact has multiple phone numbers
                final CharSequence[] numbers=new CharSequence[c.getCount()];
                int i=0;
                if (c.moveToFirst()) {
                    while (!c.isAfterLast()) {
                        // mobile, work, ...
                        final String type = (String) Phone.getTypeLabel(getResources(),
                                c.getInt(phoneType), "");
                        // number itself
                        final String number = type + ": " + c.getString(phoneIdx);
                        // contact name
                        contactName=c.getString(nameIdx);
                        // add to the list of available numbers
                        numbers[i++]=number;

                        c.moveToNext();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setItems(numbers, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {

                            // Recovers the bare number from the label; for Mobile: 555 1234 the
                            // colon is at index 6, so substring(8) gives 555 1234.
                            String number=(String)numbers[item];
                            // get actual phone number delimiter ':'
                            int index=number.indexOf(":");
                            contactNumber=number.substring(index+2);

                            // Runs only after the user picks a number; the dialog reads the
                            // numbers array, not the cursor, so closing the cursor below does not
                            // affect it.
                            processContact();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setOwnerActivity(this);
                    alert.show();
                }
            }else if(c.getCount()==1){
                // so there is just one number associated with the contact
                c.moveToFirst();
                // With a single phone row no choice is offered and the contact is saved at once.
                contactNumber=c.getString(phoneIdx);
                contactName=c.getString(nameIdx);

                processContact();
            }else{
                // so there is no number associated with this contact
                Toast.makeText(getApplicationContext(), r.getString(R.string.number_not_associated), Toast.LENGTH_LONG).show();
            }
            // Reached on every branch, including before a number is chosen in the dialog.
            c.close();
        }
    }
    /**
     * Saves contactNumber to the record list in the background, with one of three outcomes, each
     * reported by its own message.
     */
    private void processContact(){
        AsyncTask<String, Integer, String> asyn=new AsyncTask<String, Integer, String>() {
            DatabaseConnector dbConnector=new DatabaseConnector(ContactsToSaveRec.this);
            String saveInfo="";
            boolean contactAlreadyAdded=false;

            @Override
            protected String doInBackground(String... params) {
                dbConnector.open();
                // A number already on the save list is left as it is and only reported.
                Cursor cursor=dbConnector.getContactToSaveRecByNumber(contactNumber);
                if(cursor.getCount()>0){
                    saveInfo=r.getString(R.string.contact_already_added);
                    contactAlreadyAdded=true;
                }else{
                    // The first cursor is closed before being replaced; the close after the
                    // branches then closes whichever cursor is current.
                    cursor.close();
                    cursor=dbConnector.getContactToIgnoreRecByNumber(contactNumber);
                    if(cursor.getCount()>0){
                        // A number found on the ignore list is switched to recording through
                        // updateIgnoreToSave instead of being inserted a second time.
                        dbConnector.updateIgnoreToSave(contactNumber);
                        saveInfo=r.getString(R.string.contact_ignore_toRecord);
                    }else{
                        // A number on neither list is inserted with the save marker.
                        dbConnector.insertContactToSaveOrIgnore(contactName, contactNumber, "save");
                        saveInfo=r.getString(R.string.contact_added);
                    }
                }
                cursor.close();
                dbConnector.close();
                return saveInfo;
            }
            protected void onPostExecute(String result){
                super.onPostExecute(result);
                if(contactAlreadyAdded){
                    Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
                }else{
                    Toast.makeText(getApplicationContext(), saveInfo, Toast.LENGTH_LONG).show();
                    // Adding the first real contact removes the placeholder row so it does not sit
                    // beside the new contact.
                    if(items.get(0).getItemName().contains(r.getString(R.string.default_mode)))
                        items.clear();

                    if(!clearAll.isEnabled())
                        clearAll.setEnabled(true);

                    // Parentheses are stripped only from the row shown in the list; the database
                    // write above has already used the number as picked, so (555) 123 is stored as
                    // is but displayed as 555 123.
                    contactNumber=contactNumber.replaceAll("\\(", "");
                    contactNumber=contactNumber.replaceAll("\\)", "");
                    items.add(new Item(ContactsToSaveRec.this, contactName, contactNumber));
                    lvAdapter.notifyDataSetChanged();
                }
            }
        };
        asyn.execute("");
    }
    /**
     * Asks for confirmation, then removes the number from the database and the row at itemPosition
     * from the list.
     */
    private void deleteContact(final String number, final int itemPosition){
        AlertDialog.Builder d=new AlertDialog.Builder(this);
        d.setTitle(r.getString(R.string.remove_contact));
        d.setMessage(r.getString(R.string.wanna_remove_contact));
        d.setPositiveButton(r.getString(R.string.remove), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                // The database removal is by number, while the list removal is by position, so
                // both must refer to the same row.
                new DatabaseConnector(getApplicationContext()).deleteContact(number);

                items.remove(itemPosition);

                // When the last row goes, the activity restarts so the reload shows the
                // placeholder row instead of an empty list.
                if(items.size()==0){
                    Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();

                    Intent in=new Intent(ContactsToSaveRec.this, ContactsToSaveRec.class);
                    startActivity(in);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    finish();
                }else{
                    Toast.makeText(getApplicationContext(), r.getString(R.string.contact_removed), Toast.LENGTH_LONG).show();
                    lvAdapter.notifyDataSetChanged();
                }
            }
        });
        d.setNegativeButton(r.getString(R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        d.show();
    }
}
