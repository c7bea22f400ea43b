/*
 * Gets one location fix. getLocation registers one listener with every enabled provider on the
 * main looper and posts a time-out. Whichever comes first, a fix or the time-out, calls
 * removeLocUpdates before reporting, which cancels the other. The manager and result are kept in
 * fields because the listener and the runnable read them later.
 */
package com.dorvenia.shipfinder;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the LocationManager for one fix from the enabled providers and hands it to a LocationResult
 * once, on the UI thread: the first fix, or after a time-out the last known location or null.
 */
public class MyLocation {
	/**
	 * Milliseconds before lastKnown runs; MapLoadTest idles the main looper for 21 s to pass it.
	 */
	private static final long TIMEOUT = 20000;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocationManager lm;
	private LocationResult locationResult;

	/**
	 * Returns false when no provider is enabled; then no callback follows.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !networkEnabled) {
			return false;
		}
		if (gpsEnabled) {
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener,
					Looper.getMainLooper());
		}
		if (networkEnabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener,
					Looper.getMainLooper());
		}
		handler.postDelayed(lastKnown, TIMEOUT);
		return true;
	}

	/**
	 * Cancels both the pending time-out and the provider updates. lm is null until getLocation has
	 * run, so a call before that only clears the handler.
	 */
	public void removeLocUpdates() {
		handler.removeCallbacks(lastKnown);
		if (lm != null) {
			lm.removeUpdates(listener);
		}
	}

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			removeLocUpdates();
			locationResult.gotLocation(location);
		}
	};

	private final Runnable lastKnown = new Runnable() {
		public void run() {
			removeLocUpdates();
			Location gps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			Location network = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// The newer last-known fix wins. Network is taken when gps is null or older: gps at
			// time 100 and network at 200 gives network. gps is kept when network is null, and
			// when both are null the result is null.
			if (gps == null || (network != null && network.getTime() > gps.getTime())) {
				locationResult.gotLocation(network);
			} else {
				locationResult.gotLocation(gps);
			}
		}
	};

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
