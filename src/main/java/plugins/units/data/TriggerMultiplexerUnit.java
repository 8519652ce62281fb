/*
 * Routes one of several value inputs to a single output, picking the value whose paired trigger
 * started the current execution. triggerInputs and valueInputs are parallel lists; index 0 uses
 * the unit's default input trigger, and every other trigger is a dynamic port. rebuildInputs runs
 * once during setup and again whenever the count port changes, and each time it discards all
 * dynamic ports and recreates them. Their uids come from a counter that starts at a fixed value
 * and skips reserved ones. A count above 100 asks for confirmation, and a non-YES answer restores
 * the previous count.
 */
package plugins.units.data;

import com.toolsonair.core.app.events.IDialogCallback;
import com.toolsonair.core.app.events.OnCoreDialogRequestEvent;
import com.toolsonair.core.lib.FourCC;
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
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.ArrayList;

@UnitDoc(doc = "A multiplexer which uses distinct triggers and values to route one input value to the output upon execution.")
@UnitPluginImpl(name = "Trigger Multiplexer", version = "1.0", uid = 6100091604544276011L)
public class TriggerMultiplexerUnit extends UnitPlugin implements IDialogCallback {
	/**
	 * First uid handed out to dynamically created ports; incrementUIDCounter advances from it.
	 */
	private static final long MINIMUM_READABLE_UID = 555819297L;
	protected static final long serialVersionUID = 6100091604544276011L;

	private static final String INPUT_NAME = "Input #";
	private static final String NUM_INPUTS_PORT_UID_STRING = "numi";
	private static final String OUTPUT_PORT_UID_STRING = "outp";
	private static final String TRIGGER_NAME = "Trigger";
	private static final long NUM_INPUTS_PORT_UID = FourCC.stringToFourCC(NUM_INPUTS_PORT_UID_STRING);
	private static final long OUTPUT_PORT_UID = FourCC.stringToFourCC(OUTPUT_PORT_UID_STRING);

	@PortDoc(doc = "Number of Inputs")
	@IntegerPortParam(isInput = true, name = "# Inputs", uid = NUM_INPUTS_PORT_UID_STRING, value = 2, minimum = 2)
	public IntegerPort inputNumInputs;

	@PortDoc(doc = "Output based on selected Index")
	@AnyPortParam(isOutput = true, name = "Output", uid = OUTPUT_PORT_UID_STRING)
	public AnyPort outputValue;

	/**
	 * Parallel to triggerInputs: the value at index i is routed when the trigger at index i fires.
	 */
	private final ArrayList<Port<?>> valueInputs = new ArrayList<>();
	private final ArrayList<Port<?>> triggerInputs = new ArrayList<>();

	/**
	 * Reset to true on each real count change and cleared by dialogCallback on any answer other
	 * than YES.
	 */
	private boolean shouldUpdate = true;
	private int lastNumValue = 0;


	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void setupPorts() {
		final TriggerPort defaultTrigger = getDefaultInputTrigger();
		defaultTrigger.setName(TRIGGER_NAME + " " + INPUT_NAME + "1");
		// The list must hold the default trigger before rebuildInputs runs, because rebuildInputs
		// removes element 0 before anything else.
		this.triggerInputs.add(defaultTrigger);
		rebuildInputs();
		// Registered after the first build, so later changes to the count rebuild the ports again.
		setValueChangeListener(inputNumInputs, _var -> rebuildInputs());
	}

	@Override
	public void execute(Workflow _workflow) {
		updateOutput();
		setDefaultOutputTrigger();
	}

	private void updateOutput() {
		if (!this.triggerInputs.isEmpty()) {
			for (int i = 0; i < this.triggerInputs.size(); i++) {
				final Port<?> triggerPort = this.triggerInputs.get(i);
				// Only the trigger that started this execution is considered, and only if its
				// value is true. The first match sets the output and returns, and if nothing
				// matches the output keeps its previous value.
				if (getWorkflow().isCurrentTrigger(triggerPort)) {
					final boolean triggered = triggerPort.getBooleanValue();
					if (triggered) {
						// Relies on both lists having the same length, which rebuildInputs
						// ensures.
						this.outputValue.set(this.valueInputs.get(i).getValue());
						return;
					}
				}
			}
		}
	}

	private void rebuildInputs() {
		final int numInputs = this.inputNumInputs.get();
		// After every completed rebuild, valueInputs holds exactly numInputs ports, so an
		// unchanged count costs nothing.
		if (numInputs == this.valueInputs.size()) {
			// nothing changed
			return;
		}

		// we need to remove / add inputs
		shouldUpdate = true;
		// The check on the next step sees the user's answer only if dialogCallback has already
		// run.
		if (this.inputNumInputs.get() > 100 && this.inputNumInputs.get() != lastNumValue) {
			requestDefaultInputWarning(this);
		}
		if (shouldUpdate) {
			// continue
		} else {
			// Declining restores the previous count and leaves every existing port in place.
			this.inputNumInputs.set(lastNumValue);
			return;

		}

		// we need to remove everything and rebuild; the default trigger is kept as a unit port
		this.triggerInputs.remove(0);
		removeInput(this.valueInputs);
		removeInput(this.triggerInputs);
		
		this.triggerInputs.clear();
		this.valueInputs.clear();
		this.triggerInputs.add(getDefaultInputTrigger());
		// The counter restarts on every rebuild, so the same count always yields the same uids.
		long uidCounter = MINIMUM_READABLE_UID;

		for (int i = 0; i < numInputs; i++) {
			// Uid trace, with no reserved value hit: value 1 gets U, trigger 2 gets U+1, value 2
			// gets U+2, trigger 3 gets U+3, value 3 gets U+4, where U is MINIMUM_READABLE_UID.
			if (i != 0) {
				// Create a new input trigger for every input but the first (the first input uses the default input trigger).
				final TriggerPort triggerPort = new TriggerPort(this, TRIGGER_NAME + " " + INPUT_NAME + (1 + i), uidCounter);
				this.triggerInputs.add(triggerPort);
				addDynamicInput(triggerPort);
				uidCounter = incrementUIDCounter(uidCounter);
			}
			// Create a new input value
			final AnyPort port = new AnyPort(this, INPUT_NAME + (1 + i), uidCounter);
			this.valueInputs.add(port);
			addDynamicInput(port);
			uidCounter = incrementUIDCounter(uidCounter);
		}
		broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
		lastNumValue = this.inputNumInputs.get();
	}

	// skips uids that are already taken by fixed ports
	private long incrementUIDCounter(long _uid) {
		_uid += 1;
		// This is a loop rather than a single check, so a step that lands on one reserved value
		// and then on another consecutive reserved value keeps moving until it reaches a free uid.
		while(	_uid == 1953654639
				|| _uid == 1953654633L
				|| _uid == 1714696556
				|| _uid == OUTPUT_PORT_UID
				|| _uid == NUM_INPUTS_PORT_UID) {
			_uid += 1;
		}
		return _uid;
	}

	@Override
	public void dialogCallback(OnCoreDialogRequestEvent.DialogResult _status) {
		// Any answer other than YES, including a dismissed dialog, counts as declining.
		if(_status != OnCoreDialogRequestEvent.DialogResult.YES) {
			shouldUpdate = false;
		}
	}
}
