/*
 * Follows one crash through ErrorReporter. getInstance is expected to install the default
 * uncaught-exception handler, which writes the crash to a file that wasCrash and getCrashFiles
 * then report. processReports(1) sends the file by mail and processReports(0) discards it, and
 * both leave no crash pending.
 */
package com.cynovel.util.BugReporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

	private static final String[] EMAILS = { "developer@mail.example" };

	@Test
	public void crashFileIsFoundThenSentOrDiscarded() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ErrorReporter reporter = ErrorReporter.getInstance(app, EMAILS);
		assertFalse(reporter.wasCrash());

		// Calling the handler directly records a crash without ending the test thread.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
		assertTrue(reporter.wasCrash());
		File[] files = reporter.getCrashFiles();
		assertEquals(1, files.length);
		assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("IllegalStateException: boom"));

		reporter.processReports(1);
		assertFalse(reporter.wasCrash());
		// The started activity carries the mail intent in EXTRA_INTENT; the test checks its
		// recipients and that the first attachment is the crash file.
		Intent mail = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(EMAILS, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Uri attached = (Uri) mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
		assertTrue(attached.getPath().endsWith(files[0].getName()));

		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("again"));
		// With 0, the second report is dropped: no crash remains and no file is left.
		reporter.processReports(0);
		assertFalse(reporter.wasCrash());
		assertEquals(0, reporter.getCrashFiles().length);
	}
}
