/*
 * Fills a byte array of the requested size with random values and publishes it on the output port.
 * One Random instance is kept per unit. A first array is made when the ports are set up, so the
 * output has a value before any run. Each execution replaces the array with new values and sets
 * the default output trigger.
 */
package plugins.units.data.bytes;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.util.Random;

@UnitPluginImpl(name = "Random Bytes", version = "1.0", uid = -219731852414878333L, defaultInputTriggerUid = "itrg", defaultOutputTriggerUid = "otrg")
@UnitDoc(doc = "Create an amount of random bytes.")
public class RandomBytesUnit extends UnitPlugin
{
	/**
	 * Holds the same value as the uid in the unit annotation.
	 */
	protected static final long serialVersionUID = -219731852414878333L;
	/**
	 * Seeded once per unit instance and reused for every call, not recreated for each run.
	 */
	private Random random = new Random();
	
	/**
	 * The annotation sets a minimum of 1 and a default of 8.
	 */
	@PortDoc(doc = "Size of the ByteBuffer (from 1 to 8)")
	@IntegerPortParam(isInput = true, minimum = 1, name = "Data Size", value = 8, uid = "ilen")
	public IntegerPort inputDataSize;
	
	@PortDoc(doc = "Creates the ByteBuffer with human readable characters")
	@BooleanPortParam(isInput = true, name = "Readable Characters", uid = "ired")
	public BooleanPort inputReadable;
	
	@PortDoc(doc = "Resulting ByteBuffer")
	@ByteBufferPortParam(isOutput = true, name = "Output", uid = "byts")
	public ByteBufferPort outputBytes;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}
	
	@Override
	protected void setupPorts() {
		// Create initial random bytes
		setRandomBytes();
	}
	
	private void setRandomBytes() {
		// Create random bytes for the given size
		byte[] b = new byte[inputDataSize.get()];
		if(inputReadable.get()) {
			// Human readable (33 - 125)
			for(int i = 0; i < b.length; i++) {
				// nextInt(93) gives 0 to 92, so adding 33 gives 33 to 125. For example, 0 becomes
				// 33 and 92 becomes 125.
				b[i] = (byte) (random.nextInt(93) + 33);
			}
		}else {
			// Full range (bytes)
			random.nextBytes(b);
		}
		outputBytes.setValue(b);
	}

	@Override
	public void execute(Workflow _workflow)
	{
		setRandomBytes();
		setDefaultOutputTrigger();
	}
}
