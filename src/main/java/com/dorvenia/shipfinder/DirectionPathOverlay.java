/*
 * Draws the selected ship's route as a red, anti-aliased, 3-pixel stroke through its track points
 * in list order. Each point is projected to screen pixels on every draw, so the line follows pans
 * and zooms. setPath swaps the list from another thread while draw runs on the UI thread.
 */
package com.dorvenia.shipfinder;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.List;

/**
 * The selected ship's route: a line through its track points in order.
 */
public class DirectionPathOverlay extends Overlay {
	// Replaced from GetRouteTask's background thread, drawn on the UI thread.
	private volatile List<GeoPoint> path;

	public DirectionPathOverlay(List<GeoPoint> path) {
		this.path = path;
	}

	public void setPath(List<GeoPoint> path) {
		this.path = path;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The field is read once into a local, so one pass uses one list; a swap between size()
		// and get(i) would otherwise mix two lists.
		List<GeoPoint> points = path;
		Projection projection = mapView.getProjection();
		Path line = new Path();
		Point p = new Point();
		for (int i = 0; i < points.size(); i++) {
			projection.toPixels(points.get(i), p);
			if (i == 0) {
				line.moveTo(p.x, p.y);
			} else {
				line.lineTo(p.x, p.y);
			}
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.RED);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(3);
		canvas.drawPath(line, paint);
	}
}
