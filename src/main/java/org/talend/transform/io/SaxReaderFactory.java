/*
 * A reader is made in two steps: getConfiguration builds the RepConfiguration that getReader then
 * takes with the schema.
 */
package org.talend.transform.io;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

public interface SaxReaderFactory {

	RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);

	SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties);
}
