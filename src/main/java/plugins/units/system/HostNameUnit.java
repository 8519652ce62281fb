/*
 * Workflow unit that runs the hostname command and publishes its output on a single string port.
 * Standard output is read to the end before standard error, and each error line is reported
 * through error(). On Windows it returns at once, and after an IOException it only logs the
 * exception; in both cases nothing is written and no trigger fires.
 */
package plugins.units.system;

import com.toolsonair.core.app.OnCoreApplicationBase;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

@UnitPluginImpl(
	    name = "Hostname",
	    uid = 3415405259121700048L, 
	    version = "1.0"
		)
@UnitDoc(doc = "Get the hostname of the machine")
public class HostNameUnit extends UnitPlugin {
	protected static final long serialVersionUID = 3415405259121700048L;
	
	@StringPortParam(
			name = "",
			uid = "host",
			isOutput = true
			)
	public StringPort outputHostName;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory [] {UnitCategory.SYSTEM};
	}

	@Override
	public void execute(Workflow _workflow) {
		String hostname = null;
		try {
			if(OnCoreApplicationBase.isWindows) {
				return;
			}
			Process process = Runtime.getRuntime().exec("hostname");
			InputStream is = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(is);
			
			InputStream es = process.getErrorStream();
			InputStreamReader esr = new InputStreamReader(es);
			
			String line;
	        try(BufferedReader br = new BufferedReader(isr)) {
	        	while ((line = br.readLine()) != null) {
	        		// Each line overwrites the previous one, so only the last line of output is
	        		// kept.
	        		hostname = line;
	            }
	        }
	        
	        try(BufferedReader ebr = new BufferedReader(esr)) {
	        	while ((line = ebr.readLine()) != null) {
	        		error(line);
	            }
	        }

		} catch (IOException e) {	
			Logging.logException("error getting hostname: ", e);
			return;
		}
		
		if(hostname != null) {
			outputHostName.set(hostname);
			setDefaultOutputTrigger();
		} else {
			// When no output line was read, the port is reset and no trigger fires.
			outputHostName.safeReset();
		}
	}
	
	@Override
	public void setName(String _name) { }
}
