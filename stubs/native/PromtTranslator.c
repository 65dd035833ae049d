/* Stand-in for the missing offline engine (libPromtTranslator): word-by-word translation with the glossary of an installed direction. */
/*
 * The native side of com.talsafen.translator.Translator.
 *
 * Init(path, key, libPath) takes the data folder (OfflineDirectionsController.loadInstalledPath).
 * An installed direction is the folder <path>/<dir> (dir is the two-letter code, e.g. "er"); the
 * directions are those named in <path>/dirs ("[Directions]", "Dir0=er", "Dir1=ri=re,ei", ...,
 * written by OfflineDirectionsController.updateFileDirs) whose folder exists, or, without a dirs
 * file, the sub-folders that hold a glossary.txt.
 *
 * <path>/<dir>/glossary.txt is UTF-8, one "source<TAB>target" pair per line, lower-case single
 * words. Translate looks every word up in lower case; an unknown word comes back unchanged, a
 * known one takes the case of the source word (Capitalised, UPPER), and everything between
 * words (spaces, punctuation, digits-only words) is kept as it is.
 *
 * Errors, as the Java side handles them: a missing data folder makes Init call setLastError
 * ("err_folder: ..."), so Initialize throws TranslatorException; a direction without a glossary
 * translates to an empty string (OfflineConnector reports that as error 1000); an unknown
 * direction makes GetTopics and the version getters throw TranslatorException.
 *
 * Text crosses JNI as UTF-16LE bytes ("UnicodeLittleUnmarked"); the input ends at its first NUL.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

#define BIN_VERSION 1   /* format of this stand-in's data: a glossary.txt */
#define LING_VERSION 0  /* the glossary carries no linguistic data version */

typedef struct {
    uint32_t *cp;
    size_t len;
} ustr;

typedef struct {
    ustr key;    /* lower case */
    ustr value;
    size_t line; /* keeps the first of duplicate keys */
} entry;

typedef struct glossary {
    char *dir;
    entry *e;
    size_t n;
    struct glossary *next;
} glossary;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_root = NULL;
static glossary *g_gloss = NULL;

/* ---------- characters ---------- */

static uint32_t lower_cp(uint32_t c)
{
    if (c >= 'A' && c <= 'Z') return c + 32;
    if (c < 0xC0) return c;
    if (c <= 0xDE) return c == 0xD7 ? c : c + 32;
    if ((c >= 0x100 && c <= 0x137) || (c >= 0x14A && c <= 0x177)) return (c & 1) ? c : c + 1;
    if ((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E)) return (c & 1) ? c + 1 : c;
    if (c == 0x178) return 0xFF;
    if (c >= 0x391 && c <= 0x3AB && c != 0x3A2) return c + 32;
    if (c >= 0x400 && c <= 0x40F) return c + 80;
    if (c >= 0x410 && c <= 0x42F) return c + 32;
    if ((c >= 0x460 && c <= 0x481) || (c >= 0x48A && c <= 0x4BF) || (c >= 0x4D0 && c <= 0x52F))
        return (c & 1) ? c : c + 1;
    if ((c >= 0x1E00 && c <= 0x1E95) || (c >= 0x1EA0 && c <= 0x1EFF)) return (c & 1) ? c : c + 1;
    return c;
}

static uint32_t upper_cp(uint32_t c)
{
    if (c >= 'a' && c <= 'z') return c - 32;
    if (c < 0xE0) return c;
    if (c <= 0xFE) return c == 0xF7 ? c : c - 32;
    if (c == 0xFF) return 0x178;
    if ((c >= 0x100 && c <= 0x137) || (c >= 0x14A && c <= 0x177)) return (c & 1) ? c - 1 : c;
    if ((c >= 0x139 && c <= 0x148) || (c >= 0x179 && c <= 0x17E)) return (c & 1) ? c : c - 1;
    if (c == 0x3C2) return 0x3A3;
    if (c >= 0x3B1 && c <= 0x3CB) return c - 32;
    if (c >= 0x430 && c <= 0x44F) return c - 32;
    if (c >= 0x450 && c <= 0x45F) return c - 80;
    if ((c >= 0x460 && c <= 0x481) || (c >= 0x48A && c <= 0x4BF) || (c >= 0x4D0 && c <= 0x52F))
        return (c & 1) ? c - 1 : c;
    if ((c >= 0x1E00 && c <= 0x1E95) || (c >= 0x1EA0 && c <= 0x1EFF)) return (c & 1) ? c - 1 : c;
    return c;
}

static int is_upper(uint32_t c) { return lower_cp(c) != c; }

/* letters, digits and combining marks; everything else separates words */
static int is_word(uint32_t c)
{
    if (c < 0x80)
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
    if (c < 0xC0) return c == 0xAA || c == 0xB5 || c == 0xBA;
    if (c == 0xD7 || c == 0xF7 || c == 0x37E || c == 0x387) return 0;
    if ((c >= 0x55A && c <= 0x55F) || c == 0x589 || c == 0x5BE || c == 0x5C0 || c == 0x5C3
            || c == 0x5F3 || c == 0x5F4 || c == 0x60C || c == 0x61B || c == 0x61F
            || (c >= 0x66A && c <= 0x66D) || c == 0x6D4 || c == 0x964 || c == 0x965
            || c == 0xE4F || c == 0xE5A || c == 0xE5B)
        return 0;
    if (c >= 0x2000 && c <= 0x2BFF) return 0; /* punctuation, symbols, arrows, maths, shapes */
    if (c >= 0x2E00 && c <= 0x2E7F) return 0;
    if (c >= 0x3000 && c <= 0x303F) return 0;
    if (c >= 0xD800 && c <= 0xF8FF) return 0; /* lone surrogates, private use */
    if ((c >= 0xFE10 && c <= 0xFE1F) || (c >= 0xFE30 && c <= 0xFE6F) || c == 0xFEFF) return 0;
    if ((c >= 0xFF00 && c <= 0xFF0F) || (c >= 0xFF1A && c <= 0xFF20) || (c >= 0xFF3B && c <= 0xFF40)
            || (c >= 0xFF5B && c <= 0xFF65) || (c >= 0xFFF0 && c <= 0xFFFF))
        return 0;
    return c < 0x1F000; /* emoji and other symbols from U+1F000 on */
}

static int is_apostrophe(uint32_t c) { return c == '\'' || c == 0x2019; }

/* ---------- UTF-8 / UTF-16 ---------- */

static size_t utf8_decode(const unsigned char *s, size_t n, uint32_t *out)
{
    size_t i = 0, k = 0;
    while (i < n) {
        unsigned char b = s[i];
        uint32_t c;
        size_t extra;
        if (b < 0x80) { c = b; extra = 0; }
        else if ((b & 0xE0) == 0xC0) { c = b & 0x1F; extra = 1; }
        else if ((b & 0xF0) == 0xE0) { c = b & 0x0F; extra = 2; }
        else if ((b & 0xF8) == 0xF0) { c = b & 0x07; extra = 3; }
        else { out[k++] = 0xFFFD; i++; continue; }
        size_t j;
        for (j = 1; j <= extra; j++) {
            if (i + j >= n || (s[i + j] & 0xC0) != 0x80) break;
            c = (c << 6) | (s[i + j] & 0x3F);
        }
        if (j <= extra) { out[k++] = 0xFFFD; i += j; continue; }
        out[k++] = c;
        i += extra + 1;
    }
    return k;
}

typedef struct {
    unsigned char *b;
    size_t len, cap;
} buf;

static int buf_put16(buf *o, unsigned u)
{
    if (o->len + 2 > o->cap) {
        size_t cap = o->cap ? o->cap * 2 : 256;
        unsigned char *nb = realloc(o->b, cap);
        if (!nb) return 0;
        o->b = nb;
        o->cap = cap;
    }
    o->b[o->len++] = (unsigned char)(u & 0xFF);
    o->b[o->len++] = (unsigned char)(u >> 8);
    return 1;
}

static int buf_put(buf *o, uint32_t c)
{
    if (c >= 0x10000) {
        c -= 0x10000;
        return buf_put16(o, 0xD800 | (c >> 10)) && buf_put16(o, 0xDC00 | (c & 0x3FF));
    }
    return buf_put16(o, c);
}

/* ---------- glossary ---------- */

static int ustr_cmp(const ustr *a, const ustr *b)
{
    size_t i, n = a->len < b->len ? a->len : b->len;
    for (i = 0; i < n; i++)
        if (a->cp[i] != b->cp[i]) return a->cp[i] < b->cp[i] ? -1 : 1;
    return a->len < b->len ? -1 : (a->len > b->len ? 1 : 0);
}

static int entry_cmp(const void *x, const void *y)
{
    const entry *a = x, *b = y;
    int r = ustr_cmp(&a->key, &b->key);
    if (r) return r;
    return a->line < b->line ? -1 : (a->line > b->line ? 1 : 0);
}

static void glossary_free(glossary *g)
{
    size_t i;
    for (i = 0; i < g->n; i++) {
        free(g->e[i].key.cp);
        free(g->e[i].value.cp);
    }
    free(g->e);
    free(g->dir);
    free(g);
}

static void clear_glossaries(void)
{
    while (g_gloss) {
        glossary *next = g_gloss->next;
        glossary_free(g_gloss);
        g_gloss = next;
    }
}

static int is_space(unsigned char c) { return c == ' ' || c == '\t' || c == '\r'; }

static int to_ustr(const unsigned char *s, size_t n, ustr *u)
{
    while (n && is_space(*s)) { s++; n--; }
    while (n && is_space(s[n - 1])) n--;
    u->cp = malloc((n ? n : 1) * sizeof(uint32_t));
    if (!u->cp) return 0;
    u->len = utf8_decode(s, n, u->cp);
    return 1;
}

static char *dir_path(const char *dir, const char *file)
{
    size_t n = strlen(g_root) + strlen(dir) + (file ? strlen(file) : 0) + 3;
    char *p = malloc(n);
    if (p) snprintf(p, n, file ? "%s/%s/%s" : "%s/%s", g_root, dir, file ? file : "");
    return p;
}

static int is_dir(const char *path)
{
    struct stat st;
    return path && stat(path, &st) == 0 && S_ISDIR(st.st_mode);
}

static int dir_exists(const char *dir)
{
    char *p = dir_path(dir, NULL);
    int r = is_dir(p);
    free(p);
    return r;
}

/* loads <root>/<dir>/glossary.txt; NULL when it is missing or unreadable */
static glossary *glossary_load(const char *dir)
{
    char *path = dir_path(dir, "glossary.txt");
    FILE *f = path ? fopen(path, "rb") : NULL;
    free(path);
    if (!f) return NULL;

    unsigned char *data = NULL;
    size_t len = 0, cap = 0, r;
    unsigned char chunk[65536];
    while ((r = fread(chunk, 1, sizeof chunk, f)) > 0) {
        if (len + r > cap) {
            size_t ncap = (len + r) * 2;
            unsigned char *nd = realloc(data, ncap);
            if (!nd) { free(data); fclose(f); return NULL; }
            data = nd;
            cap = ncap;
        }
        memcpy(data + len, chunk, r);
        len += r;
    }
    fclose(f);

    glossary *g = calloc(1, sizeof *g);
    if (!g) { free(data); return NULL; }
    g->dir = strdup(dir);
    size_t lines = 1, i;
    for (i = 0; i < len; i++)
        if (data[i] == '\n') lines++;
    g->e = calloc(lines, sizeof(entry));
    if (!g->dir || !g->e) { free(data); glossary_free(g); return NULL; }

    size_t pos = 0, line = 0;
    if (len >= 3 && data[0] == 0xEF && data[1] == 0xBB && data[2] == 0xBF) pos = 3;
    while (pos < len) {
        size_t end = pos;
        while (end < len && data[end] != '\n') end++;
        unsigned char *tab = memchr(data + pos, '\t', end - pos);
        if (tab) {
            entry *e = &g->e[g->n];
            if (to_ustr(data + pos, tab - (data + pos), &e->key)
                    && to_ustr(tab + 1, data + end - (tab + 1), &e->value) && e->key.len > 0) {
                for (i = 0; i < e->key.len; i++) e->key.cp[i] = lower_cp(e->key.cp[i]);
                e->line = line;
                g->n++;
            } else {
                free(e->key.cp);
                free(e->value.cp);
                memset(e, 0, sizeof *e);
            }
        }
        line++;
        pos = end + 1;
    }
    free(data);

    qsort(g->e, g->n, sizeof(entry), entry_cmp);
    size_t k = 0;
    for (i = 0; i < g->n; i++) {
        if (k > 0 && ustr_cmp(&g->e[k - 1].key, &g->e[i].key) == 0) {
            free(g->e[i].key.cp);
            free(g->e[i].value.cp);
            continue;
        }
        g->e[k++] = g->e[i];
    }
    g->n = k;
    return g;
}

static glossary *glossary_get(const char *dir)
{
    glossary *g;
    for (g = g_gloss; g; g = g->next)
        if (strcasecmp(g->dir, dir) == 0) return g;
    g = glossary_load(dir);
    if (g) {
        g->next = g_gloss;
        g_gloss = g;
    }
    return g;
}

static const ustr *glossary_find(const glossary *g, const ustr *key)
{
    size_t lo = 0, hi = g->n;
    while (lo < hi) {
        size_t mid = (lo + hi) / 2;
        int r = ustr_cmp(&g->e[mid].key, key);
        if (r == 0) return &g->e[mid].value;
        if (r < 0) lo = mid + 1; else hi = mid;
    }
    return NULL;
}

/* ---------- JNI helpers ---------- */

static void throw_translator(JNIEnv *env, const char *msg)
{
    jclass cls = (*env)->FindClass(env, "com/talsafen/translator/TranslatorException");
    if (cls) (*env)->ThrowNew(env, cls, msg);
}

static void set_last_error(JNIEnv *env, jobject thiz, const char *msg)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jmethodID m = (*env)->GetMethodID(env, cls, "setLastError", "(Ljava/lang/String;)V");
    if (!m) return;
    jstring s = (*env)->NewStringUTF(env, msg);
    if (s) (*env)->CallVoidMethod(env, thiz, m, s);
}

static jbyteArray to_bytes(JNIEnv *env, const buf *o)
{
    jbyteArray a = (*env)->NewByteArray(env, (jsize)o->len);
    if (a && o->len) (*env)->SetByteArrayRegion(env, a, 0, (jsize)o->len, (const jbyte *)o->b);
    return a;
}

/* ---------- directions ---------- */

typedef struct {
    char **v;
    size_t n;
} strlist;

static void strlist_add(strlist *l, const char *s, size_t n)
{
    size_t i;
    for (i = 0; i < l->n; i++)
        if (strlen(l->v[i]) == n && strncasecmp(l->v[i], s, n) == 0) return;
    char **nv = realloc(l->v, (l->n + 1) * sizeof(char *));
    if (!nv) return;
    l->v = nv;
    if ((l->v[l->n] = strndup(s, n)) != NULL) l->n++;
}

static void strlist_free(strlist *l)
{
    size_t i;
    for (i = 0; i < l->n; i++) free(l->v[i]);
    free(l->v);
    l->v = NULL;
    l->n = 0;
}

static strlist list_directions(void)
{
    strlist l = { NULL, 0 };
    if (!g_root) return l;
    size_t n = strlen(g_root) + 6;
    char *path = malloc(n);
    if (!path) return l;
    snprintf(path, n, "%s/dirs", g_root);
    FILE *f = fopen(path, "r");
    free(path);
    if (f) {
        char line[1024];
        while (fgets(line, sizeof line, f)) {
            char *eq = strchr(line, '=');
            if (strncmp(line, "Dir", 3) != 0 || !eq) continue;
            char *id = eq + 1;
            size_t len = strcspn(id, "=\r\n \t");
            if (len == 0) continue;
            id[len] = '\0';
            if (strchr(id, '/') == NULL && dir_exists(id)) strlist_add(&l, id, len);
        }
        fclose(f);
        return l;
    }
    DIR *d = opendir(g_root);
    if (!d) return l;
    struct dirent *de;
    while ((de = readdir(d)) != NULL) {
        if (de->d_name[0] == '.') continue;
        char *g = dir_path(de->d_name, "glossary.txt");
        struct stat st;
        if (g && stat(g, &st) == 0 && S_ISREG(st.st_mode)) strlist_add(&l, de->d_name, strlen(de->d_name));
        free(g);
    }
    closedir(d);
    return l;
}

/* the folder name of a known direction (case as on disk), or NULL */
static char *known_dir(const char *dir)
{
    strlist l = list_directions();
    char *r = NULL;
    size_t i;
    for (i = 0; i < l.n && !r; i++)
        if (strcasecmp(l.v[i], dir) == 0) r = strdup(l.v[i]);
    strlist_free(&l);
    return r;
}

/* ---------- translation ---------- */

static int put_word(buf *o, const uint32_t *w, size_t n, const glossary *g)
{
    size_t i, upper = 0, cased = 0;
    ustr key;
    key.cp = malloc((n ? n : 1) * sizeof(uint32_t));
    if (!key.cp) return 0;
    key.len = n;
    for (i = 0; i < n; i++) {
        key.cp[i] = lower_cp(w[i]);
        if (key.cp[i] != w[i] || upper_cp(w[i]) != w[i]) cased++;
        if (is_upper(w[i])) upper++;
    }
    const ustr *t = glossary_find(g, &key);
    free(key.cp);
    if (!t) {
        for (i = 0; i < n; i++)
            if (!buf_put(o, w[i])) return 0;
        return 1;
    }
    int all_upper = cased >= 2 && upper == cased;
    int first_upper = n > 0 && is_upper(w[0]);
    for (i = 0; i < t->len; i++) {
        uint32_t c = t->cp[i];
        if (all_upper || (first_upper && i == 0)) c = upper_cp(c);
        if (!buf_put(o, c)) return 0;
    }
    return 1;
}

static int translate_text(const uint32_t *cp, size_t n, const glossary *g, buf *o)
{
    size_t i = 0;
    while (i < n) {
        if (!is_word(cp[i])) {
            if (!buf_put(o, cp[i++])) return 0;
            continue;
        }
        size_t j = i + 1;
        while (j < n && (is_word(cp[j]) || (is_apostrophe(cp[j]) && j + 1 < n && is_word(cp[j + 1]))))
            j++;
        if (!put_word(o, cp + i, j - i, g)) return 0;
        i = j;
    }
    return 1;
}

/* ---------- JNI functions ---------- */

JNIEXPORT void JNICALL Java_com_talsafen_translator_Translator_ClearEngines(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    clear_glossaries();
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_talsafen_translator_Translator_Init(JNIEnv *env, jobject thiz,
        jstring path, jstring key, jstring libPath)
{
    (void)key; (void)libPath;
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    char msg[1200];
    int ok;
    pthread_mutex_lock(&g_lock);
    clear_glossaries();
    free(g_root);
    g_root = NULL;
    ok = is_dir(p);
    if (ok) {
        g_root = strdup(p);
        size_t n = strlen(g_root);
        while (n > 1 && g_root[n - 1] == '/') g_root[--n] = '\0';
    }
    pthread_mutex_unlock(&g_lock);
    if (!ok) {
        snprintf(msg, sizeof msg, "err_folder: no data folder %s", p ? p : "(null)");
        set_last_error(env, thiz, msg);
    }
    if (p) (*env)->ReleaseStringUTFChars(env, path, p);
}

JNIEXPORT jobjectArray JNICALL Java_com_talsafen_translator_Translator_GetDirections(JNIEnv *env, jobject thiz)
{
    (void)thiz;
    pthread_mutex_lock(&g_lock);
    strlist l = list_directions();
    pthread_mutex_unlock(&g_lock);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = cls ? (*env)->NewObjectArray(env, (jsize)l.n, cls, NULL) : NULL;
    size_t i;
    for (i = 0; a && i < l.n; i++) {
        jstring s = (*env)->NewStringUTF(env, l.v[i]);
        if (!s) break;
        (*env)->SetObjectArrayElement(env, a, (jsize)i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    strlist_free(&l);
    return a;
}

/* returns the folder name of dir, or throws TranslatorException and returns NULL */
static char *require_dir(JNIEnv *env, jstring dir)
{
    const char *d = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    char msg[256];
    pthread_mutex_lock(&g_lock);
    char *r = d ? known_dir(d) : NULL;
    pthread_mutex_unlock(&g_lock);
    if (!r) {
        snprintf(msg, sizeof msg, "Unknown direction: %.200s", d ? d : "(null)");
        throw_translator(env, msg);
    }
    if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
    return r;
}

JNIEXPORT jobjectArray JNICALL Java_com_talsafen_translator_Translator_GetTopics(JNIEnv *env, jobject thiz, jstring dir)
{
    (void)thiz;
    char *d = require_dir(env, dir);
    if (!d) return NULL;
    free(d);
    /* a glossary is the same for every topic: the engine has the general one only */
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray a = cls ? (*env)->NewObjectArray(env, 1, cls, NULL) : NULL;
    jstring s = a ? (*env)->NewStringUTF(env, "General") : NULL;
    if (s) (*env)->SetObjectArrayElement(env, a, 0, s);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_talsafen_translator_Translator_GetTopicName(JNIEnv *env, jobject thiz,
        jstring dir, jstring topicId)
{
    (void)thiz; (void)dir;
    buf o = { NULL, 0, 0 };
    const jchar *t = topicId ? (*env)->GetStringChars(env, topicId, NULL) : NULL;
    jsize i, n = t ? (*env)->GetStringLength(env, topicId) : 0;
    for (i = 0; i < n; i++) buf_put16(&o, t[i]);
    if (t) (*env)->ReleaseStringChars(env, topicId, t);
    jbyteArray a = to_bytes(env, &o);
    free(o.b);
    return a;
}

JNIEXPORT jbyteArray JNICALL Java_com_talsafen_translator_Translator_Translate(JNIEnv *env, jobject thiz,
        jstring dir, jbyteArray utf16, jstring topic)
{
    (void)thiz; (void)topic;
    buf o = { NULL, 0, 0 };
    jsize len = utf16 ? (*env)->GetArrayLength(env, utf16) : 0;
    jbyte *b = utf16 ? (*env)->GetByteArrayElements(env, utf16, NULL) : NULL;
    uint32_t *cp = malloc(((size_t)len / 2 + 1) * sizeof(uint32_t));
    size_t n = 0;
    jsize i;
    for (i = 0; b && cp && i + 1 < len; i += 2) {
        uint32_t u = (unsigned char)b[i] | ((uint32_t)(unsigned char)b[i + 1] << 8);
        if (u == 0) break;
        if (u >= 0xD800 && u <= 0xDBFF && i + 3 < len) {
            uint32_t v = (unsigned char)b[i + 2] | ((uint32_t)(unsigned char)b[i + 3] << 8);
            if (v >= 0xDC00 && v <= 0xDFFF) {
                u = 0x10000 + ((u - 0xD800) << 10) + (v - 0xDC00);
                i += 2;
            }
        }
        cp[n++] = u;
    }
    if (b) (*env)->ReleaseByteArrayElements(env, utf16, b, JNI_ABORT);

    const char *d = dir ? (*env)->GetStringUTFChars(env, dir, NULL) : NULL;
    pthread_mutex_lock(&g_lock);
    char *folder = (d && g_root) ? known_dir(d) : NULL;
    glossary *g = folder ? glossary_get(folder) : NULL;
    /* no glossary for the direction: nothing is translated and the result is empty */
    if (g && cp) translate_text(cp, n, g, &o);
    pthread_mutex_unlock(&g_lock);
    free(folder);
    if (d) (*env)->ReleaseStringUTFChars(env, dir, d);
    free(cp);

    jbyteArray a = to_bytes(env, &o);
    free(o.b);
    return a;
}

JNIEXPORT jlong JNICALL Java_com_talsafen_translator_Translator_GetDirLingVersion(JNIEnv *env, jobject thiz, jstring dir)
{
    (void)thiz;
    char *d = require_dir(env, dir);
    if (!d) return 0;
    free(d);
    return LING_VERSION;
}

JNIEXPORT jlong JNICALL Java_com_talsafen_translator_Translator_GetDirBinVersion(JNIEnv *env, jobject thiz, jstring dir)
{
    (void)thiz;
    char *d = require_dir(env, dir);
    if (!d) return 0;
    free(d);
    return BIN_VERSION;
}
