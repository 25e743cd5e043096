/*
 * Drives the pack's static API against a parser repository of five languages (go, javascript,
 * json, python, rust) in three groups. Before each test, configure points the pack at a new
 * temporary cache, so download counts and downloadedLanguages start from nothing every time.
 * Failures come back as exception subclasses carrying the native code. Query lookups for an
 * unknown language give an empty Optional instead of throwing.
 */
package io.renletor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Languages, detection, configuration, cache, downloads, queries and getLanguage. */
class PackTest {

    /**
     * An instance field, so JUnit makes a new directory for every test.
     */
    @TempDir
    Path cache;

    @BeforeEach
    void useFreshCache() throws Exception {
        TreeSitterLanguagePackRs.configure(PackConfig.builder().withCacheDir(cache).build());
    }

    @Test
    void listsTheLanguagesOfTheRepository() throws Exception {
        // Languages come back sorted by name, but groups come back in the order asserted here,
        // which is not alphabetical.
        assertEquals(List.of("go", "javascript", "json", "python", "rust"), TreeSitterLanguagePackRs.availableLanguages());
        assertEquals(5, TreeSitterLanguagePackRs.languageCount());
        assertTrue(TreeSitterLanguagePackRs.hasLanguage("rust"));
        assertFalse(TreeSitterLanguagePackRs.hasLanguage("cobol"));
        assertEquals(List.of("scripting", "systems", "data"), TreeSitterLanguagePackRs.manifestGroups());
        assertEquals(TreeSitterLanguagePackRs.availableLanguages(), TreeSitterLanguagePackRs.manifestLanguages());
    }

    @Test
    void detectsByPathExtensionAndShebang() throws Exception {
        assertEquals(Optional.of("rust"), TreeSitterLanguagePackRs.detectLanguageFromPath("src/main.rs"));
        // Only the file name's extension counts, so ".rs" on a directory part does not match.
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguageFromPath("src.rs/Makefile"));
        assertEquals(Optional.of("python"), TreeSitterLanguagePackRs.detectLanguageFromExtension("py"));
        // A leading dot and upper case are both accepted, so ".MJS" maps as "mjs" would.
        assertEquals(Optional.of("javascript"), TreeSitterLanguagePackRs.detectLanguageFromExtension(".MJS"));
        // The shebang line decides: both the env form and a direct interpreter path match. A
        // comment that names python, without a shebang, gives nothing.
        assertEquals(Optional.of("python"),
            TreeSitterLanguagePackRs.detectLanguageFromContent("#!/usr/bin/env python3\nprint(1)\n"));
        assertEquals(Optional.of("javascript"), TreeSitterLanguagePackRs.detectLanguageFromContent("#!/usr/local/bin/node\n"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguageFromContent("print(1)  # python\n"));
        // detectLanguage takes either a path or a bare language name; "go" has no extension yet
        // still resolves.
        assertEquals(Optional.of("json"), TreeSitterLanguagePackRs.detectLanguage("data/package.json"));
        assertEquals(Optional.of("go"), TreeSitterLanguagePackRs.detectLanguage("go"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.detectLanguage("notes.xyz"));
    }

    @Test
    void configureMovesTheCacheAndCleanCacheEmptiesIt() throws Exception {
        assertEquals(cache.toString(), TreeSitterLanguagePackRs.cacheDir());
        // Each download lands as a <name>.so file in the configured cache dir, and cleanCache
        // removes these files.
        TreeSitterLanguagePackRs.download(List.of("json"));
        assertTrue(Files.exists(cache.resolve("json.so")));
        TreeSitterLanguagePackRs.cleanCache();
        assertEquals(List.of(), TreeSitterLanguagePackRs.downloadedLanguages());
        assertFalse(Files.exists(cache.resolve("json.so")));
    }

    @Test
    void downloadsCountWhatIsNew() throws Exception {
        // download returns how many languages were newly fetched: 2 the first time, and 0 when
        // both are already cached. The "data" group then adds one (json, as the later list shows),
        // prefetch adds go, and downloadAll fetches only javascript, the one left of the five.
        assertEquals(2, TreeSitterLanguagePackRs.download(List.of("python", "rust")));
        assertEquals(0, TreeSitterLanguagePackRs.download(List.of("python", "rust")));
        assertEquals(List.of("python", "rust"), TreeSitterLanguagePackRs.downloadedLanguages());
        assertEquals(1, TreeSitterLanguagePackRs.downloadGroup("data"));
        TreeSitterLanguagePackRs.prefetch(List.of("go"));
        assertEquals(List.of("go", "json", "python", "rust"), TreeSitterLanguagePackRs.downloadedLanguages());
        assertEquals(1, TreeSitterLanguagePackRs.downloadAll());
    }

    @Test
    void initDownloadsItsLanguagesAndGroups() throws Exception {
        Path other = cache.resolve("other");
        // The new cache dir lies inside the old one. After init, the explicit language go and the
        // scripting group (javascript and python) are all downloaded there.
        TreeSitterLanguagePackRs.init(PackConfig.builder()
            .withCacheDir(other).withLanguages(List.of("go")).withGroups(List.of("scripting")).build());
        assertEquals(other.toString(), TreeSitterLanguagePackRs.cacheDir());
        assertEquals(List.of("go", "javascript", "python"), TreeSitterLanguagePackRs.downloadedLanguages());
    }

    @Test
    void anUnknownNameStopsTheWholeDownload() {
        // An unknown name anywhere in the list fails the call with native code 110. python, listed
        // before it, is not fetched either, so names are checked before anything downloads.
        // Unknown groups fail the same way, whether passed directly or through init.
        var e = assertThrows(DownloadException.class, () -> TreeSitterLanguagePackRs.download(List.of("python", "cobol")));
        assertEquals(110, e.code());
        assertFalse(Files.exists(cache.resolve("python.so")));
        assertThrows(DownloadException.class, () -> TreeSitterLanguagePackRs.downloadGroup("enterprise"));
        assertThrows(DownloadException.class,
            () -> TreeSitterLanguagePackRs.init(PackConfig.builder().withGroups(List.of("enterprise")).build()));
    }

    @Test
    void queriesGiveTextOrNothing() throws Exception {
        // A lookup returns the query text when the language has that query. json has no folds
        // query, and an unknown language also gives empty rather than an exception.
        assertTrue(TreeSitterLanguagePackRs.getHighlightsQuery("python").orElseThrow().contains("@"));
        assertTrue(TreeSitterLanguagePackRs.getInjectionsQuery("rust").isPresent());
        assertTrue(TreeSitterLanguagePackRs.getLocalsQuery("javascript").isPresent());
        assertTrue(TreeSitterLanguagePackRs.getTagsQuery("go").orElseThrow().contains("@definition"));
        assertTrue(TreeSitterLanguagePackRs.getFoldsQuery("rust").orElseThrow().contains("@fold"));
        assertTrue(TreeSitterLanguagePackRs.getIndentsQuery("python").orElseThrow().contains("@indent"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.getFoldsQuery("json"));
        assertEquals(Optional.empty(), TreeSitterLanguagePackRs.getHighlightsQuery("cobol"));
    }

    @Test
    void getLanguageParsesThroughJtreesitter() throws Exception {
        // The returned Language is accepted by jtreesitter's own Parser, and the grammar is
        // fetched on the way, as the downloadedLanguages check shows.
        var language = TreeSitterLanguagePackRs.getLanguage("python");
        try (var parser = new io.github.treesitter.jtreesitter.Parser(language);
             var tree = parser.parse("x = 1\n").orElseThrow()) {
            assertEquals("(module (expression_statement (assignment left: (identifier) right: (integer))))",
                tree.getRootNode().toSexp());
        }
        assertEquals(List.of("python"), TreeSitterLanguagePackRs.downloadedLanguages());
        // An unknown language throws LanguageNotFoundException with native code 100.
        var e = assertThrows(LanguageNotFoundException.class, () -> TreeSitterLanguagePackRs.getLanguage("cobol"));
        assertEquals(100, e.code());
    }
}
