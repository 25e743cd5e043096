/*
 * Runs this class's main in a new JVM, naming the library through the
 * ts_pack_core_ffi.library.path property and the parser repository through an environment
 * variable. It then reads the child's merged output and its exit code. One test points at a copy
 * of the bundled library and expects five languages; the other points at a missing file and
 * expects a nonzero exit carrying the load error.
 */
package io.renletor.treesitterlanguagepack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading the native library through a configured path, in a JVM of its own since a JVM loads it
 * once. (Every other test loads the bundled copy.)
 */
class LoadingTest {

    /** Run in the child JVM: prints the language count. */
    public static void main(String[] args) throws Exception {
        // The prefix lets the parent pick this line out of any other output.
        System.out.println("languages=" + TreeSitterLanguagePackRs.languageCount());
    }

    private static Process start(String libraryPath, Path repository) throws IOException {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // Uses the same java binary and class path as the test JVM. Merging stderr into stdout
        // lets the load error be read from the input stream.
        var builder = new ProcessBuilder(java, "--enable-native-access=ALL-UNNAMED",
            "-Dts_pack_core_ffi.library.path=" + libraryPath,
            "-cp", System.getProperty("java.class.path"), LoadingTest.class.getName());
        builder.environment().put("TS_PACK_PARSER_REPOSITORY", repository.toString());
        return builder.redirectErrorStream(true).start();
    }

    private static Path bundledLibrary() throws IOException {
        // Files.walk holds directories open until its stream closes, hence the try block.
        // orElseThrow fails the test when no bundled library has been built.
        try (Stream<Path> found = Files.walk(Path.of("target", "classes", "natives"))) {
            return found.filter(p -> p.endsWith("libts_pack_core_ffi.so")).findFirst().orElseThrow();
        }
    }

    @Test
    void loadsTheLibraryAtTheConfiguredPath(@TempDir Path dir) throws Exception {
        // The copy has a different file name, so loading must go through the configured path. The
        // repository is the parsers directory next to the bundled library.
        Path copy = Files.copy(bundledLibrary(), dir.resolve("stand-in.so"));
        Process child = start(copy.toString(), bundledLibrary().resolveSibling("parsers"));
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, child.waitFor(), out);
        assertEquals(List.of("languages=5"), out.lines().filter(l -> l.startsWith("languages=")).toList());
    }

    @Test
    void aMissingConfiguredLibraryStopsLoading(@TempDir Path dir) throws Exception {
        // The repository here is the empty temp dir, and the run is expected to stop on the
        // library path.
        Process child = start(dir.resolve("absent.so").toString(), dir);
        String out = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertNotEquals(0, child.waitFor());
        assertTrue(out.contains("Configured native library does not exist"), out);
    }
}
