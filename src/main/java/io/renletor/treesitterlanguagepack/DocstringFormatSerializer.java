/*
 * Writes a DocstringFormat as externally tagged JSON, matching what DocstringFormatDeserializer
 * accepts. Each unit variant becomes a bare string of its name, and Other becomes a one-key object
 * whose value is its content. The variant is picked by instanceof checks, and the content is
 * turned into a tree by a private mapper built once when the class loads.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.io.IOException;

class DocstringFormatSerializer extends StdSerializer<DocstringFormat> {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by all calls; it is used only to convert the Other content to a JSON tree.
     */
    private static final ObjectMapper MAPPER = createMapper();

    private static ObjectMapper createMapper() {
        var mapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return JsonMapperFactory.withNativePathSerialization(mapper);
    }

    DocstringFormatSerializer() {
        super(DocstringFormat.class);
    }

    @Override
    public void serialize(DocstringFormat value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        String tag;
        Object inner;
        if (value instanceof DocstringFormat.PythonTripleQuote) {
            tag = "PythonTripleQuote";
            inner = null;
        } else if (value instanceof DocstringFormat.JSDoc) {
            tag = "JSDoc";
            inner = null;
        } else if (value instanceof DocstringFormat.Rustdoc) {
            tag = "Rustdoc";
            inner = null;
        } else if (value instanceof DocstringFormat.GoDoc) {
            tag = "GoDoc";
            inner = null;
        } else if (value instanceof DocstringFormat.JavaDoc) {
            tag = "JavaDoc";
            inner = null;
        } else if (value instanceof DocstringFormat.Other v) {
            tag = "Other";
            inner = v.value();
        } else {
            // Reached only by a DocstringFormat implementation not listed above; it fails rather
            // than writing nothing.
            throw new JsonMappingException(gen, "Unknown DocstringFormat variant: " + value.getClass().getName());
        }
        // A null inner value marks a unit variant, so JavaDoc is written as "JavaDoc" and
        // Other("custom") as {"Other":"custom"}.
        if (inner == null) {
            gen.writeString(tag);
        } else {
            gen.writeStartObject();
            gen.writeFieldName(tag);
            gen.writeTree(MAPPER.valueToTree(inner));
            gen.writeEndObject();
        }
    }
}
