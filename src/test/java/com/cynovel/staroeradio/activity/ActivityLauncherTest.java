/*
 * Checks that the launcher sends each device configuration to its own main screen. opened() starts
 * the launcher, requires that it is already finishing, and returns the class name of the activity
 * it started. Each test compares that name for one device: a portrait phone or a landscape tablet.
 */
package com.cynovel.staroeradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ActivityLauncherTest {

	/**
	 * Robolectric.setupActivity runs create, start and resume, so the launcher must have started
	 * its target and called finish by the time it returns.
	 */
	String opened() {
		ActivityLauncher launcher = Robolectric.setupActivity(ActivityLauncher.class);
		assertTrue(launcher.isFinishing());
		return shadowOf(launcher).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-normal-port")
	public void aPhoneOpensThePortraitMainScreen() {
		assertEquals(ActivityPortrait.class.getName(), opened());
	}

	@Test
	@Config(qualifiers = "w1024dp-h768dp-xlarge-land")
	public void aTabletOpensTheLandscapeMainScreen() {
		assertEquals(ActivityLandscape.class.getName(), opened());
	}
}
