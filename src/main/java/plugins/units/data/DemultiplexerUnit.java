/*
 * A 1xN demultiplexer: it copies the "Input" value to the output chosen by "Index". The "#
 * Outputs" input decides how many output ports exist. Changing it grows or shrinks the list at
 * runtime and broadcasts PORTS_REBUILT. If the new count is above 100, a confirmation dialog is
 * requested first. Input changes only set a dirty flag, and execute writes the value on its next
 * run. Before writing, execute resets the previously selected output, so only one output holds the
 * value at a time.
 */
package plugins.units.data;

import com.toolsonair.core.app.events.IDialogCallback;
import com.toolsonair.core.app.events.OnCoreDialogRequestEvent;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.ArrayList;

@UnitPluginImpl(name = "Demultiplexer", uid = -1414489416677054681L, version = "1.0")
@UnitDoc(doc = "This Unit is a 1xN demultiplexer that forwards the current value of its input to a given output. "
        + "It has a single source input whose value is transmitted to the Unit's output whose index matches the 'Index' input.")
public class DemultiplexerUnit extends UnitPlugin implements IDialogCallback {

    protected static final long serialVersionUID = -1414489416677054681L;

    private static final int MIN_OUTPUTS = 2;

    @PortDoc(doc = "Number of Outputs")
    @IntegerPortParam(uid = "numi", name = "# Outputs", isInput = true, minimum = MIN_OUTPUTS, value = MIN_OUTPUTS)
    public IntegerPort inputNumOutputs;

    @PortDoc(doc = "Index to select the Output")
    @IntegerPortParam(uid = "iidx", name = "Index", isInput = true, minimum = 0)
    public IntegerPort inputIndex;

    @PortDoc(doc = "Any Input")
    @AnyPortParam(uid = "inpp", name = "Input", isInput = true)
    public AnyPort inputValue;

    /**
     * List index 0 holds the port named "Output #1", so an Index of 0 selects "Output #1".
     */
    private final ArrayList<AnyPort> outputOutputs = new ArrayList<>();

    /**
     * Position of the output written last. It stays null until the first write, and is then reset
     * before the next output is written.
     */
    private Integer lastOutputIndex = null;

    /**
     * Cleared by dialogCallback when the large-count warning is not answered with YES.
     * onValueChanged then restores the previous count.
     */
    private boolean shouldUpdate = true;
    private int lastNumValue = 0;

    /**
     * Dirty flag: set by input changes and consumed at the start of execute, so each change causes
     * at most one write.
     */
    private boolean needs_update = true;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.DATA };
    }

    @Override
    public void setupPorts() {
        // With no reset, the input keeps its last value between executions.
        inputValue.setNoReset(true);
        setInputValueChangeListener(this::onValueChanged);
        lastNumValue = inputNumOutputs.get();

        // Builds the initial set of outputs from the configured count, which defaults to
        // MIN_OUTPUTS (2).
        rebuildOutputs();
    }

    @Override
    public void execute(Workflow _workflow) {
        if (needs_update) {
            needs_update = false;

            if (!outputOutputs.isEmpty()) {
                // With 3 outputs, Index 3 or more reports an error and returns. In that case no
                // output trigger fires, and the dirty flag is already cleared.
                if (inputIndex.get() >= inputNumOutputs.get()) {
                    error("output index out of bounds");
                    return;
                }

                // The size check skips the reset when that output was removed by an earlier
                // shrink.
                if (lastOutputIndex != null && lastOutputIndex < outputOutputs.size()) {
                    outputOutputs.get(lastOutputIndex).safeReset();
                }

                outputOutputs.get(inputIndex.get()).set(inputValue.get());
                lastOutputIndex = inputIndex.get();
            }
        }

        setDefaultOutputTrigger();
    }

    public void onValueChanged(Variable<?> _port) {
        if (_port == inputNumOutputs) {
            shouldUpdate = true;

            // The warning is requested only for counts above 100 that differ from the last
            // accepted count. Re-applying the same large count does not prompt again.
            if (inputNumOutputs.get() > 100 && (inputNumOutputs.get() != lastNumValue)) {

                requestDefaultInputWarning(this);
            }

            if (shouldUpdate) {
                // needs_update takes the result of the rebuild, so an unchanged count leaves
                // nothing to write.
                needs_update = rebuildOutputs();
                lastNumValue = inputNumOutputs.get();
            } else {
                inputNumOutputs.set(lastNumValue);
                needs_update = false;
            }
        } else {
            // any other input changed: update the output on next execute.
            needs_update = true;
        }
    }

    @Override
    public void dialogCallback(OnCoreDialogRequestEvent.DialogResult _status) {
        if (_status != OnCoreDialogRequestEvent.DialogResult.YES) {
            shouldUpdate = false;
        }
    }

    /**
     * Returns true only when ports were added or removed. For example, going from 2 to 4 adds
     * "Output #3" and "Output #4", and going back to 2 removes those two from the end.
     */
    private boolean rebuildOutputs() {
        // check if no update needed.
        int num_outs = inputNumOutputs.get();
        if (num_outs == outputOutputs.size()) {
            return false;
        }

        // time to rebuild.
        if (num_outs > outputOutputs.size()) {

            // add ports from current size to new size.
            int no = inputNumOutputs.get();
            for (int i = outputOutputs.size() + 1; i <= no; ++i) {
                AnyPort port = new AnyPort(this, "Output #" + i, i);
                outputOutputs.add(port);
                addDynamicOutput(port);

                // no reset on outputs.
                port.setNoReset(true);
            }
            // tell everyone
            broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
        } else {
            int ns = inputNumOutputs.getIntValue();
            // remove ports from current size to new size.
            for (int i = outputOutputs.size(); i > ns; i--) {
                AnyPort port = outputOutputs.remove(outputOutputs.size() - 1);
                removeOutput(port);
            }

            // tell everyone
            broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
        }

        return true;
    }
}
