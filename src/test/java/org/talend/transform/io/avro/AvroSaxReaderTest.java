/*
 * Feeds Avro data to the Avro SAX reader in each Source form it accepts and checks the XML text
 * that AvroTestData.toXml serializes from its events. Container files come as byte streams or
 * URLs, bare datums after skipped bytes, and Java objects through ObjectSource. Other tests check
 * how each schema shape maps to elements and attributes, and which schemas and sources the reader
 * refuses.
 */
package org.talend.transform.io.avro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.specific.SpecificRecordBase;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReader;
import org.xml.sax.SAXException;

public class AvroSaxReaderTest {

	/**
	 * A fresh folder for each test, removed after it.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@Test
	public void readsContainerFileFromStreamAndUrl() throws Exception {
		Schema schema = AvroTestData.schema();
		byte[] file = AvroTestData.containerFile(schema, AvroTestData.records(schema));
		// The same bytes written to a file let the URL path be compared with the stream path.
		File avro = _folder.newFile("people.avro");
		Files.write(avro.toPath(), file);

		String xml = AvroTestData.toXml(AvroTestData.reader(schema, false, 0),
				new StreamSource(new ByteArrayInputStream(file)));
		assertTrue(xml, xml.contains("<name>Ann</name>") && xml.contains("<name>Bob</name>"));
		// Equal text shows that a system-id URL is read exactly as the in-memory stream is.
		assertEquals(xml, AvroTestData.toXml(AvroTestData.reader(schema, false, 0),
				new StreamSource(avro.toURI().toURL().toString())));
	}

	@Test
	public void readingShapes() throws Exception {
		Schema schema = AvroTestData.schema();
		// Only the first record, so every fragment checked below comes from it.
		byte[] file = AvroTestData.containerFile(schema, AvroTestData.records(schema).subList(0, 1));
		String xml = AvroTestData.toXml(AvroTestData.reader(schema, false, 0),
				new StreamSource(new ByteArrayInputStream(file)));

		// Each fragment is one shape: the Attributes record becomes the id attribute, the field
		// ns_code becomes ns:code with its xmlns declaration, an array of arrays nests matrix in
		// matrix, a map becomes entry, key and value elements, a union branch record appears as an
		// element named after the branch, a null optional becomes xsi:nil, and a record of value
		// plus Attributes becomes text with a currency attribute.
		for (String shape : new String[] { "id=\"p1\"", "xmlns:ns=\"urn:test\"", "<ns:code>7</ns:code>",
				"<address><city>Oslo</city><zip>150</zip></address>", "<tags>a</tags><tags>b</tags>",
				"<matrix><matrix>1</matrix><matrix>2</matrix></matrix><matrix><matrix>3</matrix></matrix>",
				"<scores><entry><key>math</key><value>1.5</value></entry></scores>", "<color>GREEN</color>",
				"<contact><Email><address>ann@x.org</address></Email></contact>",
				"<values><number>4</number><number>5</number></values>", "<pet><Dog><barks>true</barks></Dog></pet>",
				"<Card><number>1234</number></Card>", "<nickname xsi:nil=\"true\"/>",
				"<price currency=\"EUR\">9.5</price>" }) {
			assertTrue(shape + " in " + xml, xml.contains(shape));
		}

		AvroSaxReader reader = (AvroSaxReader) AvroTestData.reader(schema, false, 0);
		// With optional nulls omitted, the null nickname of the first record yields no element at
		// all instead of an xsi:nil one.
		reader.setOmitOptionalNull(true);
		xml = AvroTestData.toXml(reader, new StreamSource(new ByteArrayInputStream(file)));
		assertFalse(xml, xml.contains("nickname"));
	}

	@Test
	public void readsRawDatumAfterSkippedBytes() throws Exception {
		Schema schema = AvroTestData.schema();
		// The second record as a bare datum behind 3 zero bytes; the reader is set to raw with
		// skip 3, so it must skip exactly those bytes.
		byte[] raw = rawDatum(schema, AvroTestData.records(schema).get(1), 3);
		String xml = AvroTestData.toXml(AvroTestData.reader(schema, true, 3),
				new StreamSource(new ByteArrayInputStream(raw)));
		// Only this record has a nickname, so finding it shows the string branch of that union is
		// read.
		assertTrue(xml, xml.contains("<name>Bob</name>") && xml.contains("<nickname>Bobby</nickname>"));
	}

	@Test
	public void readsJavaObjects() throws Exception {
		Schema schema = AvroTestData.schema();
		List<GenericRecord> records = AvroTestData.records(schema);
		// Serialized before the put below, but the second record's tags already hold c, so all
		// four objects must give the same text.
		byte[] raw = rawDatum(schema, records.get(1), 2);
		// An in-memory record may hold an array as any Java list.
		records.get(1).put("tags", Arrays.asList("c"));

		// A single record, a list of records, a byte array and a ByteBuffer; the two byte forms
		// are bare datums behind 2 skipped bytes, matching the reader's raw and skip 2 settings.
		for (Object object : new Object[] { records.get(1), records, raw, ByteBuffer.wrap(raw) }) {
			String xml = AvroTestData.toXml(AvroTestData.reader(schema, true, 2), new ObjectSource(object));
			assertTrue(xml, xml.contains("<name>Bob</name>") && xml.contains("<tags>c</tags>"));
		}

		// The fields after a nested record still belong to the specific record.
		GenericRecord box = new GenericData.Record(Item.SCHEMA$.getField("box").schema());
		box.put("width", 3);
		Item item = new Item();
		item.put(0, "pen");
		item.put(1, box);
		// Size.L is a Java enum constant, so the reader must turn it into its symbol L.
		item.put(2, Size.L);
		String xml = AvroTestData.toXml(AvroTestData.reader(Item.SCHEMA$, false, 0), new ObjectSource(item));
		// Matching the whole tail shows that size still follows box inside Item, so the reader
		// returns to the outer record after the nested one.
		assertTrue(xml, xml.endsWith("><label>pen</label><box><width>3</width></box><size>L</size></Item>"));
	}

	@Test
	public void readsMapRoot() throws Exception {
		Schema schema = SchemaBuilder.map().values().intType();
		// Two map datums in one container; each becomes its own map element.
		byte[] file = AvroTestData.containerFile(schema, Arrays.asList(Map.of("a", 1), Map.of("b", 2)));
		String xml = AvroTestData.toXml(AvroTestData.reader(schema, false, 0),
				new StreamSource(new ByteArrayInputStream(file)));
		assertTrue(xml, xml.endsWith("><entry><key>a</key><value>1</value></entry></map>"
				+ "<map><entry><key>b</key><value>2</value></entry></map>"));
	}

	@Test
	public void refusesUnsupportedSchemaAndSources() throws Exception {
		// A bare string schema is refused when the reader is built, before any parse.
		IllegalArgumentException badSchema = assertThrows(IllegalArgumentException.class,
				() -> new AvroSaxReader(Schema.create(Schema.Type.STRING)));
		assertEquals(Messages.getMessage("AvroSaxReader.InvalidAvroSchema"), badSchema.getMessage());

		Schema schema = AvroTestData.schema();
		// DOM sources, character-stream sources and objects of an unaccepted type are each refused
		// with a SAXException at parse time, the message naming the class where one is given.
		assertRefused(schema, new DOMSource(),
				Messages.getMessage("AvroSaxReader.UsupportedSource", DOMSource.class.getName()));
		assertRefused(schema, new StreamSource(new StringReader("x")),
				Messages.getMessage("AvroSaxReader.UsupportedCharacterStreamSource"));
		assertRefused(schema, new ObjectSource(42),
				Messages.getMessage("AvroSaxReader.UsupportedJavaSource", Integer.class.getName()));
	}

	/**
	 * Builds a fresh reader for each case and checks both the exception type and its exact
	 * message.
	 */
	private static void assertRefused(Schema schema, javax.xml.transform.Source source, String message) {
		SaxReader reader = AvroTestData.reader(schema, false, 0);
		SAXException refused = assertThrows(SAXException.class, () -> AvroTestData.toXml(reader, source));
		assertEquals(message, refused.getMessage());
	}

	/**
	 * Writes skip zero bytes, then one datum in Avro binary with no container header; skip 3 gives
	 * three leading zeros before the datum's first byte.
	 */
	private static byte[] rawDatum(Schema schema, Object datum, int skip) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[skip]);
		BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
		new GenericDatumWriter<>(schema).write(datum, encoder);
		encoder.flush();
		return out.toByteArray();
	}

	/** A specific enum, as Avro's code generator would make it. */
	public enum Size {
		S, L;

		/**
		 * The namespace is the enclosing class name followed by $, the form used for a type nested
		 * in that class.
		 */
		public static final Schema SCHEMA$ = Schema.createEnum("Size", null,
				AvroSaxReaderTest.class.getName() + "$", Arrays.asList("S", "L"));
	}

	/** A specific record, as Avro's code generator would make it. */
	public static class Item extends SpecificRecordBase {
		/**
		 * Fields in the order label, box, size, matching indexes 0, 1 and 2 of get and put below;
		 * box is a nested record with no Java class of its own.
		 */
		public static final Schema SCHEMA$ = SchemaBuilder.record("Item").fields().requiredString("label")
				.name("box").type().record("Box").fields().requiredInt("width").endRecord().noDefault()
				.name("size").type(Size.SCHEMA$).noDefault().endRecord();

		private CharSequence _label;

		private Object _box;

		private Size _size;

		@Override
		public Schema getSchema() {
			return SCHEMA$;
		}

		@Override
		public Object get(int field) {
			// Any index other than 0 or 1 reads size.
			return field == 0 ? _label : field == 1 ? _box : _size;
		}

		@Override
		public void put(int field, Object value) {
			// Index 2 and any other beyond 1 store into size, cast to the enum.
			if (field == 0) {
				_label = (CharSequence) value;
			} else if (field == 1) {
				_box = value;
			} else {
				_size = (Size) value;
			}
		}
	}
}
