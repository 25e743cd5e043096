/*
 * Stand-in for the ts_pack_core_ffi native library (not the real one): file intelligence. It
 * parses a source with the tree-sitter runtime and computes from the tree the ProcessResult JSON:
 * metrics, structure, imports, exports, comments, docstrings, symbols, diagnostics, chunks and,
 * for JSON documents, the data tree. Kinds are written as the Java serializers write them.
 */
#define _GNU_SOURCE
#include "ts_pack.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum Lang { PYTHON, JAVASCRIPT, RUST, GO, JSON };

enum { LINE_CODE = 1, LINE_COMMENT = 2 };

typedef struct {
    const char *src;
    uint32_t len;
    enum Lang lang;
    uint32_t *line_starts;
    uint32_t line_count;
    unsigned char *line_flags;
    int want_comments, want_diagnostics, want_imports;
    int64_t node_count, error_count, max_depth;
    cJSON *comments, *diagnostics, *imports, *docstrings;
} Ctx;

typedef struct {
    uint32_t start, end;
} Range;

typedef struct {
    Range *items;
    size_t count, capacity;
} Ranges;

static int eq(const char *a, const char *b) { return strcmp(a, b) == 0; }

static int is_kind(TSNode node, const char *kind) { return !ts_node_is_null(node) && eq(ts_node_type(node), kind); }

static TSNode field(TSNode node, const char *name) {
    return ts_node_child_by_field_name(node, name, (uint32_t) strlen(name));
}

static char *text_range(const Ctx *c, uint32_t start, uint32_t end) { return strndup(c->src + start, end - start); }

static char *text(const Ctx *c, TSNode node) { return text_range(c, ts_node_start_byte(node), ts_node_end_byte(node)); }

/* Adds the text as a string member and frees it; NULL adds nothing. */
static void add_string(cJSON *object, const char *key, char *value) {
    if (value) cJSON_AddStringToObject(object, key, value);
    free(value);
}

static uint32_t line_of(const Ctx *c, uint32_t byte) {
    uint32_t low = 0, high = c->line_count;
    while (high - low > 1) {
        uint32_t mid = (low + high) / 2;
        if (c->line_starts[mid] <= byte) low = mid;
        else high = mid;
    }
    return low;
}

static cJSON *span_range(const Ctx *c, uint32_t start, uint32_t end) {
    cJSON *span = cJSON_CreateObject();
    uint32_t start_line = line_of(c, start), end_line = line_of(c, end), end_column = end - c->line_starts[end_line];
    if (end == c->len && end > 0 && c->src[end - 1] == '\n') end_line++, end_column = 0;
    cJSON_AddNumberToObject(span, "start_byte", start);
    cJSON_AddNumberToObject(span, "end_byte", end);
    cJSON_AddNumberToObject(span, "start_line", start_line);
    cJSON_AddNumberToObject(span, "start_column", start - c->line_starts[start_line]);
    cJSON_AddNumberToObject(span, "end_line", end_line);
    cJSON_AddNumberToObject(span, "end_column", end_column);
    return span;
}

static cJSON *span(const Ctx *c, TSNode node) { return span_range(c, ts_node_start_byte(node), ts_node_end_byte(node)); }

/* Copies the string without the spaces and tabs at its ends. */
static char *trimmed(const char *s, size_t n) {
    while (n && isspace((unsigned char) *s)) s++, n--;
    while (n && isspace((unsigned char) s[n - 1])) n--;
    return strndup(s, n);
}

static void push_range(Ranges *ranges, uint32_t start, uint32_t end) {
    if (ranges->count == ranges->capacity) {
        ranges->capacity = ranges->capacity ? ranges->capacity * 2 : 64;
        ranges->items = realloc(ranges->items, ranges->capacity * sizeof *ranges->items);
    }
    ranges->items[ranges->count++] = (Range) {start, end};
}

static int is_comment(TSNode node) {
    const char *type = ts_node_is_null(node) ? "" : ts_node_type(node);
    return eq(type, "comment") || eq(type, "line_comment") || eq(type, "block_comment");
}

/* ---- one walk over every node: metrics, comments, diagnostics, imports ---- */

static cJSON *import_info(const Ctx *c, TSNode at, char *source) {
    cJSON *info = cJSON_CreateObject();
    add_string(info, "source", source);
    cJSON_AddItemToObject(info, "items", cJSON_CreateArray());
    cJSON_AddItemToObject(info, "span", span(c, at));
    cJSON_AddItemToArray(c->imports, info);
    return cJSON_GetObjectItem(info, "items");
}

static void add_item(cJSON *items, char *name) {
    cJSON_AddItemToArray(items, cJSON_CreateString(name));
    free(name);
}

/* The text without quotes, for a string literal node. */
static char *unquoted(const Ctx *c, TSNode node) {
    uint32_t start = ts_node_start_byte(node), end = ts_node_end_byte(node);
    if (end - start >= 2 && strchr("\"'`", c->src[start])) start++, end--;
    return text_range(c, start, end);
}

static void rust_use(const Ctx *c, TSNode at, TSNode arg) {
    const char *type = ts_node_type(arg);
    TSNode path = field(arg, "path");
    if (eq(type, "scoped_identifier")) {
        add_item(import_info(c, at, ts_node_is_null(path) ? NULL : text(c, path)), text(c, field(arg, "name")));
    } else if (eq(type, "scoped_use_list")) {
        cJSON *items = import_info(c, at, ts_node_is_null(path) ? strdup("") : text(c, path));
        TSNode list = field(arg, "list");
        for (uint32_t i = 0; i < ts_node_named_child_count(list); i++) {
            TSNode name = ts_node_named_child(list, i);
            if (!is_comment(name)) add_item(items, text(c, name));
        }
    } else if (eq(type, "use_wildcard")) {
        add_item(import_info(c, at, text(c, ts_node_named_child(arg, 0))), strdup("*"));
    } else if (eq(type, "use_as_clause")) {
        rust_use(c, at, path);
    } else {
        import_info(c, at, text(c, arg));
    }
}

static void collect_import(const Ctx *c, TSNode node) {
    const char *type = ts_node_type(node);
    if (c->lang == PYTHON && eq(type, "import_statement")) {
        for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
            TSNode name = ts_node_named_child(node, i);
            const char *f = ts_node_field_name_for_named_child(node, i);
            if (f && eq(f, "name")) import_info(c, node, text(c, is_kind(name, "aliased_import") ? field(name, "name") : name));
        }
    } else if (c->lang == PYTHON && (eq(type, "import_from_statement") || eq(type, "future_import_statement"))) {
        TSNode module = field(node, "module_name");
        cJSON *items = import_info(c, node, ts_node_is_null(module) ? strdup("__future__") : text(c, module));
        for (uint32_t i = 0; i < ts_node_child_count(node); i++) {
            TSNode child = ts_node_child(node, i);
            const char *name = ts_node_field_name_for_child(node, i);
            if (is_kind(child, "wildcard_import")) add_item(items, strdup("*"));
            else if (name && eq(name, "name")) {
                add_item(items, text(c, is_kind(child, "aliased_import") ? field(child, "name") : child));
            }
        }
    } else if (c->lang == JAVASCRIPT && eq(type, "import_statement")) {
        cJSON *items = import_info(c, node, unquoted(c, field(node, "source")));
        for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
            TSNode clause = ts_node_named_child(node, i);
            if (!is_kind(clause, "import_clause")) continue;
            for (uint32_t j = 0; j < ts_node_named_child_count(clause); j++) {
                TSNode part = ts_node_named_child(clause, j);
                if (is_kind(part, "identifier")) add_item(items, text(c, part));
                else if (is_kind(part, "namespace_import")) add_item(items, strdup("*"));
                else {
                    for (uint32_t k = 0; k < ts_node_named_child_count(part); k++) {
                        TSNode specifier = ts_node_named_child(part, k);
                        if (!is_comment(specifier)) add_item(items, text(c, field(specifier, "name")));
                    }
                }
            }
        }
    } else if (c->lang == RUST && eq(type, "use_declaration")) {
        rust_use(c, node, field(node, "argument"));
    } else if (c->lang == GO && eq(type, "import_spec")) {
        import_info(c, node, unquoted(c, field(node, "path")));
    }
}

static const char *comment_kind(const char *t) {
    if (strncmp(t, "///", 3) == 0 || strncmp(t, "//!", 3) == 0 || strncmp(t, "/*!", 3) == 0
        || (strncmp(t, "/**", 3) == 0 && strncmp(t, "/**/", 4) != 0)) {
        return "Doc";
    }
    return strncmp(t, "/*", 2) == 0 ? "Block" : "Line";
}

static void mark_lines(Ctx *c, TSNode node, unsigned char flag) {
    uint32_t start = ts_node_start_byte(node), end = ts_node_end_byte(node);
    if (end <= start) return;
    for (uint32_t line = line_of(c, start); line <= line_of(c, end - 1); line++) c->line_flags[line] |= flag;
}

static void visit(Ctx *c, TSNode node, int64_t depth, int in_comment) {
    c->node_count++;
    if (depth > c->max_depth) c->max_depth = depth;
    int comment = is_comment(node);
    if (ts_node_is_error(node) || ts_node_is_missing(node)) {
        c->error_count++;
        if (c->want_diagnostics) {
            cJSON *diagnostic = cJSON_CreateObject();
            char message[160];
            if (ts_node_is_missing(node)) snprintf(message, sizeof message, "Missing %s", ts_node_type(node));
            else {
                char *bad = text(c, node);
                snprintf(message, sizeof message, "Syntax error at `%.60s`", bad);
                free(bad);
            }
            cJSON_AddStringToObject(diagnostic, "message", message);
            cJSON_AddItemToObject(diagnostic, "span", span(c, node));
            cJSON_AddItemToArray(c->diagnostics, diagnostic);
        }
    }
    if (comment && !in_comment && c->want_comments) {
        cJSON *info = cJSON_CreateObject();
        char *body = text(c, node);
        size_t n = strlen(body);
        while (n && (body[n - 1] == '\n' || body[n - 1] == '\r')) body[--n] = '\0';
        cJSON_AddStringToObject(info, "kind", comment_kind(body));
        add_string(info, "text", body);
        cJSON_AddItemToObject(info, "span", span(c, node));
        cJSON_AddItemToArray(c->comments, info);
    }
    if (c->want_imports) collect_import(c, node);
    uint32_t count = ts_node_child_count(node);
    if (count == 0) mark_lines(c, node, in_comment || comment ? LINE_COMMENT : LINE_CODE);
    for (uint32_t i = 0; i < count; i++) visit(c, ts_node_child(node, i), depth + 1, in_comment || comment);
}

static cJSON *metrics(const Ctx *c) {
    int64_t code = 0, comment = 0, blank = 0, total = c->len ? c->line_count : 0;
    for (uint32_t line = 0; line < total; line++) {
        uint32_t start = c->line_starts[line];
        uint32_t end = line + 1 < c->line_count ? c->line_starts[line + 1] : c->len;
        int empty = 1;
        for (uint32_t i = start; i < end && empty; i++) empty = isspace((unsigned char) c->src[i]);
        if (empty) blank++;
        else if (c->line_flags[line] & LINE_CODE) code++;
        else if (c->line_flags[line] & LINE_COMMENT) comment++;
    }
    cJSON *m = cJSON_CreateObject();
    cJSON_AddNumberToObject(m, "total_lines", (double) total);
    cJSON_AddNumberToObject(m, "code_lines", (double) code);
    cJSON_AddNumberToObject(m, "comment_lines", (double) comment);
    cJSON_AddNumberToObject(m, "blank_lines", (double) blank);
    cJSON_AddNumberToObject(m, "total_bytes", c->len);
    cJSON_AddNumberToObject(m, "node_count", (double) c->node_count);
    cJSON_AddNumberToObject(m, "error_count", (double) c->error_count);
    cJSON_AddNumberToObject(m, "max_depth", (double) c->max_depth);
    return m;
}

/* ---- documentation ---- */

/* Whether only white space with at most one line break lies between the two byte offsets. */
static int adjacent(const Ctx *c, uint32_t end, uint32_t start) {
    int breaks = end > 0 && c->src[end - 1] == '\n';
    for (uint32_t i = end; i < start; i++) {
        if (!isspace((unsigned char) c->src[i])) return 0;
        breaks += c->src[i] == '\n';
    }
    return breaks <= 1;
}

/* Appends the line with its marker, if it has one, and one following space removed. */
static void append_line(char **out, const char *line, size_t n, size_t marker) {
    while (n && (line[n - 1] == '\n' || line[n - 1] == '\r')) n--;
    if (n >= marker) line += marker, n -= marker;
    if (marker && n && *line == ' ') line++, n--;
    size_t had = *out ? strlen(*out) : 0;
    *out = realloc(*out, had + n + 2);
    if (had) (*out)[had++] = '\n';
    memcpy(*out + had, line, n);
    (*out)[had + n] = '\0';
}

/* Joins the lines of body, trimmed at both ends. With star set each line loses its indentation
 * and a leading star; else, as Python cleans a docstring, the first line loses its indentation
 * and the others the indentation common to those that are not blank. */
static char *clean_lines(char *body, int star) {
    size_t margin = SIZE_MAX;
    for (char *line = strchr(body, '\n'); line && !star; line = strchr(line, '\n')) {
        size_t indent = strspn(++line, " \t");
        if (!strchr("\r\n", line[indent]) && indent < margin) margin = indent;
    }
    char *out = NULL;
    for (char *line = body; line;) {
        char *next = strchr(line, '\n');
        if (next) *next++ = '\0';
        size_t indent = strspn(line, " \t");
        line += star || line == body || indent < margin ? indent : margin;
        append_line(&out, line, strlen(line), star && *line == '*' ? 1 : 0);
        line = next;
    }
    char *clean = trimmed(out ? out : "", out ? strlen(out) : 0);
    free(out);
    return clean;
}

/* Cleans a JSDoc or Rust doc block comment: its markers and the leading star of each line removed. */
static char *jsdoc_text(const char *raw) {
    size_t n = strlen(raw);
    char *body = strndup(raw + 3, n >= 5 ? n - 5 : 0);
    char *clean = clean_lines(body, 1);
    free(body);
    return clean;
}

/* The @tags of a JSDoc text as DocSection objects; a param-like tag names what it documents. */
static cJSON *jsdoc_sections(const char *doc) {
    cJSON *sections = cJSON_CreateArray(), *current = NULL;
    char *copy = strdup(doc);
    for (char *line = copy; line;) {
        char *next = strchr(line, '\n');
        if (next) *next++ = '\0';
        if (*line == '@') {
            char *rest = line + 1 + strcspn(line + 1, " \t");
            char *tag = strndup(line + 1, (size_t) (rest - line - 1));
            rest += strspn(rest, " \t");
            if (*rest == '{' && strchr(rest, '}')) rest = strchr(rest, '}') + 1, rest += strspn(rest, " \t");
            current = cJSON_CreateObject();
            cJSON_AddStringToObject(current, "kind", tag);
            if (eq(tag, "param") || eq(tag, "arg") || eq(tag, "argument") || eq(tag, "property")) {
                size_t name = strcspn(rest, " \t");
                add_string(current, "name", strndup(rest, name));
                rest += name + strspn(rest + name, " \t-");
            }
            cJSON_AddStringToObject(current, "text", rest);
            cJSON_AddItemToArray(sections, current);
            free(tag);
        } else if (current && *(line += strspn(line, " \t"))) {
            cJSON *t = cJSON_GetObjectItem(current, "text");
            char *joined = malloc(strlen(t->valuestring) + strlen(line) + 2);
            sprintf(joined, "%s%s%s", t->valuestring, *t->valuestring ? " " : "", line);
            cJSON_SetValuestring(t, joined);
            free(joined);
        }
        line = next;
    }
    free(copy);
    return sections;
}

/* The text of a Python docstring: quotes and prefix removed, indentation cleaned as Python does. */
static char *python_docstring(const Ctx *c, TSNode string) {
    char *raw = text(c, string);
    char *body = raw + strcspn(raw, "\"'");
    size_t quote = strncmp(body, "\"\"\"", 3) == 0 || strncmp(body, "'''", 3) == 0 ? 3 : 1;
    size_t n = strlen(body);
    body[n >= 2 * quote ? n - quote : 0] = '\0';
    char *clean = clean_lines(body + (n >= 2 * quote ? quote : 0), 0);
    free(raw);
    return clean;
}

/* The docstring node of a Python block or module: a string as its first statement. */
static TSNode python_doc_node(TSNode block) {
    TSNode none = {0};
    for (uint32_t i = 0; i < ts_node_named_child_count(block); i++) {
        TSNode statement = ts_node_named_child(block, i);
        if (is_comment(statement)) continue;
        TSNode value = ts_node_named_child(statement, 0);
        return is_kind(statement, "expression_statement") && is_kind(value, "string") ? value : none;
    }
    return none;
}

/* The node that carries the item's decorators, export keyword or type keyword, else the item. */
static TSNode outer(TSNode item) {
    TSNode parent = ts_node_parent(item);
    return is_kind(parent, "decorated_definition") || is_kind(parent, "export_statement")
        || (is_kind(parent, "type_declaration") && ts_node_named_child_count(parent) == 1) ? parent : item;
}

/* Finds the item's documentation; adds a DocstringInfo when docstrings are wanted, and returns the
 * cleaned text, or NULL. */
static char *item_doc(Ctx *c, TSNode item, TSNode body, const char *item_name) {
    char *doc = NULL;
    const char *format = NULL;
    uint32_t start = 0, end = 0;
    cJSON *sections = NULL;
    if (c->lang == PYTHON) {
        TSNode string = ts_node_is_null(body) ? body : python_doc_node(body);
        if (!ts_node_is_null(string)) {
            doc = python_docstring(c, string), format = "PythonTripleQuote";
            start = ts_node_start_byte(string), end = ts_node_end_byte(string);
        }
    } else if (c->lang == JAVASCRIPT) {
        TSNode anchor = outer(item), previous = ts_node_prev_named_sibling(anchor);
        char *raw = is_comment(previous) ? text(c, previous) : NULL;
        if (raw && eq(comment_kind(raw), "Doc") && adjacent(c, ts_node_end_byte(previous), ts_node_start_byte(anchor))) {
            doc = jsdoc_text(raw), format = "JSDoc", sections = jsdoc_sections(doc);
            start = ts_node_start_byte(previous), end = ts_node_end_byte(previous);
        }
        free(raw);
    } else if (c->lang == RUST || c->lang == GO) {
        const char *marker = c->lang == RUST ? "///" : "//";
        TSNode anchor = outer(item), previous = ts_node_prev_sibling(anchor), first = {0};
        uint32_t next_start = ts_node_start_byte(anchor);
        while (!ts_node_is_null(previous)) {
            if (is_kind(previous, "attribute_item")) {
                next_start = ts_node_start_byte(previous), previous = ts_node_prev_sibling(previous);
                continue;
            }
            char *raw = is_comment(previous) ? text(c, previous) : NULL;
            int doc_block = c->lang == RUST && raw && strncmp(raw, "/**", 3) == 0 && eq(comment_kind(raw), "Doc");
            int doc_line = raw && (doc_block || (strncmp(raw, marker, strlen(marker)) == 0 && strncmp(raw, "////", 4) != 0))
                && adjacent(c, ts_node_end_byte(previous), next_start);
            free(raw);
            if (!doc_line) break;
            first = previous, next_start = ts_node_start_byte(previous);
            previous = ts_node_prev_sibling(previous);
        }
        for (TSNode line = first; !ts_node_is_null(line) && ts_node_start_byte(line) < ts_node_start_byte(anchor);
             line = ts_node_next_sibling(line)) {
            if (!is_comment(line)) continue;
            char *raw = text(c, line);
            if (strncmp(raw, "/**", 3) == 0) {
                char *block = jsdoc_text(raw);
                append_line(&doc, block, strlen(block), 0);
                free(block);
            } else {
                append_line(&doc, raw, strlen(raw), strlen(marker));
            }
            free(raw);
            end = ts_node_end_byte(line);
        }
        if (doc) format = c->lang == RUST ? "Rustdoc" : "GoDoc", start = ts_node_start_byte(first);
    }
    if (doc && c->docstrings) {
        cJSON *info = cJSON_CreateObject();
        cJSON_AddStringToObject(info, "text", doc);
        cJSON_AddStringToObject(info, "format", format);
        cJSON_AddItemToObject(info, "span", span_range(c, start, end));
        if (item_name) cJSON_AddStringToObject(info, "associated_item", item_name);
        cJSON_AddItemToObject(info, "parsed_sections", sections ? sections : cJSON_CreateArray());
        cJSON_AddItemToArray(c->docstrings, info);
    } else {
        cJSON_Delete(sections);
    }
    return doc;
}

/* ---- structure ---- */

static const char *item_kind(const Ctx *c, TSNode node, const char *parent_kind) {
    const char *t = ts_node_type(node);
    int in_class = parent_kind && eq(parent_kind, "Class");
    int in_impl = parent_kind && (eq(parent_kind, "Impl") || eq(parent_kind, "Trait"));
    switch (c->lang) {
    case PYTHON:
        if (eq(t, "function_definition")) return in_class ? "Method" : "Function";
        if (eq(t, "class_definition")) return "Class";
        break;
    case JAVASCRIPT:
        if (eq(t, "function_declaration") || eq(t, "generator_function_declaration")) return "Function";
        if (eq(t, "class_declaration")) return "Class";
        if (eq(t, "method_definition")) return "Method";
        break;
    case RUST:
        if (eq(t, "function_item") || eq(t, "function_signature_item")) return in_impl ? "Method" : "Function";
        if (eq(t, "struct_item")) return "Struct";
        if (eq(t, "enum_item")) return "Enum";
        if (eq(t, "trait_item")) return "Trait";
        if (eq(t, "impl_item")) return "Impl";
        if (eq(t, "mod_item")) return "Module";
        break;
    case GO:
        if (eq(t, "function_declaration")) return "Function";
        if (eq(t, "method_declaration")) return "Method";
        if (eq(t, "type_spec") && is_kind(field(node, "type"), "struct_type")) return "Struct";
        if (eq(t, "type_spec") && is_kind(field(node, "type"), "interface_type")) return "Interface";
        break;
    case JSON:
        break;
    }
    return NULL;
}

static void collect_items(Ctx *c, TSNode node, const char *parent_kind, cJSON *out);

static cJSON *structure_item(Ctx *c, TSNode node, const char *kind) {
    cJSON *item = cJSON_CreateObject();
    TSNode name_node = field(node, eq(kind, "Impl") ? "type" : "name");
    TSNode body = field(node, c->lang == GO && ts_node_is_null(field(node, "body")) ? "type" : "body");
    char *name = ts_node_is_null(name_node) ? NULL : text(c, name_node);
    cJSON_AddStringToObject(item, "kind", kind);
    if (name) cJSON_AddStringToObject(item, "name", name);
    for (uint32_t i = 0; i < ts_node_child_count(node); i++) {
        if (is_kind(ts_node_child(node, i), "visibility_modifier")) add_string(item, "visibility", text(c, ts_node_child(node, i)));
    }
    cJSON_AddItemToObject(item, "span", span(c, node));
    add_string(item, "doc_comment", item_doc(c, node, body, name));
    cJSON *children = cJSON_AddArrayToObject(item, "children");
    collect_items(c, ts_node_is_null(body) ? node : body, kind, children);
    cJSON *decorators = cJSON_AddArrayToObject(item, "decorators");
    TSNode parent = ts_node_parent(node);
    for (uint32_t i = 0; is_kind(parent, "decorated_definition") && i < ts_node_named_child_count(parent); i++) {
        TSNode decorator = ts_node_named_child(parent, i);
        if (!is_kind(decorator, "decorator")) continue;
        char *raw = text(c, decorator);
        add_item(decorators, trimmed(raw + 1, strlen(raw + 1)));
        free(raw);
    }
    uint32_t signature_end = ts_node_is_null(body) ? ts_node_end_byte(node) : ts_node_start_byte(body);
    add_string(item, "signature", trimmed(c->src + ts_node_start_byte(node), signature_end - ts_node_start_byte(node)));
    if (!ts_node_is_null(body)) cJSON_AddItemToObject(item, "body_span", span(c, body));
    free(name);
    return item;
}

/* Adds the items found under node; items nested in other items become their children. */
static void collect_items(Ctx *c, TSNode node, const char *parent_kind, cJSON *out) {
    for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
        TSNode child = ts_node_named_child(node, i);
        const char *kind = item_kind(c, child, parent_kind);
        if (kind) cJSON_AddItemToArray(out, structure_item(c, child, kind));
        else collect_items(c, child, parent_kind, out);
    }
}

/* ---- exports and symbols ---- */

/* The specs of a Go const, var or type declaration, those in a var list included. */
static uint32_t go_specs(TSNode declaration, TSNode *out, uint32_t max) {
    uint32_t n = 0;
    for (uint32_t i = 0; i < ts_node_named_child_count(declaration); i++) {
        TSNode spec = ts_node_named_child(declaration, i);
        if (!is_kind(spec, "var_spec_list")) {
            if (n < max) out[n++] = spec;
            continue;
        }
        for (uint32_t j = 0; j < ts_node_named_child_count(spec) && n < max; j++) out[n++] = ts_node_named_child(spec, j);
    }
    return n;
}

static void add_named(const Ctx *c, cJSON *out, const char *kind, char *name, TSNode at) {
    cJSON *entry = cJSON_CreateObject();
    add_string(entry, "name", name);
    cJSON_AddStringToObject(entry, "kind", kind);
    cJSON_AddItemToObject(entry, "span", span(c, at));
    cJSON_AddItemToArray(out, entry);
}

/* Calls back for each child under the given field; several children may share one field. */
static void each_field(const Ctx *c, TSNode node, const char *name, cJSON *out, const char *kind, TSNode at) {
    for (uint32_t i = 0; i < ts_node_child_count(node); i++) {
        const char *f = ts_node_field_name_for_child(node, i);
        if (f && eq(f, name) && ts_node_is_named(ts_node_child(node, i))) add_named(c, out, kind, text(c, ts_node_child(node, i)), at);
    }
}

static void javascript_export(const Ctx *c, TSNode statement, cJSON *out) {
    TSNode declaration = field(statement, "declaration"), source = field(statement, "source");
    int is_default = 0;
    for (uint32_t i = 0; i < ts_node_child_count(statement); i++) is_default |= is_kind(ts_node_child(statement, i), "default");
    TSNode clause = {0}, namespace = {0};
    for (uint32_t i = 0; i < ts_node_named_child_count(statement); i++) {
        TSNode child = ts_node_named_child(statement, i);
        if (is_kind(child, "export_clause")) clause = child;
        if (is_kind(child, "namespace_export")) namespace = child;
    }
    const char *kind = !ts_node_is_null(source) ? "ReExport" : is_default ? "Default" : "Named";
    if (!ts_node_is_null(clause)) {
        for (uint32_t i = 0; i < ts_node_named_child_count(clause); i++) {
            TSNode specifier = ts_node_named_child(clause, i), alias = field(specifier, "alias");
            if (is_comment(specifier)) continue;
            add_named(c, out, kind, text(c, ts_node_is_null(alias) ? field(specifier, "name") : alias), statement);
        }
    } else if (!ts_node_is_null(source)) {
        add_named(c, out, kind, ts_node_is_null(namespace) ? strdup("*") : text(c, ts_node_named_child(namespace, 0)), statement);
    } else if (!ts_node_is_null(declaration) && !ts_node_is_null(field(declaration, "name"))) {
        add_named(c, out, kind, text(c, field(declaration, "name")), statement);
    } else if (!ts_node_is_null(declaration)) {
        for (uint32_t i = 0; i < ts_node_named_child_count(declaration); i++) {
            TSNode declarator = ts_node_named_child(declaration, i);
            if (is_kind(declarator, "variable_declarator")) add_named(c, out, kind, text(c, field(declarator, "name")), statement);
        }
    } else if (is_default) {
        add_named(c, out, kind, strdup("default"), statement);
    }
}

static void collect_exports(const Ctx *c, TSNode node, cJSON *out) {
    for (uint32_t i = 0; i < ts_node_named_child_count(node); i++) {
        TSNode child = ts_node_named_child(node, i);
        const char *type = ts_node_type(child);
        if (c->lang == JAVASCRIPT && eq(type, "export_statement")) javascript_export(c, child, out);
        if (c->lang == RUST && !ts_node_is_null(field(child, "name")) && ts_node_named_child_count(child) > 0
            && is_kind(ts_node_named_child(child, 0), "visibility_modifier")) {
            add_named(c, out, "Named", text(c, field(child, "name")), child);
        }
        if (c->lang == RUST && eq(type, "mod_item") && !ts_node_is_null(field(child, "body"))) {
            collect_exports(c, field(child, "body"), out);
        }
        int function = eq(type, "function_declaration") || eq(type, "method_declaration");
        if (c->lang == GO && (function || eq(type, "type_declaration")
                              || eq(type, "const_declaration") || eq(type, "var_declaration"))) {
            cJSON *names = cJSON_CreateArray();
            TSNode specs[256];
            uint32_t spec_count = function ? 0 : go_specs(child, specs, 256);
            if (function) each_field(c, child, "name", names, "Named", child);
            for (uint32_t j = 0; j < spec_count; j++) each_field(c, specs[j], "name", names, "Named", specs[j]);
            cJSON *entry;
            cJSON_ArrayForEach(entry, names) {
                const char *name = cJSON_GetObjectItem(entry, "name")->valuestring;
                if (isupper((unsigned char) name[0])) cJSON_AddItemToArray(out, cJSON_Duplicate(entry, 1));
            }
            cJSON_Delete(names);
        }
    }
}

static const char *symbol_kind(const char *structure_kind) {
    static const char *const map[][2] = {
        {"Function", "Function"}, {"Method", "Function"}, {"Class", "Class"}, {"Struct", "Type"},
        {"Enum", "Enum"}, {"Trait", "Interface"}, {"Interface", "Interface"}, {"Module", "Module"},
    };
    for (size_t i = 0; i < sizeof map / sizeof map[0]; i++) {
        if (eq(map[i][0], structure_kind)) return map[i][1];
    }
    return NULL;
}

/* The structure items as symbols, nested ones too; an impl adds only its members. */
static void item_symbols(cJSON *items, cJSON *out) {
    cJSON *item;
    cJSON_ArrayForEach(item, items) {
        const char *kind = symbol_kind(cJSON_GetObjectItem(item, "kind")->valuestring);
        cJSON *name = cJSON_GetObjectItem(item, "name");
        if (kind && name) {
            cJSON *symbol = cJSON_CreateObject();
            cJSON_AddStringToObject(symbol, "name", name->valuestring);
            cJSON_AddStringToObject(symbol, "kind", kind);
            cJSON_AddItemToObject(symbol, "span", cJSON_Duplicate(cJSON_GetObjectItem(item, "span"), 1));
            cJSON *doc = cJSON_GetObjectItem(item, "doc_comment");
            if (doc) cJSON_AddStringToObject(symbol, "doc", doc->valuestring);
            cJSON_AddItemToArray(out, symbol);
        }
        item_symbols(cJSON_GetObjectItem(item, "children"), out);
    }
}

static void add_variable(const Ctx *c, cJSON *out, TSNode at, TSNode name, int constant, TSNode type) {
    cJSON *symbol = cJSON_CreateObject();
    add_string(symbol, "name", text(c, name));
    cJSON_AddStringToObject(symbol, "kind", constant ? "Constant" : "Variable");
    cJSON_AddItemToObject(symbol, "span", span(c, at));
    if (!ts_node_is_null(type)) add_string(symbol, "type_annotation", text(c, type));
    cJSON_AddItemToArray(out, symbol);
}

static int all_caps(const char *name) {
    int letters = 0;
    for (; *name; name++) {
        if (islower((unsigned char) *name)) return 0;
        letters += isupper((unsigned char) *name);
    }
    return letters > 0;
}

/* The top-level variables and constants. */
static void variable_symbols(const Ctx *c, TSNode root, cJSON *out) {
    TSNode none = {0};
    for (uint32_t i = 0; i < ts_node_named_child_count(root); i++) {
        TSNode node = ts_node_named_child(root, i);
        if (is_kind(node, "export_statement") && !ts_node_is_null(field(node, "declaration"))) node = field(node, "declaration");
        const char *type = ts_node_type(node);
        if (c->lang == PYTHON && eq(type, "expression_statement")) {
            TSNode assignment = ts_node_named_child(node, 0), left = field(assignment, "left");
            if (is_kind(assignment, "assignment") && is_kind(left, "identifier")) {
                char *name = text(c, left);
                add_variable(c, out, assignment, left, all_caps(name), field(assignment, "type"));
                free(name);
            }
        } else if (c->lang == JAVASCRIPT && (eq(type, "lexical_declaration") || eq(type, "variable_declaration"))) {
            int constant = is_kind(ts_node_child(node, 0), "const");
            for (uint32_t j = 0; j < ts_node_named_child_count(node); j++) {
                TSNode declarator = ts_node_named_child(node, j);
                if (is_kind(field(declarator, "name"), "identifier")) add_variable(c, out, declarator, field(declarator, "name"), constant, none);
            }
        } else if (c->lang == RUST && (eq(type, "const_item") || eq(type, "static_item"))) {
            add_variable(c, out, node, field(node, "name"), eq(type, "const_item"), field(node, "type"));
        } else if (c->lang == GO && (eq(type, "const_declaration") || eq(type, "var_declaration"))) {
            TSNode specs[256];
            uint32_t spec_count = go_specs(node, specs, 256);
            for (uint32_t j = 0; j < spec_count; j++) {
                TSNode spec = specs[j];
                for (uint32_t k = 0; k < ts_node_child_count(spec); k++) {
                    const char *f = ts_node_field_name_for_child(spec, k);
                    if (f && eq(f, "name") && ts_node_is_named(ts_node_child(spec, k))) add_variable(c, out, spec, ts_node_child(spec, k), eq(type, "const_declaration"), field(spec, "type"));
                }
            }
        }
    }
}

/* ---- chunks ---- */

/* Cuts [start, end) at line breaks into pieces of at most max bytes; a longer line is cut at a
 * character boundary. */
static void split_lines(const Ctx *c, uint32_t start, uint32_t end, uint64_t max, Ranges *out) {
    while (start < end) {
        uint32_t cut = end - start <= max ? end : start + max;
        if (cut < end) {
            uint32_t line_end = cut;
            while (line_end > start && c->src[line_end - 1] != '\n') line_end--;
            if (line_end > start) cut = line_end;
            else {
                while (cut > start + 1 && ((unsigned char) c->src[cut] & 0xC0) == 0x80) cut--;
            }
        }
        push_range(out, start, cut);
        start = cut;
    }
}

/* Splits [start, end), which holds node, into pieces of at most max bytes: whole when it fits,
 * else at the node's children, each piece running to the end of its child. */
static void split(const Ctx *c, TSNode node, uint32_t start, uint32_t end, uint64_t max, Ranges *out) {
    uint32_t count = ts_node_child_count(node);
    if (end - start <= max) {
        push_range(out, start, end);
        return;
    }
    if (count == 0) {
        split_lines(c, start, end, max, out);
        return;
    }
    uint32_t from = start;
    for (uint32_t i = 0; i < count; i++) {
        TSNode child = ts_node_child(node, i);
        uint32_t to = i + 1 == count ? end : ts_node_end_byte(child);
        if (to > end) to = end;
        if (to <= from) continue;
        split(c, child, from, to, max, out);
        from = to;
    }
    if (from < end) split_lines(c, from, end, max, out);
}

static cJSON *chunks(const Ctx *c, TSNode root, uint64_t max) {
    Ranges pieces = {0};
    cJSON *out = cJSON_CreateArray();
    if (c->len) split(c, root, 0, c->len, max, &pieces);
    for (size_t i = 0; i < pieces.count;) {
        uint32_t start = pieces.items[i].start, end = pieces.items[i].end;
        for (i++; i < pieces.count && pieces.items[i].end - start <= max; i++) end = pieces.items[i].end;
        cJSON *chunk = cJSON_CreateObject();
        add_string(chunk, "content", text_range(c, start, end));
        cJSON_AddItemToObject(chunk, "span", span_range(c, start, end));
        cJSON_AddItemToArray(out, chunk);
    }
    free(pieces.items);
    return out;
}

/* ---- data ---- */

/* The decoded value of a JSON string node; its text without quotes where it does not decode. */
static char *json_string(const Ctx *c, TSNode node) {
    char *raw = text(c, node);
    cJSON *parsed = cJSON_Parse(raw);
    char *value = cJSON_IsString(parsed) ? strdup(parsed->valuestring) : unquoted(c, node);
    cJSON_Delete(parsed);
    free(raw);
    return value;
}

static cJSON *data_node(const Ctx *c, TSNode node, TSNode key) {
    const char *type = ts_node_type(node);
    cJSON *out = cJSON_CreateObject();
    int container = eq(type, "object") || eq(type, "array");
    cJSON_AddStringToObject(out, "kind", eq(type, "true") || eq(type, "false") ? "boolean" : type);
    if (!ts_node_is_null(key)) add_string(out, "key", json_string(c, key));
    if (!container) add_string(out, "value", eq(type, "string") ? json_string(c, node) : text(c, node));
    cJSON *children = cJSON_AddArrayToObject(out, "children");
    for (uint32_t i = 0; container && i < ts_node_named_child_count(node); i++) {
        TSNode child = ts_node_named_child(node, i), none = {0};
        if (is_comment(child)) continue;
        int pair = is_kind(child, "pair");
        cJSON_AddItemToArray(children, data_node(c, pair ? field(child, "value") : child, pair ? field(child, "key") : none));
    }
    cJSON_AddItemToObject(out, "span", span(c, node));
    return out;
}

/* ---- process ---- */

static int option(const cJSON *config, const char *key, int fallback) {
    const cJSON *value = cJSON_GetObjectItemCaseSensitive(config, key);
    return cJSON_IsBool(value) ? cJSON_IsTrue(value) : fallback;
}

static int64_t number(const cJSON *config, const char *key) {
    const cJSON *value = cJSON_GetObjectItemCaseSensitive(config, key);
    return cJSON_IsNumber(value) ? (int64_t) value->valuedouble : 0;
}

cJSON *tsp_process(const char *cache_dir, const char *source, const cJSON *config) {
    static const char *const NAMES[] = {"python", "javascript", "rust", "go", "json"};
    const cJSON *language = cJSON_GetObjectItemCaseSensitive(config, "language");
    if (!source || !cJSON_IsString(language)) {
        tsp_set_error(ERR_CONFIG, "process needs a source and a config with a language");
        return NULL;
    }
    const TSLanguage *ts_language = tsp_load_language(cache_dir, language->valuestring);
    if (!ts_language) return NULL;
    TSParser *parser = ts_parser_new();
    ts_parser_set_language(parser, ts_language);
    Ctx c = {.src = source, .len = (uint32_t) strlen(source)};
    TSTree *tree = tsp_parse(parser, source, c.len, number(config, "max_source_bytes"), number(config, "parse_timeout_ms"));
    ts_parser_delete(parser);
    if (!tree) return NULL;
    for (int i = 0; i < 5; i++) {
        if (eq(NAMES[i], language->valuestring)) c.lang = (enum Lang) i;
    }
    c.line_starts = malloc(((size_t) c.len + 2) * sizeof *c.line_starts);
    c.line_starts[c.line_count++] = 0;
    for (uint32_t i = 0; i < c.len; i++) {
        if (source[i] == '\n' && i + 1 < c.len) c.line_starts[c.line_count++] = i + 1;
    }
    c.line_flags = calloc(c.line_count + 1, 1);
    c.want_comments = option(config, "comments", 0);
    c.want_diagnostics = option(config, "diagnostics", 0);
    c.want_imports = option(config, "imports", 1);
    c.comments = cJSON_CreateArray(), c.diagnostics = cJSON_CreateArray(), c.imports = cJSON_CreateArray();
    c.docstrings = option(config, "docstrings", 0) ? cJSON_CreateArray() : NULL;

    TSNode root = ts_tree_root_node(tree);
    visit(&c, root, 0, 0);
    cJSON *structure = cJSON_CreateArray();
    if (c.lang == PYTHON && !ts_node_is_null(python_doc_node(root)) && c.docstrings) {
        free(item_doc(&c, root, root, NULL));
    }
    collect_items(&c, root, NULL, structure);

    cJSON *result = cJSON_CreateObject();
    cJSON_AddStringToObject(result, "language", language->valuestring);
    cJSON_AddItemToObject(result, "metrics", metrics(&c));
    if (option(config, "symbols", 0)) {
        cJSON *symbols = cJSON_CreateArray();
        item_symbols(structure, symbols);
        variable_symbols(&c, root, symbols);
        cJSON_AddItemToObject(result, "symbols", symbols);
    }
    if (option(config, "structure", 1)) cJSON_AddItemToObject(result, "structure", structure);
    else cJSON_Delete(structure);
    cJSON_AddItemToObject(result, "imports", c.imports);
    if (option(config, "exports", 1)) {
        cJSON *exports = cJSON_CreateArray();
        collect_exports(&c, root, exports);
        cJSON_AddItemToObject(result, "exports", exports);
    }
    cJSON_AddItemToObject(result, "comments", c.comments);
    if (c.docstrings) cJSON_AddItemToObject(result, "docstrings", c.docstrings);
    cJSON_AddItemToObject(result, "diagnostics", c.diagnostics);
    int64_t max = number(config, "chunk_max_size");
    if (max > 0) cJSON_AddItemToObject(result, "chunks", chunks(&c, root, (uint64_t) max));
    if (c.lang == JSON && option(config, "data_extraction", 0)) {
        for (uint32_t i = 0; i < ts_node_named_child_count(root); i++) {
            TSNode none = {0}, value = ts_node_named_child(root, i);
            if (is_comment(value)) continue;
            cJSON_AddItemToObject(result, "data", data_node(&c, value, none));
            break;
        }
    }
    ts_tree_delete(tree);
    free(c.line_starts);
    free(c.line_flags);
    return result;
}
