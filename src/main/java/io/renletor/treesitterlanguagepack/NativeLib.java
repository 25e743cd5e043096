/*
 * Finds, loads and binds the ts_pack_core_ffi native library once, while the class initializes,
 * and gives the rest of the package one static MethodHandle per exported C function. The static
 * block calls loadNativeLibrary, which tries an explicit file, then an explicit directory, then
 * files extracted from this class's code source, then java.library.path. It then opens a
 * SymbolLookup on the chosen library, checks every name in REQUIRED_SYMBOLS and links each handle
 * with a fixed FunctionDescriptor. A lock and two cached fields hold the extraction state, and
 * lastErrorException turns native error codes into typed exceptions.
 */
package io.renletor.treesitterlanguagepack;

import java.io.File;
import java.io.IOException;
import java.lang.foreign.Arena;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.stream.Stream;

/**
 * Low-level FFI bindings to the compiled Rust library using Java's Foreign Function &amp; Memory API.
 * This is an internal implementation detail that loads the native library and
 * provides method handles for all C symbols. Not intended for direct use.
 */
@SuppressWarnings("MethodParameterNamingConvention")
final class NativeLib {
    /** System logger for library-wide warnings. */
    private static final System.Logger LOGGER = System.getLogger(NativeLib.class.getName());
    /** Linker for creating downcall handles to native functions. */
    private static final Linker LINKER = Linker.nativeLinker();

    /** The loaded shared library as a symbol lookup, used to find exported C functions at runtime. */
    private static SymbolLookup LIB;

    /**
     * Classpath root that holds one directory per platform. loadNativeLibrary appends '/' and the
     * platform id, giving for example '/natives/linux-x86_64'. The leading slash makes
     * Class.getResource treat the path as absolute rather than relative to this class's package,
     * and extractNativeDirectory strips it again so the path matches jar entry names.
     */
    private static final String NATIVES_RESOURCE_ROOT = "/natives";
    /**
     * System property that names the library file itself. firstNonBlank gives it precedence over
     * LIBRARY_PATH_ENV, and when either is set it overrides every other source. loadAbsolutePath
     * is then called, and if it fails nothing else is tried.
     */
    private static final String LIBRARY_PATH_PROPERTY = "ts_pack_core_ffi.library.path";
    /**
     * System property that names a directory; the platform file name, such as
     * libts_pack_core_ffi.so or ts_pack_core_ffi.dll, is appended to it. It is consulted only when
     * no explicit file path is set, and it is preferred over its environment-variable twin.
     */
    private static final String LIBRARY_DIRECTORY_PROPERTY = "ts_pack_core_ffi.library.dir";
    /**
     * System property that skips resource extraction when Boolean.parseBoolean reads it as true,
     * which happens only for 'true' in any letter case. Any other value, such as 'yes' or '1',
     * leaves extraction on.
     */
    private static final String SKIP_BUNDLED_PROPERTY = "ts_pack_core_ffi.skipBundled";
    /**
     * Environment fallback for LIBRARY_PATH_PROPERTY, read only when the property is null or
     * blank.
     */
    private static final String LIBRARY_PATH_ENV = "TS_PACK_CORE_FFI_LIB_PATH";
    /**
     * Environment fallback for LIBRARY_DIRECTORY_PROPERTY, read only when that property is null or
     * blank.
     */
    private static final String LIBRARY_DIRECTORY_ENV = "TS_PACK_CORE_FFI_LIB_DIR";
    /**
     * Environment fallback for SKIP_BUNDLED_PROPERTY, under the same parseBoolean rule.
     */
    private static final String SKIP_BUNDLED_ENV = "TS_PACK_CORE_FFI_SKIP_BUNDLED";
    /**
     * Names that validateRequiredSymbols looks for in LIB before any handle is built; each may
     * also appear with a leading underscore. If any name is absent under both spellings,
     * initialization fails with a single error that lists all of them, rather than stopping at the
     * first handle that cannot be linked. A new downcall handle is covered by that early check
     * only if its symbol is also added here.
     */
    private static final String[] REQUIRED_SYMBOLS = {
        "ts_pack_available_languages",
        "ts_pack_byte_range_free",
        "ts_pack_byte_range_from_json",
        "ts_pack_byte_range_to_json",
        "ts_pack_cache_dir",
        "ts_pack_cache_dir_len",
        "ts_pack_chunk_context_free",
        "ts_pack_chunk_context_from_json",
        "ts_pack_clean_cache",
        "ts_pack_code_chunk_free",
        "ts_pack_code_chunk_from_json",
        "ts_pack_comment_info_free",
        "ts_pack_comment_info_from_json",
        "ts_pack_configure",
        "ts_pack_data_attribute_free",
        "ts_pack_data_attribute_from_json",
        "ts_pack_data_node_free",
        "ts_pack_data_node_from_json",
        "ts_pack_detect_language",
        "ts_pack_detect_language_from_content",
        "ts_pack_detect_language_from_content_len",
        "ts_pack_detect_language_from_extension",
        "ts_pack_detect_language_from_extension_len",
        "ts_pack_detect_language_from_path",
        "ts_pack_detect_language_from_path_len",
        "ts_pack_detect_language_len",
        "ts_pack_diagnostic_free",
        "ts_pack_diagnostic_from_json",
        "ts_pack_doc_section_free",
        "ts_pack_doc_section_from_json",
        "ts_pack_docstring_info_free",
        "ts_pack_docstring_info_from_json",
        "ts_pack_download",
        "ts_pack_download_all",
        "ts_pack_download_group",
        "ts_pack_download_manager_clean_cache",
        "ts_pack_download_manager_download_all_best_effort",
        "ts_pack_download_manager_free",
        "ts_pack_download_manager_installed_languages",
        "ts_pack_download_manager_new",
        "ts_pack_downloaded_languages",
        "ts_pack_export_info_free",
        "ts_pack_export_info_from_json",
        "ts_pack_file_metrics_free",
        "ts_pack_file_metrics_from_json",
        "ts_pack_free_string",
        "ts_pack_get_folds_query",
        "ts_pack_get_folds_query_len",
        "ts_pack_get_highlights_query",
        "ts_pack_get_highlights_query_len",
        "ts_pack_get_indents_query",
        "ts_pack_get_indents_query_len",
        "ts_pack_get_injections_query",
        "ts_pack_get_injections_query_len",
        "ts_pack_get_language",
        "ts_pack_get_locals_query",
        "ts_pack_get_locals_query_len",
        "ts_pack_get_parser",
        "ts_pack_get_tags_query",
        "ts_pack_get_tags_query_len",
        "ts_pack_has_language",
        "ts_pack_import_info_free",
        "ts_pack_import_info_from_json",
        "ts_pack_init",
        "ts_pack_language_count",
        "ts_pack_language_free",
        "ts_pack_language_registry_available_languages",
        "ts_pack_language_registry_free",
        "ts_pack_language_registry_get_language",
        "ts_pack_language_registry_has_language",
        "ts_pack_language_registry_has_parser",
        "ts_pack_language_registry_language_count",
        "ts_pack_language_registry_new",
        "ts_pack_language_registry_process",
        "ts_pack_last_error_code",
        "ts_pack_last_error_context",
        "ts_pack_manifest_groups",
        "ts_pack_manifest_languages",
        "ts_pack_node_byte_range",
        "ts_pack_node_child",
        "ts_pack_node_child_by_field_name",
        "ts_pack_node_child_count",
        "ts_pack_node_end_byte",
        "ts_pack_node_end_position",
        "ts_pack_node_free",
        "ts_pack_node_has_error",
        "ts_pack_node_is_error",
        "ts_pack_node_is_extra",
        "ts_pack_node_is_missing",
        "ts_pack_node_is_named",
        "ts_pack_node_kind",
        "ts_pack_node_kind_id",
        "ts_pack_node_named_child",
        "ts_pack_node_named_child_count",
        "ts_pack_node_parent",
        "ts_pack_node_start_byte",
        "ts_pack_node_start_position",
        "ts_pack_node_to_sexp",
        "ts_pack_node_walk",
        "ts_pack_pack_config_free",
        "ts_pack_pack_config_from_json",
        "ts_pack_parser_free",
        "ts_pack_parser_new",
        "ts_pack_parser_parse",
        "ts_pack_parser_parse_bytes",
        "ts_pack_parser_reset",
        "ts_pack_parser_set_language",
        "ts_pack_parser_set_max_source_bytes",
        "ts_pack_parser_set_parse_timeout_ms",
        "ts_pack_point_free",
        "ts_pack_point_from_json",
        "ts_pack_point_to_json",
        "ts_pack_prefetch",
        "ts_pack_process",
        "ts_pack_process_config_free",
        "ts_pack_process_config_from_json",
        "ts_pack_process_result_free",
        "ts_pack_process_result_from_json",
        "ts_pack_process_result_to_json",
        "ts_pack_span_free",
        "ts_pack_span_from_json",
        "ts_pack_structure_item_free",
        "ts_pack_structure_item_from_json",
        "ts_pack_symbol_info_free",
        "ts_pack_symbol_info_from_json",
        "ts_pack_tree_cursor_field_name",
        "ts_pack_tree_cursor_free",
        "ts_pack_tree_cursor_goto_first_child",
        "ts_pack_tree_cursor_goto_next_sibling",
        "ts_pack_tree_cursor_goto_parent",
        "ts_pack_tree_cursor_node",
        "ts_pack_tree_free",
        "ts_pack_tree_root_node",
        "ts_pack_tree_walk"
    };
    /**
     * Monitor that guards cachedExtractKey and cachedExtractDir. Callers of
     * extractOrReuseNativeDirectory therefore see the two fields change together and never run the
     * extraction at the same time.
     */
    private static final Object NATIVE_EXTRACT_LOCK = new Object();
    /**
     * Identity of the last extraction that succeeded: the code source's absolute path, '::', and
     * the natives directory, for example '/app/lib/pack.jar::/natives/linux-x86_64'. It is written
     * only under NATIVE_EXTRACT_LOCK and only after at least one file was extracted.
     */
    private static String cachedExtractKey;
    /**
     * Temporary directory that holds the files extracted for cachedExtractKey; it is returned
     * unchanged when the same key is asked for again.
     */
    private static Path cachedExtractDir;

    /**
     * ts_pack_available_languages: Get all available language names as a JSON array.
     */
    static final MethodHandle TS_PACK_AVAILABLE_LANGUAGES;
    /**
     * Handle for ts_pack_cache_dir. It takes no arguments and returns an address, so it is called
     * as (MemorySegment) invokeExact(). As with every ADDRESS result in this class, the FFM API
     * returns a zero-length segment, which must be reinterpreted to a size before its bytes can be
     * read.
     */
    static final MethodHandle TS_PACK_CACHE_DIR;
    /**
     * ts_pack_cache_dir_len: Returns the byte length of the last cache_dir string, or `0` if none.
     */
    static final MethodHandle TS_PACK_CACHE_DIR_LEN;
    /**
     * Delete all files in the cache directory.
     */
    static final MethodHandle TS_PACK_CLEAN_CACHE;
    /**
     * Configure cache directory.
     */
    static final MethodHandle TS_PACK_CONFIGURE;
    /**
     * ts_pack_detect_language: Detect language name from a file path or extension.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE;
    /**
     * ts_pack_detect_language_len: Returns the byte length of the string pointed to by `s`, or `0` if `s` is null.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_LEN;
    /**
     * ts_pack_detect_language_from_content: Detect language name from file content.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_CONTENT;
    /**
     * ts_pack_detect_language_from_content_len: Returns the byte length of the string pointed to by `s`, or `0` if `s` is null.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_CONTENT_LEN;
    /**
     * ts_pack_detect_language_from_extension: Detect language name from a bare file extension.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION;
    /**
     * ts_pack_detect_language_from_extension_len: Returns the byte length of the string pointed to by `s`, or `0` if `s` is null.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION_LEN;
    /**
     * ts_pack_detect_language_from_path: Detect language name from a file path.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_PATH;
    /**
     * ts_pack_detect_language_from_path_len: Returns the byte length of the string pointed to by `s`, or `0` if `s` is null.
     */
    static final MethodHandle TS_PACK_DETECT_LANGUAGE_FROM_PATH_LEN;
    /**
     * Download specific languages from the remote parser repository.
     */
    static final MethodHandle TS_PACK_DOWNLOAD;
    /**
     * Download all available languages from the remote parser repository.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_ALL;
    /**
     * Handle for ts_pack_download_group. It takes one address and returns a long, so it is called
     * as (long) invokeExact(MemorySegment); this is the same Java shape as TS_PACK_DOWNLOAD.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_GROUP;
    /**
     * Get the list of languages that have been downloaded to the cache.
     */
    static final MethodHandle TS_PACK_DOWNLOADED_LANGUAGES;
    /**
     * Get a `Query` for finding fold ranges in tree-sitter grammars.
     */
    static final MethodHandle TS_PACK_GET_FOLDS_QUERY;
    /**
     * ts_pack_get_folds_query_len: Returns the byte length of the last fold query string, or `0` if none.
     */
    static final MethodHandle TS_PACK_GET_FOLDS_QUERY_LEN;
    /**
     * Get a highlights query for a language, or null if not bundled for this language.
     */
    static final MethodHandle TS_PACK_GET_HIGHLIGHTS_QUERY;
    /**
     * ts_pack_get_highlights_query_len: Returns the byte length of the last highlights query string, or `0` if none.
     */
    static final MethodHandle TS_PACK_GET_HIGHLIGHTS_QUERY_LEN;
    /**
     * Get an indents query for a language, or null if not bundled for this language.
     */
    static final MethodHandle TS_PACK_GET_INDENTS_QUERY;
    /**
     * ts_pack_get_indents_query_len: Returns the byte length of the last indents query string, or `0` if none.
     */
    static final MethodHandle TS_PACK_GET_INDENTS_QUERY_LEN;
    /**
     * Get an injections query for a language, or null if not bundled for this language.
     */
    static final MethodHandle TS_PACK_GET_INJECTIONS_QUERY;
    /**
     * ts_pack_get_injections_query_len: Returns the byte length of the last injections query string, or `0` if none.
     */
    static final MethodHandle TS_PACK_GET_INJECTIONS_QUERY_LEN;
    /**
     * ts_pack_get_language: Get a tree-sitter Language by name.
     */
    static final MethodHandle TS_PACK_GET_LANGUAGE;
    /**
     * Get a locals query for a language, or null if not bundled for this language.
     */
    static final MethodHandle TS_PACK_GET_LOCALS_QUERY;
    /**
     * ts_pack_get_locals_query_len: Returns the byte length of the last locals query string, or `0` if none.
     */
    static final MethodHandle TS_PACK_GET_LOCALS_QUERY_LEN;
    /**
     * ts_pack_get_parser: Factory to create a pre-configured parser from the default registry.
     */
    static final MethodHandle TS_PACK_GET_PARSER;
    /**
     * Get a tags query for a language, or null if not bundled for this language.
     */
    static final MethodHandle TS_PACK_GET_TAGS_QUERY;
    /**
     * ts_pack_get_tags_query_len: Returns the byte length of the last tags query string, or `0` if none.
     */
    static final MethodHandle TS_PACK_GET_TAGS_QUERY_LEN;
    /**
     * Check if a language is available by name.
     */
    static final MethodHandle TS_PACK_HAS_LANGUAGE;
    /**
     * Handle for ts_pack_init. It takes one address and returns nothing, so it is called as a
     * plain invokeExact(MemorySegment) statement, and the call itself carries no status back.
     */
    static final MethodHandle TS_PACK_INIT;
    /**
     * ts_pack_language_count: Get the number of available languages.
     */
    static final MethodHandle TS_PACK_LANGUAGE_COUNT;
    /**
     * Handle for ts_pack_manifest_groups. It takes no arguments and returns an address, which Java
     * receives as a zero-length MemorySegment.
     */
    static final MethodHandle TS_PACK_MANIFEST_GROUPS;
    /**
     * Handle for ts_pack_manifest_languages, with the same no-argument, address-returning shape as
     * TS_PACK_MANIFEST_GROUPS.
     */
    static final MethodHandle TS_PACK_MANIFEST_LANGUAGES;
    /**
     * Prefetch parsers for specific languages (download without caching Language objects).
     */
    static final MethodHandle TS_PACK_PREFETCH;
    /**
     * ts_pack_process: Process source code using the given [`ProcessConfig`] and return a fully owned [`ProcessResult`].
     */
    static final MethodHandle TS_PACK_PROCESS;
    /**
     * ts_pack_free_string: Free a string allocated by this library.
     */
    static final MethodHandle TS_PACK_FREE_STRING;
    /**
     * ts_pack_download_manager_new: Create a new download manager.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_NEW;
    /**
     * ts_pack_download_manager_installed_languages: Get list of installed languages.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_INSTALLED_LANGUAGES;
    /**
     * ts_pack_download_manager_download_all_best_effort: Download all available languages, skipping failures.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_DOWNLOAD_ALL_BEST_EFFORT;
    /**
     * ts_pack_download_manager_clean_cache: Delete all cached parser files.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_CLEAN_CACHE;
    /**
     * ts_pack_language_registry_new: Create a new registry with default cache directory.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_NEW;
    /**
     * ts_pack_language_registry_get_language: Get a tree-sitter Language by name.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_GET_LANGUAGE;
    /**
     * ts_pack_language_registry_available_languages: Get a list of all available language names.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_AVAILABLE_LANGUAGES;
    /**
     * ts_pack_language_registry_has_parser: Check if a parser is available for a language.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_HAS_PARSER;
    /**
     * ts_pack_language_registry_has_language: Check if a language is available by name.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_HAS_LANGUAGE;
    /**
     * ts_pack_language_registry_language_count: Get the number of available languages.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_LANGUAGE_COUNT;
    /**
     * ts_pack_language_registry_process: Process source code using the given [`ProcessConfig`] and return a fully owned [`ProcessResult`].
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_PROCESS;
    /**
     * ts_pack_node_kind: Get the node's type as a string.
     */
    static final MethodHandle TS_PACK_NODE_KIND;
    /**
     * ts_pack_node_kind_id: Get the node's type as a numeric ID.
     */
    static final MethodHandle TS_PACK_NODE_KIND_ID;
    /**
     * ts_pack_node_start_byte: Get the starting byte offset in the source.
     */
    static final MethodHandle TS_PACK_NODE_START_BYTE;
    /**
     * ts_pack_node_end_byte: Get the ending byte offset in the source.
     */
    static final MethodHandle TS_PACK_NODE_END_BYTE;
    /**
     * ts_pack_node_byte_range: Get a node's start and end byte positions as JSON.
     */
    static final MethodHandle TS_PACK_NODE_BYTE_RANGE;
    /**
     * ts_pack_node_start_position: Get the starting position (row, column) in the source as JSON.
     */
    static final MethodHandle TS_PACK_NODE_START_POSITION;
    /**
     * ts_pack_node_end_position: Get the ending position (row, column) in the source as JSON.
     */
    static final MethodHandle TS_PACK_NODE_END_POSITION;
    /**
     * ts_pack_node_is_named: Check if this node is a named node.
     */
    static final MethodHandle TS_PACK_NODE_IS_NAMED;
    /**
     * ts_pack_node_is_error: Check if this node is an error node.
     */
    static final MethodHandle TS_PACK_NODE_IS_ERROR;
    /**
     * ts_pack_node_is_missing: Check if this node is a missing node.
     */
    static final MethodHandle TS_PACK_NODE_IS_MISSING;
    /**
     * ts_pack_node_is_extra: Check if this node is an extra node (comment, etc.).
     */
    static final MethodHandle TS_PACK_NODE_IS_EXTRA;
    /**
     * ts_pack_node_has_error: Check if this node has an error.
     */
    static final MethodHandle TS_PACK_NODE_HAS_ERROR;
    /**
     * ts_pack_node_parent: Get the parent node.
     */
    static final MethodHandle TS_PACK_NODE_PARENT;
    /**
     * ts_pack_node_child: Get a child node by index.
     */
    static final MethodHandle TS_PACK_NODE_CHILD;
    /**
     * ts_pack_node_child_count: Get the number of children.
     */
    static final MethodHandle TS_PACK_NODE_CHILD_COUNT;
    /**
     * ts_pack_node_named_child: Get a named child node by index.
     */
    static final MethodHandle TS_PACK_NODE_NAMED_CHILD;
    /**
     * ts_pack_node_named_child_count: Get the number of named children.
     */
    static final MethodHandle TS_PACK_NODE_NAMED_CHILD_COUNT;
    /**
     * ts_pack_node_child_by_field_name: Get a child node by field name.
     */
    static final MethodHandle TS_PACK_NODE_CHILD_BY_FIELD_NAME;
    /**
     * ts_pack_node_to_sexp: Get the S-expression string representation of this node.
     */
    static final MethodHandle TS_PACK_NODE_TO_SEXP;
    /**
     * ts_pack_node_walk: Create a tree cursor starting at node.
     */
    static final MethodHandle TS_PACK_NODE_WALK;
    /**
     * ts_pack_parser_new: Create a new empty parser.
     */
    static final MethodHandle TS_PACK_PARSER_NEW;
    /**
     * ts_pack_parser_set_max_source_bytes: Set the maximum number of source bytes accepted by `ts_pack_parser_parse`.
     */
    static final MethodHandle TS_PACK_PARSER_SET_MAX_SOURCE_BYTES;
    /**
     * ts_pack_parser_set_parse_timeout_ms: Set the per-parse timeout in milliseconds (`0` disables the timeout).
     */
    static final MethodHandle TS_PACK_PARSER_SET_PARSE_TIMEOUT_MS;
    /**
     * ts_pack_parser_set_language: Set the parser language by name.
     */
    static final MethodHandle TS_PACK_PARSER_SET_LANGUAGE;
    /**
     * ts_pack_parser_parse: Parse source code and return an owned tree.
     */
    static final MethodHandle TS_PACK_PARSER_PARSE;
    /**
     * ts_pack_parser_parse_bytes: Parse raw source bytes and return an owned tree.
     */
    static final MethodHandle TS_PACK_PARSER_PARSE_BYTES;
    /**
     * ts_pack_parser_reset: Reset the parser to a clean initial state.
     */
    static final MethodHandle TS_PACK_PARSER_RESET;
    /**
     * ts_pack_tree_root_node: Get the root node of the syntax tree.
     */
    static final MethodHandle TS_PACK_TREE_ROOT_NODE;
    /**
     * ts_pack_tree_walk: Create a tree cursor starting at the tree's root node.
     */
    static final MethodHandle TS_PACK_TREE_WALK;
    /**
     * ts_pack_tree_cursor_node: Get the cursor's current node.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_NODE;
    /**
     * ts_pack_tree_cursor_goto_first_child: Move the cursor to the first child of the current node.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_GOTO_FIRST_CHILD;
    /**
     * ts_pack_tree_cursor_goto_parent: Move the cursor to the parent of the current node.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_GOTO_PARENT;
    /**
     * ts_pack_tree_cursor_goto_next_sibling: Move the cursor to the next sibling of the current node.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_GOTO_NEXT_SIBLING;
    /**
     * ts_pack_tree_cursor_field_name: Get the field name of the cursor's current node.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_FIELD_NAME;
    /**
     * ts_pack_last_error_code: Returns the error code of the last failed call on this thread.
     */
    static final MethodHandle TS_PACK_LAST_ERROR_CODE;
    /**
     * ts_pack_last_error_context: Returns the platform-specific context string for the last error, or NULL.
     */
    static final MethodHandle TS_PACK_LAST_ERROR_CONTEXT;
    /**
     * ts_pack_byte_range_from_json: Parse a JSON string into a [`CapturedByteRange`].
     */
    static final MethodHandle TS_PACK_BYTE_RANGE_FROM_JSON;
    /**
     * ts_pack_byte_range_free: Free a [`CapturedByteRange`] previously returned by [`ts_pack_byte_range_from_json`].
     */
    static final MethodHandle TS_PACK_BYTE_RANGE_FREE;
    /**
     * ts_pack_chunk_context_from_json: Parse a JSON string into a [`ChunkContext`].
     */
    static final MethodHandle TS_PACK_CHUNK_CONTEXT_FROM_JSON;
    /**
     * ts_pack_chunk_context_free: Free a [`ChunkContext`] previously returned by [`ts_pack_chunk_context_from_json`].
     */
    static final MethodHandle TS_PACK_CHUNK_CONTEXT_FREE;
    /**
     * ts_pack_code_chunk_from_json: Parse a JSON string into a [`CodeChunk`].
     */
    static final MethodHandle TS_PACK_CODE_CHUNK_FROM_JSON;
    /**
     * ts_pack_code_chunk_free: Free a [`CodeChunk`] previously returned by [`ts_pack_code_chunk_from_json`].
     */
    static final MethodHandle TS_PACK_CODE_CHUNK_FREE;
    /**
     * ts_pack_comment_info_from_json: Parse a JSON string into a [`CommentInfo`].
     */
    static final MethodHandle TS_PACK_COMMENT_INFO_FROM_JSON;
    /**
     * ts_pack_comment_info_free: Free a [`CommentInfo`] previously returned by [`ts_pack_comment_info_from_json`].
     */
    static final MethodHandle TS_PACK_COMMENT_INFO_FREE;
    /**
     * ts_pack_data_attribute_from_json: Parse a JSON string into an [`FfiDataAttribute`].
     */
    static final MethodHandle TS_PACK_DATA_ATTRIBUTE_FROM_JSON;
    /**
     * ts_pack_data_attribute_free: Free an [`FfiDataAttribute`] previously returned by [`ts_pack_data_attribute_from_json`].
     */
    static final MethodHandle TS_PACK_DATA_ATTRIBUTE_FREE;
    /**
     * ts_pack_data_node_from_json: Parse a JSON string into an [`FfiDataNode`].
     */
    static final MethodHandle TS_PACK_DATA_NODE_FROM_JSON;
    /**
     * ts_pack_data_node_free: Free an [`FfiDataNode`] previously returned by [`ts_pack_data_node_from_json`].
     */
    static final MethodHandle TS_PACK_DATA_NODE_FREE;
    /**
     * ts_pack_diagnostic_from_json: Parse a JSON string into a [`Diagnostic`].
     */
    static final MethodHandle TS_PACK_DIAGNOSTIC_FROM_JSON;
    /**
     * ts_pack_diagnostic_free: Free a [`Diagnostic`] previously returned by [`ts_pack_diagnostic_from_json`].
     */
    static final MethodHandle TS_PACK_DIAGNOSTIC_FREE;
    /**
     * ts_pack_doc_section_from_json: Parse a JSON string into a [`DocSection`].
     */
    static final MethodHandle TS_PACK_DOC_SECTION_FROM_JSON;
    /**
     * ts_pack_doc_section_free: Free a [`DocSection`] previously returned by [`ts_pack_doc_section_from_json`].
     */
    static final MethodHandle TS_PACK_DOC_SECTION_FREE;
    /**
     * ts_pack_docstring_info_from_json: Parse a JSON string into a [`DocstringInfo`].
     */
    static final MethodHandle TS_PACK_DOCSTRING_INFO_FROM_JSON;
    /**
     * ts_pack_docstring_info_free: Free a [`DocstringInfo`] previously returned by [`ts_pack_docstring_info_from_json`].
     */
    static final MethodHandle TS_PACK_DOCSTRING_INFO_FREE;
    /**
     * ts_pack_download_manager_free: Free a download manager.
     */
    static final MethodHandle TS_PACK_DOWNLOAD_MANAGER_FREE;
    /**
     * ts_pack_export_info_from_json: Parse a JSON string into an [`ExportInfo`].
     */
    static final MethodHandle TS_PACK_EXPORT_INFO_FROM_JSON;
    /**
     * ts_pack_export_info_free: Free an [`ExportInfo`] previously returned by [`ts_pack_export_info_from_json`].
     */
    static final MethodHandle TS_PACK_EXPORT_INFO_FREE;
    /**
     * ts_pack_file_metrics_from_json: Parse a JSON string into a [`FileMetrics`].
     */
    static final MethodHandle TS_PACK_FILE_METRICS_FROM_JSON;
    /**
     * ts_pack_file_metrics_free: Free a [`FileMetrics`] previously returned by [`ts_pack_file_metrics_from_json`].
     */
    static final MethodHandle TS_PACK_FILE_METRICS_FREE;
    /**
     * ts_pack_import_info_from_json: Parse a JSON string into an [`ImportInfo`].
     */
    static final MethodHandle TS_PACK_IMPORT_INFO_FROM_JSON;
    /**
     * ts_pack_import_info_free: Free an [`ImportInfo`] previously returned by [`ts_pack_import_info_from_json`].
     */
    static final MethodHandle TS_PACK_IMPORT_INFO_FREE;
    /**
     * ts_pack_language_free: Free a language handle.
     */
    static final MethodHandle TS_PACK_LANGUAGE_FREE;
    /**
     * ts_pack_language_registry_free: Free a language registry.
     */
    static final MethodHandle TS_PACK_LANGUAGE_REGISTRY_FREE;
    /**
     * ts_pack_node_free: Free a node handle.
     */
    static final MethodHandle TS_PACK_NODE_FREE;
    /**
     * ts_pack_pack_config_from_json: Parse a JSON string into an [`FfiPackConfig`].
     */
    static final MethodHandle TS_PACK_PACK_CONFIG_FROM_JSON;
    /**
     * ts_pack_pack_config_free: Free an [`FfiPackConfig`] previously returned by [`ts_pack_pack_config_from_json`].
     */
    static final MethodHandle TS_PACK_PACK_CONFIG_FREE;
    /**
     * ts_pack_parser_free: Free a parser handle.
     */
    static final MethodHandle TS_PACK_PARSER_FREE;
    /**
     * ts_pack_point_from_json: Parse a JSON string into a [`Point`].
     */
    static final MethodHandle TS_PACK_POINT_FROM_JSON;
    /**
     * ts_pack_point_free: Free a [`Point`] previously returned by [`ts_pack_point_from_json`].
     */
    static final MethodHandle TS_PACK_POINT_FREE;
    /**
     * ts_pack_process_config_from_json: Parse a JSON string into a [`ProcessConfig`].
     */
    static final MethodHandle TS_PACK_PROCESS_CONFIG_FROM_JSON;
    /**
     * ts_pack_process_config_free: Free a [`ProcessConfig`] previously returned by [`ts_pack_process_config_from_json`].
     */
    static final MethodHandle TS_PACK_PROCESS_CONFIG_FREE;
    /**
     * ts_pack_process_result_from_json: Parse a JSON string into a [`ProcessResult`].
     */
    static final MethodHandle TS_PACK_PROCESS_RESULT_FROM_JSON;
    /**
     * ts_pack_process_result_free: Free a [`ProcessResult`] previously returned by [`ts_pack_process_result_from_json`].
     */
    static final MethodHandle TS_PACK_PROCESS_RESULT_FREE;
    /**
     * ts_pack_span_from_json: Parse a JSON string into a [`Span`].
     */
    static final MethodHandle TS_PACK_SPAN_FROM_JSON;
    /**
     * ts_pack_span_free: Free a [`Span`] previously returned by [`ts_pack_span_from_json`].
     */
    static final MethodHandle TS_PACK_SPAN_FREE;
    /**
     * ts_pack_structure_item_from_json: Parse a JSON string into a [`StructureItem`].
     */
    static final MethodHandle TS_PACK_STRUCTURE_ITEM_FROM_JSON;
    /**
     * ts_pack_structure_item_free: Free a [`StructureItem`] previously returned by [`ts_pack_structure_item_from_json`].
     */
    static final MethodHandle TS_PACK_STRUCTURE_ITEM_FREE;
    /**
     * ts_pack_symbol_info_from_json: Parse a JSON string into a [`SymbolInfo`].
     */
    static final MethodHandle TS_PACK_SYMBOL_INFO_FROM_JSON;
    /**
     * ts_pack_symbol_info_free: Free a [`SymbolInfo`] previously returned by [`ts_pack_symbol_info_from_json`].
     */
    static final MethodHandle TS_PACK_SYMBOL_INFO_FREE;
    /**
     * ts_pack_tree_free: Free a tree handle.
     */
    static final MethodHandle TS_PACK_TREE_FREE;
    /**
     * ts_pack_tree_cursor_free: Free a tree cursor.
     */
    static final MethodHandle TS_PACK_TREE_CURSOR_FREE;
    /**
     * ts_pack_process_result_to_json: Serialize a [`ProcessResult`] to a heap-allocated JSON string.
     */
    static final MethodHandle TS_PACK_PROCESS_RESULT_TO_JSON;
    /**
     * ts_pack_byte_range_to_json: Serialize a [`CapturedByteRange`] to a heap-allocated JSON string.
     */
    static final MethodHandle TS_PACK_BYTE_RANGE_TO_JSON;
    /**
     * ts_pack_point_to_json: Serialize a [`Point`] to a heap-allocated JSON string.
     */
    static final MethodHandle TS_PACK_POINT_TO_JSON;

    static {
        // This runs first because every later step needs the library loaded into the process. An
        // UnsatisfiedLinkError from here is an Error and is outside the try below, so the JVM
        // rethrows it without wrapping and the class stays unusable; later uses of NativeLib then
        // fail with NoClassDefFoundError. A null result means the library was loaded by name but
        // its file was not found on java.library.path.
        Path loadedLibraryPath = loadNativeLibrary();

        // Everything from opening the lookup to validating symbols runs inside this try. A
        // RuntimeException or Error from any of it, including the UnsatisfiedLinkError for a
        // library with absent exports, is rethrown as one ExceptionInInitializerError whose
        // message begins 'Failed to initialize library symbols:'.
        try {
            // A shared arena lets the lookup, and the handles built from it, be used from any
            // thread. The arena is held only in this local variable and is not closed in this
            // class, so the library it maps stays loaded for the life of the JVM.
            Arena arena = Arena.ofShared();
            // With a known file, symbols are searched in that library alone. With null, the
            // process-wide default lookup is the only choice.
            if (loadedLibraryPath != null) {
                try {
                    // libraryLookup opens the same file again, although System.load already loaded
                    // it, so that find searches this library in particular. If it throws, the
                    // catch below switches to the default lookup, and validateRequiredSymbols then
                    // checks that lookup instead.
                    LIB = SymbolLookup.libraryLookup(loadedLibraryPath, arena);
                } catch (RuntimeException | Error inner) {
                    // Fallback to default lookup if loaded library lookup fails.
                    LIB = LINKER.defaultLookup();
                }
            } else {
                // Reached when loadNativeLibrary returned null, that is, System.loadLibrary
                // succeeded but findLoadedLibraryPath found no matching file.
                LIB = LINKER.defaultLookup();
            }
            // The check runs against whichever LIB was chosen above, before any handle exists, so
            // a library that lacks several exports reports all of them at once. The path is passed
            // only so the error can say where the library came from.
            validateRequiredSymbols(loadedLibraryPath);
        } catch (RuntimeException | Error e) {
            // ExceptionInInitializerError(String) leaves the cause unset, so initCause on the next
            // line can still attach the original exception. The constructor that takes a Throwable
            // would set the message to null instead.
            var error =
                    new ExceptionInInitializerError("Failed to initialize library symbols: " + e.getMessage());
            error.initCause(e);
            throw error;
        }

        // Every handle below is built the same way. The symbol is tried in LIB under its own name,
        // then with a leading underscore, then under both spellings in the default lookup, and the
        // first hit is linked with the given FunctionDescriptor. These statements run after the
        // try above, so its catch does not rewrap lookup or linking failures here. This handle
        // takes no arguments and returns an address: (MemorySegment) invokeExact().
        TS_PACK_AVAILABLE_LANGUAGES = LINKER.downcallHandle(
                LIB.find("ts_pack_available_languages")
                        .or(() -> LIB.find("_ts_pack_available_languages"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_available_languages"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_available_languages"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_available_languages (tried: ts_pack_available_languages, _ts_pack_available_languages). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        // Same four-step lookup as above. If neither LIB nor the default lookup has either
        // spelling, the ExceptionInInitializerError from the orElseThrow supplier leaves the
        // static block unchanged and names both spellings it tried.
        TS_PACK_CACHE_DIR = LINKER.downcallHandle(
                LIB.find("ts_pack_cache_dir")
                        .or(() -> LIB.find("_ts_pack_cache_dir"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_cache_dir"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_cache_dir"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_cache_dir (tried: ts_pack_cache_dir, _ts_pack_cache_dir). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        // Unlike most handles above, this lookup ends in a bare orElseThrow(), which throws
        // NoSuchElementException without naming the symbol; because it is thrown from a static
        // initializer, the JVM wraps it in ExceptionInInitializerError. The handle is called as
        // (long) invokeExact() with no arguments.
        TS_PACK_CACHE_DIR_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_cache_dir_len")
                        .or(() -> LIB.find("_ts_pack_cache_dir_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_cache_dir_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_cache_dir_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG)
        );
        // No arguments and no result, so the handle is called as a plain invokeExact() statement;
        // the call site must use no cast, because invokeExact needs the exact void type.
        TS_PACK_CLEAN_CACHE = LINKER.downcallHandle(
                LIB.find("ts_pack_clean_cache")
                        .or(() -> LIB.find("_ts_pack_clean_cache"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_clean_cache"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_clean_cache"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_clean_cache (tried: ts_pack_clean_cache, _ts_pack_clean_cache). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid()
        );
        // One address in, nothing out. The caller's MemorySegment is passed as a raw pointer, so
        // the memory it points to must stay valid until the call returns.
        TS_PACK_CONFIGURE = LINKER.downcallHandle(
                LIB.find("ts_pack_configure")
                        .or(() -> LIB.find("_ts_pack_configure"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_configure"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_configure"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_configure (tried: ts_pack_configure, _ts_pack_configure). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment). The result has
        // length zero, so reading its bytes needs reinterpret, for example with the count from
        // TS_PACK_DETECT_LANGUAGE_LEN.
        TS_PACK_DETECT_LANGUAGE = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language")
                        .or(() -> LIB.find("_ts_pack_detect_language"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_detect_language (tried: ts_pack_detect_language, _ts_pack_detect_language). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, long out, ending in the bare orElseThrow() like every other _len handle. If
        // the symbol is absent, the failure shows up as a wrapped NoSuchElementException rather
        // than the descriptive message the non-length handles give.
        TS_PACK_DETECT_LANGUAGE_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language_len")
                        .or(() -> LIB.find("_ts_pack_detect_language_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Only one pointer goes in, with no separate length argument, unlike
        // TS_PACK_PARSER_PARSE_BYTES; the descriptor returns an address.
        TS_PACK_DETECT_LANGUAGE_FROM_CONTENT = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language_from_content")
                        .or(() -> LIB.find("_ts_pack_detect_language_from_content"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_content"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_content"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_detect_language_from_content (tried: ts_pack_detect_language_from_content, _ts_pack_detect_language_from_content). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Same Java shape as TS_PACK_DETECT_LANGUAGE_LEN: (long) invokeExact(MemorySegment), with
        // a bare orElseThrow().
        TS_PACK_DETECT_LANGUAGE_FROM_CONTENT_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language_from_content_len")
                        .or(() -> LIB.find("_ts_pack_detect_language_from_content_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_content_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_content_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment), with the descriptive
        // ExceptionInInitializerError if neither spelling is found anywhere.
        TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language_from_extension")
                        .or(() -> LIB.find("_ts_pack_detect_language_from_extension"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_extension"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_extension"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_detect_language_from_extension (tried: ts_pack_detect_language_from_extension, _ts_pack_detect_language_from_extension). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Length counterpart of the extension lookup: (long) invokeExact(MemorySegment), with a
        // bare orElseThrow().
        TS_PACK_DETECT_LANGUAGE_FROM_EXTENSION_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language_from_extension_len")
                        .or(() -> LIB.find("_ts_pack_detect_language_from_extension_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_extension_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_extension_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Same address-in, address-out shape as the other detect handles.
        TS_PACK_DETECT_LANGUAGE_FROM_PATH = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language_from_path")
                        .or(() -> LIB.find("_ts_pack_detect_language_from_path"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_path"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_path"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_detect_language_from_path (tried: ts_pack_detect_language_from_path, _ts_pack_detect_language_from_path). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), with a bare orElseThrow().
        TS_PACK_DETECT_LANGUAGE_FROM_PATH_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_detect_language_from_path_len")
                        .or(() -> LIB.find("_ts_pack_detect_language_from_path_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_detect_language_from_path_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_detect_language_from_path_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Address in, long out: (long) invokeExact(MemorySegment). The long must be received as a
        // long at the call site, because invokeExact does not allow the result to be narrowed to
        // int in the same expression.
        TS_PACK_DOWNLOAD = LINKER.downcallHandle(
                LIB.find("ts_pack_download")
                        .or(() -> LIB.find("_ts_pack_download"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_download (tried: ts_pack_download, _ts_pack_download). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // No arguments, long out: (long) invokeExact().
        TS_PACK_DOWNLOAD_ALL = LINKER.downcallHandle(
                LIB.find("ts_pack_download_all")
                        .or(() -> LIB.find("_ts_pack_download_all"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download_all"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download_all"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_download_all (tried: ts_pack_download_all, _ts_pack_download_all). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG)
        );
        TS_PACK_DOWNLOAD_GROUP = LINKER.downcallHandle(
                LIB.find("ts_pack_download_group")
                        .or(() -> LIB.find("_ts_pack_download_group"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download_group"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download_group"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_download_group (tried: ts_pack_download_group, _ts_pack_download_group). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // No arguments, address out: (MemorySegment) invokeExact(), which gives a zero-length
        // segment.
        TS_PACK_DOWNLOADED_LANGUAGES = LINKER.downcallHandle(
                LIB.find("ts_pack_downloaded_languages")
                        .or(() -> LIB.find("_ts_pack_downloaded_languages"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_downloaded_languages"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_downloaded_languages"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_downloaded_languages (tried: ts_pack_downloaded_languages, _ts_pack_downloaded_languages). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        // Address in, address out. The query handles from here down to TS_PACK_GET_TAGS_QUERY_LEN
        // come in pairs: an address-returning handle and a _len handle with the same single
        // address argument.
        TS_PACK_GET_FOLDS_QUERY = LINKER.downcallHandle(
                LIB.find("ts_pack_get_folds_query")
                        .or(() -> LIB.find("_ts_pack_get_folds_query"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_folds_query"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_folds_query"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_folds_query (tried: ts_pack_get_folds_query, _ts_pack_get_folds_query). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment). Like every _len handle in this block, it ends in a
        // bare orElseThrow().
        TS_PACK_GET_FOLDS_QUERY_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_get_folds_query_len")
                        .or(() -> LIB.find("_ts_pack_get_folds_query_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_folds_query_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_folds_query_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Same shape as TS_PACK_GET_FOLDS_QUERY: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_GET_HIGHLIGHTS_QUERY = LINKER.downcallHandle(
                LIB.find("ts_pack_get_highlights_query")
                        .or(() -> LIB.find("_ts_pack_get_highlights_query"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_highlights_query"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_highlights_query"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_highlights_query (tried: ts_pack_get_highlights_query, _ts_pack_get_highlights_query). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), with a bare orElseThrow().
        TS_PACK_GET_HIGHLIGHTS_QUERY_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_get_highlights_query_len")
                        .or(() -> LIB.find("_ts_pack_get_highlights_query_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_highlights_query_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_highlights_query_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment), with the descriptive
        // ExceptionInInitializerError on failure.
        TS_PACK_GET_INDENTS_QUERY = LINKER.downcallHandle(
                LIB.find("ts_pack_get_indents_query")
                        .or(() -> LIB.find("_ts_pack_get_indents_query"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_indents_query"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_indents_query"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_indents_query (tried: ts_pack_get_indents_query, _ts_pack_get_indents_query). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), with a bare orElseThrow().
        TS_PACK_GET_INDENTS_QUERY_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_get_indents_query_len")
                        .or(() -> LIB.find("_ts_pack_get_indents_query_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_indents_query_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_indents_query_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_GET_INJECTIONS_QUERY = LINKER.downcallHandle(
                LIB.find("ts_pack_get_injections_query")
                        .or(() -> LIB.find("_ts_pack_get_injections_query"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_injections_query"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_injections_query"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_injections_query (tried: ts_pack_get_injections_query, _ts_pack_get_injections_query). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), with a bare orElseThrow().
        TS_PACK_GET_INJECTIONS_QUERY_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_get_injections_query_len")
                        .or(() -> LIB.find("_ts_pack_get_injections_query_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_injections_query_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_injections_query_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Address in, address out; the returned pointer reaches Java as a zero-length
        // MemorySegment, which can be passed on to other handles without being reinterpreted.
        TS_PACK_GET_LANGUAGE = LINKER.downcallHandle(
                LIB.find("ts_pack_get_language")
                        .or(() -> LIB.find("_ts_pack_get_language"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_language"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_language"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_language (tried: ts_pack_get_language, _ts_pack_get_language). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_GET_LOCALS_QUERY = LINKER.downcallHandle(
                LIB.find("ts_pack_get_locals_query")
                        .or(() -> LIB.find("_ts_pack_get_locals_query"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_locals_query"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_locals_query"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_locals_query (tried: ts_pack_get_locals_query, _ts_pack_get_locals_query). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), with a bare orElseThrow().
        TS_PACK_GET_LOCALS_QUERY_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_get_locals_query_len")
                        .or(() -> LIB.find("_ts_pack_get_locals_query_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_locals_query_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_locals_query_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_GET_PARSER = LINKER.downcallHandle(
                LIB.find("ts_pack_get_parser")
                        .or(() -> LIB.find("_ts_pack_get_parser"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_parser"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_parser"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_parser (tried: ts_pack_get_parser, _ts_pack_get_parser). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment), the last of the six address-returning query
        // handles.
        TS_PACK_GET_TAGS_QUERY = LINKER.downcallHandle(
                LIB.find("ts_pack_get_tags_query")
                        .or(() -> LIB.find("_ts_pack_get_tags_query"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_tags_query"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_tags_query"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_get_tags_query (tried: ts_pack_get_tags_query, _ts_pack_get_tags_query). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), with a bare orElseThrow().
        TS_PACK_GET_TAGS_QUERY_LEN = LINKER.downcallHandle(
                LIB.find("ts_pack_get_tags_query_len")
                        .or(() -> LIB.find("_ts_pack_get_tags_query_len"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_get_tags_query_len"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_get_tags_query_len"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // The descriptor returns JAVA_LONG, so Java receives a long, not a boolean; turning it
        // into a boolean is left to the caller. Called as (long) invokeExact(MemorySegment).
        TS_PACK_HAS_LANGUAGE = LINKER.downcallHandle(
                LIB.find("ts_pack_has_language")
                        .or(() -> LIB.find("_ts_pack_has_language"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_has_language"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_has_language"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_has_language (tried: ts_pack_has_language, _ts_pack_has_language). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        TS_PACK_INIT = LINKER.downcallHandle(
                LIB.find("ts_pack_init")
                        .or(() -> LIB.find("_ts_pack_init"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_init"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_init"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_init (tried: ts_pack_init, _ts_pack_init). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // No arguments, long out: (long) invokeExact(). A Java caller that needs an int must cast
        // after the call, not inside the invokeExact expression.
        TS_PACK_LANGUAGE_COUNT = LINKER.downcallHandle(
                LIB.find("ts_pack_language_count")
                        .or(() -> LIB.find("_ts_pack_language_count"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_count"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_count"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_count (tried: ts_pack_language_count, _ts_pack_language_count). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG)
        );
        TS_PACK_MANIFEST_GROUPS = LINKER.downcallHandle(
                LIB.find("ts_pack_manifest_groups")
                        .or(() -> LIB.find("_ts_pack_manifest_groups"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_manifest_groups"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_manifest_groups"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_manifest_groups (tried: ts_pack_manifest_groups, _ts_pack_manifest_groups). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        TS_PACK_MANIFEST_LANGUAGES = LINKER.downcallHandle(
                LIB.find("ts_pack_manifest_languages")
                        .or(() -> LIB.find("_ts_pack_manifest_languages"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_manifest_languages"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_manifest_languages"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_manifest_languages (tried: ts_pack_manifest_languages, _ts_pack_manifest_languages). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        // One address in, nothing out: a plain invokeExact(MemorySegment) statement.
        TS_PACK_PREFETCH = LINKER.downcallHandle(
                LIB.find("ts_pack_prefetch")
                        .or(() -> LIB.find("_ts_pack_prefetch"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_prefetch"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_prefetch"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_prefetch (tried: ts_pack_prefetch, _ts_pack_prefetch). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Two addresses in, one address out: (MemorySegment) invokeExact(MemorySegment,
        // MemorySegment). The arguments are passed in the order the descriptor lists them.
        TS_PACK_PROCESS = LINKER.downcallHandle(
                LIB.find("ts_pack_process")
                        .or(() -> LIB.find("_ts_pack_process"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_process"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_process"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_process (tried: ts_pack_process, _ts_pack_process). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Void result with one address. Its lookup ends in the bare orElseThrow(), so if it is
        // absent the failure is a wrapped NoSuchElementException.
        TS_PACK_FREE_STRING = LINKER.downcallHandle(
                LIB.find("ts_pack_free_string")
                        .or(() -> LIB.find("_ts_pack_free_string"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_free_string"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_free_string"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_DOWNLOAD_MANAGER_NEW = LINKER.downcallHandle(
                LIB.find("ts_pack_download_manager_new")
                        .or(() -> LIB.find("_ts_pack_download_manager_new"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_new"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_new"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_download_manager_new (tried: ts_pack_download_manager_new, _ts_pack_download_manager_new). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_DOWNLOAD_MANAGER_INSTALLED_LANGUAGES = LINKER.downcallHandle(
                LIB.find("ts_pack_download_manager_installed_languages")
                        .or(() -> LIB.find("_ts_pack_download_manager_installed_languages"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_installed_languages"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_installed_languages"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_download_manager_installed_languages (tried: ts_pack_download_manager_installed_languages, _ts_pack_download_manager_installed_languages). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, long out: (long) invokeExact(MemorySegment).
        TS_PACK_DOWNLOAD_MANAGER_DOWNLOAD_ALL_BEST_EFFORT = LINKER.downcallHandle(
                LIB.find("ts_pack_download_manager_download_all_best_effort")
                        .or(() -> LIB.find("_ts_pack_download_manager_download_all_best_effort"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_download_all_best_effort"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_download_all_best_effort"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_download_manager_download_all_best_effort (tried: ts_pack_download_manager_download_all_best_effort, _ts_pack_download_manager_download_all_best_effort). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // One address in, nothing out: a plain invokeExact(MemorySegment) statement.
        TS_PACK_DOWNLOAD_MANAGER_CLEAN_CACHE = LINKER.downcallHandle(
                LIB.find("ts_pack_download_manager_clean_cache")
                        .or(() -> LIB.find("_ts_pack_download_manager_clean_cache"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_clean_cache"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_clean_cache"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_download_manager_clean_cache (tried: ts_pack_download_manager_clean_cache, _ts_pack_download_manager_clean_cache). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // No arguments, address out: (MemorySegment) invokeExact().
        TS_PACK_LANGUAGE_REGISTRY_NEW = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_new")
                        .or(() -> LIB.find("_ts_pack_language_registry_new"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_new"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_new"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_registry_new (tried: ts_pack_language_registry_new, _ts_pack_language_registry_new). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        // Two addresses in, address out: (MemorySegment) invokeExact(MemorySegment,
        // MemorySegment).
        TS_PACK_LANGUAGE_REGISTRY_GET_LANGUAGE = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_get_language")
                        .or(() -> LIB.find("_ts_pack_language_registry_get_language"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_get_language"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_get_language"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_registry_get_language (tried: ts_pack_language_registry_get_language, _ts_pack_language_registry_get_language). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_LANGUAGE_REGISTRY_AVAILABLE_LANGUAGES = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_available_languages")
                        .or(() -> LIB.find("_ts_pack_language_registry_available_languages"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_available_languages"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_available_languages"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_registry_available_languages (tried: ts_pack_language_registry_available_languages, _ts_pack_language_registry_available_languages). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Two addresses in, long out: (long) invokeExact(MemorySegment, MemorySegment); the result
        // is a long, as with the other yes/no handles.
        TS_PACK_LANGUAGE_REGISTRY_HAS_PARSER = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_has_parser")
                        .or(() -> LIB.find("_ts_pack_language_registry_has_parser"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_has_parser"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_has_parser"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_registry_has_parser (tried: ts_pack_language_registry_has_parser, _ts_pack_language_registry_has_parser). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Same shape as TS_PACK_LANGUAGE_REGISTRY_HAS_PARSER: (long) invokeExact(MemorySegment,
        // MemorySegment).
        TS_PACK_LANGUAGE_REGISTRY_HAS_LANGUAGE = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_has_language")
                        .or(() -> LIB.find("_ts_pack_language_registry_has_language"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_has_language"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_has_language"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_registry_has_language (tried: ts_pack_language_registry_has_language, _ts_pack_language_registry_has_language). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, long out: (long) invokeExact(MemorySegment).
        TS_PACK_LANGUAGE_REGISTRY_LANGUAGE_COUNT = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_language_count")
                        .or(() -> LIB.find("_ts_pack_language_registry_language_count"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_language_count"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_language_count"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_registry_language_count (tried: ts_pack_language_registry_language_count, _ts_pack_language_registry_language_count). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Three addresses in, one address out: (MemorySegment) invokeExact(MemorySegment,
        // MemorySegment, MemorySegment). This is the widest address-only descriptor in the class.
        TS_PACK_LANGUAGE_REGISTRY_PROCESS = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_process")
                        .or(() -> LIB.find("_ts_pack_language_registry_process"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_process"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_process"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_language_registry_process (tried: ts_pack_language_registry_process, _ts_pack_language_registry_process). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_NODE_KIND = LINKER.downcallHandle(
                LIB.find("ts_pack_node_kind")
                        .or(() -> LIB.find("_ts_pack_node_kind"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_kind"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_kind"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_kind (tried: ts_pack_node_kind, _ts_pack_node_kind). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, long out. The numeric ID reaches Java as a 64-bit long.
        TS_PACK_NODE_KIND_ID = LINKER.downcallHandle(
                LIB.find("ts_pack_node_kind_id")
                        .or(() -> LIB.find("_ts_pack_node_kind_id"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_kind_id"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_kind_id"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_kind_id (tried: ts_pack_node_kind_id, _ts_pack_node_kind_id). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), which gives a byte offset as a long.
        TS_PACK_NODE_START_BYTE = LINKER.downcallHandle(
                LIB.find("ts_pack_node_start_byte")
                        .or(() -> LIB.find("_ts_pack_node_start_byte"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_start_byte"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_start_byte"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_start_byte (tried: ts_pack_node_start_byte, _ts_pack_node_start_byte). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Same shape as TS_PACK_NODE_START_BYTE: (long) invokeExact(MemorySegment).
        TS_PACK_NODE_END_BYTE = LINKER.downcallHandle(
                LIB.find("ts_pack_node_end_byte")
                        .or(() -> LIB.find("_ts_pack_node_end_byte"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_end_byte"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_end_byte"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_end_byte (tried: ts_pack_node_end_byte, _ts_pack_node_end_byte). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Address in, address out; the result is a pointer, not the two numbers themselves.
        TS_PACK_NODE_BYTE_RANGE = LINKER.downcallHandle(
                LIB.find("ts_pack_node_byte_range")
                        .or(() -> LIB.find("_ts_pack_node_byte_range"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_byte_range"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_byte_range"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_byte_range (tried: ts_pack_node_byte_range, _ts_pack_node_byte_range). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_NODE_START_POSITION = LINKER.downcallHandle(
                LIB.find("ts_pack_node_start_position")
                        .or(() -> LIB.find("_ts_pack_node_start_position"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_start_position"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_start_position"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_start_position (tried: ts_pack_node_start_position, _ts_pack_node_start_position). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Same shape as TS_PACK_NODE_START_POSITION.
        TS_PACK_NODE_END_POSITION = LINKER.downcallHandle(
                LIB.find("ts_pack_node_end_position")
                        .or(() -> LIB.find("_ts_pack_node_end_position"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_end_position"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_end_position"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_end_position (tried: ts_pack_node_end_position, _ts_pack_node_end_position). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, long out: (long) invokeExact(MemorySegment). This handle and the four yes/no
        // node handles after it all return a long, not a boolean.
        TS_PACK_NODE_IS_NAMED = LINKER.downcallHandle(
                LIB.find("ts_pack_node_is_named")
                        .or(() -> LIB.find("_ts_pack_node_is_named"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_is_named"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_named"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_is_named (tried: ts_pack_node_is_named, _ts_pack_node_is_named). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment).
        TS_PACK_NODE_IS_ERROR = LINKER.downcallHandle(
                LIB.find("ts_pack_node_is_error")
                        .or(() -> LIB.find("_ts_pack_node_is_error"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_is_error"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_error"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_is_error (tried: ts_pack_node_is_error, _ts_pack_node_is_error). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment).
        TS_PACK_NODE_IS_MISSING = LINKER.downcallHandle(
                LIB.find("ts_pack_node_is_missing")
                        .or(() -> LIB.find("_ts_pack_node_is_missing"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_is_missing"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_missing"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_is_missing (tried: ts_pack_node_is_missing, _ts_pack_node_is_missing). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment).
        TS_PACK_NODE_IS_EXTRA = LINKER.downcallHandle(
                LIB.find("ts_pack_node_is_extra")
                        .or(() -> LIB.find("_ts_pack_node_is_extra"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_is_extra"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_is_extra"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_is_extra (tried: ts_pack_node_is_extra, _ts_pack_node_is_extra). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment).
        TS_PACK_NODE_HAS_ERROR = LINKER.downcallHandle(
                LIB.find("ts_pack_node_has_error")
                        .or(() -> LIB.find("_ts_pack_node_has_error"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_has_error"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_has_error"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_has_error (tried: ts_pack_node_has_error, _ts_pack_node_has_error). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_NODE_PARENT = LINKER.downcallHandle(
                LIB.find("ts_pack_node_parent")
                        .or(() -> LIB.find("_ts_pack_node_parent"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_parent"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_parent"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_parent (tried: ts_pack_node_parent, _ts_pack_node_parent). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment, int). The index is a 32-bit JAVA_INT while
        // TS_PACK_NODE_CHILD_COUNT returns a 64-bit long, so a count must be cast to int before it
        // is passed as an index; passing a long here makes invokeExact throw
        // WrongMethodTypeException.
        TS_PACK_NODE_CHILD = LINKER.downcallHandle(
                LIB.find("ts_pack_node_child")
                        .or(() -> LIB.find("_ts_pack_node_child"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_child"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_child"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_child (tried: ts_pack_node_child, _ts_pack_node_child). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT)
        );
        // Address in, long out: (long) invokeExact(MemorySegment).
        TS_PACK_NODE_CHILD_COUNT = LINKER.downcallHandle(
                LIB.find("ts_pack_node_child_count")
                        .or(() -> LIB.find("_ts_pack_node_child_count"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_child_count"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_child_count"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_child_count (tried: ts_pack_node_child_count, _ts_pack_node_child_count). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Same (MemorySegment, int) parameters as TS_PACK_NODE_CHILD, with the same need to narrow
        // the long from TS_PACK_NODE_NAMED_CHILD_COUNT.
        TS_PACK_NODE_NAMED_CHILD = LINKER.downcallHandle(
                LIB.find("ts_pack_node_named_child")
                        .or(() -> LIB.find("_ts_pack_node_named_child"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_named_child"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_named_child"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_named_child (tried: ts_pack_node_named_child, _ts_pack_node_named_child). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT)
        );
        // (long) invokeExact(MemorySegment).
        TS_PACK_NODE_NAMED_CHILD_COUNT = LINKER.downcallHandle(
                LIB.find("ts_pack_node_named_child_count")
                        .or(() -> LIB.find("_ts_pack_node_named_child_count"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_named_child_count"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_named_child_count"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_named_child_count (tried: ts_pack_node_named_child_count, _ts_pack_node_named_child_count). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Two addresses in, address out: (MemorySegment) invokeExact(MemorySegment,
        // MemorySegment).
        TS_PACK_NODE_CHILD_BY_FIELD_NAME = LINKER.downcallHandle(
                LIB.find("ts_pack_node_child_by_field_name")
                        .or(() -> LIB.find("_ts_pack_node_child_by_field_name"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_child_by_field_name"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_child_by_field_name"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_child_by_field_name (tried: ts_pack_node_child_by_field_name, _ts_pack_node_child_by_field_name). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_NODE_TO_SEXP = LINKER.downcallHandle(
                LIB.find("ts_pack_node_to_sexp")
                        .or(() -> LIB.find("_ts_pack_node_to_sexp"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_to_sexp"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_to_sexp"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_to_sexp (tried: ts_pack_node_to_sexp, _ts_pack_node_to_sexp). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_NODE_WALK = LINKER.downcallHandle(
                LIB.find("ts_pack_node_walk")
                        .or(() -> LIB.find("_ts_pack_node_walk"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_walk"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_walk"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_node_walk (tried: ts_pack_node_walk, _ts_pack_node_walk). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // No arguments, address out: (MemorySegment) invokeExact().
        TS_PACK_PARSER_NEW = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_new")
                        .or(() -> LIB.find("_ts_pack_parser_new"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_new"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_new"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_parser_new (tried: ts_pack_parser_new, _ts_pack_parser_new). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        // Address and long in, nothing out: a plain invokeExact(MemorySegment, long) statement. An
        // int argument must be widened before the call, since invokeExact does not convert it.
        TS_PACK_PARSER_SET_MAX_SOURCE_BYTES = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_set_max_source_bytes")
                        .or(() -> LIB.find("_ts_pack_parser_set_max_source_bytes"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_set_max_source_bytes"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_set_max_source_bytes"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_parser_set_max_source_bytes (tried: ts_pack_parser_set_max_source_bytes, _ts_pack_parser_set_max_source_bytes). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );
        // Same (MemorySegment, long) void shape as TS_PACK_PARSER_SET_MAX_SOURCE_BYTES.
        TS_PACK_PARSER_SET_PARSE_TIMEOUT_MS = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_set_parse_timeout_ms")
                        .or(() -> LIB.find("_ts_pack_parser_set_parse_timeout_ms"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_set_parse_timeout_ms"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_set_parse_timeout_ms"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_parser_set_parse_timeout_ms (tried: ts_pack_parser_set_parse_timeout_ms, _ts_pack_parser_set_parse_timeout_ms). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );
        // Two addresses in, nothing out: a plain invokeExact(MemorySegment, MemorySegment)
        // statement.
        TS_PACK_PARSER_SET_LANGUAGE = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_set_language")
                        .or(() -> LIB.find("_ts_pack_parser_set_language"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_set_language"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_set_language"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_parser_set_language (tried: ts_pack_parser_set_language, _ts_pack_parser_set_language). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Two addresses in, address out: (MemorySegment) invokeExact(MemorySegment,
        // MemorySegment).
        TS_PACK_PARSER_PARSE = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_parse")
                        .or(() -> LIB.find("_ts_pack_parser_parse"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_parse"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_parse"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_parser_parse (tried: ts_pack_parser_parse, _ts_pack_parser_parse). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment, MemorySegment, long). This is the only parse
        // handle with a separate long after the two pointers.
        TS_PACK_PARSER_PARSE_BYTES = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_parse_bytes")
                        .or(() -> LIB.find("_ts_pack_parser_parse_bytes"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_parse_bytes"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_parse_bytes"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_parser_parse_bytes (tried: ts_pack_parser_parse_bytes, _ts_pack_parser_parse_bytes). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_LONG)
        );
        // One address in, nothing out: a plain invokeExact(MemorySegment) statement.
        TS_PACK_PARSER_RESET = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_reset")
                        .or(() -> LIB.find("_ts_pack_parser_reset"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_reset"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_reset"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_parser_reset (tried: ts_pack_parser_reset, _ts_pack_parser_reset). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_TREE_ROOT_NODE = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_root_node")
                        .or(() -> LIB.find("_ts_pack_tree_root_node"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_root_node"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_root_node"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_tree_root_node (tried: ts_pack_tree_root_node, _ts_pack_tree_root_node). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_TREE_WALK = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_walk")
                        .or(() -> LIB.find("_ts_pack_tree_walk"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_walk"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_walk"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_tree_walk (tried: ts_pack_tree_walk, _ts_pack_tree_walk). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_TREE_CURSOR_NODE = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_cursor_node")
                        .or(() -> LIB.find("_ts_pack_tree_cursor_node"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_node"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_node"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_tree_cursor_node (tried: ts_pack_tree_cursor_node, _ts_pack_tree_cursor_node). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Address in, long out. The three cursor-move handles return a long, not a boolean, so a
        // caller must compare the value itself.
        TS_PACK_TREE_CURSOR_GOTO_FIRST_CHILD = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_cursor_goto_first_child")
                        .or(() -> LIB.find("_ts_pack_tree_cursor_goto_first_child"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_goto_first_child"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_goto_first_child"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_tree_cursor_goto_first_child (tried: ts_pack_tree_cursor_goto_first_child, _ts_pack_tree_cursor_goto_first_child). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment), the same shape as the other cursor moves.
        TS_PACK_TREE_CURSOR_GOTO_PARENT = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_cursor_goto_parent")
                        .or(() -> LIB.find("_ts_pack_tree_cursor_goto_parent"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_goto_parent"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_goto_parent"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_tree_cursor_goto_parent (tried: ts_pack_tree_cursor_goto_parent, _ts_pack_tree_cursor_goto_parent). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // (long) invokeExact(MemorySegment).
        TS_PACK_TREE_CURSOR_GOTO_NEXT_SIBLING = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_cursor_goto_next_sibling")
                        .or(() -> LIB.find("_ts_pack_tree_cursor_goto_next_sibling"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_goto_next_sibling"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_goto_next_sibling"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_tree_cursor_goto_next_sibling (tried: ts_pack_tree_cursor_goto_next_sibling, _ts_pack_tree_cursor_goto_next_sibling). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.ADDRESS)
        );
        // Address in, address out: (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_TREE_CURSOR_FIELD_NAME = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_cursor_field_name")
                        .or(() -> LIB.find("_ts_pack_tree_cursor_field_name"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_field_name"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_field_name"))
                        .orElseThrow(() -> new ExceptionInInitializerError("Native symbol not found: ts_pack_tree_cursor_field_name (tried: ts_pack_tree_cursor_field_name, _ts_pack_tree_cursor_field_name). Ensure the native library was compiled with this function exported. If this is an optional feature, check that all required features are enabled.")),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Unlike every handle above, this one is looked up only in LIB and only under its exact
        // name, with no underscore spelling and no default-lookup step, and the found segment goes
        // straight to downcallHandle. It is called as (long) invokeExact() with no arguments.
        TS_PACK_LAST_ERROR_CODE = LINKER.downcallHandle(
                LIB.find("ts_pack_last_error_code").orElse(null),
                FunctionDescriptor.of(ValueLayout.JAVA_LONG)
        );
        // Looked up the same narrow way as TS_PACK_LAST_ERROR_CODE. It is called as
        // (MemorySegment) invokeExact() and returns a zero-length segment.
        TS_PACK_LAST_ERROR_CONTEXT = LINKER.downcallHandle(
                LIB.find("ts_pack_last_error_context").orElse(null),
                FunctionDescriptor.of(ValueLayout.ADDRESS)
        );
        // Every lookup from here through TS_PACK_TREE_CURSOR_FREE ends in a bare orElseThrow().
        // The handles come as pairs: a from_json handle of (MemorySegment)
        // invokeExact(MemorySegment) and a free handle called as a plain
        // invokeExact(MemorySegment) statement.
        TS_PACK_BYTE_RANGE_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_byte_range_from_json")
                        .or(() -> LIB.find("_ts_pack_byte_range_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_byte_range_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_byte_range_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Void result with one address; this is the release handle for what
        // TS_PACK_BYTE_RANGE_FROM_JSON returns.
        TS_PACK_BYTE_RANGE_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_byte_range_free")
                        .or(() -> LIB.find("_ts_pack_byte_range_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_byte_range_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_byte_range_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_CHUNK_CONTEXT_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_chunk_context_from_json")
                        .or(() -> LIB.find("_ts_pack_chunk_context_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_chunk_context_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_chunk_context_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Plain invokeExact(MemorySegment) statement.
        TS_PACK_CHUNK_CONTEXT_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_chunk_context_free")
                        .or(() -> LIB.find("_ts_pack_chunk_context_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_chunk_context_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_chunk_context_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_CODE_CHUNK_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_code_chunk_from_json")
                        .or(() -> LIB.find("_ts_pack_code_chunk_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_code_chunk_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_code_chunk_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Plain invokeExact(MemorySegment) statement.
        TS_PACK_CODE_CHUNK_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_code_chunk_free")
                        .or(() -> LIB.find("_ts_pack_code_chunk_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_code_chunk_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_code_chunk_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_COMMENT_INFO_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_comment_info_from_json")
                        .or(() -> LIB.find("_ts_pack_comment_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_comment_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_comment_info_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        // Plain invokeExact(MemorySegment) statement.
        TS_PACK_COMMENT_INFO_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_comment_info_free")
                        .or(() -> LIB.find("_ts_pack_comment_info_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_comment_info_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_comment_info_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_DATA_ATTRIBUTE_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_data_attribute_from_json")
                        .or(() -> LIB.find("_ts_pack_data_attribute_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_data_attribute_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_data_attribute_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_DATA_ATTRIBUTE_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_data_attribute_free")
                        .or(() -> LIB.find("_ts_pack_data_attribute_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_data_attribute_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_data_attribute_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_DATA_NODE_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_data_node_from_json")
                        .or(() -> LIB.find("_ts_pack_data_node_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_data_node_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_data_node_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_DATA_NODE_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_data_node_free")
                        .or(() -> LIB.find("_ts_pack_data_node_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_data_node_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_data_node_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_DIAGNOSTIC_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_diagnostic_from_json")
                        .or(() -> LIB.find("_ts_pack_diagnostic_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_diagnostic_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_diagnostic_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_DIAGNOSTIC_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_diagnostic_free")
                        .or(() -> LIB.find("_ts_pack_diagnostic_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_diagnostic_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_diagnostic_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_DOC_SECTION_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_doc_section_from_json")
                        .or(() -> LIB.find("_ts_pack_doc_section_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_doc_section_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_doc_section_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_DOC_SECTION_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_doc_section_free")
                        .or(() -> LIB.find("_ts_pack_doc_section_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_doc_section_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_doc_section_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_DOCSTRING_INFO_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_docstring_info_from_json")
                        .or(() -> LIB.find("_ts_pack_docstring_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_docstring_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_docstring_info_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_DOCSTRING_INFO_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_docstring_info_free")
                        .or(() -> LIB.find("_ts_pack_docstring_info_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_docstring_info_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_docstring_info_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Void result with one address. This release handle sits in the bare orElseThrow() block,
        // unlike TS_PACK_DOWNLOAD_MANAGER_NEW, whose lookup gives the descriptive error.
        TS_PACK_DOWNLOAD_MANAGER_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_download_manager_free")
                        .or(() -> LIB.find("_ts_pack_download_manager_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_download_manager_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_download_manager_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_EXPORT_INFO_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_export_info_from_json")
                        .or(() -> LIB.find("_ts_pack_export_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_export_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_export_info_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_EXPORT_INFO_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_export_info_free")
                        .or(() -> LIB.find("_ts_pack_export_info_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_export_info_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_export_info_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_FILE_METRICS_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_file_metrics_from_json")
                        .or(() -> LIB.find("_ts_pack_file_metrics_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_file_metrics_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_file_metrics_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_FILE_METRICS_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_file_metrics_free")
                        .or(() -> LIB.find("_ts_pack_file_metrics_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_file_metrics_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_file_metrics_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_IMPORT_INFO_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_import_info_from_json")
                        .or(() -> LIB.find("_ts_pack_import_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_import_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_import_info_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_IMPORT_INFO_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_import_info_free")
                        .or(() -> LIB.find("_ts_pack_import_info_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_import_info_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_import_info_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Void result with one address: a plain invokeExact(MemorySegment) statement.
        TS_PACK_LANGUAGE_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_language_free")
                        .or(() -> LIB.find("_ts_pack_language_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Void result with one address, the release handle for what TS_PACK_LANGUAGE_REGISTRY_NEW
        // returns.
        TS_PACK_LANGUAGE_REGISTRY_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_language_registry_free")
                        .or(() -> LIB.find("_ts_pack_language_registry_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_language_registry_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_language_registry_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Void result with one address.
        TS_PACK_NODE_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_node_free")
                        .or(() -> LIB.find("_ts_pack_node_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_node_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_node_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_PACK_CONFIG_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_pack_config_from_json")
                        .or(() -> LIB.find("_ts_pack_pack_config_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_pack_config_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_pack_config_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_PACK_CONFIG_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_pack_config_free")
                        .or(() -> LIB.find("_ts_pack_pack_config_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_pack_config_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_pack_config_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Void result with one address, the release handle for what TS_PACK_PARSER_NEW returns.
        TS_PACK_PARSER_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_parser_free")
                        .or(() -> LIB.find("_ts_pack_parser_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_parser_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_parser_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_POINT_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_point_from_json")
                        .or(() -> LIB.find("_ts_pack_point_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_point_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_point_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_POINT_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_point_free")
                        .or(() -> LIB.find("_ts_pack_point_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_point_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_point_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_PROCESS_CONFIG_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_process_config_from_json")
                        .or(() -> LIB.find("_ts_pack_process_config_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_process_config_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_process_config_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_PROCESS_CONFIG_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_process_config_free")
                        .or(() -> LIB.find("_ts_pack_process_config_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_process_config_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_process_config_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_PROCESS_RESULT_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_process_result_from_json")
                        .or(() -> LIB.find("_ts_pack_process_result_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_process_result_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_process_result_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_PROCESS_RESULT_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_process_result_free")
                        .or(() -> LIB.find("_ts_pack_process_result_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_process_result_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_process_result_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_SPAN_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_span_from_json")
                        .or(() -> LIB.find("_ts_pack_span_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_span_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_span_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_SPAN_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_span_free")
                        .or(() -> LIB.find("_ts_pack_span_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_span_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_span_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_STRUCTURE_ITEM_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_structure_item_from_json")
                        .or(() -> LIB.find("_ts_pack_structure_item_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_structure_item_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_structure_item_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_STRUCTURE_ITEM_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_structure_item_free")
                        .or(() -> LIB.find("_ts_pack_structure_item_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_structure_item_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_structure_item_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_SYMBOL_INFO_FROM_JSON = LINKER.downcallHandle(
                LIB.find("ts_pack_symbol_info_from_json")
                        .or(() -> LIB.find("_ts_pack_symbol_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_symbol_info_from_json"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_symbol_info_from_json"))
                        .orElseThrow(),
                FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS)
        );
        TS_PACK_SYMBOL_INFO_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_symbol_info_free")
                        .or(() -> LIB.find("_ts_pack_symbol_info_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_symbol_info_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_symbol_info_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Void result with one address.
        TS_PACK_TREE_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_free")
                        .or(() -> LIB.find("_ts_pack_tree_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );
        // Void result with one address; this is the last handle built with the bare orElseThrow().
        TS_PACK_TREE_CURSOR_FREE = LINKER.downcallHandle(
                LIB.find("ts_pack_tree_cursor_free")
                        .or(() -> LIB.find("_ts_pack_tree_cursor_free"))
                        .or(() -> LINKER.defaultLookup().find("ts_pack_tree_cursor_free"))
                        .or(() -> LINKER.defaultLookup().find("_ts_pack_tree_cursor_free"))
                        .orElseThrow(),
                FunctionDescriptor.ofVoid(ValueLayout.ADDRESS)
        );

        // Unlike the handles above, this field is left null instead of failing initialization when
        // LIB has no symbol under this exact name; no underscore spelling or default lookup is
        // tried. Code that calls it must check for null first. When present, it is called as
        // (MemorySegment) invokeExact(MemorySegment).
        TS_PACK_PROCESS_RESULT_TO_JSON = LIB.find("ts_pack_process_result_to_json")
                .map(s -> LINKER.downcallHandle(s,
                        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))).orElse(null);
        // Optional in the same way as TS_PACK_PROCESS_RESULT_TO_JSON: null unless LIB has this
        // exact name.
        TS_PACK_BYTE_RANGE_TO_JSON = LIB.find("ts_pack_byte_range_to_json")
                .map(s -> LINKER.downcallHandle(s,
                        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))).orElse(null);
        // Optional in the same way, and built the same way: map links the symbol only when find
        // returned one.
        TS_PACK_POINT_TO_JSON = LIB.find("ts_pack_point_to_json")
                .map(s -> LINKER.downcallHandle(s,
                        FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.ADDRESS))).orElse(null);
    }

    /**
     * Returns the absolute path of the library file it loaded, or null when System.loadLibrary
     * loaded it but the file could not be found afterwards. The sources are tried in a fixed
     * order: explicit path, explicit directory, bundled resources unless skipped, then
     * java.library.path; the first that loads wins. It throws UnsatisfiedLinkError when a
     * configured path is invalid or when every route fails.
     */
    private static Path loadNativeLibrary() {
        // The empty-string defaults keep the contains checks below from failing when a property is
        // absent. Lowercasing with Locale.ROOT avoids locale rules such as the Turkish dotless i,
        // which could otherwise change how 'win' or 'mac' is matched.
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String osArch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);

        String libName;
        String libExt;
        // Mac is tested before Windows because 'darwin' contains 'win'; in the other order a
        // Darwin os.name would pick the .dll branch. Any other OS falls to the .so branch.
        if (osName.contains("mac") || osName.contains("darwin")) {
            libName = "libts_pack_core_ffi";
            libExt = ".dylib";
        } else if (osName.contains("win")) {
            libName = "ts_pack_core_ffi";
            libExt = ".dll";
        } else {
            libName = "libts_pack_core_ffi";
            libExt = ".so";
        }

        // Example: os.name 'Linux' with os.arch 'amd64' gives 'linux-x86_64', so nativesDir is
        // '/natives/linux-x86_64' and the resource looked up is
        // '/natives/linux-x86_64/libts_pack_core_ffi.so'.
        String nativesRid = resolveNativesRid(osName, osArch);
        String nativesDir = NATIVES_RESOURCE_ROOT + "/" + nativesRid;

        // The property is checked before the environment variable, and blank values count as
        // unset, so an empty -D flag does not hide a valid environment value.
        String explicitPath =
                firstNonBlank(System.getProperty(LIBRARY_PATH_PROPERTY), System.getenv(LIBRARY_PATH_ENV));
        if (explicitPath != null) {
            // The result is returned directly. A configured file that is absent or fails to load
            // throws from loadAbsolutePath, and the later sources are not tried.
            return loadAbsolutePath(Paths.get(explicitPath));
        }

        // Also checked property first, then environment, with blank meaning unset.
        String explicitDirectory =
                firstNonBlank(System.getProperty(LIBRARY_DIRECTORY_PROPERTY), System.getenv(LIBRARY_DIRECTORY_ENV));
        if (explicitDirectory != null) {
            // Paths.get joins the directory and the file name, so '/opt/ts' on macOS becomes
            // '/opt/ts/libts_pack_core_ffi.dylib'. A relative directory is resolved against the
            // working directory inside loadAbsolutePath.
            return loadAbsolutePath(Paths.get(explicitDirectory, libName + libExt));
        }

        String skipBundledValue =
                firstNonBlank(System.getProperty(SKIP_BUNDLED_PROPERTY), System.getenv(SKIP_BUNDLED_ENV));
        // Boolean.parseBoolean(null) is false, so when neither skip setting is present the bundled
        // resources are tried.
        if (!Boolean.parseBoolean(skipBundledValue)) {
            Path extracted = tryExtractAndLoadFromResources(nativesDir, libName, libExt);
            // null means either no resource exists for this platform or extraction or loading
            // failed, which tryExtractAndLoadFromResources has already logged; in both cases the
            // search goes on.
            if (extracted != null) {
                return extracted;
            }
        }

        // Fallback: try java.library.path via System.loadLibrary
        try {
            // System.loadLibrary maps the bare name to the platform file name and searches
            // java.library.path. It does not report which file it loaded, so that path is searched
            // for separately on the next line.
            System.loadLibrary("ts_pack_core_ffi");
            // This may return null even though loading succeeded; the static block then uses the
            // default lookup.
            return findLoadedLibraryPath(libName, libExt);
        } catch (UnsatisfiedLinkError e) {
            // Report the expected locations and fail
            String msg = "Failed to load ts_pack_core_ffi native library. Expected resource: "
                    + nativesDir + "/" + libName + libExt + " (RID: " + nativesRid + "). "
                    + "Ensure the library is bundled in the JAR under natives/{os-arch}/, "
                    + "place it on java.library.path, "
                    + "set -Dts_pack_core_ffi.library.path=/absolute/path, "
                    + "or set TS_PACK_CORE_FFI_LIB_PATH.";
            // The message gives the resource path that was looked for and the settings that would
            // point at a library. initCause keeps the original UnsatisfiedLinkError and its stack
            // trace attached for diagnosis.
            var out = new UnsatisfiedLinkError(msg + " Original error: " + e.getMessage());
            out.initCause(e);
            throw out;
        }
    }

    /**
     * Returns preferred if it has at least one non-whitespace character, otherwise fallback under
     * the same test, otherwise null. Example: a property of '  ' with an environment value
     * '/x/lib.so' gives '/x/lib.so'; two nulls or blanks give null, which callers read as not
     * configured. The chosen value is returned without trimming.
     */
    private static String firstNonBlank(String preferred, String fallback) {
        if (preferred != null && !preferred.isBlank()) {
            return preferred;
        }
        if (fallback != null && !fallback.isBlank()) {
            return fallback;
        }
        return null;
    }

    /**
     * Makes the path absolute against the working directory and collapses '.' and '..', so the
     * file that is loaded and the path reported in errors are the same. Example:
     * 'lib/../build/x.so' run from /work becomes /work/build/x.so.
     */
    private static Path loadAbsolutePath(Path configuredPath) {
        Path absolutePath = configuredPath.toAbsolutePath().normalize();
        // Files.isRegularFile follows symbolic links, so a link to the library passes. A directory
        // or a nonexistent path fails here with the normalized path in the message rather than
        // reaching System.load.
        if (!Files.isRegularFile(absolutePath)) {
            throw new UnsatisfiedLinkError("Configured native library does not exist: " + absolutePath);
        }
        // System.load accepts only absolute paths, which the normalization above guarantees.
        System.load(absolutePath.toString());
        // The static block opens this returned path with SymbolLookup.libraryLookup.
        return absolutePath;
    }

    /**
     * Collects every name from REQUIRED_SYMBOLS that LIB exports under neither spelling, and
     * throws once with the full list; it returns normally when none are absent. It reads the
     * static LIB, so it must run after LIB is assigned.
     */
    private static void validateRequiredSymbols(Path loadedLibraryPath) {
        var missing = new ArrayList<String>();
        for (String symbol : REQUIRED_SYMBOLS) {
            // A symbol counts as present if either spelling is found. The handle lookups later try
            // the same two spellings in LIB first, so this check agrees with what they find there.
            if (LIB.find(symbol).isEmpty() && LIB.find("_" + symbol).isEmpty()) {
                missing.add(symbol);
            }
        }
        if (missing.isEmpty()) {
            return;
        }

        // Example: with three names absent, the message reads 'exports N-3 of N required symbols',
        // where N is REQUIRED_SYMBOLS.length, followed by those three names in list order.
        int exportedCount = REQUIRED_SYMBOLS.length - missing.size();
        // null means LIB came from the default lookup after System.loadLibrary, so the message
        // names that route instead of a file.
        String loadedFrom = loadedLibraryPath == null
                ? "System.loadLibrary(ts_pack_core_ffi) / java.library.path"
                : loadedLibraryPath.toString();
        // Thrown inside the static block's try, so callers finally see it as the cause of an
        // ExceptionInInitializerError.
        throw new UnsatisfiedLinkError("The loaded ts_pack_core_ffi native library is stale relative to this binding: it exports "
                + exportedCount
                + " of "
                + REQUIRED_SYMBOLS.length
                + " required symbols. Missing: "
                + String.join(", ", missing)
                + ". Loaded from: "
                + loadedFrom
                + ". Rebuild the native library, point this binding at a current one with -Dts_pack_core_ffi.library.path=/absolute/path, or bypass bundled resources with -Dts_pack_core_ffi.skipBundled=true.");
    }

    /**
     * Extracts the platform directory from this class's code source and loads the library from it.
     * It returns the loaded absolute path, or null when no resource exists or anything fails; it
     * never throws.
     */
    private static Path tryExtractAndLoadFromResources(String nativesDir, String libName, String libExt) {
        String resourcePath = nativesDir + "/" + libName + libExt;
        // getResource is used only to test that this platform's library file is present. If it is
        // absent, nothing is extracted and the null return sends loadNativeLibrary on to
        // System.loadLibrary.
        URL resource = NativeLib.class.getResource(resourcePath);
        if (resource == null) {
            return null;
        }

        try {
            // The whole platform directory is extracted, not only the library file, so any other
            // files packaged next to it land in the same temporary directory.
            Path tempDir = extractOrReuseNativeDirectory(nativesDir);
            Path libPath = tempDir.resolve(libName + libExt);
            // This covers a directory that was extracted but lacks the expected file name. That
            // can happen because getResource searches the whole class loader, while extraction
            // reads only this class's own code source.
            if (!Files.exists(libPath)) {
                throw new UnsatisfiedLinkError("Missing extracted native library: " + libPath);
            }

            // Load extracted library and return its absolute path
            Path absPath = libPath.toAbsolutePath();
            // System.load needs the absolute path built on the line above; a load failure here is
            // caught below like any other.
            System.load(absPath.toString());
            return absPath;
        } catch (Exception | Error e) {
            LOGGER.log(System.Logger.Level.WARNING, "Failed to extract and load native library from resources", e);
            return null;
        }
    }

    /**
     * Returns a temporary directory holding every file under nativesDir in this class's code
     * source, reusing the last one when the code source and nativesDir match. It throws if the
     * location is unknown, cannot be read, or yields no files.
     */
    private static Path extractOrReuseNativeDirectory(String nativesDir) throws Exception {
        // The code source is the jar or the classes directory this class was loaded from;
        // extraction reads that location directly instead of going through the class loader.
        URL location = NativeLib.class.getProtectionDomain().getCodeSource().getLocation();
        if (location == null) {
            throw new IllegalStateException("Missing code source location for ts_pack_core_ffi JAR");
        }
        // toURI turns URL escapes such as %20 back into plain characters before Path.of builds the
        // path. Only URI schemes with an installed file-system provider can be turned into a Path
        // this way.
        Path codePath = Path.of(location.toURI());
        // Example: a jar at /app/lib/pack.jar and nativesDir '/natives/linux-x86_64' give the key
        // '/app/lib/pack.jar::/natives/linux-x86_64'.
        String key = codePath.toAbsolutePath() + "::" + nativesDir;

        // The check and the later cache update sit in one synchronized block, so two threads
        // asking for the same key cannot both extract.
        synchronized (NATIVE_EXTRACT_LOCK) {
            // A cache hit needs both a stored directory and an equal key; a different jar or
            // platform directory always extracts again.
            if (cachedExtractDir != null && key.equals(cachedExtractKey)) {
                return cachedExtractDir;
            }

            // Each cache miss creates a new directory whose name starts with
            // 'ts_pack_core_ffi_native' followed by a random part, so separate JVMs never share
            // extracted files.
            Path tempDir = Files.createTempDirectory("ts_pack_core_ffi_native");
            // This is registered before any file inside it. File.deleteOnExit deletes in the
            // reverse order of registration, so at exit the files are removed first and this
            // directory last, once it may be empty.
            tempDir.toFile().deleteOnExit();

            List<Path> extracted = extractNativeDirectory(codePath, nativesDir, tempDir);

            // An empty list means the natives directory is absent from the code source or holds
            // only directories. The new temporary directory is left in place and the cache is not
            // touched, so the next call starts again in a fresh directory.
            if (extracted.isEmpty()) {
                throw new IllegalStateException("No native files extracted from resources dir: " + nativesDir);
            }

            // Both fields are set only after a successful extraction and inside the lock, so a
            // reader never sees a key paired with another key's directory.
            cachedExtractKey = key;
            cachedExtractDir = tempDir;
            return tempDir;
        }
    }

    /**
     * Copies every regular file under nativesDir, from either a classes directory or a jar, into
     * destDir with its relative layout kept, and returns the files it wrote. destDir must already
     * exist.
     */
    private static List<Path> extractNativeDirectory(Path codePath, String nativesDir, Path destDir) throws Exception {
        // Precondition: the caller creates destDir. An absent directory or a plain file is
        // rejected here, before any copying starts.
        if (!Files.exists(destDir) || !Files.isDirectory(destDir)) {
            throw new IllegalArgumentException("Destination directory does not exist: " + destDir);
        }

        // Turns a resource path into the form jar entries and relative paths use:
        // '/natives/linux-x86_64' becomes 'natives/linux-x86_64/'. The trailing slash stops the
        // prefix from also matching entries under a sibling such as 'natives/linux-x86_64_extra/'.
        String prefix = nativesDir.startsWith("/") ? nativesDir.substring(1) : nativesDir;
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }

        // A directory code source means classes run unpacked, as from a build output folder; then
        // the natives tree is copied from the file system instead of read from a jar.
        if (Files.isDirectory(codePath)) {
            // Resolving the slash-ended prefix as a relative path gives codePath/natives/<platform
            // id>.
            Path nativesPath = codePath.resolve(prefix);
            if (!Files.exists(nativesPath) || !Files.isDirectory(nativesPath)) {
                // Returns an empty list instead of throwing; extractOrReuseNativeDirectory turns
                // that into its 'No native files extracted' error.
                return List.of();
            }

            return copyDirectory(nativesPath, destDir);
        }

        List<Path> extracted = new ArrayList<>();
        // Every jar entry is scanned, because JarFile cannot list entries by prefix.
        // try-with-resources closes the jar even if a copy fails partway through.
        try (var jar = new JarFile(codePath.toFile())) {
            var entries = jar.entries();
            while (entries.hasMoreElements()) {
                var entry = entries.nextElement();
                String name = entry.getName();
                // Directory entries are skipped; any directories the files need are created from
                // each file entry's parent path instead.
                if (name.startsWith(prefix) && !entry.isDirectory()) {
                    // Example: 'natives/linux-x86_64/libts_pack_core_ffi.so' gives
                    // 'libts_pack_core_ffi.so', and 'natives/linux-x86_64/sub/a.so' keeps
                    // 'sub/a.so'.
                    String relative = name.substring(prefix.length());
                    // Entry names come from the jar, so each one is checked to stay inside destDir
                    // before anything is written.
                    Path out = safeResolve(destDir, relative);
                    // Creates any subdirectory an entry name implies, such as 'sub' above; this
                    // does nothing when the parent is destDir itself.
                    Files.createDirectories(out.getParent());
                    try (var in = jar.getInputStream(entry)) {
                        // REPLACE_EXISTING lets a later entry with the same name overwrite an
                        // earlier one instead of failing with FileAlreadyExistsException.
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                    // Each file is registered for deletion after destDir was, so at exit it is
                    // deleted before destDir.
                    out.toFile().deleteOnExit();
                    extracted.add(out);
                }
            }
        }

        return extracted;
    }

    /**
     * Copies every non-directory path under srcDir into destDir, keeping relative paths, and
     * returns the copies in the order Files.walk visited them. try-with-resources closes the
     * stream and the directory handles that Files.walk keeps open.
     */
    private static List<Path> copyDirectory(Path srcDir, Path destDir) throws Exception {
        List<Path> copied = new ArrayList<>();
        try (Stream<Path> paths = Files.walk(srcDir)) {
            // Casting the stream's iterator to Iterable lets an ordinary for loop drive it. The
            // checked exceptions from Files.copy and createDirectories then propagate directly
            // instead of needing to be wrapped inside a lambda.
            for (Path src : (Iterable<Path>) paths::iterator) {
                // Files.walk returns srcDir itself first and every subdirectory along the way;
                // only files are copied, and their directories are recreated below.
                if (Files.isDirectory(src)) {
                    continue;
                }

                // Example: with srcDir /build/classes/natives/linux-x86_64 and a file at sub/a.so
                // below it, relative is 'sub/a.so'.
                Path relative = srcDir.relativize(src);
                // relative.toString uses the platform separator, which the same file system's
                // resolve inside safeResolve reads back correctly.
                Path out = safeResolve(destDir, relative.toString());
                Files.createDirectories(out.getParent());
                Files.copy(src, out, StandardCopyOption.REPLACE_EXISTING);
                out.toFile().deleteOnExit();
                copied.add(out);
            }
        }

        return copied;
    }

    /**
     * Returns destDir joined with relative, normalized, and rejects any result outside destDir.
     * Both sides are absolute and normalized, so '..' segments are collapsed before the
     * comparison. Example with destDir /tmp/d: 'a.so' gives /tmp/d/a.so, while '../x.so'
     * normalizes to /tmp/x.so and throws SecurityException.
     */
    private static Path safeResolve(Path destDir, String relative) throws Exception {
        Path normalizedDest = destDir.toAbsolutePath().normalize();
        Path out = normalizedDest.resolve(relative).normalize();
        // Path.startsWith compares whole name elements, so /tmp/d2/x.so does not count as inside
        // /tmp/d. An absolute relative value replaces destDir in resolve and is rejected here
        // unless it lies under destDir.
        if (!out.startsWith(normalizedDest)) {
            throw new SecurityException("Blocked extracting native file outside destination directory: " + relative);
        }
        return out;
    }

    /**
     * Builds the '<os>-<arch>' directory name used under NATIVES_RESOURCE_ROOT. Both arguments
     * arrive already lowercased, so every comparison below is against lowercase text.
     */
    private static String resolveNativesRid(String osName, String osArch) {
        boolean isMac = osName.contains("mac") || osName.contains("darwin");
        boolean isWindows = osName.contains("win");
        String arch;
        // The 64-bit ARM name depends on the OS: the same CPU maps to 'macos-arm64' but to
        // 'linux-aarch64' or 'windows-aarch64'.
        if (osArch.contains("aarch64") || osArch.contains("arm64")) {
            arch = isMac ? "arm64" : "aarch64";
        } else if (osArch.contains("x86_64") || osArch.contains("amd64")) {
            arch = "x86_64";
        } else {
            // Other architectures are kept, minus any character outside a-z, 0-9 and underscore.
            // 'ppc64le' stays 'ppc64le', while a value such as 'pa-risc' would become 'parisc'. If
            // every character were stripped, the id would end in a bare '-'.
            arch = osArch.replaceAll("[^a-z0-9_]+", "");
        }

        String os;
        // Only three OS names are produced; anything that is neither Mac nor Windows, FreeBSD
        // included, maps to 'linux'. The Mac test uses the same 'mac' or 'darwin' match as
        // loadNativeLibrary, so the file extension and the directory agree.
        if (isMac) {
            os = "macos";
        } else if (isWindows) {
            os = "windows";
        } else {
            os = "linux";
        }

        return os + "-" + arch;
    }

    /**
     * Returns the first java.library.path entry that contains the platform file name, or null.
     * This is a separate search, because System.loadLibrary does not report where it found the
     * library.
     */
    private static Path findLoadedLibraryPath(String fullLibName, String libExt) {
        String javaLibPath = System.getProperty("java.library.path");
        if (javaLibPath != null) {
            // File.pathSeparator is ':' on Unix-like systems and ';' on Windows. An empty entry,
            // as from '::', yields a bare file name that Files.exists resolves against the working
            // directory.
            for (String path : javaLibPath.split(File.pathSeparator)) {
                Path libPath = Paths.get(path, fullLibName + libExt);
                if (Files.exists(libPath)) {
                    try {
                        // toRealPath resolves symbolic links, so a link on the search path yields
                        // the actual library file. If it fails with IOException, the unresolved
                        // absolute path is used instead.
                        return libPath.toRealPath();
                    } catch (IOException e) {
                        return libPath.toAbsolutePath();
                    }
                }
            }
        }
        // Reached when no entry holds the file; the static block then falls back to the default
        // lookup.
        return null;
    }

    /**
     * Maps a native error code to one exception subclass, passing the message unchanged. Codes 1,
     * 2, 3, 5 and 100 through 112 each choose a fixed subclass; any other value, such as 0 or 999,
     * yields the base TreeSitterLanguagePackRsException built with the code and message. Example:
     * errCode 107 with message 'm' produces a ParseTimeoutException('m').
     */
    static TreeSitterLanguagePackRsException lastErrorException(int errCode, String msg) {
        TreeSitterLanguagePackRsException e;
        switch (errCode) {
            case 1 -> e = new ConversionErrorException(msg);
            case 2 -> e = new CoreErrorException(msg);
            case 3 -> e = new PanicException(msg);
            case 5 -> e = new OperationCancelledException(msg);
            case 100 -> e = new LanguageNotFoundException(msg);
            case 101 -> e = new DynamicLoadException(msg);
            case 102 -> e = new NullLanguagePointerException(msg);
            case 103 -> e = new ParserSetupException(msg);
            case 104 -> e = new LockPoisonedException(msg);
            case 105 -> e = new ConfigException(msg);
            case 106 -> e = new ParseFailedException(msg);
            case 107 -> e = new ParseTimeoutException(msg);
            case 108 -> e = new QueryErrorException(msg);
            case 109 -> e = new InvalidRangeException(msg);
            case 110 -> e = new DownloadException(msg);
            case 111 -> e = new ChecksumMismatchException(msg);
            case 112 -> e = new CacheLockException(msg);
            default -> e = new TreeSitterLanguagePackRsException(errCode, msg);
        }
        // Every branch, the default included, goes through
        // TreeSitterLanguagePackRsException.withNativeCode with the same errCode, and that call's
        // return value is what the caller receives.
        return TreeSitterLanguagePackRsException.withNativeCode(e, errCode);
    }
}
