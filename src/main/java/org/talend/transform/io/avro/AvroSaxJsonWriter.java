/*
 * Serializes datums as Avro JSON text to a Writer. The JSON encoder is built once in the
 * constructor for the root schema, each write encodes one datum through it with a plain
 * GenericDatumWriter, and endWriter flushes the encoder before the shared state is cleared.
 */
package org.talend.transform.io.avro;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

public class AvroSaxJsonWriter extends AbstractAvroSaxWriter 
{
	private Encoder _jsonEncoder;
	
	public AvroSaxJsonWriter(
			Schema rootSchema,
			Writer writer,
			AvroConfiguration configuration) 
	{
		// No output stream is passed, since all output goes through the Writer-backed encoder and
		// createDatumWriter ignores the stream.
		super(rootSchema, null, configuration);
		try {
			_jsonEncoder = AvroUtils.getJsonEncoder(rootSchema, writer);
		}
		catch (IOException ex) {
			throw new SaxWriterException(
					Messages.getMessage("AvroSaxJsonWriter.IOException"), this, ex);
		}
	}
	
	public AvroSaxJsonWriter(
			Schema rootSchema,
			Writer writer) 
	{
		this(rootSchema, writer, null);
	}
	
	@Override
	public void write(DatumWriter<Object> datumWriter, Object object) throws IOException {
		datumWriter.write(object, _jsonEncoder);
	}
	
	@Override
	public DatumWriter<Object> createDatumWriter(Schema schema, OutputStream outputStream) throws SAXException {
		return new GenericDatumWriter<>(schema);
	}
	
	@Override
	public void endWriter() {
		try {
			// Flushed before super.endWriter so buffered JSON reaches the Writer; a flush failure
			// is reported with a localized message.
			_jsonEncoder.flush();
		}
		catch (IOException ex) {
			throw new SaxWriterException(
					Messages.getMessage("AvroSaxJsonWriter.IOException"), this, ex);
		}
		
		super.endWriter();
	}
}
