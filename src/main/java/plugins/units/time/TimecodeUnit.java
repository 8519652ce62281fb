/*
 * Exposes timecode construction, formatting, arithmetic and component reading as named functions
 * of a workflow unit, each reached by its uid rather than through execute, which does nothing.
 * Every function follows the same path. It fetches its result port from the unit passed in, using
 * the uid from its result annotation. If the port is absent it reports fatal and stops; otherwise
 * it computes a value, writes it to the port and sets the unit's default output trigger. The only
 * shared state is the inTimebase index port, whose selected value is the timebase for every
 * timecode built from a string, a frame count, seconds, components or the current time.
 */
package plugins.units.time;

import com.toolsonair.core.lib.Timebase;
import com.toolsonair.core.lib.Timecode;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.SyntheticUnit;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TimecodePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParams;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.TimecodePortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.Calendar;

/**
 * Registers the class as a unit plugin of the workflow model under the given name, version and
 * uid, and attaches the unit description shown to users.
 */
@UnitPluginImpl(
	name = "Timecode",
	version = "1.0",
	uid = 3429830743671989261L
)
@UnitDoc(
	doc = "This unit provides full timecode conversions and utilities"
)
public class TimecodeUnit extends UnitPlugin {

	/**
	 * Holds the same number as the uid in the plugin annotation above.
	 */
	protected static final long serialVersionUID = 3429830743671989261L;
	/**
	 * Index port choosing the timebase. setupPorts fills its items and preselects one. Each
	 * constructing function reads getValue and unboxes it as the Integer timebase argument of
	 * Timecode, so a value that is not an Integer throws ClassCastException at that point. The
	 * formatting, arithmetic and getter functions never read this port.
	 */
	@PortDoc(
		doc = "Sets the timebase to be used for all timecodes"
	)
	@IndexPortParam (
		isInput = true,
		name = "Timebase",
		uid = "base"
	)
	public IndexPort inTimebase;
	
	public TimecodeUnit() {
		super(256);
	}
	/**
	 * Fills the timebase list from Timebase.names and only then selects index 2. The order matters
	 * because the index refers to the list just installed, so that list needs at least three
	 * entries for the selection to land on an item.
	 */
	@Override
	protected void setupPorts() {
		inTimebase.setItems(Timebase.names);
		inTimebase.set(2);
	}
	/**
	 * Lists the unit under the time category only.
	 */
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.TIME };
	}
	/**
	 * Does nothing: every result of this unit is produced by the exposed functions below when the
	 * workflow invokes them with a synthetic unit.
	 */
	@Override
	public void execute(Workflow _workflow) { }
 
	/**
	 * Builds a timecode by handing the input string and the selected timebase to the Timecode
	 * constructor, which does all parsing; nothing is validated here before the call.
	 */
	@ExposedUnitFunction (name = "Timecode with string", uid = "tc0f")
	@TimecodePortParam(name = "Timecode", uid = "tc0r")
	public void timecodeWithStringFunction (SyntheticUnit _unit,
		@StringPortParam(name = "String", uid = "tc00") final String _timecode)
	{
		// The lookup uid must equal the uid in the result annotation; if they differ, outport is
		// null and the fatal branch runs, so no value is written and no trigger is set.
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc0r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			outport.setValue(new Timecode((Integer) inTimebase.getValue(), _timecode));
			// The trigger is set only on the success path, after the value is in place; the fatal
			// branch leaves it unset.
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Builds a timecode from a count of frames since midnight. An empty timecode is created with
	 * the selected timebase first, so the count is applied under that timebase rather than under
	 * whatever Timecode would use by default.
	 */
	@ExposedUnitFunction (name = "Timecode with frames", uid = "tcOf")
	@TimecodePortParam(name = "Timecode", uid = "tc0r")
	public void timecodeWithFramesFunction (SyntheticUnit _unit,
		@IntegerPortParam(name = "Frames", uid = "tcO0") final int _frames)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc0r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode timecode = new Timecode((Integer) inTimebase.getValue());
			timecode.setFramesSinceMidnight(_frames);
			outport.setValue(timecode);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Same shape as the frames function but takes a double, which goes straight to
	 * setSecondsSinceMidnight. Fractions of a second reach Timecode as given, and any rounding to
	 * whole frames is left to it.
	 */
	@ExposedUnitFunction (name = "Timecode with seconds", uid = "tcQf")
	@TimecodePortParam(name = "Timecode", uid = "tcQr")
	public void timecodeWithSecondsFunction (SyntheticUnit _unit,
		@DoublePortParam(name = "Frames", uid = "tcQ0") final double _seconds)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcQr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode timecode = new Timecode((Integer) inTimebase.getValue());
			timecode.setSecondsSinceMidnight(_seconds);
			outport.setValue(timecode);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Applies hours, minutes, seconds and frames in one setTimecode call after the timebase is
	 * fixed. No range checks are made here, so out-of-range values such as 61 minutes reach
	 * Timecode as they are.
	 */
	@ExposedUnitFunction (name = "Timecode with components", uid = "tcPf")
	@TimecodePortParam(name = "Timecode", uid = "tcPr")
	public void timecodeWithComponentsFunction (SyntheticUnit _unit,
		@IntegerPortParam(name = "Hours", uid = "tcP0") final int _hours,
		@IntegerPortParam(name = "Minutes", uid = "tcP1") final int _minutes,
		@IntegerPortParam(name = "Seconds", uid = "tcP2") final int _seconds,
		@IntegerPortParam(name = "Frames", uid = "tcP3") final int _frames)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcPr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode timecode = new Timecode((Integer) inTimebase.getValue());
			timecode.setTimecode(_hours, _minutes, _seconds, _frames);
			outport.setValue(timecode);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Takes its time from Calendar.getInstance, which reads the current moment in the default time
	 * zone and locale. The result therefore depends on the host clock and zone settings, and two
	 * calls a moment apart can give different timecodes.
	 */
	@ExposedUnitFunction (name = "Timecode now", uid = "tcRf")
	@TimecodePortParam(name = "Timecode", uid = "tcRr")
	public void timecodeNowFunction (SyntheticUnit _unit)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcRr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			// Writes through setObjectValue, while the other timecode results in this class use
			// setValue.
			outport.setObjectValue(new Timecode((Integer) inTimebase.getValue(), Calendar.getInstance()));
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Formats the input timecode as text, with the boolean passed to Timecode.toString to pick the
	 * format. A null timecode input throws NullPointerException before the output port is written.
	 */
	@ExposedUnitFunction (name = "Timecode to string", uid = "tc1f")
	@StringPortParam(name = "Timecode", uid = "tc1r")
	public void timecodeToStringFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc10") final Timecode _timecode,
		@BooleanPortParam(name = "SMPTE Format", uid = "tc11") final boolean _smpteFormat)
	{
		final StringPort outport = (StringPort)_unit.getPortWithId("tc1r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			outport.setStringValue(_timecode.toString(_smpteFormat));
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Adds frames without calling addFrames on the input object: a new Timecode is constructed
	 * from the input and addFrames is applied to that. The int count is passed on unchanged,
	 * including negative values, which Timecode handles as it defines.
	 */
	@ExposedUnitFunction (name = "Timecode adding frames", uid = "tc2f")
	@TimecodePortParam(name = "Timecode", uid = "tc2r")
	public void timecodeAddingFramesFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc20") final Timecode _timecode,
		@IntegerPortParam(name = "Frames", uid = "tc21") final int _frames)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc2r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addFrames(_frames);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Like the frames variant; the functions for seconds, minutes, hours, days, months and years
	 * that follow differ only in the Timecode method they call and in their uids. From tc2 through
	 * tcH, each group uses the pattern Xf for the function, Xr for the result and X0, X1 and so on
	 * for the inputs, so a new function needs a fresh letter across all of its uids.
	 */
	@ExposedUnitFunction (name = "Timecode adding seconds", uid = "tc3f")
	@TimecodePortParam(name = "Timecode", uid = "tc3r")
	public void timecodeAddingSecondsFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc30") final Timecode _timecode,
		@IntegerPortParam(name = "Seconds", uid = "tc31") final int _seconds)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc3r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addSeconds(_seconds);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode adding minutes", uid = "tc4f")
	@TimecodePortParam(name = "Timecode", uid = "tc4r")
	public void timecodeAddingMinutesFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc40") final Timecode _timecode,
		@IntegerPortParam(name = "Minutes", uid = "tc41") final int _minutes)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc4r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addMinutes(_minutes);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode adding hours", uid = "tc5f")
	@TimecodePortParam(name = "Timecode", uid = "tc5r")
	public void timecodeAddingHoursFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc50") final Timecode _timecode,
		@IntegerPortParam(name = "Hours", uid = "tc51") final int _hours)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc5r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addHours(_hours);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Days, months and years are plain ints handed to Timecode's own methods; nothing here limits
	 * their size or decides how a change rolls over into other fields.
	 */
	@ExposedUnitFunction (name = "Timecode adding days", uid = "tc6f")
	@TimecodePortParam(name = "Timecode", uid = "tc6r")
	public void timecodeAddingDaysFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc60") final Timecode _timecode,
		@IntegerPortParam(name = "Days", uid = "tc61") final int _days)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc6r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addDays(_days);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode adding months", uid = "tc7f")
	@TimecodePortParam(name = "Timecode", uid = "tc7r")
	public void timecodeAddingMonthsFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc70") final Timecode _timecode,
		@IntegerPortParam(name = "Months", uid = "tc71") final int _months)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc7r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addMonths(_months);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode adding years", uid = "tc8f")
	@TimecodePortParam(name = "Timecode", uid = "tc8r")
	public void timecodeAddingYearsFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc80") final Timecode _timecode,
		@IntegerPortParam(name = "Years", uid = "tc81") final int _years)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc8r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addYears(_years);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Adds one timecode to another. The result starts from the first input, and the second input
	 * is only passed as the argument to addTimecode, so the order of the two ports decides which
	 * timecode the result is based on.
	 */
	@ExposedUnitFunction (name = "Timecode adding timecode", uid = "tc9f")
	@TimecodePortParam(name = "Timecode", uid = "tc9r")
	public void timecodeAddingTimecodeFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tc90") final Timecode _timecode,
		@TimecodePortParam(name = "Adding", uid = "tc91") final Timecode _adding)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tc9r");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.addTimecode(_adding);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Subtracting counterparts of the adding functions: same construct-then-modify order, same uid
	 * pattern, and the int amount passed unchanged to the matching subtract method.
	 */
	@ExposedUnitFunction (name = "Timecode subtracting frames", uid = "tcAf")
	@TimecodePortParam(name = "Timecode", uid = "tcAr")
	public void timecodeSubtractingFramesFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcA0") final Timecode _timecode,
		@IntegerPortParam(name = "Frames", uid = "tcA1") final int _frames)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcAr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.subtractFrames(_frames);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode subtracting seconds", uid = "tcBf")
	@TimecodePortParam(name = "Timecode", uid = "tcBr")
	public void timecodeSubtractingSecondsFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcB0") final Timecode _timecode,
		@IntegerPortParam(name = "Seconds", uid = "tcB1") final int _seconds)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcBr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.subtractSeconds(_seconds);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode subtracting minutes", uid = "tcCf")
	@TimecodePortParam(name = "Timecode", uid = "tcCr")
	public void timecodeSubtractingMinutesFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcC0") final Timecode _timecode,
		@IntegerPortParam(name = "Minutes", uid = "tcC1") final int _minutes)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcCr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.subtractMinutes(_minutes);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode subtracting hours", uid = "tcDf")
	@TimecodePortParam(name = "Timecode", uid = "tcDr")
	public void timecodeSubtractingHoursFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcD0") final Timecode _timecode,
		@IntegerPortParam(name = "Hours", uid = "tcD1") final int _hours)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcDr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.subtractHours(_hours);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode subtracting days", uid = "tcEf")
	@TimecodePortParam(name = "Timecode", uid = "tcEr")
	public void timecodeSubtractingDaysFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcE0") final Timecode _timecode,
		@IntegerPortParam(name = "Days", uid = "tcE1") final int _days)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcEr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.subtractDays(_days);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode subtracting months", uid = "tcFf")
	@TimecodePortParam(name = "Timecode", uid = "tcFr")
	public void timecodeSubtractingMonthsFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcF0") final Timecode _timecode,
		@IntegerPortParam(name = "Months", uid = "tcF1") final int _months)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcFr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.subtractMonths(_months);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	@ExposedUnitFunction (name = "Timecode subtracting years", uid = "tcGf")
	@TimecodePortParam(name = "Timecode", uid = "tcGr")
	public void timecodeSubtractingYearsFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcG0") final Timecode _timecode,
		@IntegerPortParam(name = "Years", uid = "tcG1") final int _years)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcGr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			result.subtractYears(_years);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Takes four inputs in declaration order: the timecode the result starts from, a second
	 * timecode, and two flags handed in that order to subtractTimecode. The flags are not checked
	 * against each other here, so both may be true at once.
	 */
	@ExposedUnitFunction (name = "Timecode subtracting timecode", uid = "tcHf")
	@TimecodePortParam(name = "Timecode", uid = "tcHr")
	public void timecodeSubtractingTimecodeFunction (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcH0") final Timecode _timecode,
		@TimecodePortParam(name = "Subtracting From", uid = "tcH1") final Timecode _from,
		@BooleanPortParam(name = "Timecode only", uid = "tcH2") final boolean _timecodeOnly,
		@BooleanPortParam(name = "Frames only", uid = "tcH3") final boolean _framesOnly)
	{
		final TimecodePort outport = (TimecodePort)_unit.getPortWithId("tcHr");
		if (outport == null)
			fatal("could not get Timecode output");
		else {
			final Timecode result = new Timecode(_timecode);
			// The result is built from the input on port tcH0, and the one labelled Subtracting
			// From is the argument, so the direction of the subtraction is whatever
			// Timecode.subtractTimecode does with these roles, not what the labels suggest.
			result.subtractTimecode(_from, _timecodeOnly, _framesOnly);
			outport.setValue(result);
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Writes four components of one timecode in a single call. It takes a plain Unit rather than a
	 * SyntheticUnit and uses short uids outside the tcX pattern.
	 */
	@ExposedUnitFunction (name = "Get Components", uid = "gecp")
	@IntegerPortParams ({
		@IntegerPortParam(name = "Hours", uid = "hour"),
		@IntegerPortParam(name = "Minutes", uid = "mins"),
		@IntegerPortParam(name = "Seconds", uid = "seco"),
		@IntegerPortParam(name = "Frames", uid = "fram")
	})
	public void getComponents (Unit _unit,
		@TimecodePortParam (name = "Timecode", uid = "time") final Timecode _timecode)
	{
		IntegerPort frames = (IntegerPort)_unit.getPortWithId("fram");
		IntegerPort seconds = (IntegerPort)_unit.getPortWithId("seco");
		IntegerPort minutes = (IntegerPort)_unit.getPortWithId("mins");
		IntegerPort hours = (IntegerPort)_unit.getPortWithId("hour");
		// Every output is checked before any is written, returning at the first one missing, so a
		// failed lookup leaves all four ports untouched and the trigger unset.
		if (frames == null) {
			fatal("could not get Frames output");
			return;
		}
		if (seconds == null) {
			fatal("could not get Seconds output");
			return;
		}
		if (minutes == null) {
			fatal("could not get Minutes output");
			return;
		}
		if (hours == null) {
			fatal("could not get Hours output");
			return;
		}
		// Reached only when all four ports exist; each port gets the value of the matching
		// Timecode getter.
		frames.set(_timecode.getFrame());
		seconds.set(_timecode.getSecond());
		minutes.set(_timecode.getMinute());
		hours.set(_timecode.getHour());
		_unit.setDefaultOutputTrigger();
	}
	/**
	 * Single-component getter. The port is kept as Port<?> and written with setIntValue, so no
	 * cast to IntegerPort is made, unlike in getComponents, where a port of another type would
	 * throw ClassCastException.
	 */
	@ExposedUnitFunction (name = "Get frames", uid = "tcIf")
	@IntegerPortParam(name = "Frames", uid = "tcIr")
	public void timecodeGetFrames (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcI0") final Timecode _timecode)
	{
		final Port<?> outport = _unit.getPortWithId("tcIr");
		if (outport == null)
			fatal("could not get Frames output");
		else {
			outport.setIntValue(_timecode.getFrame());
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Same path as Get frames, but reads getSecond.
	 */
	@ExposedUnitFunction (name = "Get seconds", uid = "tcJf")
	@IntegerPortParam(name = "Seconds", uid = "tcJr")
	public void timecodeGetSeconds (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcJ0") final Timecode _timecode)
	{
		final Port<?> outport = _unit.getPortWithId("tcJr");
		if (outport == null)
			fatal("could not get Seconds output");
		else {
			outport.setIntValue(_timecode.getSecond());
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Same path as Get frames, but reads getMinute.
	 */
	@ExposedUnitFunction (name = "Get minutes", uid = "tcKf")
	@IntegerPortParam(name = "Minutes", uid = "tcKr")
	public void timecodeGetMinutes (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcK0") final Timecode _timecode)
	{
		final Port<?> outport = _unit.getPortWithId("tcKr");
		if (outport == null)
			fatal("could not get Minutes output");
		else {
			outport.setIntValue(_timecode.getMinute());
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Same path as Get frames, but reads getHour.
	 */
	@ExposedUnitFunction (name = "Get hours", uid = "tcLf")
	@IntegerPortParam(name = "Hours", uid = "tcLr")
	public void timecodeGetHours (SyntheticUnit _unit,
		@TimecodePortParam(name = "Timecode", uid = "tcL0") final Timecode _timecode)
	{
		final Port<?> outport = _unit.getPortWithId("tcLr");
		if (outport == null)
			fatal("could not get Hours output");
		else {
			outport.setIntValue(_timecode.getHour());
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Returns the int from getFramesSinceMidight, written through setIntValue like the
	 * single-component getters.
	 */
	@ExposedUnitFunction (name = "Get frames since midnight", uid = "tcMf")
	@IntegerPortParam(name = "Frames", uid = "tcMr")
	public void timecodeGetFramesSinceMidnight (SyntheticUnit _unit,
			@TimecodePortParam(name = "Timecode", uid = "tcM0") final Timecode _timecode)
	{
		final Port<?> outport = _unit.getPortWithId("tcMr");
		if (outport == null)
			fatal("could not get Frames output");
		else {
			outport.setIntValue(_timecode.getFramesSinceMidight());
			_unit.setDefaultOutputTrigger();
		}
	}
	/**
	 * Writes a double through setDoubleValue, matching the DoublePortParam result, so the value is
	 * not narrowed to an int here.
	 */
	@ExposedUnitFunction (name = "Get seconds since midnight", uid = "tcNf")
	@DoublePortParam(name = "Seconds", uid = "tcNr")
	public void timecodeGetSecondsSinceMidnight (SyntheticUnit _unit,
			@TimecodePortParam(name = "Timecode", uid = "tcN0") final Timecode _timecode)
	{
		final Port<?> outport = _unit.getPortWithId("tcNr");
		if (outport == null)
			fatal("could not get Seconds output");
		else {
			outport.setDoubleValue(_timecode.getSecondsSinceMidight());
			_unit.setDefaultOutputTrigger();
		}
	}
}
