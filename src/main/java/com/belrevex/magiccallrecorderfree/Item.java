/*
 * Orders recording list entries by one of five keys, chosen through static state shared by every
 * instance: the text after a time-stamp label read as a date, the text after a duration label, the
 * text after a contact label, the whole name, or the size of the named file under a recording
 * folder. compareTo picks the key for the current mode and direction, and falls back to name order
 * when neither name has the key or a mode's try catches an exception. The Context constructor
 * resets the mode to 0 ascending, so SetSortType must be called after the items are built and
 * before they are sorted.
 */
package com.belrevex.magiccallrecorderfree;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Item implements Comparable<Item> {
	
	private long id;
	private String itemName;
	private String itemNo;
	private String caption;
	/**
	 * Mode, direction and folder are static, so one SetSortType call changes the order of every
	 * Item, and the values last set apply to all later sorts.
	 */
	private static int SortType;
	private static boolean Ascend;
	private static String recordingPath;
	
	/**
	 * Set only by the Context constructor; compareTo reads the label strings from it in modes 0 to
	 * 2.
	 */
	private Resources resources;
	
	
	public Item(Context c, String itemName, String itemNo) 
	{
		this.itemName = itemName;
		this.itemNo = itemNo;
		SortType = 0;
		Ascend = true;
		resources = c.getResources();
	}
	
	/**
	 * Fills only id and caption, leaving itemName and resources unset.
	 */
	public Item(long id, String caption) 
    {
        this.id = id;
        this.caption = caption;
    }
	
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getCaption() {
		return caption;
	}
	
	/**
	 * Sets all three shared values at once; recPath is read only by mode 4, which joins it with
	 * "/" and the item name.
	 */
	public static void SetSortType(int SortType, boolean ascend, String recPath) 
	{
		Item.SortType = SortType;
		Item.Ascend = ascend;
		Item.recordingPath = recPath;
	}
	
	public String getItemName() {
		return itemName;
	}
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	public String getItemNo() {
		return itemNo;
	}
	public void setItemNo(String itemNo) {
		this.itemNo = itemNo;
	}
	
	
	@Override
	public int compareTo(Item oi) 
	{
		String TS1, TS2;
		TS2 = null;
		TS1 = null;
		StringBuilder sB;
		
		switch(SortType) 
		{
		case 0:
			// Compares the text after the label when both names carry it; a name without it sorts
			// after every name with it, and two names without it fall through to plain name order.
			if(oi.getItemName().contains(resources.getString(R.string.time_stamp)) && this.getItemName().contains(resources.getString(R.string.time_stamp))) {
				// split reads the label as a regular expression, and index 1 is the text after its
				// first occurrence. TS1 comes from the other item, so with Ascend true the later
				// stamp sorts first.
				TS1 = oi.getItemName().split(resources.getString(R.string.time_stamp))[1];
				TS2 = this.getItemName().split(resources.getString(R.string.time_stamp))[1];
				// The stamp reads day first in 12-hour time, so two stamps that differ compare as
				// dates: as text, 01-02-2026 would sort below 30-01-2026 and 01-00-PM below 11-00-AM.
				SimpleDateFormat stamp = new SimpleDateFormat("dd-MM-yyyy hh-mm-aa", Locale.getDefault());
				Date D1 = stamp.parse(TS1, new ParsePosition(0)), D2 = stamp.parse(TS2, new ParsePosition(0));
				// A stamp that does not parse gives null, and equal dates also drop to text order
				// of the stamps.
				if(D1 != null && D2 != null && !D1.equals(D2)) {
					return Ascend ? D1.compareTo(D2) : D2.compareTo(D1);
				}
				if(Ascend) {
					return TS1.compareTo(TS2);
				}
				else {
					return TS2.compareTo(TS1);
				}
			}
			else if(oi.getItemName().contains(resources.getString(R.string.time_stamp)) || this.getItemName().contains(resources.getString(R.string.time_stamp))) {
				return this.getItemName().contains(resources.getString(R.string.time_stamp)) ? -1 : 1;
			}
			break;
		case 1:
			try {
				if(oi.getItemName().contains(resources.getString(R.string.duration)) && this.getItemName().contains(resources.getString(R.string.duration))) {
					TS1 = oi.getItemName().split(resources.getString(R.string.duration))[1];
					TS2 = this.getItemName().split(resources.getString(R.string.duration))[1];
					// Text of length 10 gets a '0' after its first character, making it 11 long so
					// it lines up position by position with longer text; text containing "min"
					// then gets a '9' after its first character, which sorts it above text that
					// shares that first character.
					if(TS1.length()==10) {
						sB = new StringBuilder(TS1);
						sB.insert(1, "0");
						TS1 = sB.toString();
					}
					if(TS1.contains("min")) {
						sB = new StringBuilder(TS1);
						sB.insert(1, "9");
						TS1 = sB.toString();
					}
					if(TS2.length()==10) {
						sB = new StringBuilder(TS2);
						sB.insert(1, "0");
						TS2 = sB.toString();
					}
					if(TS2.contains("min")) {
						sB = new StringBuilder(TS2);
						sB.insert(1, "9");
						TS2 = sB.toString();
					}
					// As in mode 0, TS1 belongs to the other item, so Ascend true puts the larger
					// adjusted text first.
					if(Ascend) 
					{
						return TS1.compareTo(TS2);
					}
					else
					{
						return TS2.compareTo(TS1);
					}
				}
				else if(oi.getItemName().contains(resources.getString(R.string.duration)) || this.getItemName().contains(resources.getString(R.string.duration))) {
					return this.getItemName().contains(resources.getString(R.string.duration)) ? -1 : 1;
				}
			}
			catch(Exception e) {}
			break;
		case 2:
			try {
				// Ascending here yields ascending contact text, the reverse of modes 0, 1 and 4.
				if(oi.getItemName().contains(resources.getString(R.string.with)) && this.getItemName().contains(resources.getString(R.string.with))) {
					TS1 = oi.getItemName().split(resources.getString(R.string.with))[1];
					TS2 = this.getItemName().split(resources.getString(R.string.with))[1];
					if(Ascend) 
					{	
						return TS2.compareTo(TS1);
					}
					else 
					{  
						return TS1.compareTo(TS2);
					}
				}
				else if(oi.getItemName().contains(resources.getString(R.string.with)) || this.getItemName().contains(resources.getString(R.string.with))) {
					return this.getItemName().contains(resources.getString(R.string.with)) ? -1 : 1;
				}
			} catch (Exception e) {}
			break;
		case 3:
			try {
				if(Ascend) {
					return this.itemName.compareTo(oi.getItemName());
				}
				else {
					return oi.getItemName().compareTo(this.itemName);
				}
			} catch (Exception e) {}
			break;
		case 4:
			try {
				// Only the other item's name is checked for a .3gp, .mp4 or .amr extension; an
				// empty path, or any exception such as a null path, leaves the pair to name order.
				// A missing file has length 0 and becomes "000kb".
				if(!recordingPath.equals("") && (oi.getItemName().contains(".3gp") || oi.getItemName().contains(".mp4") || oi.getItemName().contains(".amr"))) {
					File f = new File(recordingPath + "/" + oi.getItemName());
					// Sizes under 1,000,000 bytes become KiB with "kb", padded to three digits so they
					// compare as text ("020kb" below "100kb"), larger ones whole MB with "mb"; e.g.
					// 2,500,000 bytes gives "2mb".
					if(f.length()<1000000) { 
						TS1 = String.format(Locale.US, "%03dkb", f.length()/1024);
					} 
					else {
						TS1 = f.length()/1000000 + "mb";
					}
					File fc = new File(recordingPath + "/" + this.itemName);
					if(fc.length()<1000000) { 
						TS2 = String.format(Locale.US, "%03dkb", fc.length()/1024);
					} 
					else {
						TS2 = fc.length()/1000000 + "mb";
					}
					// MB sizes get a leading 'a', which sorts above any digit, so every MB size
					// ranks above every KiB size; one-digit values also get a '0' so values up to
					// two digits compare numerically, e.g. "2mb" becomes "a02mb", below "a15mb".
					if(TS1.contains("mb")) {
						sB = new StringBuilder(TS1);
						if(TS1.length() <=3) {
							sB.insert(0, "0");
						}
						sB.insert(0, "a");
						TS1 = sB.toString();
					}
					if(TS2.contains("mb")) {
						sB = new StringBuilder(TS2);
						if(TS2.length() <=3) {
							sB.insert(0, "0");
						}
						sB.insert(0, "a");
						TS2 = sB.toString();
					}
					if(Ascend) {
						return TS1.compareTo(TS2);
					}
					else {
						return TS2.compareTo(TS1);
					}
				}
			} catch (Exception e){}
		// Mode 4 falls through to here when its try does not return.
		default: break;
		}
		// Fallback when the mode's key is not compared (in modes 0 to 2, two names that both lack
		// it): name order in the requested direction.
		if(Ascend) {
			return this.itemName.compareTo(oi.getItemName());
		}
		else {
			return oi.getItemName().compareTo(this.itemName);
		}
	}
	
	
	
	
}
