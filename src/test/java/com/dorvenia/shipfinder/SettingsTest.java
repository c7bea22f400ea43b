/*
 * Opens the settings screen from the menu and checks each preference's default. It then checks
 * that each change reaches the already open map at once. The map type toggles satellite, my
 * location adds or removes FixedMyLocationOverlay, and stopped ships switches a ship that isn't
 * moving between its stopped icon and its heading icon.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {

	private boolean showsMyLocation() {
		return map.getOverlays().stream().anyMatch(o -> o instanceof FixedMyLocationOverlay);
	}

	private String stoppedTankerIcon() {
		// Course 90, type 80 and speed 0 make a ship that isn't moving, so stoppedshipPref decides
		// its icon.
		return ShipRulesTest.iconOf(main, "90", 80, "0");
	}

	@Test
	public void eachSettingTakesEffectOnTheOpenMap() {
		launch();
		shadowOf(main).clickMenuItem(R.id.menuItem3);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), intent.getComponent().getClassName());
		Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
		ListPreference mapType = (ListPreference) settings.findPreference("maptypePref");
		CheckBoxPreference myLocation = (CheckBoxPreference) settings.findPreference("userlocPref");
		CheckBoxPreference stopped = (CheckBoxPreference) settings.findPreference("stoppedshipPref");
		assertEquals("0", mapType.getValue());
		assertFalse(myLocation.isChecked());
		assertTrue(stopped.isChecked());

		// The map is checked straight after each setValue or setChecked, so the change must reach
		// it without idling the looper.
		mapType.setValue("2");
		assertTrue(map.isSatellite());
		mapType.setValue("0");
		assertFalse(map.isSatellite());

		myLocation.setChecked(true);
		assertTrue(showsMyLocation());
		myLocation.setChecked(false);
		assertFalse(showsMyLocation());

		assertEquals("small_black", stoppedTankerIcon());
		stopped.setChecked(false);
		assertEquals("ship_black_9", stoppedTankerIcon());
		stopped.setChecked(true);
		assertEquals("small_black", stoppedTankerIcon());
	}
}
