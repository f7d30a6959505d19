package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Turns the data of a Source into SAX events sent to its content handler.
 */
public interface SaxReader {

	void setContentHandler(ContentHandler contentHandler);

	ContentHandler getContentHandler();

	/**
	 * Events go to the content handler set before this call.
	 */
	void parse(Source input) throws IOException, SAXException;
}
