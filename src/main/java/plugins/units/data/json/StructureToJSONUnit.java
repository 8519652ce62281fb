/*
 * Serializes the Structure on the input port into a JSON string on the output port, on every run.
 * execute passes the structure and the pretty-printing flag to convertToJSON. That method turns
 * the Structure into a map with toMap and writes the map with the shared mapper, indented when the
 * flag is set. A serialization failure is logged, leaves the previous output untouched and fires
 * no trigger.
 */
package plugins.units.data.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.BooleanPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.BooleanPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

@UnitDoc(doc = "Converts a hierarchial Structure into JSON String")
@UnitPluginImpl( name = "Structure to JSON", version = "1.0", uid = -8552880913102530339L )
public class StructureToJSONUnit extends UnitPlugin {
    
    protected static final long serialVersionUID = -8552880913102530339L;
    
    /**
     * Shared by all instances of this unit; built by JSONObjectMapperFactory, so Color values are
     * written as strings and empty beans do not make writing fail.
     */
    private static ObjectMapper mapper = JSONObjectMapperFactory.create();

    @PortDoc(doc = "Input Structure")
    @StructurePortParam( isInput = true, name = "Structure", uid = "stru" )
    public StructurePort inputStructure;

    @PortDoc(doc = "Improves human-readability of the Output")
    @BooleanPortParam( isInput = true, name = "Pretty Printing", value = false, uid="prty" )
    public BooleanPort inputPrettyPrinting;

    @PortDoc(doc = "Resulting JSON String")
    @StringPortParam( isOutput = true, name = "Output JSON", uid = "resu" )
    public StringPort outputString;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] {
                UnitCategory.DATA
        };
    }

    @Override
    public void execute( Workflow _workflow ) {
        try {
            String json = convertToJSON(inputStructure.get(), inputPrettyPrinting.get());
            outputString.set(json);
            setDefaultOutputTrigger();
        } catch ( JsonProcessingException _e ) {
            Logging.logException( _e );
        }
    }

    /**
     * Returns compact JSON, or indented multi-line JSON from Jackson's default pretty printer when
     * _isPrettyPrinting is true. Throws JsonProcessingException if a value inside the map cannot
     * be written.
     */
    private static String convertToJSON(Structure _struct, boolean _isPrettyPrinting) throws JsonProcessingException{

        String jsonInString;
        if(_isPrettyPrinting) {
            jsonInString = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(_struct.toMap());
        } else {
            jsonInString = mapper.writeValueAsString(_struct.toMap());
        }
        
        return jsonInString;
    }
}
