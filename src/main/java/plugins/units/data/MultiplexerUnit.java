/*
 * An Nx1 multiplexer: it copies the value of the input chosen by "Index" to a single output. "#
 * Inputs" decides how many dynamic input ports exist. Changing it rebuilds the list, broadcasts
 * PORTS_REBUILT, and asks for confirmation when the count goes above 100. onValueChanged marks the
 * unit dirty when inputs change. execute then calls updateOutput, which reads the selected input
 * into the output. The output keeps its value between executions.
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

@UnitPluginImpl(name = "Multiplexer", uid = -1530775661053665953L, version = "1.0")
@UnitDoc(doc = "This Unit is a Nx1 multiplexer that forwards the current value of a given input to its output. "
        + "Can be used to dynamically select one value among a set of values. "
        + "All the values are available on the source inputs, each of them having an index. "
        + "The value transmitted to the Units output is the one from the input whose index matches the 'Index' input.")
public class MultiplexerUnit extends UnitPlugin implements IDialogCallback {

    protected static final long serialVersionUID = -1530775661053665953L;

    private static final int MIN_INPUTS = 2;

    @PortDoc(doc = "Number of Inputs")
    @IntegerPortParam(uid = "numi", name = "# Inputs", isInput = true, minimum = MIN_INPUTS, value = MIN_INPUTS)
    public IntegerPort inputNumInputs;

    @PortDoc(doc = "Index to select")
    @IntegerPortParam(uid = "iidx", name = "Index", isInput = true, minimum = 0)
    public IntegerPort inputIndex;

    @PortDoc(doc = "Output based on selected Index")
    @AnyPortParam(uid = "outp", name = "Output", isOutput = true)
    public AnyPort outputValue;

    /**
     * List index 0 holds the port named "Input #1", so an Index of 0 selects "Input #1".
     */
    ArrayList<AnyPort> inputInputs = new ArrayList<>();

    /**
     * Cleared by dialogCallback when the large-count warning is not confirmed with YES.
     * onValueChanged then restores the previous count.
     */
    private boolean shouldUpdate = true;
    private int lastNumValue = 0;

    /**
     * Unlike the demultiplexer, execute does not clear this flag. While it stays true, each
     * execute re-reads the selected input.
     */
    private boolean needs_update = true;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.DATA };
    }

    @Override
    public void setupPorts() {
        outputValue.setNoReset(true);
        setInputValueChangeListener(this::onValueChanged);
        lastNumValue = inputNumInputs.get();

        // Builds the initial inputs from the configured count, which defaults to MIN_INPUTS (2).
        rebuildInputs();
    }

    @Override
    public void execute(Workflow _workflow) {
        if (needs_update) {
            updateOutput();
        }

        setDefaultOutputTrigger();
    }

    public void onValueChanged(Variable<?> _port) {
        if (_port == inputNumInputs) {
            shouldUpdate = true;

            // Only counts above 100 that differ from the last accepted count request the warning.
            if (inputNumInputs.get() > 100 && (inputNumInputs.get() != lastNumValue)) {

                requestDefaultInputWarning(this);
            }

            if (shouldUpdate) {
                needs_update = rebuildInputs();
                lastNumValue = inputNumInputs.get();
            } else {
                // Restoring the old count undoes a declined change. needs_update is cleared so the
                // output is not recomputed for it.
                inputNumInputs.set(lastNumValue);
                needs_update = false;
            }
        } else {
            // any other input changed: update the output on next execute.
            needs_update = true;
        }
    }

    @Override
    public void dialogCallback(final OnCoreDialogRequestEvent.DialogResult _status) {
        if (_status != OnCoreDialogRequestEvent.DialogResult.YES) {
            shouldUpdate = false;
        }
    }

    private void updateOutput() {
        if (outputValue != null && inputInputs.size() > 0) {
            // With 3 inputs and Index 5, the index is clamped to 2 and the method returns. The
            // output is left unchanged on this run.
            if (inputIndex.get() >= inputNumInputs.get()) {
                // protect against index >= size
                inputIndex.set(inputNumInputs.get() - 1);
                return;
            }

            outputValue.set(inputInputs.get(inputIndex.get()).get());
        }
    }

    /**
     * Returns true only when ports changed. For example, going from 2 to 4 adds "Input #3" and
     * "Input #4", and shrinking back removes them from the end of the list.
     */
    private boolean rebuildInputs() {
        // check if no update needed.
        final int num_strs = inputNumInputs.get();
        if (num_strs == inputInputs.size()) {
            return false;
        }

        // time to rebuild.
        if (num_strs > inputInputs.size()) {

            // add ports from current size to new size.
            final int ns = inputNumInputs.get();
            for (int i = inputInputs.size() + 1; i <= ns; ++i) {
                final AnyPort port = new AnyPort(this, "Input #" + i, i);
                inputInputs.add(port);
                addDynamicInput(port);
            }

            broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
        } else {
            final int ns = inputNumInputs.getIntValue();
            for (int i = inputInputs.size(); i > ns; i--) {
                final AnyPort port = inputInputs.remove(inputInputs.size() - 1);
                removeInput(port);
            }

            broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
        }

        return true;
    }
}
