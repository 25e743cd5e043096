/*
 * Checks that a LanguageRegistry answers lookups, parsing and processing the same way the static
 * TreeSitterLanguagePackRs calls do, and that a DownloadManager fills and empties its own cache.
 * Each test closes its registry or manager through try-with-resources.
 */
package io.renletor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** LanguageRegistry and DownloadManager, each on a cache of its own. */
class RegistryTest extends FreshCache {

    @Test
    void registryAnswersForItsOwnCache() throws Exception {
        try (var registry = LanguageRegistry.create()) {
            assertEquals(TreeSitterLanguagePackRs.availableLanguages(), registry.availableLanguages());
            // The fresh cache offers five languages, and the download count in the last test
            // relies on the same number.
            assertEquals(5, registry.languageCount());
            assertTrue(registry.hasLanguage("json"));
            assertFalse(registry.hasLanguage("cobol"));
            var language = registry.getLanguage("json");
            // Parsing "[1]" shows the returned language really works with a jtreesitter Parser,
            // and the JSON root node is "document".
            try (var parser = new io.github.treesitter.jtreesitter.Parser(language);
                 var tree = parser.parse("[1]").orElseThrow()) {
                assertEquals("document", tree.getRootNode().getType());
            }
            assertTrue(registry.hasParser("json"));
            assertFalse(registry.hasParser("cobol"));
            // Loading json through the registry does not show it in the static downloaded list.
            assertFalse(TreeSitterLanguagePackRs.downloadedLanguages().contains("json"));
            assertThrows(LanguageNotFoundException.class, () -> registry.getLanguage("cobol"));
        }
    }

    @Test
    void registryProcessesAsTheStaticCallDoes() throws Exception {
        var config = ProcessConfig.builder().withLanguage("rust").withSymbols(true).withComments(true).build();
        String source = "/// One.\npub fn one() -> i32 { 1 }\n";
        try (var registry = LanguageRegistry.create()) {
            // Both paths must give equal results for the same source and config.
            assertEquals(TreeSitterLanguagePackRs.process(source, config), registry.process(source, config));
            assertThrows(LanguageNotFoundException.class,
                () -> registry.process(source, ProcessConfig.builder().withLanguage("cobol").build()));
        }
    }

    @Test
    void downloadManagerFillsAndCleansItsVersionCache() throws Exception {
        // The random name gives the manager an empty cache that no other run shares.
        try (var manager = DownloadManager.create("test-" + UUID.randomUUID())) {
            assertEquals(List.of(), manager.installedLanguages());
            assertEquals(5, manager.downloadAllBestEffort());
            // On the second pass all five languages are already installed, so the call reports
            // zero.
            assertEquals(0, manager.downloadAllBestEffort());
            assertEquals(TreeSitterLanguagePackRs.availableLanguages(), manager.installedLanguages());
            manager.cleanCache();
            assertEquals(List.of(), manager.installedLanguages());
        }
    }
}
