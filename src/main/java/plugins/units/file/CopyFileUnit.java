/*
 * Copies or moves one file or folder to a target built from the To port, then puts the target path
 * on the output port and fires the success trigger; a failed check or a failed copy or move fires
 * a fail trigger instead. execute validates the source and its write-completion delay, then
 * doFileCopy turns To, Prefix and the copy mode into one target path and hands it to
 * processMoveFile, processCopyFile or processCopyFolder. The output port is reset first and set
 * only after a successful move or copy, so a failed run leaves it empty. Numbered fail triggers
 * tell the cases apart: 1 target exists, 2 renamed target exists, 3 parent folder not creatable, 4
 * move failed, 5 copy failed.
 */
package plugins.units.file;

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
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

@UnitDoc(doc = "Unit to copy or move a file or a folder.")
@UnitPluginImpl(name = "File Copy", version = "1.0", uid = 1432402141888630890L, defaultInputTriggerUid = "cfti", defaultOutputTriggerUid = "cfto", defaultOutputTriggerName = "Success")
public class CopyFileUnit extends UnitPlugin{
	
	protected static final long serialVersionUID = 1432402141888630890L;
	private static final String CM_REPLACE_EXISTING_FILE = "REPLACE_EXISTING_FILE";
	private static final String CM_RENAME_NEW_FILE = "RENAME_NEW_FILE";
	private static final String CM_RAISE_ERROR = "RAISE_ERROR";
	
	@PortDoc(doc = "File or folder to copy")
	@StringPortParam(isInput= true, name = "From", uid = "cfff")
	public StringPort inputFromFile;
	
	@PortDoc(doc = "Destination file or directory")
	@StringPortParam(isInput= true, name = "To", uid = "cftd")
	public StringPort inputToFileDir;
	
	@PortDoc(doc = "Used to specify a prefix (optional)")
	@StringPortParam(isInput= true, name = "Prefix", uid = "cfpx")
	public StringPort inputPrefix;

	@PortDoc(doc = "Used to specify a postfix/suffix (optional)")
	@StringPortParam(isInput= true, name = "Rename Postfix", uid = "cfpt")
	public StringPort inputPostfix;
	
	@PortDoc(doc = "Move the file instead of copying it")
	@BooleanPortParam(isInput= true, name = "Move", uid = "cfmo")
	public BooleanPort inputMove;
	
	@PortDoc(doc = "Choose between file replace, file rename (if there is already a file in the destination location with the same name) or raise error")
	@IndexPortParam(isInput = true, name = "Copy Mode", uid = "cfcm")
	public IndexPort inputCopyMode;

	@PortDoc(doc = "Last file modification must be past more than this value in [ms]. Set to 0, to turn the validation off." +
			" If the last modification date is too short ago the Error output triggers. Default value: 3000 ms")
	@IntegerPortParam(isInput = true, name = "Write Completion Delay", uid = "entw", minimum = 0, value = 3000)
	public IntegerPort inputWriteCompletionDelay;
	
	@PortDoc(doc = "Name of the file which has been copied")
	@StringPortParam(isOutput= true, name = "Output File", uid = "cfof")
	public StringPort outputOutputFile;
	
	/**
	 * The order here is the index order of the Copy Mode port: 0 replaces, 1 renames, 2 raises an
	 * error, and getCopyMode maps the chosen index back through this array.
	 */
	private static final String[] copyModeTypes = { CM_REPLACE_EXISTING_FILE, CM_RENAME_NEW_FILE, CM_RAISE_ERROR }; 

	@Override
	public UnitCategory[] getCategories(){
		return new UnitCategory[]{UnitCategory.FILE};
	}
	
	@Override
	public void setupPorts() {
		// Gives the Copy Mode port the three mode names, in the same order that getCopyMode
		// indexes.
		inputCopyMode.setItems(copyModeTypes);
	}
	
	@Override
	public void execute(Workflow _workflow) {
		String inputFile = FileUtils.checkPath(inputFromFile.get(),_workflow);
		outputOutputFile.safeReset();
		if(!FileUtils.isValidFilename(inputFile) && !FileUtils.isValidFoldername(inputFile)) {
			error("not a valid input file: " + inputFile);
			setDefaultFailTrigger();
			return;
		} else {	
			String outputFileDir = FileUtils.checkPath(inputToFileDir.get(),_workflow);
			// The delay check runs only for values above 0; with 0 the source is used however
			// recently it changed.
			if (inputWriteCompletionDelay.get() > 0 && !FileUtils.isEntirelyWritten(new File(inputFile), inputWriteCompletionDelay.get())) {
				error("File '" + inputFromFile.get()+" is not entirely written.");
				setDefaultFailTrigger();
				return;
			}
			doFileCopy(inputFile, outputFileDir, inputPrefix.get(),inputPostfix.get(), inputMove.get(), getCopyMode());
		}
	}

	private String getCopyMode() {
		// The port index is used directly as the array index, so it must lie in 0..2.
		return copyModeTypes[inputCopyMode.getIntValue()];
	}
	
	private void doFileCopy(String fromFile, String toFile, String preFix, String postFix, boolean move, String cm)
	{
		Path frompath = Paths.get(fromFile);
		Path topath = Paths.get(toFile);
		if (!frompath.toFile().exists()) {
			error("File not found: " + fromFile);
			setDefaultFailTrigger();
			return;
		}
		String outFilePathStr = toFile;
		// A trailing separator marks To as a folder even when that folder does not exist yet.
		boolean endsWithSeperator = toFile.endsWith(File.separator);

		// check of target might be a folder...
		if (!Files.isDirectory(topath) && !endsWithSeperator) {
			//toFile contains a filename to copy to
			if (!preFix.isEmpty()) {
				// To names the target file, and the prefix goes in front of its file name: To
				// "/out/a.mxf" with prefix "x_" gives "/out/x_a.mxf". Without a prefix, To is used
				// unchanged.
				outFilePathStr = (topath.getParent() + File.separator + preFix + topath.getFileName());
			}
		} else {
			//toFile contains only path to be copied to 
			Path toFilename = frompath.getFileName();
			if (endsWithSeperator) {
				outFilePathStr = toFile + preFix + toFilename;
			} else {
				// To is an existing folder given without a trailing separator, so one is added: To
				// "/out", prefix "x_" and source "/in/a.mxf" give "/out/x_a.mxf", the same result
				// as To "/out/".
				outFilePathStr = toFile + File.separator + preFix + toFilename;
			}
		}
		Path outFilePath = Paths.get(outFilePathStr);
		String toFilename = outFilePath.getFileName().toString();
		//check for target existing
		if(cm.equals(CM_RAISE_ERROR) && (outFilePath.toFile().exists())) {
			setDefaultFailTrigger(1, new Exception("target path exists"));
			return;
		} 
		
		// FROM = File
		if (!Files.isDirectory(frompath)) {
			// check for target existing
			if ((cm.equals(CM_RENAME_NEW_FILE) && (outFilePath.toFile().exists()))) {
				// Rename mode applies only to file sources and only when the target exists. The
				// name gets the postfix, or, for the case-insensitive placeholders
				// "<milliseconds>" and "<datetime>", a timestamp or date-time instead. Any other
				// text starting with "<" is kept as a literal postfix.
				String postfixvalue = FileUtils.extendFilenameWithString(toFilename,postFix);
				if(postFix.startsWith("<")) {
					String postFixPH = postFix.toLowerCase();
					if(postFixPH.equals("<milliseconds>")) {
						postfixvalue = FileUtils.extendFilenameWithTimestamp(toFilename);
					} else if(postFixPH.equals("<datetime>")) {
						postfixvalue = FileUtils.extendFilenameWithDateTime(toFilename);
					}
				}
				outFilePathStr = (outFilePath.getParent()+File.separator+postfixvalue);
				outFilePath = Paths.get(outFilePathStr);
				// The renamed target is checked once; if it also exists, the unit fails instead of
				// trying another name.
				if(outFilePath.toFile().exists()) {
					setDefaultFailTrigger(2, new Exception("renamed already file exists"));
					return;
				}
			}
			try {
				// Missing folders above the target are created before the copy or move, so a To
				// path into a new folder tree works.
				ensureParentDirs(outFilePathStr);
			} catch(IOException e) {
				error("error creating parentfolder: "+e.getMessage());
				setDefaultFailTrigger(3, e);
				return;
			}
			// copy file
			if (move) { // move instead of copy?
				processMoveFile(frompath, outFilePath);
			} else {
				// Replace mode can reach this point with a file already at the target;
				// processCopyFile and processMoveFile both overwrite it through REPLACE_EXISTING.
				processCopyFile(frompath, outFilePath);
			}
		}  else {// FROM = folder
			// TO must not be an existing file
			if((outFilePath.toFile().exists() && !outFilePath.toFile().isDirectory())) {
				error("can not copy folder to a file");
				setDefaultFailTrigger();
				return;
			} else {
				// copy folder
				try {
					ensureParentDirs(outFilePathStr);
				} catch(IOException e) {
					error("error creating parentfolder: "+e.getMessage());
					setDefaultFailTrigger(3, e);
					return;
				}				
				if(move) { // move instead of copy?
					// Files.move moves a folder only where it can be relocated without moving its
					// entries one by one; a non-empty folder already at the target also makes it
					// throw, leading to fail trigger 4.
					processMoveFile(frompath, outFilePath);
				} else {
					// FileUtils.copyDirectory does the recursive copy; its IOException leads to
					// fail trigger 5.
					processCopyFolder(frompath, outFilePath);
				}
			}
		}
	}

	/**
	 * Creates every missing folder above _pathStr; an existing parent is left as it is.
	 */
	private void ensureParentDirs(String _pathStr) throws IOException {
		Path outFileParent = Paths.get(_pathStr).getParent();
		if(!outFileParent.toFile().exists()) {
			Files.createDirectories(outFileParent);
		}		
	}
	
	private void processMoveFile(Path fromPath, Path toPath) {
		info("Moving File: " + fromPath + " to: " + toPath);
		
		try {
			// With REPLACE_EXISTING an existing target file is replaced; a failure of any kind
			// resets the output and fires fail trigger 4.
			Files.move(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING); 
			outputOutputFile.setValue(toPath.toString());
			setDefaultOutputTrigger();
		} catch (Exception e) {
			Logging.logException(e);
			error("move file " + fromPath + " to " + toPath + " failed");
			outputOutputFile.safeReset();
			setDefaultFailTrigger(4, e);
		}
	}
	
	private void processCopyFile(Path fromPath, Path toPath) {
		info("Copying File: " + fromPath + " to: " + toPath);
		
		try {
			// INTERRUPTIBLE lets a thread interrupt abort the copy; that surfaces as a
			// FileSystemException with the thread's interrupt flag set, which is logged at debug
			// level and fires no trigger. Any other file-system error takes the fail path below.
			java.nio.file.Files.copy(fromPath, toPath, StandardCopyOption.REPLACE_EXISTING, ExtendedCopyOption.INTERRUPTIBLE);
			outputOutputFile.setValue(toPath.toString());
			info("copy file "+fromPath+" to "+toPath+" succeeded");
			setDefaultOutputTrigger();
		} catch (FileSystemException e) {
			if (Thread.currentThread().isInterrupted()) {
				debug("copying file was interrupted");
				return;
			}
			Logging.logException(e);
			error("copy file " + fromPath + " to " + toPath + " failed");
			outputOutputFile.safeReset();
			setDefaultFailTrigger(5, e);
		} catch (Exception e) {
			Logging.logException(e);
			error("copy file " + fromPath + " to " + toPath + " failed");
			outputOutputFile.safeReset();
			setDefaultFailTrigger(5, e);
		}
	}

	private void processCopyFolder(Path fromPath, Path toPath) {
		try {
			info("copy directory: " + fromPath + " to: " + toPath);
			// On success the output holds the target folder path, not the path of any copied file
			// inside it.
			FileUtils.copyDirectory(fromPath, toPath,true);
			outputOutputFile.setValue(toPath.toString());
			setDefaultOutputTrigger();
		} catch (IOException _e) {
			Logging.logException(_e);
			error("copy folder " + fromPath + " to " + toPath + " failed");
			outputOutputFile.safeReset();
			setDefaultFailTrigger(5, _e);
		}
	}
	
}
