// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members this app calls.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between positions and the MapView's pixels. The stand-in maps degrees linearly: at zoom z
 * the whole 360 degrees of longitude span 256 * 2^z pixels, and a degree of latitude as many.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		double perE6 = mapView.pixelsPerMicrodegree();
		out.x = (int) Math.round(mapView.getWidth() / 2.0
				+ (in.getLongitudeE6() - mapView.center.getLongitudeE6()) * perE6);
		out.y = (int) Math.round(mapView.getHeight() / 2.0
				- (in.getLatitudeE6() - mapView.center.getLatitudeE6()) * perE6);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		double perE6 = mapView.pixelsPerMicrodegree();
		return new GeoPoint(
				(int) Math.round(mapView.center.getLatitudeE6() - (y - mapView.getHeight() / 2.0) / perE6),
				(int) Math.round(mapView.center.getLongitudeE6() + (x - mapView.getWidth() / 2.0) / perE6));
	}
}
