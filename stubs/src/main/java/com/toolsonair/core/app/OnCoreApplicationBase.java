// Stand-in for the workflow engine's application base: written from what the units call.
package com.toolsonair.core.app;

public class OnCoreApplicationBase {

	public static String osname = System.getProperty("os.name", "");
	public static String osarch = System.getProperty("os.arch", "");

	private static final String OS = osname.toLowerCase();
	public static boolean isOSX = OS.contains("mac") || OS.contains("darwin");
	public static boolean isWindows = OS.contains("win");
	public static boolean isLinux = OS.contains("linux");
	public static boolean isSolaris = OS.contains("sunos") || OS.contains("solaris");

	public static long getPid() {
		return ProcessHandle.current().pid();
	}
}
