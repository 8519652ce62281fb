/*
 * Models an NTP header as public fields. A caller fills them and encodes them with toByteArray, or
 * the byte-array constructor fills them from a reply. Both directions use the same big-endian
 * helpers: readInt and writeInt for 32-bit words, 16.16 fixed point for root delay and dispersion,
 * and 32.32 fixed point for timestamps. The static string helpers format decoded values for
 * display.
 */
package plugins.units.network;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The 48-byte NTP packet header (RFC 1305 / RFC 2030), encoded to and decoded from bytes.
 * Timestamps are NTP seconds since 1 January 1900 as doubles; root delay and dispersion in seconds.
 */
public class NtpMessage {
	/**
	 * Seconds from the NTP epoch in 1900 to the Unix epoch in 1970. It is added to wall-clock time
	 * and subtracted to get back to it.
	 */
	private static final double TS_UTC_DIFF = 2208988800.0;
	private static final DateTimeFormatter FORMAT =
			DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm:ss.SSSSSS", Locale.ROOT).withZone(ZoneOffset.UTC);

	public byte leapIndicator = 0;
	public byte version = 3;
	public byte mode = 0;
	public short stratum = 0;
	public byte pollInterval = 0;
	public byte precision = 0;
	public double rootDelay = 0;
	public double rootDispersion = 0;
	public byte[] referenceIdentifier = {0, 0, 0, 0};
	public double referenceTimestamp = 0;
	public double originateTimestamp = 0;
	public double receiveTimestamp = 0;
	public double transmitTimestamp = 0;

	/** A client request (mode 3, version 3) stamped with the current time. */
	public NtpMessage() {
		mode = 3;
		transmitTimestamp = System.currentTimeMillis() / 1000.0 + TS_UTC_DIFF;
	}

	/** Decodes a received packet. */
	public NtpMessage(byte[] _array) {
		// Byte 0 packs the leap indicator (2 bits), version (3 bits) and mode (3 bits). The array
		// must hold at least 48 bytes, or indexing fails.
		leapIndicator = (byte) ((_array[0] >> 6) & 0x3);
		version = (byte) ((_array[0] >> 3) & 0x7);
		mode = (byte) (_array[0] & 0x7);
		stratum = (short) (_array[1] & 0xff);
		pollInterval = _array[2];
		precision = _array[3];
		// Root delay is read as signed and dispersion as unsigned. Both are 16.16 fixed point, so
		// the bytes 00 01 80 00 give 1.5 seconds.
		rootDelay = readInt(_array, 4) / 65536.0;
		rootDispersion = (readInt(_array, 8) & 0xffffffffL) / 65536.0;
		referenceIdentifier = new byte[] {_array[12], _array[13], _array[14], _array[15]};
		referenceTimestamp = decodeTimestamp(_array, 16);
		originateTimestamp = decodeTimestamp(_array, 24);
		receiveTimestamp = decodeTimestamp(_array, 32);
		transmitTimestamp = decodeTimestamp(_array, 40);
	}

	public byte[] toByteArray() {
		byte[] p = new byte[48];
		// The fields must fit in their 2, 3 and 3 bits. Leap 0, version 3 and mode 3 give 0x1B.
		p[0] = (byte) (leapIndicator << 6 | version << 3 | mode);
		p[1] = (byte) stratum;
		p[2] = pollInterval;
		p[3] = precision;
		writeInt(p, 4, (int) Math.round(rootDelay * 65536.0));
		writeInt(p, 8, (int) Math.round(rootDispersion * 65536.0));
		System.arraycopy(referenceIdentifier, 0, p, 12, 4);
		encodeTimestamp(p, 16, referenceTimestamp);
		encodeTimestamp(p, 24, originateTimestamp);
		encodeTimestamp(p, 32, receiveTimestamp);
		encodeTimestamp(p, 40, transmitTimestamp);
		return p;
	}

	/** Writes 32 bits of seconds and 32 bits of fraction, big-endian, at _pointer. */
	public static void encodeTimestamp(byte[] _array, int _pointer, double _timestamp) {
		long seconds = (long) Math.floor(_timestamp);
		// The clamp keeps a fraction that rounds up to 2^32 within 32 bits. A fraction of .5
		// encodes as 0x80000000.
		long fraction = Math.min((long) ((_timestamp - seconds) * 4294967296.0), 0xffffffffL);
		// The int cast keeps the low 32 bits, and decodeTimestamp reads them back as unsigned, so
		// seconds above Integer.MAX_VALUE survive the round trip.
		writeInt(_array, _pointer, (int) seconds);
		writeInt(_array, _pointer + 4, (int) fraction);
	}

	private static double decodeTimestamp(byte[] _array, int _pointer) {
		return (readInt(_array, _pointer) & 0xffffffffL) + (readInt(_array, _pointer + 4) & 0xffffffffL) / 4294967296.0;
	}

	/** The time in UTC with microseconds, e.g. "01-Jan-2024 12:00:00.250000"; "0" when unset. */
	public static String timestampToString(double _timestamp) {
		if (_timestamp == 0) return "0";
		double utc = _timestamp - TS_UTC_DIFF;
		long seconds = (long) Math.floor(utc);
		// Microseconds are rounded and passed on as nanoseconds. Instant.ofEpochSecond carries any
		// overflow into the seconds, so a fraction that rounds to 1,000,000 µs moves to the next
		// second.
		return FORMAT.format(Instant.ofEpochSecond(seconds, Math.round((utc - seconds) * 1e6) * 1000));
	}

	/** Stratum 0/1: the source's ASCII code (e.g. "LCL"); else v3 the server's IPv4, v4 the reference fraction. */
	public static String referenceIdentifierToString(byte[] _ref, short _stratum, byte _version) {
		if (_stratum == 0 || _stratum == 1) {
			int n = 4;
			while (n > 0 && _ref[n - 1] == 0) n--;
			return new String(_ref, 0, n, StandardCharsets.US_ASCII);
		}
		if (_version == 3) {
			return (_ref[0] & 0xff) + "." + (_ref[1] & 0xff) + "." + (_ref[2] & 0xff) + "." + (_ref[3] & 0xff);
		}
		// The four bytes are read as an unsigned 32-bit fraction, so 80 00 00 00 gives "0.5".
		return String.valueOf((readInt(_ref, 0) & 0xffffffffL) / 4294967296.0);
	}

	private static int readInt(byte[] _a, int _i) {
		// Each byte is masked with 0xff so that a byte such as 0x80 is not sign-extended over the
		// higher bytes.
		return (_a[_i] & 0xff) << 24 | (_a[_i + 1] & 0xff) << 16 | (_a[_i + 2] & 0xff) << 8 | (_a[_i + 3] & 0xff);
	}

	private static void writeInt(byte[] _a, int _i, int _v) {
		_a[_i] = (byte) (_v >>> 24);
		_a[_i + 1] = (byte) (_v >>> 16);
		_a[_i + 2] = (byte) (_v >>> 8);
		_a[_i + 3] = (byte) _v;
	}
}
