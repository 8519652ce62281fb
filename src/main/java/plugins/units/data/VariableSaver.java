/*
 * Serializes the project's variables and writes them to the file named by the path input, after
 * passing the path through FileUtils.checkPath. Done reports whether the write succeeded. An empty
 * path, or a file that cannot be opened, resets Done instead. The default output trigger fires in
 * every case.
 */
package plugins.units.data;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

@UnitDoc(doc = "Saves the variables of the current project to a specified location as a JSON file.")
@UnitPluginImpl(name = "Variable Saver", uid = -1532775661053665853L, version = "1.0")
public class VariableSaver extends UnitPlugin {
	protected static final long serialVersionUID = -1532775661053665853L;
	
	@PortDoc(doc = "Path where the variables will be saved to")
	@StringPortParam(isInput = true, name = "Path", uid = "file")
	public StringPort inputPath;
	
	@PortDoc(doc = "Writing status. True if successful, false otherwise")
	@BooleanPortParam(isOutput = true, name = "Done", uid = "done")
	public BooleanPort outputDone;
	
	
	
	public UnitCategory[] getCategories(){
		return new UnitCategory[] {UnitCategory.DATA};
	}

	@Override
	public void execute(Workflow _workflow) {
		if(!inputPath.isEmpty()) {
			// The variables are serialized before the path is resolved, so this happens even when
			// the file later cannot be opened.
			String vars = _workflow.getProject().serializeVariablesToString();
			
			String path = FileUtils.checkPath(inputPath.get(), _workflow);
			
			// PrintWriter creates the file or truncates an existing one; checkError flushes the
			// content and tells whether any write failed.
			try(PrintWriter file = new PrintWriter(path);){
				// println puts a line separator after the serialized text.
				file.println(vars);	
				
				// A failed write sets Done to false here, while failing to open the file resets it
				// in the catch below.
				outputDone.set(!file.checkError());
				
			} catch (FileNotFoundException ex) {
				Logging.logException(ex);
				outputDone.safeReset();
			}
			
		}else {
			outputDone.safeReset();
		}
		// Sits outside both branches, so the trigger fires whether or not anything was written.
		setDefaultOutputTrigger();
	}

	
	
	
}
