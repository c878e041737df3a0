/*
 * Stand-in for libgameengine, the native library that NativeBridge loads.
 *
 * The real engine (3D world, renderer, network client of the game server) and the game server
 * are not part of this project. This small C library implements every NativeBridge function
 * through JNI and plays the server's part for one account's world, held in memory and read from
 * a plain text file: stubs/engine/world.txt (relative to the working directory), or the file
 * that the environment variable DALSATRA_ENGINE_DATA names. The file's own comments describe its
 * lines. The world is read when first needed after the library loads and again after shutdown().
 * Every value the screens show comes from that file or from what the app sent.
 *
 * Calls change the world as the server would and answer with NativeCallback events. The events
 * are queued under one lock and delivered by processNetwork() on the caller's thread; no Java
 * code runs while the lock is held. getCurrentPhase() reports the phase of the last delivered
 * onPhaseChanged, as a client would.
 *
 * A real server sends some events on its own, after a click in the 3D world or another player's
 * act. Here these chat commands send them:
 *   /shop          the NPC shop of the file opens (onShopOpen)
 *   /talk          the NPC dialog of the file shows (onScriptDialog)
 *   /safebox       the safebox asks for its password (onSafeboxPasswordRequest)
 *   /invite        the trade partner of the file invites to a party (onPartyInvite)
 *   /target <vid>  that character around becomes the target (onTargetInfo); attack() hurts it
 * The player popup's commands are acknowledged to the sender, naming a character around:
 *   /pvp, /guild_invite, /messenger_auth, /party_invite <name>   an info line: challenge or
 *                  invitation sent to that player
 *   /w <name> <text>   the whisper comes back as a whisper line "Do <name> : <text>"
 * A name that no character around has gets "Nie ma takiej postaci: <name>".
 * /party_accept and /party_deny answer the invite with an info line; any other command comes
 * back as an info line naming it. A plain line comes back as "<character name> : <line>".
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dalsatra_mobile_NativeBridge_##name

#define SLOTS 4          /* character slots of an account */
#define INV 135          /* inventory cells: 3 pages of 5 x 9 */
#define WEAR 32          /* wear slots; window 1 addresses them as cells INV + slot */
#define PAGE 45          /* cells of one grid page */
#define COLS 5           /* columns of the inventory and safebox grids */
#define SAFEBOX_MAX 225  /* 5 pages */
#define EX_SLOTS 12      /* trade grid, 4 x 3 */
#define TIP_LEN 41       /* tooltip array, as ItemTooltipHelper.showData reads it */
#define ATTRS 14         /* seven attribute pairs */
#define WIN_INV 1
#define WIN_SAFEBOX 3
#define CHAT_TALK 0
#define CHAT_INFO 1
#define CHAT_WHISPER 7
#define MAX_ACC 8
#define MAX_PROTO 64
#define MAX_ACTOR 32
#define MAX_SHOP 40
#define QUEUE 256
#define NAME 64

typedef struct { char name[NAME]; int level, job; } Slot;
typedef struct { char login[NAME], pass[NAME], code[NAME]; int empire; Slot slot[SLOTS]; } Account;
typedef struct {
    int vnum, size, type, subtype, anti, value[6], limit[4], apply[6], price;
    char name[NAME];
} Proto;
typedef struct { int vnum, count, attr[ATTRS]; } Item;
typedef struct { int vid, type, hp, max_hp, near, partner; char name[NAME]; } Actor;
typedef struct { int slot, vnum, price, count; } ShopItem;

/* The whole world; zeroed and read again after shutdown(). */
static struct {
    Account acc[MAX_ACC];
    int n_acc, cur_acc, cur_slot, new_level;
    long long gold, exp, next_exp;
    int hp, max_hp, sp, max_sp, attack;
    Proto proto[MAX_PROTO];
    int n_proto;
    Item inv[INV + WEAR];
    Item safebox[SAFEBOX_MAX];
    int sb_rows, sb_open;
    char sb_pass[NAME];
    ShopItem shop[MAX_SHOP];
    int n_shop, shop_open;
    Actor actor[MAX_ACTOR];
    int n_actor, target;
    Item offer[EX_SLOTS];
    int offer_gold;
    int ex_open, ex_partner, ex_cell[EX_SLOTS], ex_gold;
    int dialog_skin, dialog_open, invite_open;
    char dialog[4096];
    int quick[8][2];
    char user[NAME], pass[NAME];
    int connected, srv_phase;
} w;

static int loaded, phase;
static char asset_dir[1024];
static jobject callbacks;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;

/* ---- Event queue ---------------------------------------------------------------------- */

typedef struct {
    const char *name, *sig;
    int argc;
    char kind[8];
    jvalue v[8];
    char *s[8];
    int *a[8], an[8];
} Event;

static Event queue[QUEUE];
static int q_head, q_len;

/* Queues a NativeCallback call; the arguments follow the JNI signature ("[I" takes a pointer
 * and a length, "Z" an int, "J" a jlong, a String a char pointer). */
static void post(const char *name, const char *sig, ...)
{
    va_list ap;
    Event *e;
    if (q_len == QUEUE) {
        fprintf(stderr, "gameengine: event queue full, %s dropped\n", name);
        return;
    }
    e = &queue[(q_head + q_len++) % QUEUE];
    memset(e, 0, sizeof *e);
    e->name = name;
    e->sig = sig;
    va_start(ap, sig);
    for (const char *p = sig + 1; *p != ')'; p++) {
        int k = e->argc++;
        e->kind[k] = *p;
        if (*p == 'I') {
            e->v[k].i = va_arg(ap, int);
        } else if (*p == 'Z') {
            e->v[k].z = va_arg(ap, int) ? JNI_TRUE : JNI_FALSE;
        } else if (*p == 'J') {
            e->v[k].j = va_arg(ap, jlong);
        } else if (*p == 'L') {
            e->s[k] = strdup(va_arg(ap, const char *));
            p = strchr(p, ';');
        } else if (*p == '[') {
            const int *src = va_arg(ap, const int *);
            e->an[k] = va_arg(ap, int);
            e->a[k] = malloc(sizeof(int) * (e->an[k] + 1));
            memcpy(e->a[k], src, sizeof(int) * e->an[k]);
            p++;
        }
    }
    va_end(ap);
}

static void free_event(Event *e)
{
    for (int k = 0; k < e->argc; k++) {
        free(e->s[k]);
        free(e->a[k]);
    }
}

static void clear_queue(void)
{
    while (q_len) {
        free_event(&queue[q_head]);
        q_head = (q_head + 1) % QUEUE;
        q_len--;
    }
}

static void info(const char *fmt, ...)
{
    char buf[512];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(buf, sizeof buf, fmt, ap);
    va_end(ap);
    post("onChatMessage", "(ILjava/lang/String;)V", CHAT_INFO, buf);
}

/* Calls the event's method on cb; a missing method or a Java exception stays pending. */
static void deliver(JNIEnv *env, jobject cb, Event *e)
{
    jclass cls = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, cls, e->name, e->sig);
    (*env)->DeleteLocalRef(env, cls);
    if (!m) return;
    for (int k = 0; k < e->argc; k++) {
        if (e->kind[k] == 'L') {
            e->v[k].l = (*env)->NewStringUTF(env, e->s[k]);
        } else if (e->kind[k] == '[') {
            jintArray arr = (*env)->NewIntArray(env, e->an[k]);
            (*env)->SetIntArrayRegion(env, arr, 0, e->an[k], e->a[k]);
            e->v[k].l = arr;
        }
    }
    (*env)->CallVoidMethodA(env, cb, m, e->v);
    for (int k = 0; k < e->argc; k++)
        if (e->kind[k] == 'L' || e->kind[k] == '[') (*env)->DeleteLocalRef(env, e->v[k].l);
}

/* ---- The data file -------------------------------------------------------------------- */

/* The value after " key=" in a line, or NULL. */
static const char *val(const char *line, const char *key)
{
    size_t n = strlen(key);
    for (const char *p = line; (p = strstr(p, key)); p++)
        if ((p == line || p[-1] == ' ' || p[-1] == '\t') && p[n] == '=') return p + n + 1;
    return NULL;
}

static long long num(const char *line, const char *key)
{
    const char *v = val(line, key);
    return v ? strtoll(v, NULL, 10) : 0;
}

/* A comma-separated list of numbers into out (at most max). */
static void nums(const char *line, const char *key, int *out, int max)
{
    const char *v = val(line, key);
    char *end;
    for (int i = 0; v && i < max; i++) {
        out[i] = (int) strtol(v, &end, 10);
        if (end == v || *end != ',') break;
        v = end + 1;
    }
}

/* One word, or with rest set the rest of the line. */
static void str(const char *line, const char *key, char *buf, size_t size, int rest)
{
    const char *v = val(line, key);
    size_t n = v ? (rest ? strlen(v) : strcspn(v, " \t")) : 0;
    if (n >= size) n = size - 1;
    memcpy(buf, v ? v : "", n);
    buf[n] = 0;
}

static int is(const char *line, const char *word)
{
    size_t n = strlen(word);
    return !strncmp(line, word, n) && (line[n] == ' ' || line[n] == '\t' || !line[n]);
}

static void read_item(const char *line, Item *it)
{
    it->vnum = (int) num(line, "vnum");
    it->count = (int) num(line, "count");
    nums(line, "attrs", it->attr, ATTRS);
}

static void load_world(void)
{
    const char *path = getenv("DALSATRA_ENGINE_DATA");
    char line[8192];
    Account *acc = NULL;
    FILE *f;
    int i;

    memset(&w, 0, sizeof w);
    w.cur_acc = w.cur_slot = -1;
    loaded = 1;
    if (!path || !*path) path = "stubs/engine/world.txt";
    f = fopen(path, "r");
    if (!f) {
        fprintf(stderr, "gameengine: cannot read %s\n", path);
        return;
    }
    while (fgets(line, sizeof line, f)) {
        char *p = line + strspn(line, " \t");
        p[strcspn(p, "\r\n")] = 0;
        if (!*p || *p == '#') continue;
        if (is(p, "account") && w.n_acc < MAX_ACC) {
            acc = &w.acc[w.n_acc++];
            str(p, "login", acc->login, NAME, 0);
            str(p, "password", acc->pass, NAME, 0);
            str(p, "delete_code", acc->code, NAME, 0);
            acc->empire = (int) num(p, "empire");
        } else if (is(p, "slot") && acc && (i = (int) num(p, "index")) >= 0 && i < SLOTS) {
            str(p, "name", acc->slot[i].name, NAME, 1);
            acc->slot[i].level = (int) num(p, "level");
            acc->slot[i].job = (int) num(p, "job");
        } else if (is(p, "new_character")) {
            w.new_level = (int) num(p, "level");
        } else if (is(p, "player")) {
            w.gold = num(p, "gold");
            w.hp = (int) num(p, "hp");
            w.max_hp = (int) num(p, "max_hp");
            w.sp = (int) num(p, "sp");
            w.max_sp = (int) num(p, "max_sp");
            w.exp = num(p, "exp");
            w.next_exp = num(p, "next_exp");
            w.attack = (int) num(p, "attack");
        } else if (is(p, "item") && w.n_proto < MAX_PROTO) {
            Proto *pr = &w.proto[w.n_proto++];
            pr->vnum = (int) num(p, "vnum");
            pr->size = (int) num(p, "size");
            pr->type = (int) num(p, "type");
            pr->subtype = (int) num(p, "subtype");
            pr->anti = (int) num(p, "anti");
            nums(p, "values", pr->value, 6);
            nums(p, "limits", pr->limit, 4);
            nums(p, "applies", pr->apply, 6);
            pr->price = (int) num(p, "price");
            str(p, "name", pr->name, NAME, 1);
        } else if (is(p, "inv") && (i = (int) num(p, "cell")) >= 0 && i < INV) {
            read_item(p, &w.inv[i]);
        } else if (is(p, "equip") && (i = (int) num(p, "wear")) >= 0 && i < WEAR) {
            read_item(p, &w.inv[INV + i]);
        } else if (is(p, "safebox")) {
            w.sb_rows = (int) num(p, "size");
            if (w.sb_rows * COLS > SAFEBOX_MAX) w.sb_rows = SAFEBOX_MAX / COLS;
            str(p, "password", w.sb_pass, NAME, 0);
        } else if (is(p, "stored") && (i = (int) num(p, "cell")) >= 0 && i < SAFEBOX_MAX) {
            read_item(p, &w.safebox[i]);
        } else if (is(p, "shop") && w.n_shop < MAX_SHOP) {
            ShopItem *s = &w.shop[w.n_shop++];
            s->slot = (int) num(p, "slot");
            s->vnum = (int) num(p, "vnum");
            s->price = (int) num(p, "price");
            s->count = (int) num(p, "count");
        } else if (is(p, "char") && w.n_actor < MAX_ACTOR) {
            Actor *a = &w.actor[w.n_actor++];
            a->vid = (int) num(p, "vid");
            a->type = (int) num(p, "type");
            a->hp = (int) num(p, "hp");
            a->max_hp = (int) num(p, "max_hp");
            a->near = (int) num(p, "near");
            a->partner = (int) num(p, "partner");
            str(p, "name", a->name, NAME, 1);
        } else if (is(p, "offer") && (i = (int) num(p, "slot")) >= 0 && i < EX_SLOTS) {
            read_item(p, &w.offer[i]);
        } else if (is(p, "offer_gold")) {
            w.offer_gold = (int) num(p, "amount");
        } else if (is(p, "dialog")) {
            w.dialog_skin = (int) num(p, "skin");
            str(p, "text", w.dialog, sizeof w.dialog, 1);
        } else {
            fprintf(stderr, "gameengine: %s: line not understood: %s\n", path, p);
        }
    }
    fclose(f);
}

static void enter(void)
{
    pthread_mutex_lock(&mu);
    if (!loaded) load_world();
}

static void leave(void)
{
    pthread_mutex_unlock(&mu);
}

/* ---- World helpers -------------------------------------------------------------------- */

static Account *account(void)
{
    return w.cur_acc >= 0 ? &w.acc[w.cur_acc] : NULL;
}

static Slot *slot(int i)
{
    Account *a = account();
    return a && i >= 0 && i < SLOTS ? &a->slot[i] : NULL;
}

static const Proto *proto(int vnum)
{
    for (int i = 0; i < w.n_proto; i++)
        if (w.proto[i].vnum == vnum) return &w.proto[i];
    return NULL;
}

static int rows(int vnum)
{
    const Proto *p = proto(vnum);
    return p && p->size > 1 ? p->size : 1;
}

static Actor *actor(int vid)
{
    for (int i = 0; i < w.n_actor; i++)
        if (w.actor[i].vid == vid) return &w.actor[i];
    return NULL;
}

static Actor *named(const char *name)
{
    for (int i = 0; i < w.n_actor; i++)
        if (!strcasecmp(w.actor[i].name, name)) return &w.actor[i];
    return NULL;
}

static Actor *nearby_npc(void)
{
    for (int i = 0; i < w.n_actor; i++)
        if (w.actor[i].near) return &w.actor[i];
    return NULL;
}

static Actor *partner(void)
{
    for (int i = 0; i < w.n_actor; i++)
        if (w.actor[i].partner) return &w.actor[i];
    return NULL;
}

static int sb_cells(void)
{
    return w.sb_rows * COLS;
}

static Item *cell(int window, int c)
{
    if (window == WIN_INV && c >= 0 && c < INV + WEAR) return &w.inv[c];
    if (window == WIN_SAFEBOX && c >= 0 && c < sb_cells()) return &w.safebox[c];
    return NULL;
}

/* True when no two items of a paged grid overlap and none leaves its page. */
static int valid(const Item *g, int n)
{
    char occ[SAFEBOX_MAX + INV];
    memset(occ, 0, sizeof occ);
    for (int c = 0; c < n; c++) {
        int h = g[c].vnum ? rows(g[c].vnum) : 0;
        if (h && (c % PAGE) / COLS + h > PAGE / COLS) return 0;
        for (int k = 0; k < h; k++) {
            if (c + k * COLS >= n || occ[c + k * COLS]) return 0;
            occ[c + k * COLS] = 1;
        }
    }
    return 1;
}

/* Puts an item into the first free cells that fit its size; the cell, or -1. */
static int place(Item *g, int n, const Item *it)
{
    for (int c = 0; c < n; c++) {
        if (g[c].vnum) continue;
        g[c] = *it;
        if (valid(g, n)) return c;
        memset(&g[c], 0, sizeof *it);
    }
    return -1;
}

/* Moves the item at src to dst, swapping with an item there; undone when the grid (its first
 * n cells) would not hold. */
static int move(Item *g, int n, int src, int dst)
{
    Item t;
    if (src == dst || !g[src].vnum) return 0;
    t = g[src]; g[src] = g[dst]; g[dst] = t;
    if (valid(g, n)) return 1;
    t = g[src]; g[src] = g[dst]; g[dst] = t;
    return 0;
}

/* Moves an item from one grid to another, to cell tc; refused when it does not fit there. */
static int transfer(Item *from, int fn, int fc, Item *to, int tn, int tc)
{
    Item it;
    if (fc < 0 || fc >= fn || !from[fc].vnum) return 0;
    it = from[fc];
    memset(&from[fc], 0, sizeof it);
    if (tc >= 0 && tc < tn && !to[tc].vnum) {
        to[tc] = it;
        if (valid(to, tn)) return 1;
        memset(&to[tc], 0, sizeof it);
    }
    from[fc] = it;
    return 0;
}

/* Fills d with an item's tooltip values; 0 when there is no item. */
static int tooltip(const Item *it, int *d)
{
    const Proto *p;
    memset(d, 0, sizeof(int) * TIP_LEN);
    if (!it || !it->vnum) return 0;
    d[0] = it->vnum;
    d[1] = it->count;
    if ((p = proto(it->vnum))) {
        d[2] = p->type;
        d[3] = p->subtype;
        d[4] = p->anti;
        memcpy(d + 6, p->value, sizeof p->value);
        memcpy(d + 12, p->limit, sizeof p->limit);
        memcpy(d + 16, p->apply, sizeof p->apply);
    }
    memcpy(d + 25, it->attr, sizeof it->attr);
    return 1;
}

static jintArray int_array(JNIEnv *env, const int *d, int n)
{
    jintArray arr = (*env)->NewIntArray(env, n);
    if (arr) (*env)->SetIntArrayRegion(env, arr, 0, n, d);
    return arr;
}

static jintArray pair(JNIEnv *env, const Item *it)
{
    int d[2] = { it ? it->vnum : 0, it ? it->count : 0 };
    return d[0] ? int_array(env, d, 2) : NULL;
}

static void jstr(JNIEnv *env, jstring s, char *buf, size_t size)
{
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    snprintf(buf, size, "%s", c ? c : "");
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

static void post_stats(void)
{
    Slot *s = slot(w.cur_slot);
    post("onPlayerStatsUpdate", "(IIIIJJI)V", w.hp, w.max_hp, w.sp, w.max_sp,
         (jlong) w.exp, (jlong) w.next_exp, s ? s->level : 0);
}

static void post_target(const Actor *a)
{
    int pct = a->max_hp > 0 ? (int) ((long long) a->hp * 100 / a->max_hp) : 0;
    post("onTargetInfo", "(ILjava/lang/String;II)V", a->vid, a->name, pct, a->type);
}

/* The label of answer i of the dialog's [QUESTION n;label|n;label] tag, or "". */
static void answer_label(int i, char *buf, size_t size)
{
    const char *p = strstr(w.dialog, "[QUESTION");
    const char *end = p ? strchr(p, ']') : NULL;
    buf[0] = 0;
    for (int k = 0; end && p < end; k++) {
        const char *semi = strchr(p, ';');
        const char *bar = strchr(p, '|');
        if (!bar || bar > end) bar = end;
        if (!semi || semi > bar) break;
        if (k == i) {
            snprintf(buf, size, "%.*s", (int) (bar - semi - 1), semi + 1);
            return;
        }
        p = bar + 1;
    }
}

/* ---- Engine, connection, characters ---------------------------------------------------- */

JNI(void, setCallbacks)(JNIEnv *env, jobject thiz, jobject cb)
{
    enter();
    if (callbacks) (*env)->DeleteGlobalRef(env, callbacks);
    callbacks = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    if (w.srv_phase == 5) {
        post("onMapLoaded", "()V");
        post_stats();
        post("onInventoryUpdate", "()V");
    }
    leave();
}

JNI(void, setExternalAssetDir)(JNIEnv *env, jobject thiz, jstring dir)
{
    char buf[sizeof asset_dir];
    jstr(env, dir, buf, sizeof buf);
    enter();
    memcpy(asset_dir, buf, sizeof buf);
    leave();
}

JNI(jbyteArray, readAssetFile)(JNIEnv *env, jobject thiz, jstring name)
{
    char file[512], path[sizeof asset_dir + sizeof file + 1];
    jbyteArray arr = NULL;
    FILE *f;
    long n;
    char *data;
    int have;

    jstr(env, name, file, sizeof file);
    enter();
    have = asset_dir[0] != 0;
    snprintf(path, sizeof path, "%s/%s", asset_dir, file);
    leave();
    if (!have || !file[0] || strstr(file, "..") || !(f = fopen(path, "rb"))) return NULL;
    fseek(f, 0, SEEK_END);
    n = ftell(f);
    fseek(f, 0, SEEK_SET);
    data = malloc(n > 0 ? n : 1);
    if (n >= 0 && fread(data, 1, n, f) == (size_t) n) {
        arr = (*env)->NewByteArray(env, n);
        if (arr) (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *) data);
    }
    free(data);
    fclose(f);
    return arr;
}

JNI(void, shutdown)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&mu);
    clear_queue();
    if (callbacks) (*env)->DeleteGlobalRef(env, callbacks);
    callbacks = NULL;
    loaded = 0;
    phase = 0;
    memset(&w, 0, sizeof w);
    pthread_mutex_unlock(&mu);
}

JNI(void, login)(JNIEnv *env, jobject thiz, jstring user, jstring pass)
{
    char u[NAME], p[NAME];
    jstr(env, user, u, sizeof u);
    jstr(env, pass, p, sizeof p);
    enter();
    memcpy(w.user, u, sizeof u);
    memcpy(w.pass, p, sizeof p);
    leave();
}

JNI(jboolean, connectAuth)(JNIEnv *env, jobject thiz, jstring authHost, jint authPort,
                           jstring gameHost, jint gamePort)
{
    int ok = 0;
    enter();
    if (w.n_acc > 0) {
        ok = 1;
        w.connected = 1;
        w.srv_phase = 2;
        w.cur_acc = w.cur_slot = -1;
        post("onPhaseChanged", "(I)V", 1);
        post("onPhaseChanged", "(I)V", 2);
        for (int i = 0; i < w.n_acc; i++)
            if (!strcmp(w.acc[i].login, w.user) && !strcmp(w.acc[i].pass, w.pass)) w.cur_acc = i;
        if (w.cur_acc >= 0) {
            w.srv_phase = 3;
            post("onLoginResult", "(ZLjava/lang/String;)V", 1, "");
            post("onPhaseChanged", "(I)V", 3);
            post("onCharacterListReady", "(I)V", SLOTS);
        } else {
            post("onLoginResult", "(ZLjava/lang/String;)V", 0, "Nieprawidłowy login lub hasło.");
        }
    }
    leave();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNI(void, processNetwork)(JNIEnv *env, jobject thiz)
{
    for (;;) {
        Event e;
        jobject cb = NULL;
        pthread_mutex_lock(&mu);
        if (!q_len) {
            pthread_mutex_unlock(&mu);
            return;
        }
        e = queue[q_head];
        q_head = (q_head + 1) % QUEUE;
        q_len--;
        if (!strcmp(e.name, "onPhaseChanged")) phase = e.v[0].i;
        if (callbacks) cb = (*env)->NewLocalRef(env, callbacks);
        pthread_mutex_unlock(&mu);
        if (cb) {
            deliver(env, cb, &e);
            (*env)->DeleteLocalRef(env, cb);
        }
        free_event(&e);
        if ((*env)->ExceptionCheck(env)) return;
    }
}

JNI(jboolean, isConnected)(JNIEnv *env, jobject thiz)
{
    int c;
    enter();
    c = w.connected;
    leave();
    return c ? JNI_TRUE : JNI_FALSE;
}

JNI(jint, getCurrentPhase)(JNIEnv *env, jobject thiz)
{
    int p;
    enter();
    p = phase;
    leave();
    return p;
}

JNI(void, disconnect)(JNIEnv *env, jobject thiz)
{
    enter();
    clear_queue();
    w.connected = w.srv_phase = phase = 0;
    w.cur_acc = w.cur_slot = -1;
    w.shop_open = w.sb_open = w.ex_open = w.dialog_open = w.invite_open = w.target = 0;
    leave();
}

JNI(jint, getEmpireId)(JNIEnv *env, jobject thiz)
{
    int e;
    enter();
    e = account() ? account()->empire : 0;
    leave();
    return e;
}

JNI(void, selectEmpire)(JNIEnv *env, jobject thiz, jint empire)
{
    enter();
    if (account()) account()->empire = empire;
    leave();
}

JNI(jstring, getCharacterSlotName)(JNIEnv *env, jobject thiz, jint i)
{
    char name[NAME];
    enter();
    snprintf(name, sizeof name, "%s", slot(i) ? slot(i)->name : "");
    leave();
    return (*env)->NewStringUTF(env, name);
}

JNI(jint, getCharacterSlotLevel)(JNIEnv *env, jobject thiz, jint i)
{
    int v;
    enter();
    v = slot(i) && slot(i)->name[0] ? slot(i)->level : 0;
    leave();
    return v;
}

JNI(jint, getCharacterSlotJob)(JNIEnv *env, jobject thiz, jint i)
{
    int v;
    enter();
    v = slot(i) && slot(i)->name[0] ? slot(i)->job : 0;
    leave();
    return v;
}

JNI(void, createCharacter)(JNIEnv *env, jobject thiz, jint i, jstring name, jint job, jint shape)
{
    char n[NAME];
    int taken = 0;
    jstr(env, name, n, sizeof n);
    enter();
    if (slot(i)) {
        for (int a = 0; a < w.n_acc; a++)
            for (int s = 0; s < SLOTS; s++)
                if (!strcasecmp(w.acc[a].slot[s].name, n)) taken = 1;
        if (!strcasecmp(n, account()->login)) {
            post("onCharacterCreateFailure", "(I)V", 1);
        } else if (taken || !n[0] || slot(i)->name[0]) {
            post("onCharacterCreateFailure", "(I)V", 0);
        } else {
            memcpy(slot(i)->name, n, sizeof n);
            slot(i)->level = w.new_level;
            slot(i)->job = job;
            post("onCharacterCreateSuccess", "(I)V", i);
        }
    }
    leave();
}

JNI(void, destroyCharacter)(JNIEnv *env, jobject thiz, jint i, jstring code)
{
    char c[NAME];
    jstr(env, code, c, sizeof c);
    enter();
    if (slot(i) && slot(i)->name[0] && !strcmp(c, account()->code)) {
        memset(slot(i), 0, sizeof(Slot));
        post("onCharacterDeleteSuccess", "(I)V", i);
    } else if (account()) {
        post("onCharacterDeleteFailure", "()V");
    }
    leave();
}

JNI(void, selectCharacter)(JNIEnv *env, jobject thiz, jint i)
{
    enter();
    if (w.srv_phase == 3 && slot(i) && slot(i)->name[0]) {
        w.cur_slot = i;
        w.srv_phase = 5;
        post("onPhaseChanged", "(I)V", 4);
        post("onPhaseChanged", "(I)V", 5);
        post("onGameEntered", "()V");
    }
    leave();
}

JNI(jstring, getCharacterName)(JNIEnv *env, jobject thiz, jint vid)
{
    char name[NAME];
    enter();
    snprintf(name, sizeof name, "%s", actor(vid) ? actor(vid)->name : "");
    leave();
    return (*env)->NewStringUTF(env, name);
}

/* ---- Game: chat, target, gold, dialog -------------------------------------------------- */

/* Copies the first word of s into word; returns the rest of s after the blanks that follow it. */
static const char *first_word(const char *s, char *word, size_t size)
{
    size_t n = strcspn(s, " \t");
    snprintf(word, size, "%.*s", (int) n, s);
    return s + n + strspn(s + n, " \t");
}

/* The info line that acknowledges a player popup command to its sender, or NULL. */
static const char *acknowledgement(const char *cmd)
{
    static const char *const acks[][2] = {
        { "/pvp", "Wyzwano gracza %s na pojedynek." },
        { "/guild_invite", "Wysłano graczowi %s zaproszenie do gildii." },
        { "/messenger_auth", "Wysłano graczowi %s zaproszenie do przyjaciół." },
        { "/party_invite", "Wysłano graczowi %s zaproszenie do grupy." },
    };
    for (size_t i = 0; i < sizeof acks / sizeof acks[0]; i++)
        if (!strcmp(cmd, acks[i][0])) return acks[i][1];
    return NULL;
}

static void command(const char *cmd, const char *arg)
{
    Actor *a;
    const char *ack;
    if (!strcmp(cmd, "/shop")) {
        int n = 0, vnums[MAX_SHOP] = { 0 }, prices[MAX_SHOP] = { 0 }, counts[MAX_SHOP] = { 0 };
        for (int i = 0; i < w.n_shop; i++) {
            int s = w.shop[i].slot;
            if (s < 0 || s >= MAX_SHOP) continue;
            vnums[s] = w.shop[i].vnum;
            prices[s] = w.shop[i].price;
            counts[s] = w.shop[i].count;
            if (s >= n) n = s + 1;
        }
        w.shop_open = 1;
        post("onShopOpen", "([I[I[I)V", vnums, n, prices, n, counts, n);
    } else if (!strcmp(cmd, "/talk")) {
        w.dialog_open = 1;
        post("onScriptDialog", "(ILjava/lang/String;)V", w.dialog_skin, w.dialog);
    } else if (!strcmp(cmd, "/safebox")) {
        post("onSafeboxPasswordRequest", "()V");
    } else if (!strcmp(cmd, "/invite")) {
        if ((a = partner())) {
            w.invite_open = 1;
            post("onPartyInvite", "(ILjava/lang/String;)V", a->vid, a->name);
        }
    } else if (!strcmp(cmd, "/target")) {
        if (*arg && (a = actor(atoi(arg)))) {
            w.target = a->vid;
            post_target(a);
        } else {
            info("Nie ma takiej postaci: %s", arg);
        }
    } else if (!strcmp(cmd, "/party_accept") || !strcmp(cmd, "/party_deny")) {
        if (!w.invite_open || !(a = partner())) {
            info("Brak zaproszenia do grupy.");
        } else {
            w.invite_open = 0;
            info(strcmp(cmd, "/party_deny") ? "Dołączasz do grupy gracza %s."
                                             : "Odrzucasz zaproszenie gracza %s.", a->name);
        }
    } else if ((ack = acknowledgement(cmd))) {
        if ((a = named(arg))) info(ack, a->name);
        else info("Nie ma takiej postaci: %s", arg);
    } else if (!strcmp(cmd, "/w")) {
        char name[NAME];
        const char *text = first_word(arg, name, sizeof name);
        if (!(a = named(name))) {
            info("Nie ma takiej postaci: %s", name);
        } else if (*text) {
            char line[640];
            snprintf(line, sizeof line, "Do %s : %s", a->name, text);
            post("onChatMessage", "(ILjava/lang/String;)V", CHAT_WHISPER, line);
        }
    } else {
        info("Nieznana komenda: %s", cmd);
    }
}

JNI(void, sendChat)(JNIEnv *env, jobject thiz, jstring message)
{
    char msg[512], cmd[64];
    jstr(env, message, msg, sizeof msg);
    enter();
    if (msg[0] == '/') {
        const char *arg = first_word(msg, cmd, sizeof cmd);
        command(cmd, arg);
    } else if (msg[0]) {
        Slot *s = slot(w.cur_slot);
        char line[640];
        snprintf(line, sizeof line, "%s : %s", s ? s->name : w.user, msg);
        post("onChatMessage", "(ILjava/lang/String;)V", CHAT_TALK, line);
    }
    leave();
}

JNI(void, attack)(JNIEnv *env, jobject thiz)
{
    Actor *a;
    enter();
    if (w.target && (a = actor(w.target)) && a->hp > 0) {
        int dmg = w.attack < a->hp ? w.attack : a->hp;
        a->hp -= dmg;
        post("onDamageNumber", "(III)V", a->vid, dmg, 0);
        post_target(a);
        if (a->hp == 0) {
            w.target = 0;
            post("onTargetClear", "()V");
        }
    }
    leave();
}

JNI(jlong, getPlayerGold)(JNIEnv *env, jobject thiz)
{
    long long g;
    enter();
    g = w.gold;
    leave();
    return (jlong) g;
}

JNI(void, scriptAnswer)(JNIEnv *env, jobject thiz, jint answer)
{
    char label[256];
    enter();
    if (w.dialog_open) {
        w.dialog_open = 0;
        answer_label(answer, label, sizeof label);
        if (label[0]) info("Odpowiedź: %s", label);
        else info("Odpowiedź: %d", answer);
    }
    leave();
}

/* ---- Items ---------------------------------------------------------------------------- */

JNI(jintArray, getInventoryItem)(JNIEnv *env, jobject thiz, jint i)
{
    Item it = { 0 };
    enter();
    if (i >= 0 && i < INV) it = w.inv[i];
    leave();
    return pair(env, &it);
}

JNI(jintArray, getEquipmentItem)(JNIEnv *env, jobject thiz, jint i)
{
    Item it = { 0 };
    enter();
    if (i >= 0 && i < WEAR) it = w.inv[INV + i];
    leave();
    return pair(env, &it);
}

JNI(jintArray, getSafeboxItem)(JNIEnv *env, jobject thiz, jint i)
{
    Item it = { 0 };
    enter();
    if (i >= 0 && i < sb_cells()) it = w.safebox[i];
    leave();
    return pair(env, &it);
}

JNI(jint, getItemProtoSize)(JNIEnv *env, jobject thiz, jint vnum)
{
    int s;
    enter();
    s = proto(vnum) ? proto(vnum)->size : 0;
    leave();
    return s;
}

JNI(jstring, getItemProtoName)(JNIEnv *env, jobject thiz, jint vnum)
{
    char name[NAME];
    enter();
    snprintf(name, sizeof name, "%s", proto(vnum) ? proto(vnum)->name : "");
    leave();
    return (*env)->NewStringUTF(env, name);
}

JNI(jintArray, getItemTooltipData)(JNIEnv *env, jobject thiz, jint window, jint c)
{
    int d[TIP_LEN], ok;
    enter();
    ok = tooltip(cell(window, c), d);
    leave();
    return ok ? int_array(env, d, TIP_LEN) : NULL;
}

JNI(jintArray, getExchangeTooltipData)(JNIEnv *env, jobject thiz, jint side, jint s)
{
    int d[TIP_LEN], ok = 0;
    enter();
    if (s >= 0 && s < EX_SLOTS && side == 0 && w.ex_cell[s] >= 0)
        ok = tooltip(&w.inv[w.ex_cell[s]], d);
    else if (s >= 0 && s < EX_SLOTS && side == 1 && w.ex_partner)
        ok = tooltip(&w.offer[s], d);
    leave();
    return ok ? int_array(env, d, TIP_LEN) : NULL;
}

static void items_changed(int window)
{
    if (window == WIN_SAFEBOX) post("onSafeboxUpdate", "()V");
    post("onInventoryUpdate", "()V");
}

JNI(void, useItem)(JNIEnv *env, jobject thiz, jint window, jint c)
{
    Item *it;
    enter();
    if ((it = cell(window, c)) && it->vnum) {
        if (--it->count <= 0) memset(it, 0, sizeof *it);
        items_changed(window);
    }
    leave();
}

JNI(void, moveItem)(JNIEnv *env, jobject thiz, jint srcWindow, jint srcCell, jint dstWindow,
                    jint dstCell, jint count)
{
    enter();
    if (srcWindow == dstWindow && cell(srcWindow, srcCell) && cell(dstWindow, dstCell)) {
        int ok = srcWindow == WIN_INV ? move(w.inv, INV, srcCell, dstCell)
                                      : move(w.safebox, sb_cells(), srcCell, dstCell);
        if (ok) items_changed(srcWindow);
    }
    leave();
}

JNI(void, dropItem)(JNIEnv *env, jobject thiz, jint window, jint c, jint count)
{
    Item *it;
    enter();
    if ((it = cell(window, c)) && it->vnum) {
        if (count <= 0 || count >= it->count) memset(it, 0, sizeof *it);
        else it->count -= count;
        items_changed(window);
    }
    leave();
}

JNI(void, setQuickSlot)(JNIEnv *env, jobject thiz, jint index, jint type, jint pos)
{
    enter();
    if (index >= 0 && index < 8) {
        w.quick[index][0] = type;
        w.quick[index][1] = pos;
        post("onQuickSlotUpdate", "()V");
        post("onInventoryUpdate", "()V");
    }
    leave();
}

JNI(jint, findNearbyNpcVid)(JNIEnv *env, jobject thiz)
{
    Actor *a;
    int vid;
    enter();
    vid = (a = nearby_npc()) ? a->vid : 0;
    leave();
    return vid;
}

JNI(void, giveItemToNPC)(JNIEnv *env, jobject thiz, jint vid, jint window, jint c)
{
    Actor *a;
    Item *it;
    enter();
    if ((a = actor(vid)) && a->near && (it = cell(window, c)) && it->vnum) {
        info("%s otrzymuje: %s", a->name, proto(it->vnum) ? proto(it->vnum)->name : "");
        memset(it, 0, sizeof *it);
        items_changed(window);
    }
    leave();
}

/* ---- Shop ----------------------------------------------------------------------------- */

JNI(void, shopBuy)(JNIEnv *env, jobject thiz, jint s)
{
    enter();
    for (int i = 0; w.shop_open && i < w.n_shop; i++) {
        Item it = { w.shop[i].vnum, w.shop[i].count, { 0 } };
        if (w.shop[i].slot != s) continue;
        if (w.gold < w.shop[i].price) {
            post("onShopError", "(Ljava/lang/String;)V", "Za mało Yang.");
        } else if (place(w.inv, INV, &it) < 0) {
            post("onShopError", "(Ljava/lang/String;)V", "Brak miejsca w ekwipunku.");
        } else {
            w.gold -= w.shop[i].price;
            post("onInventoryUpdate", "()V");
        }
        break;
    }
    leave();
}

JNI(void, shopSell)(JNIEnv *env, jobject thiz, jint c, jint count)
{
    Item *it;
    enter();
    if (w.shop_open && c >= 0 && c < INV && (it = &w.inv[c])->vnum) {
        int n = count <= 0 || count >= it->count ? it->count : count;
        w.gold += (long long) (proto(it->vnum) ? proto(it->vnum)->price : 0) * n;
        if ((it->count -= n) <= 0) memset(it, 0, sizeof *it);
        post("onInventoryUpdate", "()V");
    }
    leave();
}

JNI(void, shopClose)(JNIEnv *env, jobject thiz)
{
    enter();
    w.shop_open = 0;
    post("onShopClose", "()V");
    leave();
}

/* ---- Exchange ------------------------------------------------------------------------- */

JNI(void, exchangeStart)(JNIEnv *env, jobject thiz, jint vid)
{
    Actor *a;
    enter();
    if (!w.ex_open && (a = actor(vid))) {
        w.ex_open = 1;
        w.ex_partner = a->partner;
        w.ex_gold = 0;
        for (int i = 0; i < EX_SLOTS; i++) w.ex_cell[i] = -1;
        post("onExchangeStart", "(Ljava/lang/String;)V", a->name);
        for (int i = 0; w.ex_partner && i < EX_SLOTS; i++)
            if (w.offer[i].vnum)
                post("onExchangeItemAdd", "(ZIII)V", 0, w.offer[i].vnum, i, w.offer[i].count);
        if (w.ex_partner) post("onExchangeGoldAdd", "(ZI)V", 0, w.offer_gold);
    }
    leave();
}

JNI(void, exchangeItemAdd)(JNIEnv *env, jobject thiz, jint invCell, jint exSlot)
{
    int used = 0;
    enter();
    for (int i = 0; i < EX_SLOTS; i++) used |= w.ex_cell[i] == invCell;
    if (w.ex_open && !used && invCell >= 0 && invCell < INV && w.inv[invCell].vnum
        && exSlot >= 0 && exSlot < EX_SLOTS && w.ex_cell[exSlot] < 0) {
        w.ex_cell[exSlot] = invCell;
        post("onExchangeItemAdd", "(ZIII)V", 1, w.inv[invCell].vnum, exSlot, w.inv[invCell].count);
    }
    leave();
}

JNI(void, exchangeGoldAdd)(JNIEnv *env, jobject thiz, jint gold)
{
    enter();
    if (w.ex_open && gold >= 0 && gold <= w.gold) {
        w.ex_gold = gold;
        post("onExchangeGoldAdd", "(ZI)V", 1, gold);
    }
    leave();
}

JNI(void, exchangeAccept)(JNIEnv *env, jobject thiz)
{
    static Item inv[INV + WEAR];
    int ok = 1;
    enter();
    if (w.ex_open) {
        post("onExchangeAccept", "(ZZ)V", 1, 1);
        post("onExchangeAccept", "(ZZ)V", 0, 1);
        memcpy(inv, w.inv, sizeof inv);
        for (int i = 0; i < EX_SLOTS; i++)
            if (w.ex_cell[i] >= 0) memset(&inv[w.ex_cell[i]], 0, sizeof(Item));
        for (int i = 0; w.ex_partner && i < EX_SLOTS; i++)
            if (w.offer[i].vnum && place(inv, INV, &w.offer[i]) < 0) ok = 0;
        if (ok && w.ex_gold <= w.gold) {
            memcpy(w.inv, inv, sizeof inv);
            w.gold -= w.ex_gold;
            if (w.ex_partner) {
                w.gold += w.offer_gold;
                w.offer_gold = 0;
                memset(w.offer, 0, sizeof w.offer);
            }
        } else {
            post("onExchangeError", "(Ljava/lang/String;)V", "Brak miejsca w ekwipunku.");
        }
        w.ex_open = 0;
        post("onExchangeEnd", "()V");
        post("onInventoryUpdate", "()V");
    }
    leave();
}

JNI(void, exchangeCancel)(JNIEnv *env, jobject thiz)
{
    enter();
    if (w.ex_open) {
        w.ex_open = 0;
        post("onExchangeEnd", "()V");
    }
    leave();
}

/* ---- Safebox -------------------------------------------------------------------------- */

JNI(void, sendSafeboxOpen)(JNIEnv *env, jobject thiz, jstring password)
{
    char pw[NAME];
    jstr(env, password, pw, sizeof pw);
    enter();
    if (!strcmp(pw, w.sb_pass)) {
        w.sb_open = 1;
        post("onSafeboxOpen", "(I)V", w.sb_rows);
    } else {
        info("Nieprawidłowe hasło magazynu.");
    }
    leave();
}

JNI(void, safeboxCheckin)(JNIEnv *env, jobject thiz, jint sbCell, jint window, jint invCell)
{
    enter();
    if (w.sb_open && window == WIN_INV && invCell >= 0 && invCell < INV && w.inv[invCell].vnum) {
        if (transfer(w.inv, INV, invCell, w.safebox, sb_cells(), sbCell)) items_changed(WIN_SAFEBOX);
        else info("Brak miejsca w magazynie.");
    }
    leave();
}

JNI(void, safeboxCheckout)(JNIEnv *env, jobject thiz, jint sbCell, jint window, jint invCell)
{
    enter();
    if (w.sb_open && window == WIN_INV && sbCell >= 0 && sbCell < sb_cells() && w.safebox[sbCell].vnum) {
        if (transfer(w.safebox, sb_cells(), sbCell, w.inv, INV, invCell)) items_changed(WIN_SAFEBOX);
        else info("Brak miejsca w ekwipunku.");
    }
    leave();
}

JNI(void, safeboxItemMove)(JNIEnv *env, jobject thiz, jint from, jint to, jint count)
{
    enter();
    if (w.sb_open && from >= 0 && to >= 0 && from < sb_cells() && to < sb_cells()
        && move(w.safebox, sb_cells(), from, to))
        items_changed(WIN_SAFEBOX);
    leave();
}
