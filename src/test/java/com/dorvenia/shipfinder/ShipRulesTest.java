/*
 * Pins the lookups behind the map's icons and the ships' texts. Each one runs on a freshly created
 * PlaneFinderMain or on a hand-built overlay item. The tests cover the colour for each AIS type
 * code, the drawable getPlaneIcon picks, and how processAIS turns the '!'-separated record into
 * fields and type and status texts. They also cover how the two item classes react to an
 * out-of-range type and a short record.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.maps.GeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules the map's icons and the ships' texts rest on. */
@RunWith(RobolectricTestRunner.class)
public class ShipRulesTest {
	/**
	 * Fields in order: MMSI, IMO, callsign, destination, ETA, speed, course, status (%s), length,
	 * width, draft, last update, two empty, then mtime. Only status varies between tests.
	 */
	private static final String AIS = "235001001!9321001!2ABC1!SOUTHAMPTON!12-17 06:00!14.2!275!%s!180!28!9.5!2026-12-16!!!1765872600";

	@Test
	public void shipColourFollowsTheAisTypeCode() {
		PlaneFinderMain main = Robolectric.buildActivity(PlaneFinderMain.class).create().get();
		// Ranges are tested at both ends where the pairs show them, so moving a bound fails here:
		// 70 and 79 are both yellow, and 60 and 69 are both blue. Type 0 lands on white, as 38 and
		// 56 do.
		int[] types = { 70, 79, 60, 69, 36, 37, 30, 33, 55, 31, 52, 34, 40, 49, 38, 56, 51, 58, 14, 130, 80, 99, 0 };
		String[] colours = { "yellow", "yellow", "blue", "blue", "orange", "orange", "green", "green", "red",
				"pink", "pink", "brown", "cyan", "cyan", "white", "white", "lifeboat", "lifeboat", "heli",
				"lighthouse", "black", "black", "white" };
		for (int i = 0; i < types.length; i++) {
			assertEquals("type " + types[i], colours[i], main.getShipColour(types[i]));
		}
	}

	/** The name of the drawable getPlaneIcon picks. */
	static String iconOf(PlaneFinderMain main, String course, int type, String speed) {
		// getCreatedFromResId is Robolectric's record of the resource a drawable was loaded from;
		// the entry name gives a name such as ship_yellow_28.
		int id = shadowOf(main.getPlaneIcon(course, type, speed)).getCreatedFromResId();
		return main.getResources().getResourceEntryName(id);
	}

	@Test
	public void planeIconPicksByHeadingSpeedAndType() {
		PlaneFinderMain main = Robolectric.buildActivity(PlaneFinderMain.class).create().get();
		assertEquals("ship_yellow_28", iconOf(main, "275", 70, "14.2"));
		assertEquals("ship_blue_36", iconOf(main, "355", 60, "3"));
		// A speed of 0.5 is still taken as stopped, so the stopped icon replaces the heading icon
		// while stoppedships is true.
		assertEquals("small_black", iconOf(main, "90", 80, "0.5"));
		assertEquals("lifeboat", iconOf(main, "200", 51, "0"));
		assertEquals("helicopter", iconOf(main, "10", 14, "90"));
		assertEquals("lighthouse", iconOf(main, "0", 130, "0"));
		// A course past 365 names no icon, so the fallback is taken.
		assertEquals("small_white", iconOf(main, "400", 70, "12"));
		main.stoppedships = false;
		assertEquals("ship_black_9", iconOf(main, "90", 80, "0.5"));
	}

	private pfOverlayItem item(String type, String status) {
		pfOverlayItem item = new pfOverlayItem(new GeoPoint(0, 0), "NORDIC STAR", null);
		// Status fills field 7 of the record. The type comes separately through setshipType, as
		// the feed's type attribute does.
		item.setais(String.format(AIS, status));
		item.setshipType(type);
		item.processAIS();
		return item;
	}

	private pfOverlayItemPlane plane(String type, String status) {
		pfOverlayItemPlane item = new pfOverlayItemPlane(new GeoPoint(0, 0), "NORDIC STAR", null);
		item.setais(String.format(AIS, status));
		item.setshipType(type);
		item.processAIS();
		return item;
	}

	@Test
	public void processAisReadsTheFieldsAndTypeAndStatusTexts() {
		pfOverlayItem item = item("37", "1");
		assertEquals("235001001", item.getmmsi());
		assertEquals("SOUTHAMPTON", item.getdestination());
		assertEquals("14.2kts", item.getspeed());
		// Length, width and draft are joined with x and one unit: 180, 28 and 9.5 give
		// 180x28x9.5m.
		assertEquals("180x28x9.5m", item.getlwd());
		assertEquals("2026-12-16", item.getlastupdate());
		assertEquals("Pleasure Craft", item.getShipTypeTextOut());
		assertEquals("At Anchor", item.getStatusTextOut());
		assertEquals("Tug", item("52", "0").getShipTypeTextOut());
		assertEquals("Tanker Haz A", item("81", "0").getShipTypeTextOut());
		assertEquals("Cargo", item("70", "0").getShipTypeTextOut());
		assertEquals("Light, without sectors", item("105", "0").getShipTypeTextOut());
		// Status 14 maps to an empty text, while 15 comes back as the bare number.
		assertEquals("", item("70", "14").getStatusTextOut());
		assertEquals("15", item("70", "15").getStatusTextOut());

		// The plane item is checked on its own because its lookups differ from the ship item's, as
		// the next test shows.
		pfOverlayItemPlane plane = plane("58", "8");
		assertEquals("Medical Trans", plane.getShipTypeTextOut());
		assertEquals("Underway by Sail", plane.getStatusTextOut());
		assertEquals("Cargo Haz B", plane("72", "0").getShipTypeTextOut());
	}

	@Test
	public void anOutOfRangeTypeIsCaughtByTheShipItemOnly() {
		assertEquals("", item("140", "0").getShipTypeTextOut());
		// The same type 140 gives "" on pfOverlayItem but throws from pfOverlayItemPlane, and both
		// outcomes are pinned.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> plane("140", "0"));
	}

	@Test
	public void aMissingMtimeFieldStopsProcessAis() {
		pfOverlayItem item = new pfOverlayItem(new GeoPoint(0, 0), "X", null);
		// The record ends in empty fields where mtime should be.
		item.setais("1!2!3!4!5!6!7!0!9!10!11!12!!!");
		item.setshipType("70");
		assertThrows(ArrayIndexOutOfBoundsException.class, item::processAIS);
		// The type text is still null, so processAIS had not set it when it threw.
		assertNull(item.getShipTypeTextOut());
	}
}
