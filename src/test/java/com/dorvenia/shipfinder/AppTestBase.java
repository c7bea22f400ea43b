/*
 * Sets up what the app tests share. One HTTP feed server runs on the proxy port for the whole
 * class. Each test builds the launcher activity through Robolectric and can then give it a GPS
 * fix, find a marker's pixel by title, tap the map, and poll until background loading lands. A
 * subclass calls launch or launchAt first, because main and map are null until then.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import aisfeed.FeedServer;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the feed stand-in for a test class and starts the app as its launcher does. */
public abstract class AppTestBase {
	private static FeedServer feed;
	ActivityController<PlaneFinderMain> controller;
	PlaneFinderMain main;
	MapView map;

	@BeforeClass
	public static void startFeed() throws Exception {
		feed = FeedServer.startOnProxyPort();
	}

	@AfterClass
	public static void stopFeed() {
		feed.stop();
	}

	@After
	public void stopApp() {
		if (controller != null) {
			// Tears down whatever was launched; controller is null when a test never launched.
			controller.pause().stop().destroy();
		}
	}

	void launch() {
		controller = Robolectric.buildActivity(PlaneFinderMain.class).setup();
		main = controller.get();
		map = main.findViewById(R.id.mapview);
	}

	LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	/** Starts the app and gives it a fix, as the device's GPS would. */
	void launchAt(double lat, double lon) throws InterruptedException {
		launch();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// The fix reaches listeners registered with the shadow LocationManager, such as
		// MyLocation's. Idling the main looper delivers it, and waitFor then lets the ship load
		// finish.
		shadowOf(locationManager()).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(() -> ships() != null);
	}

	Point pixelOf(String name) {
		for (int i = 0; i < ships().size(); i++) {
			if (ships().getItem(i).getTitle().equals(name)) {
				// With null, the projection allocates a new Point; the result is where a finger
				// would land on that marker.
				return map.getProjection().toPixels(ships().getItem(i).getPoint(), null);
			}
		}
		throw new AssertionError(name + " is not on the map");
	}

	void touch(int action, Point p) {
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, p.x, p.y, 0));
	}

	/** A press and release on the point, as a finger gives it. */
	void tap(Point p) {
		touch(MotionEvent.ACTION_DOWN, p);
		touch(MotionEvent.ACTION_UP, p);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets background tasks finish and the UI thread run what they post, until the condition holds. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 800 rounds of 25 ms, about 20 s. Sleeping lets worker threads progress, and idling
		// runs what they posted to the main looper. The final assert fails with "timed out".
		for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	@SuppressWarnings("unchecked")
	ItemizedOverlay<pfOverlayItem> ships() {
		// The first ItemizedOverlay is taken to be the ships. It is null until the first load adds
		// it, which is what the callers poll for.
		for (Overlay o : map.getOverlays()) {
			if (o instanceof ItemizedOverlay) {
				return (ItemizedOverlay<pfOverlayItem>) o;
			}
		}
		return null;
	}

	List<String> shipNames() throws InterruptedException {
		waitFor(() -> ships() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < ships().size(); i++) {
			names.add(ships().getItem(i).getTitle());
		}
		return names;
	}
}
