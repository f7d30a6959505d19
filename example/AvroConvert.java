/*
 * Reads the options, then loads every RepSaxFactoryProvider through ServiceLoader and keeps the
 * one whose representation name is "Avro". Its reader and writer factories are created by
 * reflection from the class names it reports. An AvroRepConfig holding the raw and skip settings
 * is wrapped in an ElementIOConfig, and that config goes with the parsed schema to whichever
 * factory a side uses. The output side is built first as a ContentHandler, and the input side then
 * drives SAX events into it.
 */
import java.io.File;
import java.io.Writer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.AvroRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.xml.sax.ContentHandler;
import org.xml.sax.XMLReader;

/**
 * Does the host runtime's part: finds the "Avro" representation provider, makes its factories and
 * converts one file into another, each side chosen by its file name.
 * 
 * Usage: AvroConvert [--raw] [--skip N] schema.avsc input output
 * 
 * An input or output named *.xml is XML text, an output named *.json is Avro JSON, and any other
 * is an Avro container file, or bare binary datums with --raw.
 */
public class AvroConvert {

	public static void main(String[] args) throws Exception {
		boolean raw = false;
		int skip = 0;
		int arg = 0;
		// Options are read only while arguments start with "--". The first other argument ends the
		// loop and is taken as the schema path.
		for (; arg < args.length && args[arg].startsWith("--"); arg++) {
			if (args[arg].equals("--raw")) {
				raw = true;
			} else if (args[arg].equals("--skip") && arg + 1 < args.length) {
				skip = Integer.parseInt(args[++arg]);
			} else {
				// An unknown option ends the program through usage, which exits with status 2.
				usage();
			}
		}
		// Exactly three positional arguments must remain. For example, "--raw s.avsc in.bin
		// out.xml" leaves arg at 1 with length 4, and 4 - 1 = 3 passes.
		if (args.length - arg != 3) {
			usage();
		}
		Schema schema = new Schema.Parser().parse(new File(args[arg]));
		File input = new File(args[arg + 1]);
		File output = new File(args[arg + 2]);

		RepSaxFactoryProvider provider = null;
		// The loop does not break, so if several providers report "Avro", the last one the loader
		// yields is used.
		for (RepSaxFactoryProvider candidate : ServiceLoader.load(RepSaxFactoryProvider.class)) {
			if ("Avro".equals(candidate.getRepName())) {
				provider = candidate;
			}
		}
		if (provider == null) {
			throw new IllegalStateException("No provider of the Avro representation on the class path");
		}
		// Both factories need no-argument constructors. A missing class or constructor surfaces as
		// a reflective exception thrown from main.
		SaxReaderFactory readerFactory = (SaxReaderFactory) Class.forName(provider.getReaderFactoryClassName())
				.getDeclaredConstructor().newInstance();
		SaxWriterFactory writerFactory = (SaxWriterFactory) Class.forName(provider.getWriterFactoryClassName())
				.getDeclaredConstructor().newInstance();

		AvroRepConfig repConfig = new AvroRepConfig();
		repConfig.setSerializedWithoutSchema(raw);
		repConfig.setNumberOfBytesToSkip(skip);
		ElementIOConfig ioConfig = new ElementIOConfig(repConfig);
		Map<String, Object> executionProperties = Collections.emptyMap();

		// Only a .json output gets a Writer here. For every other output the resource is null,
		// which try-with-resources skips on close.
		try (Writer json = output.getName().endsWith(".json") ? Files.newBufferedWriter(output.toPath()) : null) {
			ContentHandler out;
			// An XML output bypasses the Avro writer: an identity TransformerHandler serializes
			// whatever SAX events arrive as XML text.
			if (output.getName().endsWith(".xml")) {
				TransformerHandler xml = ((SAXTransformerFactory) SAXTransformerFactory.newInstance())
						.newTransformerHandler();
				xml.setResult(new StreamResult(output));
				out = xml;
			} else {
				RepConfiguration config = writerFactory.getConfiguration(ioConfig, schema);
				// The Avro writer gets a character stream for JSON and the file itself otherwise,
				// so container or raw binary output goes straight to the file.
				out = writerFactory.getWriter(config, schema, executionProperties,
						json != null ? new StreamResult(json) : new StreamResult(output));
			}

			// An XML input is parsed by a plain JAXP SAX parser. Any other input is read by the
			// Avro reader, built from the same ioConfig and schema as the writer side.
			if (input.getName().endsWith(".xml")) {
				XMLReader parser = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
				parser.setContentHandler(out);
				parser.parse(input.toURI().toString());
			} else {
				RepConfiguration config = readerFactory.getConfiguration(ioConfig, schema);
				SaxReader reader = readerFactory.getReader(config, schema, executionProperties);
				reader.setContentHandler(out);
				reader.parse(new StreamSource(input));
			}
		}
	}

	/**
	 * Prints the usage line to standard error and exits with status 2, so callers never continue
	 * past it.
	 */
	private static void usage() {
		System.err.println("Usage: AvroConvert [--raw] [--skip N] schema.avsc input output");
		System.exit(2);
	}
}
