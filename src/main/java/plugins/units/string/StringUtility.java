/*
 * Workflow unit whose work is done by three exposed string checks, Contains, Starts With and Ends
 * With, rather than by execute. Each check receives the calling Unit and a search string, compares
 * it with the shared Operand input while honouring the Match Case input, and writes its result to
 * ports it looks up by id on that Unit. Empty operands or search strings are reported through
 * isValid, after which a false result is written and no trigger is selected.
 */
package plugins.units.string;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import org.apache.commons.lang3.StringUtils;

@UnitPluginImpl(
		name = "String Utility",
		uid = 8579692820550450520L,
		version = "1.0"
		)
@UnitDoc(doc = "Multiple Exposed Functions for String Checks")
public class StringUtility extends UnitPlugin {
	protected static final long serialVersionUID = 8579692820550450520L;
	
	public StringUtility() {
		super(256);
	}
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.STRING};
	}

	@StringPortParam(
			name = "Operand",
			uid = "str1",
			isInput = true
			)
	public StringPort inputOperand;
	
	@BooleanPortParam(
			name = "Match Case",
			uid = "matc", 
			value=false,
			isInput = true
			)
	@PortDoc(doc = "Determines if characters should match case. Default: off")
	public BooleanPort matchingCase;
	
	@Override
	public void execute(Workflow _workflow) {}
	
	/**
	 * Case-sensitive mode uses String.contains; otherwise StringUtils.containsIgnoreCase compares
	 * without regard to case. Callers must have validated both strings through isValid first.
	 */
	private boolean matches(String _inString) {
		return
			matchingCase.get() ?
				inputOperand.get().contains(_inString) :
				StringUtils.containsIgnoreCase(inputOperand.get(), _inString);
	}
	
	@ExposedUnitFunction(
			name = "Contains",
			uid = "cont",
			defaultOutputTriggerName = "True",
			defaultOutputTriggerUid = "true",
			defaultFailTriggerName= "False",
			defaultFailTriggerUid = "fals"
			)
	@IntegerPortParam(name = "Starts At", uid = "star")
	@BooleanPortParam(name = "Result", uid = "resu")
	public void contains(
			Unit _unit,
			@StringPortParam(
				name = "String",
				uid = "stri"
				) String inString
			) {
		// Both output ports are declared by the annotations on this method and fetched from the
		// calling Unit by their ids; if either is missing the error is fatal and nothing is
		// written.
		Port<?> outputIdx = _unit.getPortWithId("star");
		Port<?> outputResult = _unit.getPortWithId("resu");
		
		if(outputIdx == null) {
			fatal("could not find Starts At output");
			return;
		}
		if(outputResult == null) {
			fatal("could not find Result output");
			return;
		}
		
		if(isValid(inputOperand.get(), inString)) {
			boolean contains = this.matches(inString);
			
			// The index is computed separately from matches(); in case-insensitive mode both
			// strings are lower-cased first, so operand "Hello World" and search "WORLD" give 6,
			// and a miss gives -1.
			if(matchingCase.get()) {
				outputIdx.setIntValue(inputOperand.get().indexOf(inString));
			} else {
				outputIdx.setIntValue(inputOperand.get().toLowerCase().indexOf(inString.toLowerCase()));
			}
			
			outputResult.setBooleanValue(contains);
			// The boolean result is passed to setDefaultTrigger, matching the True/False trigger
			// pair declared in the annotation.
			_unit.setDefaultTrigger(contains);
		} else {
			// Invalid input leaves the trigger untouched and reports false with index -1, the same
			// values a miss produces.
			outputResult.setBooleanValue(false);
			outputIdx.setIntValue(-1);
		}
	}
	
	@ExposedUnitFunction(
			name = "Starts With",
			uid = "star",
			defaultOutputTriggerName = "True",
			defaultOutputTriggerUid = "true",
			defaultFailTriggerName= "False",
			defaultFailTriggerUid = "fals"
			)
	@BooleanPortParam(name = "Result", uid = "resu")
	public void startsWith(
			Unit _unit,
			@StringPortParam(
				name = "String",
				uid = "stri"
				) String inString
			) {
		Port<?> outputResult = _unit.getPortWithId("resu");
		
		if(outputResult == null) {
			fatal("could not get Result output");
			return;
		}
		
		if(isValid(inputOperand.get(), inString)) {
			boolean startsWith;
			if(matchingCase.get()) {
				startsWith = inputOperand.get().startsWith(inString);
			} else {
				// Without Match Case both sides are lower-cased, so operand "Report.pdf" starts
				// with "REP".
				startsWith = inputOperand.get().toLowerCase().startsWith(inString.toLowerCase());
			}
			
			outputResult.setBooleanValue(startsWith);
			_unit.setDefaultTrigger(startsWith);
		} else {
			outputResult.setBooleanValue(false);
		}
	}
	
	@ExposedUnitFunction(
			name = "Ends With",
			uid = "ends",
			defaultOutputTriggerName = "True",
			defaultOutputTriggerUid = "true",
			defaultFailTriggerName = "False",
			defaultFailTriggerUid = "fals"
			)
	@BooleanPortParam(name = "Result", uid = "resu")
	public void endsWith(
			Unit _unit,
			@StringPortParam(
				name = "String",
				uid = "stri"
				) String inString
			) {
		Port<?> outputResult = _unit.getPortWithId("resu");
		
		if(outputResult == null) {
			fatal("could not get Result output");
			return;
		}
		
		if(isValid(inputOperand.get(), inString)) {
			boolean endsWith;
			if(matchingCase.get()) {
				endsWith = inputOperand.get().endsWith(inString);	
			} else {
				// Same lower-casing as Starts With: "Report.PDF" ends with ".pdf" when Match Case
				// is off.
				endsWith = inputOperand.get().toLowerCase().endsWith(inString.toLowerCase());
			}
			
			outputResult.setBooleanValue(endsWith);
			_unit.setDefaultTrigger(endsWith);
		} else {
			outputResult.setBooleanValue(false);
		}
	}
	
	/**
	 * Returns false and logs an error when either string is null or empty; the operand is checked
	 * first, so if both are empty only the input message is logged.
	 */
	private boolean isValid(String operand, String searchString) {
		if(operand == null || operand.isEmpty()) {
			error("Input String is empty");
			return false;
		}
		if(searchString == null || searchString.isEmpty()) {
			error("Operand String is empty");
			return false;
		}
		return true;
	}
}
