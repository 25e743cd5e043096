/*
 * Feeds Python, JavaScript, Rust, Go and JSON sources to process and checks each part of the
 * ProcessResult against positions and names worked out from the text. Structure, imports and
 * exports come back without being asked for. Comments, docstrings, symbols and diagnostics appear
 * only when switched on, as the everything helper does, and chunks and data only when chunking or
 * data extraction is configured. Spans give zero-based rows and columns plus byte offsets into the
 * UTF-8 source. Errors raised while parsing reach the caller as the same exceptions the parser
 * throws.
 */
package io.renletor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/** File intelligence: process and the rules it rests on. */
class ProcessTest extends FreshCache {

    private static final String PYTHON = """
        \"""Tools.\"""
        import os, sys
        from collections.abc import Mapping, Sequence as Seq

        # The limit.
        MAX_SIZE: int = 10


        @dataclass
        class Point:
            def norm(self) -> float:
                \"""Return the norm.\"""
                return 0.0

        def broken(:
            pass
        """;

    /**
     * Switches on the four parts that are off by default; structure and imports need no setting,
     * as the results below show.
     */
    private static ProcessConfig.Builder everything(String language) {
        return ProcessConfig.builder().withLanguage(language)
            .withComments(true).withDocstrings(true).withSymbols(true).withDiagnostics(true);
    }

    @Test
    void processesAPythonFile() throws Exception {
        ProcessResult result = TreeSitterLanguagePackRs.process(PYTHON, everything("python").build());

        assertEquals("python", result.language());
        // The 16 lines split into 11 code, 1 comment and 4 blank; docstring lines count as code.
        // The source is ASCII, so its length is also its byte count. The single error is the
        // broken def. Node count and depth are taken from the result itself and only bounded
        // below.
        assertEquals(new FileMetrics(16, 11, 1, 4, PYTHON.length(), result.metrics().nodeCount(), 1,
            result.metrics().maxDepth()), result.metrics());
        assertTrue(result.metrics().nodeCount() > 40);

        StructureItem point = result.structure().get(0);
        assertInstanceOf(StructureKind.Class.class, point.kind());
        assertEquals("Point", point.name());
        assertEquals(List.of("dataclass"), point.decorators());
        assertEquals("class Point:", point.signature());
        // The class span starts on the class line, row 9, not on the decorator line, row 8, while
        // the decorator still appears in decorators.
        assertEquals(9, point.span().startLine());
        StructureItem norm = point.children().get(0);
        assertInstanceOf(StructureKind.Method.class, norm.kind());
        assertEquals("def norm(self) -> float:", norm.signature());
        assertEquals("Return the norm.", norm.docComment());
        // The body span of norm starts at its docstring, on row 11.
        assertEquals(11, norm.bodySpan().startLine());
        assertInstanceOf(StructureKind.Function.class, result.structure().get(1).kind());
        assertEquals("broken", result.structure().get(1).name());

        // "import os, sys" gives one import per module. For the from-import, the source is the
        // module and the items are the imported names.
        assertEquals(List.of("os", "sys", "collections.abc"), result.imports().stream().map(ImportInfo::source).toList());
        // The alias in "Sequence as Seq" is dropped, so items keep the original name.
        assertEquals(List.of("Mapping", "Sequence"), result.imports().get(2).items());
        // Row 0 is 13 bytes with its newline, so row 1 starts at byte 13. "import os, sys" is 14
        // long, giving bytes 13 to 27 and columns 0 to 14, so the span covers the whole statement.
        assertEquals(new Span(13, 27, 1, 0, 1, 14), result.imports().get(0).span());

        // Rows 1 to 3 take 15, 53 and 1 bytes, so the comment on row 4 begins at 13 + 15 + 53 + 1
        // = 82, and its 12 characters end at 94.
        assertEquals(List.of(new CommentInfo("# The limit.", CommentKind.LINE, new Span(82, 94, 4, 0, 4, 12))),
            result.comments());
        // Docstring text comes without the triple quotes. The module docstring has no associated
        // item, while the method's docstring is tied to norm.
        assertEquals(List.of("Tools.", "Return the norm."), result.docstrings().stream().map(DocstringInfo::text).toList());
        assertNull(result.docstrings().get(0).associatedItem());
        assertEquals("norm", result.docstrings().get(1).associatedItem());
        assertInstanceOf(DocstringFormat.PythonTripleQuote.class, result.docstrings().get(1).format());

        // Symbols are not in source order: MAX_SIZE, on row 5, comes last, after the definitions.
        assertEquals(List.of("Point", "norm", "broken", "MAX_SIZE"), result.symbols().stream().map(SymbolInfo::name).toList());
        SymbolInfo max = result.symbols().get(3);
        assertInstanceOf(SymbolKind.Constant.class, max.kind());
        assertEquals("int", max.typeAnnotation());
        // norm is a Method in the structure but a Function as a symbol.
        assertInstanceOf(SymbolKind.Function.class, result.symbols().get(1).kind());

        assertEquals(1, result.diagnostics().size());
        // The single diagnostic sits on row 14, the def with the broken parameter list.
        assertEquals(14, result.diagnostics().get(0).span().startLine());
    }

    @Test
    void pythonImportsAndDocstringsReadAsPythonReadsThem() throws Exception {
        // Inside the text block the doubled backslash is one backslash, so the import continues
        // onto the next line as Python reads it.
        String source = """
            from __future__ import annotations
            import os, \\
                sys

            def f():
                \"""Top.

                Args:
                    x: one
                \"""
            """;
        ProcessResult result = TreeSitterLanguagePackRs.process(source, everything("python").build());

        // The backslash continuation still gives both os and sys, and the future import keeps
        // __future__ as its source.
        assertEquals(List.of("__future__", "os", "sys"), result.imports().stream().map(ImportInfo::source).toList());
        assertEquals(List.of("annotations"), result.imports().get(0).items());
        // The docstring loses its common indentation, so x stays one level deeper than Args. The
        // newline and indent before the closing quotes are dropped.
        assertEquals("Top.\n\nArgs:\n    x: one", result.docstrings().get(0).text());
    }

    @Test
    void optionalPartsStayOutUnlessAsked() throws Exception {
        // Structure and imports are switched off and nothing else is switched on, so every list is
        // empty and data is null. Metrics are still filled, with the broken def counted as an
        // error.
        ProcessResult result = TreeSitterLanguagePackRs.process(PYTHON,
            ProcessConfig.builder().withLanguage("python").withStructure(false).withImports(false).build());
        assertEquals(List.of(), result.structure());
        assertEquals(List.of(), result.imports());
        assertEquals(List.of(), result.comments());
        assertEquals(List.of(), result.docstrings());
        assertEquals(List.of(), result.symbols());
        assertEquals(List.of(), result.diagnostics());
        assertEquals(List.of(), result.chunks());
        assertNull(result.data());
        assertEquals(1, result.metrics().errorCount());
    }

    @Test
    void javascriptImportsAndExports() throws Exception {
        String source = """
            import React, { useState, useEffect as effect } from 'react';
            import * as path from "path";

            /**
             * Adds two numbers.
             * @param {number} a the first
             * @returns {number} the sum
             */
            export function add(a, b) { return a + b; }
            export const PI = 3.14;
            export default class Shape { area() { return 0; } }
            export { add as plus };
            export * from './other';
            """;
        ProcessResult result = TreeSitterLanguagePackRs.process(source, everything("javascript").build());

        assertEquals(List.of("react", "path"), result.imports().stream().map(ImportInfo::source).toList());
        // Default and named imports both go into items, and the alias effect is again dropped in
        // favour of useEffect. A namespace import is listed as "*".
        assertEquals(List.of("React", "useState", "useEffect"), result.imports().get(0).items());
        assertEquals(List.of("*"), result.imports().get(1).items());
        // Exports take the exported name, so "add as plus" gives plus, unlike imports. export
        // default gives Default, and "export *" gives "*" as a ReExport.
        assertEquals(List.of("add:Named", "PI:Named", "Shape:Default", "plus:Named", "*:ReExport"),
            result.exports().stream().map(e -> e.name() + ":" + e.kind()).toList());
        DocstringInfo doc = result.docstrings().get(0);
        assertInstanceOf(DocstringFormat.JSDoc.class, doc.format());
        assertEquals("add", doc.associatedItem());
        // JSDoc tags become sections: the {number} type is dropped and @param keeps its name.
        // @returns has no name, so its name is null.
        assertEquals(List.of(new DocSection("param", "a", "the first"), new DocSection("returns", null, "the sum")),
            doc.parsedSections());
        assertEquals(CommentKind.DOC, result.comments().get(0).kind());
        // The second structure item is the class Shape, and its area is a Method.
        assertInstanceOf(StructureKind.Method.class, result.structure().get(1).children().get(0).kind());
    }

    @Test
    void javascriptSpecifierListsSkipCommentsAndNamespaceExportsKeepTheirName() throws Exception {
        String source = """
            import { a, /* c */ b } from "x";
            export { a, /* c */ b };
            export * as ns from "m";
            """;
        ProcessResult result = TreeSitterLanguagePackRs.process(source, everything("javascript").build());

        // Block comments inside the braces are not taken as names, and "export * as ns" keeps ns
        // as the name of a ReExport.
        assertEquals(List.of("a", "b"), result.imports().get(0).items());
        assertEquals(List.of("a:Named", "b:Named", "ns:ReExport"),
            result.exports().stream().map(e -> e.name() + ":" + e.kind()).toList());
    }

    @Test
    void rustItemsExportsAndDocs() throws Exception {
        String source = """
            use std::io::{self, Read};

            /// A point.
            /// In space.
            #[derive(Debug)]
            pub struct Point { x: f64 }

            impl Point {
                /// Makes one.
                pub fn new(x: f64) -> Self { Point { x } }
                fn hidden(&self) {}
            }

            // Not a doc.
            pub const ORIGIN: i32 = 0;
            """;
        ProcessResult result = TreeSitterLanguagePackRs.process(source, everything("rust").build());

        // For a use list, the path before the braces is the source and each entry, self included,
        // is an item.
        assertEquals("std::io", result.imports().get(0).source());
        assertEquals(List.of("self", "Read"), result.imports().get(0).items());
        StructureItem point = result.structure().get(0);
        assertInstanceOf(StructureKind.Struct.class, point.kind());
        assertEquals("pub", point.visibility());
        // The two /// lines join with a newline and lose their markers, and the #[derive]
        // attribute between them and the struct does not break the link.
        assertEquals("A point.\nIn space.", point.docComment());
        StructureItem impl = result.structure().get(1);
        assertInstanceOf(StructureKind.Impl.class, impl.kind());
        // An impl item takes the name of the type it implements.
        assertEquals("Point", impl.name());
        assertEquals(List.of("new", "hidden"), impl.children().stream().map(StructureItem::name).toList());
        assertInstanceOf(StructureKind.Method.class, impl.children().get(0).kind());
        assertEquals("Makes one.", impl.children().get(0).docComment());
        // hidden has no pub, so its visibility is null, not an empty string.
        assertNull(impl.children().get(1).visibility());
        // The pub fn new inside the impl is not among the exports.
        assertEquals(List.of("Point", "ORIGIN"), result.exports().stream().map(ExportInfo::name).toList());
        assertEquals(List.of("Point", "new"), result.docstrings().stream().map(DocstringInfo::associatedItem).toList());
        assertInstanceOf(DocstringFormat.Rustdoc.class, result.docstrings().get(0).format());
        // The three /// lines are Doc and the plain // line is Line; getValue gives the written
        // form of each kind.
        assertEquals(List.of("Doc", "Doc", "Doc", "Line"),
            result.comments().stream().map(c -> c.kind().getValue()).toList());
    }

    @Test
    void rustUseListsSkipCommentsAndDocBlocksDocumentTheirItem() throws Exception {
        String source = """
            use std::{a, // c
                b};

            /**
             * Makes one.
             */
            pub fn one() {}
            """;
        ProcessResult result = TreeSitterLanguagePackRs.process(source, everything("rust").build());

        // The // comment inside the braces is skipped, as in the JavaScript case.
        assertEquals(List.of("a", "b"), result.imports().get(0).items());
        assertEquals("Makes one.", result.structure().get(0).docComment());
        assertEquals("one", result.docstrings().get(0).associatedItem());
        assertInstanceOf(DocstringFormat.Rustdoc.class, result.docstrings().get(0).format());
        assertEquals("Makes one.", result.symbols().get(0).doc());
    }

    @Test
    void goDocsExportsAndVariables() throws Exception {
        String source = """
            package main

            import f "fmt"

            // Shape has an area.
            type Shape interface { Area() float64 }

            const Pi, e = 3.14, 2.71

            func hello() { f.Println() }
            """;
        ProcessResult result = TreeSitterLanguagePackRs.process(source, everything("go").build());

        // The source is the quoted path fmt, not the alias f.
        assertEquals("fmt", result.imports().get(0).source());
        assertInstanceOf(StructureKind.Interface.class, result.structure().get(0).kind());
        // A plain // comment directly above a declaration serves as its doc comment, of format
        // GoDoc.
        assertEquals("Shape has an area.", result.structure().get(0).docComment());
        assertInstanceOf(DocstringFormat.GoDoc.class, result.docstrings().get(0).format());
        // Only capitalised names are exported: Shape and Pi, not hello or e. Symbols list all
        // four, with hello before the consts even though it comes last in the source.
        assertEquals(List.of("Shape", "Pi"), result.exports().stream().map(ExportInfo::name).toList());
        assertEquals(List.of("Shape", "hello", "Pi", "e"), result.symbols().stream().map(SymbolInfo::name).toList());
    }

    @Test
    void goExportsItsCapitalisedMethods() throws Exception {
        String source = "package main\n\nfunc (s S) Get() int { return 0 }\n\nfunc (s S) get() int { return 0 }\n";
        ProcessResult result = TreeSitterLanguagePackRs.process(source, everything("go").build());

        // Methods count too: Get is exported, while get, the same method in lower case, is not.
        assertEquals(List.of("Get"), result.exports().stream().map(ExportInfo::name).toList());
    }

    @Test
    void chunksCoverTheFileInOrderWithinTheirSize() throws Exception {
        // 4_294_967_296 is 2^32, beyond any 32-bit unsigned value, so the limit must not wrap
        // around. 10 and 60 are below the source length and force splits.
        for (long max : new long[] {10, 60, 10_000, 4_294_967_296L}) {
            ProcessResult result = TreeSitterLanguagePackRs.process(PYTHON,
                ProcessConfig.builder().withLanguage("python").withChunkMaxSize(max).build());
            var joined = new StringBuilder();
            long next = 0;
            for (CodeChunk chunk : result.chunks()) {
                // The limit counts UTF-8 bytes, not characters.
                assertTrue(chunk.content().getBytes(StandardCharsets.UTF_8).length <= max);
                // Chunks must tile the source: the first starts at byte 0, each later one starts
                // at the previous end, and together they give the source back.
                assertEquals(next, chunk.span().startByte());
                next = chunk.span().endByte();
                joined.append(chunk.content());
            }
            assertEquals(PYTHON, joined.toString());
            // There is a single chunk exactly when the whole source fits, since its ASCII length
            // equals its byte count.
            assertEquals(max > PYTHON.length(), result.chunks().size() == 1);
            Span last = result.chunks().get(result.chunks().size() - 1).span();
            // The source ends in a newline, so the end point is row 16, column 0, one row past the
            // last row of text.
            assertEquals(List.of(16L, 0L), List.of(last.endLine(), last.endColumn()));
        }
    }

    @Test
    void jsonDocumentsGiveTheirData() throws Exception {
        // In the JSON text the third key is a\"b, and its value holds a newline escape and a
        // unicode escape for é; data must give both decoded.
        ProcessResult result = TreeSitterLanguagePackRs.process(
            "{\"name\": \"pack\", \"tags\": [1, true, null], \"a\\\"b\": \"x\\ny \\u00e9\"}",
            ProcessConfig.builder().withLanguage("json").withDataExtraction(true).build());
        DataNode data = result.data();
        assertEquals("object", data.kind());
        DataNode name = data.children().get(0);
        // Each member becomes a node with its JSON type as the kind, its key, and its scalar text
        // as the value.
        assertEquals(List.of("string", "name", "pack"), List.of(name.kind(), name.key(), name.value()));
        DataNode tags = data.children().get(1);
        assertEquals("array", tags.kind());
        // The array has no value of its own, only children. Scalars come as text, such as "1" and
        // "true".
        assertNull(tags.value());
        assertEquals(List.of("number:1", "boolean:true", "null:null"),
            tags.children().stream().map(d -> d.kind() + ":" + d.value()).toList());
        DataNode escaped = data.children().get(2);
        assertEquals(List.of("a\"b", "x\ny \u00e9"), List.of(escaped.key(), escaped.value()));
    }

    @Test
    void processRefusesWhatTheParserRefuses() {
        // Parser refusals reach process with the same exception types: an unknown language, a size
        // limit below the source length, and a 1 ms timeout on over six million bytes.
        assertThrows(LanguageNotFoundException.class,
            () -> TreeSitterLanguagePackRs.process("x", ProcessConfig.builder().withLanguage("cobol").build()));
        assertThrows(ParseFailedException.class, () -> TreeSitterLanguagePackRs.process(PYTHON,
            ProcessConfig.builder().withLanguage("python").withMaxSourceBytes(10L).build()));
        String big = "let a = [" + "1, ".repeat(2_000_000) + "];\n";
        assertThrows(ParseTimeoutException.class, () -> TreeSitterLanguagePackRs.process(big,
            ProcessConfig.builder().withLanguage("javascript").withParseTimeoutMs(1L).build()));
        // A config with no language is refused as a ConfigException.
        assertThrows(ConfigException.class, () -> TreeSitterLanguagePackRs.process("x", ProcessConfig.builder().build()));
    }
}
