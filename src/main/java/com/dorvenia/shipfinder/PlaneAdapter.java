/*
 * Uses ArrayAdapter's own row views and filter unchanged, so the row text and the filter match
 * both come from toString.
 */
package com.dorvenia.shipfinder;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The search list: one row a ship, showing and filtering by pfOverlayItem's toString, its title.
 */
public class PlaneAdapter extends ArrayAdapter<pfOverlayItem> {

	public PlaneAdapter(Context context, int textViewResourceId, List<pfOverlayItem> items) {
		super(context, textViewResourceId, items);
	}
}
