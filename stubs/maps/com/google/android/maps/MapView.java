// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members this app calls. It draws no map tiles, only its background and its overlays.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The map view: a centre and a zoom level, with overlays that it draws and hands touches to. */
public class MapView extends ViewGroup {
	static final int MAX_ZOOM = 21;

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private boolean satellite;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final Projection projection = new Projection(this);
	private float downX;
	private float downY;

	public MapView(Context context, AttributeSet attrs) {
		// No API key is read and the context need not be a MapActivity, unlike the add-on's
		// MapView, which requires both.
		super(context, attrs);
		setWillNotDraw(false);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public Projection getProjection() {
		return projection;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoom;
	}

	double pixelsPerMicrodegree() {
		return 256.0 * (1 << zoom) / 360e6;
	}

	/**
	 * The height of the visible area, in microdegrees. Before its first layout the map counts as
	 * filling the screen, as it does once laid out.
	 */
	public int getLatitudeSpan() {
		int h = getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
		return (int) Math.round(h / pixelsPerMicrodegree());
	}

	/** The width of the visible area, in microdegrees, measured as getLatitudeSpan is. */
	public int getLongitudeSpan() {
		int w = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		return (int) Math.round(w / pixelsPerMicrodegree());
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	public boolean isSatellite() {
		return satellite;
	}

	/** The stand-in has no zoom buttons; the setting is accepted and ignored. */
	public void setBuiltInZoomControls(boolean on) {
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			// Every child covers the whole map, whereas the add-on's MapView places each child by
			// its MapView.LayoutParams point and alignment.
			getChildAt(i).layout(0, 0, r - l, b - t);
		}
	}

	/** With no tiles to draw, satellite view shows as a darker plain background. */
	@Override
	protected void onDraw(Canvas canvas) {
		if (satellite) {
			canvas.drawColor(0xFF2E4A3A);
		}
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
	}

	/**
	 * Every touch goes to the overlays, topmost first, until one takes it; a press and release
	 * that stay within the touch slop are a tap, handed to the overlays' onTap the same way.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> top = new ArrayList<Overlay>(overlays);
		Collections.reverse(top);
		for (Overlay overlay : top) {
			if (overlay.onTouchEvent(event, this)) {
				return true;
			}
		}
		// A drag between press and release never moves the centre here; the add-on's MapView, when
		// clickable, pans with the finger.
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
				GeoPoint p = projection.fromPixels((int) event.getX(), (int) event.getY());
				for (Overlay overlay : top) {
					if (overlay.onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}
}
