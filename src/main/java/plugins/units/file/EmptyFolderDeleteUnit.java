/*
 * Removes empty folders below a root directory, bottom-up, and leaves the root itself in place.
 * visitDirectory recurses into every child folder first, so a folder emptied by deleting its
 * children is removed in the same pass. With the hidden-file option, a folder whose remaining
 * entries are all hidden is deleted along with them. An unreadable folder or a failed delete
 * aborts the run with the fail trigger.
 */
package plugins.units.file;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.URLPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.URLPortParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

@UnitDoc(doc = "This unit clears all empty folders within a given root directory")
@UnitPluginImpl(name = "Empty Directory Tree Delete", uid = -1416508853461287643L)
public class EmptyFolderDeleteUnit extends UnitPlugin {

	protected static final long serialVersionUID = -1416508853461287643L;
	
	@PortDoc(doc = "The root directory, (will not be deleted)")
	@URLPortParam(name = "Root Path", uid = "root", isInput = true)
	public URLPort rootPath;
	
	@PortDoc(doc = "Take into account hidden files?")
	@BooleanPortParam(name = "Ingore Hidden Files", uid = "igno", isInput = true)
	public BooleanPort ignore;
	

	@Override
	public UnitCategory[] getCategories(){
		return new UnitCategory[]{UnitCategory.FILE};
	}
	
	@Override
	public void execute(Workflow _workflow) {
		// An empty path or a path that is not a directory only reports an error and fires no
		// trigger.
		if (rootPath.getStringValue().isEmpty()) {
			error("Empty path specified");
			return;
		} else {
			// The folder comes from the file part of the URL port value.
			File dir = new File(rootPath.get().getFile());
			if (dir.isDirectory()) {
				try {
					visitDirectory(dir, true);
				} catch (IOException _e) {
					Logging.logException(_e);
					setDefaultFailTrigger();
					return;
				}
				this.setDefaultOutputTrigger();
			} else {
				error("Input path is not a directory");
				return;
			}
		}
	}

	private void visitDirectory(File _directory, boolean _root) throws IOException {
		// Children are handled before the folder itself, and the folder is listed again
		// afterwards: if /r/a holds only an empty /r/a/b, b is deleted first and then a.
		for (File child : list(_directory)) {
			if (child.isDirectory()) {
				visitDirectory(child, false);
			}
		}
		//Don't delete the root
		if (_root) {
			return;
		}

		//delete if directory empty
		if (list(_directory).length == 0) {
			Files.delete(_directory.toPath());
		} else {
			// Only with the option set: if every remaining entry is hidden, the folder and those
			// entries are deleted recursively, including hidden subfolders that have content.
			if (ignore.get()) {
				boolean isOnlyHidden = true;
				for (File child : list(_directory)) {
					if (child.isHidden() == false) {
						isOnlyHidden = false;
						break;
					}
				}
				if (isOnlyHidden) {
					FileUtils.deleteDirectory(_directory);
				}
			} else {
				return;
			}
		}
	}

	// listFiles gives null for a folder that cannot be read or is gone; that ends the traversal as
	// an I/O error.
	private static File[] list(File _directory) throws IOException {
		File[] children = _directory.listFiles();
		if (children == null) {
			throw new IOException("could not list folder: " + _directory);
		}
		return children;
	}

}
