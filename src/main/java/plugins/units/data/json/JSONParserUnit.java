/*
 * Turns a JSON string on the input port into a Structure tree on the output port. execute parses
 * the text with the shared mapper into nested maps and lists, and parseObject converts these
 * recursively: maps become Structures and lists become ArrayLists of converted items. The
 * input-change listener sets inputChanged, so a run parses again only after new input; otherwise
 * it just fires the output trigger again. Empty input or a parse error resets the output.
 */
package plugins.units.data.json;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.toolsonair.core.lib.Logging;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

@SuppressWarnings("rawtypes")
@UnitDoc(doc = "Parses JSON content and generates hierarchical Structures.")
@UnitPluginImpl( name = "JSON Parser", uid = -2958544590823042988L, version = "1.0" )
public class JSONParserUnit extends UnitPlugin {

    protected static final long serialVersionUID = -2958544590823042988L;

    private static final ObjectMapper mapper = JSONObjectMapperFactory.create();
    
    @PortDoc(doc = "Input data containing well formed JSON")
    @StringPortParam( isInput = true, name = "JSON Data", uid = "json")
    public StringPort inputJSON;

    @PortDoc(doc = "Output Structure generated from input JSON data")
    @StructurePortParam( isOutput = true, name = "Structure", uid = "stru" )
    public StructurePort outputStructure;

    /**
     * Starts true so that the first execute parses even if no change event has arrived yet.
     */
    private boolean inputChanged = true;

    @Override
    public UnitCategory[] getCategories() {
        return new UnitCategory[] {
                UnitCategory.DATA
        };
    }

    @Override
    protected void setupPorts() {
        // Any input value change marks the JSON for reparsing on the next execute.
        setInputValueChangeListener( _port -> {
            inputChanged = true;
        } );
    }

    @Override
    public boolean startUp( Workflow _workflow, long _delay ) {
        return super.startUp( _workflow, _delay );
    }

    @Override
    public void execute( Workflow _workflow ) {
        if ( inputChanged ) {
            // Only a truly empty string takes this branch; whitespace-only input is trimmed and
            // reaches the parser. The output is cleared but the trigger still fires, and
            // inputChanged stays true.
            if ( inputJSON.get().isEmpty() ) {
                outputStructure.safeReset();
                setDefaultOutputTrigger();
            } else {
                String jsonstring = inputJSON.get().trim();
                try{
                    // wrap a top-level array so it can be read as a map
                    if(jsonstring.startsWith("[") && jsonstring.endsWith("]")) {
                        // For example [1,2] becomes { "object": [1,2]}, giving a Structure with
                        // one member "object" that holds a list.
                        jsonstring = "{ \"object\": " + jsonstring + "}";
                    }
                    
                    // Any IOException from Jackson, including malformed text, goes to the catch,
                    // which logs it and resets the output without firing a trigger.
                    Map<String, Object> jsonMap = mapper.readValue(jsonstring, Map.class);
                    Object struct = parseObject(jsonMap);
                    if(struct instanceof Structure) {
                        outputStructure.set(struct);
                    }
                    else {
                        outputStructure.get().addMember("0", struct);
                    }
                    setDefaultOutputTrigger();
                    // Clearing the flag only after success means a failed parse leaves it true, so
                    // the next run tries again.
                    inputChanged = false;
                } catch ( IOException _e ) {
                    Logging.logException( _e );
                    outputStructure.safeReset();
                }
            }
        } else {
            // Unchanged input keeps the previous output and fires the trigger again without
            // reparsing.
            setDefaultOutputTrigger();
        }
    }
    
    
    /**
     * A Map becomes a Structure with the same keys in the map's iteration order, any Iterable
     * becomes an ArrayList of converted items, and scalars or null are returned unchanged.
     * Example: {"a":[{"b":1}]} yields a Structure with a mapped to a list of one Structure with b
     * mapped to 1.
     */
    private Object parseObject(Object _object) {
        if(_object instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) _object;
            Structure child = new Structure();
            for(String key : map.keySet()) {
                child.addMember(key, parseObject(map.get(key)));
            }
            return child;
        }
        if(_object instanceof Iterable) {
            ArrayList<Object> array = new ArrayList<>();
            for(Object item : (Iterable)_object) {
                array.add(parseObject(item));
            }
            return array;
        }
        return _object;
    }

}
