/*
 * Builds a destination path from a directory and the file name taken from a full path. Any input
 * change sets startMerge, and the next execute rebuilds the output once. Without a change the
 * output keeps its last value, yet the output trigger still fires on every execute.
 */
package plugins.units.file;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.File;

//*************************************************************
@UnitPluginImpl(
		name = "Path Merger",
		version = "1.0",
		uid = 3414583726572873419L,
		defaultInputTriggerUid ="pm01", 
		defaultOutputTriggerUid ="pm02")
@UnitDoc(doc = "Takes a given file path and a new path, then merges the new path and the file's name.")
//*************************************************************
public class PathMergerUnit extends UnitPlugin {
	protected static final long serialVersionUID = 3414583726572873419L;

	
	@PortDoc(doc = "File Path")
	@StringPortParam(isInput = true, name = "Full Path (File)", uid = "pm03")
	public StringPort inputFullPath;
	
	@PortDoc(doc = "New Path")
	@StringPortParam(isInput = true, name = "New Path", uid = "pm04")
	public StringPort inputNewPath;

	@PortDoc(doc = "Resulting Path")
	@StringPortParam(isOutput = true, name = "Path", uid = "pm05")
	public StringPort outputPath;
	
	//*************************************************************
	private boolean startMerge;
	
	//*************************************************************
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}
	
	//*************************************************************
	@Override
	public void setupPorts() {
		// Any input change arms the merge, so a single execute after several changes merges only
		// once, using the latest values.
		setInputValueChangeListener(_port -> startMerge = true);
	}
	
	//*************************************************************
	@Override
	public void execute(@SuppressWarnings("unused") Workflow _workflow) {
		if (startMerge) {
			startMerge = false;
			
			String strInputFileName = FileUtils.getNameOfFile(inputFullPath.get());
			
			String strExtension = FileUtils.getFileExtension(inputFullPath.get());
			// With no extension, no dot is appended, so the name is used as
			// FileUtils.getNameOfFile returns it.
			if (!strExtension.isEmpty()) {
				strInputFileName = strInputFileName + "." + strExtension;
			}

			String newPath = inputNewPath.get();
			// A separator is added only when it is missing: on Unix "/out" becomes "/out/", while
			// "/out/" is unchanged.
			if (!newPath.endsWith(File.separator)) {				
				newPath = newPath + File.separator;
			}

			outputPath.set(newPath + strInputFileName);
		}
		// Outside the if, so the trigger fires even when nothing was recomputed.
		setDefaultOutputTrigger();
	}	
}
