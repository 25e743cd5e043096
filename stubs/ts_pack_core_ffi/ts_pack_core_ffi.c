/*
 * Stand-in for the ts_pack_core_ffi native library (not the real one): errors, strings, the
 * parser repository and cache, downloads, language loading, detection, queries, the language
 * registry, the download manager and the JSON handles. The parser repository is a folder with
 * manifest.json, one shared library per language and queries/<language>/<kind>.scm; it is
 * TS_PACK_PARSER_REPOSITORY, else the parsers folder beside this library.
 */
#define _GNU_SOURCE
#include "ts_pack.h"

#include <dlfcn.h>
#include <errno.h>
#include <ftw.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <unistd.h>

#ifndef TS_PACK_VERSION
#define TS_PACK_VERSION "0.1.0"
#endif

/* ---- errors and strings ---- */

static __thread int64_t last_code;
static __thread char last_message[1024];

void tsp_clear_error(void) {
    last_code = 0;
    last_message[0] = '\0';
}

void tsp_set_error(int64_t code, const char *fmt, ...) {
    va_list args;
    va_start(args, fmt);
    vsnprintf(last_message, sizeof last_message, fmt, args);
    va_end(args);
    last_code = code;
}

int64_t ts_pack_last_error_code(void) { return last_code; }

const char *ts_pack_last_error_context(void) { return last_code ? last_message : NULL; }

void ts_pack_free_string(char *s) { free(s); }

static char *dup_or_null(const char *s) { return s ? strdup(s) : NULL; }

static int64_t len_or_zero(char *s) {
    int64_t len = s ? (int64_t) strlen(s) : 0;
    free(s);
    return len;
}

static char *read_file(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *data = malloc((size_t) size + 1);
    size_t got = fread(data, 1, (size_t) size, f);
    fclose(f);
    data[got] = '\0';
    return data;
}

static int file_exists(const char *path) {
    struct stat st;
    return stat(path, &st) == 0 && S_ISREG(st.st_mode);
}

/* ---- JSON handles ---- */

static cJSON *parse_json(const char *json) {
    tsp_clear_error();
    cJSON *value = json ? cJSON_Parse(json) : NULL;
    if (!value) tsp_set_error(ERR_CONVERSION, "invalid JSON: %.200s", json ? json : "(null)");
    return value;
}

#define JSON_HANDLE(name) \
    cJSON *ts_pack_##name##_from_json(const char *json) { return parse_json(json); } \
    void ts_pack_##name##_free(cJSON *value) { cJSON_Delete(value); }

JSON_HANDLE(byte_range)
JSON_HANDLE(chunk_context)
JSON_HANDLE(code_chunk)
JSON_HANDLE(comment_info)
JSON_HANDLE(data_attribute)
JSON_HANDLE(data_node)
JSON_HANDLE(diagnostic)
JSON_HANDLE(doc_section)
JSON_HANDLE(docstring_info)
JSON_HANDLE(export_info)
JSON_HANDLE(file_metrics)
JSON_HANDLE(import_info)
JSON_HANDLE(pack_config)
JSON_HANDLE(point)
JSON_HANDLE(process_config)
JSON_HANDLE(process_result)
JSON_HANDLE(span)
JSON_HANDLE(structure_item)
JSON_HANDLE(symbol_info)

static char *print_json(const cJSON *value) {
    tsp_clear_error();
    return cJSON_PrintUnformatted(value);
}

char *ts_pack_process_result_to_json(const cJSON *value) { return print_json(value); }
char *ts_pack_byte_range_to_json(const cJSON *value) { return print_json(value); }
char *ts_pack_point_to_json(const cJSON *value) { return print_json(value); }

/* Prints the JSON list and deletes it. */
static char *take_list(cJSON *list) {
    char *out = cJSON_PrintUnformatted(list);
    cJSON_Delete(list);
    return out;
}

/* ---- parser repository ---- */

static const char *repository(void) {
    static char beside_library[PATH_MAX];
    const char *env = getenv("TS_PACK_PARSER_REPOSITORY");
    if (env && *env) return env;
    if (!beside_library[0]) {
        Dl_info info;
        if (dladdr((void *) repository, &info) && info.dli_fname) {
            snprintf(beside_library, sizeof beside_library, "%s", info.dli_fname);
            char *slash = strrchr(beside_library, '/');
            size_t keep = slash ? (size_t) (slash + 1 - beside_library) : 0;
            snprintf(beside_library + keep, sizeof beside_library - keep, "parsers");
        }
    }
    return beside_library;
}

/* The parsed manifest, or NULL with code 110 set. */
static cJSON *manifest(void) {
    char path[PATH_MAX];
    snprintf(path, sizeof path, "%s/manifest.json", repository());
    char *text = read_file(path);
    cJSON *m = text ? cJSON_Parse(text) : NULL;
    free(text);
    if (!m) tsp_set_error(ERR_DOWNLOAD, "parser repository manifest not readable: %s", path);
    return m;
}

static cJSON *manifest_languages(const cJSON *m) { return cJSON_GetObjectItemCaseSensitive(m, "languages"); }

static int manifest_has(const cJSON *m, const char *name) {
    const cJSON *language;
    cJSON_ArrayForEach(language, manifest_languages(m)) {
        if (name && cJSON_IsString(language) && strcmp(language->valuestring, name) == 0) return 1;
    }
    return 0;
}

static int known_language(const char *name) {
    cJSON *m = manifest();
    int known = m && manifest_has(m, name);
    cJSON_Delete(m);
    return known;
}

/* ---- cache ---- */

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char configured_cache[PATH_MAX];

static void version_cache(char out[PATH_MAX], const char *version) {
    const char *xdg = getenv("XDG_CACHE_HOME");
    const char *home = getenv("HOME");
    if (xdg && *xdg) snprintf(out, PATH_MAX, "%s/ts-pack/%s", xdg, version);
    else snprintf(out, PATH_MAX, "%s/.cache/ts-pack/%s", home ? home : ".", version);
}

void tsp_current_cache(char out[PATH_MAX]) {
    pthread_mutex_lock(&lock);
    if (configured_cache[0]) snprintf(out, PATH_MAX, "%s", configured_cache);
    else version_cache(out, TS_PACK_VERSION);
    pthread_mutex_unlock(&lock);
}

char *ts_pack_cache_dir(void) {
    char cache[PATH_MAX];
    tsp_clear_error();
    tsp_current_cache(cache);
    return strdup(cache);
}

int64_t ts_pack_cache_dir_len(void) { return len_or_zero(ts_pack_cache_dir()); }

static int make_dirs(const char *dir) {
    char path[PATH_MAX];
    snprintf(path, sizeof path, "%s", dir);
    for (char *p = path + 1; *p; p++) {
        if (*p != '/') continue;
        *p = '\0';
        if (mkdir(path, 0755) != 0 && errno != EEXIST) return -1;
        *p = '/';
    }
    return mkdir(path, 0755) != 0 && errno != EEXIST ? -1 : 0;
}

static int remove_entry(const char *path, const struct stat *st, int flag, struct FTW *ftw) {
    (void) st; (void) flag; (void) ftw;
    return remove(path);
}

static void clean(const char *cache) {
    if (nftw(cache, remove_entry, 16, FTW_DEPTH | FTW_PHYS) != 0 && errno != ENOENT) {
        tsp_set_error(ERR_DOWNLOAD, "cannot clean cache %s: %s", cache, strerror(errno));
    }
}

/* Copies the language's library from the repository into the cache: 1 when copied, 0 when it was
 * there already, -1 with code 110 set on failure. */
static int download_one(const char *cache, const char *name) {
    char src[PATH_MAX], dest[PATH_MAX], tmp[PATH_MAX + 8];
    snprintf(dest, sizeof dest, "%s/%s.so", cache, name);
    if (file_exists(dest)) return 0;
    snprintf(src, sizeof src, "%s/%s.so", repository(), name);
    FILE *in = fopen(src, "rb");
    if (!in || make_dirs(cache) != 0) {
        if (in) fclose(in);
        tsp_set_error(ERR_DOWNLOAD, "cannot download %s from %s into %s", name, repository(), cache);
        return -1;
    }
    snprintf(tmp, sizeof tmp, "%s.part", dest);
    FILE *out = fopen(tmp, "wb");
    char buf[65536];
    size_t n;
    int ok = out != NULL;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) ok = fwrite(buf, 1, n, out) == n;
    fclose(in);
    if (out && fclose(out) != 0) ok = 0;
    if (!ok || rename(tmp, dest) != 0) {
        unlink(tmp);
        tsp_set_error(ERR_DOWNLOAD, "cannot write %s", dest);
        return -1;
    }
    return 1;
}

/* Downloads every name in the JSON array after checking them all against the manifest; the
 * count newly copied. */
static int64_t download_names(const char *cache, const cJSON *m, const cJSON *names) {
    const cJSON *name;
    int64_t count = 0;
    cJSON_ArrayForEach(name, names) {
        if (!cJSON_IsString(name) || !manifest_has(m, name->valuestring)) {
            tsp_set_error(ERR_DOWNLOAD, "language not in the parser repository: %s",
                          cJSON_IsString(name) ? name->valuestring : "(not a string)");
            return 0;
        }
    }
    cJSON_ArrayForEach(name, names) {
        int copied = download_one(cache, name->valuestring);
        if (copied < 0) break;
        count += copied;
    }
    return last_code ? 0 : count;
}

static int64_t download_group(const char *cache, const char *group) {
    cJSON *m = manifest();
    if (!m) return 0;
    const cJSON *names = cJSON_GetObjectItemCaseSensitive(cJSON_GetObjectItemCaseSensitive(m, "groups"), group ? group : "");
    int64_t count = 0;
    if (!cJSON_IsArray(names)) tsp_set_error(ERR_DOWNLOAD, "unknown language group: %s", group ? group : "(null)");
    else count = download_names(cache, m, names);
    cJSON_Delete(m);
    return count;
}

/* The JSON list of the manifest languages whose library is in the cache. */
static char *downloaded(const char *cache) {
    cJSON *m = manifest();
    if (!m) return NULL;
    cJSON *list = cJSON_CreateArray();
    const cJSON *language;
    cJSON_ArrayForEach(language, manifest_languages(m)) {
        char path[PATH_MAX];
        snprintf(path, sizeof path, "%s/%s.so", cache, language->valuestring);
        if (file_exists(path)) cJSON_AddItemToArray(list, cJSON_CreateString(language->valuestring));
    }
    cJSON_Delete(m);
    return take_list(list);
}

static cJSON *parse_list(const char *json) {
    cJSON *list = parse_json(json);
    if (list && !cJSON_IsArray(list)) {
        tsp_set_error(ERR_CONVERSION, "expected a JSON array of names: %.200s", json);
        cJSON_Delete(list);
        return NULL;
    }
    return list;
}

int64_t ts_pack_download(const char *names_json) {
    char cache[PATH_MAX];
    cJSON *names = parse_list(names_json);
    cJSON *m = names ? manifest() : NULL;
    int64_t count = 0;
    if (m) {
        tsp_current_cache(cache);
        count = download_names(cache, m, names);
    }
    cJSON_Delete(m);
    cJSON_Delete(names);
    return count;
}

void ts_pack_prefetch(const char *names_json) { ts_pack_download(names_json); }

int64_t ts_pack_download_all(void) {
    char cache[PATH_MAX];
    tsp_clear_error();
    cJSON *m = manifest();
    if (!m) return 0;
    tsp_current_cache(cache);
    int64_t count = download_names(cache, m, manifest_languages(m));
    cJSON_Delete(m);
    return count;
}

int64_t ts_pack_download_group(const char *group) {
    char cache[PATH_MAX];
    tsp_clear_error();
    tsp_current_cache(cache);
    return download_group(cache, group);
}

char *ts_pack_downloaded_languages(void) {
    char cache[PATH_MAX];
    tsp_clear_error();
    tsp_current_cache(cache);
    return downloaded(cache);
}

void ts_pack_clean_cache(void) {
    char cache[PATH_MAX];
    tsp_clear_error();
    tsp_current_cache(cache);
    clean(cache);
}

/* ---- configuration ---- */

static void apply_config(const cJSON *config) {
    const cJSON *dir = cJSON_GetObjectItemCaseSensitive(config, "cache_dir");
    if (cJSON_IsString(dir) && dir->valuestring[0]) {
        pthread_mutex_lock(&lock);
        snprintf(configured_cache, sizeof configured_cache, "%s", dir->valuestring);
        pthread_mutex_unlock(&lock);
    } else if (dir && !cJSON_IsNull(dir)) {
        tsp_set_error(ERR_CONFIG, "cache_dir must be a path");
    }
}

void ts_pack_configure(const cJSON *config) {
    tsp_clear_error();
    apply_config(config);
}

void ts_pack_init(const cJSON *config) {
    char cache[PATH_MAX];
    tsp_clear_error();
    apply_config(config);
    if (last_code) return;
    tsp_current_cache(cache);
    cJSON *m = manifest();
    if (!m) return;
    download_names(cache, m, cJSON_GetObjectItemCaseSensitive(config, "languages"));
    cJSON_Delete(m);
    const cJSON *group;
    cJSON_ArrayForEach(group, cJSON_GetObjectItemCaseSensitive(config, "groups")) {
        if (last_code) return;
        download_group(cache, cJSON_IsString(group) ? group->valuestring : NULL);
    }
}

/* ---- languages ---- */

typedef struct {
    char name[64];
    const TSLanguage *language;
} LoadedLanguage;

static LoadedLanguage loaded[64];
static int loaded_count;

const TSLanguage *tsp_load_language(const char *cache, const char *name) {
    if (!name || !known_language(name)) {
        tsp_set_error(ERR_LANGUAGE_NOT_FOUND, "language not found: %s", name ? name : "(null)");
        return NULL;
    }
    const TSLanguage *language = NULL;
    pthread_mutex_lock(&lock);
    if (download_one(cache, name) >= 0) {
        for (int i = 0; i < loaded_count && !language; i++) {
            if (strcmp(loaded[i].name, name) == 0) language = loaded[i].language;
        }
        if (!language) {
            char path[PATH_MAX], symbol[128];
            snprintf(path, sizeof path, "%s/%s.so", cache, name);
            snprintf(symbol, sizeof symbol, "tree_sitter_%s", name);
            void *library = dlopen(path, RTLD_NOW | RTLD_LOCAL);
            const TSLanguage *(*entry)(void) = library ? (const TSLanguage *(*)(void)) dlsym(library, symbol) : NULL;
            if (!entry || loaded_count == 64) {
                tsp_set_error(ERR_DYNAMIC_LOAD, "cannot load %s: %s", path, library ? symbol : dlerror());
            } else {
                language = entry();
                snprintf(loaded[loaded_count].name, sizeof loaded[loaded_count].name, "%s", name);
                loaded[loaded_count++].language = language;
            }
        }
    }
    pthread_mutex_unlock(&lock);
    return language;
}

const TSLanguage *ts_pack_get_language(const char *name) {
    char cache[PATH_MAX];
    tsp_clear_error();
    tsp_current_cache(cache);
    return tsp_load_language(cache, name);
}

/* Loaded languages stay loaded for the life of the process, so there is nothing to free. */
void ts_pack_language_free(const TSLanguage *language) { (void) language; }

char *ts_pack_available_languages(void) {
    tsp_clear_error();
    cJSON *m = manifest();
    if (!m) return NULL;
    char *out = cJSON_PrintUnformatted(manifest_languages(m));
    cJSON_Delete(m);
    return out;
}

int64_t ts_pack_has_language(const char *name) {
    tsp_clear_error();
    int64_t known = known_language(name);
    tsp_clear_error();
    return known;
}

int64_t ts_pack_language_count(void) {
    tsp_clear_error();
    cJSON *m = manifest();
    int64_t count = m ? cJSON_GetArraySize(manifest_languages(m)) : 0;
    cJSON_Delete(m);
    return count;
}

char *ts_pack_manifest_languages(void) { return ts_pack_available_languages(); }

char *ts_pack_manifest_groups(void) {
    tsp_clear_error();
    cJSON *m = manifest();
    if (!m) return NULL;
    cJSON *list = cJSON_CreateArray();
    const cJSON *group;
    cJSON_ArrayForEach(group, cJSON_GetObjectItemCaseSensitive(m, "groups")) {
        cJSON_AddItemToArray(list, cJSON_CreateString(group->string));
    }
    cJSON_Delete(m);
    return take_list(list);
}

/* ---- detection ---- */

static const char *const EXTENSIONS[][2] = {
    {"py", "python"}, {"pyi", "python"}, {"js", "javascript"}, {"mjs", "javascript"},
    {"cjs", "javascript"}, {"jsx", "javascript"}, {"rs", "rust"}, {"go", "go"}, {"json", "json"},
};
static const char *const INTERPRETERS[][2] = {{"python", "python"}, {"python3", "python"}, {"node", "javascript"}};

static const char *by_extension(const char *ext) {
    if (!ext) return NULL;
    if (*ext == '.') ext++;
    for (size_t i = 0; i < sizeof EXTENSIONS / sizeof EXTENSIONS[0]; i++) {
        if (strcasecmp(ext, EXTENSIONS[i][0]) == 0) return EXTENSIONS[i][1];
    }
    return NULL;
}

static const char *by_path(const char *path) {
    if (!path) return NULL;
    const char *base = strrchr(path, '/');
    base = base ? base + 1 : path;
    const char *dot = strrchr(base, '.');
    return dot ? by_extension(dot + 1) : NULL;
}

/* The interpreter a shebang line names, directly or through env. */
static const char *by_content(const char *text) {
    if (!text || strncmp(text, "#!", 2) != 0) return NULL;
    char line[256];
    size_t n = strcspn(text + 2, "\r\n");
    snprintf(line, sizeof line, "%.*s", (int) (n < sizeof line - 1 ? n : sizeof line - 1), text + 2);
    char *save = NULL;
    for (char *word = strtok_r(line, " \t", &save); word; word = strtok_r(NULL, " \t", &save)) {
        char *base = strrchr(word, '/');
        base = base ? base + 1 : word;
        if (strcmp(base, "env") == 0 || *base == '-') continue;
        for (size_t i = 0; i < sizeof INTERPRETERS / sizeof INTERPRETERS[0]; i++) {
            if (strcmp(base, INTERPRETERS[i][0]) == 0) return INTERPRETERS[i][1];
        }
        return NULL;
    }
    return NULL;
}

static const char *by_path_or_extension(const char *value) {
    const char *language = by_path(value);
    return language ? language : by_extension(value);
}

#define DETECT(name, how) \
    char *ts_pack_##name(const char *value) { tsp_clear_error(); return dup_or_null(how(value)); } \
    int64_t ts_pack_##name##_len(const char *value) { return len_or_zero(ts_pack_##name(value)); }

DETECT(detect_language, by_path_or_extension)
DETECT(detect_language_from_path, by_path)
DETECT(detect_language_from_extension, by_extension)
DETECT(detect_language_from_content, by_content)

/* ---- queries ---- */

static char *query(const char *language, const char *kind) {
    tsp_clear_error();
    if (!known_language(language)) {
        tsp_clear_error();
        return NULL;
    }
    char path[PATH_MAX];
    snprintf(path, sizeof path, "%s/queries/%s/%s.scm", repository(), language, kind);
    return read_file(path);
}

#define QUERY(kind) \
    char *ts_pack_get_##kind##_query(const char *language) { return query(language, #kind); } \
    int64_t ts_pack_get_##kind##_query_len(const char *language) { return len_or_zero(query(language, #kind)); }

QUERY(highlights)
QUERY(injections)
QUERY(locals)
QUERY(tags)
QUERY(folds)
QUERY(indents)

cJSON *ts_pack_process(const char *source, const cJSON *config) {
    char cache[PATH_MAX];
    tsp_clear_error();
    tsp_current_cache(cache);
    return tsp_process(cache, source, config);
}

/* ---- language registry and download manager: each works on a cache of its own ---- */

typedef struct {
    char cache[PATH_MAX];
} CacheOwner;

static CacheOwner *cache_owner(const char *version) {
    tsp_clear_error();
    CacheOwner *owner = calloc(1, sizeof *owner);
    version_cache(owner->cache, version);
    return owner;
}

CacheOwner *ts_pack_language_registry_new(void) { return cache_owner(TS_PACK_VERSION); }

void ts_pack_language_registry_free(CacheOwner *registry) { free(registry); }

const TSLanguage *ts_pack_language_registry_get_language(CacheOwner *registry, const char *name) {
    tsp_clear_error();
    return tsp_load_language(registry->cache, name);
}

char *ts_pack_language_registry_available_languages(CacheOwner *registry) {
    (void) registry;
    return ts_pack_available_languages();
}

/* A parser is there when its library is in the registry's cache. */
int64_t ts_pack_language_registry_has_parser(CacheOwner *registry, const char *name) {
    char path[PATH_MAX];
    tsp_clear_error();
    snprintf(path, sizeof path, "%s/%s.so", registry->cache, name);
    return ts_pack_has_language(name) && file_exists(path);
}

int64_t ts_pack_language_registry_has_language(CacheOwner *registry, const char *name) {
    (void) registry;
    return ts_pack_has_language(name);
}

int64_t ts_pack_language_registry_language_count(CacheOwner *registry) {
    (void) registry;
    return ts_pack_language_count();
}

cJSON *ts_pack_language_registry_process(CacheOwner *registry, const char *source, const cJSON *config) {
    tsp_clear_error();
    return tsp_process(registry->cache, source, config);
}

CacheOwner *ts_pack_download_manager_new(const char *version) { return cache_owner(version); }

void ts_pack_download_manager_free(CacheOwner *manager) { free(manager); }

char *ts_pack_download_manager_installed_languages(CacheOwner *manager) {
    tsp_clear_error();
    return downloaded(manager->cache);
}

/* Downloads every language it can and skips the ones that fail; the count newly copied. */
int64_t ts_pack_download_manager_download_all_best_effort(CacheOwner *manager) {
    tsp_clear_error();
    cJSON *m = manifest();
    int64_t count = 0;
    const cJSON *language;
    cJSON_ArrayForEach(language, manifest_languages(m)) {
        int copied = download_one(manager->cache, language->valuestring);
        if (copied > 0) count += copied;
    }
    cJSON_Delete(m);
    tsp_clear_error();
    return count;
}

void ts_pack_download_manager_clean_cache(CacheOwner *manager) {
    tsp_clear_error();
    clean(manager->cache);
}
