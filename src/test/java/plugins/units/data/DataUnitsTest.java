package plugins.units.data;

import com.toolsonair.core.workflow.model.Structure;
import host.Harness;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataUnitsTest {
	@TempDir
	Path dir;

	private static Object port(Harness _h, long _uid) {
		return _h.run.unit.findPortByUID(_uid).getValue();
	}

	@Test
	void demultiplexerMovesTheValueAndRefusesAnIndexPastTheOutputs() throws Exception {
		Harness h = Harness.start(DemultiplexerUnit.class, "numi=3", "iidx=1", "inpp=x").execute();
		assertEquals("x", port(h, 2));
		h.set("iidx", "2").execute();
		assertNull(port(h, 2));
		assertEquals("x", port(h, 3));
		h.printed();
		assertFalse(h.set("iidx", "3").execute().printed().contains("trigger"));
	}

	@Test
	void multiTimeoutReportsItemsNotRefreshedInTime() throws Throwable {
		Harness h = Harness.start(MultiTimeoutUnit.class, "time=50").call("put_", "_val=cam1").call("put_", "_val=cam2").call("rem_", "_val=cam2");
		Thread.sleep(100);
		assertEquals(List.of("cam1"), h.execute().value("tmot"));
		assertEquals(List.of(), h.execute().value("tmot"));
		h.printed();
		assertFalse(h.call("put_", "_val=").printed().contains("trigger"));
	}

	@Test
	void multiplexerClampsAnIndexPastTheInputsAndForwardsNextTime() throws Exception {
		Harness h = Harness.start(MultiplexerUnit.class, "numi=3", "\u0001=a", "\u0002=b", "\u0003=c", "iidx=1").execute();
		assertEquals("b", h.value("outp"));
		h.set("iidx", "5").execute();
		assertEquals("b", h.value("outp"));
		assertEquals(2, h.value("iidx"));
		assertEquals("c", h.execute().value("outp"));
	}

	@Test
	void multiplexerTakesANegativeIndexAsTheFirstInput() throws Exception {
		Harness h = Harness.start(MultiplexerUnit.class, "\u0001=a", "\u0002=b", "iidx=-1").execute();
		assertEquals("a", h.value("outp"));
	}

	@Test
	void propertiesParserMakesAStructure() throws Exception {
		Harness h = Harness.start(PropertiesParserUnit.class, "prop=host=localhost\nport=8080").execute();
		assertEquals(Map.of("host", "localhost", "port", "8080"), ((Structure) h.value("stru")).toMap());
	}

	@Test
	void qtzInputPortsMirrorThePublishedInputs() throws Exception {
		String qtz = "src/test/resources/plugins/units/data/titles.qtz";
		Harness h = Harness.start(QTZInputPortsUnit.class, "qtz_=" + qtz).execute();
		assertEquals(Map.of("key", "Size", "type", 1, "value", 12), ((Structure) port(h, 200001)).toMap());
		h.run.unit.findPortByUID(100000).setObjectValue("Bye");
		assertEquals("Bye", ((Structure) port(h, 200000)).toMap().get("value"));
		h.set("qtz_", "").set("qtz_", qtz).execute();
		assertEquals("Hello", ((Structure) port(h, 200000)).toMap().get("value"));
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void serialInterfaceTalksToAVirtualPortPair() throws Exception {
		Assumptions.assumeTrue(new File("/usr/bin/socat").canExecute() && Files.isWritable(Path.of("/dev")), "needs socat and a writable /dev");
		String name = "ttyUSB" + (40 + ProcessHandle.current().pid() % 50);
		Path peer = dir.resolve("peer");
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=/dev/" + name, "pty,raw,echo=0,link=" + peer).start();
		try {
			for (int i = 0; i < 50 && !(Files.exists(peer) && Files.exists(Path.of("/dev", name))); i++) Thread.sleep(100);
			try (FileInputStream in = new FileInputStream(peer.toFile()); FileOutputStream out = new FileOutputStream(peer.toFile())) {
				Harness h = Harness.start(SerialUnit.class, "iser=" + name, "sern=" + name, "baud=9");
				assertEquals(true, h.value("open"));
				h.set("ibyt", "ping");
				byte[] got = new byte[4];
				for (int n = 0; n < 4; ) n += in.read(got, n, 4 - n);
				assertEquals("ping", new String(got, StandardCharsets.UTF_8));
				out.write("pong".getBytes(StandardCharsets.UTF_8));
				Thread.sleep(300);
				assertEquals("pong", StandardCharsets.UTF_8.decode((ByteBuffer) h.execute().value("obyt")).toString());
				h.stop();
			}
		} finally {
			socat.destroy();
		}
	}

	@Test
	void setValuePicksByTheBoolean() throws Exception {
		assertEquals("OFF", Harness.start(SetValueUnit.class, "setv=false", "sval=ON", "cval=OFF").execute().value("oval"));
	}

	@Test
	void switchForwardsAtOnceAndClearsWhenTurnedOff() throws Exception {
		Harness h = Harness.start(SwitchUnit.class, "numi=2", "inpp=v", "i001=true");
		assertEquals("v", h.value("o001"));
		h.set("inpp", "w").execute();
		assertEquals("w", h.value("o001"));
		assertNull(h.value("o002"));
		assertNull(h.set("i001", "false").value("o001"));
	}

	@Test
	void triggerMultiplexerRoutesTheFiringTriggersInput() throws Exception {
		Harness h = Harness.start(TriggerMultiplexerUnit.class, "numi=2", "!!!!=A", "!!!#=B", "!!!\"=true").execute();
		assertEquals("B", h.value("outp"));
		assertEquals("A", h.set("trgi", "true").execute().value("outp"));
	}

	@Test
	void triggerValueSamplesAtTriggerTime() throws Exception {
		Harness h = Harness.start(TriggerValueUnit.class, "inpp=42").execute();
		assertEquals(42, h.set("inpp", "43").value("_out"));
	}

	@Test
	void variablesSavedThenLoaded() throws Exception {
		String file = dir.resolve("vars.json").toString();
		Harness saver = Harness.start(VariableSaver.class, "file=" + file);
		saver.run.workflow.getProject().getVariables().put("host", "cam1");
		assertEquals(true, saver.execute().value("done"));
		Harness loader = Harness.start(VariableLoader.class, "file=" + file);
		assertEquals(true, loader.execute().value("done"));
		assertEquals("cam1", loader.run.workflow.getProject().getVariables().get("host"));
	}

	@Test
	void loaderAndSaverWithAMissingPathResetDoneAndStillFire() throws Exception {
		Harness loader = Harness.start(VariableLoader.class, "file=" + dir.resolve("missing.json")).execute();
		assertEquals(false, loader.value("done"));
		assertTrue(loader.printed().contains("trigger trgo"));
		Harness saver = Harness.start(VariableSaver.class, "file=" + dir.resolve("no/such/dir/v.json")).execute();
		assertEquals(false, saver.value("done"));
		assertTrue(saver.printed().contains("trigger trgo"));
	}
}
