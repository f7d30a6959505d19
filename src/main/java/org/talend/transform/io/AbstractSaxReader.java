package org.talend.transform.io;

import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Base of the SAX readers: sends document and element events to the content handler and serves
 * as the document locator.
 */
public abstract class AbstractSaxReader implements SaxReader, Locator {

	/**
	 * One shared instance; it must never be filled.
	 */
	protected static final Attributes EMPTY_ATTR = new AttributesImpl();

	private static final String XSI_PREFIX = "xsi"; //$NON-NLS-1$

	private static final String NIL = "nil"; //$NON-NLS-1$

	protected ContentHandler _contentHandler;

	/** Names of the elements from the document root down to the record element. */
	private String[] _recordElementPath = new String[0];

	private String _xmlNamespace;

	private String _xmlNamespacePrefix;

	@Override
	public void setContentHandler(ContentHandler contentHandler) {
		_contentHandler = contentHandler;
	}

	@Override
	public ContentHandler getContentHandler() {
		return _contentHandler;
	}

	@Override
	public abstract void parse(Source input) throws IOException, SAXException;

	/**
	 * Also declares the "xsi" prefix, so that nil elements written as XML text parse again.
	 */
	public void startDocument() throws SAXException {
		// The locator is set before startDocument, as SAX expects.
		_contentHandler.setDocumentLocator(this);
		_contentHandler.startDocument();
		_contentHandler.startPrefixMapping(XSI_PREFIX, XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI);
	}

	public void endDocument() throws SAXException {
		// Unmapping before endDocument mirrors the order in startDocument.
		_contentHandler.endPrefixMapping(XSI_PREFIX);
		_contentHandler.endDocument();
	}

	public void setRecordElementPathToRoot(String recordElementName) {
		// With a path of one name, there are no parent elements to open or close.
		_recordElementPath = new String[] { recordElementName };
	}

	public String getRecordElementName() {
		// Until a path is set, the path is empty and this throws ArrayIndexOutOfBoundsException.
		return _recordElementPath[_recordElementPath.length - 1];
	}

	/**
	 * Opens the elements of the record element path above the record element.
	 */
	public void startParentElements() throws SAXException {
		// Every name but the last is opened. The path {a, b, rec} opens a, then b.
		for (int i = 0; i < _recordElementPath.length - 1; i++) {
			startElement(_recordElementPath[i], EMPTY_ATTR);
		}
	}

	public void endParentElements() throws SAXException {
		// Closing goes in reverse order: for {a, b, rec}, b, then a.
		for (int i = _recordElementPath.length - 2; i >= 0; i--) {
			endElement(_recordElementPath[i]);
		}
	}

	public void startElement(String localName, Attributes attrs) throws SAXException {
		// The element has no namespace URI, and its local name doubles as its qualified name.
		startElement("", localName, localName, attrs); //$NON-NLS-1$
	}

	public void endElement(String localName) throws SAXException {
		endElement("", localName, localName); //$NON-NLS-1$
	}

	public void startElement(String uri, String localName, String qName, Attributes attrs)
			throws SAXException {
		_contentHandler.startElement(uri, localName, qName, attrs);
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		_contentHandler.endElement(uri, localName, qName);
	}

	/**
	 * Emits an empty element with xsi:nil="true".
	 */
	public void emitNilElement(String localName) throws SAXException {
		startElement(localName, getNilAttributes());
		endElement(localName);
	}

	public AttributesImpl getNilAttributes() {
		return addNilAttribute(new AttributesImpl());
	}

	public AttributesImpl addNilAttribute(AttributesImpl attrs) {
		// The qualified name uses the "xsi" prefix that startDocument declares.
		attrs.addAttribute(XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI, NIL, XSI_PREFIX + ':' + NIL,
				"CDATA", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		return attrs;
	}

	public AbstractSaxReader setXmlNamespace(String xmlNamespace) {
		_xmlNamespace = xmlNamespace;
		return this;
	}

	public AbstractSaxReader setXmlNamespacePrefix(String xmlNamespacePrefix) {
		_xmlNamespacePrefix = xmlNamespacePrefix;
		return this;
	}

	@Override
	public int getLineNumber() {
		// -1 is the Locator value for "not available".
		return -1;
	}

	@Override
	public int getColumnNumber() {
		return -1;
	}
}
