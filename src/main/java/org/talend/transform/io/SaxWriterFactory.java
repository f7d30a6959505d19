/*
 * A writer is made in two steps: getConfiguration builds the RepConfiguration that getWriter then
 * takes with the schema and the Result to write to.
 */
package org.talend.transform.io;

import java.util.Map;

import javax.xml.transform.Result;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

public interface SaxWriterFactory {

	RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);

	SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
			Result result);
}
