/*
 * Writes the parent path of the resolved input to the Parent port, computed as text by
 * File.getParent without checking that the path exists. An empty input resets the port instead.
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

@UnitDoc (doc = "Unit to get parent of file or path.")
@UnitPluginImpl(name = "File Parent", uid = 4803468864822598739L, version = "1.0")
public class FileParentUnit extends UnitPlugin {

	protected static final long serialVersionUID = 4803468864822598739L;

	@PortDoc(doc = "File to check")
	@StringPortParam(isInput = true, name = "File Path", uid = "file")
	public StringPort inputFilePath;

	@PortDoc(doc = "true if File exists")
	@StringPortParam(isOutput = true, name = "Parent", uid = "prnt")
	public StringPort outputFileParent;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	@Override
	public void execute(Workflow _workflow) {

		if (!inputFilePath.get().isEmpty()) {
			// The path is resolved against the workflow before the parent is taken, so the result
			// follows the resolved form.
			String p = FileUtils.checkPath(inputFilePath.get(),_workflow);
			File f = new File(p);
			// For "/data/in/a.mxf" this gives "/data/in"; a path with no parent part, such as
			// "a.mxf", gives null.
			outputFileParent.set(f.getParent());
		} else {
			outputFileParent.safeReset();
		}
		// always fire the default output trigger
		setDefaultOutputTrigger();
	}
}
