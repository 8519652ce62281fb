package org.allelix;

import java.util.Arrays;

/**
 * Finds packets in bytes that arrive in chunks. A packet begins after the start condition (or at
 * once when there is none) and ends before the end condition; with only a start condition, the
 * next start closes it. Markers are not part of a packet. A packet that fills the buffer before it
 * ends is handed over as overflow. A partial packet carries over to the next appendData.
 */
public class Packetizer {
	private PacketizerListener listener;
	private byte[] start;
	private byte[] end;
	private byte[] buffer = new byte[128];
	private int length;
	private boolean inPacket;
	/**
	 * Holds the last start.length bytes seen outside a packet, so a start marker split across two
	 * appendData calls still matches.
	 */
	private byte[] window = new byte[0];
	private int windowLength;

	public void setListener(PacketizerListener _listener) {
		listener = _listener;
	}

	public void setBufferSize(int _size) {
		buffer = new byte[_size];
		reset();
	}

	public void setStartCondition(byte[] _start) {
		start = _start;
		window = new byte[_start == null ? 0 : _start.length];
		reset();
	}

	public void setEndCondition(byte[] _end) {
		end = _end;
		reset();
	}

	private void reset() {
		length = 0;
		windowLength = 0;
		inPacket = false;
	}

	public void appendData(byte[] _data) {
		for (byte b : _data) {
			if (!inPacket) {
				if (start != null) {
					// When the window is full, the oldest byte is shifted out before the new one
					// goes in.
					if (windowLength == window.length) System.arraycopy(window, 1, window, 0, --windowLength);
					window[windowLength++] = b;
					if (endsWith(window, windowLength, start)) begin();
					continue;
				}
				// Without a start condition a packet opens at the first byte, and again at the
				// byte after each packet or overflow.
				begin();
			}
			buffer[length++] = b;
			if (end != null && endsWith(buffer, length, end)) {
				// The end marker sits in the buffer and is cut off here. With a start condition
				// too, the bytes after it are skipped until the next start.
				listener.onPacket(Arrays.copyOf(buffer, length - end.length));
				reset();
			} else if (end == null && start != null && endsWith(buffer, length, start)) {
				// The start marker that closed this packet is in the buffer and is cut off.
				// begin() opens the next packet at once.
				listener.onPacket(Arrays.copyOf(buffer, length - start.length));
				begin();
			} else if (length == buffer.length) {
				// Checked last, so a marker that completes on the buffer's final byte still gives
				// a packet rather than an overflow.
				listener.onPacketOverflow(Arrays.copyOf(buffer, length));
				reset();
			}
		}
	}

	private void begin() {
		reset();
		inPacket = true;
		listener.onPacketStart();
	}

	private static boolean endsWith(byte[] _buf, int _len, byte[] _tail) {
		if (_len < _tail.length) return false;
		return Arrays.equals(_buf, _len - _tail.length, _len, _tail, 0, _tail.length);
	}
}
