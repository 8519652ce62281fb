/*
 * Tests XML parsing into structures, writing structures back as XML, and XPath and XSLT calls on
 * the document XMLUnit holds. The XML and STRU constants describe the same document, so both
 * directions and the round trip check against them.
 */
package plugins.units.data.xml;

import host.Harness;
import org.junit.jupiter.api.Test;

import static host.RunUnit.format;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class XmlUnitsTest {
	/**
	 * The declaration that starts the writer output in these tests.
	 */
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>";
	static final String XML = "<r><i n=\"1\">a</i><i n=\"2\"><j>b</j><j>c</j></i><k>d</k></r>";
	/**
	 * Repeated i elements become an array and attributes become members. Text beside attributes
	 * goes under CDATA, and a text-only element becomes a plain string.
	 */
	static final String STRU = "{\"r\":{\"i\":[{\"n\":\"1\",\"CDATA\":\"a\"},{\"n\":\"2\",\"j\":[\"b\",\"c\"]}],\"k\":\"d\"}}";

	@Test
	void parserGathersRepeatedElementsAndNests() throws Exception {
		Harness h = Harness.start(XMLParserUnit.class, "xml_=" + XML, "atrp=@").execute();
		assertEquals(STRU, format(h.value("stru")));
		// The attr output reports attribute names with the @ prefix, while the structure keys stay
		// unprefixed.
		assertEquals("@n", h.value("attr"));
	}

	@Test
	void parserRenamesTheRoot() throws Exception {
		Harness h = Harness.start(XMLParserUnit.class, "xml_=<a><b>1</b></a>", "root=doc").execute();
		assertEquals("{\"doc\":{\"b\":\"1\"}}", format(h.value("stru")));
	}

	@Test
	void parserReadsTheTextWhateverEncodingItsDeclarationNames() throws Exception {
		// The input is already a Java string, so the umlauts survive even though the declaration
		// names a different encoding.
		Harness h = Harness.start(XMLParserUnit.class, "xml_=<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a><b>Grüße</b></a>").execute();
		assertEquals("{\"a\":{\"b\":\"Grüße\"}}", format(h.value("stru")));
	}

	@Test
	void parserKeepsTextWithAnEntityReferenceWhole() throws Exception {
		Harness h = Harness.start(XMLParserUnit.class, "xml_=<a><b>fish &amp; chips</b></a>").execute();
		assertEquals("{\"a\":{\"b\":\"fish & chips\"}}", format(h.value("stru")));
	}

	@Test
	void invalidXmlLeavesAnEmptyStructure() throws Exception {
		Harness h = Harness.start(XMLParserUnit.class, "xml_=<a><b>1</a>").execute();
		assertEquals("{}", format(h.value("stru")));
		// Unlike the JSON parser, invalid XML still fires trgo, along with an empty structure.
		assertTrue(h.printed().contains("trigger trgo"));
	}

	@Test
	void structureToXmlWritesAttributesTextAndNesting() throws Exception {
		// attr=n makes n an attribute on write; the other members become child elements or text.
		Harness h = Harness.start(StructureToXMLUnit.class, "stru=" + STRU, "attr=n").execute();
		assertEquals(HEAD + XML, h.value("resu"));
	}

	@Test
	void structureToXmlReportsAKeyThatIsNoXmlName() throws Exception {
		Harness h = Harness.start(StructureToXMLUnit.class, "stru={\"r\":{\"my key\":1}}").execute();
		// A key containing a space is not an XML name, and the DOM error code shows up in oerr.
		assertTrue(((String) h.value("oerr")).contains("INVALID_CHARACTER_ERR"));
		assertTrue(h.printed().contains("trigger"));
	}

	@Test
	void structureToXmlLimitsDepth() throws Exception {
		Harness h = Harness.start(StructureToXMLUnit.class, "stru={\"a\":{\"b\":{\"c\":{\"d\":1}},\"t\":\"x\"}}", "maxd=1", "root=doc").execute();
		// maxd=1 keeps b and t under the renamed root, writes c as an empty element and drops d.
		assertEquals(HEAD + "<doc><b><c/></b><t>x</t></doc>", h.value("resu"));
	}

	@Test
	void nestedXmlSurvivesParseAndWriteBack() throws Exception {
		Harness p = Harness.start(XMLParserUnit.class, "xml_=" + XML).execute();
		Harness w = Harness.start(StructureToXMLUnit.class, "attr=n");
		w.run.unit.getPortWithId("stru").setObjectValue(p.value("stru"));
		assertEquals(HEAD + XML, w.execute().value("resu"));
	}

	@Test
	void xmlFunctionsQueryAndTransformTheParsedDocument() throws Throwable {
		Harness h = Harness.start(XMLUnit.class, "xml_=" + XML).execute();
		assertEquals("[\"1\",\"2\"]", format(h.call("tc0f", "tc00=//i/@n").result("tc0r")));
		// A numeric XPath result still comes back as a one-element array of its text.
		assertEquals("[\"3\"]", format(h.call("tc0f", "tc00=count(//j)+1").result("tc0r")));
		assertEquals("d", h.call("tc2f", "tc20=/r/k").result("tc2r"));
		String xsl = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:template match=\"/\"><n><xsl:value-of select=\"count(/r/i)\"/></n></xsl:template></xsl:stylesheet>";
		// tc1f returns the transform's output text, which carries its own XML declaration.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><n>2</n>", h.call("tc1f", "tc10=" + xsl).result("tc1r"));
	}

	@Test
	void xmlKeepsTheLastGoodDocumentOnInvalidInput() throws Throwable {
		Harness h = Harness.start(XMLUnit.class, "xml_=<r><i>a</i></r>").execute().set("xml_", "<r><i>broken</r>").execute();
		assertEquals("[\"a\"]", format(h.call("tc0f", "tc00=/r/i").result("tc0r")));
		// The broken second input leaves the first document in place, and an invalid XPath
		// expression returns an empty array.
		assertEquals("[]", format(h.call("tc0f", "tc00=/r/[").result("tc0r")));
	}
}
