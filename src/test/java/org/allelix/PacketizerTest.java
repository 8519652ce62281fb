/*
 * Drives a Packetizer through a listener that records each callback as text in seen, so each test
 * compares the whole order of calls. Inputs are split across appendData calls to check that
 * markers and partial packets carry over.
 */
package org.allelix;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PacketizerTest {
	private final List<String> seen = new ArrayList<>();

	private Packetizer packetizer(int _size, String _start, String _end) {
		Packetizer p = new Packetizer();
		p.setListener(new PacketizerListener() {
			public void onPacketStart() {
				seen.add("start");
			}

			public void onPacket(byte[] _data) {
				seen.add("packet " + new String(_data));
			}

			public void onPacketOverflow(byte[] _data) {
				seen.add("overflow " + new String(_data));
			}
		});
		p.setBufferSize(_size);
		p.setStartCondition(_start == null ? null : _start.getBytes());
		p.setEndCondition(_end == null ? null : _end.getBytes());
		return p;
	}

	@Test
	void partialPacketsAndMarkersCarryOverAppends() {
		Packetizer p = packetizer(16, "<<", ">>");
		p.appendData("junk<".getBytes());
		// The second "<" completes the start marker split across the two appends. "ab>c>" stays
		// buffered because it does not end with ">>".
		p.appendData("<ab>c>".getBytes());
		assertEquals(List.of("start"), seen);
		// The first ">" completes the end marker, and "x" is ignored while the next "<<" is
		// awaited.
		p.appendData(">x<<d>>".getBytes());
		assertEquals(List.of("start", "packet ab>c", "start", "packet d"), seen);
	}

	@Test
	void startOnlyIsClosedByTheNextStart() {
		Packetizer p = packetizer(16, "$", null);
		p.appendData("$GPA,1$GPB".getBytes());
		assertEquals(List.of("start", "packet GPA,1", "start"), seen);
	}

	@Test
	void endOnlyStartsAtTheNextByte() {
		Packetizer p = packetizer(16, null, "\n");
		p.appendData("a\nbc\n".getBytes());
		assertEquals(List.of("start", "packet a", "start", "packet bc"), seen);
	}

	@Test
	void aFullBufferOverflowsAndWaitsForTheNextStart() {
		Packetizer p = packetizer(4, "<", ">");
		// "abc>" exactly fills the 4-byte buffer, but the end marker is checked first, so it
		// counts as a packet, not an overflow.
		p.appendData("<abc>".getBytes());
		// "ef>" is discarded while the next "<" is awaited.
		p.appendData("<abcdef><g>".getBytes());
		assertEquals(List.of("start", "packet abc", "start", "overflow abcd", "start", "packet g"), seen);
	}

	@Test
	void withoutConditionsEveryFullBufferOverflows() {
		Packetizer p = packetizer(3, null, null);
		p.appendData("abcdefg".getBytes());
		assertEquals(List.of("start", "overflow abc", "start", "overflow def", "start"), seen);
	}
}
