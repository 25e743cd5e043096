/*
 * Stand-in for the ts_pack_core_ffi native library (not the real one): parsers, trees, nodes and
 * tree cursors on the tree-sitter runtime. A node or a cursor holds a reference to its tree, so
 * the tree stays alive until the last of them is freed.
 */
#include "ts_pack.h"

#include <stdlib.h>
#include <string.h>

typedef struct {
    TSParser *parser;
    int64_t max_source_bytes;
    int64_t parse_timeout_ms;
} Parser;

typedef struct {
    TSTree *tree;
    int references;
} Tree;

typedef struct {
    Tree *tree;
    TSNode node;
} Node;

typedef struct {
    Tree *tree;
    TSTreeCursor cursor;
} Cursor;

static Tree *tree_ref(Tree *tree) {
    __atomic_add_fetch(&tree->references, 1, __ATOMIC_SEQ_CST);
    return tree;
}

static void tree_unref(Tree *tree) {
    if (tree && __atomic_sub_fetch(&tree->references, 1, __ATOMIC_SEQ_CST) == 0) {
        ts_tree_delete(tree->tree);
        free(tree);
    }
}

static Node *node_new(Tree *tree, TSNode node) {
    if (ts_node_is_null(node)) return NULL;
    Node *out = malloc(sizeof *out);
    out->tree = tree_ref(tree);
    out->node = node;
    return out;
}

static Cursor *cursor_new(Tree *tree, TSNode node) {
    Cursor *out = malloc(sizeof *out);
    out->tree = tree_ref(tree);
    out->cursor = ts_tree_cursor_new(node);
    return out;
}

/* ---- parser ---- */

TSTree *tsp_parse(TSParser *parser, const char *source, size_t len, int64_t max_bytes, int64_t timeout_ms) {
    if (!ts_parser_language(parser)) {
        tsp_set_error(ERR_PARSE_FAILED, "no language set on the parser");
        return NULL;
    }
    if (max_bytes > 0 && (int64_t) len > max_bytes) {
        tsp_set_error(ERR_PARSE_FAILED, "source is %zu bytes, over the limit of %lld", len, (long long) max_bytes);
        return NULL;
    }
    ts_parser_set_timeout_micros(parser, timeout_ms > 0 ? (uint64_t) timeout_ms * 1000 : 0);
    TSTree *tree = ts_parser_parse_string(parser, NULL, source, (uint32_t) len);
    if (!tree) {
        ts_parser_reset(parser);
        if (timeout_ms > 0) tsp_set_error(ERR_PARSE_TIMEOUT, "parse ran past %lld ms", (long long) timeout_ms);
        else tsp_set_error(ERR_PARSE_FAILED, "parse failed");
    }
    return tree;
}

Parser *ts_pack_parser_new(void) {
    tsp_clear_error();
    Parser *parser = calloc(1, sizeof *parser);
    parser->parser = ts_parser_new();
    return parser;
}

void ts_pack_parser_free(Parser *parser) {
    if (!parser) return;
    ts_parser_delete(parser->parser);
    free(parser);
}

void ts_pack_parser_set_language(Parser *parser, const char *name) {
    char cache[PATH_MAX];
    tsp_clear_error();
    tsp_current_cache(cache);
    const TSLanguage *language = tsp_load_language(cache, name);
    if (language && !ts_parser_set_language(parser->parser, language)) {
        tsp_set_error(ERR_PARSER_SETUP, "language %s does not fit this runtime", name);
    }
}

Parser *ts_pack_get_parser(const char *name) {
    Parser *parser = ts_pack_parser_new();
    ts_pack_parser_set_language(parser, name);
    if (ts_pack_last_error_code() != 0) {
        ts_pack_parser_free(parser);
        return NULL;
    }
    return parser;
}

void ts_pack_parser_set_max_source_bytes(Parser *parser, int64_t max_bytes) {
    tsp_clear_error();
    parser->max_source_bytes = max_bytes;
}

void ts_pack_parser_set_parse_timeout_ms(Parser *parser, int64_t timeout_ms) {
    tsp_clear_error();
    parser->parse_timeout_ms = timeout_ms;
}

Tree *ts_pack_parser_parse_bytes(Parser *parser, const char *source, int64_t len) {
    tsp_clear_error();
    TSTree *parsed = tsp_parse(parser->parser, source, (size_t) len, parser->max_source_bytes, parser->parse_timeout_ms);
    if (!parsed) return NULL;
    Tree *tree = malloc(sizeof *tree);
    tree->tree = parsed;
    tree->references = 1;
    return tree;
}

Tree *ts_pack_parser_parse(Parser *parser, const char *source) {
    return ts_pack_parser_parse_bytes(parser, source, (int64_t) strlen(source));
}

void ts_pack_parser_reset(Parser *parser) {
    tsp_clear_error();
    ts_parser_reset(parser->parser);
}

/* ---- tree ---- */

Node *ts_pack_tree_root_node(Tree *tree) {
    tsp_clear_error();
    return node_new(tree, ts_tree_root_node(tree->tree));
}

Cursor *ts_pack_tree_walk(Tree *tree) {
    tsp_clear_error();
    return cursor_new(tree, ts_tree_root_node(tree->tree));
}

void ts_pack_tree_free(Tree *tree) { tree_unref(tree); }

/* ---- node ---- */

void ts_pack_node_free(Node *node) {
    if (!node) return;
    tree_unref(node->tree);
    free(node);
}

char *ts_pack_node_kind(const Node *node) {
    tsp_clear_error();
    return strdup(ts_node_type(node->node));
}

int64_t ts_pack_node_kind_id(const Node *node) { return ts_node_symbol(node->node); }
int64_t ts_pack_node_start_byte(const Node *node) { return ts_node_start_byte(node->node); }
int64_t ts_pack_node_end_byte(const Node *node) { return ts_node_end_byte(node->node); }
int64_t ts_pack_node_is_named(const Node *node) { return ts_node_is_named(node->node); }
int64_t ts_pack_node_is_error(const Node *node) { return ts_node_is_error(node->node); }
int64_t ts_pack_node_is_missing(const Node *node) { return ts_node_is_missing(node->node); }
int64_t ts_pack_node_is_extra(const Node *node) { return ts_node_is_extra(node->node); }
int64_t ts_pack_node_has_error(const Node *node) { return ts_node_has_error(node->node); }
int64_t ts_pack_node_child_count(const Node *node) { return ts_node_child_count(node->node); }
int64_t ts_pack_node_named_child_count(const Node *node) { return ts_node_named_child_count(node->node); }

cJSON *ts_pack_node_byte_range(const Node *node) {
    tsp_clear_error();
    cJSON *range = cJSON_CreateObject();
    cJSON_AddNumberToObject(range, "start", ts_node_start_byte(node->node));
    cJSON_AddNumberToObject(range, "end", ts_node_end_byte(node->node));
    return range;
}

static cJSON *point_json(TSPoint point) {
    tsp_clear_error();
    cJSON *out = cJSON_CreateObject();
    cJSON_AddNumberToObject(out, "row", point.row);
    cJSON_AddNumberToObject(out, "column", point.column);
    return out;
}

cJSON *ts_pack_node_start_position(const Node *node) { return point_json(ts_node_start_point(node->node)); }
cJSON *ts_pack_node_end_position(const Node *node) { return point_json(ts_node_end_point(node->node)); }

Node *ts_pack_node_parent(const Node *node) {
    tsp_clear_error();
    return node_new(node->tree, ts_node_parent(node->node));
}

/* An index out of range gives NULL with no error. */
Node *ts_pack_node_child(const Node *node, int32_t index) {
    tsp_clear_error();
    if (index < 0 || (uint32_t) index >= ts_node_child_count(node->node)) return NULL;
    return node_new(node->tree, ts_node_child(node->node, (uint32_t) index));
}

Node *ts_pack_node_named_child(const Node *node, int32_t index) {
    tsp_clear_error();
    if (index < 0 || (uint32_t) index >= ts_node_named_child_count(node->node)) return NULL;
    return node_new(node->tree, ts_node_named_child(node->node, (uint32_t) index));
}

Node *ts_pack_node_child_by_field_name(const Node *node, const char *name) {
    tsp_clear_error();
    return node_new(node->tree, ts_node_child_by_field_name(node->node, name, (uint32_t) strlen(name)));
}

char *ts_pack_node_to_sexp(const Node *node) {
    tsp_clear_error();
    return ts_node_string(node->node);
}

Cursor *ts_pack_node_walk(const Node *node) {
    tsp_clear_error();
    return cursor_new(node->tree, node->node);
}

/* ---- cursor ---- */

Node *ts_pack_tree_cursor_node(const Cursor *cursor) {
    tsp_clear_error();
    return node_new(cursor->tree, ts_tree_cursor_current_node(&cursor->cursor));
}

int64_t ts_pack_tree_cursor_goto_first_child(Cursor *cursor) { return ts_tree_cursor_goto_first_child(&cursor->cursor); }
int64_t ts_pack_tree_cursor_goto_next_sibling(Cursor *cursor) { return ts_tree_cursor_goto_next_sibling(&cursor->cursor); }
int64_t ts_pack_tree_cursor_goto_parent(Cursor *cursor) { return ts_tree_cursor_goto_parent(&cursor->cursor); }

/* NULL with no error where the current node has no field name. */
char *ts_pack_tree_cursor_field_name(const Cursor *cursor) {
    tsp_clear_error();
    const char *name = ts_tree_cursor_current_field_name(&cursor->cursor);
    return name ? strdup(name) : NULL;
}

void ts_pack_tree_cursor_free(Cursor *cursor) {
    if (!cursor) return;
    ts_tree_cursor_delete(&cursor->cursor);
    tree_unref(cursor->tree);
    free(cursor);
}
