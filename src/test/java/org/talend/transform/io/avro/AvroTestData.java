/*
 * Builds the shared fixtures: the shapes schema from a classpath resource, the two records decoded
 * from Avro JSON, container-file bytes, and configurations and readers made through the factories.
 * toXml turns a reader's SAX events into XML text through a JAXP identity TransformerHandler, and
 * the reader tests inspect that text.
 */
package org.talend.transform.io.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DecoderFactory;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.config.AvroRepConfig;
import org.talend.transform.io.config.ElementIOConfig;

/**
 * The schema of every shape the reader and the writers handle, two records that use them, and
 * the steps the runtime takes to make readers and writers.
 */
final class AvroTestData {

	/**
	 * Avro JSON encoding, so a union value is wrapped in its branch name, as in the string branch
	 * of nickname, while nulls and plain fields stay bare; the first record fills every optional
	 * part, and the second leaves Attributes and pet null.
	 */
	static final String[] RECORDS_JSON = {
			"{\"Attributes\": {\"test.PersonAttributes\": {\"id\": {\"string\": \"p1\"}}}, \"name\": \"Ann\","
					+ " \"ns_code\": 7, \"address\": {\"city\": \"Oslo\", \"zip\": 150}, \"tags\": [\"a\", \"b\"],"
					+ " \"matrix\": [[1, 2], [3]], \"scores\": {\"math\": 1.5}, \"color\": \"GREEN\","
					+ " \"contact\": {\"test.Email\": {\"address\": \"ann@x.org\"}}, \"values\": {\"array\": [4, 5]},"
					+ " \"pet\": {\"test.PetWrapper\": {\"type\": {\"test.Dog\": {\"barks\": true}}}},"
					+ " \"payment\": {\"test.Card\": {\"number\": \"1234\"}}, \"nickname\": null,"
					+ " \"price\": {\"value\": 9.5, \"Attributes\": {\"currency\": \"EUR\"}}}",
			"{\"Attributes\": null, \"name\": \"Bob\", \"ns_code\": 8, \"address\": {\"city\": \"Rome\", \"zip\": 100},"
					+ " \"tags\": [\"c\"], \"matrix\": [[6]], \"scores\": {\"x\": 2.0, \"y\": 3.0}, \"color\": \"RED\","
					+ " \"contact\": {\"test.Phone\": {\"number\": 555}}, \"values\": {\"string\": \"none\"},"
					+ " \"pet\": null, \"payment\": {\"test.Cash\": {\"amount\": 3.5}}, \"nickname\": {\"string\": \"Bobby\"},"
					+ " \"price\": {\"value\": 1.0, \"Attributes\": {\"currency\": \"USD\"}}}" };

	private AvroTestData() {
	}

	static Schema schema() throws IOException {
		// Read from shapes.avsc next to this class on the classpath; the stream is closed once
		// parsing ends.
		try (InputStream in = AvroTestData.class.getResourceAsStream("shapes.avsc")) {
			return new Schema.Parser().parse(in);
		}
	}

	static List<GenericRecord> records(Schema schema) throws IOException {
		List<GenericRecord> records = new ArrayList<>();
		for (String json : RECORDS_JSON) {
			// A new datum reader for each JSON string, decoded against the schema, so a string
			// that does not fit it fails here.
			records.add(new GenericDatumReader<GenericRecord>(schema).read(null,
					DecoderFactory.get().jsonDecoder(schema, json)));
		}
		return records;
	}

	static byte[] containerFile(Schema schema, List<?> datums) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Closing the writer flushes the last block into the byte array before it is returned.
		try (DataFileWriter<Object> writer = new DataFileWriter<>(new GenericDatumWriter<>(schema))) {
			writer.create(schema, out);
			for (Object datum : datums) {
				writer.append(datum);
			}
		}
		return out.toByteArray();
	}

	/** As the runtime does: the configuration from an element's I/O configuration. */
	static RepConfiguration config(Schema schema, boolean raw, int skip) {
		AvroRepConfig repConfig = new AvroRepConfig();
		repConfig.setSerializedWithoutSchema(raw);
		repConfig.setNumberOfBytesToSkip(skip);
		// Built by the writer factory, yet also handed to the reader factory below.
		return new AvroSaxWriterFactory().getConfiguration(new ElementIOConfig(repConfig), schema);
	}

	static SaxReader reader(Schema schema, boolean raw, int skip) {
		// No execution properties are passed.
		return new AvroSaxReaderFactory().getReader(config(schema, raw, skip), schema, null);
	}

	static String toXml(SaxReader reader, Source source) throws Exception {
		StringWriter xml = new StringWriter();
		// An identity TransformerHandler serializes each SAX event it receives as XML text into
		// the StringWriter.
		TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance())
				.newTransformerHandler();
		handler.setResult(new StreamResult(xml));
		reader.setContentHandler(handler);
		reader.parse(source);
		return xml.toString();
	}
}
