/*
 * Builds Avro datums from a stream of SAX-style start and end events and passes each finished
 * top-level datum to a DatumWriter that the subclass supplies. Records, maps, dimension arrays and
 * union arrays under construction each live on their own stack. A start event pushes onto its
 * stack, and the matching end event pops and either writes the value (when there is no parent) or
 * stores it into the parent. The parent is reached through a ValueAdder chosen from the ParentInfo
 * type. startWriter must run before any other event, because it creates the stacks that endWriter
 * later clears.
 */
package org.talend.transform.io.avro;

import static org.talend.transform.avro.AvroSchemaUtils.getAlternativeBySchema;
import static org.talend.transform.avro.AvroSchemaUtils.getEffectiveSchema;
import static org.talend.transform.avro.AvroSchemaUtils.isArray;
import static org.talend.transform.avro.AvroSchemaUtils.isChoice;
import static org.talend.transform.avro.AvroSchemaUtils.isInvisible;
import static org.talend.transform.avro.AvroSchemaUtils.isRecord;
import static org.talend.transform.avro.AvroSchemaUtils.isTypeWrapper;
import static org.talend.transform.avro.AvroUtils.getPrimitiveDefaultValue;
import static org.talend.transform.avro.AvroUtils.toAvroName;
import static org.talend.transform.avro.AvroUtils.toAvroValue;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.function.Supplier;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.file.DataFileWriter.AppendWriteException;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericData.Array;
import org.apache.avro.generic.GenericData.Record;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumWriter;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo.AlternativeInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentDimensionInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentMapInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRecordInfo;
import org.talend.transform.io.SaxWriterEventInfo.ParentRootUnionInfo;
import org.talend.transform.io.SaxWriterException;
import org.xml.sax.SAXException;

public abstract class AbstractAvroSaxWriter extends AbstractSaxWriter 
{
	/**
	 * Only a starting size for the arrays built here; they grow as elements are added.
	 */
	private static final int INITIAL_ARRAY_CAPACITY = 10;
	private final OutputStream _outputStream;
	
	/**
	 * Created in startWriter by the subclass and handed back to the subclass's write for every
	 * top-level datum.
	 */
	protected DatumWriter<Object> _datumWriter;
	private Stack<GenericRecord> _records;
	private Stack<Map<String, Object>> _maps;
	/**
	 * Arrays opened by startDimension; a DimensionValueAdder appends children to the top one.
	 */
	private Stack<GenericArray<Object>> _dimensionArrays;
	/**
	 * Holds the collecting array for a union's array alternative between startUnion and endUnion;
	 * addValue appends to the top one in the union-of-arrays case.
	 */
	private Stack<GenericArray<Object>> _choiceArrays;
	
	public AbstractAvroSaxWriter(Schema rootSchema, 
			OutputStream outputStream, 
			AvroConfiguration configuration) 
	{
		super(rootSchema, configuration);
		_outputStream = outputStream;
	}
	
	@Override
	public void startWriter() {
		try {
			// Any SAXException from the subclass is rethrown unchecked as a SaxWriterException.
			_datumWriter = createDatumWriter(getRootSchema(), getOutputStream());
			_records = new Stack<>();
			_maps = new Stack<>();
			_dimensionArrays = new Stack<>();
			_choiceArrays = new Stack<>();
		}
		catch (SAXException ex) {
			throw new SaxWriterException(this, ex);
		}
	}
	
	@Override
	public void endWriter() {
		_datumWriter = null;
		_records = null;
		_maps = null;
		_dimensionArrays = null;
		_choiceArrays = null;
	}
	
	@Override
	public void startRecord(Schema schema, ParentInfo parentInfo) {
		// Pushed before the attributes are written, because writeXmlAttributesIfNeeded peeks the
		// top record to find its Attributes field.
		_records.push(new Record(schema));
		writeXmlAttributesIfNeeded();
	}
	
	@Override
	public void endRecord(Schema schema, ParentInfo parentInfo) {
		GenericRecord record = _records.pop();
		// Fields that were never set are filled before the record is written or attached to its
		// parent.
		setDefaultValues(record);
		// A null parent marks the root datum, which is written at once instead of being stored.
		if (parentInfo == null) {
			writeDatum(record);
		}
		else {
			addValue(parentInfo, schema, record, getValueAdder(parentInfo));
		}
	}
	
	@Override
	public void startMap(Schema schema, ParentInfo parentInfo) {
		_maps.push(new HashMap<>());
	}
	
	@Override
	public void endMap(Schema schema, ParentInfo parentInfo) {
		Map<String, Object> map = _maps.pop();
		if (parentInfo == null) {
			writeDatum(map);
		}
		else {
			addValue(parentInfo, schema, map, getValueAdder(parentInfo));
		}
	}
	
	/**
	 * IO, null-pointer and append failures from the subclass's write all surface as
	 * SaxWriterException.
	 */
	private void writeDatum(Object datum) {
		try {
			write(_datumWriter, datum);
		}
		catch (IOException ex) {
			throw new SaxWriterException(this, ex);
		}
		catch (NullPointerException ex) {
			throw new SaxWriterException(this, ex);
		}
		catch (AppendWriteException ex) {
			throw new SaxWriterException(this, ex);
		}
	}
	
	@Override
	public void startPrimitive(Schema schema, ParentInfo parentInfo) {
		// The attributes land in the record on top of the stack, which is the record enclosing
		// this primitive.
		writeXmlAttributesIfNeeded();
	}
	
	@Override
	public void writePrimitive(Schema schema, char[] buf, int off, int len, ParentInfo parentInfo) {
		// A primitive with no parent is converted to nothing and produces no output.
		if (parentInfo == null) {
			return;
		}
		try {
			// The character slice is parsed according to the schema; any runtime failure in
			// parsing or storing is wrapped as SaxWriterException.
			Object value = toAvroValue(schema, buf, off, len);
			addValue(parentInfo, schema, value, getValueAdder(parentInfo));
		}
		catch (RuntimeException ex) {
			throw new SaxWriterException(this, ex);
		}
	}
	
	@Override
	public void endPrimitive(Schema schema, ParentInfo parentInfo) {		
	}
	
	@Override
	public void startDimension(Schema schema, ParentInfo parentInfo) {
		Array<Object> array = new Array<>(INITIAL_ARRAY_CAPACITY, schema);
		_dimensionArrays.push(array);
	}
	
	@Override
	public void endDimension(Schema schema, ParentInfo parentInfo) {
		// Popped before the parent check so the stack stays balanced even when a root-level
		// dimension is discarded.
		GenericArray<?> array = _dimensionArrays.pop();
		if (parentInfo == null) {
			return;
		}
		addValue(parentInfo, schema, array, getValueAdder(parentInfo));
	}
	
	@Override
	public void startUnion(Schema schema, ParentInfo parentInfo) {
		// Only unions that have an array alternative open a collecting array; endUnion recomputes
		// the same alternative so that pushes and pops pair up.
		Schema arraySchema = getArrayAlternativeInChoice(schema);
		if (arraySchema != null) {
			_choiceArrays.push(new Array<>(INITIAL_ARRAY_CAPACITY, arraySchema));
		}
	}

	@Override
	public void endUnion(Schema schema, ParentInfo parentInfo) {
		Schema arraySchema = getArrayAlternativeInChoice(schema);
		if (arraySchema != null) {
			GenericArray<Object> array = _choiceArrays.pop();
			// An empty collection is not attached, so the parent slot keeps whatever it already
			// holds, possibly a default filled later.
			if (array.isEmpty()) {
				return;
			}
			addValue(parentInfo, arraySchema, array, getValueAdder(parentInfo));
		}
	}
	
	@Override
	public boolean acceptsOutOfOrderFields() {
		return true;
	}
	
	@Override
	public boolean acceptsMapAsRoot() {
		return true;
	}
	
	//====================================================================================
	// AVRO Helpers
	//====================================================================================

	private void addValue(final ParentInfo parentInfo, final Schema schema, Object value, final ValueAdder adder) {
		// Routes a finished child value into its parent in one of three ways, depending on whether
		// the parent's effective schema is an array, a union, or something else.
		Schema parentSchema = parentInfo.getSchema();
		Schema effectiveParentSchema = getEffectiveSchema(parentSchema);
		if (isArray(effectiveParentSchema)) {
			Schema elementSchema = effectiveParentSchema.getElementType();
			Schema effectiveElementSchema = getEffectiveSchema(elementSchema);
			// Array elements get the wrappers required by the parent's open alternatives and by
			// the element schema before they are placed.
			value = wrapIfNeeded(parentInfo, value);	
			
			// For an element union, the value goes straight into the parent array only when the
			// alternative matched by the value's schema is that schema itself. Otherwise it
			// belongs to the union's array alternative and goes into the collecting array opened
			// by startUnion.
			if (isChoice(effectiveElementSchema)) {
				Schema alternative = getAlternativeBySchema(effectiveElementSchema, schema);
				if (alternative.equals(schema)) {
					adder.addArrayValue(value, () -> newArray(effectiveParentSchema));
				}
				else {
					// Union of Arrays case
					_choiceArrays.peek().add(value);
				}
			}
			else {
				adder.addArrayValue(value, () -> newArray(effectiveParentSchema));
			}
		}
		else if (isChoice(effectiveParentSchema)) {
			// The parent is a union, so the alternative is chosen by the child's schema. An array
			// alternative appends the value to a wrapped array that is created on first use; any
			// other alternative stores the wrapped value directly.
			Schema alternative = getAlternativeBySchema(effectiveParentSchema, schema);
			if (isArray(alternative)) {
				adder.addArrayValue(value, () -> wrapIfNeeded(parentInfo, newArray(alternative)));
			}
			else {
				adder.addValue(wrapIfNeeded(parentInfo, value));
			}
		}
		else {
			adder.addValue(value);
		}
	}
	
	private GenericArray<Object> newArray(Schema arraySchema) {
		return new Array<>(INITIAL_ARRAY_CAPACITY, arraySchema);
	}
	
	/**
	 * Each adder captures the top of its matching stack when it is built, so it must be created
	 * after the child has been popped and while the parent is still open.
	 */
	private ValueAdder getValueAdder(ParentInfo parentInfo) {
		if (parentInfo instanceof ParentRecordInfo) {
			return new RecordValueAdder(parentInfo);
		}
		if (parentInfo instanceof ParentMapInfo) {
			return new MapValueAdder(parentInfo);
		}
		if (parentInfo instanceof ParentDimensionInfo) {
			return new DimensionValueAdder(parentInfo);
		}
		if (parentInfo instanceof ParentRootUnionInfo) {
			return new RootUnionValueAdder();
		}
		return null;
	}
	
	/**
	 * addArrayValue appends to an existing array, creating one through the supplier on first use;
	 * addValue replaces the slot's value.
	 */
	private interface ValueAdder {
		void addArrayValue(Object value, Supplier<Object> arraySupplier);
		
		void addValue(Object value);
	}
	
	/**
	 * Writes into the field named by the ParentInfo on the record that was on top of the stack
	 * when the adder was made.
	 */
	private class RecordValueAdder implements ValueAdder {
		private final ParentInfo _parentInfo;
		private final GenericRecord _record;
		
		public RecordValueAdder(ParentInfo parentInfo) {
			_record = _records.peek();
			_parentInfo = parentInfo;
		}

		@Override
		public void addArrayValue(Object value, Supplier<Object> arraySupplier) {
			// The stored value may be a plain array or a "type" wrapper record around one; both
			// resolve to the inner array.
			GenericData.Array<Object> array = getFieldValueAsArray();			
			if (array == null) {
				setFieldValue(arraySupplier.get());
				// Read back after storing so that a supplier result wrapped in a record is
				// unwrapped to the array inside it.
				array = getFieldValueAsArray();
			}
			array.add(value);
		}

		@Override
		public void addValue(Object value) {
			setFieldValue(value);
		}

		private Field getField() {
			return _parentInfo.getField();
		}

		private void setFieldValue(Object value) {
			_record.put(getField().pos(), value);
		}
		
		@SuppressWarnings("unchecked")
		private GenericData.Array<Object> getFieldValueAsArray() {
			Object o = _record.get(getField().pos());
			if (o instanceof GenericData.Array) {
				return (GenericData.Array<Object>)o;
			}
			if (o instanceof GenericRecord) {
				return (GenericData.Array<Object>)unWrapIfNeeded(o);
			}
			return null;
		}
	}

	/**
	 * Same behaviour as RecordValueAdder, but the slot is the ParentInfo's key in the map on top
	 * of the stack.
	 */
	private class MapValueAdder implements ValueAdder {
		private final ParentInfo _parentInfo;
		private final Map<String, Object> _map;
		
		public MapValueAdder(ParentInfo parentInfo) {
			_map = _maps.peek();
			_parentInfo = parentInfo;
		}

		@Override
		public void addArrayValue(Object value, Supplier<Object> arraySupplier) {
			GenericData.Array<Object> array = getKeyValueAsArray();			
			if (array == null) {
				putKeyValue(arraySupplier.get());
				array = getKeyValueAsArray();
			}
			array.add(value);
		}

		@Override
		public void addValue(Object value) {
			putKeyValue(value);
		}

		private void putKeyValue(Object value) {
			_map.put(getKey(), value);
		}
		
		private String getKey() {
			return _parentInfo.getKey();
		}
		
		@SuppressWarnings("unchecked")
		private GenericData.Array<Object> getKeyValueAsArray() {
			Object o = _map.get(getKey());
			if (o instanceof GenericData.Array) {
				return (GenericData.Array<Object>)o;
			}
			if (o instanceof GenericRecord) {
				return (GenericData.Array<Object>)unWrapIfNeeded(o);
			}
			return null;
		}
	}
	
	/**
	 * Under a root union there is no container, so each value, array element or not, is written as
	 * its own datum and the supplier is ignored.
	 */
	private class RootUnionValueAdder implements ValueAdder {
		@Override
		public void addArrayValue(Object value, Supplier<Object> arraySupplier) {
			writeDatum(value);
		}

		@Override
		public void addValue(Object value) {
			writeDatum(value);
		}
	}
	
	/**
	 * Both calls append to the array captured from the top of the dimension stack.
	 */
	private class DimensionValueAdder implements ValueAdder {
		private final GenericArray<Object> _dimensions;
		
		public DimensionValueAdder(ParentInfo parentInfo) {
			_dimensions = _dimensionArrays.peek();
		}

		@Override
		public void addArrayValue(Object value, Supplier<Object> arraySupplier) {
			_dimensions.add(value);
		}

		@Override
		public void addValue(Object value) {
			_dimensions.add(value);
		}
	}
	
	/**
	 * Expects a union schema; returns its first array alternative, or null when it has none.
	 */
	private Schema getArrayAlternativeInChoice(Schema schema) {
		for (Schema alt : schema.getTypes()) {
			if (isArray(alt)) {
				return alt;
			}
		}
		return null;
	}
	
	/**
	 * Only null fields are filled. Record fields get a recursively defaulted record, arrays get an
	 * empty array, and MAP, UNION and FIXED fields stay null. Every other type takes the primitive
	 * default when one exists.
	 */
	private void setDefaultValues(final GenericRecord parentRecord) {
		for (Field f : parentRecord.getSchema().getFields()) {
			if (parentRecord.get(f.name()) != null) {
				continue;
			}
			switch (f.schema().getType()) {
			case RECORD:
				setRecordDefaultValue(parentRecord, f);
				break;
				
			case ARRAY:
				setArrayDefaultValue(parentRecord, f);
				break;
				
			case MAP:
			case UNION:
			case FIXED:
				break;
				
			default:
				setPrimitiveDefaultValue(parentRecord, f);
				break;			
			}
		}
	}

	private void setPrimitiveDefaultValue(final GenericRecord parentRecord, Field f) {
		Object value = getPrimitiveDefaultValue(f.schema());
		// A null default leaves the field unset rather than storing null.
		if (value != null) {
			parentRecord.put(f.name(), value);
		}
	}

	private void setArrayDefaultValue(final GenericRecord parentRecord, Field f) {
		Array<Object> array = new Array<>(0, f.schema());
		parentRecord.put(f.name(), array);
	}

	private void setRecordDefaultValue(final GenericRecord parentRecord, Field f) {
		Record record = new Record(f.schema());
		// The nested record is filled before it is attached, so nested records with no data still
		// end up with defaulted fields.
		setDefaultValues(record);
		parentRecord.put(f.pos(), record);
	}

	public OutputStream getOutputStream() {
		return _outputStream;
	}
	
	abstract public void write(DatumWriter<Object> datumWriter, Object object) throws IOException;
	abstract public DatumWriter<Object> createDatumWriter(Schema schema, OutputStream outputStream) throws SAXException;
	
	/**
	 * Applies wrappers from the innermost open alternative outward, then the parent schema's own.
	 * For an alternatives stack [U1, U2], the value is wrapped for U2, then U1, then the parent.
	 */
	private Object wrapIfNeeded(ParentInfo parentInfo, Object value) {
		for (int i = parentInfo.getAlternativesStack().size(); i > 0; --i) {
			AlternativeInfo info = parentInfo.getAlternativesStack().get(i - 1);
			value = wrapIfNeeded(info.getAltSchema(), value);
		}
		return wrapIfNeeded(parentInfo.getSchema(), value);
	}
	
	/**
	 * Type-wrapper schemas box the value in a record. For array schemas the element type decides,
	 * so each array element gets wrapped individually. Any other schema leaves the value
	 * unchanged.
	 */
	private Object wrapIfNeeded(Schema schema, Object value) {
		Schema effectiveSchema = AvroSchemaUtils.getMandatorySchema(schema);
		if (isTypeWrapper(effectiveSchema)) {
			return wrap(effectiveSchema, value);
		}
		if (isArray(effectiveSchema)) {
			return wrapIfNeeded(effectiveSchema.getElementType(), value);
		}
		return value;
	}
	
	private Record wrap(final Schema schema, Object value) {
		Record wrapper = new Record(schema);
		// The wrapped value always sits in a field named "type", which unWrapIfNeeded follows.
		wrapper.put("type", value);
		return wrapper;
	}
	
	/**
	 * Follows "type" fields through any depth of nested wrappers. A record whose "type" value is
	 * null is treated as data and returned as it is.
	 */
	private Object unWrapIfNeeded(Object o) {
		if (o instanceof GenericRecord) {
			Object typeField = ((GenericRecord)o).get("type");
			if (typeField == null) {
				return o;
			}
			else {
				// This is a union wrapper, and the value is inside the "type"
				return unWrapIfNeeded(typeField);
			}
		}
		return o;
	}
	
	//====================================================================================
	// XML Attributes
	//====================================================================================
	
	public void writeXmlAttributesIfNeeded() {
		try {
			if (getXmlAttributes().size() <= 0) {
				return;
			}
			
			GenericRecord record = _records.peek();
			Field attrsField = record.getSchema().getField("Attributes");
			if (attrsField == null) {
				return;
			}
			if (!isInvisible(attrsField)) {
				return;
			}
			Schema schema = AvroSchemaUtils.getMandatorySchema(attrsField.schema());
			Record attrsRecord = new Record(schema);
			getXmlAttributes().forEach((name, value) -> {
				addAttrValue(attrsRecord, name, value);
			});
			record.put(attrsField.pos(), attrsRecord);
		}
		catch (RuntimeException ex) {
			throw new SaxWriterException(this, ex);
		}
	}
	
	/**
	 * Null attribute values are skipped. The name is converted with toAvroName and matched first
	 * on the attributes record itself, then inside its nested records.
	 */
	private void addAttrValue(GenericRecord record, String name, String value) {
		if (value == null) {
			return;
		}
		Field field = AvroSchemaUtils.getFieldByName(record.getSchema(), toAvroName(name));
		if (field == null) {
			addAttrValueNested(record, name, value);
		}
		else {
			addAttrValue(record, field, value);
		}
	}
	
	/**
	 * The first invisible, record-typed field that has a matching field wins, and the search stops
	 * there. That nested record is created on first use and reused for later attributes.
	 */
	private void addAttrValueNested(GenericRecord record, String name, String value) {
		for (Field f : record.getSchema().getFields()) {
			Schema fieldSchema = AvroSchemaUtils.getMandatorySchema(f.schema());
			if (!isInvisible(f) || !isRecord(fieldSchema)) {
				continue;
			}
			Field field = AvroSchemaUtils.getFieldByName(fieldSchema, toAvroName(name));
			if (field == null) {
				continue;
			}
			
			GenericRecord attrRecord = (GenericRecord)record.get(f.pos());
			if (attrRecord == null) {
				attrRecord = new Record(fieldSchema);
				record.put(f.pos(), attrRecord);
			}	
			addAttrValue(attrRecord, field, value);	
			break;
		}
	}
	
	private void addAttrValue(GenericRecord record, Field field, String value) {
		Schema schema = AvroSchemaUtils.getMandatorySchema(field.schema());
		// The attribute's text is parsed with the field's mandatory schema, in the same way as
		// element text in writePrimitive.
		Object avroValue = toAvroValue(schema, value.toCharArray(), 0, value.length());
		record.put(field.pos(), avroValue);
	}
}
