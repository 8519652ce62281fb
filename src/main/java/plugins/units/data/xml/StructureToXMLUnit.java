/*
 * Converts the input Structure into an XML string through a DOM document. Any input change clears
 * the cached document and sets a flag, and the next execute rebuilds and serializes it. If startUp
 * set the flag with a document already cached, that document is serialized again. The first
 * member's key names the root unless Root Name is set. Nested Structures become child elements,
 * and lists repeat the element once per item. Keys listed in Attributes become attributes of their
 * parent, and keys named CDATA or listed in CDATA become its text content. Element or attribute
 * names that are not legal XML raise DOMException, which execute reports on the Error port.
 */
package plugins.units.data.xml;

import com.toolsonair.core.lib.Logging;
import com.toolsonair.core.workflow.model.Structure;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.IntegerPort;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.StructurePort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.IntegerPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.port.param.StructurePortParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@UnitDoc(doc = "Converts a hierarchial Structure into XML String")
@UnitPluginImpl(uid = 4600914995765498757L, name = "Structure to XML", version = "1.0")
public class StructureToXMLUnit extends UnitPlugin {

	protected static final long serialVersionUID = 4600914995765498757L;

	@PortDoc(doc = "Input Structure")
	@StructurePortParam(uid = "stru", name = "Structure", isInput = true)
	public StructurePort inputStructure;

	@PortDoc(doc = "Specify Keys which are attributes in the parent node")
	@StringPortParam(uid = "attr", name = "Attributes", isInput = true)
	public StringPort inputAttributes;

	@PortDoc(doc = "Specify Keys which are CDATA fields")
	@StringPortParam(uid = "cdat", name = "CDATA", isInput = true)
	public StringPort inputCdata;

	@PortDoc(doc = "Max Depth (max. 1024)")
	@IntegerPortParam(uid = "maxd", name = "Max. Depth", isInput = true, maximum = 1024, value = -1)
	public IntegerPort inputMaxDepth;

	@PortDoc(doc = "Name of the root node")
	@StringPortParam(uid = "root", name = "Root Name", isInput = true)
	public StringPort inputXMLRootName;

	@PortDoc(doc = "Resulting XML String")
	@StringPortParam(uid = "resu", name = "Output", isOutput = true)
	public StringPort outputString;

	@PortDoc(doc = "XML Error")
	@StringPortParam(uid = "oerr", name = "Error", isOutput = true)
	public StringPort outputError;

	/**
	 * Built once in the constructor and reused for every new document; stays null if configuration
	 * fails.
	 */
	private DocumentBuilder builder = null;
	/**
	 * Cache of the last built document; null after any input change or DOMException, which makes
	 * execute rebuild it.
	 */
	private Document document = null;
	/**
	 * Filled from comma-separated input with each entry trimmed, so " id, name " becomes [id,
	 * name].
	 */
	private final ArrayList<String> attributes = new ArrayList<String>();
	private final ArrayList<String> cdatas = new ArrayList<String>();

	/**
	 * Set on startUp and on each input change, and cleared once execute has handled it, so
	 * unchanged inputs cause no new work.
	 */
	private boolean doProcess = false;

	private final int totalMaxDepth = 1024;


	public StructureToXMLUnit() {
		try {
			builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			outputError.setStringValue(e.getMessage());
			error("error creating Structure to XML Unit: " + e.getMessage());
		}
	}

	@Override
	public boolean startUp(final Workflow _workflow, final long _delay) {
		doProcess = true;
		return super.startUp(_workflow, _delay);
	}

	@Override
	public UnitCategory[] getCategories() {
		return new UnitCategory[] {UnitCategory.DATA};
	}

	@Override
	protected void setupPorts() {
		setInputValueChangeListener(_port -> {
			if (_port == inputAttributes) {
				// An empty input yields one empty entry, which is harmless because toXML skips
				// empty keys.
				String[] attrs = inputAttributes.get().split(",");
				attributes.clear();
				for (int i = 0; i < attrs.length; i++) {
					attributes.add(attrs[i].trim());
				}
			}
			else if (_port == inputCdata) {
				String[] cdats = inputCdata.get().split(",");
				cdatas.clear();
				for (int i = 0; i < cdats.length; i++) {
					cdatas.add(cdats[i].trim());
				}
			}
			// This runs for every input, including Structure and Max. Depth, not only the two key
			// lists.
			document = null;
			doProcess = true;
		});
	}

	@Override
	public void execute(Workflow _workflow) {
		if (doProcess) {
			// This branch is reached when startUp set the flag and no input has changed since the
			// last build, so the cached document is written out again without rebuilding.
			if (document != null) {
				documentToXMLString();
			}
			else {
				try {
					convertToXML(inputStructure.get());
				} catch (DOMException e) {
					// A key or root name that is not a legal XML name fails the whole document.
					document = null;
					outputError.set(e.getMessage());
					outputString.safeReset();
				}
			}
			doProcess = false;
		}
		// The trigger fires on every run, even when nothing was processed.
		setDefaultOutputTrigger();
	}

	private void convertToXML(Structure _struct) {
		if (_struct.getMemberCount() == 0) {
			// An empty structure builds no document and resets the output.
			outputString.safeReset();
		}
		else {
			// Example: {book:{title:"X", id:"7"}} with Attributes "id" gives <book
			// id="7"><title>X</title></book>. Any top-level members after the first are ignored in
			// this case.
			String rootName = inputStructure.get().getKeyAtIndex(0);
			if (!inputXMLRootName.getStringValue().isEmpty()) {
				rootName = inputXMLRootName.getStringValue();
			}
			document = builder.newDocument();
			Element root = document.createElement(rootName);
			Object child = inputStructure.get().getMemberAtIndex(0);
			// If the first member is not a Structure, the whole input becomes the root's content.
			// For example, {name:"a", age:3} gives <name><name>a</name><age>3</age></name>.
			if (child instanceof Structure) {
				toXML((Structure) child, root);
			}
			else {
				error("no root node in structure - trying on structure");
				toXML(_struct, root);
			}
			// The root is attached only after it is filled, so a DOMException thrown while filling
			// leaves the document without a root.
			document.appendChild(root);
			this.documentToXMLString();
		}
	}

	private void documentToXMLString() {
		TransformerFactory transformerFactory = TransformerFactory.newInstance();
		try {
			Transformer transformer = transformerFactory.newTransformer();
			// Output has no indentation and is written as UTF-8 XML into memory, then decoded with
			// the same charset.
			transformer.setOutputProperty(OutputKeys.INDENT, "no");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			DOMSource source = new DOMSource(document);
			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				StreamResult result = new StreamResult(new OutputStreamWriter(baos, "UTF-8"));
				transformer.transform(source, result);
				String output = baos.toString("UTF-8");
				if (output != null) {
					outputString.setStringValue(output);
				}
				else {
					outputString.safeReset();
				}
			} catch (IOException _e) {
				Logging.logException(_e);
				error("error converting XML: " + _e.getMessage());
				outputString.safeReset();
			}
		} catch (TransformerException e) {
			// Transformer errors go to the Error port, while I/O errors are only logged.
			outputError.set(e.getMessage());
			outputString.safeReset();
		}
	}

	private void toXML(Structure _struct, Element _parent) {
		toXML(_struct, _parent, 0);
	}

	private void toXML(Structure _struct, Element _parent, int _depth) {
		if (_struct == null || _parent == null) {
			error("something is null");
			return;
		}
		// With Max. Depth 0, the root's own members are written, but nested Structures stay as
		// empty elements because their call at depth 1 returns at once.
		if (inputMaxDepth.get() >= 0 && _depth > inputMaxDepth.get()) return;
		// Depth 1024 is still processed; depth 1025 logs an error and stops that branch.
		if (_depth > totalMaxDepth) {
			error("hitting maximum depth of: " + totalMaxDepth);
			return;
		}
		final int count = _struct.getMemberCount();
		for (int i = 0; i < count; i++) {
			String key = _struct.getKeyAtIndex(i);
			Object value = _struct.getMemberAtIndex(i);
			// Null or empty keys and null values are skipped without notice.
			if (key == null || key.isEmpty() || value == null) continue;
			// A key listed as an attribute is never treated as text, even if it is also named in
			// CDATA.
			if (attributes.contains(key)) {
				_parent.setAttribute(key, value.toString().trim());
			}
			else if (key.equals("CDATA") || cdatas.contains(key)) {
				// setTextContent drops all children, so keep the element children and re-append them
				ArrayList<Node> childNodes = new ArrayList<Node>();
				NodeList nl = _parent.getChildNodes();
				for (int j = 0; j < nl.getLength(); j++) {
					Node n = nl.item(j);
					if (!n.getNodeName().equals("#text")) {
						childNodes.add(n);
					}
				}
				// If several text keys occur, the last one replaces the earlier text. The kept
				// child nodes are appended after the text.
				_parent.setTextContent(value.toString().trim());
				for (Node n : childNodes) {
					_parent.appendChild(n);
				}
			}
			else {
				setValue(key, value, _parent, _depth);
			}
		}
	}

	/**
	 * Builds the element for one key and appends it to _parent, recursing into Structures and
	 * StructurePort values one level deeper.
	 */
	private void setValue(String _key, Object _object, Element _parent, int _depth) {
		Element elm = document.createElement(_key);
		if (_object instanceof Structure) {
			toXML((Structure) _object, elm, _depth + 1);
		}
		else if (_object instanceof StructurePort) {
			toXML(((StructurePort) _object).get(), elm, _depth + 1);
		}
		else if (_object instanceof ArrayList<?>) {
			// Each list item becomes a sibling element with the same key directly under _parent,
			// with no wrapper element. For example, tag:[a, b] gives <tag>a</tag><tag>b</tag>, and
			// nested lists are flattened at the same depth.
			ArrayList<?> arr = (ArrayList<?>) _object;
			for (Object o : arr) {
				setValue(_key, o, _parent, _depth);
			}
			// The element created above is not appended for lists, though its creation still
			// checks that the key is a legal name.
			return;
		}
		else {
			elm.setTextContent(_object.toString().trim());
		}
		_parent.appendChild(elm);
	}

}
