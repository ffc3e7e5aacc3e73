/*
 * libagent stand-in: a plain replacement of the native security engine, which cannot be had
 * here. It lets the agent's code run; it protects nothing.
 *
 * It keeps transactions (each with a random uuid) and their tables: maps and arrays of strings,
 * numbers, booleans and tables. run_hook writes one JSON line per call to the file named by
 * LIBAGENT_LOG (stderr when unset): the transaction's uuid, the plugin, the hook and the meta
 * table. It answers a table with override_status 403 when a string anywhere in the meta contains
 * the text of LIBAGENT_BLOCK, a table with agent_error when the hook is named LIBAGENT_FAIL, and
 * NULL otherwise. NULL handles are answered harmlessly. A transaction's tables are freed when it
 * finishes.
 */
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { TYPE_NONE, TYPE_STRING, TYPE_NUMBER, TYPE_BOOLEAN, TYPE_TABLE };

typedef struct table table;

typedef struct {
    char *key; /* NULL in an array */
    int type;
    char *string;
    double number;
    table *table;
} entry;

struct table {
    int is_array;
    entry *entries;
    int count;
    int capacity;
    table *next; /* in the transaction's list of tables */
};

typedef struct {
    char uuid[37];
    table *tables;
    char **hooks_ran;
    int hooks_ran_count;
} transaction;

/* The agent handle: the stand-in has no agent state. */
static int the_agent;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

void *libagent_create_agent(void) {
    return &the_agent;
}

transaction *libagent_start_transaction(void *a, const char *id) {
    unsigned char b[16];
    FILE *random;
    transaction *t;
    int i;
    (void) id;
    if (!a) {
        return NULL;
    }
    t = calloc(1, sizeof *t);
    random = fopen("/dev/urandom", "rb");
    if (!random || fread(b, 1, sizeof b, random) != sizeof b) {
        for (i = 0; i < 16; i++) {
            b[i] = (unsigned char) rand();
        }
    }
    if (random) {
        fclose(random);
    }
    b[6] = (b[6] & 0x0f) | 0x40;
    b[8] = (b[8] & 0x3f) | 0x80;
    snprintf(t->uuid, sizeof t->uuid, "%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
             b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9], b[10], b[11], b[12], b[13], b[14], b[15]);
    return t;
}

const char *libagent_transaction_uuid(transaction *t) {
    return t ? t->uuid : NULL;
}

static table *new_table(transaction *t, int is_array) {
    table *tb;
    if (!t) {
        return NULL;
    }
    tb = calloc(1, sizeof *tb);
    tb->is_array = is_array;
    tb->next = t->tables;
    t->tables = tb;
    return tb;
}

table *libagent_create_map(transaction *t, int size) {
    (void) size;
    return new_table(t, 0);
}

table *libagent_create_array(transaction *t, int size) {
    (void) size;
    return new_table(t, 1);
}

static void clear_entries(table *tb) {
    int i;
    for (i = 0; i < tb->count; i++) {
        free(tb->entries[i].key);
        free(tb->entries[i].string);
    }
    free(tb->entries);
    tb->entries = NULL;
    tb->count = tb->capacity = 0;
}

void libagent_table_dispose(table *tb) {
    if (tb) {
        clear_entries(tb);
    }
}

void libagent_finish_transaction(transaction *t) {
    int i;
    if (!t) {
        return;
    }
    while (t->tables) {
        table *next = t->tables->next;
        clear_entries(t->tables);
        free(t->tables);
        t->tables = next;
    }
    for (i = 0; i < t->hooks_ran_count; i++) {
        free(t->hooks_ran[i]);
    }
    free(t->hooks_ran);
    free(t);
}

static entry *find(table *tb, const char *key) {
    int i;
    if (!tb || !key) {
        return NULL;
    }
    for (i = 0; i < tb->count; i++) {
        if (tb->entries[i].key && strcmp(tb->entries[i].key, key) == 0) {
            return &tb->entries[i];
        }
    }
    return NULL;
}

/* The entry to set under a key (replacing its value), or a new one at the end of an array. */
static entry *slot(table *tb, const char *key) {
    entry *e = find(tb, key);
    if (e) {
        free(e->string);
        e->string = NULL;
        e->table = NULL;
        return e;
    }
    if (tb->count == tb->capacity) {
        tb->capacity = tb->capacity ? tb->capacity * 2 : 8;
        tb->entries = realloc(tb->entries, tb->capacity * sizeof *tb->entries);
    }
    e = &tb->entries[tb->count++];
    memset(e, 0, sizeof *e);
    e->key = key ? strdup(key) : NULL;
    return e;
}

static void set_string(table *tb, const char *key, const char *value) {
    entry *e;
    if (!tb || (!key && !tb->is_array) || !value) {
        return;
    }
    e = slot(tb, key);
    e->type = TYPE_STRING;
    e->string = strdup(value);
}

void libagent_table_set_string(table *tb, const char *key, const char *value) {
    set_string(tb, key, value);
}

void libagent_table_append_string(table *tb, const char *value) {
    set_string(tb, NULL, value);
}

void libagent_table_set_number(table *tb, const char *key, double value) {
    entry *e;
    if (!tb || !key) {
        return;
    }
    e = slot(tb, key);
    e->type = TYPE_NUMBER;
    e->number = value;
}

void libagent_table_set_boolean(table *tb, const char *key, int value) {
    entry *e;
    if (!tb || !key) {
        return;
    }
    e = slot(tb, key);
    e->type = TYPE_BOOLEAN;
    e->number = value != 0;
}

void libagent_table_set_table(table *tb, const char *key, table *value) {
    entry *e;
    if (!tb || !key || !value) {
        return;
    }
    e = slot(tb, key);
    e->type = TYPE_TABLE;
    e->table = value;
}

int libagent_table_get_type(table *tb, const char *key) {
    entry *e = find(tb, key);
    return e ? e->type : TYPE_NONE;
}

const char *libagent_table_get_string(table *tb, const char *key) {
    entry *e = find(tb, key);
    return e && e->type == TYPE_STRING ? e->string : NULL;
}

double libagent_table_get_number(table *tb, const char *key) {
    entry *e = find(tb, key);
    return e && e->type == TYPE_NUMBER ? e->number : 0;
}

int libagent_table_get_boolean(table *tb, const char *key) {
    entry *e = find(tb, key);
    return e && e->type == TYPE_BOOLEAN && e->number != 0;
}

table *libagent_table_get_table(table *tb, const char *key) {
    entry *e = find(tb, key);
    return e && e->type == TYPE_TABLE ? e->table : NULL;
}

static int hook_ran(transaction *t, const char *hook) {
    int i;
    for (i = 0; t && hook && i < t->hooks_ran_count; i++) {
        if (strcmp(t->hooks_ran[i], hook) == 0) {
            return 1;
        }
    }
    return 0;
}

int libagent_hook_ran(transaction *t, const char *hook) {
    return hook_ran(t, hook);
}

/* The stand-in offers every hook. */
int libagent_has_hook(transaction *t, const char *hook) {
    return t != NULL && hook != NULL;
}

static void write_json_string(FILE *out, const char *s) {
    fputc('"', out);
    for (; s && *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            fprintf(out, "\\%c", c);
        } else if (c < 0x20) {
            fprintf(out, "\\u%04x", c);
        } else {
            fputc(c, out);
        }
    }
    fputc('"', out);
}

static void write_json_table(FILE *out, table *tb) {
    int i;
    if (!tb) {
        fputs("null", out);
        return;
    }
    fputc(tb->is_array ? '[' : '{', out);
    for (i = 0; i < tb->count; i++) {
        entry *e = &tb->entries[i];
        if (i) {
            fputc(',', out);
        }
        if (!tb->is_array) {
            write_json_string(out, e->key);
            fputc(':', out);
        }
        switch (e->type) {
        case TYPE_STRING: write_json_string(out, e->string); break;
        case TYPE_NUMBER: fprintf(out, "%.17g", e->number); break;
        case TYPE_BOOLEAN: fputs(e->number != 0 ? "true" : "false", out); break;
        case TYPE_TABLE: write_json_table(out, e->table); break;
        default: fputs("null", out);
        }
    }
    fputc(tb->is_array ? ']' : '}', out);
}

static int contains_text(table *tb, const char *text) {
    int i;
    for (i = 0; tb && i < tb->count; i++) {
        entry *e = &tb->entries[i];
        if ((e->type == TYPE_STRING && strstr(e->string, text)) ||
            (e->type == TYPE_TABLE && contains_text(e->table, text))) {
            return 1;
        }
    }
    return 0;
}

table *libagent_run_hook(transaction *t, const char *plugin, const char *hook, table *meta) {
    const char *path = getenv("LIBAGENT_LOG");
    const char *block = getenv("LIBAGENT_BLOCK");
    const char *fail = getenv("LIBAGENT_FAIL");
    FILE *out;
    table *answer;
    if (!t || !hook) {
        return NULL;
    }
    if (!hook_ran(t, hook)) {
        t->hooks_ran = realloc(t->hooks_ran, (t->hooks_ran_count + 1) * sizeof *t->hooks_ran);
        t->hooks_ran[t->hooks_ran_count++] = strdup(hook);
    }

    pthread_mutex_lock(&lock);
    out = path && *path ? fopen(path, "a") : stderr;
    if (out) {
        fputs("{\"transaction\":", out);
        write_json_string(out, t->uuid);
        fputs(",\"plugin\":", out);
        write_json_string(out, plugin);
        fputs(",\"hook\":", out);
        write_json_string(out, hook);
        fputs(",\"meta\":", out);
        write_json_table(out, meta);
        fputs("}\n", out);
        if (out == stderr) {
            fflush(out);
        } else {
            fclose(out);
        }
    }
    pthread_mutex_unlock(&lock);

    if (block && *block && contains_text(meta, block)) {
        answer = new_table(t, 0);
        libagent_table_set_number(answer, "override_status", 403);
        return answer;
    }
    if (fail && strcmp(fail, hook) == 0) {
        answer = new_table(t, 0);
        libagent_table_set_string(answer, "agent_error", "libagent stand-in: hook failed");
        return answer;
    }
    return NULL;
}
