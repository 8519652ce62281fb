// Stand-in for the workflow engine's FourCC helper: written from what the units call.
package com.toolsonair.core.lib;

public class FourCC {

	/** Big-endian packing of the chars' low bytes: "trgo" = 1953654639, "!!!!" = 555819297; up to 8 chars fit in a long. */
	public static long stringToFourCC(String s) {
		long v = 0;
		for (int i = 0; i < s.length(); i++)
			v = (v << 8) | (s.charAt(i) & 0xff);
		return v;
	}

	/** Inverse of stringToFourCC (leading zero bytes are dropped). */
	public static String fourCCToString(long v) {
		StringBuilder sb = new StringBuilder();
		for (; v != 0; v >>>= 8)
			sb.insert(0, (char) (v & 0xff));
		return sb.toString();
	}
}
