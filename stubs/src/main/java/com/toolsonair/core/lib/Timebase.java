// Stand-in for the workflow engine's timebase table: written from what the units call.
package com.toolsonair.core.lib;

/** Index = timebase id; time/TimecodeUnit defaults to index 2 (25 fps). */
public class Timebase {

	public static String[] names = { "23.976", "24", "25", "29.97 DF", "29.97 NDF", "30", "50", "59.94 DF", "59.94 NDF", "60" };

	/** Frame labels per timecode second, per id. */
	static final int[] NOMINAL_FPS = { 24, 24, 25, 30, 30, 30, 50, 60, 60, 60 };
	/** Frame labels dropped at the start of each minute except every tenth (drop frame), per id. */
	static final int[] DROP = { 0, 0, 0, 2, 0, 0, 0, 4, 0, 0 };
}
