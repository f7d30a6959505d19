/*
 * Checks the lookup path the runtime takes: the Avro RepSaxFactoryProvider is found through
 * ServiceLoader, its two factories are built by reflection from the class names it gives, and the
 * writer factory picks a writer class from the kind of Result and the raw flag.
 */
package org.talend.transform.io.avro;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ServiceLoader;

import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.junit.Test;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.AvroRepConfig;
import org.talend.transform.io.config.ElementIOConfig;

public class AvroSaxFactoryProviderTest {

	/** As the runtime does: the provider found by name, its factories made from their class names. */
	@Test
	public void providerGivesFactoriesOfReaderAndWriters() throws Exception {
		// Stays null when no provider is named Avro, so the reflection step below then fails with
		// a NullPointerException; with several matches the last one wins.
		RepSaxFactoryProvider provider = null;
		for (RepSaxFactoryProvider candidate : ServiceLoader.load(RepSaxFactoryProvider.class)) {
			if ("Avro".equals(candidate.getRepName())) {
				provider = candidate;
			}
		}
		SaxReaderFactory readerFactory = (SaxReaderFactory) Class.forName(provider.getReaderFactoryClassName())
				.getDeclaredConstructor().newInstance();
		SaxWriterFactory writerFactory = (SaxWriterFactory) Class.forName(provider.getWriterFactoryClassName())
				.getDeclaredConstructor().newInstance();

		Schema schema = AvroTestData.schema();
		AvroRepConfig repConfig = new AvroRepConfig();
		repConfig.setSerializedWithoutSchema(false);
		repConfig.setNumberOfBytesToSkip(0);
		// The configuration built by the reader factory is also given to the writer factory, so
		// both accept the same RepConfiguration.
		RepConfiguration config = readerFactory.getConfiguration(new ElementIOConfig(repConfig), schema);

		assertEquals(AvroSaxReader.class, readerFactory.getReader(config, schema, null).getClass());
		// A byte stream gives a container-file writer, a character Writer a JSON writer, and an
		// ObjectResult an object writer.
		assertEquals(AvroSaxFileWriter.class, writerFactory.getWriter(config, schema, null,
				new StreamResult(new ByteArrayOutputStream())).getClass());
		assertEquals(AvroSaxJsonWriter.class,
				writerFactory.getWriter(config, schema, null, new StreamResult(new StringWriter())).getClass());
		assertEquals(AvroSaxObjectWriter.class,
				writerFactory.getWriter(config, schema, null, new ObjectResult()).getClass());

		// The flag changes after the configuration was built, yet the next writer is raw, so the
		// built configuration sees later changes to this AvroRepConfig.
		repConfig.setSerializedWithoutSchema(true);
		assertEquals(AvroSaxRawWriter.class, writerFactory.getWriter(config, schema, null,
				new StreamResult(new ByteArrayOutputStream())).getClass());
	}
}
