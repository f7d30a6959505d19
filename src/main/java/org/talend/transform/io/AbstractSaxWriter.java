/*
 * Keeps a stack of frames, one per open element, and maps each SAX startElement to the schema
 * place its name picks. A top-level element opens the root schema; below it come a record field, a
 * map entry key or value, an array item or a union branch. Each frame records the kind of value it
 * opened, so endElement knows which end event to fire and where the collected text goes.
 * Subclasses receive the abstract start, write and end callbacks with the value's schema and a
 * ParentInfo for its place. While a union branch is open, its AlternativeInfo stays on the
 * parent's alternatives stack.
 */
package org.talend.transform.io;

import static org.talend.transform.avro.AvroSchemaUtils.getEffectiveSchema;
import static org.talend.transform.avro.AvroSchemaUtils.getFieldByName;
import static org.talend.transform.avro.AvroSchemaUtils.getMandatorySchema;
import static org.talend.transform.avro.AvroSchemaUtils.getOriginalName;
import static org.talend.transform.avro.AvroSchemaUtils.isInvisible;
import static org.talend.transform.avro.AvroSchemaUtils.isXmlAttributesWrapper;
import static org.talend.transform.avro.AvroUtils.toAvroName;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.talend.transform.io.SaxWriterEventInfo.AlternativeInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentDimensionInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentMapInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRecordInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRootUnionInfo;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Turns SAX events shaped like XML into writer events (records, maps, primitives, dimensions and
 * unions), each given the schema of the value and the place it goes to. Each top-level element is
 * one datum of the root schema.
 */
public abstract class AbstractSaxWriter implements SaxWriter {

	/**
	 * Maps appear as entry elements, each with a key element whose text becomes the entry key,
	 * then a value element holding the value.
	 */
	private static final String ENTRY = "entry"; //$NON-NLS-1$

	private static final String KEY = "key"; //$NON-NLS-1$

	private static final String VALUE = "value"; //$NON-NLS-1$

	private static final String NIL = "nil"; //$NON-NLS-1$

	private static final String XSI_NIL = "xsi:nil"; //$NON-NLS-1$

	/**
	 * NIL marks a nil record, map or union and fires no events at its end. ENTRY and KEY only
	 * collect a map key and emit nothing themselves.
	 */
	private enum Kind {
		RECORD, MAP, ENTRY, KEY, PRIMITIVE, DIMENSION, UNION, NIL
	}

	/**
	 * An open element: the value it builds, the place that value goes to and, for a union branch,
	 * the parent whose alternatives stack holds the branch.
	 */
	private static final class Frame {
		private final Kind _kind;
		private final Schema _schema;
		private final ParentInfo _parentInfo;
		/**
		 * Non-null only for frames that collect characters: primitives, keys and XML-attributes
		 * wrappers. Characters reaching any other frame are dropped.
		 */
		private StringBuilder _text;
		private boolean _nil;
		/**
		 * Position of the last field opened in this record, used by the order check; -1 before any
		 * field.
		 */
		private int _lastFieldPos = -1;
		/**
		 * Set on an entry frame when its key element closes and read when its value element opens.
		 * If the value comes first, the key passed on is null.
		 */
		private String _key;
		/**
		 * On a record frame, the open union of an invisible field. It spans consecutive branch
		 * elements until a non-branch child or the record's end closes it.
		 */
		private Frame _invisibleUnion;
		/**
		 * Set on a frame opened as a union branch; its entry on that parent's alternatives stack
		 * is removed when the frame closes.
		 */
		private ParentInfo _branchParent;

		private Frame(Kind kind, Schema schema, ParentInfo parentInfo) {
			_kind = kind;
			_schema = schema;
			_parentInfo = parentInfo;
		}
	}

	private final Schema _rootSchema;

	private Deque<Frame> _frames = new ArrayDeque<>();

	/**
	 * Replaced on every startElement, so subclasses see the current element's attributes during
	 * the start callbacks fired for it.
	 */
	private Map<String, String> _xmlAttributes = Collections.emptyMap();

	/**
	 * @param rootSchema the schema of each datum
	 * @param config the representation's configuration, which this class does not read
	 */
	public AbstractSaxWriter(Schema rootSchema, RepConfiguration config) {
		_rootSchema = rootSchema;
	}

	public Schema getRootSchema() {
		return _rootSchema;
	}

	/**
	 * @return the attributes of the element now starting, by qualified name, without xsi:nil and
	 *         namespace declarations
	 */
	public Map<String, String> getXmlAttributes() {
		return _xmlAttributes;
	}

	public abstract void startWriter();

	public abstract void endWriter();

	public abstract void startRecord(Schema schema, ParentInfo parentInfo);

	public abstract void endRecord(Schema schema, ParentInfo parentInfo);

	public abstract void startMap(Schema schema, ParentInfo parentInfo);

	public abstract void endMap(Schema schema, ParentInfo parentInfo);

	public abstract void startPrimitive(Schema schema, ParentInfo parentInfo);

	public abstract void writePrimitive(Schema schema, char[] buf, int off, int len, ParentInfo parentInfo);

	public abstract void endPrimitive(Schema schema, ParentInfo parentInfo);

	public abstract void startDimension(Schema schema, ParentInfo parentInfo);

	public abstract void endDimension(Schema schema, ParentInfo parentInfo);

	public abstract void startUnion(Schema schema, ParentInfo parentInfo);

	public abstract void endUnion(Schema schema, ParentInfo parentInfo);

	/**
	 * @return true to accept a field element after a later field of the same record
	 */
	public boolean acceptsOutOfOrderFields() {
		return false;
	}

	public boolean acceptsMapAsRoot() {
		return false;
	}

	@Override
	public void startDocument() throws SAXException {
		// A fresh stack per document, so the writer can be reused after a document that failed
		// midway.
		_frames = new ArrayDeque<>();
		startWriter();
	}

	@Override
	public void endDocument() throws SAXException {
		endWriter();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
			throws SAXException {
		// The qualified name is preferred, and localName is used when the parser reports no
		// qualified name.
		String name = (qName == null || qName.isEmpty()) ? localName : qName;
		boolean nil = false;
		Map<String, String> attributes = new LinkedHashMap<>();
		for (int i = 0; i < atts.getLength(); i++) {
			String attrName = atts.getQName(i).isEmpty() ? atts.getLocalName(i) : atts.getQName(i);
			// xsi:nil is recognised by qualified name or by namespace URI plus local name. Only
			// the value "true" marks the element nil.
			if (XSI_NIL.equals(attrName) || (XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(atts.getURI(i))
					&& NIL.equals(atts.getLocalName(i)))) {
				nil = "true".equals(atts.getValue(i)); //$NON-NLS-1$
			}
			else if (!attrName.startsWith(XMLConstants.XMLNS_ATTRIBUTE)
					&& !XMLConstants.W3C_XML_SCHEMA_INSTANCE_NS_URI.equals(atts.getURI(i))) {
				// Namespace declarations and other xsi attributes stay out of the map, and
				// insertion order follows the document.
				attributes.put(attrName, atts.getValue(i));
			}
		}
		_xmlAttributes = attributes;

		Frame parent = _frames.peek();
		// An empty stack means a new top-level element, which starts a new datum at the root
		// schema.
		Frame frame = (parent == null) ? openRoot(name, nil) : openChild(parent, name, nil);
		if (frame == null) {
			throw new SaxWriterException("No place in the schema for the element " + name, this, null); //$NON-NLS-1$
		}
		_frames.push(frame);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The frame is popped before its end event, so the stack top during the callbacks is the
		// enclosing element.
		Frame frame = _frames.pop();
		switch (frame._kind) {
		case RECORD:
			// An invisible union still open is closed first, so endUnion comes before endRecord.
			closeInvisibleUnion(frame);
			if (frame._text != null && frame._text.length() > 0) {
				// The text of an XML-attributes wrapper is its value, the wrapper's first field.
				Field valueField = frame._schema.getFields().get(0);
				Schema valueSchema = getEffectiveSchema(valueField.schema());
				ParentInfo valueParent = new ParentRecordInfo(valueField);
				// The value is started, written and ended at the wrapper's end, and only when its
				// text is non-empty. A wrapper with no text fires no value events.
				startPrimitive(valueSchema, valueParent);
				writePrimitiveValue(valueSchema, frame._text, valueParent);
			}
			endRecord(frame._schema, frame._parentInfo);
			break;
		case MAP:
			endMap(frame._schema, frame._parentInfo);
			break;
		case KEY:
			// After the pop, the stack top is the enclosing entry frame, which keeps the key for
			// the value element.
			_frames.peek()._key = frame._text.toString();
			break;
		case PRIMITIVE:
			// A nil primitive ends with no writePrimitive. Otherwise the collected text, possibly
			// empty, is written: for example, <age>42</age> at an int field sends "42".
			if (frame._nil) {
				endPrimitive(frame._schema, frame._parentInfo);
			}
			else {
				writePrimitiveValue(frame._schema, frame._text, frame._parentInfo);
			}
			break;
		case DIMENSION:
			endDimension(frame._schema, frame._parentInfo);
			break;
		case UNION:
			endUnion(frame._schema, frame._parentInfo);
			break;
		// ENTRY and NIL frames fire nothing.
		default:
			break;
		}
		// The alternative is removed after the end callback, so subclasses still see the branch
		// while handling its end.
		if (frame._branchParent != null) {
			List<AlternativeInfo> alternatives = frame._branchParent.getAlternativesStack();
			alternatives.remove(alternatives.size() - 1);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		Frame frame = _frames.peek();
		// Text outside collecting frames, such as whitespace between record children, is ignored.
		if (frame != null && frame._text != null) {
			frame._text.append(ch, start, length);
		}
	}

	private void writePrimitiveValue(Schema schema, CharSequence text, ParentInfo parentInfo) {
		char[] buf = text.toString().toCharArray();
		writePrimitive(schema, buf, 0, buf.length, parentInfo);
		endPrimitive(schema, parentInfo);
	}

	/**
	 * A record or a map root starts with no parent; under a root union the element's name picks
	 * the branch.
	 */
	private Frame openRoot(String name, boolean nil) {
		switch (_rootSchema.getType()) {
		case RECORD:
			startRecord(_rootSchema, null);
			return newRecordFrame(_rootSchema, null);
		case MAP:
			if (!acceptsMapAsRoot()) {
				throw new SaxWriterException("A map root schema is not accepted", this, null); //$NON-NLS-1$
			}
			startMap(_rootSchema, null);
			return new Frame(Kind.MAP, _rootSchema, null);
		case UNION:
			// Null branches are dropped, and the element's name must match a remaining branch.
			return openBranch(getMandatorySchema(_rootSchema), new ParentRootUnionInfo(_rootSchema), name, nil);
		default:
			return null;
		}
	}

	private Frame openChild(Frame parent, String name, boolean nil) {
		switch (parent._kind) {
		case RECORD:
			return openField(parent, name, nil);
		case MAP:
			// Only entry elements are accepted inside a map; any other name leaves no place and
			// startElement throws.
			return ENTRY.equals(name) ? new Frame(Kind.ENTRY, parent._schema, null) : null;
		case ENTRY:
			if (KEY.equals(name)) {
				Frame key = new Frame(Kind.KEY, null, null);
				key._text = new StringBuilder();
				return key;
			}
			if (VALUE.equals(name)) {
				Schema valueSchema = parent._schema.getValueType();
				return openPlace(valueSchema, new ParentMapInfo(valueSchema, parent._key), nil);
			}
			return null;
		case DIMENSION:
			// Every child of a dimension is one of its items, whatever its name.
			return openItem(parent._schema, new ParentDimensionInfo(parent._schema), nil);
		case UNION:
			// Inside a union element, the child's name selects the branch.
			return openBranch(parent._schema, parent._parentInfo, name, nil);
		default:
			return null;
		}
	}

	/**
	 * A field is found by its Avro name; an element that names no field may be a branch of an
	 * invisible union field, which has no element of its own.
	 */
	private Frame openField(Frame record, String name, boolean nil) {
		// Consecutive elements naming branches of the same invisible union share one startUnion
		// and endUnion pair.
		Frame union = record._invisibleUnion;
		if (union != null) {
			Frame branch = openBranch(union._schema, union._parentInfo, name, nil);
			if (branch != null) {
				return branch;
			}
			// A child that is not a branch closes the union, then goes through the normal field
			// lookup.
			closeInvisibleUnion(record);
		}

		// Names are mapped the way the schema names were made: for example, "first-name" looks up
		// the field first_name.
		Field field = getFieldByName(record._schema, toAvroName(name));
		if (field != null && !isInvisible(field)) {
			checkFieldOrder(record, field, name);
			return openPlace(field.schema(), new ParentRecordInfo(field), nil);
		}
		// Invisible union fields are tried in field order, and the first one with a branch of this
		// name wins.
		for (Field invisible : record._schema.getFields()) {
			Schema unionSchema = getEffectiveSchema(invisible.schema());
			if (isInvisible(invisible) && unionSchema.getType() == Type.UNION
					&& findBranch(unionSchema, name) != null) {
				checkFieldOrder(record, invisible, name);
				ParentInfo parentInfo = new ParentRecordInfo(invisible);
				startUnion(unionSchema, parentInfo);
				// The union has no element of its own, so its frame is kept on the record rather
				// than on the stack.
				record._invisibleUnion = new Frame(Kind.UNION, unionSchema, parentInfo);
				return openBranch(unionSchema, parentInfo, name, nil);
			}
		}
		return null;
	}

	private void checkFieldOrder(Frame record, Field field, String name) {
		// For example, with fields a at 0 and b at 1, element b followed by a throws, since 0 < 1.
		// A repeated field has an equal position and passes, which is what lets array items
		// repeat.
		if (field.pos() < record._lastFieldPos && !acceptsOutOfOrderFields()) {
			throw new SaxWriterException("The element " + name + " comes after a later field", this, null); //$NON-NLS-1$ //$NON-NLS-2$
		}
		record._lastFieldPos = field.pos();
	}

	private void closeInvisibleUnion(Frame record) {
		if (record._invisibleUnion != null) {
			endUnion(record._invisibleUnion._schema, record._invisibleUnion._parentInfo);
			record._invisibleUnion = null;
		}
	}

	private Frame openBranch(Schema union, ParentInfo parentInfo, String name, boolean nil) {
		Schema branch = findBranch(union, name);
		if (branch == null) {
			return null;
		}
		// The branch is pushed before openPlace, so the start callbacks already see it on the
		// alternatives stack.
		parentInfo.getAlternativesStack().add(new AlternativeInfo(branch));
		Frame frame = openPlace(branch, parentInfo, nil);
		frame._branchParent = parentInfo;
		return frame;
	}

	private static Schema findBranch(Schema union, String name) {
		for (Schema branch : union.getTypes()) {
			if (name.equals(getOriginalName(branch))) {
				return branch;
			}
		}
		return null;
	}

	/**
	 * Opens one occurrence of an element at a place of the given schema: for an array, each
	 * occurrence is one of its items.
	 */
	private Frame openPlace(Schema placeSchema, ParentInfo parentInfo, boolean nil) {
		// At an array place each element occurrence is one item, and no event is fired for the
		// array as a whole.
		Schema schema = getEffectiveSchema(placeSchema);
		if (schema.getType() == Type.ARRAY) {
			return openItem(schema, parentInfo, nil);
		}
		return openValue(schema, parentInfo, nil);
	}

	/**
	 * An item that is itself an array is a dimension, whose child elements are its items.
	 */
	private Frame openItem(Schema arraySchema, ParentInfo parentInfo, boolean nil) {
		Schema itemSchema = arraySchema.getElementType();
		// A nested array becomes a dimension frame, whose children are its items.
		if (itemSchema.getType() == Type.ARRAY) {
			startDimension(itemSchema, parentInfo);
			return new Frame(Kind.DIMENSION, itemSchema, parentInfo);
		}
		return openValue(getEffectiveSchema(itemSchema), parentInfo, nil);
	}

	/**
	 * A nil record, map or union writes nothing; a nil primitive starts and ends with no value.
	 */
	private Frame openValue(Schema schema, ParentInfo parentInfo, boolean nil) {
		Type type = schema.getType();
		// A nil record, map or union becomes a silent NIL frame. A nil primitive still gets its
		// start and end callbacks.
		if (nil && (type == Type.RECORD || type == Type.MAP || type == Type.UNION)) {
			return new Frame(Kind.NIL, schema, parentInfo);
		}
		switch (type) {
		case RECORD:
			startRecord(schema, parentInfo);
			return newRecordFrame(schema, parentInfo);
		case MAP:
			startMap(schema, parentInfo);
			return new Frame(Kind.MAP, schema, parentInfo);
		case UNION:
			startUnion(schema, parentInfo);
			return new Frame(Kind.UNION, schema, parentInfo);
		case ARRAY:
			// Returning null makes startElement throw SaxWriterException for the element.
			return null;
		default:
			startPrimitive(schema, parentInfo);
			Frame frame = new Frame(Kind.PRIMITIVE, schema, parentInfo);
			frame._nil = nil;
			frame._text = new StringBuilder();
			return frame;
		}
	}

	private Frame newRecordFrame(Schema schema, ParentInfo parentInfo) {
		Frame frame = new Frame(Kind.RECORD, schema, parentInfo);
		// Only an XML-attributes wrapper collects text, which becomes the wrapper's first field.
		if (isXmlAttributesWrapper(schema)) {
			frame._text = new StringBuilder();
		}
		return frame;
	}

	/**
	 * Locator, prefix-mapping, ignorable-whitespace, processing-instruction and skipped-entity
	 * events produce no writer events.
	 */
	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data) throws SAXException {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}
}
