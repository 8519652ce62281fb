/*
 * Writes the current wall-clock time as epoch milliseconds to the Timestamp output on each
 * execution, then fires the default output.
 */
package plugins.units.system;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;

@UnitPluginImpl(uid = -3439813185435909828L, name = "System Timestamp", version = "1.0")
@UnitDoc(doc = "Provides the system time (UNIX time).")
public class SystemTimestampUnit extends UnitPlugin {
    protected static final long serialVersionUID = -3439813185435909828L;

    @LongPortParam(uid = "time", name = "Timestamp", isOutput = true)
    @PortDoc(doc = "Timestamp (UNIX time)")
    public LongPort outputTimestamp;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.SYSTEM };
    }

    @Override
    public void execute(final Workflow _workflow) {
        // The value is milliseconds since the epoch in UTC, so it does not depend on the machine's
        // time zone.
        outputTimestamp.set(System.currentTimeMillis());
        // Fired after the port is set, so downstream units read the new value.
        setDefaultOutputTrigger();
    }
}
