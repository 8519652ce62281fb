/*
 * Unit that writes the bytes of the Content input to a file. It overwrites by default, appends
 * when Append is true, and can add FileUtils.NEWLINE after the data. An empty path fires the fail
 * trigger and stops. Otherwise the path is resolved with FileUtils.checkPath, and any missing
 * parent directories and the file itself are created first. A failure in that step is logged and
 * fires the fail trigger without touching Success or Error. A failure while writing instead sets
 * Success to false and Error to the exception message.
 */
package plugins.units.file;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

@UnitPluginImpl(name = "File Writer", version = "1.0", uid = 8796893767727685320L)
@UnitDoc(doc = "Writes (or appends) the content of a Byte Buffer to a file.")
public class FileWriterUnit extends UnitPlugin {

	protected static final long serialVersionUID = 8796893767727685320L;

	@PortDoc(doc = "File to write to")
	@StringPortParam(isInput = true, name = "URL", uid = "iurl")
	public StringPort inputFilePath;

	@PortDoc(doc = "Data to be written")
	@ByteBufferPortParam(isInput = true, name = "Content", uid = "cont")
	public ByteBufferPort inputContent;

	@PortDoc(doc = "Appends data to file or overwrites file")
	@BooleanPortParam(isInput = true, name = "Append", uid = "appe", value = false)
	public BooleanPort inputAppend;

	@PortDoc(doc = "If true adds a linebreak after incomding data")
	@BooleanPortParam(isInput = true, name = "Line Break", uid = "aplb")
	public BooleanPort inputLineBreak;

	@PortDoc(doc = "True when file writing was finished successfully")
	@BooleanPortParam(isOutput = true, name = "Success", uid = "succ")
	public BooleanPort outputSuccess;

	/**
	 * Set only when a write throws; a later successful run does not clear it.
	 */
	@PortDoc(doc = "True when there was an error while file writing")
	@StringPortParam(isOutput = true, name = "Error", uid = "erro")
	public StringPort outputError;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	@Override
	public void execute(Workflow _workflow) {

		String filePath = inputFilePath.get();

		// Stays true unless the write block below throws.
		boolean writeSuccess = true;
		String errorMsg = "";

		if (filePath.isEmpty()) {
			setDefaultFailTrigger();
			return;
		}

		Path path = Paths.get(FileUtils.checkPath(filePath, _workflow));

		try {

			// create file if it does not exist
			if (!Files.exists(path)) {
				// Parent directories are created first because Files.createFile does not create
				// them and fails without them.
				if (!Files.exists(path.getParent())) {
					Files.createDirectories(path.getParent());
				}
				Files.createFile(path);
			}

		} catch (IOException _ex) {
			Logging.logException(_ex);
			setDefaultFailTrigger();
			return;
		}

		// The append flag goes straight to FileOutputStream: true opens at the end of the file,
		// false truncates it. Resources close in reverse order, so the buffer is flushed into fos
		// before fos closes.
		try (FileOutputStream fos = new FileOutputStream(path.toFile(), inputAppend.get());
				BufferedOutputStream bo = new BufferedOutputStream(fos)) {

			bo.write(inputContent.getByteArray());

			if (inputLineBreak.get()) {
				// getBytes uses the platform default charset.
				bo.write(FileUtils.NEWLINE.getBytes());
			}

			setDefaultOutputTrigger();

		} catch (IOException _ex) {
			writeSuccess = false;
			errorMsg = _ex.getMessage();
		}

		// Reached on every path that got past file creation, so Success always reflects the write
		// attempt.
		outputSuccess.set(writeSuccess);
		if (!errorMsg.isEmpty()) {
			outputError.set(errorMsg);
		}
	}
}
