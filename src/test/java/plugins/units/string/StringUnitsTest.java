/*
 * Runs the string units one at a time through the harness, with inputs given as id=value strings,
 * and checks their output ports and triggers. run covers the common case: start, execute, require
 * the trgo trigger, and return one output. The other tests drive a unit by hand to check a second
 * call, a failure that prints no trigger, or a project variable.
 */
package plugins.units.string;

import host.Harness;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StringUnitsTest {
	@Test
	void trimRemovesLeadingAndTrailingBlanks() throws Exception {
		Harness h = Harness.start(StringTrimUnit.class, "stri=  hello  ").execute();
		assertEquals("hello", h.value("stro"));
		assertTrue(h.printed().contains("stro (Output) = hello\ntrigger trgo"));
	}

	private static Object run(Class<?> _unit, String _out, String... _inputs) throws Exception {
		// Start, execute, require trgo, and return the named output.
		Harness h = Harness.start(_unit, _inputs).execute();
		assertTrue(h.printed().contains("trigger trgo"));
		return h.value(_out);
	}

	@Test
	void bytesAreDecodedWithTheChosenEncoding() throws Exception {
		assertEquals("é", run(ByteArrayToString.class, "ostr", "iarr=é", "ienc=UTF-8"));
		// ISO-8859-1 maps each byte to one char, so the two UTF-8 bytes of é become the two chars
		// "Ã©".
		assertEquals("Ã©", run(ByteArrayToString.class, "ostr", "iarr=é", "ienc=ISO-8859-1"));
	}

	@Test
	void passwordAndStringConvertBothWays() throws Exception {
		assertEquals("s3cret", run(PasswordToStringUnit.class, "_pwd", "_inp=s3cret"));
		assertEquals("s3cret", run(StringToPasswordUnit.class, "_pwd", "_inp=s3cret"));
	}

	@Test
	void arrayIsJoinedWithTheSeparator() throws Exception {
		assertEquals("a,b,c", run(StringAppendUnit.class, "ores", "iarr=[\"a\",\"b\",\"c\"]", "isep=,"));
	}

	@Test
	void compareContainsTakesAlternativesAndCase() throws Exception {
		// str2 holds two alternatives split by ';'; with case=false "WORLD" matches "World". With
		// case=true it no longer matches, so resu is false and trgf fires.
		Harness h = Harness.start(StringCompareUnit.class, "str1=Hello World", "comp=Contains", "str2=x;WORLD", "case=false").execute();
		assertEquals(true, h.value("resu"));
		h.set("case", "true").execute();
		assertEquals(false, h.value("resu"));
		assertTrue(h.printed().contains("trigger trgf (False)"));
	}

	@Test
	void inputIsPassedOnWhenSet() throws Exception {
		assertEquals("abc", Harness.start(StringInputUnit.class, "stri=abc").value("stro"));
	}

	@Test
	void lengthCountsUtf16Units() throws Exception {
		// é is a single UTF-16 unit, so "héllo" has length 5.
		assertEquals(5, run(StringLengthUnit.class, "olen", "istr=héllo"));
	}

	@Test
	void replaceUsesRegularExpressions() throws Exception {
		// In Java source the pattern is (\w)\.: it captures the letter before each dot, and $1!
		// puts it back followed by '!', so a.b.c becomes a!b!c.
		assertEquals("a!b!c", run(StringReplaceUnit.class, "ostr", "istr=a.b.c", "ifin=(\\w)\\.", "irpl=$1!"));
	}

	@Test
	void splitDropsTrailingEmptyParts() throws Exception {
		// The empty part between the commas is kept; the two trailing empty parts are dropped.
		assertEquals(List.of("a", "b", "", "c"), run(StringSplitUnit.class, "oarr", "istr=a,b,,c,,", "isep=,"));
	}

	@Test
	void substringCountsNegativeIndicesFromTheEndAndChecksRange() throws Exception {
		// On "hello", -2 and -1 select "lo", the last two chars; a start of 7 is beyond the length
		// 5, so no trigger fires.
		assertEquals("lo", run(StringSubstrUnit.class, "ostr", "istr=hello", "ista=-2", "iend=-1"));
		Harness h = Harness.start(StringSubstrUnit.class, "istr=hello", "ista=7").execute();
		assertTrue(!h.printed().contains("trigger"));
	}

	@Test
	void caseIsChanged() throws Exception {
		assertEquals("hello", run(StringToLowerCase.class, "stro", "stri=HeLLo"));
		assertEquals("HELLO", run(StringToUpperCase.class, "stro", "stri=HeLLo"));
	}

	@Test
	void percentEscapesAreDecoded() throws Exception {
		assertEquals("a/b c", run(StringUnescapeUnit.class, "stro", "stri=a%2Fb%20c"));
	}

	@Test
	void utilityFunctionsHonourMatchCaseAndRejectEmptyOperands() throws Throwable {
		Harness h = Harness.start(StringUtility.class, "str1=Hello");
		// Without matc, "LL" is found in "Hello" case-insensitively, at index 2.
		assertEquals(2, h.call("cont", "stri=LL").result("star"));
		assertEquals(true, h.call("star", "stri=he").result("resu"));
		assertEquals(true, h.call("ends", "stri=LO").result("resu"));
		// matc=true makes matching case-sensitive, so "LO" no longer ends "Hello".
		h.set("matc", "true");
		assertEquals(false, h.call("ends", "stri=LO").result("resu"));
		// printed() drops earlier output, so the following check sees only what the empty str1
		// case prints, which is no trigger.
		h.set("str1", "");
		h.printed();
		assertEquals(false, h.call("cont", "stri=x").result("resu"));
		assertTrue(!h.printed().contains("trigger"));
	}

	@Test
	void variablesAreReplaced() throws Exception {
		Harness h = Harness.start(VariableStringUnit.class, "istr=Hi $name$");
		// The project's variables are set before execute, so "$name$" becomes "Bob".
		h.run.workflow.getProject().getVariables().put("name", "Bob");
		assertEquals("Hi Bob", h.execute().value("ostr"));
	}
}
