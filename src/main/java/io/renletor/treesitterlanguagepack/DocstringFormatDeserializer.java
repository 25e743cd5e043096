/*
 * Reads a DocstringFormat from its externally tagged JSON form, the inverse of what
 * DocstringFormatSerializer writes. A bare string selects one of the five unit variants, and a
 * one-key object selects the Other variant and reads its content as a string. Every other shape,
 * including a unit name wrapped in an object, ends in a JsonMappingException.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

class DocstringFormatDeserializer extends StdDeserializer<DocstringFormat> {

    private static final long serialVersionUID = 1L;

    DocstringFormatDeserializer() {
        super(DocstringFormat.class);
    }

    @Override
    public DocstringFormat deserialize(JsonParser parser, DeserializationContext ctx) throws IOException {
        // Reads the whole value as a tree first so its shape can be inspected before a variant is
        // chosen.
        JsonNode wire = parser.getCodec().readTree(parser);
        if (wire.isTextual()) {
            return switch (wire.asText()) {
                case "PythonTripleQuote" -> new DocstringFormat.PythonTripleQuote();
                case "JSDoc" -> new DocstringFormat.JSDoc();
                case "Rustdoc" -> new DocstringFormat.Rustdoc();
                case "GoDoc" -> new DocstringFormat.GoDoc();
                case "JavaDoc" -> new DocstringFormat.JavaDoc();
                default -> throw new JsonMappingException(parser, "Unknown DocstringFormat unit variant: " + wire.asText());
            };
        }
        // Only a single-key object counts: {"Other":"custom"} gives Other("custom"), while {} or
        // an object with two keys falls through to the final error.
        if (wire.isObject() && wire.size() == 1) {
            String tagValue = wire.fieldNames().next();
            JsonNode contentNode = wire.get(tagValue);
            return switch (tagValue) {
                // A unit name in object form, such as {"JSDoc":null}, is rejected rather than
                // read, so units are accepted only as bare strings.
                case "PythonTripleQuote" -> throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
                case "JSDoc" -> throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
                case "Rustdoc" -> throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
                case "GoDoc" -> throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
                case "JavaDoc" -> throw new JsonMappingException(parser, "Externally tagged unit variants must be strings");
                case "Other" -> new DocstringFormat.Other(ctx.readTreeAsValue(contentNode, String.class));
                default -> throw new JsonMappingException(parser, "Unknown DocstringFormat discriminator: " + tagValue);
            };
        }
        throw new JsonMappingException(parser, "Expected one externally tagged DocstringFormat variant");
    }
}
