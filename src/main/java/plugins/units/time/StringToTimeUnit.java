/*
 * Parses the Time input with the pattern from the Format input and writes the result as epoch
 * milliseconds. The formatter is built in setupPorts and rebuilt whenever Format changes, so
 * execute always uses the latest pattern. An empty Format is reset to the default pattern. An
 * empty Time input does nothing, and a parse failure reports an error; neither fires the output.
 */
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

@UnitDoc(doc = "Converts a time to a milliseconds")
@UnitPluginImpl(name = "String to Time", version = "1.0", uid = 1197611712152432785L, defaultInputTriggerUid = "star", defaultInputTriggerName = "Convert", defaultOutputTriggerUid = "done", defaultOutputTriggerName = "Done")
public class StringToTimeUnit extends UnitPlugin {

    public static final long serialVersionUID = 1197611712152432785L;

    @StringPortParam(uid = "stim", name = "Time", isInput = true)
    @PortDoc(doc = "String representation of time")
    public StringPort inputStringTime;

    @StringPortParam(uid = "form", name = "Format", isInput = true, value = "dd/MM/yyyy, HH:mm:ss:SSSS")
    @PortDoc(doc = "Time Format")
    public StringPort inputTimeFormat;

    @LongPortParam(uid = "ltim", name = "Milliseconds", isOutput = true)
    @PortDoc(doc = "Date Modified")
    public LongPort outputTimeL;


    /**
     * Replaced by updateFormat on every Format change, and read by execute.
     */
    SimpleDateFormat df;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.TIME };
    }

    @Override
    protected void setupPorts() {
        // Builds the formatter once at setup; the listener below rebuilds it on later changes.
        updateFormat();
        setValueChangeListener(inputTimeFormat, _port -> updateFormat());
    }

    @Override
    public void execute(Workflow _workflow) {

        // An empty Time input ends execution silently, with neither an error nor a trigger.
        if (!inputStringTime.isEmpty()) {
            try {
                // Parsing uses the default time zone and locale, and text after the parsed part is
                // ignored.
                Date date = df.parse(inputStringTime.getStringValue());
                outputTimeL.setLongValue(date.getTime());
                setDefaultOutputTrigger();
            }catch(ParseException e)
            {
                // A failed parse fires no trigger, so the previous millisecond value stays on the
                // output.
                error("unable to parse time in string to time unit");
            }
        }

    }

    private void updateFormat()
    {
        // An emptied Format is filled with the default pattern, so the formatter always receives a
        // pattern.
        if(inputTimeFormat.isEmpty())
        {
            inputTimeFormat.setStringValue("dd/MM/yyyy, HH:mm:ss:SSSS");
        }
        // A pattern containing an illegal letter makes the SimpleDateFormat constructor throw
        // IllegalArgumentException.
        df = new SimpleDateFormat(inputTimeFormat.getStringValue());
    }

}
