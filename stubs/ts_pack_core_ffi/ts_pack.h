/*
 * Stand-in for the ts_pack_core_ffi native library (not the real one): declarations shared by
 * its C files. It exports the ts_pack_* functions the Java binding calls, doing the work on the
 * tree-sitter runtime and grammars from their npm packages, with JSON through cJSON.
 */
#ifndef TS_PACK_H
#define TS_PACK_H

#include <limits.h>
#include <stddef.h>
#include <stdint.h>

#include <cjson/cJSON.h>
#include <tree_sitter/api.h>

/* The codes NativeLib.lastErrorException maps to exception types. */
enum {
    ERR_CONVERSION = 1,
    ERR_LANGUAGE_NOT_FOUND = 100,
    ERR_DYNAMIC_LOAD = 101,
    ERR_PARSER_SETUP = 103,
    ERR_CONFIG = 105,
    ERR_PARSE_FAILED = 106,
    ERR_PARSE_TIMEOUT = 107,
    ERR_DOWNLOAD = 110
};

/* Clears the calling thread's last error; every entry point starts with it. */
void tsp_clear_error(void);
int64_t ts_pack_last_error_code(void);
/* Sets the calling thread's last error code and message. */
void tsp_set_error(int64_t code, const char *fmt, ...);
/* Copies the cache dir that configure set, or the default one, into out. */
void tsp_current_cache(char out[PATH_MAX]);
/* Downloads the language into cache_dir when it is missing there and loads it; NULL with the
 * error set when it is unknown or cannot be loaded. Loaded languages stay loaded. */
const TSLanguage *tsp_load_language(const char *cache_dir, const char *name);
/* Parses with a source size limit and a timeout (0 for none of either); NULL with the error set. */
TSTree *tsp_parse(TSParser *parser, const char *source, size_t len, int64_t max_bytes, int64_t timeout_ms);
/* Processes the source as the ProcessConfig JSON says; the ProcessResult JSON, or NULL with the
 * error set. */
cJSON *tsp_process(const char *cache_dir, const char *source, const cJSON *config);

#endif
