// Stand-in for the workflow engine's timecode: written from what the units call.
package com.toolsonair.core.lib;

import java.time.LocalDate;
import java.util.Calendar;

/**
 * A time of day as a frame count since midnight in one of the Timebase ids, with SMPTE drop-frame
 * labelling for the DF rates. Seconds are timecode seconds: one timecode day is 86400 s in every
 * timebase, so wall-clock time and timecode labels agree (drop frame: to within a frame or two).
 * A timecode made from a Calendar also carries that date: running past midnight moves the date,
 * and the day/month/year functions change it. Without a date everything wraps within 24 hours and
 * adding days, months or years leaves the timecode as it is.
 */
public class Timecode {

	private final int timebase;
	private int frames;     // frames since midnight, 0 .. framesPerDay() - 1
	private LocalDate date; // null: time of day only

	public Timecode(int timebase) {
		if (timebase < 0 || timebase >= Timebase.names.length) {
			Logging.error("unknown timebase " + timebase + ", using " + Timebase.names[2]);
			timebase = 2;
		}
		this.timebase = timebase;
	}

	/**
	 * Parses "HH:MM:SS:FF" (";" or "." also accepted before the frames) or "HH:MM:SS", optionally
	 * after a date "yyyy-MM-dd "; bad text gives 00:00:00:00.
	 */
	public Timecode(int timebase, String text) {
		this(timebase);
		String[] parts = text == null ? new String[0] : text.trim().split("[:;.,]");
		try {
			String[] day = parts.length > 0 ? parts[0].trim().split("\\s+") : parts;
			if (day.length == 2) {
				date = LocalDate.parse(day[0]);
				parts[0] = day[1];
			}
			if (parts.length != 3 && parts.length != 4)
				throw new NumberFormatException();
			setTimecode(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]),
				parts.length == 4 ? Integer.parseInt(parts[3]) : 0);
		} catch (RuntimeException e) {
			date = null;
			Logging.error("not a timecode: \"" + text + "\"");
		}
	}

	/** The calendar's time of day and date. */
	public Timecode(int timebase, Calendar cal) {
		this(timebase);
		date = LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
		setSecondsSinceMidnight(cal.get(Calendar.HOUR_OF_DAY) * 3600 + cal.get(Calendar.MINUTE) * 60
			+ cal.get(Calendar.SECOND) + cal.get(Calendar.MILLISECOND) / 1000.0);
	}

	public Timecode(Timecode other) {
		timebase = other.timebase;
		frames = other.frames;
		date = other.date;
	}

	private int fps() { return Timebase.NOMINAL_FPS[timebase]; }
	private int drop() { return Timebase.DROP[timebase]; }
	private int framesPerDay() { return 24 * 6 * (fps() * 600 - 9 * drop()); }

	// ---- label <-> frame count ----

	/** Frame count of a normalised label; a dropped label (e.g. 00:01:00;00) means the next real frame. */
	private long labelToFrames(long h, long m, long s, long f) {
		if (drop() > 0 && m % 10 != 0 && s == 0 && f < drop())
			f = drop();
		long minutes = 60 * h + m;
		return (3600 * h + 60 * m + s) * fps() + f - drop() * (minutes - minutes / 10);
	}

	/** {hours, minutes, seconds, frames} of the current frame count. */
	private int[] label() {
		long n = frames;
		if (drop() > 0) {
			int per10 = fps() * 600 - 9 * drop(), perMinute = fps() * 60 - drop();
			long tens = n / per10, rest = n % per10;
			n += 9L * drop() * tens + (rest > drop() ? drop() * ((rest - drop()) / perMinute) : 0);
		}
		return new int[] { (int) (n / (3600L * fps())), (int) (n / (60L * fps()) % 60), (int) (n / fps() % 60), (int) (n % fps()) };
	}

	/** Moves by a number of frames; past midnight the date (if any) moves, else the time wraps. */
	private void moveFrames(long n) {
		long t = frames + n;
		frames = (int) Math.floorMod(t, (long) framesPerDay());
		if (date != null)
			date = date.plusDays(Math.floorDiv(t, (long) framesPerDay()));
	}

	/** Moves the label by whole seconds, keeping the frame field. */
	private void moveSeconds(long n) {
		int[] l = label();
		long t = l[0] * 3600L + l[1] * 60L + l[2] + n;
		long secs = Math.floorMod(t, 86400L);
		frames = (int) labelToFrames(secs / 3600, secs / 60 % 60, secs % 60, l[3]);
		if (date != null)
			date = date.plusDays(Math.floorDiv(t, 86400L));
	}

	/** The other timecode's time of day as frames of this timebase (converted through seconds if the timebases differ). */
	private long framesOf(Timecode other) {
		if (other.timebase == timebase)
			return other.frames;
		return (long) Math.floor(other.getSecondsSinceMidight() * framesPerDay() / 86400.0 + 1e-6);
	}

	// ---- setters ----

	public void setFramesSinceMidnight(int n) {
		frames = Math.floorMod(n, framesPerDay());
	}

	/** The frame running at that time of day (wraps within 24 hours). */
	public void setSecondsSinceMidnight(double seconds) {
		frames = (int) Math.floorMod((long) Math.floor(seconds * framesPerDay() / 86400.0 + 1e-6), (long) framesPerDay());
	}

	/** Components out of range carry over (e.g. 0:75:0:0 is 01:15:00:00); the result wraps within 24 hours. */
	public void setTimecode(int h, int m, int s, int f) {
		long secs = h * 3600L + m * 60L + s + Math.floorDiv(f, fps());
		secs = Math.floorMod(secs, 86400L);
		frames = (int) labelToFrames(secs / 3600, secs / 60 % 60, secs % 60, Math.floorMod(f, fps()));
	}

	// ---- arithmetic ----

	public void addFrames(int n) { moveFrames(n); }
	public void addSeconds(int n) { moveSeconds(n); }
	public void addMinutes(int n) { moveSeconds(60L * n); }
	public void addHours(int n) { moveSeconds(3600L * n); }
	public void addDays(int n) { if (date != null) date = date.plusDays(n); }
	public void addMonths(int n) { if (date != null) date = date.plusMonths(n); }
	public void addYears(int n) { if (date != null) date = date.plusYears(n); }

	/** Adds the other's time of day as a duration (its date is ignored). */
	public void addTimecode(Timecode other) { moveFrames(framesOf(other)); }

	public void subtractFrames(int n) { moveFrames(-(long) n); }
	public void subtractSeconds(int n) { moveSeconds(-(long) n); }
	public void subtractMinutes(int n) { moveSeconds(-60L * n); }
	public void subtractHours(int n) { moveSeconds(-3600L * n); }
	public void subtractDays(int n) { addDays(-n); }
	public void subtractMonths(int n) { addMonths(-n); }
	public void subtractYears(int n) { addYears(-n); }

	/**
	 * Subtracts the other's time of day as a duration (its date is ignored). framesOnly: the other's
	 * frame count is taken as is, without converting between timebases. timecodeOnly: the result
	 * wraps within the day and keeps its date; otherwise borrowing past midnight moves the date back.
	 */
	public void subtractTimecode(Timecode other, boolean timecodeOnly, boolean framesOnly) {
		long n = framesOnly ? other.frames : framesOf(other);
		if (timecodeOnly)
			frames = (int) Math.floorMod(frames - n, (long) framesPerDay());
		else
			moveFrames(-n);
	}

	// ---- getters ----

	public int getHour() { return label()[0]; }
	public int getMinute() { return label()[1]; }
	public int getSecond() { return label()[2]; }
	public int getFrame() { return label()[3]; }

	public int getFramesSinceMidight() { return frames; }

	public double getSecondsSinceMidight() { return frames * 86400.0 / framesPerDay(); }

	/**
	 * smpte: "HH:MM:SS:FF" (";" before the frames for drop frame). Otherwise the same time as
	 * "HH:MM:SS.mmm" (the frame as milliseconds). Either is preceded by "yyyy-MM-dd " when there
	 * is a date.
	 */
	public String toString(boolean smpte) {
		int[] l = label();
		if (smpte)
			return (date != null ? date + " " : "") + String.format("%02d:%02d:%02d%c%02d", l[0], l[1], l[2], drop() > 0 ? ';' : ':', l[3]);
		return (date != null ? date + " " : "") + String.format("%02d:%02d:%02d.%03d", l[0], l[1], l[2], l[3] * 1000 / fps());
	}

	@Override
	public String toString() {
		return toString(true);
	}
}
