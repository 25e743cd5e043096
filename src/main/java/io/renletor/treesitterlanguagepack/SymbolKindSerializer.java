/*
 * Writes a SymbolKind as JSON in the shape SymbolKindDeserializer reads. An instanceof chain picks
 * the variant's tag and content. A variant with null content is written as its bare tag string,
 * while Other is written as a one-field object whose value is the content turned into a tree by a
 * private static mapper. That mapper is configured here with Jdk8Module, snake_case property names
 * and null omission.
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

/**
 * Custom serializer for the externally tagged SymbolKind union.
 *
 * <p>Variants without content are written as a plain string holding the variant name; variants with
 * content are written as a single-key object mapping the variant name to the content.
 */
class SymbolKindSerializer extends StdSerializer<SymbolKind> {

    private static final long serialVersionUID = 1L;
    /**
     * Built once when the class loads and shared by every call. It is used only to turn content
     * into a tree, so that content follows this mapper's settings rather than the settings of the
     * caller's SerializerProvider.
     */
    private static final ObjectMapper MAPPER = createMapper();

    private static ObjectMapper createMapper() {
        final ObjectMapper result = new ObjectMapper()
                .registerModule(new Jdk8Module())
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
        // The configured mapper is passed to JsonMapperFactory.withNativePathSerialization, and
        // the mapper that call returns is the one stored.
        return JsonMapperFactory.withNativePathSerialization(result);
    }

    SymbolKindSerializer() {
        super(SymbolKind.class);
    }

    @Override
    public void serialize(final SymbolKind value, final JsonGenerator gen, final SerializerProvider serializers)
            throws IOException {
        final String tag;
        final Object content;
        // Each variant is a distinct type, so at most one branch matches, and a null content marks
        // a variant with nothing to write besides its tag.
        if (value instanceof SymbolKind.Variable) {
            tag = "Variable";
            content = null;
        } else if (value instanceof SymbolKind.Constant) {
            tag = "Constant";
            content = null;
        } else if (value instanceof SymbolKind.Function) {
            tag = "Function";
            content = null;
        } else if (value instanceof SymbolKind.Class) {
            tag = "Class";
            content = null;
        } else if (value instanceof SymbolKind.Type) {
            tag = "Type";
            content = null;
        } else if (value instanceof SymbolKind.Interface) {
            tag = "Interface";
            content = null;
        } else if (value instanceof SymbolKind.Enum) {
            tag = "Enum";
            content = null;
        } else if (value instanceof SymbolKind.Module) {
            tag = "Module";
            content = null;
        } else if (value instanceof SymbolKind.Other variantOther) {
            tag = "Other";
            // If value() returns null, content stays null and the bare-string path below is taken.
            content = variantOther.value();
        } else {
            throw new JsonMappingException(gen, "Unknown SymbolKind variant: " + value.getClass().getName());
        }
        // Null content means unit form: for example, a Module value is written as "Module".
        if (content == null) {
            gen.writeString(tag);
            return;
        }
        // For example, Other holding "macro" is written as {"Other":"macro"}.
        gen.writeStartObject();
        gen.writeFieldName(tag);
        // valueToTree followed by writeTree sends the content through MAPPER's configuration
        // instead of writing it directly with gen.
        gen.writeTree(MAPPER.valueToTree(content));
        gen.writeEndObject();
    }
}
