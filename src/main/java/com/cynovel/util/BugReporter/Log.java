/*
 * Wraps android.util.Log with a static facade. Each level method logs to the system and then calls
 * write, which appends a timestamped line to the session file once one is open. The class also
 * defines the reports folder and the session log path that ErrorReporter sends. It can capture the
 * system logcat through a child process, read on a background thread into m_logcat, which
 * takeLogcat drains. The class monitor guards the session writer and the process, while m_logcat
 * has its own lock because the reader thread appends to it.
 */
package com.cynovel.util.BugReporter;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: each line goes to android.util.Log and, once startDirectLogSession has run, to
 * the session log file that ErrorReporter sends.
 */
public class Log {

	/**
	 * SimpleDateFormat is not thread-safe, so it is used only inside the synchronized write.
	 */
	private static final SimpleDateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	/**
	 * Stays null until startDirectLogSession succeeds, and again after it fails. Until then, lines
	 * go only to android.util.Log.
	 */
	private static PrintWriter m_sessionWriter = null;

	private static Process m_logcatProcess = null;
	/**
	 * The reader thread and takeLogcat both lock this buffer. It grows until takeLogcat empties
	 * it.
	 */
	private static final StringBuilder m_logcat = new StringBuilder();

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, msg);
		write("D", tag, msg);
	}

	public static void i(String tag, String msg) {
		android.util.Log.i(tag, msg);
		write("I", tag, msg);
	}

	public static void w(String tag, String msg) {
		android.util.Log.w(tag, msg);
		write("W", tag, msg);
	}

	public static void e(String tag, String msg) {
		android.util.Log.e(tag, msg);
		write("E", tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		android.util.Log.e(tag, msg, tr);
		// The session file receives the message and its stack trace as one multi-line entry.
		write("E", tag, msg + "\n" + android.util.Log.getStackTraceString(tr));
	}

	/**
	 * Synchronizing on the class stops lines from different threads from interleaving. It also
	 * stops the writer from being swapped in the middle of a line.
	 */
	private static synchronized void write(String level, String tag, String msg) {
		if (m_sessionWriter != null)
			m_sessionWriter.println(m_dateFormat.format(new Date()) + " " + level + "/" + tag + ": " + msg);
	}

	static File getReportsDir(Context context) {
		File dir = new File(context.getFilesDir(), "reports");
		// The folder is created on each call, so callers can write without checking. The File is
		// returned even if creation fails.
		dir.mkdirs();
		return dir;
	}

	static File getSessionLogFile(Context context) {
		return new File(getReportsDir(context), "session.log");
	}

	/**
	 * Starts a new session log file; the previous session's log is replaced.
	 */
	public static synchronized void startDirectLogSession(Context context) {
		if (m_sessionWriter != null)
			m_sessionWriter.close();
		try {
			// false truncates the old log. The second true flushes on every println, so lines
			// reach disk before a crash ends the process.
			m_sessionWriter = new PrintWriter(new FileWriter(getSessionLogFile(context), false), true);
		} catch (IOException e) {
			android.util.Log.e("Log", "Cannot open the session log", e);
			m_sessionWriter = null;
		}
	}

	/**
	 * Collects the system log (logcat) in memory until stopLogcatReading; ErrorReporter's
	 * flashLogcatData writes it out.
	 */
	public static synchronized void startLogcatReading() {
		// A second call while capture is running does nothing.
		if (m_logcatProcess != null)
			return;
		try {
			// "-v time" prefixes each logcat line with its time.
			final Process process = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time" });
			m_logcatProcess = process;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
						String line;
						// readLine returns null when the process ends, for example after
						// stopLogcatReading, and the thread then exits.
						while ((line = reader.readLine()) != null) {
							synchronized (m_logcat) {
								m_logcat.append(line).append('\n');
							}
						}
					} catch (IOException e) {
						android.util.Log.w("Log", "Logcat reading stopped: " + e.getMessage());
					}
				}
			}).start();
		} catch (IOException e) {
			android.util.Log.e("Log", "Cannot start logcat", e);
		}
	}

	public static synchronized void stopLogcatReading() {
		if (m_logcatProcess != null) {
			// Lines already read stay in the buffer for the next takeLogcat.
			m_logcatProcess.destroy();
			m_logcatProcess = null;
		}
	}

	/** Returns the logcat lines collected since the last call. */
	static String takeLogcat() {
		synchronized (m_logcat) {
			String result = m_logcat.toString();
			// Reading and clearing under the same lock means a line appended during the call is
			// not lost.
			m_logcat.setLength(0);
			return result;
		}
	}
}
