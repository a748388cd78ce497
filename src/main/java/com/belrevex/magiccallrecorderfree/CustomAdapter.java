package com.belrevex.magiccallrecorderfree;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * The list adapter of the recordings and contacts screens: each row is a CustomAdapterView built
 * from its Item; recordingPath is empty for the contacts lists.
 */
public class CustomAdapter extends BaseAdapter {

	private Context context;
	private ArrayList<Item> items;
	private String recordingPath;

	public CustomAdapter(Context context, ArrayList<Item> items, String recordingPath) {
		this.context = context;
		// The list is held, not copied, so changes to it show after notifyDataSetChanged.
		this.items = items;
		this.recordingPath = recordingPath;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Each call builds a new row from the item at this position and the adapter's
		// recordingPath.
		return new CustomAdapterView(context, items.get(position), recordingPath);
	}
}
