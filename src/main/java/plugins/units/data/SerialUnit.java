/*
 * Connects the workflow to one serial device through jSerialComm. The available system ports fill
 * the Serial Port index input. startUp refreshes that list, opens the selected port with the
 * settings chosen in the other index inputs, and starts a watcher on /dev that refreshes the list
 * when a matching device node appears or disappears. Each execute passes the bytes waiting on the
 * open port to the Bytes output, while a change on Send Bytes writes its bytes out immediately.
 * The chosen port's system name is stored beside its index, so postLoadHook can find the same
 * device after the list has reordered.
 */
package plugins.units.data;

import com.fazecast.jSerialComm.SerialPort;
import com.toolsonair.core.app.OnCoreApplicationBase;
import com.toolsonair.core.lib.DirectoryWatcher;
import com.toolsonair.core.lib.DirectoryWatcherListener;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ByteBufferPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.index.IndexPort;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.ByteBufferPortParam;
import com.toolsonair.core.workflow.model.port.param.IndexPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.nio.file.FileSystems;
import java.nio.file.Path;

@UnitDoc(doc = "Serial unit. Interface with Serial interfaces")
@UnitPluginImpl(uid = 6554721991944425250L, name = "Serial Interface",
                version = "1.0",
                defaultInputTriggerUid = "itrg",
                defaultOutputTriggerUid = "otrg")
public class SerialUnit extends UnitPlugin implements DirectoryWatcherListener {

    /**
     * A file in these directories whose name starts with one of the prefixes counts as a serial
     * device for the watcher.
     */
    private static final String DEVICE_DIR_OSX = "/dev";
    private static final String[] DEVICE_PREFIXES_OSX = new String[]{"tty.", "cu."};

    private static final String DEVICE_DIR_LINUX = "/dev";
    private static final String[] DEVICE_PREFIXES_LINUX = new String[]{"ttyS", "ttyUSB", "ttyACM"};

    final protected static long serialVersionUID = 6554721991944425250L;

    @PortDoc(doc = "Port of the Serial device")
    @IndexPortParam(isInput = true, name = "Serial Port", uid = "iser")
    public IndexPort inputSerialPort;
    @PortDoc(doc = "Name of the Serial device port")
    @StringPortParam(isInput = true, name = "Serial Port Name", uid = "sern")
    public StringPort inputSerialPortName;
    @PortDoc(doc = "Baud Rate")
    @IndexPortParam(isInput = true, name = "Baud Rate", uid = "baud")
    public IndexPort inputBaudRate;
    @PortDoc(doc = "Data Bits")
    @IndexPortParam(isInput = true, name = "Data Bits", uid = "bits")
    public IndexPort inputDataBits;
    @PortDoc(doc = "Stop Bits")
    @IndexPortParam(isInput = true, name = "Stop Bits", uid = "stop")
    public IndexPort inputStopBits;
    @PortDoc(doc = "Parity")
    @IndexPortParam(isInput = true, name = "Parity", uid = "pari")
    public IndexPort inputParity;
    @PortDoc(doc = "Enable or disable flow control")
    @IndexPortParam(isInput = true, name = "Flow Control", uid = "flow")
    public IndexPort inputFlowControl;
    @PortDoc(doc = "Bytes which will be sent")
    @ByteBufferPortParam(isInput = true, name = "Send Bytes", uid = "ibyt")
    public ByteBufferPort inputBytes;
    @PortDoc(doc = "Resulting Bytes")
    @ByteBufferPortParam(isOutput = true, name = "Bytes", uid = "obyt")
    public ByteBufferPort outputBytes;
    @PortDoc(doc = "True when connection has been opened")
    @BooleanPortParam(isOutput = true, name = "Open", uid = "open")
    public BooleanPort outputPortIsOpen;

    /**
     * Port chosen by the last openPort; it stays referenced after closing or after a failed open,
     * so later setting changes and execute still reach it.
     */
    private SerialPort commPort = null;
    /**
     * Latest result of SerialPort.getCommPorts; the Serial Port index and its items refer to
     * positions in this array.
     */
    private SerialPort[] serialPorts = null;

    private final String devicePath;
    private final String[] devicePrefixes;
    private final DirectoryWatcher watcher;

    /**
     * Each label array matches the value array beside it position by position, and an index input
     * selects the same position in both; baud index 2 shows "9600" and passes 9600.
     */
    int[] baudRates = new int[]{2400, 4800, 9600, 14400, 19200, 28800, 38400, 56000, 57600, 115200};
    String[] baudRatesStr = new String[]{"2400", "4800", "9600", "14400", "19200", "28800", "38400", "56000", "57600", "115200"};
    int[] dataBitValues = new int[]{5, 6, 7, 8, 9};
    String[] dataBitStr = new String[]{"5", "6", "7", "8", "9"};
    int[] parityValues = new int[]{SerialPort.NO_PARITY, SerialPort.ODD_PARITY, SerialPort.EVEN_PARITY, SerialPort.MARK_PARITY, SerialPort.SPACE_PARITY};
    String[] parityStr = new String[]{"No Parity", "Odd", "Even", "Mark", "Space"};
    int[] stopBitValues = new int[]{SerialPort.ONE_STOP_BIT, SerialPort.ONE_POINT_FIVE_STOP_BITS, SerialPort.TWO_STOP_BITS};
    String[] stopBitStr = new String[]{"1 Stop Bit", "1.5 Stop Bits", "2 Stop Bits"};
    /**
     * Every choice after the first enables a pair of flags together, such as CTS and RTS for index
     * 1.
     */
    int[] flowControlValues = new int[]{SerialPort.FLOW_CONTROL_DISABLED, SerialPort.FLOW_CONTROL_CTS_ENABLED | SerialPort.FLOW_CONTROL_RTS_ENABLED, SerialPort.FLOW_CONTROL_DSR_ENABLED | SerialPort.FLOW_CONTROL_DTR_ENABLED, SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED,};
    String[] flowControlStr = new String[]{"Disabled", "RTS/CTS", "DTR/DSR", "XON/XOFF"};

    public SerialUnit() {
        super();
        // The platform chooses only the name prefixes; both directories are /dev.
        if (OnCoreApplicationBase.isOSX) {
            devicePath = DEVICE_DIR_OSX;
            devicePrefixes = DEVICE_PREFIXES_OSX;
        } else {
            devicePath = DEVICE_DIR_LINUX;
            devicePrefixes = DEVICE_PREFIXES_LINUX;
        }
        // Created here but running only between startUp and shutDown; the mask limits events to
        // creations and deletions.
        watcher = new DirectoryWatcher(FileSystems.getDefault().getPath(devicePath), DirectoryWatcher.CREATE | DirectoryWatcher.DELETE);
        watcher.addListener(this);
    }

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[]{UnitCategory.DATA};
    }

    @Override
    public boolean startUp(Workflow _workflow, long _delay) {
        // Refreshed before opening so the selected index refers to the devices present now.
        updateSerialPorts();
        openPort();
        watcher.start();
        return super.startUp(_workflow, _delay);
    }

    @Override
    public boolean shutDown(Workflow _workflow) {
        closePort();
        watcher.stop();
        return super.shutDown(_workflow);
    }

    @Override
    protected void setupPorts() {
        // Hidden from the workflow; it is written from the index in onValueChanged and read back
        // in postLoadHook.
        inputSerialPortName.setIsWorkflowVisible(false);
        inputBaudRate.setItems(baudRatesStr);
        // Defaults pick 9600 baud, one stop bit, no parity, no flow control and 8 data bits from
        // the tables above.
        inputBaudRate.set(2);
        inputStopBits.setItems(stopBitStr);
        inputStopBits.set(0);
        inputParity.setItems(parityStr);
        inputParity.set(0);
        inputFlowControl.setItems(flowControlStr);
        inputFlowControl.set(0);
        inputDataBits.setItems(dataBitStr);
        inputDataBits.set(3);
        updateSerialPorts();
        // Stays off until the end of postLoadHook, after the saved index has been reconciled with
        // the saved name.
        inputSerialPort.setBroadcastValueChanges(false);
        setInputValueChangeListener( (_port) -> {onValueChanged(_port);});
    }

    @Override
    public void postLoadHook() {
        // If no ports are present, the length is zero and this sets the index to -1; the name
        // check below then reports the saved port as not available.
        if (inputSerialPort.get() >= serialPorts.length) { // saved index is beyond the available ports
            inputSerialPort.set(serialPorts.length - 1);
        }
        // When the name at the saved index differs from the saved name, or no ports exist, the
        // list is searched by name; a device saved at index 2 that now sits at 0 is selected at 0.
        if (serialPorts.length == 0 || !inputSerialPortName.get().equals(serialPorts[inputSerialPort.get()].getSystemPortName())) {
            int i;
            for (i = 0; i < serialPorts.length; ++i) {
                SerialPort sPort = serialPorts[i];
                if (sPort.getSystemPortName().equals(inputSerialPortName.get())) {
                    inputSerialPort.set(i);
                    break;
                }
            }
            // Only reached with i equal to the length when no name matched, since a match breaks
            // out early.
            if (i >= serialPorts.length) {
                error("saved serial Port is not available");
            }
        }
        inputSerialPort.setBroadcastValueChanges(true);
    }

    @Override
    public void execute(Workflow _workflow) {
        // Reads only from an open port with bytes waiting, sizing the buffer by a second
        // bytesAvailable call; otherwise the output keeps its last value, and the trigger fires on
        // every run.
        if (commPort != null) {
            int availableBytes = commPort.bytesAvailable();
            if (commPort.isOpen() && availableBytes > 0) {
                byte[] readBuffer = new byte[commPort.bytesAvailable()];
                commPort.readBytes(readBuffer, readBuffer.length);
                outputBytes.setValue(readBuffer);
            }
        }
        setDefaultOutputTrigger();
    }

    /**
     * Replaces the array and the index items with the current system names in getCommPorts order;
     * the selected index is not adjusted here.
     */
    private void updateSerialPorts() {
        serialPorts = SerialPort.getCommPorts();
        String[] portNames = new String[serialPorts.length];
        for (int i = 0; i < serialPorts.length; i++) {
            portNames[i] = serialPorts[i].getSystemPortName();
        }
        inputSerialPort.setItems(portNames);
    }

    /**
     * The open output is cleared only when a port was actually open.
     */
    private void closePort() {
        if (commPort != null && commPort.isOpen()) {
            if (!commPort.closePort()) {
                error("Could not close Serial Port: " + commPort.getSystemPortName());
            }
            outputPortIsOpen.set(false);
        }
    }

    private void openPort() {
        // Closing first keeps at most one device open for this unit.
        closePort();
        // An out-of-range saved index is clamped to the last port (-1 with none) and nothing is opened.
        if (inputSerialPort.get() < 0 || inputSerialPort.get() >= serialPorts.length) { // saved index is beyond the available ports
            inputSerialPort.set(serialPorts.length - 1);
            return;
        }
        commPort = serialPorts[inputSerialPort.get()];
        // Parameters go in the order baud rate, data bits, stop bits, parity, each looked up
        // through the current index of its input.
        commPort.setComPortParameters(baudRates[inputBaudRate.get()], dataBitValues[inputDataBits.get()], stopBitValues[inputStopBits.get()], parityValues[inputParity.get()]);
        commPort.setFlowControl(flowControlValues[inputFlowControl.get()]);
        // On failure commPort still refers to the unopened device, and the open output is not set
        // to true.
        if (!commPort.openPort()) {
            error("Could not open Serial Port: " + commPort.getSystemPortName());
            return;
        }
        outputPortIsOpen.set(true);
    }

    public void onValueChanged(Variable<?> _port) {
        if (_port == inputSerialPort) {
            // Stores the chosen device's system name for postLoadHook. It reopens only while
            // running; before start-up, startUp does the opening.
            inputSerialPortName.set(serialPorts[inputSerialPort.get()].getSystemPortName());
            if (isStartedUp())
                openPort();
        } else if (_port == inputSerialPortName) {
            // do not react on value change
        } else if (_port == inputBaudRate) {
            // Setting changes reach the current port directly, without reopening it.
            if (commPort != null)
                commPort.setBaudRate(baudRates[inputBaudRate.get()]);
        } else if (_port == inputDataBits) {
            if (commPort != null)
                commPort.setNumDataBits(dataBitValues[inputDataBits.get()]);
        } else if (_port == inputParity) {
            if (commPort != null)
                commPort.setParity(parityValues[inputParity.get()]);
        } else if (_port == inputStopBits) {
            if (commPort != null)
                commPort.setNumStopBits(stopBitValues[inputStopBits.get()]);
        } else if (_port == inputFlowControl) {
            if (commPort != null)
                commPort.setFlowControl(flowControlValues[inputFlowControl.get()]);
        } else if (_port == inputBytes) {
            // Sends the whole buffer in one call and logs a short write; nothing is sent while no
            // port is open.
            if (commPort != null && commPort.isOpen()) {
                byte[] data = inputBytes.getByteArray();
                int written = commPort.writeBytes(data, data.length);
                if (written != data.length)
                    error("could not write all bytes!");
            }
        }
    }

    /**
     * Tests only the file name, not the path: on Linux "/dev/ttyUSB0" matches the prefix "ttyUSB".
     */
    private boolean checkFileEvent(Path _path) {
        for (String pre : devicePrefixes) {
            if (_path.getFileName().toString().startsWith(pre)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void fileCreated(Path _path) {
        // A new device only refreshes the list; nothing is opened or switched.
        if (checkFileEvent(_path)) {
            info("new Serial device: " + _path.getFileName());
            updateSerialPorts();
        }
    }

    @Override
    public void fileModified(Path _path) {
    }

    @Override
    public void fileDeleted(Path _path) {
        // Removal only refreshes the list; commPort is not closed or changed here.
        if (checkFileEvent(_path)) {
            info("Serial device removed: " + _path.getFileName());
            updateSerialPorts();
        }
    }
}
