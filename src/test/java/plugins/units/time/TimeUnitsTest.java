/*
 * Runs the time units through the harness: CalendarTrigger's firing and next target, file modified
 * times, parsing and formatting times, timecode arithmetic at several frame rates, and the
 * scheduler's jobs. Tests of running timers read the output after fixed sleeps. nextCountdown
 * brackets the moment the trti countdown was set between two clock readings, so a target time can
 * be checked despite polling delays.
 */
package plugins.units.time;

import host.Harness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import plugins.units.time.scheduler.SchedulerUnit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TimeUnitsTest {
	/** What the runner printed within the given time. */
	private static String printedWithin(Harness _h, long _ms) throws InterruptedException {
		// Sleeps for the given time, then returns what was printed.
		Thread.sleep(_ms);
		return _h.printed();
	}

	/**
	 * The countdown trti (set once a second) at its second change from now, with moments just before
	 * and after that change; the first change may have been worked out before it was seen.
	 */
	private static long[] nextCountdown(Harness _h) throws InterruptedException {
		long before = System.currentTimeMillis();
		Object seen = _h.value("trti");
		// Polls every 5 ms, up to 2000 times (about 10 s). before keeps the time of the previous
		// poll, so the value at the second change was set between before and the current time.
		for (int i = 0, changes = 0; i < 2000; i++) {
			Thread.sleep(5);
			long t = System.currentTimeMillis();
			Object v = _h.value("trti");
			if (!v.equals(seen) && ++changes == 2) return new long[] { (Long) v, before, System.currentTimeMillis() };
			seen = v;
			before = t;
		}
		throw new AssertionError("trti stays " + seen);
	}

	@Test
	void calendarFiresEverySecondOnlyWhenEnabled() throws Exception {
		Harness h = Harness.start(CalendarTrigger.class, "intr=Second");
		assertTrue(printedWithin(h, 1300).contains("trigger trgo"));
		h.set("enab", "false");
		h.printed();
		assertFalse(printedWithin(h, 1300).contains("trigger trgo"));
		h.stop();
		((CalendarTrigger) h.run.unit).interrupt();
	}

	@Test
	void calendarMovesAPastTargetOneIntervalOn() throws Exception {
		// now is rounded down to a whole second. seco is the second of the minute 5 s ago, so this
		// minute's target has passed and the next one is now + 55 s. Example: at 12:00:30, seco is
		// 25, the target is 12:01:25, and the countdown set at time t is target - t.
		long now = System.currentTimeMillis() / 1000 * 1000;
		Harness h = Harness.start(CalendarTrigger.class, "intr=Minute", "seco=" + (now / 1000 - 5) % 60);
		long[] in = nextCountdown(h);
		// That second of the next minute, set as the countdown between the two moments.
		assertTrue(in[0] >= now + 55000 - in[2] && in[0] <= now + 55000 - in[1], "fires in " + in[0]);
		((CalendarTrigger) h.run.unit).interrupt();
	}

	@Test
	void calendarYearMoveAppliesWeekAndDayAgain() throws Exception {
		Locale locale = Locale.getDefault();
		// US makes GregorianCalendar weeks start on Sunday; the old locale is restored in finally.
		Locale.setDefault(Locale.US);
		try {
			// Sunday of week 1 of this month, 00:00, has passed: the target is that of this month next year.
			GregorianCalendar next = new GregorianCalendar();
			// mont is 1-based while Calendar.MONTH is 0-based, hence +1.
			Harness h = Harness.start(CalendarTrigger.class, "intr=Year", "mont=" + (next.get(Calendar.MONTH) + 1), "week=1", "day0=1");
			// The expected target is a year on, with week 1 and Sunday set again for that year,
			// since the day of week 1 changes from year to year.
			next.add(Calendar.YEAR, 1);
			next.set(Calendar.WEEK_OF_MONTH, 1);
			next.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
			next.set(Calendar.HOUR_OF_DAY, 0);
			next.set(Calendar.MINUTE, 0);
			next.set(Calendar.SECOND, 0);
			next.set(Calendar.MILLISECOND, 0);
			long[] in = nextCountdown(h);
			assertTrue(in[0] >= next.getTimeInMillis() - in[2] && in[0] <= next.getTimeInMillis() - in[1], "fires in " + in[0]);
			((CalendarTrigger) h.run.unit).interrupt();
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	void fileTimeReadsTheModifiedTime(@TempDir Path _dir) throws Exception {
		Path f = Files.writeString(_dir.resolve("a.txt"), "x");
		// A fixed modified time is set; dmod must return it in ms, and a file name that does not
		// exist fires no trigger.
		Files.setLastModifiedTime(f, FileTime.fromMillis(1600000000000L));
		assertEquals(1600000000000L, Harness.start(FileTimeUnit.class, "fnam=" + f).execute().value("dmod"));
		assertFalse(Harness.start(FileTimeUnit.class, "fnam=" + f + "x").execute().printed().contains("trigger"));
	}

	@Test
	void stringToTimeParsesWithThePattern() throws Exception {
		Harness h = Harness.start(StringToTimeUnit.class, "form=yyyy-MM-dd HH:mm:ss.SSS Z", "stim=2009-02-13 23:31:30.123 +0000").execute();
		assertEquals(1234567890123L, h.value("ltim"));
		h.printed();
		// A text the pattern cannot parse leaves no trigger printed.
		h.set("stim", "yesterday").execute();
		assertFalse(h.printed().contains("trigger"));
	}

	@Test
	void timeToStringFormatsInTheZone() throws Exception {
		assertEquals("13/02/2009, 23:31:30:0123", Harness.start(TimeToStringUnit.class, "timz=UTC", "ltim=1234567890123").execute().value("stim"));
		// Epoch 0 in Asia/Tokyo, nine hours ahead of UTC, is 09:00 on 1 January 1970.
		assertEquals("1970-01-01 09:00 JST", Harness.start(TimeToStringUnit.class, "timz=Asia/Tokyo", "form=yyyy-MM-dd HH:mm z", "ltim=0").execute().value("stim"));
	}

	@Test
	void timeToStringUsesTheLoadedFormatAndZone() throws Exception {
		Harness h = Harness.start(TimeToStringUnit.class, "ltim=0");
		TimeToStringUnit u = (TimeToStringUnit) h.run.unit;
		// A load sets the saved values without raising the change listeners, then loads and starts the unit.
		u.timeFormat.setBroadcastValueChanges(false);
		u.timezone.setBroadcastValueChanges(false);
		// Setting form and timz and then starting the run mimics a load; the output must still use
		// the loaded format and zone.
		h.set("form", "yyyy-MM-dd HH:mm z").set("timz", "Asia/Tokyo").run.start();
		assertEquals("1970-01-01 09:00 JST", h.execute().value("stim"));
	}

	@Test
	void timeToStringUnitsWithTheDefaultFormatRunAtOnce() throws Exception {
		// Two units with the default format execute at the same time on two threads; each must
		// keep producing its own output.
		Harness a = Harness.start(TimeToStringUnit.class, "ltim=0");
		Harness b = Harness.start(TimeToStringUnit.class, "ltim=1234567890123");
		String sa = (String) a.execute().value("stim"), sb = (String) b.execute().value("stim");
		Thread other = new Thread(() -> {
			// b's loop stops at the first output that differs, which the assert after join then
			// reports.
			for (int i = 0; i < 3000 && sb.equals(b.execute().value("stim")); i++) b.printed();
		});
		other.start();
		for (int i = 0; i < 3000; i++) {
			assertEquals(sa, a.execute().value("stim"));
			a.printed();
		}
		other.join();
		assertEquals(sb, b.value("stim"));
	}

	@Test
	void timecodeFunctionsAt25Fps() throws Throwable {
		Harness h = Harness.start(TimecodeUnit.class);
		// At 25 fps, 1 h 0 m 0 s 5 f is 3600 × 25 + 5 = 90005 frames. Adding 20 frames to 5 makes
		// 25, one full second: 01:00:01:00.
		assertEquals("01:00:00:05", h.call("tcPf", "tcP0=1", "tcP1=0", "tcP2=0", "tcP3=5").result("tcPr").toString());
		assertEquals(90005, h.call("tcMf", "tcM0=01:00:00:05").result("tcMr"));
		assertEquals("01:00:01:00", h.call("tc2f", "tc20=01:00:00:05", "tc21=20").result("tc2r").toString());
		assertEquals(List.of(1, 0, 0, 5), List.of(h.call("gecp", "time=01:00:00:05").result("hour"), h.result("mins"), h.result("seco"), h.result("fram")));
		// One frame before 00:00:00:00 wraps to the last frame of the day, 23:59:59:24.
		assertEquals("23:59:59:24", h.call("tcAf", "tcA0=00:00:00:00", "tcA1=1").result("tcAr").toString());
		// Adding 1 to 31 January 2024 gives 29 February, the last day of that leap year's
		// February, and one frame after the last frame of 2024 rolls into 2025.
		assertEquals("2024-02-29 10:00:00:00", h.call("tc7f", "tc70=2024-01-31 10:00:00:00", "tc71=1").result("tc7r").toString());
		assertEquals("2025-01-01 00:00:00:00", h.call("tc2f", "tc20=2024-12-31 23:59:59:24", "tc21=1").result("tc2r").toString());
		// 5 frames at 25 fps are 200 ms, so 1 s 5 f is 00:00:01.200.
		assertEquals("00:00:01.200", h.call("tc1f", "tc10=00:00:01:05", "tc11=false").result("tc1r"));
	}

	@Test
	void timecodeConversionsAcrossFrameRates() throws Throwable {
		Harness h = Harness.start(TimecodeUnit.class);
		// Each row is a base, the frame count for one hour at that base, and its timecode;
		// drop-frame timecodes use ';' before the frames, and every row must also convert to
		// 3600.0 s and back.
		String[][] rates = { { "2", "90000", "01:00:00:00" }, { "29.97 DF", "107892", "01:00:00;00" },
			{ "29.97 NDF", "108000", "01:00:00:00" }, { "59.94 DF", "215784", "01:00:00;00" }, { "23.976", "86400", "01:00:00:00" } };
		for (String[] r : rates) {
			h.set("base", r[0]);
			assertEquals(r[2], h.call("tcOf", "tcO0=" + r[1]).result("tc0r").toString(), r[0]);
			assertEquals(Integer.parseInt(r[1]), h.call("tcMf", "tcM0=" + r[2]).result("tcMr"), r[0]);
			assertEquals(3600.0, h.call("tcNf", "tcN0=" + r[2]).result("tcNr"), r[0]);
			assertEquals(r[2], h.call("tcQf", "tcQ0=3600").result("tcQr").toString(), r[0]);
		}
		h.set("base", "29.97 DF");
		// In drop-frame, frames 00 and 01 are skipped at each minute except every tenth, so
		// 00:00:59;29 + 1 is 00:01:00;02, while 00:09:59;29 + 1 is 00:10:00;00.
		assertEquals("00:01:00;02", h.call("tc2f", "tc20=00:00:59;29", "tc21=1").result("tc2r").toString());
		assertEquals("00:10:00;00", h.call("tc2f", "tc20=00:09:59;29", "tc21=1").result("tc2r").toString());
		assertEquals("00:02:00;02", h.call("tc4f", "tc40=00:01:00;02", "tc41=1").result("tc4r").toString());
		// The result wraps past midnight: 23:59:59;29 and 00:00:00;02 give 00:00:00;01, and the
		// tcHf call gives 23:59:59;29 from 00:00:00;00 and 00:00:00;01.
		assertEquals("00:00:00;01", h.call("tc9f", "tc90=23:59:59;29", "tc91=00:00:00;02").result("tc9r").toString());
		assertEquals("23:59:59;29", h.call("tcHf", "tcH0=00:00:00;00", "tcH1=00:00:00;01", "tcH2=true").result("tcHr").toString());
	}

	@Test
	void schedulerAddsCancelsAndReschedules() throws Throwable {
		// Jobs are set a minute ahead so none runs during the test unless it is moved.
		Harness h = Harness.start(SchedulerUnit.class);
		long now = System.currentTimeMillis();
		assertEquals("j1", h.call("schT", "jbni=j1", "ttim=" + (now + 60000)).result("jbnm"));
		h.call("schT", "jbni=j2", "ttim=" + (now + 60000));
		// gttr gives no fixed order, so the ids are sorted before comparing.
		assertEquals(List.of("j1", "j2"), ((List<?>) h.call("gttr").result("jids")).stream().sorted().toList());
		h.call("cncl", "jbnm=j2");
		assertTrue(h.printed().endsWith("trigger trgo (Out)\n"));
		// j1 is moved to 2 s from now: nothing runs in the first second, and it runs within the
		// next two.
		h.call("jbup", "jbnm=j1", "jbtm=" + (System.currentTimeMillis() + 2000));
		assertTrue(h.printed().endsWith("trigger trgo (Out)\n"));
		assertFalse(printedWithin(h, 1000).contains("-- execute --"));
		assertTrue(printedWithin(h, 2000).contains("-- execute --\ntrigger trgo (Out)"));
		// j1 has already run, so cancelling it fails with f41l.
		h.call("cncl", "jbnm=j1");
		assertTrue(h.printed().contains("trigger f41l (Fail)"));
		// A time in the past is refused, and jbnm comes back empty.
		h.call("schT", "jbni=old", "ttim=" + (now - 1000));
		assertEquals("", h.result("jbnm"));
		h.stop();
		// freeInstance is called after stop to release the unit.
		h.run.unit.freeInstance();
	}
}
