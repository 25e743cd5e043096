package io.renletor.treesitterlanguagepack;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

/** Points the pack at an empty cache dir of the test class's own before its tests run. */
abstract class FreshCache {

    @TempDir
    static Path cache;

    @BeforeAll
    static void useFreshCache() throws Exception {
        TreeSitterLanguagePackRs.configure(PackConfig.builder().withCacheDir(cache).build());
    }
}
