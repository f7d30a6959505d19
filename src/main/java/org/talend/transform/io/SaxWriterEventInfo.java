package org.talend.transform.io;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;

/**
 * What a {@link AbstractSaxWriter} tells of the place a value goes to.
 */
public final class SaxWriterEventInfo {

	/**
	 * A holder of nested types only; never instantiated.
	 */
	private SaxWriterEventInfo() {
	}

	/**
	 * A union branch chosen between a parent and its value.
	 */
	public static class AlternativeInfo {
		private final Schema _altSchema;

		public AlternativeInfo(Schema altSchema) {
			_altSchema = altSchema;
		}

		public Schema getAltSchema() {
			return _altSchema;
		}
	}

	/**
	 * The place a value goes to: its schema is that of the place, before any union or type wrapper
	 * is resolved.
	 */
	public abstract static class ParentInfo {
		private final Schema _schema;

		/** The union branches chosen between the parent and the value, innermost last. */
		private final List<AlternativeInfo> _alternativesStack = new ArrayList<>();

		protected ParentInfo(Schema schema) {
			_schema = schema;
		}

		public Schema getSchema() {
			return _schema;
		}

		/**
		 * Null unless the place is a record field; only ParentRecordInfo overrides it.
		 */
		public Field getField() {
			return null;
		}

		/**
		 * Null unless the place is a map entry value; only ParentMapInfo overrides it.
		 */
		public String getKey() {
			return null;
		}

		/**
		 * The list itself, not a copy: changes made through it are seen by every later caller.
		 */
		public List<AlternativeInfo> getAlternativesStack() {
			return _alternativesStack;
		}
	}

	/** A field of a record. */
	public static class ParentRecordInfo extends ParentInfo {
		private final Field _field;

		public ParentRecordInfo(Field field) {
			// The place's schema is the field's declared schema, which may still be a union.
			super(field.schema());
			_field = field;
		}

		@Override
		public Field getField() {
			return _field;
		}
	}

	/** The value of a map entry. */
	public static class ParentMapInfo extends ParentInfo {
		private final String _key;

		public ParentMapInfo(Schema valueSchema, String key) {
			super(valueSchema);
			_key = key;
		}

		@Override
		public String getKey() {
			return _key;
		}
	}

	/** An item of an array that is itself an item of an array. */
	public static class ParentDimensionInfo extends ParentInfo {
		/**
		 * The schema here is that of the inner array itself.
		 */
		public ParentDimensionInfo(Schema arraySchema) {
			super(arraySchema);
		}
	}

	/** A datum of a root union schema. */
	public static class ParentRootUnionInfo extends ParentInfo {
		public ParentRootUnionInfo(Schema rootUnion) {
			super(rootUnion);
		}
	}
}
