/*
 * Deletes the file or folder at the resolved path, recursively for folders unless Only empty
 * Folder is set; in that case Files.delete removes a folder only when it is empty. Only success
 * fires a trigger: a missing path or a failed delete is reported through error or the exception
 * log, and no trigger is fired.
 */
package plugins.units.file;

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

import java.io.IOException;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;

@UnitDoc(doc = "Unit to delete a file or a folder. Attention: deleting a file / folder can not be undone.")
@UnitPluginImpl(name = "File Delete", version = "1.0", uid = -2651001284806834433L, defaultInputTriggerUid = "dl00", defaultOutputTriggerUid = "dl06")
public class DeleteFileUnit extends UnitPlugin {

	protected static final long serialVersionUID = -2651001284806834433L;

	@PortDoc(doc = "Path of the file or forlder which should be deleted")
	@StringPortParam(isInput = true, name = "File", uid = "dl02")
	public StringPort inputFileToDelete;

	@PortDoc(doc = "If set to true, only empty directories are getting deleted")
	@BooleanPortParam(isInput = true, name = "Only empty Folder", uid = "onem")
	public BooleanPort inputOnlyEmpty;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	@Override
	public void execute(Workflow _workflow) {
		String deleteFile = FileUtils.checkPath(inputFileToDelete.get(), _workflow);
		Path dpath = Paths.get(deleteFile);
		// Files.exists follows links, so a broken symbolic link counts as missing and is reported
		// as not found.
		if (Files.exists(dpath)) {
			if (Files.isDirectory(dpath) && !inputOnlyEmpty.get()) {
				try {
					// The commons-io deleteDirectory removes the folder together with all its
					// contents.
					org.apache.commons.io.FileUtils.deleteDirectory(dpath.toFile());
					setDefaultOutputTrigger();
				} catch (IOException e) {
					Logging.logException(e);
				}
			} else {
				try {
					// Handles files and, in only-empty mode, folders; a folder that still has
					// entries throws DirectoryNotEmptyException.
					Files.delete(dpath);
					setDefaultOutputTrigger();
				} catch (NoSuchFileException e) {
					error("no such file: " + dpath);
				} catch (DirectoryNotEmptyException e) {
					error("could not delete: directory is not empty: " + dpath);
				} catch (IOException | SecurityException e) {
					Logging.logException(e);
				}
			}
		} else {
			error("File: " + dpath + " not found.");
		}
	}
}
