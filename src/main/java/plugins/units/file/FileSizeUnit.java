/*
 * Unit that reports the byte length of a file named by a path input. A non-empty path is first
 * resolved with FileUtils.checkPath against the workflow. Only a regular file yields a size and
 * fires the default output trigger, which the annotation binds to "trgt". Directories and missing
 * paths reset the output, and only a directory is also reported. An empty path does nothing, so
 * the port keeps its earlier value.
 */
package plugins.units.file;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.File;

@UnitDoc(doc = "Unit to get the size of a file.")
@UnitPluginImpl(name = "File Size", version = "1.0", uid = -6562697648957974397L, defaultOutputTriggerUid = "trgt")
public class FileSizeUnit extends UnitPlugin {

	protected static final long serialVersionUID = -6562697648957974397L;

	@PortDoc(doc = "File to check")
	@StringPortParam(isInput = true, name = "File Path", uid = "file")
	public StringPort inputFilePath;

	@PortDoc(doc = "File size")
	@LongPortParam(isOutput = true, name = "Size", uid = "size")
	public LongPort outputFileSize;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	@Override
	public void execute(Workflow _workflow) {

		// check input
		if (!inputFilePath.get().isEmpty()) {
			String path = FileUtils.checkPath(inputFilePath.get(), _workflow);
			File file = new File(path);

			// file exists
			if (file.isFile()) {
				try {
					// File.length gives the size in bytes. A SecurityException lands in the catch,
					// which reports the error and resets the output instead of triggering.
					outputFileSize.set(file.length());
					setDefaultOutputTrigger();
				} catch (SecurityException _ex) {
					error("Could not get size of File: " + inputFilePath.get());
					outputFileSize.safeReset();
				}
			} else {
				// isFile is false both for directories and for paths that do not exist; only the
				// directory case gets a message.
				if (file.isDirectory()) {
					info("Path is a directory: " + inputFilePath.get());
				}
				outputFileSize.safeReset();
			}

		}

	}

}
