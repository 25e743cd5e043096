/*
 * Takes one file path, reads it, detects the language from the path and falls back to the file's
 * content. It then prints the parse tree's root S-expression, a nested structure listing and line
 * counts from a separate process pass.
 */
import io.renletor.treesitterlanguagepack.ProcessConfig;
import io.renletor.treesitterlanguagepack.StructureItem;
import io.renletor.treesitterlanguagepack.TreeSitterLanguagePackRs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Detects a file's language, parses it and prints the root S-expression, then the names of its
 * structure items and its line metrics.
 */
public class Inspect {

    public static void main(String[] args) throws Exception {
        // Any argument count other than exactly one stops the tool with exit status 2 before the
        // file is read.
        if (args.length != 1) {
            System.err.println("usage: Inspect <file>");
            System.exit(2);
        }
        String source = Files.readString(Path.of(args[0]));
        Optional<String> language = TreeSitterLanguagePackRs.detectLanguageFromPath(args[0]);
        // If both detections come back empty, the tool prints a notice and returns without
        // parsing.
        if (language.isEmpty()) {
            language = TreeSitterLanguagePackRs.detectLanguageFromContent(source);
        }
        if (language.isEmpty()) {
            System.out.println("Unknown language: " + args[0]);
            return;
        }
        System.out.println("Language: " + language.get());
        // orElseThrow raises NoSuchElementException when parse yields no tree. The three resources
        // close in reverse order: root, then tree, then parser.
        try (var parser = TreeSitterLanguagePackRs.getParser(language.get());
             var tree = parser.parse(source).orElseThrow();
             var root = tree.rootNode()) {
            System.out.println(root.toSexp());
        }
        var result = TreeSitterLanguagePackRs.process(source, ProcessConfig.builder().withLanguage(language.get()).build());
        System.out.println("Structure:");
        printItems(result.structure(), "  ");
        var metrics = result.metrics();
        System.out.printf("Lines: %d total, %d code, %d comment, %d blank%n",
            metrics.totalLines(), metrics.codeLines(), metrics.commentLines(), metrics.blankLines());
    }

    private static void printItems(List<StructureItem> items, String indent) {
        for (StructureItem item : items) {
            // Each nesting level adds two spaces, so a child of a top-level item prints with four.
            System.out.println(indent + item.kind().getClass().getSimpleName() + " " + item.name());
            printItems(item.children(), indent + "  ");
        }
    }
}
