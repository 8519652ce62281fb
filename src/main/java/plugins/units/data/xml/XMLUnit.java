/*
 * Parses an XML string into a DOM Document held by the unit and exposes three functions that query
 * it: XPath to a list of strings, XPath to the first string, and an XSLT transform to a string.
 * execute reparses only after startUp or an input change has set doProcess. The exposed functions
 * read whatever document the last successful parse left, so a failed or empty input keeps the
 * earlier document in place.
 */
package plugins.units.data.xml;

import com.toolsonair.core.workflow.model.Port;
import com.toolsonair.core.workflow.model.SyntheticUnit;
import com.toolsonair.core.workflow.model.UnitCategory;
import com.toolsonair.core.workflow.model.UnitPlugin;
import com.toolsonair.core.workflow.model.UnitPluginImpl;
import com.toolsonair.core.workflow.model.Workflow;
import com.toolsonair.core.workflow.model.port.PortDoc;
import com.toolsonair.core.workflow.model.port.StringPort;
import com.toolsonair.core.workflow.model.port.UnitDoc;
import com.toolsonair.core.workflow.model.port.param.ArrayPortParam;
import com.toolsonair.core.workflow.model.port.param.StringPortParam;
import com.toolsonair.core.workflow.model.unit.exposing.ExposedUnitFunction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

@UnitPluginImpl(name = "XML", uid = 4802568841848516811L, version = "1.0")
@UnitDoc(doc = "Parses XML and provides functions to execute XPATH and XSLT on the document.")
public class XMLUnit extends UnitPlugin {

	protected static final long serialVersionUID = 4802568841848516811L;
	
	@PortDoc(doc = "Input data containing well formed XML")
	@StringPortParam(name = "XML String", uid = "xml_", isInput = true)
	public StringPort inputXML;

	private boolean doProcess = false;

	/**
	 * Shared by all exposed functions; stays null until a parse succeeds and is replaced only by
	 * the next successful parse.
	 */
	private Document document = null;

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
			transformXML(inputXML.get());
			doProcess = false;
		}
		setDefaultOutputTrigger();
	}

	private void transformXML(String _xml) {
		if (_xml == null || _xml.isEmpty()) {
			// An empty input leaves the previous document in place and logs no error.
			return;
		}

		// Whitespace between tags is removed, so "<a>\n  <b/></a>" becomes "<a><b/></a>" and the
		// DOM holds no whitespace-only text nodes between tags.
		String xmlString = _xml.replaceAll("\\>\\s*\\<", "><");

		try {
			// The parser receives UTF-8 bytes, so it works out the encoding from those bytes and
			// any XML declaration, not from the Java string.
			byte[] xmlByteArray = xmlString.getBytes("UTF-8");
			ByteArrayInputStream xmlInputStream = new ByteArrayInputStream(xmlByteArray);
			InputSource xmlSource = new InputSource(xmlInputStream);

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Assigned only on success; a parse error is logged and leaves document as it was.
			document = builder.parse(xmlSource);
		}
		catch (Exception e) {
			error("XML parser error: " + e.getMessage());
		}
	}

	private ArrayList<Object> xpath(String _xpath) {
		ArrayList<Object> outputArr = new ArrayList<>();

		if (_xpath != null && !_xpath.isEmpty()) {
			try {
				XPathFactory xPathfactory = XPathFactory.newInstance();
				XPath xpath = xPathfactory.newXPath();
				XPathExpression expr = xpath.compile(_xpath);

				try {
					// Asking for a node set fails for expressions whose result is a number, string
					// or boolean, which sends control to the fallback below.
					NodeList nl = (NodeList) expr.evaluate(document, XPathConstants.NODESET);

					for (int i = 0; i < nl.getLength(); i++) {
						Node node = nl.item(i);
		
						String output = null;
		
						switch (node.getNodeType()) {
							case Node.ATTRIBUTE_NODE:
							case Node.TEXT_NODE:
								// Attribute and text nodes give their own value, while an element
								// gives the joined text of all its descendants, e.g.
								// "<a>x<b>y</b></a>" yields "xy"; comments and other node types
								// are skipped.
								output = node.getNodeValue();
								break;
							case Node.ELEMENT_NODE:
								output = node.getTextContent();
								break;
							default:
								break;
						}
		
						if (output != null) {
							outputArr.add(output);
						}
					}
				}
				catch (Exception e) {
					// fall back to evaluating the expression as a string
					String string = expr.evaluate(document);
					if (string != null) {
						outputArr.add(string);
					}
				}
			}
			catch (Exception e) {
				// Compile errors and failures of the fallback end up here, and the list returned
				// is then empty.
				error("XPath error: " + e.getMessage());
			}
		}

		return outputArr;
	}

	@ExposedUnitFunction(name = "XPath to Array", uid = "tc0f")
	@ArrayPortParam(name = "Array", uid = "tc0r")
	public void xpathFunction(SyntheticUnit _unit, @StringPortParam(name = "XPath String", uid = "tc00") String _xpath) {
		Port<?> outport = _unit.getPortWithId("tc0r");
		if (outport == null) {
			fatal("could not get Array output");
			return;
		}
		// The array is set even when it is empty, and the trigger fires in both cases.
		outport.setArrayValue(xpath(_xpath));
		_unit.setDefaultOutputTrigger();
	}

	@ExposedUnitFunction(name = "XPath to String", uid = "tc2f")
	@StringPortParam(name = "String", uid = "tc2r")
	public void xpathToStringFunction(SyntheticUnit _unit, @StringPortParam(name = "XPath String", uid = "tc20") String _xpath) {
		Port<?> outport = _unit.getPortWithId("tc2r");
		if (outport == null) {
			fatal("could not get String output");
			return;
		}
		ArrayList<Object> outputArr = xpath(_xpath);
		// Only the first match is used; with no match the port is reset and no trigger fires. The
		// cast holds because xpath adds only strings.
		if (outputArr.size() > 0) {
			outport.setStringValue((String) outputArr.get(0));
			_unit.setDefaultOutputTrigger();
		}
		else {
			outport.safeReset();
		}
	}

	@ExposedUnitFunction(name = "XSLT", uid = "tc1f")
	@StringPortParam(name = "String", uid = "tc1r")
	public void xsltFunction(SyntheticUnit _unit, @StringPortParam(name = "XSLT String", uid = "tc10") String _xslt) {
		Port<?> outport = _unit.getPortWithId("tc1r");
		if (outport == null) {
			fatal("could not get String output");
			return;
		}

		// An empty stylesheet leaves the output port as it was and fires no trigger.
		if (_xslt == null || _xslt.isEmpty()) {
			return;
		}

		// The stylesheet also loses whitespace between tags, so a literal such as "<xsl:text>
		// </xsl:text>" ends up empty.
		String xsltString = _xslt.replaceAll("\\>\\s*\\<", "><");

		try {
			byte[] xsltByteArray = xsltString.getBytes("UTF-8");
			ByteArrayInputStream xsltInputStream = new ByteArrayInputStream(xsltByteArray);
			Source xsltSource = new StreamSource(xsltInputStream);

			TransformerFactory transFact = TransformerFactory.newInstance();
			// do not load external DTDs or stylesheets
			transFact.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			transFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			transFact.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			Transformer trans = transFact.newTransformer(xsltSource);

			// These settings override the stylesheet's own xsl:output values for encoding,
			// indentation and output method.
			trans.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			trans.setOutputProperty(OutputKeys.INDENT, "no");
			trans.setOutputProperty(OutputKeys.METHOD, "xml");

			try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
				trans.transform(new DOMSource(document), new StreamResult(baos));
				// Decoded with the same UTF-8 encoding the transformer wrote.
				String string = baos.toString("UTF-8");
				
				outport.setStringValue(string);
				_unit.setDefaultOutputTrigger();
			}
		}
		catch (Exception e) {
			error("XSLT error: " + e.getMessage());
			// On any failure, including an invalid stylesheet, the port is reset so it holds no
			// earlier result.
			outport.safeReset();
		}
	}

}
