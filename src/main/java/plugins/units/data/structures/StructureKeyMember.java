package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.AnyPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

@UnitDoc(doc = "Return the value at the given key of a Structure.")
@UnitPluginImpl(name = "Structure Key Member", uid = 4139622478474762700L, version = "1.0")
public class StructureKeyMember extends UnitPlugin {
	protected static final long serialVersionUID = 4139622478474762700L;

	@PortDoc(doc = "Input Structure")
	@StructurePortParam(isInput = true, name = "Structure", uid = "stru")
	public StructurePort inputStructure;
	
	/**
	 * Keys are split on dots, e.g. "a.b.c" becomes ["a", "b", "c"] and is looked up through nested
	 * structures.
	 */
	@PortDoc(doc = "Member key - dot (\".\") specifies a chain of keys")
	@StringPortParam(isInput = true, name = "Key", uid = "mkey")
	public StringPort inputKey;

	@PortDoc(doc = "Member at index")
	@AnyPortParam(isOutput = true, name = "Member", uid = "memb")
	public AnyPort outputMember;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void execute(Workflow _workflow) {
		// Reset first so a failed lookup leaves no value from a previous run on the output.
		outputMember.safeReset();

		if (sanityCheck()) {
			// The dot is escaped because split takes a regular expression; an unescaped "." would
			// match every character.
			String[] chainedKey = inputKey.get().split("\\.");
			Object member = inputStructure.get().getMemberWithKey(chainedKey);
			// When no member is found no trigger fires, so the workflow does not continue past
			// this unit.
			if (member != null) {
				outputMember.set(member);
				setDefaultOutputTrigger();
			}
		}
	}

	/**
	 * Sanity check performed before every run. The input key must not be empty
	 * and the input structure must contain at least one member.
	 * @return true if all the checks passed, else false
	 */
	private boolean sanityCheck() {
		// check if key string is valid
		if (inputKey.get().isEmpty()) {
			return false;
		}
		// if input is valid check if input structure is empty
		if (inputStructure.get().size() == 0) {
			return false;
		}
		return true;
	}
}
