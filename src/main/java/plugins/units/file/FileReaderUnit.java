/*
 * Workflow unit that reads the whole resource behind an input URL into memory and publishes its
 * bytes and their count on output ports. execute first sets Done to false and returns at once if
 * the URL is not valid. Otherwise it resets Size and Content to 0 and empty before reading, so a
 * failed read never leaves an earlier run's data on them. A missing file or an FTP login failure
 * is reported through error and ends the run. Any other exception is only logged, and the default
 * output trigger fires only after a complete read.
 */
package plugins.units.file;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.URLPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.URLPortParam;

import java.io.FileNotFoundException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import sun.net.ftp.FtpLoginException;

@UnitDoc(doc = "Reads the contents of a file.")
@UnitPluginImpl(name = "File Reader", uid = 4377930963804017487L, version = "1.0")
public class FileReaderUnit extends UnitPlugin {

	protected static final long serialVersionUID = 4377930963804017487L;

	@PortDoc(doc = "URL to the file which shall be read")
	@URLPortParam(isInput = true, name = "URL", uid = "iurl")
	public URLPort inputURL;

	@PortDoc(doc = "True when file has been read")
	@BooleanPortParam(isOutput = true, name = "Done", uid = "done")
	public BooleanPort outputDone;

	@PortDoc(doc = "Size of the file")
	@IntegerPortParam(isOutput = true, name = "Size", uid = "size")
	public IntegerPort outputSize;

	@PortDoc(doc = "Content of the file")
	@ByteBufferPortParam(isOutput = true, name = "Content", uid = "cont")
	public ByteBufferPort outputContent;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}

	@Override
	public void execute(Workflow _workflow) {

		outputDone.set(false);
		if (!inputURL.isValid()) {
			return;
		}

		outputSize.set(0);
		// Empty byte array, so a failed read leaves Content empty rather than holding the previous
		// file.
		outputContent.set("".getBytes());

		try {

			byte[] data = null;

			// try-with-resources closes the stream on every exit, including the early returns in
			// the catch blocks below.
			try (InputStream in = inputURL.getInputStream()) {

				data = IOUtils.toByteArray(in);

			} catch (FileNotFoundException _ex) {

				error("File not found: " + _ex.getMessage());
				return;

			} catch (FtpLoginException _ex) {

				error("Login Exception: " + _ex.getMessage());
				return;
			}

			// data is non-null here because both catches that would leave it null return.
			outputSize.set(data.length);
			outputContent.set(data);

			// Done becomes true only after Size and Content both hold the new values.
			outputDone.set(true);

			// trigger output
			setDefaultOutputTrigger();

		} catch (Exception _ex) {

			// Failures here leave Done false and the outputs at 0 and empty, and no trigger fires.
			Logging.logException(_ex);

		}
	}

}
