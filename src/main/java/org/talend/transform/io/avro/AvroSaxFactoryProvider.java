/*
 * Registers the "Avro" representation by naming its reader and writer factory classes, returned as
 * fully qualified class-name strings rather than instances.
 */
package org.talend.transform.io.avro;

import org.talend.transform.io.RepSaxFactoryProvider;

public class AvroSaxFactoryProvider implements RepSaxFactoryProvider {

	@Override
	public String getRepName() {
		return "Avro";
	}

	@Override
	public String getReaderFactoryClassName() {
		return AvroSaxReaderFactory.class.getName();
	}

	@Override
	public String getWriterFactoryClassName() {
		return AvroSaxWriterFactory.class.getName();
	}
}
