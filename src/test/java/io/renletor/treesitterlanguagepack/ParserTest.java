/*
 * Exercises the binding's Parser, Tree, Node and cursor over a small Python source, sharing one
 * fresh cache for the whole class through FreshCache. A parser comes from getParser or
 * Parser.create, and parse gives a Tree. The Tree gives a root Node or a cursor, and each of these
 * is closed through try-with-resources. Nodes outlive the tree they came from, a cursor started at
 * a node stays within it, and parser limits and timeouts raise exceptions that leave the parser
 * reusable.
 */
package io.renletor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

/** Parsing, tree and node inspection, and cursor walking. */
class ParserTest extends FreshCache {

    /**
     * "def " is four bytes, so the name f spans bytes 4 to 5 on row 0.
     */
    private static final String SOURCE = "def f(x):\n    return x\n";

    @Test
    void parsesAndInspectsNodes() throws Exception {
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var tree = parser.parse(SOURCE).orElseThrow();
             var root = tree.rootNode();
             var function = root.child(0).orElseThrow();
             var name = function.childByFieldName("name").orElseThrow()) {
            assertEquals("module", root.kind());
            assertTrue(root.toSexp().contains("(function_definition name: (identifier)"));
            assertEquals("function_definition", function.kind());
            assertEquals(1, root.childCount());
            // Indexes outside 0 to childCount - 1, negatives included, give an empty Optional
            // instead of throwing.
            assertEquals(Optional.empty(), root.child(1));
            assertEquals(Optional.empty(), root.child(-1));
            assertEquals(Optional.empty(), root.parent());
            assertEquals(4, name.startByte());
            assertEquals(5, name.endByte());
            assertEquals(new ByteRange(4, 5), name.byteRange());
            assertEquals(new Point(0, 4), name.startPosition());
            assertEquals(new Point(0, 5), name.endPosition());
            assertEquals("function_definition", name.parent().orElseThrow().kind());
            assertTrue(name.isNamed());
            assertFalse(name.isError() || name.isMissing() || name.isExtra() || root.hasError());
            // The five children are def, the name, the parameters, ":" and the block. Only the
            // name, parameters and block are named, so the block is named child 2 and index 3 is
            // empty.
            assertEquals(5, function.childCount());
            assertEquals(3, function.namedChildCount());
            assertEquals("block", function.namedChild(2).orElseThrow().kind());
            assertEquals(Optional.empty(), function.namedChild(3));
            // Kind ids name the grammar symbol, so the name f and the parameter x, both
            // identifiers, share one id, while function_definition has another.
            assertEquals(name.kindId(),
                function.childByFieldName("parameters").orElseThrow().namedChild(0).orElseThrow().kindId());
            assertNotEquals(name.kindId(), function.kindId());
            assertFalse(function.child(0).orElseThrow().isNamed());
            assertEquals(Optional.empty(), function.childByFieldName("superclasses"));
        }
    }

    @Test
    void aNodeKeepsItsTreeAlive() throws Exception {
        Node root;
        try (var parser = TreeSitterLanguagePackRs.getParser("python"); var tree = parser.parse(SOURCE).orElseThrow()) {
            // The parser and tree close when the try block ends, yet the root still answers below,
            // so a node holds its own reference to the tree.
            root = tree.rootNode();
        }
        assertEquals("module", root.kind());
        assertEquals("def", root.child(0).orElseThrow().child(0).orElseThrow().kind());
        // Closing the node ends it: later calls throw the binding's exception with an
        // IllegalStateException as the cause.
        root.close();
        assertInstanceOf(IllegalStateException.class, assertThrows(TreeSitterLanguagePackRsException.class, root::kind).getCause());
    }

    @Test
    void cursorWalksInDocumentOrderWithFieldNames() throws Exception {
        var visited = new ArrayList<String>();
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var tree = parser.parse(SOURCE).orElseThrow();
             var cursor = tree.walk()) {
            // A pre-order walk: descend when possible, else take the next sibling, else climb
            // until a sibling exists. gotoParent failing at the root ends the walk. Each node
            // taken from the cursor is closed at once.
            boolean more = true;
            while (more) {
                try (var node = cursor.node()) {
                    visited.add(cursor.fieldName().map(f -> f + ":").orElse("") + node.kind());
                }
                if (cursor.gotoFirstChild()) {
                    continue;
                }
                while (!cursor.gotoNextSibling()) {
                    if (!cursor.gotoParent()) {
                        more = false;
                        break;
                    }
                }
            }
        }
        // Anonymous tokens such as "(" and ":" are visited too, and field names prefix the nodes
        // that fill those fields.
        assertEquals(List.of("module", "function_definition", "def", "name:identifier", "parameters:parameters", "(",
            "identifier", ")", ":", "body:block", "return_statement", "return", "identifier"), visited);
    }

    @Test
    void aNodeCursorStaysInsideItsNode() throws Exception {
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var tree = parser.parse(SOURCE).orElseThrow();
             var name = tree.rootNode().child(0).orElseThrow().childByFieldName("parameters").orElseThrow();
             var cursor = name.walk()) {
            // The cursor starts at the parameters node and cannot climb above it, even though that
            // node has a parent in the tree.
            assertEquals("parameters", cursor.node().kind());
            assertFalse(cursor.gotoParent());
            assertTrue(cursor.gotoFirstChild());
            assertEquals("(", cursor.node().kind());
            assertEquals(Optional.empty(), cursor.fieldName());
        }
    }

    @Test
    void brokenSourceGivesAnErrorNode() throws Exception {
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var tree = parser.parse("x = = 1\n").orElseThrow();
             var root = tree.rootNode()) {
            assertTrue(root.hasError());
            assertTrue(root.toSexp().contains("ERROR"));
        }
    }

    @Test
    void parseBytesGivesTheSameTreeAsParse() throws Exception {
        // In UTF-8, é takes two bytes, so this 12-character string is 13 bytes and the tree built
        // from the bytes ends at byte 13.
        String source = "s = \"héllo\"\n";
        try (var parser = TreeSitterLanguagePackRs.getParser("python");
             var fromText = parser.parse(source).orElseThrow();
             var fromBytes = parser.parseBytes(source.getBytes(StandardCharsets.UTF_8)).orElseThrow()) {
            assertEquals(fromText.rootNode().toSexp(), fromBytes.rootNode().toSexp());
            assertEquals(13, fromBytes.rootNode().endByte());
        }
    }

    @Test
    void aCreatedParserTakesItsLanguageAndLimits() throws Exception {
        try (var parser = Parser.create()) {
            // With no language set, parse throws rather than returning empty.
            assertThrows(ParseFailedException.class, () -> parser.parse("x"));
            assertThrows(LanguageNotFoundException.class, () -> parser.setLanguage("cobol"));
            parser.setLanguage("rust");
            // "fn main() {}\n" is 13 bytes, over the limit of 10, so parse fails. Setting 0 lifts
            // the limit, and after reset the same text parses.
            parser.setMaxSourceBytes(10L);
            assertThrows(ParseFailedException.class, () -> parser.parse("fn main() {}\n"));
            parser.setMaxSourceBytes(0L);
            parser.reset();
            assertEquals("source_file", parser.parse("fn main() {}\n").orElseThrow().rootNode().kind());
        }
    }

    @Test
    void aParseThatRunsPastItsTimeoutStops() throws Exception {
        // Over six million bytes of array elements, far more than the parser can finish within 1
        // ms.
        String big = "let a = [" + "1, ".repeat(2_000_000) + "];\n";
        try (var parser = TreeSitterLanguagePackRs.getParser("javascript")) {
            parser.setParseTimeoutMs(1L);
            var e = assertThrows(ParseTimeoutException.class, () -> parser.parse(big));
            // Code 107 marks the timeout. After the timeout is set back to 0, the same parser
            // parses again.
            assertEquals(107, e.code());
            parser.setParseTimeoutMs(0L);
            assertTrue(parser.parse("let a = [1];\n").isPresent());
        }
    }
}
