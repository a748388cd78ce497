/*
 * Binds a list of Item objects to ListView rows. Each row shows the item's name, a caption, a
 * contact photo and a checked state; the caption is either the size of the matching recording file
 * or the item's number. getView reuses each row's ViewHolder through a view tag and fills the
 * texts. It then starts a background task that scans the phone contacts for a number found in the
 * item's name or number and, if the row still shows that item when the task finishes, puts that
 * contact's photo in the row's image. The checked state is read back from the parent ListView on
 * every bind, so selection survives row recycling.
 */
package fr.velletro.selectablelisttutorial;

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
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magiccallrecorderfree.Item;
import com.belrevex.magiccallrecorderfree.R;

import fr.velletro.widget.CheckableRelativeLayout;

import java.io.File;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.List;

// Our own adapter class, extended from the base ArrayAdapter: 
public class ItemListAdapter extends ArrayAdapter<Item> {
	Context context;
	private LayoutInflater li;
	/**
	 * Holds only the task started by the latest getView call; each bind replaces it.
	 */
	AsyncTask<String,Void,Bitmap> contactPhotoTask;
	/**
	 * Directory holding the recording files; an empty string turns off file-size captions, and a
	 * null one throws inside getView's try, so the caption falls back to the item number.
	 */
	String recordingPath;

	public ItemListAdapter(Context context, List<Item> items, String recpath) {
		// Resource id 0 is passed because getView inflates its own row layout and never uses
		// ArrayAdapter's default row.
		super(context, 0, items);
		this.li = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		recordingPath = recpath;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Item item  = getItem(position); 
		ViewHolder holder;
		if(convertView == null){
			convertView = li.inflate(R.layout.item, null);
			holder = new ViewHolder(convertView);
			// The holder is stored under a key so later binds of this recycled view skip the
			// findViewById lookups.
			convertView.setTag(R.id.holder, holder);			
		} else{
			holder = (ViewHolder) convertView.getTag(R.id.holder);
		}
		holder.id.setText(item.getItemName());
		try{
			// Only names containing one of these three extensions are treated as recordings whose
			// size is shown.
			if(recordingPath.equals("") == false && (item.getItemName().contains(".3gp") || item.getItemName().contains(".mp4") || item.getItemName().contains(".amr"))){
				File f = new File(recordingPath+"/"+item.getItemName());
				// Under 1000000 bytes the size is divided by 1024 and shown as kb, otherwise it is
				// divided by 1000000 and shown as mb; 2048 bytes gives 2.00kb and 1500000 gives
				// 1.50mb.
				if(f.length()<1000000)
					holder.caption.setText(context.getResources().getString(R.string.file_size)+": "+(new DecimalFormat("####0.00").format((double)f.length()/1024)+"kb"));	
				else
					holder.caption.setText(context.getResources().getString(R.string.file_size)+": "+(new DecimalFormat("####0.00").format((double)f.length()/1000000)+"mb"));		
			}
			else
				holder.caption.setText(item.getItemNo());
		}
		catch(Exception e){			
			// Any exception in the size branch leaves the item number as the caption.
			holder.caption.setText(item.getItemNo());
		}

		holder.id.setTextSize(18);
		holder.id.setTextColor(Color.parseColor("#7b519d"));
		holder.id.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
		holder.id.setText(item.getItemName());
		holder.caption.setTextSize(16);
		holder.caption.setTextColor(Color.BLACK);
		checkAndSetContactPhoto(context,item, holder.iv);

		// The parent must be a ListView, since the checked state comes from its choice mode.
		ListView lv = (ListView)parent;

		// Set on every bind so a recycled row does not keep the checked state of the item it
		// showed before.
		holder.layout.setChecked(lv.isItemChecked(position));

		return convertView;
	}

	/**
	 * Ids come from the items, and hasStableIds below promises the ListView that each item keeps
	 * its id across data changes.
	 */
	@Override
	public long getItemId(int position) {
		return getItem(position).getId();
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}
	
	private void checkAndSetContactPhoto( final Context context,final Item item,
			final ImageView iV) {
		// The blank avatar is set first so a recycled row never keeps the previous contact's photo
		// while the lookup runs; the tag names the item the row shows now, so a late lookup for
		// its earlier item sets no photo.
		iV.setImageDrawable(context.getResources().getDrawable(R.drawable.blank_avatar));
		iV.setTag(item);
		// Create a background task to avoid blocking the UI thread
		
		contactPhotoTask = new AsyncTask<String, Void, Bitmap>() {
			
			// Set only in doInBackground; it stays null if no contact number matches, so the row
			// keeps the blank avatar.
			Bitmap bitmap = null;
			
			@Override
			protected void onPreExecute() {
				
				super.onPreExecute();
			}
			String contactNumber = "";
			// Only the number column is read from the full list of phone entries.
			String [] projection  = {ContactsContract.CommonDataKinds.Phone.NUMBER};
			@Override
			protected Bitmap doInBackground(String... params) {
				
				Cursor phones= context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,projection,null,null,null);
				while (phones.moveToNext()) 
				{
				    
				    contactNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				   
				    // Spaces, dashes and parentheses are stripped so that differently formatted
				    // numbers compare as plain characters.
				    contactNumber= contactNumber.replaceAll("\\s+","");
				    contactNumber= contactNumber.replaceAll("-","");
				    contactNumber = contactNumber.replaceAll("\\(", "");
				    contactNumber = contactNumber.replaceAll("\\)", "");
				    String itemName = item.getItemName().replaceAll("\\s+","");
				    String itemNo = item.getItemNo().replaceAll("\\s+", "");
				    
				    itemName = itemName.replaceAll("-","");
				    itemNo = itemNo.replaceAll("-", "");
				    
				    // The 00 prefix lets a contact stored in 00 international form match item text
				    // without it; item number 33 6 12 34 56 78 becomes 0033612345678, which
				    // contains contact 0033612345678.
				    itemName = "00".concat(itemName);
				    itemNo  = "00".concat(itemNo);
				    
				   
				    // A contact matches when its normalised number occurs in either text and has
				    // at least four characters, which keeps very short numbers from matching
				    // almost anything.
				    if((itemName.contains(contactNumber) && contactNumber.length()>=4)||(itemNo.contains(contactNumber)&&contactNumber.length()>=4))
				    {
				    	
				    	Uri phoneUri, uri;
						Cursor cursor;
						long contactId=0;
						InputStream input;

						// The matched number is looked up again to get the contact id that the
						// photo stream needs.
						phoneUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber));
						cursor = context.getContentResolver().query(phoneUri, new String[] {PhoneLookup._ID}, null, null, null);

						if (cursor.moveToFirst()) {
							contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
							uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
							input = Contacts.openContactPhotoInputStream(context.getContentResolver(), uri);
							BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		    	          	
			            	bmOptions.inSampleSize = 1;
			            	// The photo is decoded at full size, and each later matching number
			            	// that resolves to a contact replaces the bitmap, so the last such
			            	// match in the scan decides the photo.
			            	bitmap = BitmapFactory.decodeStream(input,null,bmOptions);
					}
				    
						cursor.close();
				    }
				
			}
				phones.close();
				return bitmap;
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// Comparing the tag with this item skips the photo if the row has since been
				// rebound to another item.
				if (bitmap != null && iV.getTag() == item) {
					iV.setImageBitmap(bitmap);
				}
			}

			
		};

		// Execute the task with the required parameter
		contactPhotoTask.execute("");
		
	}

	/**
	 * Caches the four child views of one row so that rebinding a recycled row needs no view
	 * lookups.
	 */
	public static class ViewHolder {
		public TextView id;
		public TextView caption;
		public ImageView iv;
		public CheckableRelativeLayout layout;

		public ViewHolder(View base) {
			id = ((TextView) base.findViewById(R.id.itemId));
			caption = ((TextView) base.findViewById(R.id.itemCaption));
			iv = ((ImageView) base.findViewById(R.id.iv));
			layout = ((CheckableRelativeLayout) base.findViewById(R.id.layout));
		}
	}
}
