// Stand-in for the workflow engine's logging facility: written from what the units call.
package com.toolsonair.core.lib;

public class Logging {

	/** Order matters: core/ArrayPrinterUnit maps index 0..5 to info, debug, warn, error, fatal, trace. */
	public static String[] levelNames = { "info", "debug", "warn", "error", "fatal", "trace" };

	private static synchronized void log(String level, String msg) {
		System.err.println("[" + level + "] " + msg);
	}

	public static void fatal(String msg) { log("FATAL", msg); }
	public static void error(String msg) { log("ERROR", msg); }
	public static void warn(String msg) { log("WARN", msg); }
	public static void info(String msg) { log("INFO", msg); }
	public static void debug(String msg) { log("DEBUG", msg); }
	public static void trace(String msg) { log("TRACE", msg); }

	public static void logException(Throwable t) {
		logException("", t);
	}

	public static void logException(String prefix, Throwable t) {
		synchronized (Logging.class) {
			System.err.println("[ERROR] " + (prefix == null ? "" : prefix) + t);
			if (t != null)
				t.printStackTrace();
		}
	}

	/** Argument order is title, message, subtitle, sound (system/OSNotificationUnit). The sound is not played. */
	public static void notify(String title, String message, String subtitle, String sound) {
		String sub = subtitle == null || subtitle.isEmpty() ? "" : " (" + subtitle + ")";
		log("notification", title + ": " + message + sub);
	}
}
