package plugins.units.time;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Converts milliseconds to readable format
 */
@UnitDoc(doc =
        "Converts milliseconds to readable date. \n"
        +"test linebreask\n\n\ttab")
@UnitPluginImpl(name = "Time to String", version = "1.0",
        uid = TimeToStringUnit.serialVersionUID,
        defaultInputTriggerUid = "star",
        defaultInputTriggerName = "Convert",
        defaultOutputTriggerUid = "done",
        defaultOutputTriggerName = "Done")
public class TimeToStringUnit extends UnitPlugin {
    /**
     * Also serves as the unit uid in the plugin annotation, so changing it changes the unit's
     * identity.
     */
    public static final long serialVersionUID = 1197111712192432725L;

    /*
     * Ports
     */
    /**
     * The Time to convert
     */
    @PortDoc(doc = "Date Modified")
    @LongPortParam(isInput = true, name = "Milliseconds", uid = "ltim")
    public LongPort longTime;

    /**
     * The Format of the output
     */
    @PortDoc(doc = "Time Format")
    @StringPortParam(isInput = true, name = "Format",
            uid = "form", value = SupportedTimeFormats.DEFAULT_TIME_PATTERN)
    public StringPort timeFormat;

    /**
     * The time Zone to use
     */
    @PortDoc(doc = "Addjust for timezone, use GMT if you are measuring relative time."
            + " If empty it will use the system timezone")
    @StringPortParam(isInput = true, name = "Timezone", uid = "timz")
    public StringPort timezone;

    /**
     * The String Representation of the time
     */
    @PortDoc(doc = "String representation of time")
    @StringPortParam(isOutput = true, name = "Time", uid = "stim")
    public StringPort stringTime;

    /*
     * Members
     */

    // the date Format of the string
    private SimpleDateFormat df;

    /**
     * @see com.toolsonair.core.workflow.model.UnitPlugin#getCategories()
     */
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.TIME };
    }

    /**
     * @see com.toolsonair.core.workflow.model.UnitPlugin#setupPorts()
     */
    @Override
    protected void setupPorts() {
        // Any change to the format or timezone port rebuilds the formatter, so execute never has
        // to parse the pattern itself.
        setValueChangeListener(timeFormat, _port -> redoDateFormat());
        setValueChangeListener(timezone, _var -> redoDateFormat());
    }

    @Override
    public void postLoadHook() {
        // Builds the formatter from the loaded format and timezone, since loading may not have
        // raised the change listeners.
        redoDateFormat();
        super.postLoadHook();
    }

    /**
     * @see com.toolsonair.core.workflow.model.UnitPlugin#startUp(com.toolsonair.core.workflow.model.Workflow,
     * long)
     */
    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // A unit neither loaded nor changed has the default ports, so a copy of the default
        // formatter serves, which formats in the JVM default timezone.
        if (df == null) {
            df = SupportedTimeFormats.getOnCoreStandardTimeFormat();
        }
        return super.startUp(_workflow, _delay);
    }

    /**
     * @see com.toolsonair.core.workflow.model.UnitPlugin#execute(com.toolsonair.core.workflow.model.Workflow)
     */
    public void execute(Workflow _workflow) {
        // The input is milliseconds since the epoch, so 0 formats as the epoch instant in the
        // formatter's timezone.
        Date date = new Date(longTime.getLongValue());
        stringTime.setStringValue(df.format(date.getTime()));
        // The output trigger fires only after the string port is set, so downstream units see the
        // new value.
        setDefaultOutputTrigger();
    }

    /**
     * Redoes the date format
     */
    private void redoDateFormat() {
        // An empty pattern is replaced on the port itself, so the default pattern becomes visible
        // and sticks.
        if (timeFormat.getStringValue().isEmpty()) {
            timeFormat.setStringValue(SupportedTimeFormats.DEFAULT_TIME_PATTERN);
        }
        // A malformed pattern makes this constructor throw IllegalArgumentException, which leaves
        // the previous formatter in place.
        df = new SimpleDateFormat(timeFormat.getStringValue());
        if (!timezone.isEmpty()) {
            // TimeZone.getTimeZone returns GMT for an unrecognised ID, so a misspelled zone
            // silently formats in GMT.
            df.setTimeZone(TimeZone.getTimeZone(timezone.get()));
        } else {
            df.setTimeZone(TimeZone.getDefault());
        }
    }
}
