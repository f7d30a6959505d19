/*
 * Creates Avro SAX readers. getConfiguration wraps the element's Avro settings in an
 * AvroConfiguration, and getReader expects that object back, turning its byte-skip count and
 * serialized-without-schema flag into reader settings. The reader's XML namespace and prefix are
 * fixed values.
 */
package org.talend.transform.io.avro;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.AvroRepConfig;
import org.talend.transform.io.config.ElementIOConfig;

public class AvroSaxReaderFactory implements SaxReaderFactory {

    @Override
    public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
        AvroRepConfig avscConfig = (AvroRepConfig) elemIOConfig.getRepConfig();
        return new AvroConfiguration(avscConfig);
    }

    @Override
    public SaxReader getReader(RepConfiguration config, Schema schema,
            Map<String, Object> executionProperties) {
        AvroConfiguration avroConfig = (AvroConfiguration) config;
        return new AvroSaxReader(schema)
                .setSkip(avroConfig.getNumberOfBytesToSkip())
                .setStreamSourceHasSchema(!avroConfig.getSerializedWithoutSchema())
                .setXmlNamespace("urn:example:rep:avro")  //$NON-NLS-1$
                .setXmlNamespacePrefix("AVRO");  //$NON-NLS-1$
    }
}
