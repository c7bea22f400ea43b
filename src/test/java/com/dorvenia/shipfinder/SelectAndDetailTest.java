/*
 * Drives select-then-open with real map touches. A first tap on a marker selects it, draws its
 * labels and fetches its route. A second tap, or a press in the label box, starts DetailActivity.
 * That activity is then built from main's intent, and its rows, photo and fallback lookup by name
 * are checked.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectAndDetailTest extends AppTestBase {

	private Intent detailIntent() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Pops the next started intent off Robolectric's queue and checks that it targets
		// DetailActivity.
		assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void aTapSelectsTheShipAndDrawsItsLabelAndRoute() throws Exception {
		launchAt(50.75, -1.25);
		tap(pixelOf("NORDIC STAR"));
		// The route comes from a background fetch, so the overlay is polled for before drawing.
		waitFor(() -> map.getOverlays().stream().anyMatch(o -> o instanceof DirectionPathOverlay));
		assertEquals("NORDIC STAR", main.selectedName);

		// Draws the whole map into an off-screen bitmap so the shadow canvas records its text and
		// path calls in order. Texts 0 to 2 are the label's name, type and destination.
		Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
		map.draw(canvas);
		assertEquals("NORDIC STAR", shadowOf(canvas).getDrawnTextEvent(0).text);
		assertEquals("Cargo", shadowOf(canvas).getDrawnTextEvent(1).text);
		assertEquals("SOUTHAMPTON", shadowOf(canvas).getDrawnTextEvent(2).text);
		// Three earlier positions from the feed's track, then where the ship is now.
		assertEquals(4, shadowOf(shadowOf(canvas).getDrawnPath(0)).getPoints().size());
	}

	@Test
	public void aSecondTapOpensTheDetailScreenWithItsRowsAndPhoto() throws Exception {
		launchAt(50.75, -1.25);
		tap(pixelOf("NORDIC STAR"));
		tap(pixelOf("NORDIC STAR"));
		// Robolectric only records a started activity, so the detail screen is built here from
		// that intent.
		DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, detailIntent()).setup().get();

		ListAdapter rows = ((ListView) detail.findViewById(R.id.ListView01)).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
			shown.add(row.get("title") + ": " + row.get("description"));
		}
		assertEquals(Arrays.asList("Ship Name: NORDIC STAR", "MMSI: 235001001", "IMO: 9321001",
				"Callsign: 2ABC1", "Destination: SOUTHAMPTON", "ETA: 12-17 06:00",
				"Last Update: 2026-12-16 08:10", "Speed: 14.2kts", "Course: 275 degrees", "Draft: 9.5m",
				"Width: 28m", "Length: 180m", "Type: Cargo", "Status: Underway"), shown);

		ImageView photo = detail.findViewById(R.id.shipphoto);
		// The photo arrives in the background, so the test polls for a drawable that holds a
		// bitmap.
		waitFor(() -> photo.getDrawable() != null && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);
	}

	@Test
	public void aPressOnTheLabelBoxOpensTheDetailScreen() throws Exception {
		launchAt(50.75, -1.25);
		Point ship = pixelOf("SEA BREEZE");
		tap(ship);
		// A down 20 px right and 50 px below the selected marker lands in its label box; the down
		// alone opens the detail screen, with no up.
		touch(MotionEvent.ACTION_DOWN, new Point(ship.x + 20, ship.y + 50));
		assertEquals("SEA BREEZE", detailIntent().getStringExtra("string"));
	}

	@Test
	public void detailFindsAShipByNameWhenTheIndexIsStaleAndFinishesWhenNoneMatches() throws Exception {
		launchAt(50.75, -1.25);
		// Index 0 is NORDIC STAR in this load, so DetailActivity must fall back to the name.
		Intent stale = new Intent().putExtra("int", 0).putExtra("string", "SEA BREEZE");
		DetailActivity found = Robolectric.buildActivity(DetailActivity.class, stale).setup().get();
		Map<?, ?> first = (Map<?, ?>) ((ListView) found.findViewById(R.id.ListView01)).getAdapter().getItem(0);
		assertEquals("SEA BREEZE", first.get("description"));

		Intent unknown = new Intent().putExtra("int", 0).putExtra("string", "NO SUCH SHIP");
		// create() alone is enough; isFinishing shows the screen closed itself when no ship has
		// the name.
		assertTrue(Robolectric.buildActivity(DetailActivity.class, unknown).create().get().isFinishing());
	}
}
