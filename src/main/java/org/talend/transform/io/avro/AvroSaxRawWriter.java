/*
 * Writes each datum in Avro binary encoding straight to a caller-supplied output stream.
 * createDatumWriter builds the binary encoder over that stream, so it has to run before write,
 * which would otherwise hit a null encoder; write then encodes one datum and flushes it.
 */
package org.talend.transform.io.avro;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.EncoderFactory;
import org.xml.sax.SAXException;

public class AvroSaxRawWriter extends AbstractAvroSaxWriter {

    protected BinaryEncoder _avroEncoder;

    /**
     * Constructor.
     * 
     * @param schema schema of the generated objects
     * @param outputStream binary outputStream
     * @param config configuration
     */
    public AvroSaxRawWriter(Schema schema,
            OutputStream outputStream, AvroConfiguration config) {
        super(schema, outputStream, config);
    }

    public AvroSaxRawWriter(Schema schema, OutputStream outputStream) {
        this(schema, outputStream, null);
    }

    @Override
    public DatumWriter<Object> createDatumWriter(Schema schema,
            OutputStream outputStream) throws SAXException {
        DatumWriter<Object> datumWriter = new GenericDatumWriter<Object>(schema);

        // Passing null asks EncoderFactory for a new encoder instead of reusing an earlier one.
        _avroEncoder = EncoderFactory.get().binaryEncoder(outputStream, null);

        return datumWriter;
    }
    
    @Override
    public void write(DatumWriter<Object> datumWriter, Object avroObject)
            throws IOException {
        datumWriter.write(avroObject, _avroEncoder);
        // The binary encoder buffers, so flushing after every datum pushes its bytes to the stream
        // at once.
        _avroEncoder.flush();
    }
}
