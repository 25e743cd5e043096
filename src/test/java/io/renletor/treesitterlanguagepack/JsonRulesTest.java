/*
 * Checks the JSON forms that the result and config types read and write, using one static mapper
 * that every test shares and none changes. Closed kinds appear as bare strings, and open ones as
 * an object with a single "Other" key holding the name. One test reads a full process result that
 * uses every kind shape. The others write kinds back, refuse malformed kind text, and write paths
 * and bytes in the form the native side uses.
 */
package io.renletor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The JSON rules the result and config types rest on, with a mapper set up as the binding's own. */
class JsonRulesTest {

    /**
     * Static, so the mapper is fully configured before the first test uses it.
     */
    private static final ObjectMapper MAPPER = createMapper();

    private static ObjectMapper createMapper() {
        // Jdk8Module lets Optional-typed members map, and findAndRegisterModules then adds any
        // other Jackson modules on the classpath. SNAKE_CASE is why keys such as start_byte bind
        // to startByte.
        var mapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .findAndRegisterModules()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.ALWAYS)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        // Without this module Jackson writes a byte[] as one Base64 string; the last test expects
        // a JSON array of numbers instead.
        var module = new SimpleModule();
        module.addSerializer(byte[].class, new ByteArraySerializer());
        mapper.registerModule(module);
        // The factory receives the fully configured mapper, and the cache_dir check in the last
        // test relies on what it adds.
        return JsonMapperFactory.withNativePathSerialization(mapper);
    }

    /**
     * The fields are in the order of the Span constructor, so this text reads as new Span(4, 9, 1,
     * 2, 1, 7).
     */
    private static final String SPAN =
        "{\"start_byte\":4,\"end_byte\":9,\"start_line\":1,\"start_column\":2,\"end_line\":1,\"end_column\":7}";

    @Test
    void nativeProcessResultReadsWithItsKinds() throws Exception {
        // Bare strings such as "Class" and "JSDoc" sit beside {"Other": ...} objects for names
        // outside the fixed set. The trailing unknown_field must be ignored, or readValue throws.
        String json = "{\"language\":\"python\","
            + "\"metrics\":{\"total_lines\":3,\"code_lines\":2,\"comment_lines\":1,\"blank_lines\":0,"
            + "\"total_bytes\":40,\"node_count\":12,\"error_count\":1,\"max_depth\":4},"
            + "\"structure\":[{\"kind\":\"Class\",\"name\":\"A\",\"span\":" + SPAN + ",\"children\":"
            + "[{\"kind\":{\"Other\":\"Property\"},\"name\":\"p\",\"span\":" + SPAN + ",\"body_span\":" + SPAN + "}],"
            + "\"decorators\":[\"dataclass\"],\"doc_comment\":\"Doc.\"}],"
            + "\"imports\":[{\"source\":\"os\",\"items\":[\"path\"],\"span\":" + SPAN + "}],"
            + "\"exports\":[{\"name\":\"x\",\"kind\":\"ReExport\",\"span\":" + SPAN + "}],"
            + "\"comments\":[{\"text\":\"# c\",\"kind\":\"Line\",\"span\":" + SPAN + "}],"
            + "\"docstrings\":[{\"text\":\"Doc.\",\"format\":\"JSDoc\",\"span\":" + SPAN + ",\"associated_item\":\"A\","
            + "\"parsed_sections\":[{\"kind\":\"param\",\"name\":\"a\",\"text\":\"the a\"}]},"
            + "{\"text\":\"d\",\"format\":{\"Other\":\"Epydoc\"},\"span\":" + SPAN + "}],"
            + "\"symbols\":[{\"name\":\"N\",\"kind\":\"Constant\",\"span\":" + SPAN + ",\"type_annotation\":\"int\"},"
            + "{\"name\":\"m\",\"kind\":{\"Other\":\"Macro\"},\"span\":" + SPAN + "}],"
            + "\"diagnostics\":[{\"message\":\"Missing )\",\"span\":" + SPAN + "}],"
            + "\"chunks\":[{\"content\":\"x = 1\",\"span\":" + SPAN + "}],"
            + "\"data\":{\"kind\":\"object\",\"children\":[{\"kind\":\"number\",\"key\":\"n\",\"value\":\"1\",\"span\":" + SPAN + "}],"
            + "\"span\":" + SPAN + "},\"unknown_field\":true}";

        ProcessResult result = MAPPER.readValue(json, ProcessResult.class);

        assertEquals(2, result.metrics().codeLines());
        assertEquals(4, result.metrics().maxDepth());
        StructureItem item = result.structure().get(0);
        assertInstanceOf(StructureKind.Class.class, item.kind());
        assertEquals(List.of("dataclass"), item.decorators());
        assertEquals("Doc.", item.docComment());
        // The child's JSON has no children key, yet it reads as an empty list rather than null.
        StructureItem child = item.children().get(0);
        assertEquals("Property", child.kind().other());
        assertEquals(List.of(), child.children());
        assertEquals(new Span(4, 9, 1, 2, 1, 7), child.bodySpan());
        assertEquals(List.of("path"), result.imports().get(0).items());
        assertEquals(ExportKind.RE_EXPORT, result.exports().get(0).kind());
        assertEquals(CommentKind.LINE, result.comments().get(0).kind());
        DocstringInfo doc = result.docstrings().get(0);
        assertInstanceOf(DocstringFormat.JSDoc.class, doc.format());
        assertEquals(new DocSection("param", "a", "the a"), doc.parsedSections().get(0));
        // The second docstring leaves out associated_item, which reads as null, unlike a missing
        // list.
        assertEquals("Epydoc", result.docstrings().get(1).format().other());
        assertNull(result.docstrings().get(1).associatedItem());
        assertInstanceOf(SymbolKind.Constant.class, result.symbols().get(0).kind());
        assertEquals("int", result.symbols().get(0).typeAnnotation());
        assertEquals("Macro", result.symbols().get(1).kind().other());
        assertEquals("Missing )", result.diagnostics().get(0).message());
        assertEquals("x = 1", result.chunks().get(0).content());
        assertEquals("n", result.data().children().get(0).key());
        assertEquals(List.of(), result.data().children().get(0).children());
    }

    @Test
    void kindsWriteBackInTheFormTheyAreRead() throws Exception {
        // Span.builder().build() supplies a span with default fields so the item is complete. The
        // round trip must give an equal item, so equality also covers the Other kind's text.
        var item = StructureItem.builder().withKind(new StructureKind.Other("Macro")).withSpan(Span.builder().build()).build();
        String written = MAPPER.writeValueAsString(item);
        assertEquals("{\"Other\":\"Macro\"}", MAPPER.readTree(written).get("kind").toString());
        assertEquals(item, MAPPER.readValue(written, StructureItem.class));
        // A unit kind writes as its bare name, and the enum writes as its capitalised value "Doc".
        // Lower-case "block" still reads as BLOCK, as the case-insensitive enum setting allows.
        assertEquals("\"Rustdoc\"", MAPPER.writeValueAsString(new DocstringFormat.Rustdoc()));
        assertEquals("\"Doc\"", MAPPER.writeValueAsString(CommentKind.DOC));
        assertEquals(CommentKind.BLOCK, MAPPER.readValue("\"block\"", CommentKind.class));
    }

    @Test
    void unitKindsAreRefusedInObjectFormAndUnknownOnesAtAll() {
        // A unit kind must come as a bare string, so {"JSDoc":null} fails. An unknown bare name is
        // not turned into Other, and "Other" alone, without its text, is refused too. For
        // CommentKind any exception passes.
        assertThrows(JsonMappingException.class, () -> MAPPER.readValue("{\"JSDoc\":null}", DocstringFormat.class));
        assertThrows(JsonMappingException.class, () -> MAPPER.readValue("\"Sphinx\"", DocstringFormat.class));
        assertThrows(JsonMappingException.class, () -> MAPPER.readValue("\"Other\"", StructureKind.class));
        assertThrows(Exception.class, () -> MAPPER.readValue("\"Note\"", CommentKind.class));
    }

    @Test
    void pathsAndBytesTakeTheNativeForm() throws Exception {
        // The space in the path must survive unchanged. The expected text holds only the two
        // fields that were set, so an unset field is left out rather than written as null, and
        // reading the text back gives an equal config.
        var config = PackConfig.builder().withCacheDir(Path.of("/tmp/ts cache")).withLanguages(List.of("go")).build();
        String json = MAPPER.writeValueAsString(config);
        assertEquals("{\"cache_dir\":\"/tmp/ts cache\",\"languages\":[\"go\"]}", json);
        assertEquals(config, MAPPER.readValue(json, PackConfig.class));
        // In Java, (byte) 128 and (byte) 255 hold -128 and -1, yet they come out as 128 and 255,
        // so bytes are written unsigned.
        assertEquals("[0,127,128,255]", MAPPER.writeValueAsString(new byte[] {0, 127, (byte) 128, (byte) 255}));
    }
}
