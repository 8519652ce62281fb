package plugins.units.image.qrcode.qrcodegen;

import java.util.Arrays;

/**
 * An appendable sequence of bits (0s and 1s).
 */
final class BitBuffer {

	/** The current bits, packed from most to least significant bit within each byte. */
	private byte[] data;
	/** The actual number of bits stored in data, which is in the range [0, data.length * 8]. */
	private int bitLength;


	/**
	 * Creates an empty bit buffer (length 0). Callers should use the {@link #appendBits(int,int)}
	 * and {@link #appendData(QrSegment)} methods to append bits to it.
	 */
	public BitBuffer() {
		// The starting capacity is 128 bits; ensureCapacity doubles it as needed.
		data = new byte[16];
		bitLength = 0;
	}


	/**
	 * Returns the length of this sequence, which is a non-negative value.
	 */
	public int bitLength() {
		return bitLength;
	}


	/** Returns a new copy of this buffer's byte array, of length (bitLength + 7) / 8. */
	public byte[] getBytes() {
		// Rounds up to whole bytes, so 13 bits give 2 bytes, with the last byte padded with zero
		// bits.
		return Arrays.copyOf(data, (bitLength + 7) / 8);
	}


	/**
	 * Appends the specified number of bits (from 0 to 32) from the specified
	 * value, where 0 &lt;= len &lt;= 32 and 0 &lt;= val &lt; (1 &lt;&lt; len).
	 */
	public void appendBits(int val, int len) {
		// When len is 32, every int value fits, and the shift check is skipped because val >>> 32
		// would equal val in Java.
		if (len < 0 || len > 32 || len < 32 && (val >>> len) != 0)
			throw new IllegalArgumentException("Value out of range");
		ensureCapacity(bitLength + len);
		// Writes from the highest of the len bits down; bitLength >>> 3 picks the byte and 7 -
		// (bitLength & 7) the bit within it, MSB first.
		for (int i = len - 1; i >= 0; i--, bitLength++)  // Append bit by bit
			data[bitLength >>> 3] |= ((val >>> i) & 1) << (7 - (bitLength & 7));
	}


	/**
	 * Appends the bits represented by the specified segment.
	 */
	public void appendData(QrSegment seg) {
		if (seg == null)
			throw new NullPointerException();
		ensureCapacity(bitLength + seg.bitLength);
		for (int i = 0; i < seg.bitLength; i++, bitLength++) {  // Append bit by bit
			// Reads bit i of the segment, MSB first within each byte, using the same layout as
			// data.
			int bit = (seg.getByte(i >>> 3) >>> (7 - (i & 7))) & 1;
			data[bitLength >>> 3] |= bit << (7 - (bitLength & 7));
		}
	}


	private void ensureCapacity(int newBitLen) {
		// Doubles until at least newBitLen bits fit, so appending is amortized constant time.
		while (data.length * 8 < newBitLen)
			data = Arrays.copyOf(data, data.length * 2);
	}

}
