/*
 * Writes each datum as an entry in an Avro container file. createDatumWriter opens a
 * DataFileWriter on the output stream with the root schema, write appends each datum through it,
 * and endDocument closes it before the superclass finishes the document.
 */
package org.talend.transform.io.avro;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.DatumWriter;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

public class AvroSaxFileWriter extends AbstractAvroSaxWriter 
{
	protected DataFileWriter<Object> _dataFileWriter;
	
	public AvroSaxFileWriter(
			Schema rootSchema,
			OutputStream outputStream,
			AvroConfiguration configuration) 
	{
		super(rootSchema, outputStream, configuration); 
	}
	
	public AvroSaxFileWriter(
			Schema rootSchema,
			OutputStream outputStream) 
	{
		// Builds the writer with a null configuration.
		this(rootSchema, outputStream, null);
	}
	
	@Override
	public DatumWriter<Object> createDatumWriter(Schema schema, OutputStream outputStream) throws SAXException {
		try {
			DatumWriter<Object> datumWriter = new GenericDatumWriter<>(schema);
			_dataFileWriter = new DataFileWriter<>(datumWriter);
			// Writes the file header carrying the schema to the stream before any datum is
			// appended.
			_dataFileWriter.create(schema, outputStream);
			return datumWriter;
		}
		catch (IOException ex) {
			throw new SAXException(ex);
		}
	}
	
	@Override
	public void write(DatumWriter<Object> datumWriter, Object object) throws IOException {
		// The datumWriter argument is not used directly, because the DataFileWriter already wraps
		// that same instance.
		_dataFileWriter.append(object);
	}
	
	@Override
	public void endDocument() throws SAXException {
		try {
			// Closing finishes the container file and closes the underlying stream; it must happen
			// before super.endDocument.
			_dataFileWriter.close();
		}
		catch (IOException ex) {
			throw new SaxWriterException(this, ex);
		}
		
		super.endDocument();
	}
}
