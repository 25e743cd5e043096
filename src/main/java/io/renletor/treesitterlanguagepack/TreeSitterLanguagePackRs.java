/*
 * Wraps the tree-sitter language pack's native C API in static Java methods, using the Java
 * foreign function API through downcall handles held in NativeLib. Each public method follows one
 * pattern. It opens a shared Arena for input strings and a NativeResources stack for native
 * handles it must free. It invokes the native function and treats a NULL result as either "absent"
 * or an error, depending on the per-thread style error code read by checkLastError. It copies any
 * returned text into a Java String or decodes JSON with the shared MAPPER, and frees the native
 * memory on the way out. Any failure that is not already a TreeSitterLanguagePackRsException is
 * wrapped in one.
 */
package io.renletor.treesitterlanguagepack;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * FFM bindings to the tree-sitter-language-pack C FFI layer.
 *
 * <p>Requires Java 22+.
 */
public final class TreeSitterLanguagePackRs {

    /**
     * Holds only static members, so the private constructor keeps anyone from creating an
     * instance.
     */
    private TreeSitterLanguagePackRs() {
    }

    // ---- Public API ----

    /**
     * @return The result as {@code List<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static List<String> availableLanguages() throws TreeSitterLanguagePackRsException {
        // The two resources close in reverse order of declaration, so nativeResources frees its
        // native handles first and the arena releases the input strings after that.
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // The native call returns a pointer to a NUL-terminated JSON array string;
            // readJsonList parses it and frees it with the native string release function.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_AVAILABLE_LANGUAGES.invoke();
            return readJsonList(resultPtr, new TypeReference<List<String>>() {});
        } catch (TreeSitterLanguagePackRsException e) {
            // A TreeSitterLanguagePackRsException is rethrown unchanged so it is not wrapped a
            // second time by the generic catch below.
            throw e;
        } catch (Throwable e) {
            // Catches anything else, such as a Throwable from MethodHandle.invoke, a Jackson error
            // or the RuntimeException thrown by NativeResources.close, and wraps it.
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @return The result as {@link String}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static String cacheDir() throws TreeSitterLanguagePackRsException {
        // The same arena and resource stack pattern as availableLanguages, but here the string
        // comes back as a raw C pointer instead of JSON.
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            var resultPtr = (MemorySegment) NativeLib.TS_PACK_CACHE_DIR.invoke();
            // A NULL pointer with a zero error code means there is no cache directory, and the
            // method returns null. A nonzero code makes checkLastError throw instead.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // Registers the string for freeing only once it is known to be non-NULL. It is
            // released when the try block exits, after readCString has already copied it into a
            // Java String.
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            // A separate native call gives the byte length of the string, excluding the NUL
            // terminator, which readCString needs to size its view of the pointer.
            long resultLen = (long) NativeLib.TS_PACK_CACHE_DIR_LEN.invoke();
            return readCString(resultPtr, resultLen);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static void cleanCache() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // Returns nothing, so success or failure is learned only from the native error state
            // checked next.
            NativeLib.TS_PACK_CLEAN_CACHE.invoke();
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param config {@code PackConfig}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static void configure(PackConfig config) throws TreeSitterLanguagePackRsException {
        // configure and init share the same sequence: serialize the Java config to JSON, have the
        // native side build its own config object from that JSON, pass the object on, then free
        // it.
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {
            // A null config is not serialized; it becomes MemorySegment.NULL below and is passed
            // to the native call as a null pointer.
            String cconfigJson = config != null ? MAPPER.writeValueAsString(config) : null;
            // allocateFrom copies the JSON into arena memory as a NUL-terminated UTF-8 string,
            // which stays valid until the arena closes at the end of the try block.
            MemorySegment cconfigJsonSeg =
                cconfigJson != null ? arena.allocateFrom(cconfigJson) : MemorySegment.NULL;
            // register returns its argument, so the native config pointer is both tracked for
            // freeing and assigned in one expression. A NULL result is returned but not tracked.
            MemorySegment cconfig = cconfigJson != null
                ? nativeResources.register(
                    (MemorySegment) NativeLib.TS_PACK_PACK_CONFIG_FROM_JSON.invoke(cconfigJsonSeg),
                    handle -> NativeLib.TS_PACK_PACK_CONFIG_FREE.invoke(handle)
                )
                : MemorySegment.NULL;
            // Only a non-null config can hit this case, where JSON was produced but the native
            // side could not build a config from it.
            if (cconfigJson != null && cconfig.equals(MemorySegment.NULL)) {
                checkLastError();
                // If checkLastError found no error code, this IllegalStateException reaches the
                // generic catch and leaves the method as a TreeSitterLanguagePackRsException with
                // the message "FFI call failed".
                throw new IllegalStateException("failed to create config from JSON");
            }

            // Runs before the config handle is freed, because nativeResources only releases it
            // when the try block exits.
            NativeLib.TS_PACK_CONFIGURE.invoke(cconfig);
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param path {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> detectLanguage(String path) throws TreeSitterLanguagePackRsException {
        // The four detect methods and the six query getters share this flow. They return
        // Optional.empty for a NULL result with no error code, and otherwise the native string
        // copied into Java.
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // A null path makes allocateFrom throw NullPointerException, which the generic catch
            // wraps as a TreeSitterLanguagePackRsException.
            MemorySegment cpath = arena.allocateFrom(path);
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE.invoke(cpath);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            // The length function is called again with the same input segment, so cpath must still
            // be live, which the open arena ensures.
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_LEN.invoke(cpath);
            // For example, if the native call returns "python" and the length call returns 6,
            // readCString views 7 bytes and reads up to the NUL terminator.
            var language = readCString(resultPtr, resultLen);
            return Optional.of(language);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param content {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> detectLanguageFromContent(String content)
        throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment ccontent = arena.allocateFrom(content);
            // The content string is copied whole into native memory, so large inputs cost one
            // extra copy in the arena for the duration of the call.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_CONTENT.invoke(ccontent);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_CONTENT_LEN.invoke(ccontent);
            var language = readCString(resultPtr, resultLen);
            return Optional.of(language);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param ext {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> detectLanguageFromExtension(String ext)
        throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment cext = arena.allocateFrom(ext);
            // Follows the same NULL-means-empty rule as detectLanguage; only the native lookup
            // function differs.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION.invoke(cext);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION_LEN.invoke(cext);
            var language = readCString(resultPtr, resultLen);
            return Optional.of(language);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param path {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> detectLanguageFromPath(String path)
        throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment cpath = arena.allocateFrom(path);
            // Same flow as detectLanguage, but with the path-specific native pair for the lookup
            // and its length.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_PATH.invoke(cpath);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_DETECT_LANGUAGE_FROM_PATH_LEN.invoke(cpath);
            var language = readCString(resultPtr, resultLen);
            return Optional.of(language);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param names {@code List<String>}
     * @return The result as {@code long}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static long download(List<String> names) throws TreeSitterLanguagePackRsException {
        // download and prefetch send their list to native code as one JSON array string rather
        // than as a C array.
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {
            // The writer is built for List<String> explicitly, so ["python", "rust"] is written as
            // the JSON text ["python","rust"] regardless of the list's runtime class.
            String cnamesJson = MAPPER.writerFor(
                MAPPER.getTypeFactory().constructCollectionType(List.class, String.class)
            ).writeValueAsString(names);
            MemorySegment cnames = arena.allocateFrom(cnamesJson);

            // The native function returns a long directly, so nothing needs freeing. The value is
            // returned only if checkLastError finds no error code.
            long primitiveResult = (long) NativeLib.TS_PACK_DOWNLOAD.invoke(cnames);
            checkLastError();
            return primitiveResult;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @return The result as {@code long}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static long downloadAll() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // Uses the same primitive return and error check as download, with no input to
            // marshal.
            long primitiveResult = (long) NativeLib.TS_PACK_DOWNLOAD_ALL.invoke();
            checkLastError();
            return primitiveResult;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param name {@code String}
     * @return The result as {@code long}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static long downloadGroup(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment cname = arena.allocateFrom(name);
            // The group name goes over as a plain C string, unlike download's JSON list.
            long primitiveResult = (long) NativeLib.TS_PACK_DOWNLOAD_GROUP.invoke(cname);
            checkLastError();
            return primitiveResult;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @return The result as {@code List<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static List<String> downloadedLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // If the native side returns NULL, readJsonList checks the error code and gives an
            // empty list rather than null.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_DOWNLOADED_LANGUAGES.invoke();
            return readJsonList(resultPtr, new TypeReference<List<String>>() {});
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param language {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> getFoldsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment clanguage = arena.allocateFrom(language);
            // The query text is copied from native memory before it is freed at the end of the
            // block, so the returned Optional does not depend on native memory.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_FOLDS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_GET_FOLDS_QUERY_LEN.invoke(clanguage);
            var query = readCString(resultPtr, resultLen);
            return Optional.of(query);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param language {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> getHighlightsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment clanguage = arena.allocateFrom(language);
            // Same flow as getFoldsQuery with the highlights native pair.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_HIGHLIGHTS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_GET_HIGHLIGHTS_QUERY_LEN.invoke(clanguage);
            var query = readCString(resultPtr, resultLen);
            return Optional.of(query);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param language {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> getIndentsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment clanguage = arena.allocateFrom(language);
            // Same flow as getFoldsQuery with the indents native pair.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_INDENTS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_GET_INDENTS_QUERY_LEN.invoke(clanguage);
            var query = readCString(resultPtr, resultLen);
            return Optional.of(query);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param language {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> getInjectionsQuery(String language)
        throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment clanguage = arena.allocateFrom(language);
            // Same flow as getFoldsQuery with the injections native pair.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_INJECTIONS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_GET_INJECTIONS_QUERY_LEN.invoke(clanguage);
            var query = readCString(resultPtr, resultLen);
            return Optional.of(query);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param name {@code String}
     * @return The result as {@code io.github.treesitter.jtreesitter.Language}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static io.github.treesitter.jtreesitter.Language getLanguage(String name)
        throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment cname = arena.allocateFrom(name);
            // Unlike the string results, this pointer is never registered with nativeResources, so
            // nothing in this method frees it.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_LANGUAGE.invoke(cname);
            // A NULL pointer with no error code yields null here, not an Optional.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // The raw pointer is handed to jtreesitter's Language wrapper, which outlives the
            // arena and resource stack closed when this method returns.
            return new io.github.treesitter.jtreesitter.Language(resultPtr);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param language {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> getLocalsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment clanguage = arena.allocateFrom(language);
            // Same flow as getFoldsQuery with the locals native pair.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_LOCALS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_GET_LOCALS_QUERY_LEN.invoke(clanguage);
            var query = readCString(resultPtr, resultLen);
            return Optional.of(query);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param name {@code String}
     * @return The result as {@link Parser}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Parser getParser(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment cname = arena.allocateFrom(name);
            // As in getLanguage, the pointer is not tracked for freeing here and is handed to the
            // Parser wrapper intact.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_PARSER.invoke(cname);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                // Returns null rather than throwing when the native side finds no parser and
                // reports no error code.
                return null;
            }
            return new Parser(resultPtr);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param language {@code String}
     * @return The result as {@link Optional<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static Optional<String> getTagsQuery(String language) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment clanguage = arena.allocateFrom(language);
            // Same flow as getFoldsQuery with the tags native pair.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_GET_TAGS_QUERY.invoke(clanguage);
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return Optional.empty();
            }
            nativeResources.register(resultPtr, handle -> NativeLib.TS_PACK_FREE_STRING.invoke(handle));
            long resultLen = (long) NativeLib.TS_PACK_GET_TAGS_QUERY_LEN.invoke(clanguage);
            var query = readCString(resultPtr, resultLen);
            return Optional.of(query);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param name {@code String}
     * @return The result as {@code boolean}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static boolean hasLanguage(String name) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            MemorySegment cname = arena.allocateFrom(name);
            // invoke returns Object, so the cast to long unboxes the native return value and the
            // cast to int then narrows it.
            int primitiveResult = (int) (long) NativeLib.TS_PACK_HAS_LANGUAGE.invoke(cname);
            // Any nonzero value counts as true; no error check follows, so a native failure shows
            // up only as false.
            return primitiveResult != 0;
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param config {@code PackConfig}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static void init(PackConfig config) throws TreeSitterLanguagePackRsException {
        // Identical marshalling to configure, including the NULL pass-through for a null config;
        // only the final native function differs.
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {
            String cconfigJson = config != null ? MAPPER.writeValueAsString(config) : null;
            MemorySegment cconfigJsonSeg =
                cconfigJson != null ? arena.allocateFrom(cconfigJson) : MemorySegment.NULL;
            MemorySegment cconfig = cconfigJson != null
                ? nativeResources.register(
                    (MemorySegment) NativeLib.TS_PACK_PACK_CONFIG_FROM_JSON.invoke(cconfigJsonSeg),
                    handle -> NativeLib.TS_PACK_PACK_CONFIG_FREE.invoke(handle)
                )
                : MemorySegment.NULL;
            if (cconfigJson != null && cconfig.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }

            // As in configure, the native config object stays alive through this call and is freed
            // when the try block exits.
            NativeLib.TS_PACK_INIT.invoke(cconfig);
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @return The result as {@code long}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static long languageCount() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // Returned directly with no error check, so the raw native count is trusted as is.
            return (long) NativeLib.TS_PACK_LANGUAGE_COUNT.invoke();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @return The result as {@code List<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static List<String> manifestGroups() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // Decoded by readJsonList; a NULL pointer with no error code gives an empty list.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_MANIFEST_GROUPS.invoke();
            return readJsonList(resultPtr, new TypeReference<List<String>>() {});
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @return The result as {@code List<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static List<String> manifestLanguages() throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // Same JSON list path as manifestGroups.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_MANIFEST_LANGUAGES.invoke();
            return readJsonList(resultPtr, new TypeReference<List<String>>() {});
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param languages {@code List<String>}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static void prefetch(List<String> languages) throws TreeSitterLanguagePackRsException {
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {
            // Serialized like download's list; prefetch differs in that the native call returns
            // nothing, so only the error state tells failure.
            String clanguagesJson = MAPPER.writerFor(
                MAPPER.getTypeFactory().constructCollectionType(List.class, String.class)
            ).writeValueAsString(languages);
            MemorySegment clanguages = arena.allocateFrom(clanguagesJson);

            NativeLib.TS_PACK_PREFETCH.invoke(clanguages);
            checkLastError();
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * @param source {@code String}
     * @param config {@code ProcessConfig}
     * @return The result as {@link ProcessResult}
     * @throws TreeSitterLanguagePackRsException on FFI error
     */
    public static ProcessResult process(String source, ProcessConfig config)
        throws TreeSitterLanguagePackRsException {
        // Unlike the other calls, the result is a native object that is turned into JSON on the
        // native side, and then parsed into ProcessResult here.
        try (var arena = Arena.ofShared(); var nativeResources = new NativeResources()) {

            // The source text is copied into the arena before the config, so both segments stay
            // live until the native process call has returned.
            MemorySegment csource = arena.allocateFrom(source);
            String cconfigJson = config != null ? MAPPER.writeValueAsString(config) : null;
            MemorySegment cconfigJsonSeg =
                cconfigJson != null ? arena.allocateFrom(cconfigJson) : MemorySegment.NULL;
            // Builds a native process config from JSON with its own free function, the same way
            // configure does for pack configs.
            MemorySegment cconfig = cconfigJson != null
                ? nativeResources.register(
                    (MemorySegment) NativeLib.TS_PACK_PROCESS_CONFIG_FROM_JSON.invoke(cconfigJsonSeg),
                    handle -> NativeLib.TS_PACK_PROCESS_CONFIG_FREE.invoke(handle)
                )
                : MemorySegment.NULL;
            if (cconfigJson != null && cconfig.equals(MemorySegment.NULL)) {
                checkLastError();
                throw new IllegalStateException("failed to create config from JSON");
            }

            // A null config reaches native code as a NULL pointer, as set up above.
            var resultPtr = (MemorySegment) NativeLib.TS_PACK_PROCESS.invoke(csource, cconfig);
            // A NULL result with no error code returns null to the caller rather than an empty
            // ProcessResult.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return null;
            }
            // Registered after the config, so the LIFO release in close frees the result first and
            // the config second.
            resultPtr = nativeResources.register(
                resultPtr,
                handle -> NativeLib.TS_PACK_PROCESS_RESULT_FREE.invoke(handle)
            );

            // Serializes while the result is still registered and alive; the result handle itself
            // is freed only when the outer block exits.
            var jsonPtr = (MemorySegment) NativeLib.TS_PACK_PROCESS_RESULT_TO_JSON.invoke(resultPtr);
            if (jsonPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                // Raised with a null cause when serialization returns NULL but no error code is
                // set. It passes through the first catch unchanged.
                throw new TreeSitterLanguagePackRsException("process: failed to serialize response", null);
            }
            String json;
            // An inner resource scope frees the JSON string as soon as it has been copied, instead
            // of holding it until the outer block closes.
            try (var resultResources = new NativeResources()) {
                jsonPtr = resultResources.register(jsonPtr, handle -> {
                    NativeLib.TS_PACK_FREE_STRING.invoke(handle);
                });
                // No length is available for this string, so the pointer is widened to the maximum
                // size and read up to its NUL terminator.
                json = jsonPtr.reinterpret(Long.MAX_VALUE).getString(0);
            }
            // Parses with the shared mapper, so snake_case JSON keys map onto ProcessResult's
            // camelCase properties.
            return MAPPER.readValue(json, ProcessResult.class);
        } catch (TreeSitterLanguagePackRsException e) {
            throw e;
        } catch (Throwable e) {
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

    /**
     * Lets a release callback call MethodHandle.invoke, which declares Throwable, without wrapping
     * that exception inside the lambda.
     */
    @FunctionalInterface
    private interface NativeReleaser {
        void release(MemorySegment segment) throws Throwable;
    }

    /**
     * A per-call stack of native handles, each paired with the function that frees it. It is
     * released in reverse order of registration when closed.
     */
    static final class NativeResources implements AutoCloseable {
        /**
         * Keeps a handle together with its release function, so close does not need to know which
         * native type each handle is.
         */
        private static final class Entry {
            private final MemorySegment handle;
            private final NativeReleaser releaser;

            private Entry(MemorySegment handle, NativeReleaser releaser) {
                this.handle = handle;
                this.releaser = releaser;
            }
        }

        /**
         * Used as a stack: push adds at the head, so both pop in close and the iterator in
         * transfer start from the most recently registered entry.
         */
        private final ArrayDeque<Entry> entries = new ArrayDeque<>();

        /**
         * Returns the same handle so calls can wrap a native result inline, as in configure and
         * process.
         */
        MemorySegment register(MemorySegment handle, NativeReleaser releaser) {
            // Null and NULL handles are never tracked, so close never passes a null pointer to a
            // release function.
            if (handle != null && !handle.equals(MemorySegment.NULL)) {
                entries.push(new Entry(handle, releaser));
            }
            return handle;
        }

        /**
         * Removes the first matching entry from the top of the stack, so that handle is no longer
         * freed on close and its ownership goes to the caller. A handle that is not found is
         * returned unchanged.
         */
        MemorySegment transfer(MemorySegment handle) {
            Iterator<Entry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().handle.equals(handle)) {
                    iterator.remove();
                    break;
                }
            }
            return handle;
        }

        @Override
        public void close() {
            // Keeps releasing after a failure so that one bad release does not leak the remaining
            // handles.
            Throwable failure = null;
            while (!entries.isEmpty()) {
                // pop takes the newest entry first, so handles built from earlier ones are freed
                // before the handles they came from.
                Entry entry = entries.pop();
                try {
                    entry.releaser.release(entry.handle);
                } catch (Throwable cleanupError) {
                    // The first release error becomes the cause and any later ones are attached as
                    // suppressed exceptions, so none are lost.
                    if (failure == null) {
                        failure = cleanupError;
                    } else {
                        failure.addSuppressed(cleanupError);
                    }
                }
            }
            if (failure != null) {
                // Thrown from a try-with-resources close. In the public methods this becomes the
                // primary exception, or a suppressed one if the body already threw, and is then
                // wrapped as a TreeSitterLanguagePackRsException.
                throw new RuntimeException("Failed to release native resources", failure);
            }
        }
    }

    /**
     * Reads the native side's last error state. It must be called right after the native call it
     * is checking, before another native call can change that state.
     */
    private static void checkLastError() throws Throwable {
        // Zero means success. Callers rely on this to tell a NULL meaning "not found" apart from a
        // NULL meaning failure.
        var errCode = (int) (long) NativeLib.TS_PACK_LAST_ERROR_CODE.invoke();
        if (errCode != 0) {
            var ctxPtr = (MemorySegment) NativeLib.TS_PACK_LAST_ERROR_CONTEXT.invoke();
            // Uses the native context message when one exists, read up to its NUL terminator.
            // Otherwise it builds a generic message such as "Native call failed with error code
            // 3".
            String msg = ctxPtr.equals(MemorySegment.NULL)
                ? "Native call failed with error code " + errCode
                : ctxPtr.reinterpret(Long.MAX_VALUE).getString(0);
            // NativeLib picks the exception for the code; being a Throwable, it passes through
            // this method's throws clause unchanged.
            throw NativeLib.lastErrorException(errCode, msg);
        }
    }

    /**
     * Builds the single mapper used for all JSON in both directions, so configs and results share
     * one naming and inclusion policy.
     */
    private static ObjectMapper createObjectMapper() {
        // SNAKE_CASE turns a property such as maxFileSize into max_file_size. Include.ALWAYS
        // writes null fields explicitly, and enums match regardless of case.
        var mapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .findAndRegisterModules()
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setSerializationInclusion(JsonInclude.Include.ALWAYS)
            .configure(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS, true);
        // A custom serializer for byte[] replaces Jackson's default handling of byte arrays.
        var module = new SimpleModule();
        module.addSerializer(byte[].class, new ByteArraySerializer());
        mapper.registerModule(module);
        return JsonMapperFactory.withNativePathSerialization(mapper);
    }

    /**
     * Static fields initialize in textual order, which is safe here because createObjectMapper
     * uses no other static field of this class.
     */
    private static final ObjectMapper MAPPER = createObjectMapper();

    /**
     * Expects byteLen to exclude the terminator. For example, a byteLen of 4 gives a 5-byte view,
     * so the NUL at offset 4 falls inside the view.
     */
    private static String readCString(MemorySegment ptr, long byteLen) {
        // Returns null for a missing pointer instead of failing on a zero address.
        if (ptr == null || ptr.address() == 0) {
            return null;
        }
        return ptr.reinterpret(byteLen + 1).getString(0);
    }

    /**
     * Parses a native JSON string into a typed list and always frees the native string, whether
     * parsing succeeds or fails.
     */
    static <T> List<T> readJsonList(
        MemorySegment resultPtr,
        TypeReference<List<T>> typeRef
    ) throws TreeSitterLanguagePackRsException {
        try {
            // A NULL pointer is never freed. It yields an empty list when no error code is set.
            if (resultPtr.equals(MemorySegment.NULL)) {
                checkLastError();
                return List.of();
            }
            // Remembers a parse failure so that the finally block can attach a cleanup error to it
            // instead of replacing it.
            Throwable conversionFailure = null;
            try {
                // The length is unknown, so the full-range view relies on the NUL terminator to
                // end the string.
                String json = resultPtr.reinterpret(Long.MAX_VALUE).getString(0);
                return MAPPER.readValue(json, typeRef);
            } catch (Throwable failure) {
                conversionFailure = failure;
                throw failure;
            } finally {
                // Runs after getString has copied the text into a Java String, so freeing here
                // cannot affect the value returned.
                try {
                    NativeLib.TS_PACK_FREE_STRING.invoke(resultPtr);
                } catch (Throwable cleanupFailure) {
                    // If parsing succeeded, a release failure becomes the thrown error. Otherwise
                    // it is attached to the parse failure as a suppressed exception.
                    if (conversionFailure == null) {
                        throw cleanupFailure;
                    }
                    conversionFailure.addSuppressed(cleanupFailure);
                }
            }
        } catch (Throwable e) {
            // Every failure, including a typed exception thrown by checkLastError above, leaves
            // here wrapped as a new TreeSitterLanguagePackRsException with the original as its
            // cause.
            throw new TreeSitterLanguagePackRsException("FFI call failed", e);
        }
    }

}
