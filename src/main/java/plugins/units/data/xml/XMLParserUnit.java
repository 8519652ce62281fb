/*
 * Turns an XML string into a tree of nested Structure objects, one per element, and lists the
 * distinct attribute names it finds. The workflow calls execute, which parses only after startUp
 * or an input change has set doProcess, so an unchanged input is not parsed again. parseXML tidies
 * the text, opens a StAX event reader and passes it to the recursive process method. Each process
 * call consumes the events up to its element's end tag, and every level shares the attrs list.
 * Afterwards the root may be renamed and both outputs are set.
 */
package plugins.units.data.xml;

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

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

@UnitDoc(doc = "Parses XML content and generates hierarchial Structures.")
@UnitPluginImpl(name = "XML Parser", uid = -2635254989240236436l, version = "1.0")
public class XMLParserUnit extends UnitPlugin {

	protected static final long serialVersionUID = -2635254989240236436L;

	public static final String CDATA_STRING = "CDATA";

	@PortDoc(doc = "Input data containing well formed XML")
	@StringPortParam(name = "XML String", uid = "xml_", isInput = true)
	public StringPort inputXML;

	@PortDoc(doc = "Name of root node")
	@StringPortParam(name = "Root Name", uid = "root", isInput = true)
	public StringPort inputRootName;

	@PortDoc(doc = "Attribute prefix")
	@StringPortParam(name = "Attribute Prefix", uid = "atrp", isInput = true)
	public StringPort inputAttrPrefix;

	@PortDoc(doc = "Output Structure generated from input XML data")
	@StructurePortParam(name = "Output", uid = "stru", isOutput = true)
	public StructurePort outputStructure;

	@PortDoc(doc = "Outputs all attributes")
	@StringPortParam(name = "Attributes", uid = "attr", isOutput = true)
	public StringPort outputAttributes;

	private boolean doProcess = false;
	/**
	 * Created anew by each parseXML run and added to from every recursion level of process; holds
	 * each attribute name once, in order of first appearance.
	 */
	private ArrayList<String> attrs = null;


	@Override
	public boolean startUp(Workflow _workflow, long _delay) {
		doProcess = true;
		return super.startUp(_workflow, _delay);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[]{UnitCategory.DATA};
	}

	@Override
	protected void setupPorts() {
		setInputValueChangeListener(_port -> {
			doProcess = true;
		});
	}

	@Override
	public void execute(Workflow _workflow) {
		if (doProcess) {
			parseXML(inputXML.get());
			doProcess = false;
		}
		// The trigger is set on every call, whether or not a parse took place.
		setDefaultOutputTrigger();
	}

	private void parseXML(String _xml) {
		// Cleared first so a null, empty or failing input leaves no stale structure on the output;
		// the attribute output is not touched on those paths and keeps its last value.
		outputStructure.safeReset();
		if (_xml == null || _xml.isEmpty()) {
			error("xml == null or empty");
			return;
		}

		// Drops whitespace that sits only between a '>' and the next '<', e.g. "<a>\n  <b/></a>"
		// becomes "<a><b/></a>", so indentation produces no character events; text containing
		// other characters is kept.
		String xmlString = _xml.replaceAll("\\>\\s*\\<", "><");

		try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// do not resolve external entities
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// one character event per text, also around an entity reference
			inputFactory.setProperty(XMLInputFactory.IS_COALESCING, true);

			// The text is read as characters, so an encoding named in its declaration is not applied.
			XMLEventReader eventReader = inputFactory.createXMLEventReader(new StringReader(xmlString));
			Structure xmlStruct = new Structure();

			// collect all attributes for output port
			attrs = new ArrayList<>();

			// The top call has no grandparent and no enclosing element; the root element becomes
			// the first member of xmlStruct.
			process(eventReader, xmlStruct, null, null);

			// create new structure with input name as root
			if (!inputRootName.getStringValue().isEmpty()) {
				// Member 0 is the root element; when the root held only text, e.g. "<r>x</r>",
				// process has replaced it with the String "x", which is not a Structure, so an
				// error is logged while xmlStruct is still output unchanged.
				Object root = xmlStruct.getMemberAtIndex(0);
				if (root instanceof Structure) {
					xmlStruct.clear();
					xmlStruct.addMember(inputRootName.getStringValue(), root);
				}
				else {
					error("malformatted structure");
				}
			}
			outputStructure.set(xmlStruct);

			String attrString = attrs.toString();
			// The list prints as "[id, name]"; cutting the first and last characters leaves "id,
			// name", and an empty list gives an empty string.
			outputAttributes.setStringValue(attrString.substring(1, attrString.length() - 1));
		}
		catch (Exception e) {
			error("XML parser error: " + e.getMessage());
		}
	}

	/**
	 * Reads events until the end tag of _xmlParent, or to the end of input for the top call, so
	 * each recursive call consumes exactly one element's content. _parentStruct receives the
	 * children and attributes, and _grandparentStruct is the structure that holds _parentStruct;
	 * both are needed because text can replace the parent itself inside the grandparent.
	 */
	private void process(XMLEventReader eventReader, Structure _parentStruct, Structure _grandparentStruct, StartElement _xmlParent) throws XMLStreamException {
		// Set when this element's text has replaced its structure in the grandparent, so a later
		// child element can put the structure back; it lives only for this element's call.
		String unlinkedParentKey = null;

		while(eventReader.hasNext()) {
			XMLEvent event = eventReader.nextEvent();

			if (event.isStartElement()) {
				Structure childStruct = new Structure();

				StartElement startElement = event.asStartElement();
				Iterator<Attribute> attributes = startElement.getAttributes();

				// add attributes to structure
				while(attributes.hasNext()) {
					Attribute attribute = attributes.next();
					// Attributes are stored under their local name without the prefix; the prefix
					// applies only to the names listed on the attribute output.
					childStruct.addMember(attribute.getName().getLocalPart(), attribute.getValue());

					String attrName = attribute.getName().getLocalPart();
					if (!inputAttrPrefix.get().isEmpty()) {
						attrName = inputAttrPrefix.get() + attrName;
					}
					if (!attrs.contains(attrName)) {
						attrs.add(attrName);
					}
				}

				// add child structure to parent
				String key = startElement.getName().getLocalPart();
				
				Object obj = _parentStruct.getMemberWithKey(key);
				// When a repeated element name already maps to a list, the new child is appended
				// to that list.
				if (obj instanceof ArrayList) {
					ArrayList<Object> arr = (ArrayList<Object>) obj;
					arr.add(childStruct);
				}
				else {
					_parentStruct.addMember(key, childStruct, false);
	
					// relink parent structure that was replaced by its cdata value in the grandparent
					if (_grandparentStruct != null && !_grandparentStruct.hasMember(_parentStruct)) {
						// Mixed content such as "<p>x<b/></p>": the text x replaced p with "x" in
						// the grandparent, and when b arrives p is added back under its key, with
						// the value addMember returns kept in p under CDATA.
						if (unlinkedParentKey != null) {
							_parentStruct.addMember(CDATA_STRING, _grandparentStruct.addMember(unlinkedParentKey, _parentStruct));
						}
					}
				}

				// The recursive call returns at this element's end tag, and the loop then
				// continues with the next sibling.
				process(eventReader, childStruct, _parentStruct, startElement);
			}
			else if (event.isEndElement()) {
				return;
			}
			else if (event.isStartDocument() || event.isEndDocument()) {
				// nothing to do
			}
			else if (event.isCharacters()) {
				// Text outside any element is named CDATA; text inside an element takes that
				// element's local name, which is the key its structure has in the grandparent.
				String name = CDATA_STRING;
				if (_xmlParent != null) {
					name = _xmlParent.getName().getLocalPart();
				}
				String cdata = event.asCharacters().getData();

				// link cdata to parent structure or add cdata with parent key to grandparent structure
				if (_grandparentStruct != null) {
					Object obj = _grandparentStruct.getMemberWithKey(name);

					if (obj != null) {
						if (obj == _parentStruct) {
							unlinkedParentKey = name;

							// An element with no attributes or children so far becomes a plain
							// value: "<n>5</n>" gives n = "5" in the grandparent, while "<n
							// id=\"1\">5</n>" gives n = {id: "1", CDATA: "5"}.
							if (_parentStruct.getMemberCount() == 0) {
								_grandparentStruct.addMember(name, cdata);
							}
							else {
								_parentStruct.addMember(CDATA_STRING, cdata);
							}						
						}
						else if (obj instanceof ArrayList) {
							ArrayList<Object> arr =  (ArrayList<Object>) obj;

							if (_parentStruct.getMemberCount() == 0) {
								// The element's structure is the last entry in the list, since it
								// was appended just before this call, so swapping it for the text
								// keeps the sibling order.
								arr.remove(_parentStruct);
								arr.add(cdata);
							}
							else {
								_parentStruct.addMember(CDATA_STRING, cdata);
							}
						}
						else if (obj instanceof Structure) {
							info("invalid object");
						}
						else {
							_grandparentStruct.addMember(name, cdata, false);
						}
					}
					else {
						_grandparentStruct.addMember(name, cdata);
					}
				}
				else {
					// parent structure cannot have cdata without grandparent
					error("XML parse error: did not get node");
					// Only the top call has no grandparent, so this is text beside the root
					// element, kept under the CDATA key of the top structure.
					_parentStruct.addMember(name, cdata);
				}
			}
			else if (event.isAttribute()) {
				// nothing to do
			}
			else if (event.isEntityReference()) {
				// nothing to do
			}
			else if (event.isNamespace()) {
				// nothing to do
			}
			else if (event.isProcessingInstruction()) {
				// nothing to do
			}
			else {
				warn("unknown / unhandled event: " + event + ", location: " + event.getLocation());
			}
		}
	}

}
