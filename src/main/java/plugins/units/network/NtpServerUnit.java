/*
 * Runs a minimal NTP responder on a background thread that answers client-mode requests on a UDP
 * port. execute starts it once: start opens the socket through connect and launches the receive
 * loop in run, guarded by the Started output so repeated executions do not spawn extra threads.
 * Each datagram is parsed with the commons-net NtpV3 classes in handlePacket, and client requests
 * get a fixed stratum-1 reply carrying the receive and send times. stop, called from shutDown,
 * clears the running flag and closes the socket, which unblocks the pending receive and ends the
 * loop.
 */
package plugins.units.network;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

@UnitDoc(doc = "Creates and runs a NTP Server. Refer to https://tools.ietf.org/html/rfc1305 for NTP protocol specification.")
@UnitPluginImpl(name = "NTP Server", uid = -1658235732534520674L, version = "1.0")
public class NtpServerUnit extends UnitPlugin implements Runnable {
	
    static final long serialVersionUID = -1658235732534520674L;
	
	@PortDoc(doc = "Port number the NTP Server should use.")
    @IntegerPortParam(name = "Port", isInput = true, uid = "port", value = 123)
	public IntegerPort inputPort;
	
	@PortDoc(doc = "True if the NTP Server has successfully started, false otherwise.")
    @BooleanPortParam(name = "Started", isOutput = true, uid = "star")
	public BooleanPort outputIsStarted;

	/**
	 * volatile so the receive thread sees the write made by stop from another thread.
	 */
	private volatile boolean	running;

	private DatagramSocket		socket;

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] { UnitCategory.NETWORK };
	}

	@Override
	public boolean shutDown(final Workflow _workflow) {
		stop();
		return super.shutDown(_workflow);
	}

	@Override
	public void execute(final Workflow _workflow) {
		// An already running server is not restarted; the unit only fires its trigger.
		if (outputIsStarted.get()) {
			setDefaultOutputTrigger();
		} else {
			try {
				start();
				setDefaultOutputTrigger();
			} catch (final SocketException _e) {
				Logging.logException(_e);
			}
		}
	}

	/**
	 * Binds only when no socket exists; a port of 0 lets the system pick a free port, read back
	 * with getLocalPort so the log shows the real number.
	 */
	private void connect() throws SocketException {
		int port = inputPort.get();
		if (socket == null) {
			socket = new DatagramSocket(port);
			if (port == 0) {
				port = socket.getLocalPort();
			}
			Logging.info("Running NTP service on port " + port + "/UDP");
		}
	}

	/** Starts the NTP server. */
	public void start() throws SocketException {
		if (socket == null) {
			connect();
		}
		// The Started output doubles as the guard against launching a second receive thread.
		if (!outputIsStarted.get()) {
			outputIsStarted.set(true);
			(new Thread(this)).start();
		}
	}

	@Override
	public void run() {
		// 48 bytes is the NTP header size; longer datagrams are cut to this length.
		final byte[] buffer = new byte[48];
		final DatagramPacket request = new DatagramPacket(buffer, buffer.length);

		running = true;
		do {
			try {
				socket.receive(request);
				// Taken right after receive returns and before parsing, so the receive timestamp
				// is not skewed by handling time.
				final long rcvTime = System.currentTimeMillis();
				handlePacket(request, rcvTime);
			} catch (final IOException | IllegalArgumentException e) {
				// A datagram shorter than an NTP header is dropped; the server keeps running.
				if (running) {
					// Once stop has cleared running, the exception from the closed socket is
					// expected and not logged.
					Logging.logException(e);
				}
			}
		} while (running);
	}

	private void handlePacket(final DatagramPacket request, final long rcvTime) throws IOException {
		final NtpV3Packet message = new NtpV3Impl();
		message.setDatagramPacket(request);

		// Only client-mode packets get a reply; any other mode is ignored without a response.
		if (message.getMode() == NtpV3Packet.MODE_CLIENT) {
			final NtpV3Packet response = new NtpV3Impl();
			response.setStratum(1);
			response.setMode(NtpV3Packet.MODE_SERVER);
			response.setVersion(3);
			response.setPrecision(-20);
			response.setPoll(0);
			response.setRootDelay(62);
			response.setRootDispersion(1081);
			// Echoing the client's transmit time as originate lets the client compute delay and
			// offset against its own send time.
			response.setOriginateTimeStamp(message.getTransmitTimeStamp());
			response.setReceiveTimeStamp(TimeStamp.getNtpTime(rcvTime));
			response.setReferenceTime(response.getReceiveTimeStamp());
			response.setReferenceId(0x4C434C00);
			// Taken last, just before sending, so the transmit time includes the time spent
			// building the reply.
			response.setTransmitTime(TimeStamp.getNtpTime(System.currentTimeMillis()));

			final DatagramPacket dp = response.getDatagramPacket();
			// The reply goes back to the address and port the request came from.
			dp.setPort(request.getPort());
			dp.setAddress(request.getAddress());
			socket.send(dp);
		}
	}

	/** Shuts down the NTP server. */
	public void stop() {
		// The flag is cleared before closing so the loop treats the resulting socket exception as
		// shutdown and exits.
		running = false;
		if (socket != null) {
			socket.close();
			socket = null;
		}
		outputIsStarted.set(false);
	}
}
