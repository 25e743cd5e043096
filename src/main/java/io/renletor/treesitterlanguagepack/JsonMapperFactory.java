package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Shared mapper settings for the JSON that crosses the native boundary.
 */
final class JsonMapperFactory {

    private JsonMapperFactory() {
    }

    /**
     * Writes a Path as its plain string, as the native side reads it, instead of Jackson's default
     * file URI, and reads such a string back into a Path.
     */
    static ObjectMapper withNativePathSerialization(ObjectMapper mapper) {
        var module = new SimpleModule();
        module.addSerializer(Path.class, new StdSerializer<Path>(Path.class) {
            @Override
            public void serialize(Path value, JsonGenerator gen, SerializerProvider provider) throws IOException {
                // Keeps a relative path relative. For example, "src/a.rs" is written as is, not as
                // a file URI.
                gen.writeString(value.toString());
            }
        });
        module.addDeserializer(Path.class, new StdDeserializer<Path>(Path.class) {
            @Override
            public Path deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
                // Reads the string form written above, so a round trip gives back an equal path.
                return Path.of(parser.getValueAsString());
            }
        });
        // Jackson's registerModule returns the same mapper, so the passed mapper itself is
        // changed.
        return mapper.registerModule(module);
    }
}
