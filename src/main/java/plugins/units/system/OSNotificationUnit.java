/*
 * Workflow unit that shows an operating-system notification built from its title, subtitle,
 * message and sound inputs, then fires its output trigger. Display is delegated to Logging.notify;
 * the annotation gives the input and output triggers the ids trnf and done.
 */
package plugins.units.system;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitDoc(doc = "Display a system notification with a title and a message. On MacOSX, a subtitle and alternative system sound can be specified.")
@UnitPluginImpl(
		name = "OS Notification",
		version = "1.0",
		uid = 7173839683642969038L,
		defaultInputTriggerUid = "trnf",
		defaultOutputTriggerUid = "done"
		)
public class OSNotificationUnit extends UnitPlugin {
	protected static final long serialVersionUID = 7173839683642969038L;
	
	final static String OSA_CMD = "osascript";
	final static String OSA_PARAMS = "display notification \"%s\" with title \"%s\" subtitle \"%s\" sound name \"%s\"";
	
	@PortDoc(doc = "Title to display")
	@StringPortParam(
		name = "Title",
		uid = "titl",
		isInput = true
		)
	public StringPort inputTitle;
	
	@PortDoc(doc = "Subtitle to display")
	@StringPortParam(
		name = "Subtitle",
		uid = "subt",
		isInput = true
		)
	public StringPort inputSubtitle;
	
	@PortDoc(doc = "Message to display")
	@StringPortParam(
		name = "Message",
		uid = "mssg",
		isInput = true
		)
	public StringPort inputMessage;
	
	@PortDoc(doc = "Sound to play")
	@StringPortParam(
		name = "Sound",
		uid = "soun",
		isInput = true
		)
	public StringPort inputSound;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory [] {UnitCategory.SYSTEM};
	}

	@Override
	public void execute(Workflow _workflow) {
		// Logging.notify takes its arguments in the order title, message, subtitle, sound, which
		// differs from the field order; swapping them would put the subtitle in the message slot.
		Logging.notify(inputTitle.get(),  inputMessage.get(),  inputSubtitle.get(), inputSound.get());
		// The output trigger fires right after the call returns, with no check of whether a
		// notification was shown.
		setDefaultOutputTrigger();
	}
}
