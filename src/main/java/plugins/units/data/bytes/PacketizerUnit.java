/*
 * Wraps one Packetizer instance that lives as long as the unit. Port value changes for buffer
 * size, start condition and end condition are pushed into that instance as they happen. Each
 * execution, reached through the "Append" input trigger, appends the input bytes and then sets the
 * "Done" trigger. The unit is registered as the Packetizer's listener. When it reports a packet or
 * an overflow, the matching output ports are filled and the "Packet" or "Overflow" trigger is run
 * straight away through the workflow.
 */
package plugins.units.data.bytes;

import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.TriggerPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.TriggerPortParam;

import org.allelix.Packetizer;
import org.allelix.PacketizerListener;

@UnitDoc(doc = "Looks for packets in incoming bytes.\n"
		+ "A wrapper for Packetizer for java written by Alex Sample.\n"
		+ "More information: https://code.example/Packetizer")
@UnitPluginImpl(name = "Packetizer", version = "1.0", uid = -4530855685000846173L, defaultOutputTriggerName = "Done", defaultInputTriggerName = "Append")
public class PacketizerUnit extends UnitPlugin implements PacketizerListener
{
	/**
	 * Holds the same value as the uid in the unit annotation.
	 */
	protected static final long serialVersionUID = -4530855685000846173L;
	
	@PortDoc(doc = "Data to append to the Packetizer. If a packet is found the output trigger 'Packet' will be triggered.")
	@ByteBufferPortParam(isInput = true, name = "Input", uid = "iarr")
	public ByteBufferPort inputBytes;
	
	@PortDoc(doc = "Size of internal buffer")
	@IntegerPortParam(isInput = true, minimum = 1, name = "Buffer Size", uid = "size", value = 128)
	public IntegerPort inputBufferSize;
	
	@PortDoc(doc = "Start Condition")
	@ByteBufferPortParam(isInput = true, name = "Start Condition", uid = "strt")
	public ByteBufferPort inputStart;
	
	@PortDoc(doc = "End Condition")
	@ByteBufferPortParam(isInput = true, name = "End Condition", uid = "ende")
	public ByteBufferPort inputEnd;
	
	@PortDoc(doc = "Trigger when a packet was detected")
	@TriggerPortParam(isOutput = true, name = "Packet", uid = "trgp")
	public TriggerPort outputTriggerPacket;
	
	@PortDoc(doc = "Content of the last found packet")
	@ByteBufferPortParam(isOutput = true, name = "Packet Data", uid = "oarr")
	public ByteBufferPort outputPacket;
	
	@PortDoc(doc = "Length of the last found packet")
	@IntegerPortParam(isOutput = true, name = "Packet Length", uid = "olen")
	public IntegerPort outputLength;
	
	@PortDoc(doc = "Trigger when a packet overflow was detected")
	@TriggerPortParam(isOutput = true, name = "Overflow", uid = "tgov")
	public TriggerPort outputTriggerOverflow;
	
	@PortDoc(doc = "Overflow Data")
	@ByteBufferPortParam(isOutput = true, name = "Overflow Data", uid = "over")
	public ByteBufferPort outputOverflow;
	
	/**
	 * Keeps its state across executions, so data appended in separate calls is handled by the same
	 * Packetizer.
	 */
	final Packetizer slicer = new Packetizer();
	
	{
		// This runs as an instance initializer, so the listener is in place before any port
		// listener or execute call can reach the Packetizer.
		slicer.setListener(this);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.DATA };
	}
	
	@Override
	protected void setupPorts() {
		// The port annotation sets a minimum of 1 and a default of 128.
		setValueChangeListener(inputBufferSize, (_port) -> slicer.setBufferSize(inputBufferSize.get()));
		setValueChangeListener(inputStart, (_port) -> {
			// Has value?
			if(inputStart.get().capacity() > 0) {
				slicer.setStartCondition(inputStart.getByteArray());
			}else {
				slicer.setStartCondition(null);
			}
		});
		setValueChangeListener(inputEnd, (_port) -> {
			// Has value?
			if(inputEnd.get().capacity() > 0) {
				slicer.setEndCondition(inputEnd.getByteArray());
			}else {
				slicer.setEndCondition(null);
			}
		});
	}

	@Override
	public void execute(Workflow _workflow)
	{
		// Append to Packetizer
		slicer.appendData(inputBytes.getByteArray());
		// Done is set after the append, whether or not a packet was reported.
		setDefaultOutputTrigger();
	}

	@Override
	public void onPacketStart() {
		// Nothing implemented here
	}

	@Override
	public void onPacket(byte[] _packet) {
		// Set values
		outputPacket.set(_packet);
		outputLength.set(_packet.length);
		// Trigger output
		getWorkflow().executeNextUnit(outputTriggerPacket);
	}

	@Override
	public void onPacketOverflow(byte[] _packet) {
		// Set values
		outputOverflow.set(_packet);
		// Trigger output
		getWorkflow().executeNextUnit(outputTriggerOverflow);
	}
}
