package org.talend.transform.io.avro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.util.Utf8;

public class AvroSaxLocator {

    private long _start;

    private long _end;

    private boolean _error;

    private String _errorMessage;

    private BinaryEncoder _encoder;

    private final InputStream _is;

    private GenericData _genericData;

    /**
     * Constructor.
     * 
     * @param is InputStream containing avro data
     */
    public AvroSaxLocator(InputStream is) {
        this(is, 0);
    }

    /**
     * Constructor.
     * 
     * @param is InputStream containing avro data
     * @param start start position in InputStream
     */
    public AvroSaxLocator(InputStream is, long start) {
        _is = is;
        _start = start;
        // The offset of the last byte read so far.
        _end = start - 1;
        _genericData = GenericData.get();
    }

    /**
     * Read avro datum to find following avro datum.
     * 
     * @param schema AvroSchema of datum to find
     * @param datum datum to find
     * @return true, if datum was found and start end properties could be set. Otherwise, false.
     */
    public boolean findAndSetPos(Schema schema, Object datum) {
        // Once an error is recorded every later call fails at once, because the stream has already
        // been read past the point where the datum was lost.
        if (_error) {
            return false;
        }

        try {
            // The datum is encoded to its Avro binary form, and that byte sequence is searched for
            // in the stream.
            byte[] data = getBinary(schema, datum);
            if (null != data) {
                long read = find(data, _is);
                if (read > 0) {
                    // Positions are inclusive byte offsets. For example, on the first call with 5
                    // bytes read from offset 0, _end becomes 4. Later calls add read to _end
                    // because the stream continues after the previous match.
                    _end += read;
                    // A 3-byte datum ending at offset 4 starts at offset 2 (4 - 3 + 1).
                    _start = _end - data.length + 1;
                    return true;
                }
            }

            _errorMessage = Messages.getMessage("AvroSaxLocator.DatumNotFound", datum, schema);
        } catch (IOException e) {
            _errorMessage = e.getMessage();
        }

        _error = true;
        return false;
    }

    private byte[] getBinary(Schema schema, Object datum) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Passing the previous encoder lets the factory reuse it and point it at the new buffer
        // instead of allocating a new one.
        _encoder = EncoderFactory.get().binaryEncoder(baos, _encoder);
        encode(schema, datum);

        // The binary encoder buffers internally, so it must be flushed before the array is read,
        // or it may be short or empty.
        _encoder.flush();
        baos.flush();

        return baos.toByteArray();
    }

    private void encode(Schema schema, Object datum) throws IOException {
        switch (schema.getType()) {
        case UNION:
            // Avro writes a union as the branch index followed by the value encoded with that
            // branch's schema.
            int index = _genericData.resolveUnion(schema, datum);
            _encoder.writeIndex(index);
            encode(schema.getTypes().get(index), datum);
            break;
        case STRING:
            if (datum instanceof String) {
                _encoder.writeString((String) datum);
            } else if (datum instanceof Utf8) {
                _encoder.writeString((Utf8) datum);
            } else if (datum instanceof CharSequence) {
                _encoder.writeString((CharSequence) datum);
            } else
                throw new IOException("Datum is not a string " + datum.toString());
            break;
        case INT:
            // These casts throw ClassCastException if the datum's Java type does not match the
            // schema type.
            _encoder.writeInt((Integer) datum);
            break;
        case LONG:
            _encoder.writeLong((Long) datum);
            break;
        case FLOAT:
            _encoder.writeFloat((Float) datum);
            break;
        case DOUBLE:
            _encoder.writeDouble((Double) datum);
            break;
        case BOOLEAN:
            _encoder.writeBoolean((Boolean) datum);
            break;
        // Records, arrays, maps, enums, bytes, fixed and null are not encoded, so they cannot be
        // located.
        default:
            throw new IOException("Datum has unsupported type " + schema);
        }
    }

    /**
     * Returns the number of bytes consumed up to and including the last matched byte, or -1 at end
     * of stream. Consumed bytes are not pushed back.
     */
    private long find(byte[] bytes, InputStream is) throws IOException {
        long read = 0;
        int i = 0;
        int c;
        while ((c = is.read()) > -1) {
            read++;
            if ((byte) c == bytes[i]) {
                if (i == bytes.length - 1) {
                    return read;
                } else {
                    i++;
                }
            } else {
                // Go on from the longest prefix of bytes that ends with this byte. The bytes read
                // before it were bytes[0..i), so a partial match that overlaps the datum is kept.
                int k = i;
                while (k > 0 && !(bytes[k - 1] == (byte) c
                        && Arrays.equals(bytes, 0, k - 1, bytes, i - k + 1, i))) {
                    k--;
                }
                i = k;
            }
        }
        return -1;
    }

    /**
     * Get set start position.
     * 
     * @return start position to read the unprocessed datum from InputStream, if the last call
     *         returned true. Otherwise, getStart's value is undefined.
     */
    public long getStart() {
        return _start;
    }

    /**
     * Get set end position.
     * 
     * @return end position to read the unprocessed datum from InputStream, if the last call
     *         returned true. Otherwise, getEnd's value is undefined.
     */
    public long getEnd() {
        return _end;
    }

    /**
     * If true, the last call of findAndSetPos returned false. In this case the InputStream cannot
     * be reused.
     * 
     * @return true, if the last call of findAndSetPos returned false. Otherwise, false.
     */
    public boolean isError() {
        return _error;
    }

    /**
     * Get error message describing the current error state.
     * 
     * @return the error message
     */
    public String getErrorMessage() {
        return _errorMessage;
    }
}
