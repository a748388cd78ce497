/*
 * Builds one horizontal list row with an icon on the left and, on the right, a vertical pair of
 * texts: a name and a detail line. The icon starts as a blank avatar while a background task
 * searches the phone's contacts for a number matching the item, and it swaps in that contact's
 * photo when one decodes. Rows whose name equals one of six string resources get a fixed action
 * icon instead. For recording file names the detail line shows the file's size; otherwise it shows
 * the item's number.
 */
package com.belrevex.magiccallrecorderfree;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;

public class CustomAdapterView extends LinearLayout {

 ImageView ivLogo;


 /**
  * Handle to the most recent photo lookup started by checkAndSetContactPhoto; each call replaces
  * it.
  */
 AsyncTask<String, Void, Bitmap> contactPhotoTask;

 // constructor that builds the views of a single list item
 public CustomAdapterView(Context context, Item item, String recordingPath) {

  // call super
  super(context);

  // set oritentation of views
  setOrientation(HORIZONTAL);

  // set padding for the entire item view wrapper
  setPadding(0, 0, 0, 19);

  // set layout parameters for for ImageView control
  LayoutParams ivItemLogoParams = new LayoutParams(
    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  ivItemLogoParams.setMargins(10, 15,10, 0);

  // declare ImageView; contact photo by default, action icon for action items
  ImageView ivLogo = new ImageView(context);
  // The asynchronous contact-photo lookup starts before the action checks below, so for ordinary
  // rows the blank avatar stays until the task delivers a photo.
  checkAndSetContactPhoto(context, item, ivLogo);

  // Item names are compared to localized string resources, so a row is treated as an action only
  // when its name matches the resource text exactly.
  if(item.getItemName().equals(context.getResources().getString(R.string.play))) ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.rec_icon));
  else if(item.getItemName().equals(context.getResources().getString(R.string.delete))) ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.delete));
  else if(item.getItemName().equals(context.getResources().getString(R.string.share))) ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.share));
  else if(item.getItemName().equals(context.getResources().getString(R.string.call))) ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.call));
  else if(item.getItemName().equals(context.getResources().getString(R.string.record_not))) ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.delete_contact));
  else if(item.getItemName().equals(context.getResources().getString(R.string.upload_dropbox))) ivLogo.setImageDrawable(context.getResources().getDrawable(R.drawable.dropbox));



  addView(ivLogo, ivItemLogoParams);

  // set layout parameters for LinearLayout that holds item name and number
  LayoutParams llItemNameNumParams = new LayoutParams(
    LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
  llItemNameNumParams.setMargins(0, 15, 0, 15);

  // declare LinearLayout control
  LinearLayout ll = new LinearLayout(context);
  ll.setOrientation(LinearLayout.VERTICAL);
  ll.setGravity(Gravity.BOTTOM);

  // declare TextView and set value for item name
  TextView tvName = new TextView(context);
  tvName.setTextSize(18);
  tvName.setTextColor(Color.parseColor("#7b519d"));
  tvName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
  tvName.setText(item.getItemName());
  ll.addView(tvName);

  // declare TextView and set value for item number
  TextView tvNumber = new TextView(context);
  tvNumber.setTextSize(16);
  tvNumber.setTextColor(Color.BLACK);
  boolean isRecordingList=true;
  try{
   // A row counts as a recording only when a folder path was given and the name contains .3gp,
   // .mp4 or .amr; any other row shows the item number instead, and any exception here also falls
   // back to the item number.
   if(recordingPath.equals("") || (!item.getItemName().contains(".3gp") && !item.getItemName().contains(".mp4") && !item.getItemName().contains(".amr"))) isRecordingList=false;
   if(isRecordingList==true) {
    final File file = new File(recordingPath + "/" + item.getItemName());
    // Sizes under 1000000 bytes are divided by 1024 and shown as kb, and larger ones are divided
    // by 1000000 and shown as mb: 512000 bytes gives 500.00kb, and 2500000 gives 2.50mb.
    if (file.length() < 1000000)
     tvNumber.setText(context.getResources().getString(R.string.file_size) + ": " + new DecimalFormat("####0.00").format((double) (file.length()) / 1024) + "kb");
    else
    tvNumber.setText(context.getResources().getString(R.string.file_size) + ": " + new DecimalFormat("####0.00").format((double) (file.length()) / 1000000) + "mb");
   }
   else
    if(item.getItemNo().equals("")) {
     // An empty number hides the second line entirely, so the row keeps no blank space under the
     // name.
     tvNumber.setVisibility(View.GONE);
    }else
    tvNumber.setText(item.getItemNo());
  }catch(Exception e){tvNumber.setText(item.getItemNo());}
  ll.addView(tvNumber);

  // add view (ImageView and LinearLayout) to our CustomAdapterView instance
  addView(ll, llItemNameNumParams);



 }

 private void checkAndSetContactPhoto(final Context context, final Item item, final ImageView iV){

  // The blank avatar is the placeholder; onPostExecute only replaces it with a non-null bitmap, so
  // an empty lookup leaves it in place.
  iV.setImageDrawable(context.getResources().getDrawable(R.drawable.blank_avatar));
   contactPhotoTask = new AsyncTask<String, Void, Bitmap>() {
    String contactNumber = "";
    String[] projection = {
      ContactsContract.CommonDataKinds.Phone.NUMBER};
    Bitmap bitmap = null;

    @Override
    protected void onPreExecute() {
     super.onPreExecute();
    }

    @Override
    protected Bitmap doInBackground(String... params) {
     // Every phone number on the device is read on the background thread, because scanning the
     // whole contacts provider would otherwise run on the UI thread.
     Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
     while (cursor.moveToNext()) {
      contactNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
      // Spaces and hyphens are stripped from both sides before comparing; parentheses are removed
      // from the contact number only when the context's class is exactly ContactsToSaveRec or
      // ContactsToIgnoreRec.
      contactNumber = contactNumber.replaceAll("\\s+", "");
      contactNumber = contactNumber.replaceAll("-", "");
      try {
       if (context.getClass() == ContactsToSaveRec.class || context.getClass() == ContactsToIgnoreRec.class) {
        contactNumber = contactNumber.replaceAll("\\(", "");
        contactNumber = contactNumber.replaceAll("\\)", "");
       }
      }catch(Exception e){}
      String readNumberItem = item.getItemName().replaceAll("\\s+", "");
      String readNumberItem2 = item.getItemNo().replaceAll("\\s+","");
      readNumberItem = readNumberItem.replaceAll("-","");
      readNumberItem2 = readNumberItem2.replaceAll("-","");
      // Prefixing 00 lets a contact stored with a 00 prefix still be a substring: item number
      // 44201234 becomes 0044201234 and matches contact 0044201234. Both the item name and the
      // item number are tried.
      readNumberItem = "00".concat(readNumberItem);
      readNumberItem2 = "00".concat(readNumberItem2);
      // A match needs the contact number inside the item text and at least four characters long,
      // so very short entries don't match everything. The loop keeps going after a match, so a
      // later matching contact's decode replaces an earlier bitmap.
      if ((readNumberItem.contains(contactNumber) && contactNumber.length() >= 4)||
        (readNumberItem2.contains(contactNumber) && contactNumber.length() >= 4)) {
       // The matched number is resolved to a contact id through PhoneLookup, and that id selects
       // the contact whose photo stream is opened.
       Uri personUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));

       Cursor cur = context.getContentResolver().query(
         personUri,
         new String[]{
           ContactsContract.PhoneLookup._ID
         }, null, null, null);
       if (cur.moveToFirst()) {
        long personId = cur.getLong(cur.getColumnIndex(ContactsContract.PhoneLookup._ID));
        Uri finalUri = ContentUris.withAppendedId(
          ContactsContract.Contacts.CONTENT_URI,
          personId);
        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
          finalUri);

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // An inSampleSize of 1 decodes the photo at full resolution.
        bmOptions.inSampleSize = 1;
        bitmap = BitmapFactory.decodeStream(input , null, bmOptions);



       }
       cur.close();


      }
     }
     cursor.close();
     return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap b) {
     if(b!=null){
      iV.setImageBitmap(b);
     }
    }
   };
  // doInBackground ignores the string argument.
  contactPhotoTask.execute("");

 }

}
