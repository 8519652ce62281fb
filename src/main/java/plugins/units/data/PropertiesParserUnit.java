/*
 * Turns the text on the "Properties Data" input into a flat Structure with one member per property
 * key. Each execute resets the output, loads the text through PropertyFile, and copies every key
 * and its value into a new Structure. It then fires the default output trigger. Empty input or a
 * parse failure leaves the output in its reset state, and failures are only logged.
 */
package plugins.units.data;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.lib.PropertyFile;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

@UnitPluginImpl(name = "Properties Parser", uid = 6968113075195044518L, version = "1.0")
@UnitDoc(doc = "Parses Properties (key/value text files) content and generates a flat Structure.")
public class PropertiesParserUnit extends UnitPlugin {

    protected static final long serialVersionUID = 6968113075195044518L;

    @PortDoc(doc = "Input data containing well formed properties")
    @StringPortParam(uid = "prop", name = "Properties Data", isInput = true)
    public StringPort inputProperties;

    @PortDoc(doc = "Output Structure generated from input properties data")
    @StructurePortParam(uid = "stru", name = "Structure", isOutput = true)
    public StructurePort outputStructure;

    /**
     * {@inheritDoc}
     */
    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] { UnitCategory.DATA };
    }

    @Override
    protected void setupPorts() {
        // Hides the input from the inspector, so its content arrives only through connections.
        inputProperties.setIsInspectorVisible(false);
    }

    @Override
    public void execute(Workflow _workflow) {
        parseProperties(inputProperties.get());
        // Fires after parsing even when the input was empty or failed to parse.
        setDefaultOutputTrigger();
    }

    private void parseProperties(String _props) {
        // Resetting first means an early return or a caught exception never leaves the previous
        // Structure on the output.
        outputStructure.safeReset();
        if (_props.isEmpty()) {
            return;
        }

        try {
            // The text is encoded as UTF-8 bytes so that PropertyFile can read it as a stream.
            InputStream inputStream = new ByteArrayInputStream(_props.getBytes(StandardCharsets.UTF_8));
            PropertyFile prop_file = new PropertyFile(inputStream);


            Structure prop_struct = new Structure();
            Enumeration<?> keys = prop_file.getKeys();
            while (keys.hasMoreElements()){
                // Keys are cast to String. Each key becomes a top-level member, so a key like a.b
                // stays as one flat name and is not nested.
                String k = (String)keys.nextElement();
                prop_struct.addMember(k, prop_file.get(k));
            }

            outputStructure.set(prop_struct);
        } catch (Exception e) {
            // Any exception from reading or copying is logged here. The output stays reset.
            Logging.logException("Property parser error: ", e);
        }
    }
}
