/*
 * Checks how the first load picks its area. With a fix, the map centres on it at zoom 12 and shows
 * the ships around that point. With no provider, or with no fix before the 20 s time-out, it falls
 * back to the visible area, which also holds a seventh, farther ship. Refresh, exit and a refresh
 * with no network are checked too.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapLoadTest extends AppTestBase {
	private static final String[] NEAR = { "NORDIC STAR", "ISLAND FERRY", "SEA BREEZE",
			"OCEAN TANKER", "HARBOUR TUG", "RESCUE ONE" };

	@Test
	public void aFixCentresTheMapAndLoadsTheShipsAroundIt() throws Exception {
		launchAt(50.75, -1.25);
		// LatitudeE6 is degrees times a million: 50.75 gives 50750000.
		assertEquals(50750000, map.getMapCenter().getLatitudeE6());
		assertEquals(-1250000, map.getMapCenter().getLongitudeE6());
		assertEquals(12, map.getZoomLevel());
		assertEquals(Arrays.asList(NEAR), shipNames());
	}

	@Test
	public void withNoProviderTheShipsOfTheVisibleAreaLoad() throws Exception {
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		launch();
		assertEquals(7, shipNames().size());
	}

	@Test
	public void withNoFixBeforeTheTimeOutTheShipsOfTheVisibleAreaLoad() throws Exception {
		launch();
		// 21 s of looper time runs MyLocation's 20 s time-out without any fix delivered.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		assertEquals("FAR TRAWLER", shipNames().get(6));
	}

	@Test
	public void refreshReloadsTheVisibleAreaAndExitFinishes() throws Exception {
		launchAt(50.75, -1.25);
		shadowOf(main).clickMenuItem(R.id.menuItem1);
		waitFor(() -> !main.isLoading);
		// Three ships, not the six near the fix, so the refresh queries the area on screen.
		assertEquals(Arrays.asList("NORDIC STAR", "ISLAND FERRY", "SEA BREEZE"), shipNames());
		shadowOf(main).clickMenuItem(R.id.menuItem2);
		assertTrue(main.isFinishing());
	}

	@Test
	public void refreshWithNoNetworkSaysSoAndRetriesOnOneTimer() throws Exception {
		launchAt(50.75, -1.25);
		ConnectivityManager connectivity = (ConnectivityManager) main
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		shadowOf(main).clickMenuItem(R.id.menuItem1);
		assertEquals("Need Active Internet Connection", ShadowToast.getTextOfLatestToast());
		Timer running = main.mainTimer;
		main.new MyTimerTask().run();
		// A new mainTimer shows that the retry set up a fresh timer. Timer.schedule throws
		// IllegalStateException once a timer is cancelled, which is how the test sees that the old
		// one stopped.
		waitFor(() -> main.mainTimer != running);
		try {
			running.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			fail("the replaced refresh timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}
}
