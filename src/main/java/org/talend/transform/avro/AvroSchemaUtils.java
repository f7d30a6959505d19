package org.talend.transform.avro;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;

/**
 * The schema conventions that the Avro SAX reader and writers share: XML names, invisible and
 * nillable fields, choice unions, type wrappers and XML attributes.
 */
public final class AvroSchemaUtils {

	/** The XML name of a field or a schema, where it differs from its Avro name. */
	public static final String XML_NAME = "talend.xml.name"; //$NON-NLS-1$

	/** "true" on a field that has no element of its own. */
	public static final String XML_INVISIBLE = "talend.xml.invisible"; //$NON-NLS-1$

	/** "true" on a field whose null value is written as a nil element. */
	public static final String XML_NILLABLE = "talend.xml.nillable"; //$NON-NLS-1$

	/**
	 * A record is a type wrapper only if its single field has exactly this name.
	 */
	private static final String TYPE_WRAPPER_FIELD = "type"; //$NON-NLS-1$

	private static final String XML_ATTRIBUTES_FIELD = "Attributes"; //$NON-NLS-1$

	private AvroSchemaUtils() {
	}

	public static String getOriginalName(Field field) {
		String name = field.getProp(XML_NAME);
		return name == null ? field.name() : name;
	}

	public static String getOriginalName(Schema schema) {
		String name = schema.getProp(XML_NAME);
		return name == null ? schema.getName() : name;
	}

	public static boolean isRecord(Schema schema) {
		return schema.getType() == Type.RECORD;
	}

	public static boolean isMap(Schema schema) {
		return schema.getType() == Type.MAP;
	}

	public static boolean isArray(Schema schema) {
		return schema.getType() == Type.ARRAY;
	}

	/**
	 * @return true for a union of exactly two branches, one of them null
	 */
	public static boolean isOptional(Schema schema) {
		// Exactly two branches: ["null","int"] is optional, but ["null","int","string"] is not,
		// though getMandatorySchema still strips its null.
		return schema.getType() == Type.UNION && schema.getTypes().size() == 2
				&& (schema.getTypes().get(0).getType() == Type.NULL
						|| schema.getTypes().get(1).getType() == Type.NULL);
	}

	public static boolean isOptional(Field field) {
		return isOptional(field.schema());
	}

	public static boolean isNullable(Field field) {
		return "true".equals(field.getProp(XML_NILLABLE)); //$NON-NLS-1$
	}

	public static boolean isInvisible(Field field) {
		return "true".equals(field.getProp(XML_INVISIBLE)); //$NON-NLS-1$
	}

	/**
	 * @return for a union that holds null, its only other branch or a union of its other branches;
	 *         otherwise the schema itself
	 */
	public static Schema getMandatorySchema(Schema schema) {
		// Non-union schemas are already mandatory.
		if (schema.getType() != Type.UNION) {
			return schema;
		}
		List<Schema> mandatory = new ArrayList<>();
		for (Schema branch : schema.getTypes()) {
			if (branch.getType() != Type.NULL) {
				mandatory.add(branch);
			}
		}
		// A union without a null branch is returned as the same instance, not rebuilt.
		if (mandatory.size() == schema.getTypes().size()) {
			return schema;
		}
		// For example, ["null","int"] gives int and ["null","int","string"] gives the union [int,
		// string].
		return mandatory.size() == 1 ? mandatory.get(0) : Schema.createUnion(mandatory);
	}

	public static boolean isChoice(Schema schema) {
		// For example, ["int","string"] and ["null","int","string"] are choices, while
		// ["null","int"] is not.
		return getMandatorySchema(schema).getType() == Type.UNION;
	}

	/**
	 * @return true for a record whose only field, named "type", holds the wrapped value
	 */
	public static boolean isTypeWrapper(Schema schema) {
		return isRecord(schema) && schema.getFields().size() == 1
				&& TYPE_WRAPPER_FIELD.equals(schema.getFields().get(0).name());
	}

	/**
	 * This assumes a record with at least one field; callers check isTypeWrapper first.
	 */
	public static Schema unwrapSchema(Schema schema) {
		return schema.getFields().get(0).schema();
	}

	/**
	 * @return the mandatory schema, unwrapped for as long as it is a type wrapper
	 */
	public static Schema getEffectiveSchema(Schema schema) {
		// Null is stripped only once, before unwrapping. A wrapper whose field is an optional
		// union stops the loop at that union.
		Schema effective = getMandatorySchema(schema);
		while (isTypeWrapper(effective)) {
			effective = unwrapSchema(effective);
		}
		return effective;
	}

	/**
	 * @return true for an invisible record field named "Attributes", which holds the XML
	 *         attributes of its record's element
	 */
	public static boolean isXmlAttributes(Field field) {
		// Only the name "Attributes" and the invisible flag mark it, so any other invisible record
		// field is a plain field.
		return XML_ATTRIBUTES_FIELD.equals(field.name()) && isInvisible(field)
				&& isRecord(getMandatorySchema(field.schema()));
	}

	/**
	 * @return true for a record of a value and the XML attributes of its element, in that order
	 */
	public static boolean isXmlAttributesWrapper(Schema schema) {
		// The attributes must be the second field; the first field is the element's value.
		return isRecord(schema) && schema.getFields().size() == 2
				&& isXmlAttributes(schema.getFields().get(1));
	}

	public static Field getFieldByName(Schema recordSchema, String avroName) {
		return recordSchema.getField(avroName);
	}

	/**
	 * @return the branch equal to the schema, else the branch whose effective schema is the schema
	 *         or an array of it, else null
	 */
	public static Schema getAlternativeBySchema(Schema union, Schema schema) {
		// This first pass makes an exactly equal branch win over an earlier branch that matches
		// only after unwrapping or through an array.
		for (Schema branch : union.getTypes()) {
			if (branch.equals(schema)) {
				return branch;
			}
		}
		for (Schema branch : union.getTypes()) {
			Schema effective = getEffectiveSchema(branch);
			if (effective.equals(schema) || (isArray(effective) && effective.getElementType().equals(schema))) {
				return branch;
			}
		}
		return null;
	}
}
