/*
 * Packs each element of the input array, in array order, into one byte buffer. It takes two passes
 * over the same array. The first pass adds up the byte size of each supported element, and the
 * second pass writes the elements into a buffer of exactly that size. Nulls and unsupported types
 * add nothing in the first pass and are skipped in the second, so the two passes stay in step. The
 * filled buffer goes to the output port, then the default output trigger is set.
 */
package plugins.units.data.bytes;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ArrayPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;

import java.awt.Color;
import java.nio.ByteBuffer;

@UnitPluginImpl(name = "Array to Bytes", uid = 1175344601258162339L, version = "1.0")
@UnitDoc(doc = "Converts an array of Bytes, Numbers, Strings and Colors into one array of bytes.\nUsefull to concat an array of Bytes after the Collect Unit.")
public class ArrayToBytesUnit extends UnitPlugin
{
	/**
	 * Holds the same value as the uid in the unit annotation.
	 */
	protected static final long serialVersionUID = 1175344601258162339L;
	
	@PortDoc(doc = "Input Array")
	@ArrayPortParam(isInput = true, name = "Input", uid = "istr")
	public ArrayPort inputArray;
	
	@PortDoc(doc = "Array as ByteBuffer")
	@ByteBufferPortParam(isOutput = true, name = "Output", uid = "byts")
	public ByteBufferPort outputBytes;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}
	
	/**
	 * A change to a size rule here must be made in both loops, or the puts will overflow or
	 * underfill the buffer.
	 */
	private void arrayToBytes() {
		// Get length of array
		int count = 0;
		// Example: [true, 5, "ab"] counts 1 + 4 + 2 = 7 bytes. A null fails every instanceof test,
		// so it counts 0.
		for(Object o : inputArray.get()) {
			if(o instanceof Boolean) {
				count += 1;
			}else if(o instanceof ByteBuffer) {
				// Capacity is used instead of remaining, which matches the whole-buffer copy
				// below.
				count += ((ByteBuffer) o).capacity();
			}else if(o instanceof Color) {
				count += 4;
			}else if(o instanceof Double) {
				count += 8;
			}else if(o instanceof Integer) {
				count += 4;
			}else if(o instanceof Long) {
				count += 8;
			}else if(o instanceof String) {
				// getBytes() with no argument uses the platform default charset, the same call as
				// in the write loop, so both counts agree.
				count += ((String) o).getBytes().length;
			}
		}
		// The buffer keeps the default big-endian order, so the number puts below write the most
		// significant byte first.
		ByteBuffer bb = ByteBuffer.allocate(count);
		for(Object o : inputArray.get()) {
			// Skip elements with null value
			if(o == null) {
				continue;
			}
			// Put value into ByteBuffer
			if(o instanceof Boolean) {
				// Each boolean takes one byte: all bits set for true, zero for false.
				bb.put(((boolean) o) ? (byte) 0xFF : (byte) 0x00);
			}else if(o instanceof ByteBuffer) {
				// Copies the whole buffer, as counted above, through a view, so the source's position stays.
				bb.put(((ByteBuffer) o).duplicate().clear());
			}else if(o instanceof Color) {
				// Writes a colour as four bytes in red, green, blue, alpha order. The int-to-byte
				// casts keep the low 8 bits of each component.
				bb.put((byte) ((Color) o).getRed())
				.put((byte) ((Color) o).getGreen())
				.put((byte) ((Color) o).getBlue())
				.put((byte) ((Color) o).getAlpha());
			}else if(o instanceof Double) {
				bb.putDouble((Double) o);
			}else if(o instanceof Integer) {
				bb.putInt((Integer) o);
			}else if(o instanceof Long) {
				bb.putLong((Long) o);
			}else if(o instanceof String) {
				bb.put(((String) o).getBytes());
			}else {
				// Types not listed counted zero bytes above, so skipping them leaves no gap in the
				// buffer.
				debug("Skipping: " + o.getClass().getName());
			}
		}
		outputBytes.set(bb);
	}

	@Override
	public void execute(Workflow _workflow)
	{
		arrayToBytes();
		setDefaultOutputTrigger();
	}
}
