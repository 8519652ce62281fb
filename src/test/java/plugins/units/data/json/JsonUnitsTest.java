/*
 * Tests JSON parsing into structures and writing structures back as JSON text, including a round
 * trip that hands the parsed object straight to the writer.
 */
package plugins.units.data.json;

import host.Harness;
import org.junit.jupiter.api.Test;

import static host.RunUnit.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsonUnitsTest {
	/**
	 * Covers a number, an array mixing a boolean and an object, a string, and a null two objects
	 * deep.
	 */
	static final String NESTED = "{\"a\":1,\"b\":[true,{\"c\":\"x\"}],\"d\":{\"e\":{\"f\":null}}}";

	@Test
	void parserBuildsNestedStructures() throws Exception {
		Harness h = Harness.start(JSONParserUnit.class, "json=" + NESTED).execute();
		assertEquals(NESTED, format(h.value("stru")));
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void parserWrapsATopLevelArray() throws Exception {
		// The parser wraps a top-level array under the key object.
		assertEquals("{\"object\":[1,2]}", format(Harness.start(JSONParserUnit.class, "json=[1,2]").execute().value("stru")));
	}

	@Test
	void invalidJsonResetsTheOutputAndFiresNothing() throws Exception {
		Harness h = Harness.start(JSONParserUnit.class, "json={\"a\":").execute();
		// Truncated input leaves an empty structure and no trigger fires.
		assertEquals("{}", format(h.value("stru")));
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void structureToJsonWritesNestedMembers() throws Exception {
		Harness h = Harness.start(StructureToJSONUnit.class, "stru=" + NESTED).execute();
		assertEquals(NESTED, h.value("resu"));
	}

	@Test
	void structureToJsonPrettyPrints() throws Exception {
		Harness h = Harness.start(StructureToJSONUnit.class, "stru={\"a\":{\"b\":1}}", "prty=true").execute();
		// Carriage returns are stripped, so the check holds whatever line separator the writer
		// uses; each level indents by two spaces.
		assertEquals("{\n  \"a\" : {\n    \"b\" : 1\n  }\n}", ((String) h.value("resu")).replace("\r", ""));
	}

	@Test
	void nestedJsonSurvivesParseAndWriteBack() throws Exception {
		Harness p = Harness.start(JSONParserUnit.class, "json=" + NESTED).execute();
		Harness w = Harness.start(StructureToJSONUnit.class);
		// The parsed value is set as an object, with no text conversion on the input port.
		w.run.unit.getPortWithId("stru").setObjectValue(p.value("stru"));
		assertEquals(NESTED, w.execute().value("resu"));
	}
}
