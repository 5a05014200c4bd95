/*
 * Tests the donation screen's list of ranks. Rank 2 is stored as owned in Prefs before the
 * activity is built. The test then checks the row count and the text of one row. It checks that
 * the owned row is disabled, dimmed and only answers a click with a dialog, and that clicking an
 * unowned row starts a purchase that ends without granting anything.
 */
package com.cynovel.staroeradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.util.IABManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DonatActivityTest {

	/**
	 * IABManager is a shared instance, so destroying it after each test keeps a purchase started
	 * here from carrying into the next test.
	 */
	@After
	public void releaseBilling() {
		IABManager.destroy();
	}

	@Test
	public void ownedRankIsGreyedAndAPurchaseGoesToTheUnpaidBilling() {
		// The owned rank must be stored before the activity exists, so that the adapter sees it
		// when it first binds the rows.
		Prefs.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setTitle(2, true);
		DonatActivity donat = Robolectric.setupActivity(DonatActivity.class);
		// Idling the main looper runs work posted during activity setup before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) donat.findViewById(R.id.activityDonat_ListView_title);
		// populateItems makes the ListView create its child rows; without it getChildAt has no
		// views to return in this test.
		shadowOf(list).populateItems();
		assertEquals(7, list.getCount());
		View vozhd = list.getChildAt(6);
		assertEquals("Вождь", ((TextView) vozhd.findViewById(R.id.itemDonatTitle_TextView_name)).getText().toString());
		assertEquals("$200", ((TextView) vozhd.findViewById(R.id.itemDonatTitle_TextView_mani)).getText().toString());
		assertTrue(vozhd.isEnabled());

		View komsomolec = list.getChildAt(2);
		assertFalse(komsomolec.isEnabled());
		// An owned rank is drawn at 0.6 alpha, with its overlay view shown on top of it.
		assertEquals(0.6f, komsomolec.getAlpha(), 0.001f);
		assertEquals(View.VISIBLE, komsomolec.findViewById(R.id.itemDonatTitle_View_fon).getVisibility());
		shadowOf(list).performItemClick(2);
		assertEquals("Вы уже получили это звание.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// Clicking the unowned row 6 starts a purchase. purchasingLaunched stays true only until
		// the main looper runs the billing result. After that, neither rank 6 nor the pro version
		// is set.
		shadowOf(list).performItemClick(6);
		assertTrue(IABManager.sharedInstance().purchasingLaunched());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(IABManager.sharedInstance().purchasingLaunched());
		assertFalse(Prefs.getInstance(donat).getTytle(6));
		assertFalse(Prefs.getInstance(donat).getIsProVersion());
	}
}
