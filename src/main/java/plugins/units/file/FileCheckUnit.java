/*
 * Checks whether a file path exists and, through an exposed function, whether the file has
 * finished being written. execute resolves the path against the workflow, sets Exists and fires
 * True or False. isFileWritten is called with the unit and a delay, writes its result to that
 * unit's Result port and picks its trigger from the same result.
 */
package plugins.units.file;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.io.File;

@UnitDoc (doc = "Unit to check file existence.")
@UnitPluginImpl(name = "File Exists", version = "1.0", uid = -951136187745616750L,
				defaultOutputTriggerUid ="trgt", defaultOutputTriggerName = "True",
				defaultFailTriggerUid ="trgf",defaultFailTriggerName = "False")

public class FileCheckUnit extends UnitPlugin {

	protected static final long serialVersionUID = -951136187745616750L;

	@PortDoc(doc = "File to check")
	@StringPortParam(isInput = true, name = "File Path", uid = "file")
	public StringPort inputFilePath;

	@PortDoc(doc = "true if File exists")
	@BooleanPortParam(isOutput = true, name = "Exists", uid = "exis")
	public BooleanPort outputFileExists;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	@Override
	public void execute(Workflow _workflow) {

		// An empty path counts as not existing; True fires when the file exists, False otherwise.
		if (!inputFilePath.get().isEmpty()) {
			String p = FileUtils.checkPath(inputFilePath.get(),_workflow);			
			File f = new File(p);
			if (f.exists()) {
				outputFileExists.set(true);
				setDefaultOutputTrigger();
			} else {
				outputFileExists.set(false);
				setDefaultFailTrigger();
			}
		} else {
			outputFileExists.set(false);
			setDefaultFailTrigger();
		}
	}

	// Exposed to workflows as a separate function with its own True and False triggers and its own
	// Result port.
	@ExposedUnitFunction(name = "Is File Entirely Written", uid = "writ", defaultOutputTriggerUid = "true", defaultOutputTriggerName = "True", defaultFailTriggerUid = "fals", defaultFailTriggerName = "False")
	@BooleanPortParam(name = "Result", uid = "resu")
	public void isFileWritten(
			Unit _unit,
			@IntegerPortParam(name = "Write Completion Delay", uid = "fcwd", value = 3000) int _writtenDelay
	) {
		// With an empty path, nothing is set and no trigger is chosen.
		if (!inputFilePath.get().isEmpty()) {
			Port<?> resu = _unit.getPortWithId("resu");
			// The Result port is looked up by its uid "resu" on the calling unit; if it is
			// missing, the call stops with a fatal message.
			if (resu == null) {
				fatal("coudl not find Result output port");
				return;
			} else {
				// The path is used as given, without the FileUtils.checkPath resolution that
				// execute applies; the delay is passed unchanged to FileUtils.isEntirelyWritten.
				boolean isWritten = FileUtils.isEntirelyWritten(new File(inputFilePath.get()), _writtenDelay);
				resu.setBooleanValue(isWritten);
				_unit.setDefaultTrigger(isWritten);
			}
		}
	}
}
