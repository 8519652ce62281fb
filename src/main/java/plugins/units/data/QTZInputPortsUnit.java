/*
 * Turns the "inputParameters" dictionary of a property-list file into ports. Each entry holding a
 * number, string or color gets two ports: a typed dynamic input holding that value, and a
 * structure output carrying the entry's key, a type code and the value. After a rebuild, an edit
 * on a generated input is copied into its paired output through portMap. Parsing runs in execute
 * while doUpdate is set, which startUp and a new file path do. It also runs at once when the path
 * or the instant flag changes while the instant flag is true. A CRC32 of the file bytes is kept so
 * that an unchanged file does not rebuild the ports.
 */
package plugins.units.data;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitObserver;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Variable;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.ColorPort;
import com.toolsonair.core.workflow.model.port.DoublePort;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;

import java.awt.Color;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.CRC32;

@UnitDoc(doc = "Parses a QTZ file and generates input and output ports for each published input port.")
@UnitPluginImpl(version = "1.0", name = "QTZ Input Ports",
                defaultInputTriggerUid = "trgr",
                defaultOutputTriggerUid = "comp",
                uid = -5458927606302441058L)
public class QTZInputPortsUnit extends UnitPlugin {
 final protected static long serialVersionUID = -5458927606302441058L;
 /**
  * Type codes stored in the "type" member of each output structure; parseQTZ writes STRING,
  * INTEGER, DOUBLE, BOOL and COLOR.
  */
 public final static int STRING = 0;
 public final static int INTEGER = 1;
 public final static int DOUBLE = 2;
 public final static int BOOL = 3;
 public final static int INDEX = 4;
 public final static int DICTIONARY = 5;
 public final static int ARRAY = 6;
 public final static int TIMECODE = 7;
 public final static int COLOR = 8;

 public final static String ROOT_PARAMS = "inputParameters";

 @PortDoc(doc = "Input File")
 @StringPortParam(isInput = true, name = "QTZ File", uid = "qtz_")
 public StringPort inputQTZ;

 @PortDoc(doc = "If set to true the QTZ is read instantly")
 @BooleanPortParam(isInput = true, name = "Update instantly", uid = "upda")
 public BooleanPort inputInstant;

 /**
  * Ports added by the last parse, so that clearPublishedPorts removes these and leaves the fixed
  * ports in place.
  */
 private final ArrayList<Port<?>> publishedInputPorts = new ArrayList<>();
 private final ArrayList<Port<?>> publishedOutputPorts = new ArrayList<>();

 /**
  * Pairs each generated input with its structure output so onValueChanged can forward edits.
  */
 private final HashMap<Port<?>, StructurePort> portMap = new HashMap<>();

 /**
  * CRC32 of the file behind the current ports, or 0 after the ports were cleared.
  */
 private long savedCRC;
 private boolean doUpdate;

 public QTZInputPortsUnit() {
     super();
 }

 @Override
 public UnitCategory[] getCategories() {
  return new UnitCategory[]{UnitCategory.DATA};
 }

 @Override
 protected void setupPorts() {
  setInputValueChangeListener((_port) -> {
   onValueChanged(_port);
  });
 }

 @Override
 public boolean startUp(Workflow _workflow, long _delay) {
  doUpdate = true;
  return super.startUp(_workflow, _delay);
 }

 @Override
 public void execute(Workflow _workflow) {
  // With no path the generated ports are removed; with unchanged file contents parseQTZ returns
  // right after the checksum.
  if (doUpdate) {
   if (!inputQTZ.isEmpty()) {
    parseQTZ(inputQTZ.get());
   } else {
    clearPublishedPorts();
   }
  }
  setDefaultOutputTrigger();
 }

 public void onValueChanged(Variable<?> _port) {
  if (_port == inputQTZ) {
   if (inputInstant.get() && !inputQTZ.get().isEmpty())
    parseQTZ(inputQTZ.get());
   else if (inputQTZ.get().isEmpty())
    clearPublishedPorts();
   // Set even after an instant parse, so the next execute reads the file again; an unchanged
   // checksum makes that read return before any port is touched.
   doUpdate = true;
  } else if (_port == inputInstant) {
   if (inputInstant.get() && !inputQTZ.get().isEmpty())
    parseQTZ(inputQTZ.get());
  } else if (portMap.containsKey(_port)) {
   // The new value replaces the "value" member of the paired structure, and the broadcast tells
   // listeners of that output that it changed.
   StructurePort dstPort = portMap.get(_port);
   dstPort.get().addMember("value", _port.getValue());
   dstPort.broadcastValueChange();
  }
 }

 /**
  * Zeroing savedCRC makes the next parse rebuild instead of matching the checksum of ports that no
  * longer exist.
  */
 private void clearPublishedPorts() {
  for (Port<?> port : publishedInputPorts)
   removeInput(port);
  publishedInputPorts.clear();
  for (Port<?> port : publishedOutputPorts)
   removeOutput(port);
  publishedOutputPorts.clear();
  savedCRC = 0;
  broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
 }

 @SuppressWarnings("unchecked")
 private void parseQTZ(String _fileName) {
  // Cleared before reading, so a failed read is not retried on every execute until the path
  // changes or the unit starts up again.
  doUpdate = false;
  long crc;
  try {
   crc = checksumMappedFile(_fileName);
  } catch (IOException e) {
   error("error reading input file " + _fileName + ": " + e.getMessage());
   clearPublishedPorts();
   return;
  }
  // Same bytes as the current ports: nothing is rebuilt and no change is broadcast.
  if (savedCRC == crc)
   return;
  portMap.clear();
  clearPublishedPorts();
  savedCRC = crc;
  try {
   NSObject root = PropertyListParser.parse(new File(_fileName));
   if (root instanceof NSDictionary) {
    NSObject root_params = ((NSDictionary) root).get(ROOT_PARAMS);
    if (root_params instanceof NSDictionary) {
     NSDictionary dict = (NSDictionary) root_params;
     String[] keys = dict.allKeys();
     // Both uid counters advance for every key, skipped or not, so uids follow position in
     // allKeys; the third key gets 100002 and 200002.
     long ip_uid = 100000;
     long op_uid = 200000;
     for (String key : keys) {
      Variable variable = null;
      StructurePort o_port = new StructurePort(this, key, op_uid);
      Structure oStruct = o_port.get();
      oStruct.addMember("key", key);
      NSObject obj = dict.get(key);
      // Exact class comparison; values of other plist classes, such as arrays or dates, reach the
      // error branch at the end.
      if (obj.getClass().equals(NSNumber.class)) {
       NSNumber num = (NSNumber) obj;
       switch (num.type()) {
        case NSNumber.INTEGER:
         variable = new IntegerPort(this, key, num.intValue(), ip_uid);
         oStruct.addMember("type", INTEGER);
         oStruct.addMember("value", num.intValue());
         break;
        case NSNumber.REAL:
         variable = new DoublePort(this, key, num.doubleValue(), ip_uid);
         oStruct.addMember("type", DOUBLE);
         oStruct.addMember("value", num.doubleValue());
         break;
        case NSNumber.BOOLEAN:
         variable = new BooleanPort(this,
                                    key,
                                    num.boolValue(),
                                    ip_uid);
         oStruct.addMember("type", BOOL);
         oStruct.addMember("value", num.boolValue());
         break;
        default:
         error("unsupported NSNumber type: " + num.type());
         break;

       }
      } else if (obj.getClass().equals(NSString.class)) {
       NSString str = (NSString) obj;
       variable = new StringPort(this, key, str.getContent(), ip_uid);
       oStruct.addMember("type", STRING);
       oStruct.addMember("value", str.getContent());
      } else if (obj.getClass().equals(NSDictionary.class)) {
       // A dictionary counts as a color only when red, green, blue and alpha are all present, each
       // read as a float in the 0 to 1 range that java.awt.Color requires.
       NSDictionary d = (NSDictionary) obj;
       NSObject r = d.get("red");
       NSObject g = d.get("green");
       NSObject b = d.get("blue");
       NSObject a = d.get("alpha");
       if (r != null && g != null && b != null && a != null) {
        Color rgb = new Color(((NSNumber) r).floatValue(),
                              ((NSNumber) g).floatValue(),
                              ((NSNumber) b).floatValue(),
                              ((NSNumber) a).floatValue());
        variable = new ColorPort(this, key, rgb, ip_uid);
        oStruct.addMember("type", COLOR);
        oStruct.addMember("value", rgb);
       } else {
        error("unsupported object class: " + obj.getClass().getName());
       }
      } else {
       error("unsupported object class: " + obj.getClass().getName());
      }

      // Only entries that produced an input get published; the structure output built for a
      // skipped entry is dropped.
      if (variable != null && o_port != null) {
       publishedInputPorts.add((Port<?>) variable);
       addDynamicInput((Port<?>) variable);
       publishedOutputPorts.add(o_port);
       o_port.setNoReset(true);
       addDynamicOutput(o_port);
       portMap.put((Port<?>) variable, o_port);
      }
      ip_uid++;
      op_uid++;
     }
    }
   }
  } catch (Exception e) {
   error("QTZ parsing error: " + e.getMessage());
  } finally {
   // Runs on success and on error, after clearPublishedPorts has already announced the emptied
   // layout.
   broadcastChange(UnitObserver.ChangeType.PORTS_REBUILT, 0);
  }
 }

 /**
  * Maps the whole file read-only and feeds it byte by byte into a CRC32. The sign-extended int
  * does no harm, since CRC32.update(int) uses only the low eight bits. The result lies between 0
  * and 2^32-1.
  */
 private static long checksumMappedFile(String filepath) throws IOException {
  try (FileInputStream inputStream = new FileInputStream(filepath);
   FileChannel fc = inputStream.getChannel();) {
   int len = (int) fc.size();
   MappedByteBuffer buffer = fc.map(FileChannel.MapMode.READ_ONLY, 0, len);
   CRC32 crc = new CRC32();
   int cnt = 0;
   while (cnt < len) {
    int i = buffer.get(cnt);
    crc.update(i);
    cnt++;
   }
   return crc.getValue();
  }
 }
}
