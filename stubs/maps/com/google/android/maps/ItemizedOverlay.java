// Stand-in for the Google Maps v1 add-on (com.google.android.maps), which no registry serves:
// only the members this app calls.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of items, each drawn as its marker (or the default one) at its point. populate reads
 * the items through size and createItem; draw and onTap see only what the last populate read.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private volatile List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Sets the bounds so that the drawable is centred on the point. */
	protected static Drawable boundCenter(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h / 2, w - w / 2, h - h / 2);
		return d;
	}

	/** Sets the bounds so that the drawable stands with its bottom centre on the point. */
	protected static Drawable boundCenterBottom(Drawable d) {
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		d.setBounds(-w / 2, -h, w - w / 2, 0);
		return d;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		int n = size();
		List<Item> read = new ArrayList<Item>(n);
		for (int i = 0; i < n; i++) {
			read.add(createItem(i));
		}
		items = read;
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	/** The stand-in draws no focus, so the index is not kept. */
	protected void setLastFocusedIndex(int i) {
	}

	private Drawable markerOf(Item item) {
		Drawable marker = item.getMarker(0);
		return marker != null ? marker : defaultMarker;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here, whereas the add-on's ItemizedOverlay draws each
		// marker's shadow in it.
		if (shadow) {
			return;
		}
		Point point = new Point();
		// Items are drawn in list order, so later ones cover earlier ones; the add-on draws them
		// by latitude, so southern markers lie on top.
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), point);
			canvas.save();
			canvas.translate(point.x, point.y);
			markerOf(item).draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the topmost item whose marker bounds hold the tapped point and hands its index on. */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		List<Item> current = items;
		Point tap = mapView.getProjection().toPixels(p, null);
		Point point = new Point();
		for (int i = current.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(current.get(i).getPoint(), point);
			if (markerOf(current.get(i)).getBounds().contains(tap.x - point.x, tap.y - point.y)) {
				return onTap(i);
			}
		}
		return false;
	}

	protected boolean onTap(int index) {
		return false;
	}
}
