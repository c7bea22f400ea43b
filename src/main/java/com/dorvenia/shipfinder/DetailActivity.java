/*
 * Shows the details of one item taken from the main screen's overlay list. The launching intent
 * carries an index ("int") and a title ("string"): onCreate reads the item at that index, checks
 * that its title still matches, and otherwise searches the whole list by title. The found item
 * fills the static list of title/description maps that a SimpleAdapter shows as rows. A background
 * task then downloads a photo keyed by the item's mmsi and puts it in the ImageView once the
 * download ends.
 */
package com.dorvenia.shipfinder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

public class DetailActivity extends Activity {

	// Define UI variables
	
	private ListView lv1;
	private TextView tv;
	private pfOverlayItem thisPlane;
	/**
	 * Static and re-read from the main screen on every onCreate, so it always reflects the overlay
	 * list at the moment this screen opened.
	 */
	private static ArrayList<pfOverlayItem> planeArray;
	
	/**
	 * Static, so every instance shares one list; populateList clears it before refilling, which
	 * keeps rows from a previous item from piling up.
	 */
	static final ArrayList<HashMap<String, String>> list = 
	        new ArrayList<HashMap<String, String>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
	  super.onCreate(savedInstanceState);
	 
	  setContentView(R.layout.detailactivity);
	  
	  Intent intent = getIntent();
	  
	  // Defaults to -1 when the extra is missing; get(-1) then throws, the catch below swallows it
	  // and tempOver stays null.
	  int number = intent.getIntExtra("int", -1);
	  String str = intent.getStringExtra("string");
	  
	  // First try getting straight from overlay list
	  
	  planeArray = PlaneFinderMain.getMainOverlayArray();
	  
	  pfOverlayItem tempOver = null;
	  
	  // A null planeArray or an out-of-range index also lands in this catch, leaving tempOver
	  // null.
	  try {
		  tempOver = planeArray.get(number);
	  } catch(Exception e) {
		  System.out.println("Exc="+e);
	  }
	  
	  
	  
	  if (tempOver!=null) {
		
		  // The title check catches the case where the list was rebuilt or reordered after the
		  // intent was created, so the index now points at another item.
		  if (tempOver.getTitle().equals(str)) {
			  thisPlane = tempOver;
		  } else {
			  // The overlay list has changed, search all for item
		  
			  for (int i=0; i<planeArray.size();i++) {
			    // The loop does not stop at the first hit: with several equal titles the last one
			    // wins, and with none thisPlane stays null. This search only runs when the index
			    // lookup itself returned an item.
			    tempOver = planeArray.get(i);
			    if (tempOver.getTitle().equals(str)) {
				  thisPlane = tempOver;
			    }
		      }
		  }
	  }
	  
	  // finish() does not end onCreate, so the return is needed before populateList dereferences
	  // thisPlane.
	  if (thisPlane==null) {
		  // Plane not found, just give up
		  finish();
		  Log.e("ERROR_PF", "Error creating activity, plane is null");
		  return;
	  }
	  
	  populateList();
	  
	  lv1 = (ListView) findViewById(R.id.ListView01);
	  
	  
      // Each map's "title" goes to text1 and its "description" to text2 in one custom_row_view
      // row.
      SimpleAdapter adapter = new SimpleAdapter(this, list, 
            R.layout.custom_row_view,
            new String[] {"title", "description" }, 
            new int[] {R.id.text1, R.id.text2});

	  lv1.setAdapter(adapter);
	  lv1.setOnItemClickListener(mMessageClickedHandler);
	  
	  String titleString = new String();
	  
	  if (thisPlane.getTitle()!=null) {
		  titleString = thisPlane.getmmsi();
	  }
	  
	  ImageView imgView2 = (ImageView)findViewById(R.id.shipphoto);
	  
	  // Parameter order (ImageView first, URL string second) must match the casts in
	  // doInBackground.
	  new DownloadImageTask().execute(imgView2,"http://ships.example:81/queryphonesingle.php?querytext="+titleString);
	 
	}
	
	private void populateList() {
		
		
		list.clear();
		
		HashMap<String,String> temp= new HashMap<String,String>();
		temp.put("title", "Ship Name");
		temp.put("description",thisPlane.getTitle());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "MMSI");
		temp.put("description",thisPlane.getmmsi());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "IMO");
		temp.put("description",thisPlane.getimo());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Callsign");
		temp.put("description",thisPlane.getcallsign());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Destination");
		temp.put("description",thisPlane.getdestination());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "ETA");
		temp.put("description",thisPlane.geteta());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Last Update");
		temp.put("description",thisPlane.getlastupdate());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Speed");
		temp.put("description",thisPlane.getspeed());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Course");
		temp.put("description",thisPlane.getcoursepretty());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Draft");
		temp.put("description",thisPlane.getdraft());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Width");
		temp.put("description",thisPlane.getwidth());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Length");
		temp.put("description",thisPlane.getlength());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Type");
		// Type and Status use the item's text-output forms rather than raw codes.
		temp.put("description",thisPlane.getShipTypeTextOut());
		list.add(temp);
		
		temp= new HashMap<String,String>();
		temp.put("title", "Status");
		temp.put("description",thisPlane.getStatusTextOut());
		list.add(temp);
		
	}
	
	
    private AdapterView.OnItemClickListener mMessageClickedHandler = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView parent, View v, int position, long id) {
        	
        	AlertDialog alertbox = new AlertDialog.Builder(DetailActivity.this).create();
        	
        
        	DetailActivity.this.getApplicationContext();
        
            //Does nothing for now
        	
        }
    };
	
	private Drawable LoadImageFromWebOperations(String url) {
	    try {
	        InputStream is = (InputStream) new URL(url).getContent();
	        Drawable d = Drawable.createFromStream(is, "src name");
	        return d;
	    } catch (Exception e) {
	    	System.out.println("Exc="+e);
	    	return null;
	    }
	}
	
	private class DownloadImageTask extends AsyncTask<Object, Integer, Bitmap> {
		 
		 private ImageView iv;
	 
		 @Override
		 protected Bitmap doInBackground(Object... params) {
			 Bitmap bm = null;   
			 try {   
				 // Stored in a field because onPostExecute runs later on the UI thread and needs
				 // the same view.
				 iv = (ImageView) params[0];
				 URL aURL = new URL((String) params[1]);   
				 URLConnection conn = aURL.openConnection();   
				 conn.connect();   
				 InputStream is = conn.getInputStream();   
				 BufferedInputStream bis = new BufferedInputStream(is);   
				 // Yields null when the response cannot be decoded as an image;
				 // setImageBitmap(null) then leaves the view empty, just as an IOException does.
				 bm = BitmapFactory.decodeStream(bis);   
				 bis.close();   
				 is.close();   
			 } catch (IOException e) {
				 // Leave the image empty on failure
			 }   
			 return bm;  
		 }
		 
		 @Override
		 protected void onPostExecute(Bitmap result) {
		     iv.setImageBitmap(result);
		 } 
	 }
}
