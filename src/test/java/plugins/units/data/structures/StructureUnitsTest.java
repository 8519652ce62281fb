/*
 * Tests the structure units, mostly through the run helper, which starts a unit with input
 * settings, executes it once and formats one output. The iterator and StructureUnit tests keep one
 * Harness across several executes and function calls, because those units hold state between them.
 */
package plugins.units.data.structures;

import host.Harness;
import org.junit.jupiter.api.Test;

import static host.RunUnit.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StructureUnitsTest {
	static String run(Class<?> _unit, String _out, String... _in) throws Exception {
		// Returns the formatted value, so numbers, nulls and nested structures compare as strings;
		// a null output formats as null.
		return format(Harness.start(_unit, _in).execute().value(_out));
	}

	@Test
	void addMemberAddsToADeepCopy() throws Exception {
		assertEquals("{\"a\":{\"n\":1},\"b\":2}", run(StructureAddMember.class, "stru", "isct={\"a\":{\"n\":1}}", "expa=b", "ival=2"));
	}

	@Test
	void compareTellsSameContentFromDifferent() throws Exception {
		Harness h = Harness.start(StructureCompareUnit.class, "stc1={\"a\":{\"b\":[1]}}", "stc2={\"a\":{\"b\":[1]}}").execute();
		assertTrue(h.printed().contains("trigger trgo (True)"));
		h.set("stc2", "{\"a\":{\"b\":[2]}}").execute();
		assertTrue(h.printed().contains("trigger f41l (False)"));
	}

	@Test
	void countCountsRootOrAllLevels() throws Exception {
		String s = "stru={\"a\":1,\"b\":{\"c\":2,\"d\":{\"e\":3}}}";
		// The root holds a and b, giving 2. The expanded count gives 3, matching the three values
		// that are not structures: 1, 2 and 3.
		assertEquals("2", run(StructureCount.class, "coun", s));
		assertEquals("3", run(StructureCount.class, "coun", s, "expa=true"));
	}

	@Test
	void embedWrapsAValue() throws Exception {
		assertEquals("{\"k\":[1,2]}", run(StructureEmbed.class, "stru", "expa=k", "ival=[1,2]"));
	}

	@Test
	void expanderMakesOneOutputPerMember() throws Exception {
		Harness h = Harness.start(StructureExpander.class, "stru={\"a\":1,\"b\":{\"c\":\"x\"}}", "expa=true");
		assertEquals("x", h.run.unit.getPortByName("c").getValue());
		// Expansion flattens b into its member c, which leaves two output ports.
		assertEquals(2, h.run.unit.getOutputPorts().size());
	}

	@Test
	void indexKeyAndMemberPickByPositionAndResetPastTheEnd() throws Exception {
		assertEquals("b", run(StructureIndexKey.class, "key_", "stru={\"a\":1,\"b\":2}", "indx=1"));
		assertEquals("2", run(StructureIndexMember.class, "memb", "stru={\"a\":1,\"b\":2}", "indx=1"));
		// Index 1 is past the end of a one-member structure, so the member output comes back null.
		assertEquals("null", run(StructureIndexMember.class, "memb", "stru={\"a\":1}", "indx=1"));
	}

	@Test
	void keyMemberFollowsADottedKey() throws Exception {
		assertEquals("5", run(StructureKeyMember.class, "memb", "stru={\"a\":{\"b\":{\"c\":5}}}", "mkey=a.b.c"));
		Harness h = Harness.start(StructureKeyMember.class, "stru={\"a\":1}", "mkey=a.x").execute();
		// The path breaks at x because a holds 1, not a structure, so nothing fires.
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void keyReplaceRenamesAtEveryLevel() throws Exception {
		assertEquals("{\"child\":{\"uid\":2},\"uid\":1}", run(StructureKeyReplaceUnit.class, "resu", "stru={\"id\":1,\"child\":{\"id\":2}}", "iktr=id", "ikrr=uid"));
	}

	@Test
	void keysAndMembersComeInOrder() throws Exception {
		// Keys and members keep insertion order, z before a, rather than being sorted.
		assertEquals("[\"z\",\"a\"]", run(StructureKeysArray.class, "arro", "scti={\"z\":1,\"a\":{\"b\":2}}"));
		assertEquals("[1,{\"b\":2}]", run(StructureMemberArray.class, "arro", "scti={\"z\":1,\"a\":{\"b\":2}}"));
	}

	@Test
	void rangeTakesLengthMembersFromIndex() throws Exception {
		assertEquals("{\"b\":2,\"c\":3}", run(StructureRange.class, "ostr", "stru={\"a\":1,\"b\":2,\"c\":3}", "indx=1", "leng=5"));
		// Index 1 with length 5 is cut to the two remaining members. Index -1 with length 2 covers
		// positions -1 and 0, which yields only a.
		assertEquals("{\"a\":1}", run(StructureRange.class, "ostr", "stru={\"a\":1,\"b\":2}", "indx=-1", "leng=2"));
	}

	@Test
	void iteratorRunsTheBodyPerMemberOnePerTriggerInSync() throws Exception {
		Harness h = Harness.start(StructureIterator.class).set("stru", "{\"a\":1,\"b\":2}").execute();
		String out = h.printed();
		assertEquals(2, out.split("-- iterator body --").length - 1);
		// Without sync, one execute runs the body for every member.
		assertTrue(out.contains("ckey (Key) = b\nelem (Element) = 2"));
		// With sync, each execute advances one member: this run stops at x, and the next finds no
		// more members and sets comp.
		h.set("sync", "true").set("stru", "{\"x\":{\"y\":1}}").execute();
		assertEquals("x", h.value("ckey"));
		h.execute();
		assertEquals(true, h.value("comp"));
	}

	@Test
	void iteratorStopsAtBreak() throws Throwable {
		// Calling brea before execute stops the loop ahead of the first body, so comp stays false.
		Harness h = Harness.start(StructureIterator.class).set("stru", "{\"a\":1,\"b\":2}").call("brea").execute();
		assertFalse(h.printed().contains("iterator body"));
		assertEquals(false, h.value("comp"));
	}

	@Test
	void structureFunctionsEditTheHeldStructure() throws Throwable {
		Harness h = Harness.start(StructureUnit.class, "istc={\"a\":1}").call("addv", "key_=b", "valu={\"c\":2}");
		assertEquals("{\"a\":1,\"b\":{\"c\":2}}", format(h.value("strc")));
		assertEquals("{\"c\":2}", format(h.call("getv", "key_=b").result("resV")));
		assertEquals(2, h.call("cont").result("nume"));
		assertEquals("[\"a\",\"b\"]", format(h.call("keys").result("okes")));
		assertEquals("[1,{\"c\":2}]", format(h.call("mems").result("omem")));
		// Removing a returns its value, 1.
		assertEquals(1, h.call("rmke", "key_=a").result("resu"));
		assertEquals("{\"b\":{\"c\":2}}", format(h.call("gtst").result("strc")));
		h.printed();
		assertEquals(null, h.call("getv", "key_=zz").result("resV"));
		// A missing key yields null from both getv and rmke and fires no trigger.
		assertEquals(null, h.call("rmke", "key_=zz").result("resu"));
		assertFalse(h.printed().contains("trigger"));
		h.call("clr_");
		assertEquals("{}", format(h.value("strc")));
	}

	@Test
	void putStructureReportsAddedRemovedAndUpdated() throws Throwable {
		Harness h = Harness.start(StructureUnit.class, "istc={\"n\":{\"x\":1},\"m\":{\"x\":1},\"k\":\"v\",\"gone\":true}");
		// n is deep-equal and left out of the results. m differs inside its nested value and k in
		// its string, so both land among the updated members, with new values in uppp and old
		// values in uppo.
		h.call("ptst", "strc={\"n\":{\"x\":1},\"m\":{\"x\":2},\"k\":\"w\",\"new\":[1]}");
		assertEquals("{\"new\":[1]}", format(h.result("addd")));
		assertEquals("{\"gone\":true}", format(h.result("remm")));
		assertEquals("{\"m\":{\"x\":2},\"k\":\"w\"}", format(h.result("uppp")));
		assertEquals("{\"m\":{\"x\":1},\"k\":\"v\"}", format(h.result("uppo")));
	}
}
