/*
 * Builds the launcher activity through its whole start-up and checks that R.id.mapview sits
 * directly in a RelativeLayout. No feed server is started, and nothing here waits for ships.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertTrue;

import android.widget.RelativeLayout;

import com.google.android.maps.MapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void launcherShowsTheMapInARelativeLayout() {
		PlaneFinderMain main = Robolectric.buildActivity(PlaneFinderMain.class).setup().get();
		MapView map = main.findViewById(R.id.mapview);
		assertTrue(map.getParent() instanceof RelativeLayout);
	}
}
