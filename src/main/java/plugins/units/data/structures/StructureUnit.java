/*
 * Holds one Structure per unit and exposes functions that read it, edit it in place or replace it,
 * most of which publish results to ports and fire the default output trigger. Replacing goes
 * through updateInternalStructure, reached from the Structure In change listener and from Put
 * Structure, and it also sets Structure Out. Put Key/Value, Clear and Remove Key edit the held
 * object, while Get Value, Count, Key Array, Member Array and Get Structure only read it. Outputs
 * change only through the listener and these functions.
 */
package plugins.units.data.structures;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.AnyPortParam;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParams;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.util.ArrayList;
import java.util.Objects;

@UnitDoc(doc = "Unit to manipulate a Structure")
@UnitPluginImpl(uid = 6181051445881541816L, name = "Structure", version = "1.0")
public class StructureUnit extends UnitPlugin {

	protected static final long serialVersionUID = 6181051445881541816L;

	@PortDoc(doc = "Setting the internal Structure")
	@StructurePortParam(uid = "istc", name = "Structure In", isInput = true)
	public StructurePort inputStructure;

	@PortDoc(doc = "The resulting Output Structure")
	@StructurePortParam(uid = "strc", name = "Structure Out", isOutput = true)
	public StructurePort outputStructure;

	/**
	 * Starts empty; updateInternalStructure stores the given reference as is, so later in-place
	 * edits act on that same object.
	 */
	private Structure internalStructure = new Structure();

	public StructureUnit() {
		super(256);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.DATA};
	}

	@Override
	protected void setupPorts() {
		// Every value change on Structure In replaces the held structure, discarding edits made
		// earlier through the exposed functions.
		setValueChangeListener(inputStructure, _var -> updateInternalStructure(inputStructure.get()));
	}

	private void updateInternalStructure(Structure _structure) {
		// Assigning before setting the output keeps Structure Out showing the structure that is
		// now held.
		internalStructure = _structure;
		outputStructure.set(internalStructure);
	}

	/**
	 * Does nothing per run.
	 */
	@Override
	public void execute(Workflow _workflow) {
	}


	@ExposedUnitFunction(uid = "addv", name = "Put Key/Value")
	public void addValue(Unit _unit, @StringPortParam(uid = "key_", name = "Key") String _key,
			@AnyPortParam(uid = "valu", name = "Value") Object _value) {
		internalStructure.addMember(_key, _value, true);
		// The edit was made in place, so the same object is set again to publish the change.
		outputStructure.set(internalStructure);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(uid = "clr_", name = "Clear")
	public void clear(Unit _unit) {
		internalStructure.clear();
		// The held structure is emptied but the output port is reset rather than given the empty
		// structure.
		outputStructure.reset();
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(uid = "rmke", name = "Remove Key")
	@AnyPortParam(uid = "resu", name = "Value")
	public void removeKey(Unit _unit, @StringPortParam(uid = "key_", name = "Key") String _key) {
		// This function finds its result port by display name, where the others use the port id.
		Port<?> outputValue = _unit.getPortByName("Value");
		if (outputValue == null) {
			fatal("could not get Value output");
			return;
		}
		Object o = internalStructure.getMemberWithKey(_key);
		// A null from the lookup takes the else branch: nothing is removed, the Value port is
		// reset and no output trigger fires.
		if (o != null) {
			internalStructure.removeMember(_key);
			outputStructure.set(internalStructure);
			((Port) outputValue).setObjectValue(o);
			_unit.setDefaultOutputTrigger();
		}
		else {
			_unit.getPortByName("Value").safeReset();
		}
	}

	@ExposedUnitFunction(uid = "getv", name = "Get Value")
	@AnyPortParam(uid = "resV", name = "Value")
	public void getValue(Unit _unit, @StringPortParam(uid = "key_", name = "Key") String _key) {
		Port<?> outputValue = _unit.getPortWithId("resV");
		if (outputValue == null) {
			fatal("could not get Value output");
			return;
		}
		Object v = internalStructure.getMemberWithKey(_key);
		if (v != null) {
			((Port) outputValue).setObjectValue(v);
			_unit.setDefaultOutputTrigger();
		}
		else {
			// A null lookup result resets the Value port and fires no trigger.
			outputValue.safeReset();
		}
	}

	@ExposedUnitFunction(uid = "cont", name = "Count")
	@IntegerPortParam(uid = "nume", name = "# Entries")
	public void getMemberCountFunc(Unit _unit) {
		Port<?> outputCount = _unit.getPortWithId("nume");
		if (outputCount == null) {
			fatal("could not get '# Entries' output");
			return;
		}
		// For a held structure {a:1, b:2} this writes 2 to '# Entries'.
		outputCount.setIntValue(internalStructure.getMemberCount());
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(uid = "keys", name = "Key Array")
	@ArrayPortParam(uid = "okes", name = "Keys")
	public void getKeyArrayFunc(Unit _unit) {
		Port<?> outputKeys = _unit.getPortWithId("okes");
		if (outputKeys == null) {
			fatal("could not get Keys output");
			return;
		}
		// The copy gives the port a list separate from the structure's live key set.
		ArrayList<Object> keys = new ArrayList<Object>(internalStructure.keySet());
		outputKeys.setArrayValue(keys);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(uid = "mems", name = "Member Array")
	@ArrayPortParam(uid = "omem", name = "Members")
	public void getMemberArrayFunc(Unit _unit) {
		Port<?> outputMembers = _unit.getPortWithId("omem");
		if (outputMembers == null) {
			fatal("could not get Members output");
			return;
		}
		ArrayList<Object> members = new ArrayList<Object>(internalStructure.values());
		outputMembers.setArrayValue(members);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(uid = "ptst", name = "Put Structure")
	@StructurePortParams({
		@StructurePortParam(uid = "addd", name = "Added"),
		@StructurePortParam(uid = "remm", name = "Removed"),
		@StructurePortParam(uid = "uppp", name = "Updated"),
		@StructurePortParam(uid = "uppo", name = "Updated old")
	})
	public void doPutStructure(Unit _unit, @StructurePortParam(uid = "strc", name = "Structure") Structure _structure) {
		// All four ports are fetched first; the first missing one aborts with fatal before any
		// diff work or change to the held structure.
		Port<?> outputAdded = _unit.getPortWithId("addd");
		Port<?> outputRemoved = _unit.getPortWithId("remm");
		Port<?> outputUpdated = _unit.getPortWithId("uppp");
		Port<?> outputUpdatedOld = _unit.getPortWithId("uppo");
		if (outputAdded == null) {
			fatal("could not get Added output");
			return;
		}
		if (outputRemoved == null) {
			fatal("could not get Removed output");
			return;
		}
		if (outputUpdated == null) {
			fatal("could not get Updated output");
			return;
		}
		if (outputUpdatedOld == null) {
			fatal("could not get Updated old output");
			return;
		}
		// Collect keys found only in the new structure, keys found only in the held one, and, for
		// keys in both with differing values, the new and the old values.
		Structure addedValues = new Structure();
		Structure removedValues = new Structure();
		Structure updatedValues = new Structure();
		Structure updatedValuesOld = new Structure();
		// Example: held {a:1, b:2} and new {b:3, c:4} give Added {c:4}, Updated {b:3}, Updated old
		// {b:2} and Removed {a:1}.
		_structure.keySet().forEach(_s -> {
			if (!internalStructure.containsKey(_s)) {
				addedValues.addMember(_s, _structure.getMemberWithKey(_s));
			}
			else {
				Object val_intern = internalStructure.getMemberWithKey(_s);
				Object val_extern = _structure.getMemberWithKey(_s);
				// Nested Structures are compared with Structure.compare; other values use
				// Objects.deepEquals, which compares arrays element by element. Equal values
				// appear in no output.
				if (val_intern instanceof Structure && val_extern instanceof Structure) {
					if (!((Structure) val_intern).compare((Structure) val_extern)) {
						updatedValuesOld.addMember(_s, internalStructure.getMemberWithKey(_s));
						updatedValues.addMember(_s, _structure.getMemberWithKey(_s));
					}
				}
				else {
					if (!Objects.deepEquals(val_intern, val_extern)) {
						updatedValuesOld.addMember(_s, internalStructure.getMemberWithKey(_s));
						updatedValues.addMember(_s, _structure.getMemberWithKey(_s));
					}
				}
			}
		});
		// Removed must be filled before updateInternalStructure replaces the held structure, since
		// it reads the old members.
		internalStructure.keySet().forEach(_s -> {
			if (!_structure.containsKey(_s)) {
				removedValues.addMember(_s, internalStructure.getMemberWithKey(_s));
			}
		});
		// Structure Out and the held structure change before the four diff ports are set.
		updateInternalStructure(_structure);
		outputAdded.setStructureValue(addedValues);
		outputRemoved.setStructureValue(removedValues);
		outputUpdated.setStructureValue(updatedValues);
		outputUpdatedOld.setStructureValue(updatedValuesOld);
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(uid = "gtst", name = "Get Structure")
	@StructurePortParam(uid = "strc", name = "Structure")
	public void doGetStructure(Unit _unit) {
		// The local variable hides the field of the same name; the port is looked up by id on the
		// given unit.
		Port<?> outputStructure = _unit.getPortWithId("strc");
		if (outputStructure == null) {
			fatal("could not get Structure output");
			return;
		}
		outputStructure.setStructureValue(internalStructure);
		_unit.setDefaultOutputTrigger();
	}
}
