package org.talend.transform.io;

/**
 * Registers the SAX reader and writer factories of one representation under its name.
 */
public interface RepSaxFactoryProvider {

	/**
	 * The name a caller matches to pick this provider, such as "Avro".
	 */
	String getRepName();

	/**
	 * @return the class name of a {@link SaxReaderFactory}
	 */
	String getReaderFactoryClassName();

	/**
	 * @return the class name of a {@link SaxWriterFactory}
	 */
	String getWriterFactoryClassName();
}
