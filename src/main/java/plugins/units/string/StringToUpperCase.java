/*
 * Workflow unit that copies its string input to its output converted to upper case, then fires the
 * default output trigger; the framework binds the two annotated port fields and calls execute.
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

@UnitDoc(doc = "Outputs the input String in UPPERCASE.")
@UnitPluginImpl(
		name = "String To UPPERCASE",
		uid = 8526975750867765551L,
		version = "1.0"
		)
public class StringToUpperCase extends UnitPlugin {
	protected static final long serialVersionUID = 8526975750867765551L;
	
	@StringPortParam(
			name = "Input",
			uid = "stri",
			isInput = true
			)
	@PortDoc(doc = "Input String.")
	public StringPort inputString ;
	
	@StringPortParam(
			name = "OUTPUT",
			uid = "stro",
			isOutput = true
			)
	@PortDoc(doc = "String in uppercase.")
	public StringPort outputString ;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory [] {UnitCategory.STRING};
	}

	@Override
	public void execute(Workflow _workflow) {
		// toUpperCase() with no argument uses the JVM default locale; for example "abc" becomes
		// "ABC", and the output may be longer than the input, as "ß" maps to "SS".
		outputString.set(inputString.get().toUpperCase());
		setDefaultOutputTrigger();
	}
	
}
