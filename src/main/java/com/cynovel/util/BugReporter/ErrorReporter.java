/*
 * Catches uncaught exceptions and sends crash and log files by e-mail. The first getInstance
 * installs the reporter as the default handler. Each crash is then written to a crash_<millis>.txt
 * file in the reports folder that Log provides, and passed on to the handler that was there
 * before. Later, processReports either sends the pending crash files or deletes them. The send
 * methods share send, which opens a mail chooser with FileProvider URIs. getInstance must run
 * before any other method, because they all read m_context.
 */
package com.cynovel.util.BugReporter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;

/**
 * Writes each uncaught exception to a crash file in the reports folder and sends the crash files
 * and logs to the given addresses by e-mail.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

	/**
	 * getCrashFiles matches on this prefix, so the session log, the logcat file and the sent
	 * folder in the same directory never count as crashes.
	 */
	private static final String CRASH_PREFIX = "crash_";
	private static final String LOGCAT_FILE = "logcat.log";
	/**
	 * Crash files are moved here when they are sent, so that they stop matching as pending. The
	 * folder is emptied before each send.
	 */
	private static final String SENT_DIR = "sent";

	private static ErrorReporter m_instance = null;

	private Context m_context;
	private String[] m_emails;
	/**
	 * Set once, when the reporter is installed. Every crash is passed on to it after the crash
	 * file is written.
	 */
	private Thread.UncaughtExceptionHandler m_previousHandler;

	private ErrorReporter() {
	}

	/**
	 * The first call installs the reporter as the default uncaught-exception handler, ahead of
	 * the one that was there.
	 */
	public static synchronized ErrorReporter getInstance(Context context, String[] emails) {
		if (m_instance == null) {
			m_instance = new ErrorReporter();
			// The old handler is read before the replacement; otherwise the reporter would chain
			// to itself.
			m_instance.m_previousHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(m_instance);
		}
		// Later calls refresh the context and the addresses but never reinstall the handler.
		// Keeping the application context lets the reporter outlive any activity passed in.
		m_instance.m_context = context.getApplicationContext();
		m_instance.m_emails = emails;
		return m_instance;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// The millisecond timestamp gives each crash its own file.
			File file = new File(Log.getReportsDir(m_context), CRASH_PREFIX + System.currentTimeMillis() + ".txt");
			PrintWriter writer = new PrintWriter(new FileWriter(file));
			PackageInfo info = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			writer.println("Date: " + new Date());
			writer.println("App: " + m_context.getPackageName() + " " + info.versionName + " (" + info.versionCode + ")");
			writer.println("Device: " + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
			writer.println("Thread: " + thread.getName());
			ex.printStackTrace(writer);
			writer.close();
		} catch (Exception e) {
			android.util.Log.e("ErrorReporter", "Cannot write the crash file", e);
		}
		// When no handler was installed before, the crash goes no further than this file.
		if (m_previousHandler != null)
			m_previousHandler.uncaughtException(thread, ex);
	}

	public boolean wasCrash() {
		File[] files = getCrashFiles();
		// listFiles returns null when the folder cannot be listed, and that counts as no crash.
		return files != null && files.length > 0;
	}

	public File[] getCrashFiles() {
		// The result may be null; each caller checks for that.
		return Log.getReportsDir(m_context).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(CRASH_PREFIX);
			}
		});
	}

	/**
	 * 1 sends the crash files, 5 sends them with the session log, 0 discards them. Either way no
	 * crash is left to report.
	 */
	public void processReports(int action) {
		File[] crashes = getCrashFiles();
		ArrayList<File> files = new ArrayList<File>();
		// A crash file whose rename fails stays in the reports folder, is not attached, and
		// remains pending.
		if (action == 1 || action == 5) {
			File sentDir = new File(Log.getReportsDir(m_context), SENT_DIR);
			sentDir.mkdirs();
			// Emptying the sent folder first means it holds only the latest batch.
			File[] old = sentDir.listFiles();
			for (int i = 0; old != null && i < old.length; i++)
				old[i].delete();
			for (int i = 0; crashes != null && i < crashes.length; i++) {
				File sent = new File(sentDir, crashes[i].getName());
				if (crashes[i].renameTo(sent))
					files.add(sent);
			}
			// For example, action 5 with two crash files attaches three files under the subject
			// "session log".
			if (action == 5)
				files.add(Log.getSessionLogFile(m_context));
			send(files, action == 5 ? "session log" : "crash report");
		} else {
			// Any action other than 1 or 5 reaches this branch, not only 0.
			for (int i = 0; crashes != null && i < crashes.length; i++)
				crashes[i].delete();
		}
	}

	public void sendSessionLogs() {
		ArrayList<File> files = new ArrayList<File>();
		files.add(Log.getSessionLogFile(m_context));
		send(files, "session log");
	}

	public void sendSessionLogcats() {
		ArrayList<File> files = new ArrayList<File>();
		// The file holds whatever flashLogcatData has appended. If it was never written, send
		// skips it.
		files.add(new File(Log.getReportsDir(m_context), LOGCAT_FILE));
		send(files, "logcat");
	}

	/** Appends the logcat lines that Log has collected to the logcat file. */
	public void flashLogcatData() {
		try {
			// The true argument opens the file for appending, so successive flushes pile up.
			// takeLogcat empties its buffer, so no line is written twice.
			FileWriter writer = new FileWriter(new File(Log.getReportsDir(m_context), LOGCAT_FILE), true);
			writer.write(Log.takeLogcat());
			writer.close();
		} catch (IOException e) {
			android.util.Log.e("ErrorReporter", "Cannot write the logcat file", e);
		}
	}

	private void send(ArrayList<File> files, String subject) {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		for (File f : files) {
			// Missing files are skipped. If none are left, no chooser opens.
			if (f.exists())
				uris.add(FileProvider.getUriForFile(m_context, m_context.getPackageName() + ".reports", f));
		}
		if (uris.isEmpty())
			return;
		Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, m_emails);
		intent.putExtra(Intent.EXTRA_SUBJECT, m_context.getPackageName() + " " + subject);
		intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		// Lets the chosen mail app read the content URIs.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(intent, subject);
		// NEW_TASK is required because the chooser is started from the application context, not
		// from an activity.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		m_context.startActivity(chooser);
	}
}
