/*
 * Parses a comma-separated list of decimal numbers into one byte each and sets the default output
 * trigger. If any part fails to parse, it logs an error, resets the output and stops without a
 * trigger. An empty input string gives a zero-length byte array, and the trigger is still set.
 */
package plugins.units.data.bytes;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

@UnitPluginImpl(name = "ASCII to Bytes", uid = 5660677279259853773L, version = "1.0")
@UnitDoc(doc = "Converts a comma separated String of ASCII values into Bytes. Example: Input String \"111,110,67,111,114,101\" results in Bytes representing the ASCII values for \"onCore\". Please note that there is no dedicated \"String to Bytes\" Unit as \"String\" Ports can be directly connected to \"Byte\" Ports.")
public class StringToBytesUnit extends UnitPlugin
{
	/**
	 * Holds the same value as the uid in the unit annotation.
	 */
	protected static final long serialVersionUID = 5660677279259853773L;
	
	@PortDoc(doc = "Comma separated String of ASCII values.")
	@StringPortParam(isInput = true, name = "Input String", uid = "istr")
	public StringPort inputString;
	
	@PortDoc(doc = "Resulting Bytes.")
	@ByteBufferPortParam(isOutput = true, name = "Output", uid = "byts")
	public ByteBufferPort outputBytes;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void execute(Workflow _workflow)
	{
		byte[] data;
		// Only a truly empty string takes the zero-length path. A string of spaces splits into a
		// part that trims to "" and then fails to parse.
		if(!inputString.get().isEmpty()) {
			// String.split drops trailing empty parts, so "1,2," gives two bytes. An empty middle
			// part, as in "1,,2", fails to parse.
			String[] parts = inputString.get().split(",");
			data = new byte[parts.length];
			for(int i = 0; i < parts.length; i++) {
				String s = parts[i].trim();
				try {
					// Byte.valueOf takes signed decimal from -128 to 127, so "111" gives 111 while
					// "200" or "0x41" throws.
					data[i] = Byte.valueOf(s);
				}catch(final NumberFormatException e) {
					error("Could not parse: " + s + " to byte");
					// Resets the output so it does not keep an earlier result, and skips the
					// trigger.
					outputBytes.safeReset();
					return;
				}
			}
		}else {
			data = new byte[0];
		}
		// Set value and continue
		outputBytes.setValue(data);
		setDefaultOutputTrigger();
	}
}
