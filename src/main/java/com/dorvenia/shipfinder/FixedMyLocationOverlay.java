/*
 * Adds nothing to MyLocationOverlay; its own type is how the settings test finds the my-location
 * overlay among the map's overlays.
 */
package com.dorvenia.shipfinder;

import android.content.Context;

import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

/**
 * The my-location overlay that PlaneFinderMain puts on the map while userlocPref is set.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay {

	public FixedMyLocationOverlay(Context context, MapView mapView) {
		super(context, mapView);
	}
}
