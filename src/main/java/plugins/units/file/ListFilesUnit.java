/*
 * Lists a directory tree by calling Files.walkFileTree with the unit itself as the FileVisitor,
 * and sorts each entry into a found, busy or skipped array. The listeners in setupPorts compile
 * the exclude regexes and rebuild the lowercase extension list whenever those inputs change, so
 * the visitor callbacks only read cached state. Busy and skipped paths go straight into their
 * output arrays. Found paths are buffered in scannedContent and copied out in the finally block of
 * execute. interrupt sets a volatile flag that makes the next callback end the walk, and
 * scanPending makes an execute call that arrives during a scan do nothing.
 */
package plugins.units.file;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Interruptible;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.LongPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.LongPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

//*************************************************************
@UnitDoc(doc = "List the contents of a directory and output an Array containing files and directories. " +
		"If the Recursive option is enabled, any directory found is also listed. " +
		"The search may be limited to certain extensions, and a pattern can be specified to exclude items matching a specific pattern. " +
		"Skipped elements are output separately for further processing. " +
		"Busy elements (files being currently written) are also output separately for further processing.")
@UnitPluginImpl(
		name = "File List",
		version ="1.0",
		uid = -6373494125220948704L,
		defaultInputTriggerName = "Start",
		defaultOutputTriggerName = "Done"
		)
//*************************************************************
public class ListFilesUnit extends UnitPlugin implements FileVisitor<Path>, Interruptible {
	protected static final long serialVersionUID = -6373494125220948704L;


	@PortDoc(doc = "Directory to start listing")
	@StringPortParam(isInput = true, name = "Path", uid = "path")
	public StringPort inputPath;

	@PortDoc(doc = "File extensions to include")
	@StringPortParam(isInput = true, name = "Valid Extentions", uid = "vaex")
	public StringPort inputExtensions;
	
	@PortDoc(doc = "Recursively list subdirectories")
	@BooleanPortParam(isInput = true, name = "Recurse", uid = "recu")
	public BooleanPort inputRecurse;

	@PortDoc(doc = "Output files")
	@BooleanPortParam(isInput = true, name = "Output Files", uid = "ofil")
	public BooleanPort inputOutputFiles;

	@PortDoc(doc = "Output directories")
	@BooleanPortParam(isInput = true, name = "Output Directories", uid = "odir")
	public BooleanPort inputOutputDirectories;

	@PortDoc(doc = "Process hidden Files")
	@BooleanPortParam(isInput = true, name = "Hidden Files", uid = "hfil")
	public BooleanPort inputDoHiddenFiles;
	
	@PortDoc(doc = "Process hidden Directories")
	@BooleanPortParam(isInput = true, name = "Hidden Directories", uid = "hdir")
	public BooleanPort inputDoHiddenDirectories;

	@PortDoc(doc = "Write completion delay (in milliseconds)")
	@LongPortParam(isInput = true, name = "Write Completion Delay", uid = "wcod", value = 3000)
	public LongPort inputWriteCompletionDelay;

	@PortDoc(doc = "Optional File exclude pattern (regular expression)")
	@StringPortParam(isInput = true, name = "File Exclude Pattern", uid = "iept")
	public StringPort inputFileExcludePattern;
	
	@PortDoc(doc = "Optional Directory exclude pattern (regular expression)")
	@StringPortParam(isInput = true, name = "Directory Exclude Pattern", uid = "dept")
	public StringPort inputDirectoryExcludePattern;
	
	@PortDoc(doc = "Contents found (files and directories matching the filter)")
	@ArrayPortParam(isOutput = true, name = "Contents Found", uid = "cont")
	public ArrayPort outputContent;

	@PortDoc(doc = "Contents skipped (all files with invalid extension)")
	@ArrayPortParam(isOutput = true, name = "Contents Skipped", uid = "skip")
	public ArrayPort outputSkipped;
	
	@PortDoc(doc = "Contents busy (files not finished written or empty (zero bytes))") 
	@ArrayPortParam(isOutput = true, name = "Contents Busy", uid = "busy")
	public ArrayPort outputBusy;
	//*************************************************************
	private boolean scanPending;
	
	/**
	 * Buffer of found paths for the current scan; directory entries carry a trailing
	 * File.separator so they can be told apart from files.
	 */
	private final ArrayList<String> scannedContent = new ArrayList<String>();
	/**
	 * Trimmed, lowercased entries compared against getFileExtension, which has no dot, so "mxf,
	 * MOV" becomes [mxf, mov]; an empty list means every extension is accepted.
	 */
	private final ArrayList<String> validExtentions = new ArrayList<String>();
	
	/**
	 * Stays null until a value is compiled, and null means no exclusion; after a failed compile
	 * the previously compiled pattern remains in use.
	 */
	private Pattern fileExcludePattern = null;
	private Pattern dirExcludePattern = null; 
	
	/**
	 * Set on each execute; preVisitDirectory compares against it so the root itself is never
	 * excluded or listed.
	 */
	private Path startPath; 
	
	/**
	 * Volatile so a write made by interrupt() on another thread is seen by the thread running the
	 * walk.
	 */
	private volatile boolean isInterrupt;
	//*************************************************************
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.FILE };
	}
	
	//*************************************************************
	@Override
	protected void setupPorts() {
		// The compiled pattern is later applied with matches() to the bare file name, so it must
		// match the whole name; an empty value compiles to a pattern that matches only an empty
		// name and so excludes nothing.
		setValueChangeListener(inputFileExcludePattern, _var -> {
			try {
				fileExcludePattern = Pattern.compile(inputFileExcludePattern.get());
			} catch (PatternSyntaxException e) {
				error("Failed to compile regex pattern '" + inputFileExcludePattern.get() + "'.");
			}
		});
		
		setValueChangeListener(inputDirectoryExcludePattern, _var -> {
			try {
				dirExcludePattern = Pattern.compile(inputDirectoryExcludePattern.get());
			} catch (PatternSyntaxException e) {
				error("Failed to compile regex pattern '" + inputDirectoryExcludePattern.get() + "'.");
			}
		});
		
		// Rebuilt from scratch on every change, so removed extensions do not linger from an
		// earlier value.
		setValueChangeListener(inputExtensions, _var -> {
			validExtentions.clear();
						
			final String vext = inputExtensions.getStringValue();
			if (!vext.isEmpty()) {
				final String[] vexts = vext.split(",");
				for (String ext : vexts) {
					validExtentions.add(ext.trim().toLowerCase());
				}
			}
		});
	}
	
	/**
	 * A scan starts only when none is pending; the outputs and the buffer are cleared first, so
	 * each run reports only what this walk found.
	 */
	@Override
	public void execute(Workflow _workflow) {

		if (!scanPending) {
			scanPending = true;
			// Cleared here so an interrupt left over from an earlier run does not end this walk at
			// its first callback.
			isInterrupt = false;
			
			outputContent.reset(); 
			outputSkipped.reset();
			outputBusy.reset();
			scannedContent.clear(); // Scan now 
			
			startPath = Paths.get(FileUtils.checkPath(inputPath.get(), _workflow));

			// When the start path is missing, an error is reported and no trigger fires; the
			// outputs stay empty from the reset above.
			if (Files.exists(startPath)) {

				// Ensure sub directories are searched in valid manner 	
				try {
					// With no maxDepth the default options do not follow symbolic links; with
					// maxDepth 1 the direct children, directories included, are passed to
					// visitFile rather than preVisitDirectory.
					if (inputRecurse.get()) {
						Files.walkFileTree(startPath, this);
					} else {
						Files.walkFileTree(startPath, EnumSet.noneOf(FileVisitOption.class), 1, this);
					}
					
					// Set the default output 
					setDefaultOutputTrigger();
					
				} catch (IOException e) {
					// An IOException skips setDefaultOutputTrigger, but the finally block still
					// publishes whatever was collected.
					error(e.getMessage());
				} finally {
					// Make sure all files are being processed, even if any interrupt has been thrown
					scannedContent.forEach(string -> {
						outputContent.get().add(string);
					});
					
					outputBusy.broadcastValueChange();
					outputSkipped.broadcastValueChange();
					
					outputContent.broadcastValueChange();
					
					// Reset here so that the next execute can start a new scan.
					scanPending = false;
				}
				
			} else {
				error("Directory does not exist: "+ startPath);
				scanPending = false;
			}		
		}
	}

	//*************************************************************
	@Override
	public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
		// The start directory is pre-visited too, and it is let through by the string compare
		// below before any exclusion, hidden or output rule is applied.
		if (isInterrupt) {
			return FileVisitResult.TERMINATE;
		}
		
		Objects.requireNonNull(dir);
		Objects.requireNonNull(attrs);

		if (!dir.toString().equals(startPath.toString())) {
			if (attrs.isDirectory()) {
				return evaluateDirectory(dir);
			}
		}

		return FileVisitResult.CONTINUE;
	}

	/**
	 * Exclusion is tested first and the hidden test second; either returns SKIP_SUBTREE, so
	 * nothing under that directory is listed. Called from visitFile, SKIP_SUBTREE acts as
	 * CONTINUE, since the walker uses it only from preVisitDirectory. A directory that passes both
	 * is added with a trailing separator when Output Directories is on, e.g. /media/clips becomes
	 * /media/clips/ on Unix.
	 */
	private FileVisitResult evaluateDirectory(Path dir) {
		boolean matchExcludePattern = false;
		
		if(dirExcludePattern != null) {
			final Matcher m = dirExcludePattern.matcher(dir.getFileName().toString());
			matchExcludePattern = m.matches();
		}

		if (matchExcludePattern) {		
			return FileVisitResult.SKIP_SUBTREE;
		} else {
			if ((dir.toFile().isHidden() && !inputDoHiddenDirectories.get())) {			
				return FileVisitResult.SKIP_SUBTREE;
			} else {
				if (inputOutputDirectories.get()) {
					scannedContent.add(dir + File.separator);
				}
			}
		}
		
		return FileVisitResult.CONTINUE;
	}

	//*************************************************************
	@Override
	public FileVisitResult visitFile(Path file, BasicFileAttributes attr) {
		if (isInterrupt) {
			return FileVisitResult.TERMINATE;
		}
		
		// Directories reach here in a non-recursive walk; with Output Directories off they fall
		// through to the file checks, fail isRegularFile and are ignored.
		if (inputOutputDirectories.get()) {
			if (attr.isDirectory()) {
				return evaluateDirectory(file);
			}
		}

		if (inputOutputFiles.get()) {
			boolean matchExcludePattern = false;
			
			// Exclusion is decided on the bare name before the file type is checked.
			if(fileExcludePattern != null) {
				final Matcher m = fileExcludePattern.matcher(file.getFileName().toString());
				matchExcludePattern = m.matches();
			}

			// The walk does not follow links, so links, including links to directories, arrive
			// here and are left out of every output.
			if (attr.isSymbolicLink()) {
				// symlinks ignored
			} else if (attr.isRegularFile()) {
				if (matchExcludePattern) {
					// excluded files do not get checked for completion status
					// we do not add them to any skip or busy list
				} else {
					if ((file.toFile().isHidden() && !inputDoHiddenFiles.get())) {
						// do nothing 
					} else {						
						// A delay of zero or less skips the completion check entirely, so even
						// zero-byte files then go on to the extension check.
						if (inputWriteCompletionDelay.get() > 0) {
							boolean is_written = FileUtils.isEntirelyWritten(file.toFile(), inputWriteCompletionDelay.get());
							// Zero-byte files are reported as busy too, as the Busy port says.
							if (!is_written || file.toFile().length() == 0) {
								appendBusyContent(file);
								return FileVisitResult.CONTINUE;
							}						
						}
						
						// file extension did not match (after completion check) are added to the skip list
						if (!validExtentions.isEmpty() && !validExtentions.contains(getFileExtension(file.toString()))) {
							// Reached only when the list is non-empty and the lowercase extension
							// is not in it; with [mxf], clip.MOV gives "mov" and lands here. A
							// busy file never does, because the busy check returns first.
							appendSkippedContent(file);
							return FileVisitResult.CONTINUE;
						}
						
						scannedContent.add(file.toString());
					}
				}
			} else {
				// TODO What to do on other attribs? like device or named pipe
				// ignored at moment
			}
		}
		
		return FileVisitResult.CONTINUE;
	}

	/**
	 * Unlike found entries, skipped and busy paths are written straight into the output port
	 * arrays during the walk.
	 */
	private void appendSkippedContent(Path _path) {
		appendSkippedContent(_path.toString());
	}
	
	private void appendSkippedContent(String _string) {
		outputSkipped.get().add(_string);
	}
	
	private void appendBusyContent(Path _path) {
		appendBusyContent(_path.toString());
	}
	
	private void appendBusyContent(String _string) {
		outputBusy.get().add(_string);
	}
	
	//*************************************************************
	@Override
	public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
		return FileVisitResult.CONTINUE;
	}

	//*************************************************************
	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		// An entry that cannot be read is logged and the walk goes on, so one failure does not end
		// the scan.
		Logging.logException(exc);
		return FileVisitResult.CONTINUE;
	}

	//*************************************************************
	public static String getFileExtension(String filename) {
		// Takes the text after the last dot in the whole string passed in and lowercases it:
		// "/media/clip.MXF" gives "mxf", "notes" gives "". A dot at index 0 gives "".
		int i = filename.lastIndexOf('.');
		if (i > 0) {
			return filename.substring(i+1).toLowerCase();
		}
		return "";
	}

	@Override
	public void interrupt() {
		// Only sets the flag; the walk stops at the next callback, walkFileTree returns normally,
		// and execute still fires the trigger and publishes what was collected.
		isInterrupt = true;
	}
}
