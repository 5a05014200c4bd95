/*
 * Drives the portrait main screen through its start-up paths: joining and preparing the database,
 * the what's-new dialog, the crash offer, the banner and rank icon, and the way into settings.
 * Each test first sets Prefs or the database. open() then registers a bound player service with
 * the shadow application, and launch() builds the activity. settle() waits for the migration
 * thread and the main looper. The controller is kept in main so leave() can end the screen after
 * each test; a test can also call leave() itself to relaunch the screen.
 */
package com.cynovel.staroeradio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cynovel.staroeradio.R;
import com.cynovel.staroeradio.SRApplication;
import com.cynovel.staroeradio.collection.managers.DBManager;
import com.cynovel.staroeradio.misc.Prefs;
import com.cynovel.staroeradio.service.SRPlayerService;
import com.cynovel.staroeradio.service.managers.DBMigrationManager;
import com.cynovel.util.BugReporter.ErrorReporter;

import java.io.File;
import java.util.ArrayList;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Fetched again before each test, because Robolectric gives each test a new application.
	 */
	Application app;
	Prefs prefs;
	/**
	 * Set by launch(). It stays null when a test never opens the screen, which leave() checks for.
	 */
	ActivityController<ActivityPortrait> main;

	@Before
	public void app() {
		app = RuntimeEnvironment.getApplication();
		prefs = Prefs.getInstance(app);
	}

	@After
	public void leave() {
		// When a test has already called leave() and then relaunched, main points at the newer
		// controller, so only that screen is torn down here.
		if (main != null)
			main.pause().stop().destroy();
	}

	/** The player service, bound as Android hands it to the main screen. */
	void bindService() {
		// The binder returned by onBind is registered for the service intent. A bindService call
		// from the activity then receives this instance through its connection callback.
		SRPlayerService service = Robolectric.setupService(SRPlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SRPlayerService.class),
				new ComponentName(app, SRPlayerService.class), service.onBind(null));
	}

	ActivityPortrait launch() throws Exception {
		// setup() runs the whole start of the lifecycle, so any migration or dialog the screen
		// begins on creation is already underway when settle() runs.
		main = Robolectric.buildActivity(ActivityPortrait.class).setup();
		settle();
		return main.get();
	}

	ActivityPortrait open() throws Exception {
		bindService();
		return launch();
	}

	/** Lets a database migration finish in the background and the main looper run. */
	static void settle() throws InterruptedException {
		// Polls at most 100 times, 50 ms apart, which is about 5 s. Each round first idles the
		// looper so callbacks the migration posts can run, and the loop stops once no migration is
		// active.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!DBMigrationManager.sharedManager().isProcessDbActive())
				break;
			Thread.sleep(50);
		}
		// A last idle runs whatever the migration's completion posted after the final check.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void prepareDatabase() throws Exception {
		// With no listener, the migration runs without a screen receiving its callbacks, so a test
		// starts with the database already in place.
		DBMigrationManager.sharedManager().setListener(null);
		DBMigrationManager.sharedManager().migrateDatabase();
		settle();
	}

	AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void appStartInstallsTheCrashReporterAndTheSessionLog() throws Exception {
		ErrorReporter reporter = SRApplication.getErrorReporter();
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() == reporter);
		open();
		String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "reports/session.log").toPath()), "UTF-8");
		assertTrue(log.contains("SRPlayerService: connected"));
	}

	@Test
	public void firstStartJoinsTheAssetsAddsFavouritesAndShowsWhatsNew() throws Exception {
		open();
		long size = 0;
		// skip(Long.MAX_VALUE) returns each asset's byte count. The 17 asset sizes must add up to
		// the length of the database file the first start wrote.
		for (int i = 1; i <= 17; i++)
			size += app.getAssets().open("staroeradio_" + i + ".db").skip(Long.MAX_VALUE);
		assertEquals(size, new File(DBManager.getDatabasePath()).length());
		assertEquals(7, prefs.getStoredBaseVersion());
		assertTrue(DBManager.sharedManager().ready());
		assertNotNull(DBManager.sharedManager().getFavoriteId());

		assertEquals("Исправлены ошибки и улучшена работа приложения.", shadowOf(dialog()).getMessage().toString());
		// Confirming the dialog stores the app version, which is read after the looper settles.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals("2.6.31", prefs.getStoredAppVersion());
	}

	@Test
	public void failedMigrationShowsTheErrorAndItsCancelFinishes() throws Exception {
		// A directory, with a child inside it, stands at the database path where the database file
		// should go, so preparing the database fails.
		File blocked = new File(DBManager.getDatabasePath(), "x");
		java.nio.file.Files.createDirectories(blocked.toPath());
		open();
		assertEquals("Произошла ошибка при подготовке приложения.", shadowOf(dialog()).getMessage().toString());
		dialog().cancel();
		settle();
		assertTrue(main.get().isFinishing());
		// After the failure, no base version is stored, so it stays -1.
		assertEquals(-1, prefs.getStoredBaseVersion());
	}

	@Test
	public void missingDatabaseIsPreparedByPrepareDBActivity() throws Exception {
		// Because base version 7 is already stored but there is no database file, the screen asks
		// PrepareDBActivity for a result with request code 1 instead of migrating.
		prefs.setStoredBaseVersion(7);
		ActivityPortrait portrait = open();
		ShadowActivity.IntentForResult request = shadowOf(portrait).getNextStartedActivityForResult();
		assertEquals(PrepareDBActivity.class.getName(), request.intent.getComponent().getClassName());
		assertEquals(1, request.requestCode);

		PrepareDBActivity prepare = Robolectric.buildActivity(PrepareDBActivity.class, request.intent).setup().get();
		settle();
		assertTrue(prepare.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(prepare).getResultCode());
		assertTrue(new File(DBManager.getDatabasePath()).exists());

		// Clearing the started services first means the next started service can only come from
		// handling the result.
		shadowOf(app).clearStartedServices();
		shadowOf(portrait).receiveResult(request.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(SRPlayerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Что нового", shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void whatsNewCancelStoresTheVersionAndBlinksTheRank() throws Exception {
		prepareDatabase();
		// Owning rank 5 selects the icon checked below. The icon stays hidden while the what's-new
		// dialog is open.
		prefs.setTitle(5, true);
		ActivityPortrait portrait = open();
		ImageView rank = (ImageView) portrait.findViewById(R.id.MainActivityMainLayer_ImageView_donat);
		assertEquals(R.drawable.ic_zvaniya_gensek, shadowOf(rank.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, rank.getVisibility());

		dialog().cancel();
		// runOneTask runs only the first queued task, so the 1000 ms animation can be seen before
		// settle() runs it to its end and the icon is gone again.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertEquals("2.6.31", prefs.getStoredAppVersion());
		assertEquals(1000, rank.getAnimation().getDuration());
		settle();
		assertEquals(View.GONE, rank.getVisibility());
		// The rank icon still opens the donation screen when clicked after it is hidden.
		rank.performClick();
		assertEquals(DonatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aCrashIsOfferedAtTheNextStartAndCanBeDiscarded() throws Exception {
		prepareDatabase();
		// Storing the current version keeps the what's-new dialog away, so the latest dialog is
		// the crash offer.
		prefs.setStoredAppVersion("2.6.31");
		// Calling the default handler directly records a crash file without ending the test
		// thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("crash"));
		long size = SRApplication.getErrorReporter().getCrashFiles()[0].length();
		open();
		assertTrue(shadowOf(dialog()).getMessage().toString().endsWith(" (" + size + " байт)"));
		// The negative button discards the report: wasCrash turns false and no activity is
		// started.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		settle();
		assertFalse(SRApplication.getErrorReporter().wasCrash());
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theFreeVersionGetsTheBannerAndAnOwnedRankTakesItAway() throws Exception {
		prepareDatabase();
		prefs.setStoredAppVersion("2.6.31");
		ActivityPortrait portrait = open();
		LinearLayout banner = (LinearLayout) portrait.findViewById(R.id.bannerLayout);
		assertEquals(1, banner.getChildCount());
		assertEquals(-1, prefs.getProVersionType());
		// The first screen is ended here, then the service is registered again and a second screen
		// is launched after the product is marked as owned.
		leave();

		bindService();
		// Owning pro15 makes the next launch set the pro version with type 2, leave the banner
		// empty and show a different rank icon.
		com.cynovel.util.PaidBilling.own("com.cynovel.staroeradio.pro15");
		portrait = launch();
		assertTrue(prefs.getIsProVersion());
		assertEquals(2, prefs.getProVersionType());
		assertEquals(0, ((LinearLayout) portrait.findViewById(R.id.bannerLayout)).getChildCount());
		ImageView rank = (ImageView) portrait.findViewById(R.id.MainActivityMainLayer_ImageView_donat);
		assertEquals(R.drawable.ic_zvaniya_komsomolec, shadowOf(rank.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void settingsFromTheTopBarOpenDonateWhileProductsCanBeBought() throws Exception {
		prepareDatabase();
		prefs.setStoredAppVersion("2.6.31");
		ActivityPortrait portrait = open();
		ArrayList<View> buttons = new ArrayList<View>();
		// The settings button is found by its content description inside the top bar.
		portrait.findViewById(R.id.ButtonsBar1).findViewsWithText(buttons, "Настройки", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		buttons.get(0).performClick();
		Intent settingsIntent = shadowOf(app).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
		View removeBanner = settings.findViewById(R.id.removeBannerButton);
		assertEquals(View.VISIBLE, removeBanner.getVisibility());
		// Tapping the visible remove-banner button opens the donation screen and finishes
		// settings.
		removeBanner.performClick();
		assertEquals(DonatActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(settings.isFinishing());
	}
}
