/*
 * Checks the system units against what the JVM or the shell can observe directly. Those units are
 * the host name, a notification written to stderr, the process id, a shell command's output and
 * exit value (including output larger than a pipe), a USR2 signal trigger, a timestamp, a
 * version-4 UUID and the OS check. Each unit is started and executed through the harness, and its
 * output ports and printed triggers are compared with that independent value.
 */
package plugins.units.system;

import host.Harness;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SystemUnitsTest {
	@Test
	void hostnameIsTheMachineName() throws Exception {
		// The hostname command's output ends with a newline, hence trim.
		String name = new String(new ProcessBuilder("hostname").start().getInputStream().readAllBytes()).trim();
		assertEquals(name, Harness.start(HostNameUnit.class).execute().value("host"));
	}

	@Test
	void notificationGoesThroughTheHost() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		// stderr is captured while the unit runs and restored in finally even if an assertion
		// fails.
		System.setErr(new PrintStream(seen, true));
		try {
			Harness h = Harness.start(OSNotificationUnit.class, "titl=Build", "mssg=Done", "subt=CI").execute();
			assertTrue(h.printed().contains("trigger done"));
		} finally {
			System.setErr(err);
		}
		assertTrue(seen.toString().contains("[notification] Build: Done (CI)"));
	}

	@Test
	void pidIsThisProcess() throws Exception {
		// The pid_ value is read as a Number and compared as an int.
		assertEquals((int) ProcessHandle.current().pid(), ((Number) Harness.start(PidUnit.class).execute().value("pid_")).intValue());
	}

	@Test
	void shellCommandCollectsOutputAndExitValue() throws Exception {
		// pwd prints the working directory /tmp, and exit 3 gives the exit value 3; an empty comm
		// then sets comp false and fires no trigger.
		Harness h = Harness.start(ShellCommandUnit.class, "comm=pwd; exit 3", "dir_=/tmp").execute();
		assertEquals(List.of("/tmp"), h.value("outp"));
		assertEquals(3, h.value("exit"));
		h.printed();
		assertEquals(false, h.set("comm", "").execute().value("comp"));
		assertTrue(!h.printed().contains("trigger"));
	}

	@Test
	void shellCommandOutputLargerThanThePipeCompletes() {
		// seq writes 20000 lines, more than a pipe holds, so the command completes only if its
		// output is read while it runs; a hang fails the test after 20 s.
		Harness h = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> Harness.start(ShellCommandUnit.class, "comm=seq 1 20000").execute());
		assertEquals(20000, ((List<?>) h.value("outp")).size());
		assertEquals(true, h.value("comp"));
	}

	@Test
	void signalFiresOnUsr2() throws Exception {
		Harness h = Harness.start(SignalUnit.class);
		// The signal is delivered on its own schedule, so output is gathered for up to 50 rounds
		// of 100 ms, appending each new printed() result.
		new ProcessBuilder("sh", "-c", "kill -USR2 " + ProcessHandle.current().pid()).start().waitFor();
		StringBuilder seen = new StringBuilder();
		for (int i = 0; i < 50 && !seen.toString().contains("trigger trgo"); i++) {
			Thread.sleep(100);
			seen.append(h.printed());
		}
		assertTrue(seen.toString().contains("trigger trgo (USR2)"));
		h.stop();
	}

	@Test
	void timestampUuidAndOsInfo() throws Exception {
		long before = System.currentTimeMillis();
		long t = (Long) Harness.start(SystemTimestampUnit.class).execute().value("time");
		assertTrue(t >= before && t <= System.currentTimeMillis());
		String uuid = (String) Harness.start(UUIDGeneratorUnit.class).execute().value("uuid");
		// Version-4 UUID form: lowercase hex, with 4 as the first digit of the third group.
		assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3}-[0-9a-f]{4}-[0-9a-f]{12}"), uuid);
		Harness os = Harness.start(WhichOSUnit.class).execute();
		// Expects the tests to run on Linux.
		assertEquals("Linux", os.value("1t5d"));
		assertTrue(os.printed().contains("trigger 0gc8 (isLinuxOS)"));
	}
}
