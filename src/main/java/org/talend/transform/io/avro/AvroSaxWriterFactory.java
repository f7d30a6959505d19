/*
 * Picks an Avro SAX writer for a transform result, taking its configuration and reader side from
 * AvroSaxReaderFactory. For a StreamResult, byte output goes to a raw writer or a container-file
 * writer depending on the serialized-without-schema flag, and a character Writer gets the JSON
 * writer. An ObjectResult gets the object writer. Any other result raises IOConfigException, as
 * does a StreamResult with no stream, writer or system id.
 */
package org.talend.transform.io.avro;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.IOConfigException;

public class AvroSaxWriterFactory extends AvroSaxReaderFactory implements SaxWriterFactory {

    @Override
    public SaxWriter getWriter(RepConfiguration config, Schema schema,
            Map<String, Object> executionProperties, Result result) {
        // The cast holds only for configurations built by getConfiguration; any other
        // RepConfiguration fails with ClassCastException.
        AvroConfiguration repConfig = (AvroConfiguration) config;

        // An explicit OutputStream or Writer wins over the system id. A file is opened only when
        // neither was given, and that system id must be an absolute file URI.
        if (result instanceof StreamResult) {
            String systemId = result.getSystemId();
            OutputStream outputStream = ((StreamResult) result).getOutputStream();
            Writer writer = ((StreamResult) result).getWriter();
            
            // Only FileNotFoundException and URISyntaxException are converted to
            // IOConfigException. A relative or non-file URI makes the File constructor throw
            // IllegalArgumentException, which is not caught here.
            if (outputStream == null && writer == null && systemId != null) {
                try {
                    outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(
                            systemId))));

                } catch (FileNotFoundException e) {
                    throw new IOConfigException(e);
                } catch (URISyntaxException e) {
                    throw new IOConfigException(e);
                }
            }

            // When a StreamResult carries both a stream and a Writer, the binary writer wins, and
            // the JSON writer is chosen only when no stream exists.
            if (outputStream != null) {
                if (repConfig.getSerializedWithoutSchema()) {
                    return new AvroSaxRawWriter(schema, outputStream, repConfig);
                } else {
                    return new AvroSaxFileWriter(schema, outputStream, repConfig);
                }
            }
            
            if (writer != null) {
                return new AvroSaxJsonWriter(schema, writer, repConfig);
            }

        } else if (result instanceof ObjectResult) {
            return new AvroSaxObjectWriter(schema, (ObjectResult) result, repConfig);
        }

        throw new IOConfigException(Messages.getMessage("AvroSaxWriterFactory.UnsupportedResult",  //$NON-NLS-1$
                result.getSystemId()));
    }
}
