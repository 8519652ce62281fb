/*
 * Builds a copy of the input structure in which every key equal to the search name, at any depth,
 * is renamed to the new name. The copy is rebuilt only while doProcess is set, which happens at
 * startUp and after any input change once started. Other executions just fire the default output
 * again.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

import java.util.Set;

@UnitDoc(doc = "Searches for ans replaces Key names.")
@UnitPluginImpl(name = "Structure Key Replace", uid = -2707687172824640721L, version = "1.0")
public class StructureKeyReplaceUnit extends UnitPlugin {
	protected static final long serialVersionUID = -2707687172824640721L;

	@PortDoc(doc = "Input Structure")
	@StructurePortParam(isInput = true, name = "Structure", uid = "stru")
	public StructurePort inputStructure;

	@PortDoc(doc = "All keys with that name will be replaced")
	@StringPortParam(isInput = true, name = "Key to replace", uid = "iktr")
	public StringPort inputKey;

	@PortDoc(doc = "Name of the new key")
	@StringPortParam(isInput = true, name = "New Key Name", uid = "ikrr")
	public StringPort inputReplace;

	@PortDoc(doc = "Output Structure with replaced keys")
	@StructurePortParam(isOutput = true, name = "Structure", uid = "resu")
	public StructurePort outputStructure;

	private boolean doProcess = false;

	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		doProcess = true;
		return super.startUp(_workflow, _delay);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void setupPorts() {
		setInputValueChangeListener(_port -> {
			if (isStartedUp()) {
				doProcess = true;
			}
		});
	}

	@Override
	public void execute(Workflow _workflow) {
		if (doProcess) {
			// With either name empty, the output is reset instead of copied.
			if (!inputKey.getStringValue().isEmpty() && !inputReplace.getStringValue().isEmpty()) {
				Structure output = new Structure();
				// Renaming is done on the new structure, not on the input's own.
				output.copyFromDeep(inputStructure.get());
				replaceAllKeys(output);
				outputStructure.set(output);
			} else
				outputStructure.safeReset();

			doProcess = false;
		}
		setDefaultOutputTrigger();
	}

	public void replaceAllKeys(Structure struct) {

		Set<String> keys = struct.keySet();

		// Skipped when both names match, since adding and then removing the same key would delete
		// the member.
		if (keys.contains(inputKey.getStringValue()) && !inputKey.getStringValue().equals(inputReplace.getStringValue())) {
			Object value = struct.getMemberWithKey(inputKey.getStringValue());
			struct.addMember(inputReplace.getStringValue(), value);
			struct.removeMember(inputKey.getStringValue());
		}

		// Values are walked after the rename, so a nested structure under the renamed key is
		// searched too; e.g. renaming a to b turns {a:{a:1}} into {b:{b:1}}. Only values that are
		// Structures are recursed into.
		for (Object o : struct.values()) {
			if (o instanceof Structure) {
				replaceAllKeys((Structure) o);
			}
		}
	}
}
