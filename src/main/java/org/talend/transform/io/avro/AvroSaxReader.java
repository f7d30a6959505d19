/*
 * Turns Avro data into SAX events, so records and maps can be consumed as XML whether they come
 * from a container file, a raw binary stream or in-memory Java objects. parse opens the document
 * and starts the prefix mappings declared in the root schema's talend.xml.namespaces property.
 * parseRoot then picks a decoding path from the source type and the schema kind, and every datum
 * is walked recursively through parse, which dispatches by schema type to the record, enum, array,
 * map, union and primitive handlers. Two fields carry state through that walk: _currentField
 * decides nil output and union wrapping, and _inputSpecificRecord decides whether values are first
 * converted to generic form.
 */
package org.talend.transform.io.avro;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.specific.SpecificRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.avro.AvroUtils;
import org.talend.transform.common.utils.IOUtils;
import org.talend.transform.io.AbstractSaxReader;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.utils.XmlNamespaceUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * AVRO SAX reader.
 */
public class AvroSaxReader extends AbstractSaxReader {

    private static final Logger _log = LoggerFactory.getLogger(AvroSaxReader.class);

    /** Main AVRO schema */
    private final Schema _avroSchema;

    /** Optional input source */
    private StreamSource _inputSource;

    /** Indicate the source is Specific Record */
    private boolean _inputSpecificRecord;

    /** Skip bytes */
    private int _skip = 0;

    /**
     * Omit nil element on output when value is null and element optional
     */
    private boolean _omitOptionalNull;

    /** For stream source, it is expected that we have a header with schema */
    private boolean _streamSourceHasSchema = true;

    // Internal field corresponding to the current parse field in the record
    // Used to manage omitOptionalNull
    private Field _currentField;

    // Map between namespace prefix and uri
    private Map<String, String> _xmlNsMap;

    /**
     * Rejects a null schema, or one whose root is neither a record nor a map, with
     * IllegalArgumentException. It then sets the record element path to the schema's original
     * name, which becomes the element name for each root datum.
     */
    public AvroSaxReader(Schema avroSchema) {
        _avroSchema = avroSchema;

        if (_avroSchema == null
                || (_avroSchema.getType() != Type.RECORD && _avroSchema.getType() != Type.MAP)) {
            throw new IllegalArgumentException(Messages.getMessage("AvroSaxReader.InvalidAvroSchema")); //$NON-NLS-1$
        }

        String rootOriginalName = AvroSchemaUtils.getOriginalName(_avroSchema);
        setRecordElementPathToRoot(rootOriginalName);
    }

    /**
     * Prefix mappings are started after startDocument and before any element, so every element
     * emitted inside can resolve its prefix; the parent elements enclose all root data elements.
     */
    @Override
    public void parse(Source input) throws IOException, SAXException {
        _log.debug("Parsing " + getRecordElementName() + "records started"); //$NON-NLS-1$ //$NON-NLS-2$

        long startTime = System.currentTimeMillis();
        startDocument();
        startXmlPrefixMappingIfNeeded();

        startParentElements();
        parseRoot(getRecordElementName(), input);
        endParentElements();

        endDocument();
        long endTime = System.currentTimeMillis();
        _log.debug("Parsing " + getRecordElementName() + "records end. Duration " //$NON-NLS-1$ //$NON-NLS-2$
                + (endTime - startTime) + "ms"); //$NON-NLS-1$
    }

    /**
     * The map is rebuilt on each parse call. When it is null, _xmlNsMap stays null, which also
     * turns off prefix resolution in startElement, endElement and addAttribute for the whole
     * parse.
     */
    private void startXmlPrefixMappingIfNeeded() throws SAXException {
        _xmlNsMap = XmlNamespaceUtils.getXmlNamespaces(_avroSchema
                .getProp("talend.xml.namespaces")); //$NON-NLS-1$
        if (_xmlNsMap == null) {
            return;
        }
        for (Entry<String, String> en : _xmlNsMap.entrySet()) {
            getContentHandler().startPrefixMapping(en.getKey(), en.getValue());
        }
    }

    /**
     * _inputSource is cleared first, so getPublicId and getSystemId report only a StreamSource
     * given to the current parse; for an ObjectSource they return null. Any other Source class
     * raises SAXException naming that class.
     */
    private void parseRoot(String recordName, Source input) throws IOException, SAXException {

        _inputSource = null;

        if (input instanceof StreamSource) {
            _inputSource = (StreamSource) input;
            parseRoot(recordName, _avroSchema, _inputSource);

        } else if (input instanceof ObjectSource) {
            parseRoot(recordName, (ObjectSource) input);

        } else {
            throw new SAXException(Messages.getMessage("AvroSaxReader.UsupportedSource", //$NON-NLS-1$
                    input.getClass().getName()));
        }
    }

    /**
     * The skip count is applied to the byte stream before any Avro decoding: with _skip at 4,
     * decoding starts at the fifth byte.
     */
    private void parseRoot(String recordName, Schema schema, StreamSource input)
            throws IOException, SAXException {
        InputStream is = getInputStream(input);

        if (_skip > 0) {
            is.skip(_skip);
        }

        // _streamSourceHasSchema chooses between container-file decoding, where the header carries
        // the writer schema and any number of data follow, and decoding one headerless binary
        // datum.
        if (AvroSchemaUtils.isRecord(schema)) {

            if (_streamSourceHasSchema) {
                parseRecordsFromDataFileStream(recordName, schema, is);
            } else {
                parseRecordFromRawStream(recordName, schema, is);
            }

        } else if (AvroSchemaUtils.isMap(schema)) {

            if (_streamSourceHasSchema) {
                parseMapsFromDataFileStream(recordName, schema, is);
            } else {
                parseMapFromRawStream(recordName, schema, is);
            }
        }
    }

    /**
     * The given schema serves as the reader schema, while DataFileStream takes the writer schema
     * from the file header. Each record becomes one sibling element. Both streams are closed in
     * finally even when parsing throws, so the caller's InputStream is closed as well.
     */
    private void parseRecordsFromDataFileStream(String recordName, Schema schema, InputStream is)
            throws IOException, SAXException {

        DataFileStream<GenericRecord> avroFile = null;

        try {
            DatumReader<GenericRecord> datumReader = new GenericDatumReader<>(schema);
            avroFile = new DataFileStream<>(is, datumReader);

            Iterator<GenericRecord> it = avroFile.iterator();
            parseRecords(recordName, it);

        } finally {
            if (avroFile != null) {
                avroFile.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Map counterpart of the record path: each datum in the container file becomes its own map
     * element, and both streams are closed in finally.
     */
    private void parseMapsFromDataFileStream(String recordName, Schema schema, InputStream is)
            throws IOException, SAXException {

        DataFileStream<Map<Object, Object>> avroFile = null;

        try {
            DatumReader<Map<Object, Object>> datumReader = new GenericDatumReader<>(schema);
            avroFile = new DataFileStream<>(is, datumReader);

            Iterator<Map<Object, Object>> it = avroFile.iterator();
            parseMaps(recordName, schema, it);

        } finally {
            if (avroFile != null) {
                avroFile.close();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    /**
     * Reads the whole remaining stream into memory, closes it as the container-file path does, and
     * decodes exactly one record, so a raw stream holding several concatenated records yields only
     * the first.
     */
    private void parseRecordFromRawStream(String recordName, Schema schema, InputStream is)
            throws IOException, SAXException {

        byte[] payload = IOUtils.readInputStreamToByteArray(is);
        parseRecord(recordName, AvroUtils.decodeBinaryRecord(payload, 0, payload.length, _avroSchema));
    }

    /**
     * Like the raw record path, it reads the whole remaining stream, closes nothing itself and
     * decodes exactly one map.
     */
    private void parseMapFromRawStream(String recordName, Schema schema, InputStream is)
            throws IOException, SAXException {

        byte[] payload = IOUtils.readInputStreamToByteArray(is);
        parseMap(recordName, schema, AvroUtils.decodeBinaryMap(payload, 0, payload.length,
                _avroSchema));
    }

    /**
     * Dispatches on the runtime class of the held object. A null object emits no data elements,
     * while the document and parent elements are still produced by parse. A Collection is read as
     * records or as maps according to the root schema type. ByteBuffer and byte[] content is
     * decoded as one binary record starting at offset _skip: a 100-byte array with _skip 5 decodes
     * bytes 5 to 99, which is 95 bytes.
     */
    private void parseRoot(String recordName, ObjectSource input) throws IOException, SAXException {
        Object content = input.getObject();
        if (content == null) {
            return;
        }

        if (content instanceof Collection) {
            if (_avroSchema.getType() == Schema.Type.RECORD) {
                Collection<GenericRecord> records = (Collection<GenericRecord>) content;
                Iterator<GenericRecord> it = records.iterator();
                parseRecords(recordName, it);

            } else if (_avroSchema.getType() == Schema.Type.MAP) {
                Collection<Map<Object, Object>> maps = (Collection<Map<Object, Object>>) content;
                Iterator<Map<Object, Object>> it = maps.iterator();
                parseMaps(recordName, _avroSchema, it);

            } else {
                throw new SAXException(Messages.getMessage(
                        "AvroSaxReader.UsupportedCollection", _avroSchema.getType())); //$NON-NLS-1$
            }

        } else if (content instanceof GenericRecord) {
            parseRecord(recordName, (GenericRecord) content);

        } else if (content instanceof ByteBuffer) {
            // Decoding works on the buffer's backing array, so the only offset applied is _skip.
            byte[] payload = ((ByteBuffer) content).array();
            parseRecord(recordName, AvroUtils.decodeBinaryRecord(payload, _skip, payload.length
                    - _skip, _avroSchema));

        } else if (content instanceof byte[]) {
            byte[] payload = (byte[]) content;
            parseRecord(recordName, AvroUtils.decodeBinaryRecord(payload, _skip, payload.length
                    - _skip, _avroSchema));

        } else if (content instanceof Map) {
            parseMap(recordName, _avroSchema, (Map<Object, Object>) content);

        } else {
            throw new SAXException(Messages.getMessage(
                    "AvroSaxReader.UsupportedJavaSource", input.getObject().getClass().getName())); //$NON-NLS-1$
        }
    }

    /**
     * Resolution order is an explicit InputStream first, then the system id opened as a URL and
     * buffered. A source holding only a character Reader is rejected, because Avro decoding needs
     * bytes. URL and I/O failures are wrapped in SAXException.
     */
    private InputStream getInputStream(StreamSource input) throws SAXException {

        try {
            InputStream is = null;

            if (input.getInputStream() != null) {
                is = input.getInputStream();

            } else if (input.getSystemId() != null) {
                URL url = new URL(input.getSystemId());
                is = new BufferedInputStream(url.openStream());

            } else {
                if (input.getReader() != null) {
                    throw new SAXException(Messages
                            .getMessage("AvroSaxReader.UsupportedCharacterStreamSource")); //$NON-NLS-1$
                }

                throw new SAXException(Messages.getMessage("AvroSaxReader.UsupportedStreamSource")); //$NON-NLS-1$
            }

            return is;

        } catch (MalformedURLException e) {
            throw new SAXException(e);

        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Each record from the iterator becomes its own element named recordName, so a file with three
     * records yields three sibling elements.
     */
    private void parseRecords(String recordName, Iterator<GenericRecord> it) throws IOException,
            SAXException {

        while (it.hasNext()) {
            GenericRecord datum = it.next();
            parseRecord(recordName, datum);
        }
    }

    private void parseMaps(String recordName, Schema schema, Iterator<Map<Object, Object>> it)
            throws IOException, SAXException {

        while (it.hasNext()) {
            Map<Object, Object> datum = it.next();
            parseMap(recordName, schema, datum);
        }
    }

    /**
     * A specific record's values are first converted to generic form, so the casts below to
     * GenericRecord and EnumSymbol hold. A null datum under any schema except NULL, a union
     * included, goes straight to parseNull. For example, a null in a field typed ["null","string"]
     * never reaches parseUnion and may emit nothing at all.
     */
    private void parse(String localName, Schema schema, Object datumIn) throws IOException,
            SAXException {
        Object datum = _inputSpecificRecord ? AvroUtils.toGenericDatum(datumIn) : datumIn;

        if (datum == null && !schema.getType().equals(Type.NULL)) {
            parseNull(localName);
            return;
        }

        switch (schema.getType()) {
        case RECORD:
            parseRecord(localName, (GenericRecord) datum);
            break;

        case ENUM:
            parseEnum(localName, (GenericData.EnumSymbol) datum);
            break;

        case ARRAY:
            parseArray(localName, schema, (Collection<?>) datum);
            break;

        case MAP:
            parseMap(localName, schema, (Map<?, ?>) datum);
            break;

        case UNION:
            parseUnion(localName, schema, datum);
            break;

        // Fixed and scalar types share one path: a single element whose text is formatted by
        // AvroUtils.fromAvroDatum through characters.
        case FIXED:
        case STRING:
        case BYTES:
        case INT:
        case LONG:
        case FLOAT:
        case DOUBLE:
        case BOOLEAN:
            parsePrimitive(localName, schema, datum);
            break;

        case NULL:
            parseNull(localName);
            break;
        }
    }

    // ===== Complex types parsing

    public void parseRecord(String localName, GenericRecord datum) throws IOException, SAXException {

        // Three record shapes are handled. A type-wrapper record emits no element of its own, and
        // its "type" field is parsed under the same element name. An XML-attributes wrapper
        // becomes one element with attributes and text. Any other record becomes an element with
        // one child per field.
        if (AvroSchemaUtils.isTypeWrapper(datum.getSchema())) {
            parse(localName, AvroSchemaUtils.unwrapSchema(datum.getSchema()), datum.get("type")); //$NON-NLS-1$

        } else if (AvroSchemaUtils.isXmlAttributesWrapper(datum.getSchema())) {
            parsePrimitiveWithXmlAttributes(localName, datum);

        } else {
            // The flag is taken from the record being parsed for its nested values, and the
            // enclosing record's flag is restored once this record ends.
            boolean parentSpecificRecord = _inputSpecificRecord;
            _inputSpecificRecord = (datum instanceof SpecificRecord);
            // The start tag is deferred until the first field is seen, because an XML-attributes
            // first field supplies the tag's attributes instead of a child. For example, fields
            // [attrs, name] yield <localName id="7"><name>x</name></localName>.
            boolean startEmitted = false;
            for (Field field : datum.getSchema().getFields()) {
                if (!startEmitted) {
                    startEmitted = true;

                    if (AvroSchemaUtils.isXmlAttributes(field)) {
                        // The attributes record is read by position 0, which matches the first
                        // field just tested.
                        startElement(localName, getXmlAttributes((GenericRecord) datum.get(0)));
                        continue;
                    }

                    startElement(localName);
                }

                Object value = datum.get(field.name());
                Schema schema = field.schema();
                // _currentField is set before each field so that null handling and union
                // visibility in nested calls see this field. Array items and map values parsed
                // below it inherit it, since they set no field of their own.
                _currentField = field;
                parse(AvroSchemaUtils.getOriginalName(field), schema, value);
            }

            if (!startEmitted) {
                // There was no fields in the record, emit start of the record
                // element
                startElement(localName);
            }

            endElement(localName);
            _inputSpecificRecord = parentSpecificRecord;
        }
    }

    /**
     * Field 0 holds the value and field 1 an optional attributes record. A null value with nil
     * allowed puts a nil attribute on the start tag, added to any attributes. A null value without
     * nil gives an empty element carrying only the attributes. A non-null value becomes text
     * formatted with field 0's schema.
     */
    private void parsePrimitiveWithXmlAttributes(String localName, GenericRecord datum)
            throws SAXException {

        Object value = datum.get(0);
        Schema primitiveSchema = datum.getSchema().getFields().get(0).schema();
        GenericRecord attrRecord = (GenericRecord) datum.get(1);

        if (value == null && emitNilAllowed()) {
            if (attrRecord == null) {
                startElement(localName, getNilAttributes());

            } else {
                startElement(localName, addNilAttribute(getXmlAttributes(attrRecord)));
            }

        } else {
            if (attrRecord == null) {
                startElement(localName);

            } else {
                startElement(localName, getXmlAttributes(attrRecord));
            }
        }

        if (value != null) {
            characters(localName, primitiveSchema, value);
        }

        endElement(localName);
    }

    /**
     * Returns a fresh attribute list, which stays empty when attrRecord is null.
     */
    private AttributesImpl getXmlAttributes(GenericRecord attrRecord) {
        AttributesImpl attrs = new AttributesImpl();
        if (attrRecord != null) {
            addAttributes(attrs, attrRecord);
        }

        return attrs;
    }

    /**
     * Null attribute values are skipped. Nested record values are flattened into the same list by
     * recursion, so record {id, grp{lang}} puts both id and lang on one element.
     */
    private void addAttributes(AttributesImpl attrs, GenericRecord attrRecord) {
        for (Field field : attrRecord.getSchema().getFields()) {
            Object attrValue = attrRecord.get(field.pos());
            if (attrValue == null) {
                continue;
            }

            if (attrValue instanceof GenericRecord) {
                addAttributes(attrs, (GenericRecord) attrValue);
            } else {
                addAttribute(attrs, field, attrValue);
            }
        }
    }

    /**
     * The attribute name is the field's original name and the value its toString form; prefix
     * resolution happens in the String overload below.
     */
    private void addAttribute(AttributesImpl attrs, Field field, Object attrValue) {
        String attrName = AvroSchemaUtils.getOriginalName(field);
        addAttribute(attrs, attrName, Objects.toString(attrValue));
    }

    /**
     * The symbol text comes from AvroUtils.fromAvroDatum using the enum's own schema.
     */
    public void parseEnum(String localName, GenericData.EnumSymbol datum) throws IOException,
            SAXException {
        startElement(localName);
        characters(localName, datum.getSchema(), datum);
        endElement(localName);
    }

    /**
     * Arrays get no wrapper element; each item becomes a sibling element named localName. In an
     * array of arrays, each inner array gets an extra element of the same name: [[1,2],[3]] yields
     * <a><a>1</a><a>2</a></a><a><a>3</a></a>. An empty array still emits one empty element.
     */
    public void parseArray(String localName, Schema schema, Collection<?> datum)
            throws IOException, SAXException {

        Schema itemsSchema = schema.getElementType();
        boolean dimension = (itemsSchema.getType() == Type.ARRAY);

        if (!datum.isEmpty()) {
            for (Iterator<?> it = datum.iterator(); it.hasNext();) {
                if (dimension)
                    startElement(localName);
                parse(localName, itemsSchema, it.next());
                if (dimension)
                    endElement(localName);
            }

        } else {
            startElement(localName);
            endElement(localName);
        }
    }

    /**
     * resolveUnion picks the branch from the datum's runtime type. An optional union is parsed
     * straight under the field name. Any other union wraps a child named after the branch's
     * original name, or its schema name if it has none, inside the field element. When the current
     * field is invisible, only that child is emitted: pay holding a Card gives
     * <pay><Card>…</Card></pay>, or just <Card>…</Card>.
     */
    public void parseUnion(String localName, Schema schema, Object datum) throws IOException,
            SAXException {
        int index = GenericData.get().resolveUnion(schema, datum);
        Schema resolvedSchema = schema.getTypes().get(index);
        boolean visible = !isCurrentFieldInvisible();

        if (AvroSchemaUtils.isOptional(schema)) {
            parse(localName, resolvedSchema, datum);

        } else {
            // Use the name of the branch schema as alternative name instead of
            // union name. In this case, branch name is used for record element and
            // field name. Union name is never used for any case.
            String alternativeName = AvroSchemaUtils.getOriginalName(resolvedSchema);
            alternativeName = ((alternativeName == null) ? resolvedSchema.getName()
                    : alternativeName);

            if (visible) {
                startElement(localName);
            }
            parse(alternativeName, resolvedSchema, datum);
            if (visible) {
                endElement(localName);
            }
        }
    }

    /**
     * Each entry becomes an entry element holding a key, always rendered as string text, and a
     * value parsed with the map's value type. Entries follow the Map's iteration order, and an
     * empty map gives an empty element.
     */
    public void parseMap(String localName, Schema schema, Map<?, ?> datum) throws IOException,
            SAXException {
        startElement(localName);

        for (Iterator<?> iterator = datum.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();

            startElement("entry"); //$NON-NLS-1$
            parsePrimitive("key", SchemaBuilder.builder().stringType(), entry.getKey()); //$NON-NLS-1$
            parse("value", schema.getValueType(), entry.getValue()); //$NON-NLS-1$
            endElement("entry"); //$NON-NLS-1$
        }

        endElement(localName);
    }

    // ===== Primitive types parsing

    public void parsePrimitive(String localName, Schema schema, Object datum) throws IOException,
            SAXException {
        startElement(localName);
        characters(localName, schema, datum);
        endElement(localName);
    }

    /**
     * A null becomes either a nil element or no output at all.
     */
    private void parseNull(String localName) throws SAXException {

        if (emitNilAllowed()) {
            emitNilElement(localName);
        }
    }

    /**
     * A nil element needs a current field that is optional, is nullable and has omitOptionalNull
     * off. Every other case returns false: a null before any field is set, or a null in a
     * non-optional field, produces nothing.
     */
    private boolean emitNilAllowed() {
        if (_currentField == null) {
            return false;
        }

        if (AvroSchemaUtils.isOptional(_currentField)) {
            if (isOmitOptionalNull()) {
                return false;

            } else {
                // emit nil only when nillable is set
                return AvroSchemaUtils.isNullable(_currentField);
            }
        }

        return false;
    }

    /**
     * With no current field, unions are treated as visible and keep their wrapper element.
     */
    private boolean isCurrentFieldInvisible() {
        return (_currentField == null) ? false : AvroSchemaUtils.isInvisible(_currentField);
    }

    /**
     * Each value goes to the content handler as one characters call, and is also logged at debug
     * level.
     */
    public void characters(String localName, Schema schema, Object datum) throws SAXException {
        String value = AvroUtils.fromAvroDatum(schema, datum);
        _contentHandler.characters(value.toCharArray(), 0, value.length());
        _log.debug("        " + localName + " value=" + value); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // ===== Generic

    @Override
    public String getPublicId() {
        if (_inputSource != null && _inputSource instanceof StreamSource) {
            return _inputSource.getPublicId();
        }

        return null;
    }

    @Override
    public String getSystemId() {
        return (_inputSource == null) ? null : _inputSource.getSystemId();
    }

    // ===== Accessors

    public int getSkip() {
        return _skip;
    }

    /**
     * Returns this for chaining. The count applies to stream sources, as bytes skipped before
     * decoding, and to byte[] or ByteBuffer objects, as the decode offset; it does not apply to
     * GenericRecord, Map or Collection content.
     */
    public AvroSaxReader setSkip(int skip) {
        _skip = skip;
        return this;
    }

    public boolean isOmitOptionalNull() {
        return _omitOptionalNull;
    }

    /**
     * When true, null optional fields emit no element even if they are nullable, as emitNilAllowed
     * checks this first.
     */
    public void setOmitOptionalNull(boolean omitOptionalNull) {
        _omitOptionalNull = omitOptionalNull;
    }

    public boolean isStreamSourceHasSchema() {
        return _streamSourceHasSchema;
    }

    /**
     * False switches stream sources to decoding one raw headerless datum; object sources are
     * unaffected.
     */
    public AvroSaxReader setStreamSourceHasSchema(boolean streamSourceHasSchema) {
        _streamSourceHasSchema = streamSourceHasSchema;
        return this;
    }

    // ===== Methods manages by prefix namespace

    public void startElement(String localName) throws SAXException {
        startElement(localName, EMPTY_ATTR);
    }

    /**
     * A namespaced start is used only when a namespace map exists and the name is prefix:name with
     * a mapped prefix, and the qualified name is kept. "xs:id" with xs mapped is sent with its URI
     * and local name id. "foo:id" with foo unmapped, or any name while the map is null, goes
     * through unchanged.
     */
    public void startElement(String localName, Attributes attrs) throws SAXException {
        if (_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if (parts.length == 2) {
                startElement(parts[0], parts[1], localName, attrs);
                return;
            }
        }

        super.startElement(localName, attrs);
    }

    /**
     * Applies the same resolution as startElement, so every end tag matches the namespace of its
     * start tag.
     */
    public void endElement(String localName) throws SAXException {
        if (_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if (parts.length == 2) {
                endElement(parts[0], parts[1], localName);
                return;
            }
        }

        super.endElement(localName);
    }

    /**
     * The same prefix rule applies to attributes. Unprefixed or unresolved names get an empty
     * namespace URI, and every attribute is typed CDATA.
     */
    private void addAttribute(AttributesImpl attrs, String localName, String value) {
        if (_xmlNsMap != null) {
            String[] parts = extractParts(localName);
            if (parts.length == 2) {
                attrs.addAttribute(parts[0], parts[1], localName, "CDATA", value); //$NON-NLS-1$
                return;
            }
        }

        attrs.addAttribute("", localName, localName, "CDATA", value); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The name must split into exactly two parts: "a:b:c" gives three and stays whole. A
     * one-element result tells callers that no resolution took place.
     */
    private String[] extractParts(String localName) {
        String[] components = localName.split(":"); //$NON-NLS-1$
        if (components.length == 2) {
            String prefix = components[0];
            String realLocalName = components[1];
            String uri = _xmlNsMap.get(prefix);
            if (uri != null) {
                return new String[] { uri, realLocalName };
            }
        }

        return new String[] { localName };
    }
}
