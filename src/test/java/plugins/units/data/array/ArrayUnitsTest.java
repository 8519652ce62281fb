package plugins.units.data.array;

import host.Harness;
import org.junit.jupiter.api.Test;

import static host.RunUnit.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ArrayUnitsTest {
	@Test
	void compareSplitsMatchingAndDifferent() throws Exception {
		Harness h = Harness.start(ArrayCompareUnit.class, "arr1=[\"a\",\"b\",\"c\"]", "arr2=[\"b\",\"c\",\"d\"]").execute();
		assertEquals("[\"b\",\"c\"]", format(h.value("matc")));
		assertEquals("[\"a\",\"d\"]", format(h.value("diff")));
	}

	@Test
	void anyArrayCreateCollectsItsValueInputs() throws Exception {
		Harness h = Harness.start(ArrayCreateAnyUnit.class, "nval=3", "\u0001=a", "\u0002=5", "\u0003={\"k\":true}").execute();
		assertEquals("[\"a\",5,{\"k\":true}]", format(h.value("oarr")));
	}

	@Test
	void stringArrayCreateKeepsEmptyInputsAsEmptyStrings() throws Exception {
		Harness h = Harness.start(ArrayCreateStringUnit.class, "nval=3", "\u0001=x", "\u0003=z").execute();
		assertEquals("[\"x\",\"\",\"z\"]", format(h.value("oarr")));
	}

	@Test
	void expanderMakesOneTypedOutputPerElement() throws Exception {
		Harness h = Harness.start(ArrayExpander.class, "stru=[\"a\",1,null]");
		assertEquals(3, h.run.unit.getOutputPorts().size());
		assertEquals(1, h.run.unit.findPortByUID(1).getValue());
		assertEquals("", h.run.unit.findPortByUID(2).getValue());
	}

	@Test
	void filterReportsAddedAndRemovedAgainstItsInternalArray() throws Throwable {
		Harness h = Harness.start(ArrayFilterUnit.class, "iarr=[\"a\",\"b\"]").execute().set("iarr", "[\"b\",\"c\"]").execute();
		assertEquals("[\"c\"]", format(h.value("oara")));
		assertEquals("[\"a\"]", format(h.value("oarr")));
		h.call("init", "iarr=[\"x\"]").call("aini", "iarr=[\"z\"]").set("iarr", "[\"x\",\"y\",\"z\"]").execute();
		assertEquals("[\"y\"]", format(h.value("oara")));
		h.call("rini", "iarr=[\"x\",\"y\"]").execute();
		assertEquals("[\"x\",\"y\"]", format(h.value("oara")));
		h.call("cler").set("iarr", "[\"q\"]").execute();
		assertEquals("[\"q\"]", format(h.value("oara")));
		assertEquals("[]", format(h.value("oarr")));
	}

	@Test
	void indexPicksAnElementAndRefusesOneOutOfRange() throws Exception {
		Harness h = Harness.start(ArrayIndexUnit.class, "iarr=[\"a\",\"b\",\"c\"]", "iidx=1").execute();
		assertEquals("b", h.value("omem"));
		h.printed();
		h.set("iidx", "3").execute();
		assertEquals(null, h.value("omem"));
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void indexBelowThePortMinimumIsKeptAtZero() throws Exception {
		Harness h = Harness.start(ArrayIndexUnit.class, "iarr=[\"a\",\"b\",\"c\"]", "iidx=-1").execute();
		assertEquals("a", h.value("omem"));
	}

	@Test
	void iteratorRunsTheBodyOncePerElementAndShowsEachStep() throws Exception {
		Harness h = Harness.start(ArrayIteratorUnit.class, "iarr=[\"x\",\"y\",\"z\"]").execute();
		String out = h.printed();
		assertEquals(3, out.split("-- iterator body --").length - 1);
		assertTrue(out.contains("elem (Element) = y"));
		assertTrue(out.endsWith("comp (Complete) = true\ntrigger trgo (Completed)\n"));
	}

	@Test
	void iteratorStopsAtBreak() throws Exception {
		Harness h = Harness.start(ArrayIteratorUnit.class, "iarr=[1,2,3,4]");
		int[] bodies = {0};
		h.run.workflow.setExecutionListener((_u, _e) -> {
			if (_e.startsWith("iterator body") && ++bodies[0] == 2) {
				try {
					h.call("brea");
				} catch (Throwable t) {
					throw new AssertionError(t);
				}
			}
		});
		h.execute();
		assertEquals(2, bodies[0]);
		assertEquals(false, h.value("comp"));
	}

	@Test
	void iteratorOnAnEmptyArrayCompletesWithoutBody() throws Exception {
		Harness h = Harness.start(ArrayIteratorUnit.class, "iarr=[]").execute();
		assertFalse(h.printed().contains("iterator body"));
		assertEquals(true, h.value("comp"));
	}

	@Test
	void lengthOfAnEmptyArrayIsZero() throws Exception {
		assertEquals(0, Harness.start(ArrayLengthUnit.class, "iarr=[]").execute().value("olen"));
	}

	@Test
	void arrayFunctionsEditTheHeldArray() throws Throwable {
		Harness h = Harness.start(ArrayMasterUnit.class).call("_add", "_elm=a").call("_add", "_elm=a", "nncn=true");
		assertEquals(false, h.result("addd"));
		h.call("adda", "elms=[\"b\",\"c\"]").call("rota", "_idx=1").call("swap", "idx1=0", "idx2=2").call("inst", "_elm=z", "_idx=1");
		assertEquals("[\"b\",\"z\",\"a\",\"c\"]", format(h.value("_arr")));
		assertEquals(4, h.call("size").result("arsz"));
		assertEquals("z", h.call("gidx", "_idx=1").result("_elm"));
		assertEquals(true, h.call("cont", "_elm=c").result("resu"));
		assertEquals(true, h.call("_rem", "_elm=c").result("succ"));
		assertEquals("b", h.call("rmid", "_idx=0").result("_elm"));
		assertEquals(true, h.call("rema", "elms=[\"a\"]").result("succ"));
		assertEquals("[\"z\"]", format(h.call("gtar").result("arra")));
		h.call("_clr");
		assertEquals("[]", format(h.value("_arr")));
	}

	@Test
	void arrayGetIndexOutOfRangeFiresFail() throws Throwable {
		Harness h = Harness.start(ArrayMasterUnit.class).call("_add", "_elm=a");
		h.printed();
		h.call("gidx", "_idx=5");
		assertEquals(false, h.result("resu"));
		assertTrue(h.printed().contains("trigger f41l (Fail)"));
	}

	@Test
	void subarraySlicesAndRefusesAStartPastTheEnd() throws Exception {
		Harness h = Harness.start(ArraySubarrayUnit.class, "iarr=[\"a\",\"b\",\"c\",\"d\",\"e\"]", "ista=1", "iend=3").execute();
		assertEquals("[\"b\",\"c\"]", format(h.value("olen")));
		h.printed();
		h.set("ista", "5").execute();
		assertFalse(h.printed().contains("trigger"));
	}
}
