/*
 * Shows the map's overlay items in a list, narrows the list as the user types, and hands the
 * chosen item back to the calling activity. onCreate puts a PlaneAdapter over PlaneFinderMain's
 * overlay array into the list view. It makes each edit of the text box run the adapter's filter,
 * and it installs the click handler. The click handler packs the item's title, getmmsi value and
 * E6 coordinates into a result Intent and finishes, so the caller must start this activity for a
 * result to receive them.
 */
package com.dorvenia.shipfinder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;

public class SearchActivity extends Activity {
	PlaneAdapter arrayAdapter;
	private ListView listView;
	private EditText editText;
	int textlength=0;
	

	/**
	 * Reads the clicked row through arrayAdapter, so it depends on onCreate having assigned the
	 * adapter before the listener is attached; lat and lon go out as integer microdegrees, as the
	 * GeoPoint stores them.
	 */
	private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			Intent stats = new Intent();
			stats.putExtra("plane", arrayAdapter.getItem(position).getTitle());
			stats.putExtra("adshex", arrayAdapter.getItem(position).getmmsi());
			int lat = arrayAdapter.getItem(position).getPoint().getLatitudeE6();
			int lon = arrayAdapter.getItem(position).getPoint().getLongitudeE6();
			stats.putExtra("lat", lat);
			stats.putExtra("lon", lon);
			setResult(Activity.RESULT_OK, stats);
			finish();
		}
	};

    /** Called when the activity is first created. */
    @SuppressWarnings("unchecked")
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // The layout must be set before the findViewById calls below, or they find no views.
        setContentView(R.layout.searchactivity);
        arrayAdapter = new PlaneAdapter(this,R.layout.listitems, PlaneFinderMain.getMainOverlayArray());
        listView = (ListView) this.findViewById(R.id.ListView01);
        listView.setAdapter(arrayAdapter);
        listView.setFastScrollEnabled(true);
        listView.setTextFilterEnabled(true);
        listView.setOnItemClickListener(mMessageClickedHandler);
        
        
        editText = (EditText) findViewById(R.id.EditText01);
        editText.addTextChangedListener(new TextWatcher() {

              public void afterTextChanged(Editable s) {
           }

           public void beforeTextChanged(CharSequence s, int start, int count,
              int after) {

           }

           public void onTextChanged(CharSequence s, int start, int before,
              int count) {
              
        	   // Android filters run on a worker thread, so the list is refreshed only in the
        	   // completion callback, once the narrowed data is ready.
        	   arrayAdapter.getFilter().filter(s, new Filter.FilterListener() {
        	     public void onFilterComplete(int count) {
        	         arrayAdapter.notifyDataSetChanged();
        	     }
        	  }); 
        	   
              
           }

        });

    }


    
}
