/*
 * Runs the Archiware nsdchat command-line tool as a child process and turns its answers into
 * workflow port values. Each call builds an argument list in createAWProcess, starts the process,
 * and reads its standard output through getOutput, where an empty line marks the whole answer as
 * an error. getError then starts a second process with the geterror command to fetch the error
 * text. execute runs the free-form command from the Command port, while the exposed functions send
 * fixed commands and split each answer into words, mostly keeping only the first. Several exposed
 * functions chain calls, feeding a handle or selection name returned by one command into the next
 * command.
 */
package plugins.units.archiware;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParams;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Unit to interface with Archiware using command line tool nsdchat
 *
 */
@UnitDoc(doc={"Unit to interface with Archiware using command line tool nschat"})
@UnitPluginImpl(name="Archiware CLI", version="1.0", uid=-247570107993481543L)
public class ArchiwareUnit extends UnitPlugin implements Serializable{
	
	// Same value as the uid in the UnitPluginImpl annotation above.
	protected static final long serialVersionUID = -247570107993481543L;

	private static final String AW_LOCATION = "/usr/local/aw/bin";
	private static final String AW_APP_NAME = "nsdchat";

	// Points at the install directory, not at the nsdchat file inside it, so the existence checks
	// pass whenever the directory is there.
	private static final File awBinFile = new File(AW_LOCATION);
	
    @PortDoc(doc={"Server address of remote Archiware server"})
    @StringPortParam(name = "Server", uid="srvr", isInput=true)
	public StringPort inputServer;

    // Defaults to 9001 and is used only when Server, User and Password are all filled in; see
    // createAWProcess.
    @PortDoc(doc={"Port of remote Archiware server"})
    @IntegerPortParam(name = "Port", uid="port", minimum=0, maximum=65535, value=9001, isInput=true)
	public IntegerPort inputPort;

    @PortDoc(doc={"User for remote Archiware server"})
    @StringPortParam(name = "User", uid="user", isInput=true)
	public StringPort inputUser;

    @PortDoc(doc={"Password for user at remote Archiware server"})
    @StringPortParam(name = "Password", uid="pass", isPassword=true, isInput=true)
	public StringPort inputPassword;
    
    // Passed to nsdchat as one argument after -c, so no shell splits or interprets it.
    @PortDoc(doc={"Archiware CLI Command to execute"})
    @StringPortParam(name = "Command", uid="awcm", isInput=true)
	public StringPort inputCommand;

    // Holds one element per space-separated word of the answer, taken across all lines in order.
    @PortDoc(doc={"Result of Archiware CLI command"})
	@ArrayPortParam(name = "Result", uid="awre", isOutput=true)
	public ArrayPort outputResult;

    @PortDoc(doc={"Error returned from Archiware"})
	@StringPortParam(name = "Error", uid="awer", isOutput=true)
	public StringPort outputErrorString;

    //
	// implementation
	//
    
    volatile boolean isInterrupted;

	// Supplies the number placed in each connection string; a new one is drawn on every process
	// start, including each geterror call.
	private final Random rnd = new Random();
	
	public ArchiwareUnit(){
	}
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[]{UnitCategory.NONE};
	}

	@Override
	public void setupPorts() {
		// nothing to do
	}
	
	// Runs the Command port's text and routes the outcome to Result or Error. When the process
	// cannot start, read or wait, the exception is only logged, so no port changes and no trigger
	// fires. Example: answer lines "job1 job2" and "job3" give Result [job1, job2, job3].
	@Override
    public void execute(Workflow _workflow) {
    	if (awBinFile.exists()){
    		String command = inputCommand.get();
        	ProcessBuilder processBuilder = createAWProcess(command);
        	// Merges standard error into standard output, so any text nsdchat writes there lands
        	// in the lines read by getOutput; the doCommand helpers below keep the two streams
        	// apart.
        	processBuilder.redirectErrorStream(true);
        	try {

        		Process process = processBuilder.start();
        		ArrayList<String> lines = getOutput(process);
        		// A non-empty result clears the error port and fires the trigger. An empty or
        		// error-marked result clears the result; it fires nothing when geterror gives an
        		// error text, and fires the trigger when it gives none (an empty answer).
        		if (!lines.isEmpty()){
        			// split the lines array to multiple lines for every word
        			final ArrayList<Object> outputArray = new ArrayList<>();
        			lines.forEach(_s -> outputArray.addAll(Arrays.asList(_s.split(" "))));
        			
        			// set and fire
        			outputResult.set(outputArray);
        			outputErrorString.safeReset();
        			setDefaultOutputTrigger();
        		}else{
        			// getError starts a second nsdchat process; it runs both for a truly empty
        			// answer and for one marked by an empty line, since getOutput returns an empty
        			// list in both cases.
        			String error = getError();
        			outputResult.safeReset();
        			if (error != null){
            			outputErrorString.set(error);            				
        			}else{
        				// No error text: the answer itself is empty, e.g. no jobs.
            			outputErrorString.safeReset();            				
            			setDefaultOutputTrigger();
        			}
        		}
        		
        	} catch (InterruptedException | IOException _e) {
        		Logging.logException(_e);
        	}
    	}else{
    		error("could not find archiware installation in: "+AW_LOCATION);
    	}
    }

    // Builds the argument list, with each value as its own argv element. With Server "host", Port
    // 9001, User "u", Password "p" and a random draw of 42, the -s value is
    // awsock:/u:p:42@host:9001. If any of Server, User or Password is empty, the -s option is left
    // out and nsdchat runs with -c alone.
    private ProcessBuilder createAWProcess(String _command){
    	if (!inputServer.isEmpty() && !inputUser.isEmpty() && !inputPassword.isEmpty()) {
        	return new ProcessBuilder(AW_LOCATION + File.separatorChar + AW_APP_NAME, "-s", "awsock:/"+inputUser.get()+":"+inputPassword.get()+":"+rnd.nextInt(100000)+"@"+inputServer.get()+":"+inputPort.get(), "-c", _command);
    	}
    	return new ProcessBuilder(AW_LOCATION + File.separatorChar + AW_APP_NAME, "-c", _command);
    }

    // Runs geterror with the same connection settings and joins its lines with single spaces, e.g.
    // lines "no such" and "job" give "no such job". Returns null when geterror prints nothing or
    // its own answer is marked by an empty line.
    @Nullable
    private String getError() throws IOException, InterruptedException {
    	ProcessBuilder errorProcessBuilder = createAWProcess("geterror");
        Process ep = errorProcessBuilder.start();
		ArrayList<String> errorLines = getOutput(ep);
		if (!errorLines.isEmpty()){
			StringBuilder b = new StringBuilder();
			errorLines.forEach(_s -> {b.append(_s);b.append(" ");});
			return b.toString().trim();
		}else{
    		debug( "no error");
		}	
		return null;
    }

	//return a String array of words from the nsdchat output
	@SuppressWarnings("Duplicates")
	private ArrayList<String> doCommandGetArray(String _command) throws RuntimeException{
    	// Returns every word of the answer. When the answer is error-marked and geterror gives
    	// non-empty text, it throws a RuntimeException carrying that text, which each caller
    	// catches. It returns null after reporting a missing install directory, or after logging a
    	// failure to start, read or wait.
    	if (awBinFile.exists()){
        	ProcessBuilder processBuilder = createAWProcess(_command);
        	// Standard error is not merged here, so only standard output is read as the answer.
        	processBuilder.redirectErrorStream(false);
        	try {
        		Process process = processBuilder.start();
        		ArrayList<String> lines = getOutput(process);
        		if (!lines.isEmpty()){
        			// split the lines array to multiple lines for every word
        			final ArrayList<String> outputArray = new ArrayList<>();
        			// Splitting on single spaces keeps empty strings between double spaces and at
        			// a line's start, e.g. "a  b" gives [a, "", b].
        			lines.forEach(_s -> outputArray.addAll(Arrays.asList(_s.split(" "))));
        			return outputArray;
        		}else{
        			// get error string
            		String errorString = getError();        			
            		// Throws only when the error text is non-empty. An empty output with no error
            		// text is an empty answer and gives an empty list.
            		if (errorString != null && !errorString.isEmpty()){
            			// throw error
                    	throw new RuntimeException(errorString);
            		}
            		return new ArrayList<>();
        		}
        	} catch (InterruptedException | IOException _e) {
        		Logging.logException(_e);
        	}
    	}else{
    		error("could not find archiware installation in: "+AW_LOCATION);
    	}
    	// Reached after logging an I/O or interrupt failure, or after reporting the missing
    	// install directory.
    	return null;
	}

	//return the first word from the nsdchat output
	@Nullable
	@SuppressWarnings("Duplicates")
	private String doCommandGetString(String _command) throws RuntimeException{
    	// Same flow as doCommandGetArray, but keeps only the first word. Example: an answer "12345
    	// extra" returns "12345", and a leading space makes the first word an empty string.
    	if (awBinFile.exists()){
        	ProcessBuilder processBuilder = createAWProcess(_command);
        	processBuilder.redirectErrorStream(false);
        	try {
        		Process process = processBuilder.start();
        		ArrayList<String> lines = getOutput(process);
        		if (!lines.isEmpty()){
        			// split the lines array to multiple lines for every word
        			final ArrayList<String> outputArray = new ArrayList<>();
        			lines.forEach(_s -> outputArray.addAll(Arrays.asList(_s.split(" "))));
        			// A line made only of spaces splits to no words, so the list can be empty
        			// here, and the method falls through to null.
        			if (!outputArray.isEmpty()){
        				return outputArray.get(0);
        			}
        		}else{
        			// get error string
            		String errorString = getError();
            		if (errorString != null && !errorString.isEmpty()){
            			// throw error
                    	throw new RuntimeException(errorString);
            		}
        		}
        	} catch (InterruptedException | IOException _e) {
        		Logging.logException(_e);
        	}
    	}else{
    		error("could not find archiware installation in: "+AW_LOCATION);
    	}
    	// Null covers a missing install, a failed process, an empty answer with no error text, or
    	// an answer with no words.
    	return null;
	}

	//return a string array for every line from the nsdchat output
	@SuppressWarnings("Duplicates")
	private ArrayList<String> getOutput(Process _process) throws InterruptedException, IOException {
		// Reads standard output line by line until the stream ends or isInterrupted becomes true,
		// then waits for the process to exit. An empty line anywhere discards every line read, so
		// the caller gets an empty list, just as for a process that printed nothing.
		final ArrayList<String> lines = new ArrayList<>();
		boolean isError = false;
		// The three nested resources close in reverse order, and the stream is closed before
		// waitFor runs.
		try(InputStream is = _process.getInputStream()){
			try(InputStreamReader esr = new InputStreamReader(is)){
				try(BufferedReader ebr = new BufferedReader(esr)){
					String line;
					while (!isInterrupted && (line = ebr.readLine()) != null){
						if (line.isEmpty()){
							// an empty line marks an error
							isError = true;
						}else{
							lines.add(line);
						}
					}
				}
			}
		}
		// Blocks until nsdchat exits; its exit code is never looked at.
		_process.waitFor();

		if (isError){
			lines.clear();
		}
		
		return lines;
	}

	//quote a value as a single word of an nsdchat command
	private static String quote(String _value){
		// Wraps the value in double quotes and puts a backslash before each backslash, double
		// quote, square bracket or dollar sign. Example: a"b$c becomes "a\"b\$c" including the
		// outer quotes.
		StringBuilder b = new StringBuilder("\"");
		for (char c : _value.toCharArray()){
			if (c == '\\' || c == '"' || c == '[' || c == ']' || c == '$'){
				b.append('\\');
			}
			b.append(c);
		}
		return b.append('"').toString();
	}

	//
	// -------- EXPOSED METHODS --------
	//
	
	@ExposedUnitFunction(name = "P5 Server Version", uid = "p5sv")
	@StringPortParam(name = "Result", uid="resu")
	public void doP5ServerVersion(Unit _unit) {

		// Resolves the output port declared by the annotation; if it is absent, the function
		// reports fatal and returns without running nsdchat.
		Port<?> outputResu = _unit.getPortWithId("resu");
		if (outputResu == null){
			fatal("could not get Result port");
			return;
		}

		try {
			// A null answer leaves Result unchanged and fires no trigger; a thrown server error is
			// only logged.
			String result = doCommandGetString("srvinfo version");

			if (result != null){
				outputResu.setStringValue(result);
				_unit.setDefaultOutputTrigger();
			}
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}
	
	@ExposedUnitFunction(name = "P5 Version", uid = "p5av")
	@StringPortParam(name = "Result", uid="resu")
	public void doP5AppVersion(Unit _unit) {

		Port<?> outputResu = _unit.getPortWithId("resu");
		if (outputResu == null){
			fatal("could not get Result port");
			return;
		}

		try {
			// Same flow as doP5ServerVersion, with a different srvinfo query.
			String result = doCommandGetString("srvinfo lexxvers");

			if (result != null){
				outputResu.setStringValue(result);
				_unit.setDefaultOutputTrigger();
			}
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}

	@ExposedUnitFunction(name = "Entry Info", uid = "entr")
	@StringPortParams({
		@StringPortParam(name = "handle", uid="hndl"),
		@StringPortParam(name = "backup/archive times", uid="batm"),
		@StringPortParam(name = "modification times", uid="modt"),
		@StringPortParam(name = "sizes", uid="sizs"),
		@StringPortParam(name = "Volume ID", uid="vlid"),
		@StringPortParam(name = "Status", uid="stat")})
	public void doEntryInfo(Unit _unit, 
			@StringPortParam(name = "Client", uid="clnt", value = "localhost") String _client, 
			@StringPortParam(name = "File", uid="path") String _path,
			@StringPortParam(name = "Database", uid="_db_") String _database) {

		// All six output ports are looked up first, so none is written unless every one exists.
		Port<?> outputHandle = _unit.getPortWithId("hndl");
		Port<?> outputArchieTime = _unit.getPortWithId("batm");
		Port<?> outputModTime = _unit.getPortWithId("modt");
		Port<?> outputSize = _unit.getPortWithId("sizs");
		Port<?> outputVolId = _unit.getPortWithId("vlid");
		Port<?> outputStatus = _unit.getPortWithId("stat");

		if (outputHandle == null){
			fatal("could not get Handle port");
			return;
		}
		if (outputArchieTime == null){
			fatal("could not get Archive Time port");
			return;
		}
		if (outputModTime == null){
			fatal("could not get Modification Time port");
			return;
		}
		if (outputSize == null){
			fatal("could not get Size port");
			return;
		}
		if (outputVolId == null){
			fatal("could not get Volume ID port");
			return;
		}
		if (outputStatus == null){
			fatal("could not get Status port");
			return;
		}
		try {
			// Client, path and database are quoted, and the database word is appended only when
			// non-empty, e.g. client localhost and path /a b with no database give: ArchiveEntry
			// handle "localhost" "/a b".
			String handle = doCommandGetString("ArchiveEntry handle "+quote(_client)+" "+quote(_path)+(_database.isEmpty()?"":" "+quote(_database)));
			// No handle means the lookup gave no answer and no error text, or the process failed;
			// all outputs are cleared and no trigger fires.
			if (handle == null){
				outputHandle.safeReset();
				outputArchieTime.safeReset();
				outputModTime.safeReset();
				outputSize.safeReset();
				outputVolId.safeReset();
				outputStatus.safeReset();
				return;
			}

			// The handle is used unquoted, exactly as the server returned it. Each query starts
			// its own process, and a RuntimeException from any of them skips every port write and
			// the trigger.
			String btime = doCommandGetString("ArchiveEntry "+handle+" btime");
			String mtime = doCommandGetString("ArchiveEntry "+handle+" mtime");
			String size = doCommandGetString("ArchiveEntry "+handle+" size");
			String volume = doCommandGetString("ArchiveEntry "+handle+" volume");
			String status = doCommandGetString("ArchiveEntry "+handle+" status");
			
			// A value is null when its query gave no answer, and it is written as it is.
			outputHandle.setStringValue(handle);
			outputArchieTime.setStringValue(btime);
			outputModTime.setStringValue(mtime);
			outputSize.setStringValue(size);
			outputVolId.setStringValue(volume);
			outputStatus.setStringValue(status);
			
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}
	
	@ExposedUnitFunction(name = "Restore File", uid = "rsfl")
	@StringPortParam(name = "Job #", uid="jobn")
	public void doRestoreFile(Unit _unit, 
			@StringPortParam(name = "Client", uid="clnt", value = "localhost") String _client, 
			@StringPortParam(name = "File", uid="file") String _file,
			@StringPortParam(name = "Target Path", uid="trgt") String _target,
			@StringPortParam(name = "Database", uid="_db_") String _database) {

		Port<?> outputJob = _unit.getPortWithId("jobn");

		if (outputJob == null){
			fatal("could not get Job # port");
			return;
		}

		// check to see if the target exists
		if (!_target.isEmpty()) {
			// Checked on this host's file system, before any nsdchat call is made.
			File targetF = new File(_target);
			if (!targetF.exists()){
				error("Target does not exist");
				return;
			}else if (!targetF.isDirectory()){
				error("Target must be a directory");
				return;
			}
		}
		
		try {
			String handle = doCommandGetString("ArchiveEntry handle "+quote(_client)+" "+quote(_file)+(_database.isEmpty()?"":" "+quote(_database)));
			if (handle == null){
				error("could not get handle for: "+_file);
				return;
			}
			// With an empty target, the command ends in a space and carries only the client.
			String restoreSel = doCommandGetString("RestoreSelection create "+quote(_client)+(_target.isEmpty()?" ":" "+quote(_target)));
			if (restoreSel == null){
				outputJob.safeReset();
				return;
			}
			String result = null;
			try {
				// Caught on its own so that a server error on addentry still reaches the cleanup
				// below instead of the outer catch.
				result = doCommandGetString("RestoreSelection "+restoreSel+" addentry "+handle);
			} catch (RuntimeException _e) {
				Logging.logException(_e);
			}
			if (result == null){
				error("could not add entry: "+handle);
				try {
					// Runs geterror again, after doCommandGetString has already run it once when
					// it got no answer.
					String err = getError();
					if (err != null){
						error(err);
					}
				} catch (IOException | InterruptedException _e) {
					Logging.logException(_e);
				}
				// Destroys the selection created above before returning; its answer is ignored,
				// though a server error here still throws to the outer catch.
				doCommandGetString("RestoreSelection "+restoreSel+" destroy ");
				return;
			}
			// The first word of the submit answer goes to Job #; null reports an error and fires
			// nothing.
			result = doCommandGetString("RestoreSelection "+restoreSel+" submit");
			
			if (result != null){
				outputJob.setStringValue(result);
				_unit.setDefaultOutputTrigger();
			}else{
				error("cold not get job number");
			}
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}
	
	@ExposedUnitFunction(name = "Restore Files", uid = "rsls")
	@StringPortParam(name = "Job #", uid="jobn")
	public void doRestoreFiles(Unit _unit, 
			@StringPortParam(name = "Client", uid="clnt", value = "localhost") String _client, 
			@ArrayPortParam(name = "Files", uid="file") ArrayList<Object> _files,
			@StringPortParam(name = "Target Path", uid="trgt") String _target,
			@StringPortParam(name = "Database", uid="_db_") String _database) {

		Port<?> outputJob = _unit.getPortWithId("jobn");

		if (outputJob == null){
			fatal("could not get Job # port");
			return;
		}

		// check to see if the target exists
		if (!_target.isEmpty()) {
			File targetF = new File(_target);
			if (!targetF.exists()){
				error("Target does not exist");
				return;
			}else if (!targetF.isDirectory()){
				error("Target must be a directory");
				return;
			}
		}
		
		try {
			final ArrayList<String> entries = new ArrayList<>();
			// Files with no handle, or whose lookup the server answers with an error, are skipped;
			// the restore goes on with the ones that were found. Each element is turned into text
			// with String.valueOf.
			_files.forEach(_file -> {
				String handle = null;
				try {
					// Each file gets its own nsdchat process, run one after another in list order.
					handle = doCommandGetString("ArchiveEntry handle "+quote(_client)+" "+quote(String.valueOf(_file))+(_database.isEmpty()?"":" "+quote(_database)));
				} catch (RuntimeException _e) {
					Logging.logException(_e);
				}
				if (handle != null){
					entries.add(handle);
				}
			});

			if (entries.isEmpty()){
				error("could not find any files to restore");
				return;
			}
			
			// Created only after at least one handle was found, so an all-missing file list never
			// creates a selection.
			String restoreSel = doCommandGetString("RestoreSelection create "+quote(_client)+(_target.isEmpty()?" ":" "+quote(_target)));
			if (restoreSel == null){
				outputJob.safeReset();
				return;
			}
			
			// Unlike doRestoreFile, a failed add is only reported; the loop goes on, and the
			// selection is still submitted with the entries that were added.
			entries.forEach(_handle -> {
				String result = null;
				try {
					result = doCommandGetString("RestoreSelection "+restoreSel+" addentry "+_handle);
				} catch (RuntimeException _e) {
					Logging.logException(_e);
				}
				if (result == null){
					error("could not add entry: "+_handle);
					try {
						String err = getError();
						if (err != null){
							error(err);
						}
					} catch (IOException | InterruptedException _e) {
						Logging.logException(_e);
					}
				}
			});
			
			String result = doCommandGetString("RestoreSelection "+restoreSel+" submit");
			
			if (result != null){
				outputJob.setStringValue(result);
				_unit.setDefaultOutputTrigger();
			}else{
				error("cold not get job number");
			}
			
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}
	
	@ExposedUnitFunction(name = "Get Scheduled/Running Jobs", uid = "getj")
	@ArrayPortParam(name = "Jobs", uid="jobs")
	public void doGetComplRunningJobs(Unit _unit) {

		Port<?> outputJobs = _unit.getPortWithId("jobs");
		
		if (outputJobs == null){
			fatal("could not get Jobs port");
			return;
		}
		
		try {
			// Example: an answer "101 102" gives Jobs [101, 102]; an empty answer with no error
			// text sets an empty list and still fires the trigger.
			ArrayList<String> jobsStr = doCommandGetArray("Job names");
			ArrayList<Object> joblist = new ArrayList<>();
			// doCommandGetArray returns null only when nsdchat could not be run, which makes toArray
			// throw a NullPointerException. That is caught below and only logged, so the port keeps
			// its old value.
			Collections.addAll(joblist, jobsStr.toArray());
			
			outputJobs.setArrayValue(joblist);
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}

	@ExposedUnitFunction(name = "Get Completed Jobs", uid = "gjbc")
	@ArrayPortParam(name = "Jobs", uid="jobs")
	public void doGetCompletedJobs(Unit _unit, 
			@IntegerPortParam(name = "Last Days", uid="last", minimum=0) int _lastDays) {

		Port<?> outputJobs = _unit.getPortWithId("jobs");
		
		if (outputJobs == null){
			fatal("could not get Jobs port");
			return;
		}
		
		try {
			// _lastDays is appended as a plain number, e.g. 7 gives "Job completed 7".
			ArrayList<String> jobsStr = doCommandGetArray("Job completed "+_lastDays);
			ArrayList<Object> joblist = new ArrayList<>();
			Collections.addAll(joblist, jobsStr.toArray());
			
			outputJobs.setArrayValue(joblist);
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}
	
	@ExposedUnitFunction(name = "Get Failed Jobs", uid = "gjbf")
	@ArrayPortParam(name = "Jobs", uid="jobs")
	public void doFailedJobs(Unit _unit, 
			@IntegerPortParam(name = "Last Days", uid="last", minimum=0) int _lastDays) {

		Port<?> outputJobs = _unit.getPortWithId("jobs");
		
		if (outputJobs == null){
			fatal("could not get Jobs port");
			return;
		}
		
		try {
			// Same flow as doGetCompletedJobs, with the failed query.
			ArrayList<String> jobsStr = doCommandGetArray("Job failed "+_lastDays);
			ArrayList<Object> joblist = new ArrayList<>();
			Collections.addAll(joblist, jobsStr.toArray());
			
			outputJobs.setArrayValue(joblist);
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}

	@ExposedUnitFunction(name = "Get Warning Jobs", uid = "gjbw")
	@ArrayPortParam(name = "Jobs", uid="jobs")
	public void doWarningJobs(Unit _unit, 
			@IntegerPortParam(name = "Last Days", uid="last", minimum=0) int _lastDays) {

		Port<?> outputJobs = _unit.getPortWithId("jobs");
		
		if (outputJobs == null){
			fatal("could not get Jobs port");
			return;
		}
		
		try {
			// Same flow as doGetCompletedJobs, with the warning query.
			ArrayList<String> jobsStr = doCommandGetArray("Job warning "+_lastDays);
			ArrayList<Object> joblist = new ArrayList<>();
			Collections.addAll(joblist, jobsStr.toArray());
			
			outputJobs.setArrayValue(joblist);
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}
	
	@ExposedUnitFunction(name = "Get Pending Jobs", uid = "gjbp")
	@ArrayPortParam(name = "Jobs", uid="jobs")
	public void doPendingJobs(Unit _unit) {

		Port<?> outputJobs = _unit.getPortWithId("jobs");
		
		if (outputJobs == null){
			fatal("could not get Jobs port");
			return;
		}
		
		try {
			// Same flow as doGetComplRunningJobs, with the pending query and no day count.
			ArrayList<String> jobsStr = doCommandGetArray("Job pending");
			ArrayList<Object> joblist = new ArrayList<>();
			Collections.addAll(joblist, jobsStr.toArray());
			
			outputJobs.setArrayValue(joblist);
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}

	@ExposedUnitFunction(name = "Get Running Jobs", uid = "gjbr")
	@ArrayPortParam(name = "Jobs", uid="jobs")
	public void doRunningJobs(Unit _unit) {

		Port<?> outputJobs = _unit.getPortWithId("jobs");
		
		if (outputJobs == null){
			fatal("could not get Jobs port");
			return;
		}
		
		try {
			// Same flow as doGetComplRunningJobs, with the running query.
			ArrayList<String> jobsStr = doCommandGetArray("Job running");
			ArrayList<Object> joblist = new ArrayList<>();
			Collections.addAll(joblist, jobsStr.toArray());
			
			outputJobs.setArrayValue(joblist);
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}

	@ExposedUnitFunction(name = "Job Cancel Running", uid = "jbcr")
	public void doCancelJob(Unit _unit, 
			@StringPortParam(name = "Job #", uid="jobn") String _jobn) {

		try {
			// Success needs the first word to start with 1, e.g. "1" gives true and "0" false, and
			// a null answer also counts as failure. The result goes to setDefaultTrigger, and a
			// thrown server error skips that call.
			String result = doCommandGetString("Job "+quote(_jobn)+" cancel");			
			boolean success = false;
			if (result != null && result.startsWith("1")){
				success = true;
			}
			_unit.setDefaultTrigger(success);
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}

	@ExposedUnitFunction(name = "Job Stop Scheduled", uid = "jbss")
	public void doStopJob(Unit _unit, 
			@StringPortParam(name = "Job #", uid="jobn") String _jobn) {

		try {
			// Same flow as doCancelJob, with the stop command.
			String result = doCommandGetString("Job "+quote(_jobn)+" stop");			
			boolean success = false;
			if (result != null && result.startsWith("1")){
				success = true;
			}
			_unit.setDefaultTrigger(success);
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}
	
	@ExposedUnitFunction(name = "Job Info", uid = "jobi")
	@StringPortParams({
		@StringPortParam(name = "Label", uid="labl"),
		@StringPortParam(name = "Description", uid="desc"),
		@StringPortParam(name = "Status", uid="stat"),
		@StringPortParam(name = "Completion", uid="comp"),
		@StringPortParam(name = "Report", uid="repo"),
		@StringPortParam(name = "Resource Group", uid="rsgr"),
		@StringPortParam(name = "Resource Name", uid="rsnm"),
		@StringPortParam(name = "Run At", uid="rnat")})
	public void doJobInfo(Unit _unit, 
			@StringPortParam(name = "Job #", uid="jobn") String _jobn) {

		// Resolves all eight output ports before running any query, so none is written unless
		// every one exists.
		Port<?> outputLabel = _unit.getPortWithId("labl");
		Port<?> outputDescription = _unit.getPortWithId("desc");
		Port<?> outputStatus = _unit.getPortWithId("stat");
		Port<?> outputCompletion = _unit.getPortWithId("comp");
		Port<?> outputReport = _unit.getPortWithId("repo");
		Port<?> outputRscrGroup = _unit.getPortWithId("rsgr");
		Port<?> outputRscrName = _unit.getPortWithId("rsnm");
		Port<?> outputRunat = _unit.getPortWithId("rnat");

		if (outputLabel == null){
			fatal("could not get Label port");
			return;
		}
		if (outputDescription == null){
			fatal("could not get Description port");
			return;
		}
		if (outputStatus == null){
			fatal("could not get Status port");
			return;
		}
		if (outputCompletion == null){
			fatal("could not get Completion port");
			return;
		}
		if (outputReport == null){
			fatal("could not get Report port");
			return;
		}
		if (outputRscrGroup == null){
			fatal("could not get Resource Group port");
			return;
		}
		if (outputRscrName == null){
			fatal("could not get Resource Name port");
			return;
		}
		if (outputRunat == null){
			fatal("could not get Run at port");
			return;
		}
		
		try {
			// Quoted once and reused for all eight queries, each of which starts its own process.
			String job = quote(_jobn);
			// Each value is only the first word of its answer, so a label answered as "Nightly
			// backup" is stored as "Nightly".
			String label = doCommandGetString("Job "+job+" label");
			String desc = doCommandGetString("Job "+job+" describe");
			String status = doCommandGetString("Job "+job+" status");
			String compl = doCommandGetString("Job "+job+" completion");
			String report = doCommandGetString("Job "+job+" report");
			String resourcegroup = doCommandGetString("Job "+job+" resourcegroup");
			String resourcename = doCommandGetString("Job "+job+" resourcename");
			String runat = doCommandGetString("Job "+job+" runat");
			
			// Null values from queries that gave no answer are written as they are, and the
			// trigger still fires.
			outputLabel.setStringValue(label);
			outputDescription.setStringValue(desc);
			outputStatus.setStringValue(status);
			outputCompletion.setStringValue(compl);
			outputReport.setStringValue(report);
			outputRscrGroup.setStringValue(resourcegroup);
			outputRscrName.setStringValue(resourcename);
			outputRunat.setStringValue(runat);
			
			_unit.setDefaultOutputTrigger();
		} catch (RuntimeException _e) {
			Logging.logException(_e);
		}
	}

}
