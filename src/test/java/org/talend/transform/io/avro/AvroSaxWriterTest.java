/*
 * Drives the Avro SAX writers with events from the Avro reader, from a JAXP XML parser or from
 * direct calls, and checks the output by reading it back with Avro's own readers. The helpers
 * writer, copy and parseXml build a writer through AvroSaxWriterFactory for a given Result and
 * feed it; readContainerFile and readDatums decode what was written so it can be compared with the
 * test records.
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
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileStream;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.Decoder;
import org.apache.avro.io.DecoderFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterException;
import org.talend.transform.io.config.IOConfigException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class AvroSaxWriterTest {

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * Parsed anew for each test, since JUnit builds a new instance for each test method.
	 */
	private final Schema _schema;

	private final List<GenericRecord> _records;

	public AvroSaxWriterTest() throws Exception {
		_schema = AvroTestData.schema();
		_records = AvroTestData.records(_schema);
	}

	/** Every shape of the schema: the reader's events fed straight into the writer. */
	@Test
	public void writesContainerFileOfEveryShape() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A byte stream Result gives a container file; the round trip through reader and writer
		// must reproduce both records exactly.
		copy(false, new StreamResult(out));
		assertEquals(_records, readContainerFile(out.toByteArray()));

		File file = new File(_folder.getRoot(), "people.avro");
		// A Result holding only a file URI as system id makes the writer write that file.
		copy(false, new StreamResult(file.toURI().toString()));
		assertEquals(_records, readContainerFile(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void writesRawDatums() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(true, new StreamResult(out));
		BinaryDecoder decoder = DecoderFactory.get().binaryDecoder(out.toByteArray(), null);
		// Bare datums follow one another with no header, so reading exactly two and then reaching
		// the end shows nothing else was written.
		assertEquals(_records, readDatums(decoder, _records.size()));
		assertTrue(decoder.isEnd());
	}

	@Test
	public void writesAvroJson() throws Exception {
		StringWriter json = new StringWriter();
		copy(false, new StreamResult(json));
		// A character Writer gives Avro JSON, decoded here with the same schema.
		assertEquals(_records, readDatums(DecoderFactory.get().jsonDecoder(_schema, json.toString()), _records.size()));

		// A system id beside the Writer only names the result: the JSON still goes to the Writer.
		StringWriter named = new StringWriter();
		StreamResult result = new StreamResult(named);
		File file = new File(_folder.getRoot(), "people.json");
		result.setSystemId(file.toURI().toString());
		copy(false, result);
		assertEquals(json.toString(), named.toString());
		assertFalse(file.exists());
	}

	@Test
	public void appendsJavaObjectsToTheResultCollection() throws Exception {
		List<Object> datums = new ArrayList<>();
		datums.add("earlier");
		// The writer appends to the collection already in the ObjectResult, so the earlier element
		// stays at index 0 and the two records fill indexes 1 and 2.
		copy(false, new ObjectResult(datums));
		assertEquals(_records, datums.subList(1, 3));
	}

	@Test
	public void fillsDefaultsAndAttributesFromXmlText() throws Exception {
		// The XML lacks most fields, so the writer must fill them, as the expected text shows:
		// zero and empty string for missing scalars, empty arrays, RED for color, and null for
		// scores, values, pet and nickname; the id attribute lands in the Attributes record and
		// the Cash element fills payment.
		Collection<?> datums = parseXml("<Person id=\"p9\"><name>Zoe</name>"
				+ "<contact><Phone><number>12</number></Phone></contact><Cash><amount>1.5</amount></Cash>"
				+ "<price currency=\"GBP\">2.5</price></Person>");
		GenericRecord zoe = (GenericRecord) datums.iterator().next();
		assertEquals("{\"Attributes\": {\"id\": \"p9\"}, \"name\": \"Zoe\", \"ns_code\": 0, "
				+ "\"address\": {\"city\": \"\", \"zip\": 0}, \"tags\": [], \"matrix\": [], \"scores\": null, "
				+ "\"color\": \"RED\", \"contact\": {\"number\": 12}, \"values\": null, \"pet\": null, "
				+ "\"payment\": {\"amount\": 1.5}, \"nickname\": null, "
				+ "\"price\": {\"value\": 2.5, \"Attributes\": {\"currency\": \"GBP\"}}}", zoe.toString());
	}

	@Test
	public void writesOneDatumPerElementUnderRootUnion() throws Exception {
		// The union of the contact field serves as the root schema: each top-level element names a
		// branch and yields one datum.
		Schema union = _schema.getField("contact").schema();
		ObjectResult result = new ObjectResult();
		SaxWriter writer = writer(union, false, result);
		writer.startDocument();
		for (String[] datum : new String[][] { { "Email", "address", "a@b.c" }, { "Phone", "number", "42" } }) {
			writer.startElement("", datum[0], datum[0], new AttributesImpl());
			writer.startElement("", datum[1], datum[1], new AttributesImpl());
			writer.characters(datum[2].toCharArray(), 0, datum[2].length());
			writer.endElement("", datum[1], datum[1]);
			writer.endElement("", datum[0], datum[0]);
		}
		writer.endDocument();
		// The ObjectResult started with no object, so the list shown here was supplied by the
		// writer.
		assertEquals("[{\"address\": \"a@b.c\"}, {\"number\": 42}]", result.getObject().toString());
	}

	@Test
	public void refusesUnsupportedResultsAndUnfitEvents() throws Exception {
		// A DOMResult, and a StreamResult with no stream, writer or system id, are refused when
		// the writer is built.
		assertThrows(IOConfigException.class, () -> writer(_schema, false, new DOMResult()));
		assertThrows(IOConfigException.class, () -> writer(_schema, false, new StreamResult()));

		// An element that matches no field fails with a SaxWriterException whose message names it;
		// the text x given for ns:code is refused too.
		SaxWriterException unknown = assertThrows(SaxWriterException.class,
				() -> parseXml("<Person><name>Zoe</name><age>3</age></Person>"));
		assertTrue(unknown.getMessage(), unknown.getMessage().contains("age"));
		assertThrows(SaxWriterException.class, () -> parseXml("<Person><ns:code>x</ns:code></Person>"));
	}

	private SaxWriter writer(Schema schema, boolean raw, Result result) {
		// Builds through the factory by the same configuration path the runtime takes, skipping no
		// bytes.
		return new AvroSaxWriterFactory().getWriter(AvroTestData.config(schema, raw, 0), schema, null, result);
	}

	private void copy(boolean raw, Result result) throws Exception {
		// The reader always reads a container file of the test records; only the writer's raw flag
		// and Result vary.
		SaxReader reader = AvroTestData.reader(_schema, false, 0);
		reader.setContentHandler(writer(_schema, raw, result));
		reader.parse(new StreamSource(new ByteArrayInputStream(AvroTestData.containerFile(_schema, _records))));
	}

	private Collection<?> parseXml(String xml) throws Exception {
		ObjectResult result = new ObjectResult();
		// The default JAXP parser, not namespace aware, so ns:code arrives as a plain qualified
		// name.
		XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		parser.setContentHandler(writer(_schema, false, result));
		parser.parse(new InputSource(new StringReader(xml)));
		// The writer put its own collection of datums into the result, which started empty.
		return (Collection<?>) result.getObject();
	}

	private List<GenericRecord> readContainerFile(byte[] file) throws Exception {
		List<GenericRecord> records = new ArrayList<>();
		// DataFileStream checks the container header and reads every block, so a malformed file
		// fails here.
		try (DataFileStream<GenericRecord> stream = new DataFileStream<>(new ByteArrayInputStream(file),
				new GenericDatumReader<>(_schema))) {
			stream.forEach(records::add);
		}
		return records;
	}

	private List<GenericRecord> readDatums(Decoder decoder, int count) throws Exception {
		List<GenericRecord> records = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			// A fresh datum reader for each record, all sharing one decoder, so each read goes on
			// where the last one ended.
			records.add(new GenericDatumReader<GenericRecord>(_schema).read(null, decoder));
		}
		return records;
	}
}
