package org.talend.transform.avro;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificData;
import org.apache.avro.specific.SpecificRecord;
import org.apache.commons.io.output.WriterOutputStream;

/**
 * Conversions between XML names and text and Avro names and values.
 */
public final class AvroUtils {

	private AvroUtils() {
	}

	/**
	 * @return the name with each character that Avro does not allow in a name replaced by '_'
	 */
	public static String toAvroName(String xmlName) {
		StringBuilder name = new StringBuilder(xmlName.length());
		for (int i = 0; i < xmlName.length(); i++) {
			char c = xmlName.charAt(i);
			// A digit is kept except in the first position. For example, "1st-name" becomes
			// "_st_name", and non-ASCII letters also become '_'.
			boolean allowed = (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_'
					|| (i > 0 && c >= '0' && c <= '9');
			// Different XML names can collide: "a.b" and "a-b" both become "a_b".
			name.append(allowed ? c : '_');
		}
		return name.toString();
	}

	/**
	 * Parses text into a value of the mandatory schema; bytes and fixed values are base64 text.
	 * 
	 * @throws IllegalArgumentException when the text is no value of that schema
	 */
	public static Object toAvroValue(Schema schema, char[] buf, int off, int len) {
		Schema mandatory = AvroSchemaUtils.getMandatorySchema(schema);
		// Only STRING keeps the untrimmed text; every other type parses the trimmed text.
		String text = new String(buf, off, len);
		String trimmed = text.trim();
		switch (mandatory.getType()) {
		case STRING:
			return text;
		case INT:
			// NumberFormatException is an IllegalArgumentException, which keeps the documented
			// contract.
			return Integer.valueOf(trimmed);
		case LONG:
			return Long.valueOf(trimmed);
		case FLOAT:
			return Float.valueOf(trimmed);
		case DOUBLE:
			return Double.valueOf(trimmed);
		case BOOLEAN:
			// Boolean.valueOf ignores case and turns any other text into false, so only the exact
			// lowercase words are accepted.
			if ("true".equals(trimmed) || "false".equals(trimmed)) { //$NON-NLS-1$ //$NON-NLS-2$
				return Boolean.valueOf(trimmed);
			}
			throw new IllegalArgumentException("Not a boolean: " + text); //$NON-NLS-1$
		case ENUM:
			return new GenericData.EnumSymbol(mandatory, trimmed);
		case BYTES:
			// Bad base64 makes the decoder throw IllegalArgumentException.
			return ByteBuffer.wrap(Base64.getDecoder().decode(trimmed));
		case FIXED:
			return new GenericData.Fixed(mandatory, Base64.getDecoder().decode(trimmed));
		case NULL:
			// A null schema yields null, whatever the text is.
			return null;
		default:
			throw new IllegalArgumentException("Not a primitive schema: " + mandatory); //$NON-NLS-1$
		}
	}

	/**
	 * @return the text of a value of the mandatory schema; the inverse of
	 *         {@link #toAvroValue(Schema, char[], int, int)}
	 */
	public static String fromAvroDatum(Schema schema, Object datum) {
		switch (AvroSchemaUtils.getMandatorySchema(schema).getType()) {
		case BYTES:
			// The duplicate keeps the datum's own position unchanged. Only the bytes from position
			// to limit are encoded.
			ByteBuffer buffer = ((ByteBuffer) datum).duplicate();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			return Base64.getEncoder().encodeToString(bytes);
		case FIXED:
			return Base64.getEncoder().encodeToString(((GenericFixed) datum).bytes());
		default:
			// A null datum gives the text "null".
			return String.valueOf(datum);
		}
	}

	/**
	 * @return the value a missing field of this primitive schema gets; null for the null type
	 */
	public static Object getPrimitiveDefaultValue(Schema schema) {
		switch (schema.getType()) {
		case STRING:
			return ""; //$NON-NLS-1$
		case INT:
			return 0;
		case LONG:
			return 0L;
		case FLOAT:
			return 0f;
		case DOUBLE:
			return 0d;
		case BOOLEAN:
			return false;
		case BYTES:
			return ByteBuffer.allocate(0);
		case ENUM:
			// This takes the first declared symbol.
			return new GenericData.EnumSymbol(schema, schema.getEnumSymbols().get(0));
		default:
			// Records, arrays, maps, unions, fixed and null have no default here.
			return null;
		}
	}

	public static GenericRecord decodeBinaryRecord(byte[] payload, int off, int len, Schema schema)
			throws IOException {
		// Each call reads one datum starting at off into a new record; bytes after that datum
		// within len are not read.
		return new GenericDatumReader<GenericRecord>(schema).read(null, decoder(payload, off, len));
	}

	public static Map<Object, Object> decodeBinaryMap(byte[] payload, int off, int len, Schema schema)
			throws IOException {
		return new GenericDatumReader<Map<Object, Object>>(schema).read(null, decoder(payload, off, len));
	}

	private static BinaryDecoder decoder(byte[] payload, int off, int len) {
		// A null reuse argument makes a new decoder on each call.
		return DecoderFactory.get().binaryDecoder(payload, off, len, null);
	}

	/**
	 * @return a specific record as a generic record, with generic values down to its leaves; a Java
	 *         enum as a generic enum symbol; any other value unchanged
	 */
	public static Object toGenericDatum(Object datum) {
		if (datum instanceof SpecificRecord) {
			SpecificRecord record = (SpecificRecord) datum;
			// GenericData's deep copy turns the specific values into generic ones.
			return GenericData.get().deepCopy(record.getSchema(), record);
		}
		if (datum instanceof Enum) {
			return new GenericData.EnumSymbol(SpecificData.get().getSchema(datum.getClass()),
					((Enum<?>) datum).name());
		}
		return datum;
	}

	/**
	 * @return Avro's JSON encoder writing into the Writer; flushing the encoder flushes the Writer
	 */
	public static Encoder getJsonEncoder(Schema schema, Writer writer) throws IOException {
		// UTF-8 decodes the encoder's bytes into the Writer's characters.
		OutputStream out = WriterOutputStream.builder().setWriter(writer)
				.setCharset(StandardCharsets.UTF_8).get();
		return EncoderFactory.get().jsonEncoder(schema, out);
	}
}
