/*
 * Workflow unit that runs a command line through /bin/sh -c after replacing project variables in
 * it, optionally in a chosen working directory. Standard error lines are reported as errors from a
 * helper thread while standard output is collected line by line into the array output. Only after
 * both streams end and the process exits are the exit value, the default output trigger and
 * Complete set; an empty command or a thrown exception leaves Complete reset.
 */
package plugins.units.system;

import com.toolsonair.core.lib.FileUtils;
import com.toolsonair.core.workflow.model.ProjectWorkflowVariables;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

@UnitPluginImpl(
		name = "Shell Command",
		uid = 6436614993302486766L,
		version = "1.0"
		)
@UnitDoc(doc = "Executes a shell command. Project variables need to embedded within $ characters (eg $myVar$).")
public class ShellCommandUnit extends UnitPlugin {

	protected static final long serialVersionUID = 6436614993302486766L;
	
	@PortDoc(doc = "Command to execute")
	@StringPortParam(
		name = "Command",
		uid = "comm",
		isInput = true
		)
	public StringPort inputCommand;
	
	@PortDoc(doc = "Directory (optional)")
	@StringPortParam(
		name = "Directory",
		uid = "dir_",
		isInput = true
		)
	public StringPort inputDirectory;
	
	@PortDoc(doc = "True when completed")
	@BooleanPortParam(
		name = "Complete",
		uid = "comp",
		isOutput = true
		)
	public BooleanPort outputComplete;
	
	@PortDoc(doc = "Exit Value")
	@IntegerPortParam(
		name = "Exit Value",
		uid = "exit",
		isOutput = true
		)
	public IntegerPort outputExitValue;
	
	@PortDoc(doc = "Output")
	@ArrayPortParam(
		name = "Output",
		uid = "outp",
		isOutput = true
		)
	public ArrayPort outputArray;
	
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory [] {UnitCategory.SYSTEM};
	}

	@Override
	protected void setupPorts() {
		inputCommand.setIsScriptCode(true, 2);
	}
	
	@Override
	public void execute(Workflow _workflow) 
	{
		// Complete is cleared first so that a skipped or failed run never shows true from an
		// earlier execution.
		outputComplete.safeReset();
		
		// Get command line
		String command = inputCommand.get();
		
		// An empty command does nothing: no outputs are written and no trigger fires.
		if(!command.isEmpty())
		{
			ArrayList<String> pb_args = new ArrayList<>();
			pb_args.add("/bin/sh");
			pb_args.add("-c");
			// Variables are replaced before the string reaches the shell, so "ls $dir$" with dir
			// set to /tmp runs /bin/sh -c "ls /tmp".
			command = ProjectWorkflowVariables.replaceVariables(_workflow, command, true);
			pb_args.add(command);
			
			ProcessBuilder process_builder = new ProcessBuilder(pb_args);
					
			// Set working directory
			String wd = FileUtils.checkPath(inputDirectory.get(), getWorkflow());
			// checkPath resolves the Directory input against the workflow; an empty result leaves
			// the child in the JVM's current working directory.
			if (wd.length() > 0)
			{
				process_builder.directory(new File(wd));
			}
			
			try
			{
				// start, report stderr lines as errors and collect stdout lines
				Process process = process_builder.start();
				
				InputStream es = process.getErrorStream();
				InputStreamReader esr = new InputStreamReader(es);
				
				String line;
				// stderr is drained on its own thread while stdout is read here, so a child that
				// fills either pipe cannot block the other.
				try(BufferedReader ebr = new BufferedReader(esr)) {
					Thread errors = new Thread(() -> ebr.lines().forEach(_line -> error(_line)));
					errors.start();
				
					InputStream is = process.getInputStream();
					InputStreamReader isr = new InputStreamReader(is);
					
					try (BufferedReader br = new BufferedReader(isr)) {
						ArrayList<Object> output_array =  new ArrayList<>();
						while ((line = br.readLine()) != null) {
			                output_array.add(line);
			            }
						// Joining the error thread before leaving the try block ensures the stderr
						// reader is not closed while the thread is still reading it, and that all
						// error lines are logged before the results are published.
						errors.join();
						
						outputArray.setArrayValue(output_array);
						
						// waitFor runs after stdout has reached end of stream, so it usually
						// returns right away with the exit status.
						int exitValue = process.waitFor();
						outputExitValue.set(exitValue);
						setDefaultOutputTrigger();
						outputComplete.set(true);
					}
				}
			}
			
			catch (IOException e)
			{
				// Failures to start or read the process, and interruption while waiting, only log
				// the message; no outputs or trigger are set.
				error(e.getMessage());
			} 
			catch (InterruptedException e) 
			{
				error(e.getMessage());
			}
		}
	}
}
