// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members this app calls.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/** Follows the device's location while enabled and draws it as a blue dot in a white ring. */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private Location fix;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	/** Starts from the last known location and listens to every enabled provider; false when none is. */
	public boolean enableMyLocation() {
		boolean any = false;
		for (String provider : locationManager.getProviders(true)) {
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null) {
				fix = last;
			}
			locationManager.requestLocationUpdates(provider, 0, 0, this);
			any = true;
		}
		return any;
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) {
		fix = location;
		mapView.postInvalidate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (fix == null || shadow) {
			return;
		}
		Point p = mapView.getProjection().toPixels(new GeoPoint((int) (fix.getLatitude() * 1E6),
				(int) (fix.getLongitude() * 1E6)), null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.WHITE);
		// Only the dot is drawn; the add-on's overlay also draws a circle for the fix's accuracy.
		canvas.drawCircle(p.x, p.y, 10, paint);
		paint.setColor(Color.BLUE);
		canvas.drawCircle(p.x, p.y, 7, paint);
	}
}
