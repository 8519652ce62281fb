package plugins.units.archiware;

import host.Harness;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Runs against the nsdchat stand-in installed at /usr/local/aw/bin; the build points it at a fresh table. */
class ArchiwareUnitsTest {
	@TempDir
	Path tmp;

	@BeforeEach
	void freshTable() throws Exception {
		// NSDCHAT_DATA must be set, or Path.of throws on null. Deleting the file makes each test
		// start from a fresh table.
		Files.deleteIfExists(Path.of(System.getenv("NSDCHAT_DATA")));
	}

	@Test
	void executeSplitsWordsAndTakesTheErrorTextFromGeterror() throws Exception {
		Harness h = Harness.start(ArchiwareUnit.class, "awcm=Job completed 7").execute();
		assertEquals(List.of("10001", "10002"), h.value("awre"));
		assertTrue(h.printed().contains("trigger trgo"));
		// This command fails, so awer takes the geterror text and awre is emptied.
		h.set("awcm", "bogus").execute();
		assertEquals("invalid command name \"bogus\"", h.value("awer"));
		assertEquals(List.of(), h.value("awre"));
		// The earlier printed() cleared the record, so this checks only the failed execute.
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void functionsAnswerFromTheTable() throws Throwable {
		Harness h = Harness.start(ArchiwareUnit.class);
		assertEquals("7.1.4", h.call("p5sv").result("resu"));
		assertEquals(List.of("10005", "10006"), h.call("getj").result("jobs"));
		assertEquals(List.of("10003"), h.call("gjbf", "last=7").result("jobs"));
		assertEquals("failed", h.call("jobi", "jobn=10003").result("stat"));
		assertEquals("73400320", h.call("entr", "path=/data/film/clip one.mov").result("sizs"));
		// printed() clears the record, so the next line sees only the second jbcr call on the same
		// job.
		assertTrue(h.call("jbcr", "jobn=10005").printed().contains("trigger trgo"));
		assertTrue(h.call("jbcr", "jobn=10005").printed().contains("trigger f41l"));
		// Creates job 10008, which the next line reads back, so these two stay in order.
		assertEquals("10008", h.call("rsfl", "file=/data/film/clip2.mov", "trgt=" + tmp).result("jobn"));
		assertEquals("running", h.call("jobi", "jobn=10008").result("stat"));
	}

	@Test
	void anEmptyJobListIsAnAnswer() throws Throwable {
		Harness h = Harness.start(ArchiwareUnit.class);
		// An empty list still counts as an answer and fires trgo.
		assertEquals(List.of(), h.call("gjbc", "last=0").result("jobs"));
		assertTrue(h.printed().contains("trigger trgo"));
		h.set("awcm", "Job completed 0").execute();
		assertEquals(List.of(), h.value("awre"));
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void missingEntryAndBadTargetFireNothing() throws Throwable {
		Harness h = Harness.start(ArchiwareUnit.class);
		// Discards what the successful lookup printed, so the check below covers only the lookup
		// that finds nothing.
		h.call("entr", "path=/data/film/clip one.mov").printed();
		h.call("entr", "path=/nope");
		assertEquals("", h.result("hndl"));
		assertEquals("", h.result("sizs"));
		assertFalse(h.printed().contains("trigger"));
		// The target directory does not exist.
		h.call("rsfl", "file=/data/film/clip2.mov", "trgt=" + tmp + "/none");
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void restoreFilesSkipsPathsWithNoEntry() throws Throwable {
		Harness h = Harness.start(ArchiwareUnit.class);
		// The files are given as a JSON array. The path with no entry is skipped, and a job is
		// still made for the other one.
		h.call("rsls", "file=[\"/data/film/clip2.mov\",\"/data/gone.mov\"]");
		assertEquals("10008", h.result("jobn"));
		assertTrue(h.printed().contains("trigger trgo"));
	}
}
