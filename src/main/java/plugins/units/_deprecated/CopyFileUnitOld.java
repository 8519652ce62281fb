/*
 * Copies or moves one file as a workflow unit, taking the source, destination, prefix, postfix,
 * move flag, copy mode and write-completion delay from input ports. execute resolves both paths
 * and rejects a source that is still being written or has an invalid name. It then hands off to
 * doFileCopy, which builds the target path from the prefix, applies the copy mode when the target
 * exists, creates missing parent folders and calls the move or copy helper. On success the unit
 * clears Error, publishes the target path on Output File and fires the default output trigger; on
 * failure it sets the Error trigger instead.
 */
package plugins.units._deprecated;

import com.sun.nio.file.ExtendedCopyOption;
import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.TriggerPortParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@UnitDoc(doc = "Unit to copy or move files.")
@UnitPluginImpl(name = "File Copy", version = "1.0", uid = -2651001284833834345L, defaultInputTriggerUid = "cfti", defaultOutputTriggerUid = "cfto", defaultOutputTriggerName = "Success")
public class CopyFileUnitOld extends UnitPlugin
{
	/**
	 * Same number as the uid in the plugin annotation above.
	 */
	protected static final long serialVersionUID = -2651001284833834345L;

	@PortDoc(doc = "File to copy")
	@StringPortParam(isInput = true, name = "From File", uid = "cfff")
	public StringPort inputFromFile;

	@PortDoc(doc = "Destination file/directory")
	@StringPortParam(isInput = true, name = "To File/Directory", uid = "cftd")
	public StringPort inputToFileDir;

	@PortDoc(doc = "Used to specify a prefix (optional)")
	@StringPortParam(isInput = true, name = "Prefix", uid = "cfpx")
	public StringPort inputPrefix;

	@PortDoc(doc = "Used to specify a postfix/suffix (optional)")
	@StringPortParam(isInput = true, name = "Rename Postfix", uid = "cfpt")
	public StringPort inputPostfix;

	@PortDoc(doc = "Move the file instead of copying it")
	@BooleanPortParam(isInput = true, name = "Move", uid = "cfmo")
	public BooleanPort inputMove;

	@PortDoc(doc = "Choose between file replace, file rename (if there is already a file in the destination location with the same name) or raise error")
	@IndexPortParam(isInput = true, name = "Copy Mode", uid = "cfcm")
	public IndexPort inputCopyMode;

	@PortDoc(doc = "Last file modification must be past more than this value in [ms]. Set to 0, to turn the validation off. If the last modification date is too short ago the Error output triggers. Default value: 3000 ms")
	@IntegerPortParam(isInput = true, name = "Write Completion Delay", uid = "entw", minimum = 0, value = 3000)
	public IntegerPort inputWriteCompletionDelay;

	@PortDoc(doc = "Error")
	@TriggerPortParam(isOutput = true, name = "Error", uid = "cfer")
	public TriggerPort outputError;

	@PortDoc(doc = "Name of the file which has been copied")
	@StringPortParam(isOutput = true, name = "Output File", uid = "cfof")
	public StringPort outputOutputFile;

	private static final String CM_REPLACE_EXISTING_FILE = "REPLACE_EXISTING_FILE";
	private static final String CM_RENAME_NEW_FILE = "RENAME_NEW_FILE";
	private static final String CM_RAISE_ERROR = "RAISE_ERROR";

	/**
	 * Order matters because the Copy Mode port's selected index picks the entry: 0 is replace, 1
	 * is rename and 2 is raise error.
	 */
	final static String[] copyModeTypes = new String[] { CM_REPLACE_EXISTING_FILE, CM_RENAME_NEW_FILE, CM_RAISE_ERROR };

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE, UnitCategory.DEPRECATED };
	}

	@Override
	public void setupPorts() {
		// Fills the Copy Mode selector in copyModeTypes order, which getCopyMode relies on when it
		// maps the index back to a name.
		inputCopyMode.setItems(copyModeTypes);
	}

	@Override
	public void execute(Workflow _workflow) {
		// Clears Error first so that a trigger left from the previous run does not carry over.
		outputError.set(false);
		String inputFile = FileUtils.checkPath(inputFromFile.get(), _workflow);
		String outputFileDir = FileUtils.checkPath(inputToFileDir.get(), _workflow);

		// The check runs only for a delay above zero; if FileUtils.isEntirelyWritten reports that
		// the source is not fully written within the delay, the run stops with Error.
		if (inputWriteCompletionDelay.get() > 0 && !FileUtils.isEntirelyWritten(new File(inputFile), inputWriteCompletionDelay.get())) {
			error("File '"+inputFromFile.get()+" is not entirely written.");
			outputError.set(true);
			return;
		}

		// Output File is emptied before the attempt, so any failure inside doFileCopy leaves it
		// blank instead of showing the last success.
		outputOutputFile.setValue("");
		if (FileUtils.isValidFilename(inputFile)) {
			doFileCopy(inputFile, outputFileDir, inputPrefix.get(), inputPostfix.get(), inputMove.get(), getCopyMode());
		} else {
			error("not a valid input file: " + inputFile);
			outputError.set(true);
		}
	}

	private String getCopyMode() {
		// The port's index is used directly as an array index, so it must lie in 0..2.
		return copyModeTypes[inputCopyMode.getIntValue()];
	}

	/**
	 * Only an existing non-directory source is handled; anything else ends in the File not found
	 * branch. The prefix is always applied to the target name, while the postfix is used only in
	 * rename mode when the name is already taken.
	 */
	private void doFileCopy(String fromFile, String toFile, String preFix, String postFix, boolean move, String cm) {
		Path frompath = Paths.get(fromFile);
		if (Files.exists(frompath) && !Files.isDirectory(frompath)) {
			Path topath = Paths.get(toFile);
			String outFilePath = toFile;
			// For a directory target the source name is kept and prefixed; for example, toFile
			// /out, prefix a_ and source /in/x.txt give /out/a_x.txt.
			if (Files.isDirectory(topath)) { // directory: append file name from
												// src
				Path toFilename = frompath.getFileName();
				outFilePath = toFile + File.separator + preFix + toFilename;
			} else {

				// For a file target, a non-empty prefix goes in front of the given name, so
				// /out/y.txt with prefix a_ becomes /out/a_y.txt; an empty prefix leaves toFile
				// unchanged.
				if (!preFix.isEmpty()) {
					outFilePath = topath.getParent() + File.separator + preFix + topath.getFileName();
				}
			}

			// Taken from the final target path, so the name already includes any prefix.
			Path toFilename = Paths.get(outFilePath).getFileName();

			// Raise-error mode on an existing target fires Error without logging a message.
			if (cm.equals(CM_RAISE_ERROR) && Files.exists(Paths.get(outFilePath))) {
				outputError.setBooleanValue(true);
				outputError.set(true);
				return; // silent error
			}

			// Rename mode tries only one alternative name. By default the postfix is added through
			// extendFilenameWithString, while <milliseconds> and <datetime>, matched
			// case-insensitively, switch to a timestamp or date-time extension; any other text
			// starting with < is used as a plain postfix.
			if (cm.equals(CM_RENAME_NEW_FILE) && Files.exists(Paths.get(outFilePath))) { // give the new file a name extended by the postfix
				String postfixvalue = FileUtils.extendFilenameWithString(toFilename.toString(), postFix);
				if (postFix.startsWith("<")) {
					String postFixPH = postFix.toLowerCase();
					if (postFixPH.equals("<milliseconds>")) {
						postfixvalue = FileUtils.extendFilenameWithTimestamp(toFilename.toString());
					} else if (postFixPH.equals("<datetime>")) {
						postfixvalue = FileUtils.extendFilenameWithDateTime(toFilename.toString());
					}
				}

				outFilePath = Paths.get(outFilePath).getParent() + File.separator + postfixvalue;

				// If the renamed target also exists, the unit gives up with a silent Error rather
				// than trying further names.
				if (Files.exists(Paths.get(outFilePath))) {
					outputError.setBooleanValue(true);
					outputError.set(true);
					return; // silent error
				}
			}

			// create the target directory if it is missing
			Path outFileParent = Paths.get(outFilePath).getParent();
			// Replace mode reaches this point without any existence check, since the overwrite
			// comes from REPLACE_EXISTING in the helpers. If createDirectories fails, Error fires
			// and the transfer is skipped.
			if (!Files.exists(outFileParent)) {
				try {
					Files.createDirectories(outFileParent);
				} catch (IOException e) {
					error("error creating Parentfolder: "+e.getMessage());
					outputError.set(true);
					return;
				}
			}
			if (move) {
				processMoveFile(fromFile, outFilePath);
			} else {
				processCopyFile(fromFile, outFilePath);
			}
		} else {
			error("File not found: " + fromFile);
			outputError.set(true);
		}
	}

	private void processMoveFile(String ffile, String tfile) {
		info("Moving File: "+ffile+" to: "+tfile);
		
		try { 
			Path fromPath = Paths.get(ffile); 
			Path toPath = Paths.get(tfile); 
			// REPLACE_EXISTING lets the move overwrite an existing target, which replace mode
			// depends on.
			Files.move(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING);
			outputError.set(false); 
			outputOutputFile.setValue(tfile);
			// The default Success trigger fires only after Error is cleared and Output File holds
			// the target path.
			setDefaultOutputTrigger();
		}
		catch(Exception e) {
			Logging.logException(e);
			error("move file " + ffile + " to " + tfile + " failed");
			outputError.set(true);
			outputOutputFile.safeReset();
		}
	}

	private void processCopyFile(String ffile, String tfile) {
		info("Copying File: "+ffile+" to: "+tfile);
		try {
			Path fromPath = Paths.get(ffile); 
			Path toPath = Paths.get(tfile); 
			// REPLACE_EXISTING is always passed, so in every mode an existing target is
			// overwritten once it reaches this call. INTERRUPTIBLE lets a cancelled thread stop a
			// long copy; that ends in a FileSystemException with the interrupt flag set, while any
			// other file-system error fires Error.
			Files.copy(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING, ExtendedCopyOption.INTERRUPTIBLE);
			outputError.set(false); 
			outputOutputFile.setValue(tfile);
			info("copy file " + ffile + " to " + tfile + " succeeded");
			setDefaultOutputTrigger();
		} catch (FileSystemException e) {
			// An interrupted copy ends quietly: neither Error nor Success fires, and Output File
			// keeps the empty value set in execute.
			if (Thread.currentThread().isInterrupted()) {
				debug("copying file was interrupted");
				return;
			}
			Logging.logException(e);
			error("copy file " + ffile + " to " + tfile + " failed");
			outputError.set(true);
			outputOutputFile.safeReset();
		} catch (Exception e) {
			Logging.logException(e);
			error("copy file " + ffile + " to " + tfile + " failed");
			outputError.set(true);
			outputOutputFile.safeReset();
		}
	}
}
