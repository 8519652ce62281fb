/*
 * Workflow unit that removes leading and trailing whitespace from its input string and writes the
 * result to its output port before firing the default output trigger.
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

@UnitDoc(doc="Output is a string whose value is the input value, with any leading and trailing whitespace removed.")
@UnitPluginImpl(
	name = "String Trim",
	version = "1.0",
	uid = -7420713877685332690L
	)
public class StringTrimUnit extends UnitPlugin {
	protected static final long serialVersionUID = -7420713877685332690L;
	
	/*
	 * Description: string which should be trimmed
	 */
	@PortDoc(doc="string which should be trimmed")
	@StringPortParam(
		name="Input",
		uid="stri",
		isInput=true
		)
	public StringPort intputString;
	
	/*
	 * Description: String with all leading and trailing whitespaces removed
	 */
	@PortDoc(doc="String with all leading and trailing whitespaces removed")
	@StringPortParam(
		name="Output",
		uid="stro",
		isOutput=true
		)
	public StringPort outputString;
	
	@Override
	public com.toolsonair.core.workflow.model.UnitCategory[] getCategories() {
		return new UnitCategory [] {UnitCategory.STRING};
	}

	@Override
	public void execute(Workflow _workflow) {
	    // String.trim() strips every leading and trailing character at or below U+0020, so "  a
	    // b\t" yields "a b"; inner spaces stay, and a string of only spaces becomes empty.
	    outputString.set(intputString.get().trim());
		// The output is set before the trigger, so it already holds the trimmed value when the
		// trigger fires.
		setDefaultOutputTrigger();
	}
}
