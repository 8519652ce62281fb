/*
 * Reads a JSON file named by the path input and hands its full text to the project, which sets
 * variables from it. Success reports the outcome. The path is first passed through
 * FileUtils.checkPath with the workflow, and the file is read in chunks into a buffer. An empty
 * path or a read error resets Success instead of setting it, and the default output trigger fires
 * in every case.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

@UnitDoc(doc = "Loads variables from a JSON file into the current project. If variables with the same name and type exist, their values will be updated. If the type is not matching but the name is, a number is added to the respective variable(s).")
@UnitPluginImpl(name = "Variable Loader", uid = -1531775661053665853L, version = "1.0")
public class VariableLoader extends UnitPlugin {
	protected static final long serialVersionUID = -1531775661053665853L;
	
	@PortDoc(doc = "Path to variable json-file")
	@StringPortParam(isInput = true, name = "Path", uid = "file")
	public StringPort inputPath;
	
	@PortDoc(doc = "Reading status. True if successful, false otherwise")
	@BooleanPortParam(isOutput = true, name = "Success", uid = "done")
	public BooleanPort outputSuccess;
	
	
	
	public UnitCategory[] getCategories(){
		return new UnitCategory[] {UnitCategory.DATA};
	}

	@Override
	public void execute(Workflow _workflow) {
		if(!inputPath.isEmpty()) {
			String path = FileUtils.checkPath(inputPath.get(), _workflow);
			
			// Chunk size for reading. Example: a 10000-character file is read as 4096, 4096 and
			// 1808 characters.
			char[] chars = new char[4096];
			
			StringBuffer buffer = new StringBuffer();
			
			File file = new File(path);
			try (FileReader reader = new FileReader(file);){
				// Read the file in chunks
                int len;
                // read returns -1 at the end of the file, which ends the loop. Only len characters
                // are appended, because the last chunk can be partly filled.
                while ((len = reader.read(chars)) > 0) {
                    buffer.append(chars, 0, len);
                }
                
                String json = buffer.toString();
                // The text is handed over only after the whole file is in the buffer.
                _workflow.getProject().setVariablesFromString(json);
				
                // Reached only when reading and handing over the text finished without an
                // exception.
                outputSuccess.set(true);
				
			} catch (FileNotFoundException ex) {
				Logging.logException(ex);
				outputSuccess.safeReset();
			} catch (IOException ex) {
				Logging.logException(ex);
				outputSuccess.safeReset();
			}
			
			
		}else {
			outputSuccess.safeReset();
		}
		// Sits outside both branches, so the trigger fires on success, on failure and on an empty
		// path.
		setDefaultOutputTrigger();
	}

	
	
	
}
