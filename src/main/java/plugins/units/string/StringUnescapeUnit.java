/*
 * Workflow unit that decodes percent-escaped text, turning an input such as "file%20path" into
 * "file path", and passes the decoded string to its output port followed by the default output
 * trigger.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import sun.net.www.ParseUtil;

@UnitDoc(doc = "Unescape a string")
@UnitPluginImpl(
		name = "String Unescape",
		version = "1.0",
		uid = 2671028491760746346L
		)
public class StringUnescapeUnit extends UnitPlugin {

	protected static final long serialVersionUID = 2671028491760746346L;
	
	@PortDoc(doc = "String to be unescaped. e.g.: file%20path")
	@StringPortParam(
		name = "Input",
		uid = "stri",
		isInput = true
		)
	public StringPort inputString;
	
	@PortDoc(doc = "Unescaped String. e.g.: file path")
	@StringPortParam(
		name = "Output",
		uid = "stro",
		isOutput = true
		)
	public StringPort outputString;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.STRING};
	}

	@Override
	public void setupPorts() { }

	@Override
	public void execute(Workflow _workflow) {
		// Decoding is delegated to the JDK-internal ParseUtil.decode, and whatever it returns is
		// written unchanged to the output.
		outputString.set(ParseUtil.decode(inputString.get()));
		setDefaultOutputTrigger();
	}
}
