/*
 * Creates a directory and any missing parents, optionally giving each newly created directory a
 * POSIX permission set. Created is true only when this run made the directory, and Error only
 * after an exception; an existing path counts as success without setting Created. On Windows the
 * permissions port is hidden and ignored.
 */
package plugins.units.file;

import com.toolsonair.core.app.OnCoreApplicationBase;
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

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Set;

@UnitDoc(doc = "Create a directory if it does not exist, including including any necessary but" +
		" nonexistent parent directories.")
@UnitPluginImpl(name = "Directory Create", uid = 6949478054023704818L, version = "1.0")
public class CreateDirectoryUnit extends UnitPlugin {

	protected static final long serialVersionUID = 6949478054023704818L;
	
	@PortDoc(doc = "Full directory path")
	@StringPortParam(isInput = true, name = "Path", uid = "path")
	public StringPort inputPath;
	
	@PortDoc(doc = "Set permissions for the folder in the form of: rwxrwx--x")
	@StringPortParam(isInput = true, name = "Permissions", uid = "perm")
	public StringPort inputPermissions;

	@PortDoc(doc="Set to true if the directory was created")
	@BooleanPortParam(isOutput=true, name="Created", uid="crea")
	public BooleanPort outputCreated;
	
	@PortDoc(doc="Set to true if an error occured during directory creation")
	@BooleanPortParam(isOutput=true, name="Error", uid="err_")
	public BooleanPort outputError;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[]{UnitCategory.FILE};
	}
	
	@Override
	protected void setupPorts() {
		// Windows has no POSIX permissions, so the port is hidden from both the inspector and the
		// workflow there.
		if (OnCoreApplicationBase.isWindows) {
			inputPermissions.setIsInspectorVisible(false);
			inputPermissions.setIsWorkflowVisible(false);
		}
	}

	@Override
	public void execute(Workflow _workflow) {
		//reset outputs
		outputCreated.safeReset();
		outputError.safeReset();
		String pathStr = FileUtils.checkPath(inputPath.get(),_workflow);
		Path p = Paths.get(pathStr);
		//check if folder already exists
		if(Files.exists(p)) {
			trace("folder already exists");
			setDefaultOutputTrigger();
			return;
		} else {
			//create folder
			try {
				if(OnCoreApplicationBase.isWindows || inputPermissions.get().isEmpty()) {
					Files.createDirectories(p);
					outputCreated.set(true);
					setDefaultOutputTrigger();
				} else {
					// The string must be exactly nine characters, such as "rwxr-x---";
					// PosixFilePermissions.fromString throws on any other letter, which lands in
					// the catch below. Any other length only reports an error: this branch creates
					// nothing and sets no trigger.
					if(inputPermissions.get().length()==9) {
						Set<PosixFilePermission> perms = PosixFilePermissions.fromString(inputPermissions.get());
						//get a list of created subdirectories
						ArrayList<Path> pathsToCreate = new ArrayList<>();
						Path parent = p;
						// Walks up from the target to the first existing ancestor: with only /a
						// present, /a/b/c yields [/a/b/c, /a/b], so folders that already existed
						// keep their permissions.
						while (!Files.exists(parent)) {
							pathsToCreate.add(parent);
							parent = parent.getParent();
						}
						
						Files.createDirectories(p);
						
						//set permissions on created directories
						for(int i = 0; i<pathsToCreate.size(); i++) {
							Path createdPath = pathsToCreate.get(i);
							Files.setPosixFilePermissions(createdPath, perms);
						}
						outputCreated.set(true);
						setDefaultOutputTrigger();
					} else {
						error("please provide a 9-character string. creating directory with default permissions");
					}
				}
			} catch (Exception e) {
				Logging.logException(e);
				outputCreated.set(false);
				outputError.set(true);
				setDefaultFailTrigger();
			}
		}
	}

}
