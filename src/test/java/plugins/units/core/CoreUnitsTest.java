/*
 * Starts each core unit through Harness with uid=value inputs, then checks port values or the
 * "trigger trgo" line that the runner prints. printed() clears the record, so each check sees only
 * the output since the previous one.
 */
package plugins.units.core;

import com.toolsonair.ui.workflow.VisualWorkflow;
import host.Harness;
import org.junit.jupiter.api.Test;

import java.awt.Color;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CoreUnitsTest {
	@Test
	void annotationGivesItsNode() throws Exception {
		// The hex string is expected to be read as Color.BLUE, and the unit must supply an
		// AnnotationUnitNode as its node.
		Harness h = Harness.start(AnnotationUnit.class, "text=a\tb", "bcol=#0000FF");
		assertInstanceOf(AnnotationUnitNode.class, h.run.unit.getUnitNode(new VisualWorkflow(), h.run.unit));
		assertEquals(Color.BLUE, h.value("bcol"));
	}

	@Test
	void printArrayWithABadLevelStillFires() throws Exception {
		Harness h = Harness.start(ArrayPrinterUnit.class, "_arr=[\"a\",\"b\"]", "levl=7").execute();
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void changeFiresOnlyAfterTheValueChanged() throws Exception {
		Harness h = Harness.start(ChangeTriggerUnit.class, "inpt=a").execute();
		assertTrue(h.printed().contains("trigger trgo"));
		// A second run with the unchanged value "a" must print no trigger.
		assertFalse(h.execute().printed().contains("trigger trgo"));
		assertTrue(h.set("inpt", "b").execute().printed().contains("trigger trgo"));
	}

	@Test
	void textConsoleClearsOnRunThenAppendsLines() throws Exception {
		Harness h = Harness.start(TextConsoleUnit.class, "cont=old");
		assertEquals("", h.value("cout"));
		h.set("text", "one").set("text", "two");
		assertEquals("one\ntwo", h.value("cout"));
		// With crun set to false, the content given at start is expected to remain.
		Harness kept = Harness.start(TextConsoleUnit.class, "crun=false", "cont=old");
		assertEquals("old", kept.value("cout"));
	}

	@Test
	void textConsoleClearsWhenTheLimitIsReached() throws Exception {
		// "hello" and "world" joined by a newline make 11 characters, over maxc=10, and the test
		// expects only "world" to remain.
		Harness h = Harness.start(TextConsoleUnit.class, "maxc=10").set("text", "hello").set("text", "world");
		assertEquals("world", h.value("cout"));
	}

	@Test
	void triggerOneLetsOneTriggerThrough() throws Exception {
		Harness h = Harness.start(TriggerOneUnit.class, "stat=true").execute();
		assertTrue(h.printed().contains("trigger trgo"));
		// The stat input is expected to flip to false once one trigger has passed.
		assertEquals(false, h.value("stat"));
		assertFalse(h.execute().printed().contains("trigger trgo"));
	}

	@Test
	void triggerToBooleanFollowsTheTrigger() throws Exception {
		Harness h = Harness.start(TriggerToBooleanUnit.class, "trgi=true").execute();
		assertEquals(true, h.value("tggr"));
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void workflowInfoFollowsARename() throws Exception {
		Harness h = Harness.start(WorkflowNameUnit.class);
		assertEquals("Workflow", h.value("wfnm"));
		// No execute follows the rename, so the port value is expected to show the new name at
		// once.
		h.run.workflow.setName("Prod");
		assertEquals("Prod", h.value("wfnm"));
	}
}
