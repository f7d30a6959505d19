package org.talend.transform.io;

import org.xml.sax.ContentHandler;

/**
 * Receives SAX events and writes the data they describe.
 */
public interface SaxWriter extends ContentHandler {
}
