/*
 * Reads a SymbolKind from JSON by first buffering the whole value as a tree and then branching on
 * its shape. A bare string selects one of the eight variants that carry no content, by exact name.
 * A one-field object names the variant in its key and holds the content in its value, and only
 * "Other" is accepted in that form. Any other shape, name or tag ends in a JsonMappingException.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

/**
 * Custom deserializer for the externally tagged SymbolKind union.
 *
 * <p>Unit variants are read from plain strings; the {@code Other} variant is read from a single-key
 * object whose key is the variant name and whose value is its content.
 */
class SymbolKindDeserializer extends StdDeserializer<SymbolKind> {

    private static final long serialVersionUID = 1L;

    SymbolKindDeserializer() {
        super(SymbolKind.class);
    }

    @Override
    public SymbolKind deserialize(final JsonParser p, final DeserializationContext ctxt) throws IOException {
        // Reading the whole value as a tree lets the code check whether it is a string or an
        // object before committing to a variant.
        final JsonNode node = p.getCodec().readTree(p);
        if (node.isTextual()) {
            // Names match exactly and are case-sensitive, so "variable" falls through to the
            // default branch and throws.
            return switch (node.asText()) {
                case "Variable" -> new SymbolKind.Variable();
                case "Constant" -> new SymbolKind.Constant();
                case "Function" -> new SymbolKind.Function();
                case "Class" -> new SymbolKind.Class();
                case "Type" -> new SymbolKind.Type();
                case "Interface" -> new SymbolKind.Interface();
                case "Enum" -> new SymbolKind.Enum();
                case "Module" -> new SymbolKind.Module();
                default ->
                    throw new JsonMappingException(
                            p, "Unknown SymbolKind unit variant: " + node.asText());
            };
        }
        // For example, {"Other":"x","Module":null} has size 2 and is rejected here, as are numbers
        // and arrays.
        if (!node.isObject() || node.size() != 1) {
            throw new JsonMappingException(p, "Expected one externally tagged SymbolKind variant");
        }
        // The size check above guarantees exactly one key, so next() always finds it.
        final String tag = node.fieldNames().next();
        final JsonNode contentNode = node.get(tag);
        return switch (tag) {
            // Unit variant names in object form, such as {"Class":null}, are rejected so that each
            // unit variant has one spelling, the bare string that SymbolKindSerializer writes.
            case "Variable" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            case "Constant" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            case "Function" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            case "Class" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            case "Type" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            case "Interface" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            case "Enum" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            case "Module" -> throw new JsonMappingException(p, "Externally tagged unit variants must be strings");
            // The content node is converted to a String through the context, so {"Other":"macro"}
            // yields an Other holding "macro".
            case "Other" -> new SymbolKind.Other(ctxt.readTreeAsValue(contentNode, String.class));
            default -> throw new JsonMappingException(p, "Unknown SymbolKind discriminator: " + tag);
        };
    }
}
