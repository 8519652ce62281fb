/*
 * Tests of the byte units, each started through Harness with port settings and checked through
 * output values or the printed trace. Byte outputs are ByteBuffer values, which the helper turns
 * into arrays so they can be compared.
 */
package plugins.units.data.bytes;

import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import host.Harness;
import org.junit.jupiter.api.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BytesUnitsTest {
	private static byte[] bytes(Harness _h, String _uid) {
		// Casts the port value to ByteBuffer and passes it to ByteBufferPort.getBytes, so
		// assertArrayEquals can compare plain arrays.
		return ByteBufferPort.getBytes((ByteBuffer) _h.value(_uid));
	}

	@Test
	void arrayToBytesWritesWholeNumbers() throws Exception {
		Harness h = Harness.start(ArrayToBytesUnit.class, "istr=[true,\"AB\",65,1.5]").execute();
		// Fifteen bytes in element order: one for the boolean, one per character of AB, four for
		// 65 and eight for 1.5.
		assertArrayEquals(new byte[] {-1, 'A', 'B', 0, 0, 0, 65, 0x3f, (byte) 0xf8, 0, 0, 0, 0, 0, 0}, bytes(h, "byts"));
	}

	@Test
	void arrayToBytesCopiesABufferElementWholeEachRun() throws Exception {
		ByteBuffer ab = ByteBuffer.wrap(new byte[] {'a', 'b'});
		Harness h = Harness.start(ArrayToBytesUnit.class);
		((ArrayToBytesUnit) h.run.unit).inputArray.set(new ArrayList<>(List.of(ab, "-", ab)));
		// Both runs give the same bytes and the buffer position is still zero afterwards, so the
		// unit reads a ByteBuffer element listed twice without moving its position.
		assertArrayEquals("ab-ab".getBytes(), bytes(h.execute(), "byts"));
		assertArrayEquals("ab-ab".getBytes(), bytes(h.execute(), "byts"));
		assertEquals(0, ab.position());
	}

	@Test
	void bytesCountWithoutInputFiresNothing() throws Exception {
		Harness h = Harness.start(BytesLengthUnit.class, "iarr=abc").execute();
		assertEquals(3, h.value("olen"));
		assertFalse(Harness.start(BytesLengthUnit.class).execute().printed().contains("trigger"));
	}

	@Test
	void packetizerUnitReportsPacketsAndOverflow() throws Exception {
		// Text between the < and > markers forms a two-byte packet. The unclosed part after the
		// last < runs past the size of 4, so four bytes go out as overflow before Done fires.
		Harness h = Harness.start(PacketizerUnit.class, "size=4", "strt=<", "ende=>", "iarr=x<ab>y<cdefg").execute();
		String out = h.printed();
		assertTrue(out.contains("-- trigger Packet --\noarr (Packet Data) = 61 62 (2 bytes)\nolen (Packet Length) = 2"));
		assertTrue(out.contains("over (Overflow Data) = 63 64 65 66 (4 bytes)\ntrigger tgov (Overflow)"));
		assertTrue(out.endsWith("trigger trgo (Done)\n"));
	}

	@Test
	void randomBytesReadableStaysPrintable() throws Exception {
		Harness h = Harness.start(RandomBytesUnit.class, "ilen=64", "ired=true").execute();
		byte[] b = bytes(h, "byts");
		assertEquals(64, b.length);
		for (byte x : b) assertTrue(x >= 33 && x <= 125);
	}

	@Test
	void asciiToBytesRejectsOutOfRangeValues() throws Exception {
		Harness h = Harness.start(StringToBytesUnit.class, "istr= 111,110, -2").execute();
		assertArrayEquals(new byte[] {111, 110, -2}, bytes(h, "byts"));
		h.printed();
		// Spaces around the values are accepted and -2 is kept as a signed byte, but 200 is out of
		// range, so that run fires no trigger.
		assertFalse(h.set("istr", "200").execute().printed().contains("trigger"));
	}
}
