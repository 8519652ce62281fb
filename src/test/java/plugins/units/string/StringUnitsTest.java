package plugins.units.string;

import host.Harness;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringUnitsTest {
	@Test
	void trimRemovesLeadingAndTrailingBlanks() throws Exception {
		Harness h = Harness.start(StringTrimUnit.class, "stri=  hello  ").execute();
		assertEquals("hello", h.value("stro"));
		assertTrue(h.printed().contains("stro (Output) = hello\ntrigger trgo"));
	}
}
