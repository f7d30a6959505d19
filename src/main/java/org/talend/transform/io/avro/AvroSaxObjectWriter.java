/*
 * Collects the datums built by the base SAX writer into a Java collection instead of serializing
 * them. createDatumWriter returns a GenericDatumWriter that write never uses, and write only
 * appends each datum to the collection held by the ObjectResult.
 */
package org.talend.transform.io.avro;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.DatumWriter;
import org.talend.transform.io.ObjectResult;
import org.xml.sax.SAXException;

public class AvroSaxObjectWriter extends AbstractAvroSaxWriter {

    private final Collection<Object> _result;

    /**
     * Constructor.
     * 
     * @param schema avro schema of generated object
     * @param result holder of the java.util.Collection the Avro objects are added to
     * @param config configuration
     */
    public AvroSaxObjectWriter(Schema schema, ObjectResult result,
            AvroConfiguration config) {
        // No output stream is passed because the datums are only kept in memory.
        super(schema, null, config);
        // An empty result gets a new ArrayList stored back into it, so the caller sees the added
        // datums. An existing object is reused and must be a Collection, or the cast throws
        // ClassCastException.
        if (result.getObject() == null) {
            _result = new ArrayList<Object>();
            result.setObject(_result);
        } else {
            _result = (Collection<Object>) result.getObject();
        }
    }

    public AvroSaxObjectWriter(Schema schema, ObjectResult result) {
        this(schema, result, null);
    }

    @Override
    public void startDocument() throws SAXException {
        super.startDocument();
    }

    @Override
    public DatumWriter<Object> createDatumWriter(Schema schema,
            OutputStream outputStream) throws SAXException {
        return new GenericDatumWriter<Object>(schema);
    }

    @Override
    public void write(DatumWriter<Object> writer, Object datum)
            throws IOException {
        _result.add(datum);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
    }
}
