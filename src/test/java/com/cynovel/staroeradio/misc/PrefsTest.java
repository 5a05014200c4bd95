/*
 * Checks the Prefs values before anything is stored, and how marking a rank as owned sets the pro
 * version type; both tests get the instance from the Robolectric application.
 */
package com.cynovel.staroeradio.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

	@Test
	public void defaultsMeanNothingChosenYet() {
		Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
		assertEquals(1001, prefs.getCurrentPlayback());
		assertEquals(0, prefs.getCurrentStation());
		assertEquals(-1, prefs.getCurrentTrack());
		assertEquals(999, prefs.getCurrentPlaylist());
		assertEquals(-1, prefs.getStoredBaseVersion());
		assertNull(prefs.getStoredAppVersion());
		assertEquals(1.0f, prefs.getCurrentVolume(), 0);
		assertFalse(prefs.getIsProVersion());
		assertEquals(-1, prefs.getProVersionType());
		// Index 3 of the station ids holds "staroeradio".
		assertEquals("staroeradio", Prefs.STATIONS_IDS[3]);
	}

	@Test
	public void rankSetAsOwnedIsTheRankShown() {
		Prefs prefs = Prefs.getInstance(RuntimeEnvironment.getApplication());
		// Rank 2 marked as owned reads back through a second getInstance call, leaves rank 1 not
		// owned and becomes the pro version type; setting rank -1 puts the type back to -1.
		prefs.setTitle(2, true);
		assertTrue(Prefs.getInstance(RuntimeEnvironment.getApplication()).getTytle(2));
		assertFalse(prefs.getTytle(1));
		assertEquals(2, prefs.getProVersionType());

		prefs.setTitle(-1, true);
		assertEquals(-1, prefs.getProVersionType());
	}
}
