/*
 * Splits a path string into parent directory, base name and extension using java.io.File and the
 * last dot in the name. startSplit is set at startup and on every input change, so the first
 * execute always splits and later runs split only after a change. The output trigger fires on
 * every execute.
 */
package plugins.units.file;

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
@UnitDoc(doc="Splits up an incoming path into 'Path', 'File Name' and 'File Extension'.")
@UnitPluginImpl(
		name="Path Splitter",
		uid=3414594836572873419L,
		version = "1.0"
		)
//*************************************************************
public class PathSplitterUnit extends UnitPlugin{
	protected static final long serialVersionUID = 3414594836572873419L;
	
	@PortDoc(doc = "Full Path")
	@StringPortParam(isInput = true, name = "Full Path", uid = "ipat")
	public StringPort inputFullPath;

	@PortDoc(doc = "Extracted Path")
	@StringPortParam(isOutput = true, name = "Path", uid = "opat")
	public StringPort outputPath;
	
	@PortDoc(doc = "Extracted File Name")
	@StringPortParam(isOutput = true, name = "File Name", uid = "name")
	public StringPort outputFilename;
		
	@PortDoc(doc = "Extracted File Extension")
	@StringPortParam(isOutput = true, name = "File Extension", uid = "ext_")
	public StringPort outputExtension;
	
	//*************************************************************
	boolean startSplit = false;
	
	//*************************************************************
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	//*************************************************************
	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		// Armed at startup so the first execute fills the outputs even if no input change event
		// has arrived.
		startSplit = true;
		return super.startUp(_workflow, _delay);
	}

	//*************************************************************
	@Override
	protected void setupPorts() {
		setInputValueChangeListener(_port -> startSplit = true);
	}

	//*************************************************************
	@Override
	public void execute(Workflow _workflow) {
		
		if (startSplit) {
			startSplit = false;

			// Pure string handling; the path does not have to exist.
			File file = new File(inputFullPath.get());
			
			String parent = file.getParent();
			// getParent is null for a bare name such as "clip.mxf", which gives an empty Path
			// output.
			outputPath.set(parent!=null ? parent : "");

			String filename = file.getName();
			
			// "/media/clip.v2.mxf" gives name "clip.v2"; ".profile" has its dot at index 0 and
			// stays whole; "archive." gives "archive".
			int pIndex = filename.lastIndexOf('.');
			// without an extension (or with only a leading dot) the whole name is the file name
			if (pIndex <= 0) {
				outputFilename.set(filename);
			} else {
				outputFilename.set(filename.substring(0, pIndex));
			}
			
			// Uses the same last-dot, index-above-zero rule as the name split, so the name and the
			// extension always agree: "/media/clip.v2.mxf" gives "mxf", and ".profile" gives "".
			if (!filename.isEmpty()) {
				int i = filename.lastIndexOf('.');
				if (i > 0) {
					outputExtension.set(filename.substring(i+1));
				} else
				{
					outputExtension.set("");
				}
			} else {
				outputExtension.set("");
			}
		}
		setDefaultOutputTrigger();
	}
}
