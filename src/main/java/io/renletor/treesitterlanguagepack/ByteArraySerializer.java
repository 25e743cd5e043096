package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;

/**
 * Writes byte[] as a JSON array of numbers from 0 to 255, the form the native side reads, instead
 * of Jackson's default Base64 string.
 */
class ByteArraySerializer extends StdSerializer<byte[]> {

    private static final long serialVersionUID = 1L;

    ByteArraySerializer() {
        super(byte[].class);
    }

    @Override
    public void serialize(byte[] value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        // The array and its length are passed so the generator knows the element count up front.
        gen.writeStartArray(value, value.length);
        for (byte b : value) {
            // The mask turns a signed byte into 0 to 255, so -1 is written as 255.
            gen.writeNumber(b & 0xFF);
        }
        gen.writeEndArray();
    }
}
