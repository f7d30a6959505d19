package org.talend.transform.io.avro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Type;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.junit.Test;

public class AvroSaxLocatorTest {

	@Test
	public void locatesDatumsOneAfterAnother() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		BinaryEncoder encoder = EncoderFactory.get().binaryEncoder(out, null);
		encoder.writeInt(0); // byte 0
		encoder.writeString("hi"); // bytes 1 to 3
		encoder.writeLong(300L); // bytes 4 and 5
		encoder.flush();

		AvroSaxLocator locator = new AvroSaxLocator(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(locator.findAndSetPos(Schema.create(Type.INT), 0));
		assertEquals(0, locator.getStart());
		assertEquals(0, locator.getEnd());
		assertTrue(locator.findAndSetPos(Schema.create(Type.STRING), "hi"));
		assertEquals(1, locator.getStart());
		assertEquals(3, locator.getEnd());
		assertTrue(locator.findAndSetPos(Schema.create(Type.LONG), 300L));
		assertEquals(4, locator.getStart());
		assertEquals(5, locator.getEnd());

		Schema string = Schema.create(Type.STRING);
		assertFalse(locator.findAndSetPos(string, "gone"));
		assertTrue(locator.isError());
		assertEquals(Messages.getMessage("AvroSaxLocator.DatumNotFound", "gone", string), locator.getErrorMessage());
		assertFalse(locator.findAndSetPos(Schema.create(Type.INT), 0));

		// The datum's first byte stands right before it: 2 as [4], then "\u0004x" as [4, 4, 4, 'x'].
		out.reset();
		encoder.writeInt(2);
		encoder.writeString("\u0004x");
		encoder.flush();
		locator = new AvroSaxLocator(new ByteArrayInputStream(out.toByteArray()));
		assertTrue(locator.findAndSetPos(string, "\u0004x"));
		assertEquals(1, locator.getStart());
		assertEquals(3, locator.getEnd());
	}
}
