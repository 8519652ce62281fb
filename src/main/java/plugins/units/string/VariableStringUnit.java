/*
 * Workflow unit that expands variable references in its input string using the project and
 * workflow variables of the running workflow, and writes the expanded text to its output port,
 * which keeps its value between runs.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.ProjectWorkflowVariables;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitDoc(doc="Replaces any variable in the input string with the content of the variable. Project variables need to be tagged with $ (eg $myVar$), workflow variables with $$ (eg $$myVar$$). ")
@UnitPluginImpl(
	name = "Variable String",
	version = "1.0",
	uid = -5315136890506515881L
	)
public class VariableStringUnit extends UnitPlugin {

	protected static final long serialVersionUID = -5315136890506515881L;

	@PortDoc(doc = "Input string containing one or several Project Variables enclosed in $ characters. Example: Some string and $myProjectVar$ content.")
	@StringPortParam(
		name = "Input String",
		uid = "istr",
		isInput = true
		)
	public StringPort inputString;
	
	@PortDoc(doc = "Output string")
	@StringPortParam(
		name = "Result",
		uid = "ostr",
		isOutput = true
		)
	public StringPort outputString;
	
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory [] {UnitCategory.STRING};
	}

	@Override
	public void setupPorts() {
		// keep the result instead of resetting it
		outputString.setNoReset(true);
	}

	@Override
	public void execute(Workflow _workflow) {
		// Substitution is done entirely by ProjectWorkflowVariables.replaceVariables; with the
		// $name$ project-variable syntax, "Hi $myVar$" with myVar set to 42 gives "Hi 42".
		String result = ProjectWorkflowVariables.replaceVariables(_workflow, inputString.get(), false);
		outputString.set(result);
		setDefaultOutputTrigger();
	}
}
