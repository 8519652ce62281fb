/*
 * Reports the capacity of the incoming byte buffer as its length and passes the input value on to
 * a second output. When the input port has no value, it logs an error and sets neither output nor
 * the trigger.
 */
package plugins.units.data.bytes;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.nio.ByteBuffer;

@UnitPluginImpl(name = "Bytes Count", uid = -1477874045722435852L, version = "1.0")
@UnitDoc(doc = "Count the Elements in a byte Array.")
public class BytesLengthUnit extends UnitPlugin
{
	/**
	 * Holds the same value as the uid in the unit annotation.
	 */
	protected static final long serialVersionUID = -1477874045722435852L;
	
	@PortDoc(doc = "Input ByteBuffer")
	@ByteBufferPortParam(isInput = true, name = "Input", uid = "iarr")
	public ByteBufferPort inputBytes;
	
	@PortDoc(doc = "Length of ByteBuffer")
	@IntegerPortParam(isOutput = true, name = "Length", uid = "olen")
	public IntegerPort outputLength;
	
	@PortDoc(doc = "Output ByteBuffer")
	@ByteBufferPortParam(isOutput = true, name = "Output", uid = "oarr")
	public ByteBufferPort outputCopy;
	
	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}

	@Override
	public void execute(Workflow _workflow)
	{
		if(inputBytes.getValue() != null) {
			// The count is capacity, not remaining bytes, so the buffer's position and limit do
			// not change the result.
			outputLength.set(((ByteBuffer)inputBytes.getValue()).capacity());
			// Passes on whatever the input port's get() returns.
			outputCopy.set(inputBytes.get());
			setDefaultOutputTrigger();
		}else {
			// The default output trigger is not set on this path, and both outputs keep their
			// earlier values.
			error("no input value");
		}
	}
}
