package org.talend.transform.io;

/**
 * Unchecked failure of a {@link SaxWriter}, thrown from its SAX event methods.
 */
public class SaxWriterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so it can leave ContentHandler methods, which declare only SAXException.
	 */
	public SaxWriterException(SaxWriter writer, Throwable cause) {
		super(cause);
	}

	public SaxWriterException(String message, SaxWriter writer, Throwable cause) {
		super(message, cause);
	}
}
