/*
 * Shows live vessel positions from an XML feed on a map, reloads them every 30 seconds, and draws
 * a track for the selected vessel. onCreate asks MyLocation for a device fix. With a fix,
 * OverlayTask loads ships around that point; otherwise OverlayTaskManual loads ships inside the
 * visible map bounds, and timer ticks run further bounds loads. Each load removes the old
 * SitesOverlay in onPreExecute, builds a new one in doInBackground through a grabShips method that
 * parses the feed with XMLHandler and picks an icon per ship, then adds it to the map in
 * onPostExecute. Taps and search results set selectedName and currentadshex, which decide which
 * ship gets a label and whose track GetRouteTask fetches.
 */
package com.dorvenia.shipfinder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Registers itself as a preference listener in onCreate, so changes to the map type, user location
 * and stopped-ship keys take effect while the activity runs.
 */
public class PlaneFinderMain extends MapActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private MapView myMapView = null;
	private MapController myMapController = null;
	/**
	 * Replaced on every load; it is null from a load's onPreExecute until a successful background
	 * parse, and stays null after a failed one.
	 */
	private SitesOverlay sites = null;
	private MyLocationOverlay meOverlay = null;
	/**
	 * Created on the first track and reused after that through setPath; GetRouteTask adds it to
	 * and removes it from the map.
	 */
	private DirectionPathOverlay routeOverlay = null;
	/**
	 * Set only when a location fix arrives; grabShipsWithLocation reads lat and lon, so
	 * OverlayTask is started only after both are assigned.
	 */
	private Double lat = null;
	private Double lon = null;
	public GeoPoint selectedPlanePoint;
	List routeList = null;
	/**
	 * Vessel id whose track is refreshed along with each reload; refreshing happens only when it
	 * is longer than two characters, so the empty default means no track.
	 */
	public String currentadshex = "";
	public boolean panelshown;
	/**
	 * Static, so every instance of the activity shares it; each successful parse replaces it, and
	 * SitesOverlay.draw scans it to find the ship to label.
	 */
	private static ArrayList<pfOverlayItem> mainOverlayArray;
	/**
	 * Index of the last tapped item, passed to DetailActivity when the label box is pressed.
	 */
	public int selectedItem;
	public String selectedName;
	/**
	 * Set before the menu refresh or a timer tick starts OverlayTaskManual, and cleared at the end
	 * of either overlay task's onPostExecute, so those two paths don't start a load while one is
	 * running.
	 */
	public boolean isLoading = false;
	public Timer mainTimer;
	/**
	 * When true, ships moving slower than 1 get the small icon with no heading; when false, every
	 * ship gets a heading icon.
	 */
	public boolean stoppedships = true;

	MotionEvent lastAction;
	MyLocation myLocation = new MyLocation();

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The map view is looked up before the location request because the request's callback, or
		// the fallback load below, uses it straight away.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		// Assigned before the first load starts, since that load reads it on another thread.
		myMapView = (MapView) findViewById(R.id.mapview);
		myMapView.setBuiltInZoomControls(true);
		selectedName = "";

		// A false result means no fix can be requested, so the bounds-based load and the timer
		// start at once; otherwise locationResult starts them when the fix, or the lack of one, is
		// reported.
		boolean result = myLocation.getLocation(this, locationResult);
		if (!result) {
			try {
				new OverlayTaskManual().execute();
			} catch (Exception e) {
				Log.e(">>>>>>>>>>>> Error executing Task: ", e.getMessage(), e);
			}
			mainTimer = new Timer();
			// First tick 30 s after start, then every 30 s; each tick runs a bounds-based load.
			mainTimer.scheduleAtFixedRate(new MyTimerTask(), 30000, 30000);
		}
		myMapController = myMapView.getController();
		// Must exist before ShowLocation below, which adds it to the map or removes it.
		meOverlay = new FixedMyLocationOverlay(this, myMapView);

		/* Get saved Preferences. */
		Context appcontext = getApplicationContext();
		SharedPreferences appSpecificPrefs = PreferenceManager
				.getDefaultSharedPreferences(appcontext);
		appSpecificPrefs.registerOnSharedPreferenceChangeListener(this);

		// Only the value "2" selects satellite imagery; every other value, including the default
		// "0", shows the street map.
		String type = appSpecificPrefs.getString("maptypePref", "0");
		if (type.equals("2")) {
			SetSatellite(true);
		} else {
			SetSatellite(false);
		}
		boolean userloc = appSpecificPrefs.getBoolean("userlocPref", false);
		stoppedships = appSpecificPrefs.getBoolean("stoppedshipPref", true);
		ShowLocation(userloc);
	}

	/**
	 * Receives the outcome of the request started in onCreate and starts either the area load or
	 * the bounds load, each followed by the 30 s timer.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		@Override
		public void gotLocation(Location location) {
			if (location == null) {
				// With no fix there is no lat and lon, so the ships load for the visible area.
				try {
					new OverlayTaskManual().execute();
				} catch (Exception e) {
					Log.e(">>>>>>>>>>>> Error executing Task: ", e.getMessage(), e);
				}
				mainTimer = new Timer();
				mainTimer.scheduleAtFixedRate(new MyTimerTask(), 30000, 30000);
			} else {
				// GeoPoint takes microdegrees, so degrees are scaled by one million and truncated;
				// for example 51.5 becomes 51500000.
				GeoPoint myGeoPoint = new GeoPoint(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				myMapController.animateTo(myGeoPoint);
				myMapController.setZoom(12);
				lat = location.getLatitude();
				lon = location.getLongitude();
				try {
					// Runs only after lat and lon are assigned just above, because the background
					// fetch builds its query from them.
					new OverlayTask().execute();
				} catch (Exception e) {
					Log.e(">>>>>>>>>>>> Error executing Task: ", e.getMessage(), e);
				}
				mainTimer = new Timer();
				mainTimer.scheduleAtFixedRate(new MyTimerTask(), 30000, 30000);
			}
		}
	};

	/**
	 * A cancelled Timer can't be scheduled again, which is why onRestart creates a new one;
	 * location updates and the location overlay stop while the activity is hidden.
	 */
	@Override
	public void onStop() {
		if (mainTimer != null) {
			mainTimer.cancel();
		}
		myLocation.removeLocUpdates();
		ShowLocation(false);
		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Restarts the refresh timer, with its first tick 5 s after returning, and restores the
	 * location overlay from the saved preference, because onStop turned both off.
	 */
	@Override
	public void onRestart() {
		mainTimer = new Timer();
		mainTimer.scheduleAtFixedRate(new MyTimerTask(), 5000, 30000);
		Context appcontext = getApplicationContext();
		SharedPreferences appSpecificPrefs = PreferenceManager
				.getDefaultSharedPreferences(appcontext);
		boolean userloc = appSpecificPrefs.getBoolean("userlocPref", false);
		ShowLocation(userloc);
		if (sites != null) {
			// DetailActivity set this flag when it was opened; clearing it lets a tap or a press
			// on the label open it again.
			sites.activityIsAlreadyRunning = false;
		}
		super.onRestart();

	}

	/**
	 * Only builds or updates the overlay object; GetRouteTask.onPostExecute puts it on the map.
	 */
	private void drawPlaneRoute(List polyroute) {
		if (routeOverlay == null) {
			routeOverlay = new DirectionPathOverlay(polyroute);
		} else {
			routeOverlay.setPath(polyroute);
		}
	}

	private void removePlaneRoute() {
		// The overlay object itself is kept so the next track can reuse it.
		myMapView.getOverlays().remove(routeOverlay);
	}

	/**
	 * Only the three keys below are handled; changes to any other key are ignored.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		if (key.equals("userlocPref")) {
			boolean userloc = sharedPreferences.getBoolean(key, false);
			ShowLocation(userloc);
		} else if (key.equals("maptypePref")) {
			// The default "TEST" is not "2", so a missing value falls back to the street map.
			String type = sharedPreferences.getString(key, "TEST");
			if (type.equals("2")) {
				SetSatellite(true);
			} else {
				SetSatellite(false);
			}
		} else if (key.equals("stoppedshipPref")) {
			stoppedships = sharedPreferences.getBoolean(key, true);
		}

	}

	private void SetSatellite(boolean mySatellite) {
		myMapView.setSatellite(mySatellite);
	}

	private void ShowLocation(boolean showLoc) {
		if (showLoc) {
			myMapView.getOverlays().add(meOverlay);
			meOverlay.enableMyLocation();
		} else {
			myMapView.getOverlays().remove(meOverlay);
			meOverlay.disableMyLocation();
		}
	}

	/**
	 * Called from the UI thread and from background tasks; it requires an active network that
	 * reports itself both available and connected.
	 */
	public boolean isInternetReachable() {
		ConnectivityManager ConMgr = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (ConMgr.getActiveNetworkInfo() != null
				&& ConMgr.getActiveNetworkInfo().isAvailable()
				&& ConMgr.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			Log.v("NET", "Internet Connection Not Present");
			return false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mymenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuItem1:
			// A manual refresh is skipped silently while a load is in progress.
			if (isInternetReachable()) {
				if (!isLoading) {
					try {
						isLoading = true;
						new OverlayTaskManual().execute();
						// Also refreshes the selected vessel's track when one has been chosen by a
						// tap or a search.
						if (currentadshex.length() > 2) {
							new GetRouteTask(currentadshex).execute();
						}
					} catch (Exception e) {
						Log.e("Error", "Task", e);
					}
				}
			} else {
				Toast.makeText(this, "Need Active Internet Connection", 3000)
						.show();
			}
			return true;
		case R.id.menuItem2:
			finish();
			return true;
		case R.id.menuItem3:
			Intent settingsActivity = new Intent(getBaseContext(),
					Preferences.class);
			startActivity(settingsActivity);
			return true;
		case R.id.menuItem4:
			Intent myIntent = new Intent(this, SearchActivity.class);
			startActivityForResult(myIntent, 0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 0 is the SearchActivity request started from the menu; other codes are
		// ignored.
		switch (requestCode) {
		case (0): {
			if (resultCode == Activity.RESULT_OK) {
				Bundle extras = data.getExtras();
				// The search result carries coordinates already in microdegrees as ints, so they
				// go into GeoPoint unscaled.
				int lat = extras.getInt("lat");
				int lon = extras.getInt("lon");
				GeoPoint planeloc = new GeoPoint(lat, lon);
				String planename = extras.getString("plane");
				MapController myMapController = myMapView.getController();
				myMapController.setCenter(planeloc);
				selectedName = planename;
				// The map is only re-centred here; the label appears on the next draw, because
				// draw matches selectedName, and the track on the next refresh, because the
				// refresh reads currentadshex.
				currentadshex = extras.getString("adshex");

			}
			break;
		}
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Degrees are scaled to microdegrees and truncated toward zero, for example 12.3456789 becomes
	 * 12345678.
	 */
	private GeoPoint getPoint(double lat, double lon) {
		return (new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6)));
	}

	/**
	 * course and speed arrive as strings and are parsed before the try block, so a non-numeric
	 * value throws out of this method into the caller's catch, and that whole load fails.
	 */
	public Drawable getPlaneIcon(String course, int shipType, String speed) {

		Double tempSpeed = Double.valueOf(speed);
		Drawable marker;
		int resID;
		Double tempHeading = Double.valueOf(course);

		// The heading is rounded to tens of degrees to pick one of the rotated icons, for example
		// 184 gives 18 and 355 gives 36, so courses from 0 to 360 give suffixes from 0 to 36.
		long intHeading = Math.round(tempHeading / 10);
		String strCol = getShipColour(shipType);
		try {
			// Reference comparison works here because getShipColour returns these same string
			// literals, and equal literals are one interned object; these three icons ignore
			// heading and speed.
			if (strCol == "lifeboat") {
				resID = getResources()
				.getIdentifier("lifeboat", "drawable",
						"com.dorvenia.shipfinder");
			} else if (strCol == "heli") {
				resID = getResources()
				.getIdentifier("helicopter", "drawable",
						"com.dorvenia.shipfinder");
			} else if (strCol == "lighthouse") {
				resID = getResources()
				.getIdentifier("lighthouse", "drawable",
						"com.dorvenia.shipfinder");
			} else {
				// Example: a ship of type 70 at speed 0.4 with stoppedships on gets
				// "small_yellow", and at speed 12 with course 90 it gets "ship_yellow_9".
				if (stoppedships == true) {
					if (tempSpeed < 1) {
						resID = getResources().getIdentifier("small_" + strCol,
								"drawable", "com.dorvenia.shipfinder");
					} else {
						resID = getResources()
								.getIdentifier(
										"ship_" + strCol + "_"
												+ Long.toString(intHeading),
										"drawable", "com.dorvenia.shipfinder");
					}
				} else {
					resID = getResources().getIdentifier(
							"ship_" + strCol + "_" + Long.toString(intHeading),
							"drawable", "com.dorvenia.shipfinder");
				}
			}
			// getIdentifier returns 0 when no drawable has the built name, and getDrawable then
			// throws, so any unknown icon name ends in the small white fallback below.
			marker = getResources().getDrawable(resID);

		} catch (Exception e) {
			Log.e("Error", "DRAWING", e);
			resID = getResources().getIdentifier("small_white", "drawable",
					"com.dorvenia.shipfinder");
			marker = getResources().getDrawable(resID);
		}
		// addItem later re-bounds this drawable so it is centred on the ship's position.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		return marker;
	}

	/**
	 * Maps a ship type code first to an internal group and then to a colour or special icon name
	 * that getPlaneIcon uses to build resource names.
	 */
	public String getShipColour(int intType) {
		int internalType;
		if (intType == 70) {// cargo
			internalType = 3;
		} else if (intType == 60) { // passenger
			internalType = 1;
		} else if (intType == 61) { // passenger
			internalType = 1;
		} else if (intType == 62) { // passenger
			internalType = 1;
		} else if (intType == 63) { // passenger
			internalType = 1;
		} else if (intType == 64) { // passenger
			internalType = 1;
		} else if (intType == 65) { // passenger
			internalType = 1;
		} else if (intType == 66) { // passenger
			internalType = 1;
		} else if (intType == 67) { // passenger
			internalType = 1;
		} else if (intType == 68) { // passenger
			internalType = 1;
		} else if (intType == 69) { // passenger
			internalType = 1;
		} else if (intType == 36) { // sail
			internalType = 2;
		} else if (intType == 37) { // pleasure
			internalType = 2;
		} else if (intType == 30) { // fishing
			internalType = 4;
		} else if (intType == 31) { // towing
			internalType = 6;
		} else if (intType == 32) { // towing
			internalType = 6;
		} else if (intType == 33) { // dredging
			internalType = 4;
		} else if (intType == 34) { // diving
			internalType = 9;
		} else if (intType == 35) { // military
			internalType = 5;
		} else if (intType == 38) { // planing
			internalType = 8;
		} else if (intType == 39) { // planing
			internalType = 8;
		} else if (intType == 40) { // high speed craft
			internalType = 10;
		} else if (intType == 49) { // high speed craft
			internalType = 10;
		} else if (intType == 50) { // pilot
			internalType = 6;
		} else if (intType == 51) { // sar
			internalType = 11;
		} else if (intType == 52) { // tug
			internalType = 6;
		} else if (intType == 53) { // port tender
			internalType = 6;
		} else if (intType == 54) { // anti-pollution
			internalType = 2;
		} else if (intType == 55) { // law enforcement
			internalType = 5;
		} else if (intType == 56) { // spare local vessel
			internalType = 8;
		} else if (intType == 58) { // medical
			internalType = 11;
		} else if (intType == 59) { // medical
			internalType = 11;
		} else if (intType == 80) { // tankers
			internalType = 7;
		} else if (intType == 71) { // cargo
			internalType = 3;
		} else if (intType == 72) { // cargo
			internalType = 3;
		} else if (intType == 73) { // cargo
			internalType = 3;
		} else if (intType == 74) { // cargo
			internalType = 3;
		} else if (intType == 75) { // cargo
			internalType = 3;
		} else if (intType == 76) { // cargo
			internalType = 3;
		} else if (intType == 77) { // cargo
			internalType = 3;
		} else if (intType == 78) { // cargo
			internalType = 3;
		} else if (intType == 79) { // cargo
			internalType = 3;
		} else if (intType == 14) { // helicopter
			internalType = 12;
		} else if (intType == 130) { // lighthouse
			internalType = 13;
		} else if (intType > 80) { // default small other vessels
			internalType = 7;
		} else {
			internalType = 8; // no data
		}

		// Groups 1 to 13 each have a case below, so the default only matters if a group without
		// one is added.
		String marker = "white";
		switch (internalType) {
		case 1:
			marker = "blue";
			break;
		case 2:
			marker = "orange";
			break;
		case 3:
			marker = "yellow";
			break;
		case 4:
			marker = "green";
			break;
		case 5:
			marker = "red";
			break;
		case 6:
			marker = "pink";
			break;
		case 7:
			marker = "black";
			break;
		case 8:
			marker = "white";
			break;
		case 9:
			marker = "brown";
			break;
		case 10:
			marker = "cyan";
			break;
		case 11:
			marker = "lifeboat";
			break;
		case 12:
			marker = "heli";
			break;
		case 13:
			marker = "lighthouse";
			break;
		}
		return marker;
	}

	// Keeps the feed parser from loading external entities
	private static void disableExternalEntities(XMLReader xr) {
		try {
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException e) {
			// If the parser does not recognise or support one of these features, the warning is
			// logged and the parse goes on with the parser's defaults.
			Log.w("XML", "Entity features not supported", e);
		}
	}

	/**
	 * Runs on the background thread of OverlayTaskManual and leaves sites either holding the
	 * parsed ships or null after any failure.
	 */
	public void grabShipsWithBounds() {
		Drawable marker = getResources().getDrawable(R.drawable.ship_black_0);
		// sites is normally null here because onPreExecute cleared it; the new overlay is
		// populated while still empty so it is in a valid state before any items are added.
		if (sites != null) {
			sites.clearItems();
		} else {
			sites = new SitesOverlay(marker);
			sites.finishedLoading();
		}
		try {
			GeoPoint center = myMapView.getMapCenter();

			// Bounds come from the map centre plus or minus half the span, in microdegrees, then
			// are turned into degrees; for example centre 50000000 with span 2000000 gives 49.0 to
			// 51.0.
			double minLat = (center.getLatitudeE6() - (myMapView
					.getLatitudeSpan() / 2)) / 1000000.0;
			double maxLat = (center.getLatitudeE6() + (myMapView
					.getLatitudeSpan() / 2)) / 1000000.0;
			double minLng = (center.getLongitudeE6() - (myMapView
					.getLongitudeSpan() / 2)) / 1000000.0;
			double maxLng = (center.getLongitudeE6() + (myMapView
					.getLongitudeSpan() / 2)) / 1000000.0;

			URL url = new URL(
					"http://www.aisfeed.example/ais/android/getfeed.asp?maxlat="
							+ Double.toString(maxLat) + "&maxlon="
							+ Double.toString(maxLng) + "&minlat="
							+ Double.toString(minLat) + "&minlon="
							+ Double.toString(minLng));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// XMLHandler matches localName, which only a namespace-aware parser fills.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			XMLHandler myXMLHandler = new XMLHandler();
			xr.setContentHandler(myXMLHandler);
			// The stream is closed even when the parse throws, and the exception then reaches the
			// catch below.
			try (InputStream feed = url.openStream()) {
				xr.parse(new InputSource(feed));
			}
			myXMLHandler.getShipArray();

			ArrayList<pfOverlayItem> overArray = myXMLHandler
					.getOverlayArray();
			// Published before markers are set, so draw can scan the new list while icons are
			// still being assigned.
			setMainOverlayArray(overArray);
			for (int i = 0; i < getMainOverlayArray().size(); i++) {
				pfOverlayItem tempOver = getMainOverlayArray().get(i);
				tempOver.setMarker(getPlaneIcon(tempOver.getcourse(),
						tempOver.getshipTypeInt(), tempOver.getspeedraw()));
				sites.addItem(tempOver);
			}
			// populate must run after all items are added so ItemizedOverlay creates one entry for
			// each item through createItem and size.
			sites.finishedLoading();
		} catch (Exception e) {
			Log.e("Error", "Problem processing the XML file", e);
			// A null overlay tells onPostExecute that the load failed, which shows the retry toast
			// and reschedules the timer.
			sites = null;
		}

	}

	/**
	 * Same steps as grabShipsWithBounds, but the query sends the device position and the feed
	 * chooses the area around it.
	 */
	public void grabShipsWithLocation() {
		Drawable marker = getResources().getDrawable(R.drawable.ship_black_0);
		if (sites != null) {
			sites.clearItems();
		} else {
			sites = new SitesOverlay(marker);
			sites.finishedLoading();
		}

		try {

			// If lat or lon is still null, converting them throws, and the catch below leaves
			// sites null.
			URL url = new URL(
					"http://www.aisfeed.example/ais/android/getARfeed.asp?lat="
							+ Double.toString(lat) + "&lon="
							+ Double.toString(lon));
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// XMLHandler matches localName, which only a namespace-aware parser fills.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			disableExternalEntities(xr);
			XMLHandler myXMLHandler = new XMLHandler();
			xr.setContentHandler(myXMLHandler);
			try (InputStream feed = url.openStream()) {
				xr.parse(new InputSource(feed));
			}
			myXMLHandler.getShipArray();

			ArrayList<pfOverlayItem> overArray = myXMLHandler
					.getOverlayArray();
			setMainOverlayArray(overArray);
			for (int i = 0; i < getMainOverlayArray().size(); i++) {
				pfOverlayItem tempOver = getMainOverlayArray().get(i);
				tempOver.setMarker(getPlaneIcon(tempOver.getcourse(),
						tempOver.getshipTypeInt(), tempOver.getspeedraw()));
				sites.addItem(tempOver);
			}
			sites.finishedLoading();
		} catch (Exception e) {
			Log.e("Error", "Problem processing XML", e);
			sites = null;
		}
	}

	/**
	 * Writes the shared static list from an instance method; every activity instance sees the new
	 * list.
	 */
	public void setMainOverlayArray(ArrayList<pfOverlayItem> mainOverlayArray) {
		PlaneFinderMain.mainOverlayArray = mainOverlayArray;
	}

	public static ArrayList<pfOverlayItem> getMainOverlayArray() {
		return mainOverlayArray;
	}

	/**
	 * Reads the whole stream line by line, ending each line with a newline, and closes the stream
	 * in every case; after a read error it returns the text read so far.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e("Error", "DECODING", e);
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e("Error", "DECODING", e);
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * Runs on GetRouteTask's background thread; each response line is expected as "lat,lon" in
	 * degrees and becomes one point of the track.
	 */
	private void grabPlaneRoute(String adshex) {

		List<GeoPoint> localList = new ArrayList<GeoPoint>();
		InputStream stream;
		try {
			// The id is URL-encoded so any character in it stays within the query value.
			URL url = new URL(
					"http://www.aisfeed.example/ais/sfgetpositionsv2.asp?mmsi="
							+ URLEncoder.encode(adshex, "UTF-8"));
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			// Gives up after 60 s waiting to connect or 20 s waiting for data; a timeout is an
			// IOException, which ends the method without touching the track.
			con.setReadTimeout(20000); // Milliseconds
			con.setConnectTimeout(60000); // Milliseconds
			con.setRequestMethod("GET");
			con.setDoInput(true);
			// Start the query
			con.connect();
			stream = con.getInputStream();
			if (stream == null) {
				return; // No file to parse
			}
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(stream),
				8024);

		StringBuilder total = new StringBuilder();
		String line;
		// The reader, and with it the connection stream, is closed when the loop ends or fails.
		try (r) {
			while ((line = r.readLine()) != null) {
				String[] separated = line.split(",");
				// Only the first two fields are used, so extra fields on a line are ignored.
				GeoPoint p = getPoint(Double.valueOf(separated[0]),
						Double.valueOf(separated[1]));
				localList.add(p);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		// After a read error the points read so far are still drawn.
		drawPlaneRoute(localList);
	}

	/**
	 * Holds the ship markers for one load, draws a label under the selected ship, and turns taps
	 * and presses on that label into selection or DetailActivity launches.
	 */
	private class SitesOverlay extends ItemizedOverlay<pfOverlayItem> {
		private List<pfOverlayItem> items = new ArrayList<pfOverlayItem>();
		/**
		 * Blocks repeated DetailActivity launches until onRestart clears it.
		 */
		boolean activityIsAlreadyRunning;
		/**
		 * Built once per overlay, and so again for each load, since each load creates a new
		 * SitesOverlay.
		 */
		private PopupPanel panel = new PopupPanel(R.layout.popup);
		private ArrayList<pfOverlayItem> mOverlays = new ArrayList<pfOverlayItem>();
		private static final int CIRCLERADIUS = 2;
		private MapLocation selectedMapLocation;

		public SitesOverlay(Drawable marker) {
			// The default marker is anchored at its bottom centre, while each ship marker is
			// re-anchored at its centre in addItem.
			super(boundCenterBottom(marker));
		}

		public void finishedLoading() {
			populate();
		}

		@Override
		protected pfOverlayItem createItem(int i) {
			return (items.get(i));

		}

		public void addItem(OverlayItem overlay) {
			// Each ship icon is re-bounded so it is centred on the ship's position rather than
			// standing above it.
			overlay.setMarker(boundCenter(overlay.getMarker(0)));
			items.add((pfOverlayItem) overlay);
		}

		public void clearItems() {
			// The grabShips methods call this from a background thread, so the clear is posted to
			// the UI thread and runs later, not before this method returns.
			runOnUiThread(new Runnable() {
				public void run() {
					items.clear();
					myMapView.invalidate();
				}
			});
		}

		/**
		 * Clears mOverlays, removes every child view of the map such as a shown popup, resets
		 * focus and re-populates from items.
		 */
		public void clear() {
			mOverlays.clear();
			myMapView.removeAllViews();
			setLastFocusedIndex(-1);
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			try {
				super.draw(canvas, mapView, false);
				if (getMainOverlayArray().size() != 0) {
					for (int i = 0; i < getMainOverlayArray().size(); i++) {
						pfOverlayItem tempOver = getMainOverlayArray()
								.get(i);
						boolean ismatch = false;
						// Ships are matched by title, so every ship whose title equals the
						// selected name gets a label.
						if (tempOver.getTitle().equals(selectedName)) {
							ismatch = true;
						}

						if (ismatch) {
							Projection projection = mapView.getProjection();
							Point point = new Point();
							projection.toPixels(tempOver.getPoint(), point);

							Paint background = new Paint();
							background.setColor(Color.WHITE);
							background.setAlpha(150);
							RectF rect = new RectF();
							rect.set(point.x - 55, point.y + 15, point.x + 100,
									point.y + 65);
							canvas.drawRoundRect(rect, 5, 5, background);

							Paint text = new Paint();
							text.setAntiAlias(true);
							text.setColor(Color.BLUE);
							text.setTextSize(14);
							text.setTypeface(Typeface.MONOSPACE);
							canvas.drawText(tempOver.getTitle(), point.x - 50, point.y
									+ 30, text);
							canvas.drawText(tempOver.getShipTypeTextOut(), point.x - 50,
									point.y + 45, text);
							canvas.drawText(tempOver.getdestination(), point.x - 50,
									point.y + 60, text);
						}

					}

				}
			}

			catch (Exception e) {
				// Any failure, including a list that was never set, is logged so the rest of the
				// map still draws.
				Log.e("Error", "Problem drawing view", e);
			}
		}

		/**
		 * The first tap on a ship only selects it; a second tap on the already selected ship also
		 * opens DetailActivity, unless that is blocked by activityIsAlreadyRunning.
		 */
		@Override
		protected boolean onTap(int i) {

			pfOverlayItem item = getItem(i);

			if (activityIsAlreadyRunning == false
					&& selectedName.equals(item.getTitle())) {
				try {
					activityIsAlreadyRunning = true;
					Intent myIntent = new Intent(PlaneFinderMain.this,
							DetailActivity.class);
					myIntent.putExtra("int", i);
					myIntent.putExtra("string", selectedName);
					PlaneFinderMain.this.startActivity(myIntent);
				} catch (Exception e) {
					Log.e("Error", "Cannot launch", e);
				}
			}

			// Selecting a ship also starts a track fetch for it at once, and later refreshes
			// repeat that fetch through currentadshex.
			currentadshex = item.getmmsi();
			new GetRouteTask(item.getmmsi()).execute();

			selectedItem = i;
			selectedName = item.getTitle();
			selectedPlanePoint = item.getPoint();
			GeoPoint geo = item.getPoint();
			myMapView.getProjection().toPixels(geo, null);

			View view = panel.getView(); 

			TextView regtext = (TextView) view.findViewById(R.id.reg);
			regtext.setText(item.getTitle());

			TextView flightno = (TextView) view.findViewById(R.id.flightno);
			flightno.setText(item.getcallsign());

			TextView routetext = (TextView) view.findViewById(R.id.route);
			routetext.setText(item.getdestination());

			TextView heighttext = (TextView) view.findViewById(R.id.height);
			heighttext.setText(item.getdraft());

			// Returning true marks the tap as handled by this overlay.
			return true;
		}

		/**
		 * Example: with the selected ship at (200, 300), a press at (250, 340) gives differences
		 * of -50 and -40, which are inside the range, so DetailActivity opens.
		 */
		public boolean onTouchEvent(MotionEvent event, MapView mapView) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				if (selectedPlanePoint != null) {
					Projection projection = mapView.getProjection();
					Point point = new Point();
					projection.toPixels(selectedPlanePoint, point);
					Point pointhit = new Point();
					pointhit.x = (int) event.getX();
					pointhit.y = (int) event.getY();
					// A press counts when it lands from 70 px left to 100 px right of the
					// selected ship and 25 to 95 px below it, roughly over the label box that
					// draw paints beneath that ship.
					if ((point.x - pointhit.x) > -100) {
						if ((point.x - pointhit.x) < 70) {
							if ((point.y - pointhit.y) < -25) {
								if ((point.y - pointhit.y) > -95) {
									try {
										if (activityIsAlreadyRunning == false) {
											activityIsAlreadyRunning = true;
											Intent myIntent = new Intent(
													PlaneFinderMain.this,
													DetailActivity.class);
											myIntent.putExtra("int",
													selectedItem);
											myIntent.putExtra("string",
													selectedName);
											PlaneFinderMain.this
													.startActivity(myIntent);
										}
									} catch (Exception e) {
										Log.e("Error", "Cannot launch", e);
									}
								}
							}
						}
					}

				}
			}
			// Always false, so the map still pans and sends taps to the overlays after a press
			// here.
			return false;
		}

		/**
		 * ItemizedOverlay uses this count when populate creates items, so it must match items.
		 */
		public int size() {
			return items.size();
		}

		public void addOverlay(OverlayItem o) {
			setLastFocusedIndex(-1);
			populate();
		}

	}

	/**
	 * Wraps one inflated popup view that can be attached to the map's parent layout and removed
	 * again.
	 */
	class PopupPanel {
		View popup;
		boolean isVisible = false;

		PopupPanel(int layout) {
			// Inflated against the map's parent to get matching layout params, but not attached
			// until show.
			final ViewGroup parent = (ViewGroup) myMapView.getParent();
			popup = getLayoutInflater().inflate(layout, parent, false);
			// A click anywhere on the popup removes it from the layout.
			popup.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					hide();
				}
			});
		}

		View getView() {
			return (popup);
		}

		public void onClick(View v) {
			hide();
		}

		/**
		 * panelshown is an activity-wide flag, so while any panel is shown, calls to show do
		 * nothing.
		 */
		void show(boolean alignTop) {
			if (panelshown == false) {
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				if (alignTop) {
					lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					// Top placement keeps a 20 px gap from the top edge; bottom placement keeps 60
					// px above the bottom edge.
					lp.setMargins(0, 20, 0, 0);
				} else {
					lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					lp.setMargins(0, 0, 0, 60);
				}
				// Makes sure the view is detached before it is added again, since a view can have
				// only one parent.
				hide();
				((ViewGroup) myMapView.getParent()).addView(popup, lp);
				isVisible = true;
				panelshown = true;
			}
		}

		/**
		 * Removes the view from whatever parent it was added to and clears both visibility flags.
		 */
		void hide() {
			if (isVisible) {
				isVisible = false;
				panelshown = false;
				((ViewGroup) popup.getParent()).removeView(popup);
			}
		}
	}

	/**
	 * Runs on the Timer's own thread; it checks isLoading there, then posts the work to the UI
	 * thread, where the AsyncTasks are started.
	 */
	public class MyTimerTask extends TimerTask {
		@Override
		public void run() {

			// When a load is already running, this tick is skipped and the next one comes 30 s
			// later.
			if (!isLoading) {
				runOnUiThread(new Runnable() {
					public void run() {
						try {
							isLoading = true;
							new OverlayTaskManual().execute();
							if (currentadshex.length() > 2) {
								new GetRouteTask(currentadshex).execute();
							}
						} catch (Exception e) {
							Log.e(">>>>>>>>>>>> Error executing TimerTask: ", e.getMessage(), e);
						}
					}
				});
			}

		}

	}

	/**
	 * Replaces the drawn track for one vessel id: the old track comes off the map before the
	 * fetch, and the track is put back afterwards.
	 */
	class GetRouteTask extends AsyncTask<Void, Void, Void> {

		private String ads;

		@Override
		public void onPreExecute() {
			removePlaneRoute();
		}

		public GetRouteTask(String ads) {
			this.ads = ads;
		}

		@Override
		public Void doInBackground(Void... unused) {
			if (isInternetReachable()) {
				grabPlaneRoute(ads);
			}
			return (null);
		}

		/**
		 * If the fetch failed or there was no connection, an earlier path, if any, is added back
		 * unchanged.
		 */
		@Override
		public void onPostExecute(Void unused) {
			if (routeOverlay != null) {
				myMapView.getOverlays().add(routeOverlay);
			}
			myMapView.invalidate();
		}
	}

	/**
	 * Loads ships inside the visible map bounds; started from onCreate, the location callback, the
	 * menu and timer ticks.
	 */
	class OverlayTaskManual extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			if (isInternetReachable() == false) {
				Toast.makeText(PlaneFinderMain.this,
						"Need Active Internet Connection", 3000).show();
			}
			// The old overlay is removed and nulled before the fetch so the fetch builds a new
			// one; a null in onPostExecute therefore means doInBackground built none or the
			// fetch failed, e.g. when there was no connection.
			if (sites != null) {
				myMapView.getOverlays().remove(sites);
				myMapView.invalidate();
				sites = null;
			}
		}

		@Override
		public Void doInBackground(Void... unused) {
			if (isInternetReachable()) {
				// With no connection, sites stays null, so onPostExecute shows the retry toast and
				// reschedules.
				grabShipsWithBounds();
			}
			return (null);
		}

		@Override
		public void onPostExecute(Void unused) {
			if (sites != null) {
				myMapView.getOverlays().add(sites);
			} else {
				Toast.makeText(PlaneFinderMain.this,
						"Error getting ships, trying again...", 3000).show();
				// Starts a retry 2 s later, then every 30 s, in place of the running timer.
				if (mainTimer != null) {
					mainTimer.cancel();
				}
				mainTimer = new Timer();
				mainTimer.scheduleAtFixedRate(new MyTimerTask(), 2000, 30000);
			}
			myMapView.invalidate();
			// Cleared last so a refresh can't start while this result is still being applied.
			isLoading = false;
		}
	}

	/**
	 * Loads ships around the device fix; it differs from OverlayTaskManual only in calling
	 * grabShipsWithLocation.
	 */
	class OverlayTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
			if (isInternetReachable() == false) {
				Toast.makeText(PlaneFinderMain.this,
						"Need Active Internet Connection", 3000).show();
			}
			if (sites != null) {
				myMapView.getOverlays().remove(sites);
				myMapView.invalidate();
				sites = null;
			}
		}

		@Override
		public Void doInBackground(Void... unused) {
			if (isInternetReachable()) {
				// After a failure, the retry timer runs bounds loads through OverlayTaskManual,
				// not this area load.
				grabShipsWithLocation();
			}
			return (null);
		}

		@Override
		public void onPostExecute(Void unused) {
			if (sites != null) {
				myMapView.getOverlays().add(sites);
			} else {
				Toast.makeText(PlaneFinderMain.this,
						"Error getting ships, trying again...", 3000).show();
				if (mainTimer != null) {
					mainTimer.cancel();
				}
				mainTimer = new Timer();
				mainTimer.scheduleAtFixedRate(new MyTimerTask(), 2000, 30000);
			}
			myMapView.invalidate();
			isLoading = false;
		}
	}
}
