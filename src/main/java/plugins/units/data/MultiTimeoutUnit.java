/*
 * Tracks string items by the time they were last added or updated, and reports those that went
 * stale. The exposed "Add / Update" and "Remove" functions change the shared ageMap. Each execute
 * collects every entry older than "Timeout [ms]", removes those entries from the map, and
 * publishes them as an array. An expired item is reported once and then forgotten, unless it is
 * added again.
 */
package plugins.units.data;

import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@UnitDoc(doc="Use the exposed function 'Add / Update' to register (or update) an item. "
        + "If an item is not updated within the time specified at Port 'Timeout' it will be added removed from the list and added to the output the next time this unit is triggered. "
        + "The output 'Timed out Items' contains every item not updated in time.")
@UnitPluginImpl(uid = -1131435371277509634L, name = "Multi Timeout", version = "1.0")
public class MultiTimeoutUnit extends UnitPlugin {

    protected static final long serialVersionUID = -1131435371277509634L;

    @PortDoc(doc = "Timeout for each item in milliseconds")
    @IntegerPortParam(uid = "time", name = "Timeout [ms]", isInput = true)
    public IntegerPort inputTimeout;

    @PortDoc(doc = "List of timed out Items")
    @ArrayPortParam(uid = "tmot", name = "Timed out Items", isOutput = true)
    public ArrayPort outputItemList;

    /**
     * Item to the System.currentTimeMillis() value of its last add or update.
     */
    private final Map<String, Long> ageMap = new HashMap<>();

    /**
    * {@inheritDoc}
    */
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.DATA };
    }

    @Override
    public void execute(Workflow _workflow) {
        final ArrayList<Object> oldList = new ArrayList<>();
        ageMap.forEach((key, lastSeen) -> {
            // The comparison is strict. With a 1000 ms timeout, an item stamped at 5000 is still
            // kept when checked at 6000, and expires when checked at 6001.
            if (System.currentTimeMillis() - lastSeen > inputTimeout.get()) {
                oldList.add(key);
            }
        });

        // Removal happens after the forEach pass, so the map is not changed while it is being
        // iterated.
        oldList.forEach(item -> {
            ageMap.remove(item);
        });

        // The output is replaced on each execute, so it holds an empty list when nothing expired
        // since the last run.
        outputItemList.set(oldList);

        setDefaultOutputTrigger();
    }

    @ExposedUnitFunction(uid = "put_", name = "Add / Update")
    public void addUpdateFunc(Unit _unit, @StringPortParam(uid = "_val", name = "Item") String _value) {
        // A repeated add only refreshes the timestamp; the map has one entry per distinct string.
        if (!_value.isEmpty()) {
            ageMap.put(_value, System.currentTimeMillis());
            _unit.setDefaultOutputTrigger();
        } else {
            error("ignoring empty value");
        }
    }

    @ExposedUnitFunction(uid = "rem_", name = "Remove")
    public void remove(Unit _unit, @StringPortParam(uid = "_val", name = "Item") String _value) {
        if (!_value.isEmpty()) {
            // Removing an unknown item leaves the map unchanged, but the output trigger still
            // fires.
            ageMap.remove(_value);
            _unit.setDefaultOutputTrigger();
        } else {
            error("ignoring empty value");
        }
    }
}
