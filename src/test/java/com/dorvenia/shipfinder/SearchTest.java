/*
 * Follows one search from the main menu back to the map. The search screen lists the six loaded
 * ships and filters them as text is typed. A pick then returns a result that main turns into a
 * centred map and a selected ship.
 */
package com.dorvenia.shipfinder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTestBase {

	@Test
	public void typingFiltersTheShipsAndAPickCentresTheMapOnIt() throws Exception {
		launchAt(50.75, -1.25);
		shadowOf(main).clickMenuItem(R.id.menuItem4);
		Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class, asked).setup().get();
		ListView list = search.findViewById(R.id.ListView01);
		EditText text = search.findViewById(R.id.EditText01);
		assertEquals(6, list.getAdapter().getCount());

		text.setText("nothing like it");
		// ArrayAdapter filters on a worker thread and posts the result back, so the count is
		// polled rather than read at once.
		waitFor(() -> list.getAdapter().getCount() == 0);
		text.setText("harb");
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Position 0 here is in the filtered list, so it is the single match.
		list.performItemClick(null, 0, 0);

		assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
		shadowOf(main).receiveResult(asked, Activity.RESULT_OK, shadowOf(search).getResultIntent());
		assertEquals(50790000, map.getMapCenter().getLatitudeE6());
		assertEquals(-1110000, map.getMapCenter().getLongitudeE6());
		assertEquals("HARBOUR TUG", main.selectedName);
		assertEquals("235001005", main.currentadshex);
	}
}
