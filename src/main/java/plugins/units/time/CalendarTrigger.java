/*
 * Fires its output at calendar-based times that repeat every selected interval. The Interval index
 * chooses the repeat period, and rebuildDynamicPorts then creates inputs only for the fields finer
 * than it. With Year, for example, the inputs run from Month down to Second; with Second there are
 * none. inputChanged computes the next target and schedules a one-shot Timer whose task runs
 * shouldExecute. That method executes the unit and schedules the following target. A second timer
 * updates the Triggers In output every second, and stopTimer cancels both timers.
 */
package plugins.units.time;

import com.toolsonair.core.lib.FourCC;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import java.util.TimerTask;

@UnitPluginImpl(name = "Trigger Calendar", uid = -4945581449973444970L)
public class CalendarTrigger extends UnitPlugin implements Interruptible {
    protected static final long serialVersionUID = -4945581449973444970L;
    private static final String YEAR = "Year";
    private static final String MONTH = "Month";
    private static final String WEEK = "Week";
    private static final String DAY = "Day";
    private static final String HOUR = "Hour";
    private static final String MINUTE = "Minute";
    private static final String SECOND = "Second";

    private static final String[] INTERVAL_ITEMS = new String[]{
            YEAR,
            MONTH,
            WEEK,
            DAY,
            HOUR,
            MINUTE,
            SECOND
    };

    private static final long DISPLAY_REFRESH_PERIOD = 1000L;

    @BooleanPortParam(name = "Tick Enabled", uid = "enab", isInput = true, value = true)
    @PortDoc(doc = "Enable/Disable the tick")
    public BooleanPort enabled;

    @IndexPortParam(name = "Interval", uid = "intr", isInput = true)
    @PortDoc(doc = "The Interval")
    public IndexPort interval;

    @LongPortParam(name = "Triggers In", uid = "trti", isOutput = true)
    @PortDoc(doc = "Time until Trigger, [ms]")
    public LongPort time;

    private Timer timer = new Timer();
    private Timer displayRefreshTimer = new Timer();

    public CalendarTrigger() {
        super(1024);
    }


    /**
     * Reads each existing field's value before removing its port, so switching from Day to Hour
     * keeps the Minute and Second values and drops Hour.
     */
    private void rebuildDynamicPorts() {
        Port<?> monthP = getPortByName(MONTH);
        Port<?> weekP = getPortByName(WEEK);
        Port<?> dayP = getPortByName(DAY);
        Port<?> hourP = getPortByName(HOUR);
        Port<?> minP = getPortByName(MINUTE);
        Port<?> secP = getPortByName(SECOND);

        // A field with no previous port is passed 0 when its new port is created.
        int monthValue = 0;
        int weekValue = 0;
        int dayValue = 0;
        int hourValue = 0;
        int minValue = 0;
        int secValue = 0;

        if (monthP != null) {
            monthValue = monthP.getIntValue();
            removeInput(monthP);
        }

        if (weekP != null) {
            weekValue = weekP.getIntValue();
            removeInput(weekP);
        }

        if (dayP != null) {
            dayValue = dayP.getIntValue();
            removeInput(dayP);
        }

        if (hourP != null) {
            hourValue = hourP.getIntValue();
            removeInput(hourP);
        }

        if (minP != null) {
            minValue = minP.getIntValue();
            removeInput(minP);
        }

        if (secP != null) {
            secValue = secP.getIntValue();
            removeInput(secP);
        }

        // interval.get() is the index into INTERVAL_ITEMS. Each field gets a port only when the
        // chosen interval is coarser, so index 3 (Day) produces Hour, Minute and Second.
        if (interval.get() <= 0) {
            IntegerPort month = new IntegerPort(this, MONTH, FourCC.stringToFourCC("mont"));
            month.setMinimum(1);
            month.setMaximum(12);
            month.setIntValue(monthValue);
            // Any change to a field reschedules the timers at once.
            setValueChangeListener(month, _var -> inputChanged());
            addDynamicInput(month);
        }

        if (interval.get() <= 1) {
            IntegerPort week = new IntegerPort(this, WEEK, FourCC.stringToFourCC("week"));
            week.setMinimum(1);
            week.setMaximum(5);
            week.setIntValue(weekValue);
            setValueChangeListener(week, _var -> inputChanged());
            addDynamicInput(week);
        }

        if (interval.get() <= 2) {
            IntegerPort day = new IntegerPort(this, DAY, FourCC.stringToFourCC("day0"));
            day.setMinimum(1);
            day.setMaximum(7);
            day.setIntValue(dayValue);
            setValueChangeListener(day, _var -> inputChanged());
            addDynamicInput(day);
        }

        if (interval.get() <= 3) {
            IntegerPort hour = new IntegerPort(this, HOUR, FourCC.stringToFourCC("hour"));
            hour.setMinimum(0);
            hour.setMaximum(23);
            hour.setIntValue(hourValue);
            setValueChangeListener(hour, _var -> inputChanged());
            addDynamicInput(hour);
        }

        if (interval.get() <= 4) {
            IntegerPort minute = new IntegerPort(this, MINUTE, FourCC.stringToFourCC("minu"));
            minute.setMinimum(0);
            minute.setMaximum(59);
            minute.setIntValue(minValue);
            setValueChangeListener(minute, _var -> inputChanged());
            addDynamicInput(minute);
        }

        if (interval.get() <= 5) {
            IntegerPort second = new IntegerPort(this, SECOND, FourCC.stringToFourCC("seco"));
            second.setMinimum(0);
            second.setMaximum(59);
            second.setIntValue(secValue);
            setValueChangeListener(second, _var -> inputChanged());
            addDynamicInput(second);
        }

    }

    /**
     * Builds the target from now with each present field overwritten and no milliseconds, then
     * reschedules both timers; port changes and the timer thread take turns here.
     */
    private synchronized void inputChanged() {
        GregorianCalendar destTime = new GregorianCalendar();
        // The fields are whole seconds, so the target is too.
        destTime.set(Calendar.MILLISECOND, 0);
        Port<?> monthP = getPortByName(MONTH);
        Port<?> weekP = getPortByName(WEEK);
        Port<?> dayP = getPortByName(DAY);
        Port<?> hourP = getPortByName(HOUR);
        Port<?> minP = getPortByName(MINUTE);
        Port<?> secP = getPortByName(SECOND);

        if (monthP != null) {
            final int month = monthP.getIntValue();
            // The port counts months 1 to 12, but Calendar months start at 0, so an input of 3
            // becomes index 2 (March).
            destTime.set(Calendar.MONTH, month - 1);
        }

        if (weekP != null) {
            final int week = weekP.getIntValue();
            destTime.set(Calendar.WEEK_OF_MONTH, week);
        }

        if (dayP != null) {
            final int day = dayP.getIntValue();
            // The port's 1 to 7 maps directly onto Calendar day constants, where 1 is Sunday and 7
            // is Saturday.
            destTime.set(Calendar.DAY_OF_WEEK, day);
        }

        if (hourP != null) {
            final int hour = hourP.getIntValue();
            destTime.set(Calendar.HOUR_OF_DAY, hour);
        }

        if (minP != null) {
            final int minute = minP.getIntValue();
            destTime.set(Calendar.MINUTE, minute);
        }

        if (secP != null) {
            final int sec = secP.getIntValue();
            destTime.set(Calendar.SECOND, sec);
        }

        // Fields without a port keep the current time's values, so with interval Second the target
        // is now rounded down, and the loop below pushes it one second ahead.
        long delay = destTime.getTimeInMillis() - System.currentTimeMillis();

        // A target already past is moved on by whole intervals until it lies ahead; e.g. interval
        // HOUR with minute 30 at 10:45 gives 11:30. Week 1 of next month can begin in this month,
        // so one move may not be enough.
        while (delay <= 0) {
            incrementBySelection(destTime);
            delay = destTime.getTimeInMillis() - System.currentTimeMillis();
        }

        // A cancelled Timer cannot take new tasks, so a fresh Timer is created after the old ones
        // are stopped.
        stopTimer();

        timer = new Timer();

        // A one-shot task; the next occurrence is scheduled from shouldExecute, not by a fixed
        // period.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                shouldExecute();
            }
        }, delay);

        // The countdown reads the same calendar object that was just scheduled.
        startTriggersInTimerDisplay(destTime);
    }

    /**
     * Runs on the timer thread; it fires only when the workflow is executing and the tick is
     * enabled, and schedules the next target only while the workflow executes (startUp schedules
     * again), else it stops both timers.
     */
    private void shouldExecute() {
        if (getWorkflow().isExecuting() && enabled.get()) {
            getWorkflow().doExecute(this);
        }

        // At this point the fired target is no longer in the future, so inputChanged's loop
        // advances it to the next interval.
        if (getWorkflow().isExecuting()) {
            inputChanged();
        } else {
            stopTimer();
        }
    }

    private void startTriggersInTimerDisplay(GregorianCalendar _destTime) {
        displayRefreshTimer = new Timer();
        displayRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Shows the remaining milliseconds; a target 10 s away reads about 10000, then
                // 9000, and so on.
                time.set(_destTime.getTimeInMillis() - System.currentTimeMillis());
            }
        }, 0, DISPLAY_REFRESH_PERIOD);
    }

    /**
     * Maps the interval's item name to the Calendar field that gets one added.
     */
    private void incrementBySelection(GregorianCalendar _destTime) {
        int fieldToIncrement = 0;

        switch (interval.getStringValue()) {
            case YEAR:
                fieldToIncrement = Calendar.YEAR;
                break;
            case MONTH:
                fieldToIncrement = Calendar.MONTH;
                break;
            case WEEK:
                fieldToIncrement = Calendar.WEEK_OF_MONTH;
                break;
            case DAY:
                fieldToIncrement = Calendar.DAY_OF_WEEK;
                break;
            case HOUR:
                fieldToIncrement = Calendar.HOUR_OF_DAY;
                break;
            case MINUTE:
                fieldToIncrement = Calendar.MINUTE;
                break;
            case SECOND:
                fieldToIncrement = Calendar.SECOND;
                break;
        }

        // Month and Year keep the day of the month, so Week and Day apply again after the move.
        // The target first moves to week 3, which always lies inside the target's own month.
        if (fieldToIncrement == Calendar.MONTH || fieldToIncrement == Calendar.YEAR) {
            // Both Year (index 0) and Month (index 1) lie below index 2, so the Week and Day ports
            // exist here. With week 4, the target first moves back one week, then forward one
            // month, and is then set to week 4 and the chosen day.
            final int week = getPortByName(WEEK).getIntValue();
            _destTime.add(Calendar.WEEK_OF_MONTH, 3 - week);
            _destTime.add(fieldToIncrement, 1);
            _destTime.set(Calendar.WEEK_OF_MONTH, week);
            _destTime.set(Calendar.DAY_OF_WEEK, getPortByName(DAY).getIntValue());
            return;
        }

        // add carries over into larger fields, so adding a day to Saturday gives the following
        // Sunday.
        _destTime.add(fieldToIncrement, 1);
    }

    private void intevalChanged() {
        // Rebuilds the ports before rescheduling, so inputChanged reads only the fields of the new
        // interval.
        rebuildPorts();
        inputChanged();
    }

    private void rebuildPorts() {
        rebuildDynamicPorts();
        // Notifies observers that the port set changed, because ports were removed and added.
        broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
        // The workflow can be missing, as when this runs from setupPorts, so rescheduling happens
        // only while it executes.
        if (getWorkflow() != null && getWorkflow().isExecuting()) {
            inputChanged();
        }
    }

    /*Trigger needs no default categories.*/
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[0];
    }

    @Override
    protected void setupPorts() {
        // The items and the listener must exist before rebuildPorts, because the rebuild reads the
        // interval index.
        interval.setItems(INTERVAL_ITEMS);
        setValueChangeListener(interval, _var -> intevalChanged());

        rebuildPorts();

        super.setupPorts();
    }

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // Schedules the first target at startup; shouldExecute stops the timers once the workflow
        // is no longer executing.
        inputChanged();
        return super.startUp(_workflow, _delay);
    }

    @Override
    public void execute(Workflow _workflow) {
        // Runs when shouldExecute calls doExecute on the timer thread, and only fires the output.
        setDefaultOutputTrigger();
    }

    @Override
    public void interrupt() {
        // Cancels both timers; the next startUp schedules again through inputChanged.
        stopTimer();
    }

    /**
     * Synchronized with inputChanged, so a stop and a reschedule cannot interleave their timer
     * replacements.
     */
    private synchronized void stopTimer() {
        displayRefreshTimer.cancel();
        displayRefreshTimer.purge();

        timer.cancel();
        timer.purge();
    }
}
