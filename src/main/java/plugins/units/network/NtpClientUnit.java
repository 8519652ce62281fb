/*
 * Sends one NTP request over UDP each time the unit executes, and turns the server's reply into
 * millisecond delay, offset and dispersion values plus readable timestamps on its output ports.
 * execute writes the client send time into the request just before sending, waits at most the
 * configured timeout for a reply, records the arrival time, then parses the reply into the msg
 * field. That field is the only state shared with the two exposed functions, which copy its raw
 * timestamps and header fields onto the ports of the unit they are given, or reset those ports
 * while no reply has been parsed yet.
 */
package plugins.units.network;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Unit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.UnitUtils;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.DoublePortParam;
import com.toolsonair.core.workflow.model.port.param.DoublePortParams;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParams;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Implements a NTP client as specified in RFC 1305 (https://tools.ietf.org/html/rfc1305)
 *
 */
@UnitPluginImpl(name = "NTP Client", version = "1.0", uid = 1206476543283844797L)
@UnitDoc(doc = "Queries a NTP Server. Refer to https://tools.ietf.org/html/rfc1305 for NTP protocol specification.")
public class NtpClientUnit extends UnitPlugin {
	
    protected static final long	serialVersionUID = 1206476543283844797L;

	/**
	 * Used as the default value of the timeout input port, so an unconfigured unit waits up to
	 * 5000 ms for a reply.
	 */
	private static final int DEFAULT_MAX_TIMEOUT = 5000;	//	Default Max. Timeout is 5000ms (5 seconds)
	/**
	 * Added to Unix-epoch seconds to get NTP-epoch seconds; for example a system clock reading of
	 * 0 ms maps to 2208988800.0.
	 */
	private static final double	TS_UTC_DIFF		= 2208988800.0;	//	seconds between the NTP epoch (1/1/1900) and the UTC epoch (1/1/1970)
	
	/**
	 * Byte offset of the 8-byte transmit timestamp within the 48-byte NTP header (bytes 40 to 47),
	 * which is overwritten in the outgoing buffer right before sending.
	 */
	private static final int TRANSMIT_TIMESTAMP_INDEX = 40;	//	Transmit Timestamp Start Index

	@PortDoc(doc = "NTP Server IP address")
    @StringPortParam(isInput = true, name = "NTP Server", uid = "sadr")
	public StringPort inputServerAddress;

	@PortDoc(doc = "NTP Server port - default is 123")
    @IntegerPortParam(isInput = true, name = "Port", uid = "port", value=123)
	public IntegerPort inputPort;

	@PortDoc(doc = "Maximum acceptable timeout in milliseconds")
    @IntegerPortParam(isInput = true, name = "Max. Timeout (ms)", uid = "mtio", value = DEFAULT_MAX_TIMEOUT)
	public IntegerPort inputMaxTimeout;
	
	@PortDoc(doc = "NTP root dispersion output")
    @DoublePortParam(name = "Root Dispersion (ms)", isOutput = true, uid = "rdis")
	public DoublePort outputRootDispersion;

	@PortDoc(doc = "NTP reference timestamp output, time when the system clock was last set or corrected.")
    @StringPortParam(name = "Reference Timestamp", isOutput = true, uid = "rtst")
	public StringPort outputReferenceTimestamp;

	@PortDoc(doc = "NTP originate timestamp output, time at the client when the request departed for the server")
    @StringPortParam(name = "Originate Timestamp", isOutput = true, uid = "otst")
	public StringPort outputOriginateTimestamp;

	@PortDoc(doc = "NTP receive timestamp, time at the server when the request arrived from the client")
    @StringPortParam(name = "Receive Timestamp", isOutput = true, uid = "rcvt")
	public StringPort outputReceiveTimestamp;

	@PortDoc(doc = "NTP transmit timestamp, time at the server when the response left for the client")
    @StringPortParam(name = "Transmit Timestamp", isOutput = true, uid = "trat")
	public StringPort outputTransmitTimestamp;
	
	@PortDoc(doc = "NTP round trip delay output")
    @DoublePortParam(name = "Round Trip Delay (ms)", isOutput = true, uid = "rtde")
	public DoublePort outputRoundTripDelay;
	
	@PortDoc(doc = "NTP local clop offset output")
    @DoublePortParam(name = "Local Clock Offset (ms)", isOutput = true, uid = "lclo")
	public DoublePort outputLocalClockOffset;
	
	/**
	 * Last successfully parsed reply; it stays null until the first reply arrives, and a later
	 * failed execute keeps the previous reply because it is only assigned after receive returns.
	 */
	private NtpMessage msg;

	public NtpClientUnit() {
        super();
	}

	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.NETWORK};
	}

	/**
	 * The double keeps the millisecond fraction, so 1500 ms after the Unix epoch gives
	 * 2208988801.5.
	 */
	private static double currentSystemTimestamp() {
		//	return the current time (date and time) in NTP timestamp format - in double format
		return ( System.currentTimeMillis() / 1000.0 + TS_UTC_DIFF );
	}
	
	
	public void execute(final Workflow _workflow) {
		// try-with-resources closes the socket on every path, including timeouts and parse
		// failures.
		try( DatagramSocket socket = new DatagramSocket() ) {
			final InetAddress address = InetAddress.getByName(inputServerAddress.get());
			// The same buffer is reused as the receive buffer below, so its length caps how much
			// of the reply is read.
			byte[] buf = (new NtpMessage()).toByteArray();
			DatagramPacket packet = new DatagramPacket(buf, buf.length, address, inputPort.get());
	
			// Set the transmit timestamp *just* before sending the packet
			// ToDo: Does this actually improve performance or not?
			NtpMessage.encodeTimestamp(packet.getData(), TRANSMIT_TIMESTAMP_INDEX, currentSystemTimestamp());
	
			// Must be set before receive, which then throws a SocketTimeoutException after this
			// many milliseconds and lands in the catch block; a value of 0 would wait forever.
			socket.setSoTimeout(inputMaxTimeout.get());
			socket.send(packet);
	
			// Get response
			packet = new DatagramPacket(buf, buf.length);
			socket.receive(packet);
	
			// Record the response at T4
			double destinationTimestamp = currentSystemTimestamp();
	
			// Process response
			msg = new NtpMessage(packet.getData());
	
			// With T1 = originate, T2 = receive, T3 = transmit and T4 = destination, all in NTP
			// seconds: T1=100.000, T2=100.020, T3=100.021, T4=100.050 gives 0.050 - 0.001 = 0.049
			// s, reported below as 49 ms.
			double roundTripDelay = (destinationTimestamp - msg.originateTimestamp) - (msg.transmitTimestamp - msg.receiveTimestamp);
			// For the same sample, (0.020 + (-0.029)) / 2 = -0.0045 s, reported as -4.5 ms,
			// meaning the local clock runs ahead of the server.
			double localClockOffset = ((msg.receiveTimestamp - msg.originateTimestamp) + (msg.transmitTimestamp - destinationTimestamp)) / 2;
	
			// This field is converted to milliseconds here, as is the rootDelay field at the
			// "rdel" port.
			outputRootDispersion.set( msg.rootDispersion * 1000.0 );
			// The string outputs carry formatted timestamps; the raw numeric values are only
			// available through the Timestamps function.
			outputReferenceTimestamp.set( NtpMessage.timestampToString(msg.referenceTimestamp) );
			outputOriginateTimestamp.set( NtpMessage.timestampToString(msg.originateTimestamp) );
			outputReceiveTimestamp.set( NtpMessage.timestampToString(msg.receiveTimestamp));
			outputTransmitTimestamp.set( NtpMessage.timestampToString(msg.transmitTimestamp)); 
			outputRoundTripDelay.set( roundTripDelay * 1000.0 );
			outputLocalClockOffset.set( localClockOffset * 1000.0);
			// Reached only when every step above succeeded, so a timeout or parse error never
			// fires the trigger.
			setDefaultOutputTrigger();
			} catch (Exception e) {
			// Unknown host, timeout and I/O failures are only logged, and the output ports keep
			// their previous values.
			Logging.logException(e);
		}
	}
	
	
    /**
     * Writes the raw NTP-second doubles, not the formatted strings of the output ports, onto the
     * ports of the given unit.
     */
    @ExposedUnitFunction(name = "Timestamps", uid = "tsva")
    @DoublePortParams({
        @DoublePortParam(name = "Reference", uid = "rtst"),
        @DoublePortParam(name = "Originate", uid = "otst"),
        @DoublePortParam(name = "Receive", uid = "rcvt"),
        @DoublePortParam(name = "Transmit", uid = "trat")
    })
	public void doNTPTimestampValues(Unit _unit) {
		// Before any reply has been parsed, the ports are reset instead of being filled with
		// zeros.
		if (msg != null) {
			UnitUtils.setPortDoubleValue(_unit, "rtst", msg.referenceTimestamp );
			UnitUtils.setPortDoubleValue(_unit, "otst", msg.originateTimestamp );
			UnitUtils.setPortDoubleValue(_unit, "rcvt", msg.receiveTimestamp );
			UnitUtils.setPortDoubleValue(_unit, "trat", msg.transmitTimestamp ); 
		} else {
			UnitUtils.resetPort(_unit,"rtst" );
			UnitUtils.resetPort(_unit,"otst" );
			UnitUtils.resetPort(_unit,"rcvt" );
			UnitUtils.resetPort(_unit,"trat" ); 
		}
		_unit.setDefaultOutputTrigger();		
	}	
	
    @ExposedUnitFunction(name = "Static Infos", uid = "sinf")
    @IntegerPortParams({
        @IntegerPortParam(name = "Version", uid = "vers"),
        @IntegerPortParam(name = "Leap Indicator", uid = "lind"),
        @IntegerPortParam(name = "Mode", uid = "mode"),
        @IntegerPortParam(name = "Stratum", uid = "stra"),
        @IntegerPortParam(name = "Poll Interval (s)", uid = "poin")
    })
    @StringPortParam(name = "Reference ID", uid = "refi")
    @DoublePortParams({
        @DoublePortParam(name = "Precision (s)", uid = "prec"),
        @DoublePortParam(name = "Root Delay (ms)", uid = "rdel")
    })
	public void doStaticNTPInfos(Unit _unit) {
		if (msg != null) {
			UnitUtils.setPortIntValue(_unit, "vers", msg.version );
			UnitUtils.setPortIntValue(_unit, "lind", msg.leapIndicator );
			// Both stratum and version are passed because the rendering of the reference
			// identifier depends on them.
			UnitUtils.setPortStringValue(_unit, "refi", NtpMessage.referenceIdentifierToString(msg.referenceIdentifier, msg.stratum, msg.version) );
			UnitUtils.setPortIntValue(_unit, "mode", msg.mode );
			UnitUtils.setPortIntValue(_unit, "stra", msg.stratum );
			UnitUtils.setPortIntValue(_unit, "poin", msg.pollInterval );
			// precision holds a base-2 exponent in seconds, so a value of -20 becomes 2^-20, about
			// 0.00000095 s.
			UnitUtils.setPortDoubleValue(_unit, "prec", Math.pow(2, msg.precision) );
			// Root delay arrives in seconds and is scaled to milliseconds, matching the root
			// dispersion output.
			UnitUtils.setPortDoubleValue(_unit, "rdel", msg.rootDelay * 1000.0); 
		} else {
			UnitUtils.resetPort(_unit, "vers" );
			UnitUtils.resetPort(_unit, "lind" );
			UnitUtils.resetPort(_unit, "refi" );
			UnitUtils.resetPort(_unit, "mode" );
			UnitUtils.resetPort(_unit, "stra" );
			UnitUtils.resetPort(_unit, "poin" );
			UnitUtils.resetPort(_unit, "prec" );
			UnitUtils.resetPort(_unit, "rdel" ); 
		}
		// The trigger fires in both branches, so listeners also run after a reset.
		_unit.setDefaultOutputTrigger();
	}

}
