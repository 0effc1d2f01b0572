/*
 * Stand-in for libDispatcher, the native device library of M2M's portable
 * ultrasonic instruments (Gekko, Mantis, Salamander), reached through JNI by
 * fr.m2m.hal.platform.portable.lowlevel.DataProviderC. It is not a rebuilt
 * instrument: it keeps what the HAL sets (session, settings, coders),
 * shows a flash holding one firmware per category, and while
 * acquiring writes synthetic version-12 frames, laid out as the received
 * settings describe, into the HAL's lossless ring buffer.
 *
 * Registers are found by name: the settings buffer is decoded with the
 * firmware's groups.csv/settings.csv under
 * $HAL_DEVICE_ROOT/PlatformPortable/Gen1/<Platform>/FW<CATEGORY>/ (default
 * ./hal), laid out as the HAL's BufferMapper lays them out. The category comes
 * from the open flash slot (TFM_HR uses the TFM layout); the platform from
 * $HAL_DEVICE_PLATFORM, else from the layout that fits the received buffer.
 * Assumes a little-endian host.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>
#include <time.h>

#define JF(ret, name, ...) JNIEXPORT ret JNICALL \
  Java_fr_m2m_hal_platform_portable_lowlevel_DataProviderC_##name(JNIEnv *env, jobject self, ##__VA_ARGS__)
#define LOG(...) (fprintf(stderr, "[Dispatcher] " __VA_ARGS__), fputc('\n', stderr))
#define MAXSAL 8

static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;

/* ------------------------------------------------------------------ */
/* Settings layout read from groups.csv / settings.csv                 */
/* ------------------------------------------------------------------ */
typedef struct { char name[64]; int grp, off, bit, nb; } Field;
typedef struct { char name[64]; int pos, rep, nf, cur, isz; long base; } Group;
typedef struct {
  int ok, nf, ng, hcap; time_t mt1, mt2;
  Field *f; int *hash; Group g[32]; long size;
} Layout;

static const char *PLAT[3] = {"Gekko", "Mantis", "Salamander"};
static const char *CATN[3] = {"STANDARD", "TFM", "ATFM"};
enum { C_STD, C_TFM, C_ATFM };
static Layout LAY[3][3];
static Layout *CL;            /* layout in use */
static const uint8_t *SB;     /* settings buffer being read */
static long SBlen;

static const char *root(void) { const char *r = getenv("HAL_DEVICE_ROOT"); return r && *r ? r : "hal"; }
static void lower(char *s) { for (; *s; s++) if (*s >= 'A' && *s <= 'Z') *s += 32; }
static unsigned hstr(const char *s) { unsigned h = 2166136261u; while (*s) h = (h ^ (unsigned char)*s++) * 16777619u; return h; }

static int fidx(Layout *L, const char *n) {
  if (!L || !L->hcap) return -1;
  for (unsigned i = hstr(n) & (L->hcap - 1);; i = (i + 1) & (L->hcap - 1)) {
    int k = L->hash[i];
    if (k < 0) return -1;
    if (!strcmp(L->f[k].name, n)) return k;
  }
}

static int load_layout(Layout *L, int p, int c) {
  char d[700], p1[760], p2[760], line[4096], *sv;
  struct stat s1, s2;
  snprintf(d, sizeof d, "%s/PlatformPortable/Gen1/%s/FW%s", root(), PLAT[p], CATN[c]);
  snprintf(p1, sizeof p1, "%s/groups.csv", d);
  snprintf(p2, sizeof p2, "%s/settings.csv", d);
  if (stat(p1, &s1) || stat(p2, &s2)) return L->ok = 0;
  if (L->ok && s1.st_mtime == L->mt1 && s2.st_mtime == L->mt2) return 1;
  free(L->f); free(L->hash);
  memset(L, 0, sizeof *L);
  L->mt1 = s1.st_mtime; L->mt2 = s2.st_mtime;
  FILE *fp = fopen(p1, "r");
  if (!fp) return 0;
  if (!fgets(line, sizeof line, fp)) line[0] = 0;             /* header */
  while (fgets(line, sizeof line, fp) && L->ng < 32) {
    char *n = strtok_r(line, ";\r\n", &sv), *ps = strtok_r(NULL, ";\r\n", &sv), *rp = strtok_r(NULL, ";\r\n", &sv);
    if (!rp) continue;
    Group *g = &L->g[L->ng++];
    snprintf(g->name, sizeof g->name, "%s", n); lower(g->name);
    g->pos = atoi(ps); g->rep = atoi(rp);
  }
  fclose(fp);
  if (!(fp = fopen(p2, "r"))) return 0;
  int cap = 0;
  if (!fgets(line, sizeof line, fp)) line[0] = 0;
  while (fgets(line, sizeof line, fp)) {
    char *n = strtok_r(line, ";\r\n", &sv), *nb = strtok_r(NULL, ";\r\n", &sv),
         *of = strtok_r(NULL, ";\r\n", &sv), *gn = strtok_r(NULL, ";\r\n", &sv);
    if (!gn) continue;
    lower(gn);
    int gi = -1;
    for (int i = 0; i < L->ng; i++) if (!strcmp(L->g[i].name, gn)) gi = i;
    if (gi < 0) continue;
    if (L->nf == cap) { cap = cap ? 2 * cap : 256; L->f = realloc(L->f, cap * sizeof(Field)); }
    Field *f = &L->f[L->nf++];
    Group *g = &L->g[gi];
    snprintf(f->name, sizeof f->name, "%s", n); lower(f->name);
    f->grp = gi; f->nb = atoi(nb); f->bit = atoi(of);
    if (g->nf > 0 && f->bit == 0) g->cur += 4;   /* an offset-0 field opens a new word */
    if (f->bit == 0) g->isz += 4;
    f->off = g->cur; g->nf++;
  }
  fclose(fp);
  for (L->hcap = 64; L->hcap < 2 * L->nf; L->hcap *= 2) {}
  L->hash = malloc(L->hcap * sizeof(int));
  memset(L->hash, 0xff, L->hcap * sizeof(int));
  for (int k = 0; k < L->nf; k++)
    if (fidx(L, L->f[k].name) < 0)
      for (unsigned i = hstr(L->f[k].name) & (L->hcap - 1);; i = (i + 1) & (L->hcap - 1))
        if (L->hash[i] < 0) { L->hash[i] = k; break; }
  return L->ok = 1;
}

/* Group bases as BufferMapper computes them: groups by position, size = iteration size x repetition. */
static void bases(Layout *L, long nts) {
  long run = 0;
  for (int p = 0; p < L->ng; p++)
    for (int i = 0; i < L->ng; i++) {
      Group *g = &L->g[i];
      if (g->pos != p || !g->nf) continue;
      g->base = run;
      run += (long)g->isz * (g->rep < 0 ? nts : g->rep);
    }
  L->size = run;
}

static int has(const char *n) { return fidx(CL, n) >= 0; }
static long Rs(const char *n, int it, int sgn) {
  int k = fidx(CL, n);
  if (k < 0) return 0;
  Field *f = &CL->f[k];
  Group *g = &CL->g[f->grp];
  long o = g->base + (long)g->isz * it + f->off;
  uint32_t v;
  if (o < 0 || o + 4 > SBlen) return 0;
  memcpy(&v, SB + o, 4);
  if (f->nb >= 32) return sgn ? (long)(int32_t)v : (long)v;
  if (f->nb < 1 || f->bit < 0 || f->bit > 31) return 0;
  v = (v >> f->bit) & ((1u << f->nb) - 1);
  if (sgn && f->nb > 0 && ((v >> (f->nb - 1)) & 1)) return (long)v - (1L << f->nb);
  return v;
}
static long R(const char *n, int it) { return Rs(n, it, 0); }
static int U16(long v) { return v < 0 ? 0 : v > 0xFFFF ? 0xFFFF : (int)v; }   /* counts and depths: 16-bit in the frame */
static long Rf(int it, int sgn, const char *fmt, int a) { char n[64]; snprintf(n, sizeof n, fmt, a); return Rs(n, it, sgn); }

/* ------------------------------------------------------------------ */
/* Acquisition model compiled from the settings                        */
/* ------------------------------------------------------------------ */
typedef struct { int id, dec, start, width, rw, sync; } Sig;
typedef struct { int id, start, width, thr, sync; } Peak;
typedef struct { int depth, g[3], nsig, npk, maxw, fmcN, fmcCh, fmcId; Sig s[7]; Peak h[6]; } TS;
typedef struct {
  int ok, cat, F, id, aShot, sShot, aFmc, sFmc, aFoot, sFoot, sat, nts, nsal, periodUs;
  int end[MAXSAL], first[MAXSAL], px[MAXSAL], pz[MAXSAL], nc[2], nr[2], overflow;
  TS *ts;
} Model;
static Model M;
static uint8_t *SET; static long SETlen;   /* copy of the last settings */

/* How well a layout fits the received buffer: 3 exact size (ATFM: settings below the
   profiler block at 131072 and zeros up to it), 1 smaller than the buffer, 0 no fit. */
static int try_layout(Layout *L, int cat, long len, long *nts) {
  CL = L; bases(L, 1);
  long n = R("sq_time_slot_number", 0);
  if (n < 1) n = 1;
  if (n > 65536) return 0;
  bases(L, n); *nts = n;
  long F = R("size_frame_lossless", 0), fa = R("addr_footer_lossless", 0), sz = (L->size + 7) & ~7L;
  if (F < 82 || F % 8 || fa + 6 > F) return 0;
  if (cat == C_ATFM && len > 131072 && L->size <= 131072) {
    for (long i = L->size; i < 131072; i++) if (SB[i]) return 1;
    return 3;
  }
  return sz == len ? 3 : sz < len ? 1 : 0;
}

/* Builds the model of the frames from layout L (category c) and the received settings. */
static void build(Layout *L, int c, long nts) {
  free(M.ts);
  memset(&M, 0, sizeof M);
  CL = L; bases(CL, nts);
  M.cat = c;
  M.nts = (int)nts;
  M.F = R("size_frame_lossless", 0);
  M.id = (int)R("settings_id", 0);
  M.aShot = R("addr_shot_lossless", 0); M.sShot = R("size_shot_lossless", 0);
  M.aFmc = R("addr_fmc_lossless", 0);   M.sFmc = R("size_fmc_lossless", 0);
  M.aFoot = R("addr_footer_lossless", 0); M.sFoot = R("size_footer_lossless", 0);
  M.sat = (R("bit_sat_en", 0) & 4) ? 1 : 0;
  long tim = (R("c_timer_soft", 0) + 1) * 1000;   /* soft timer period, ms - 1 */
  M.periodUs = R("sq_acq_mode", 0) == 4 ? (int)(tim < 2000 ? 2000 : tim > 50000 ? 50000 : tim) : 4000;
  M.nsal = (int)R("rafales_actives_qty", 0);
  if (M.nsal < 1) M.nsal = 1;
  if (M.nsal > MAXSAL) M.nsal = MAXSAL;
  M.ts = calloc(M.nts, sizeof(TS));
  for (int t = 0; t < M.nts; t++) {
    TS *T = &M.ts[t];
    T->depth = U16(R("sq_digit_depth", t));
    T->g[0] = Rs("daca_offset_db", t, 1); T->g[1] = Rs("dg_gain_value_db", t, 1); T->g[2] = Rs("dg_gain_ajust_value_db", t, 1);
    for (int n = 1; n <= 7; n++) {
      long mode = Rf(t, 0, "w%d_mode", n);
      if (!(mode & 1)) continue;
      Sig *s = &T->s[T->nsig++];
      s->id = Rf(t, 0, "w%d_id", n); s->dec = U16(Rf(t, 0, "w%d_dec_factor", n)); s->start = U16(Rf(t, 0, "w%d_start_depth", n));
      s->width = U16(Rf(t, 0, "w%d_width", n)); s->rw = U16(Rf(t, 0, "w%d_result_width", n)); s->sync = (mode >> 1) & 1;
      if (s->dec < 1) s->dec = 1;
      if (s->width > T->maxw) T->maxw = s->width;
    }
    for (int n = 1; n <= 6; n++) {
      long mode = Rf(t, 0, "hg_gate%d_mode", n);
      if (!(mode & 1)) continue;
      Peak *h = &T->h[T->npk++];
      long lo = labs(Rf(t, 1, "hg_gate%d_threshold_low", n)), hi = labs(Rf(t, 1, "hg_gate%d_threshold_high", n));
      h->id = Rf(t, 0, "hg_gate%d_id", n); h->start = U16(Rf(t, 0, "hg_gate%d_start_depth", n));
      h->width = U16(Rf(t, 0, "hg_gate%d_width", n)); h->thr = lo > hi ? lo : hi; h->sync = (mode >> 9) & 1;
    }
    if (M.sFmc > 0 && R("gate_number_stream", t) >= 1 && (R("w1_mode", t) & 1)) {
      T->fmcN = U16(R("w1_result_width", t)); T->fmcCh = U16(R("vm_aperture", t) + 1); T->fmcId = R("w1_id", t);
    }
  }
  if (M.cat == C_STD) {
    for (int s = 0; s < M.nsal; s++) {
      long e = Rf(0, 0, "indice_time_slot_max_rafale_%d", s + 1);
      M.end[s] = has("indice_time_slot_max_rafale_1") && e > 0 ? (int)e : M.nts;
    }
  } else if (M.cat == C_TFM) {
    long t = 0;
    for (int s = 0; s < M.nsal; s++) {
      if (t >= M.nts) t = M.nts - 1;
      M.first[s] = (int)t; M.end[s] = s + 1;
      M.px[s] = U16(R("pixel_qty_x_a2", t));
      M.pz[s] = U16(has("pixel_qty_z_ab2") ? R("pixel_qty_z_ab2", t) : R("pixel_qty_z_a2", t));
      long nx = R("sq_tfm_seq_tsn", t);
      t = has("sq_tfm_seq_tsn") && nx > t ? nx : t + R("nbr_seq_ftp", t) + 1;
    }
  } else {
    M.nsal = 1; M.end[0] = 1;
    M.nc[0] = U16(R("ncic", 0)); M.nr[0] = U16(R("nric", 0)); M.nc[1] = U16(R("ncim", 0)); M.nr[1] = U16(R("nrim", 0));
    M.ts[0].depth = U16(R("atfm_digit_depth_raw", 0));
  }
}

/* Picks the layout of the received settings and compiles what the frames need. Category from
   the flash slot (1 ATFM, 2 STANDARD, 3/4 TFM or TFM_HR, else any); platform from
   $HAL_DEVICE_PLATFORM, else the best fit to the buffer size, then the smaller layout. */
static void compile(int slot) {
  const char *ep = getenv("HAL_DEVICE_PLATFORM");
  int want = slot == 1 ? C_ATFM : slot == 2 ? C_STD : slot == 3 || slot == 4 ? C_TFM : -1;
  int best = 0, bp = -1, bc = -1;
  long nts = 1, bn = 1, bsz = 0;
  SB = SET; SBlen = SETlen;
  for (int p = 0; p < 3; p++) {
    if (ep && *ep && strcasecmp(ep, PLAT[p])) continue;
    for (int c = 0; c < 3; c++) {
      Layout *L = &LAY[p][c];
      if ((want >= 0 && c != want) || !load_layout(L, p, c)) continue;
      int s = try_layout(L, c, SETlen, &nts);
      if (s > best || (s && s == best && L->size < bsz)) best = s, bp = p, bc = c, bn = nts, bsz = L->size;
    }
  }
  if (bp < 0) { free(M.ts); memset(&M, 0, sizeof M); LOG("no settings layout fits the received settings (%ld bytes, slot %d)", SETlen, slot); return; }
  build(&LAY[bp][bc], bc, bn);
  M.ok = 1;
  LOG("settings: %s/%s, id 0x%08x, %d timeslot(s), %d salvo(s), frame %d bytes", PLAT[bp], CATN[bc], M.id, M.nts, M.nsal, M.F);
}

/* ------------------------------------------------------------------ */
/* Device state                                                        */
/* ------------------------------------------------------------------ */
static int sessionSlot = -1, acq, paused, streaming, timerOn = 1, coderOn, k7Ready, producerUp;
static int32_t coder[6];
static uint32_t frameId, rnd = 2463534242u;
static uint8_t *RB; static long RBcap, wr, pending;
static double tAcc, tLastTick, tBegin, tMon; static long long produced, producedMon;
static float peakStart, useStart, useLast;
static int fwVer = -1, fwTs = -1, fwLoaded;

static double now_s(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec + t.tv_nsec * 1e-9; }
static int noise(void) { rnd ^= rnd << 13; rnd ^= rnd >> 17; rnd ^= rnd << 5; return (int)(rnd % 121) - 60; }

static void tick(void) {          /* time coder (index 3) counts milliseconds while acquiring */
  double t = now_s();
  if (acq && timerOn && tLastTick > 0) { int ms = (int)(tAcc += (t - tLastTick) * 1000.0); coder[3] += ms; tAcc -= ms; }
  tLastTick = t;
}

static void load_fw(void) {       /* VERSION / TIMESTAMP shared by every fw_auto_generated.properties */
  char p[800], line[256];
  for (int i = 0; i < 3 && !fwLoaded; i++) {
    snprintf(p, sizeof p, "%s/PlatformPortable/Gen1/%s/FWSTANDARD/fw_auto_generated.properties", root(), PLAT[i]);
    FILE *f = fopen(p, "r");
    if (!f) continue;
    while (fgets(line, sizeof line, f)) {
      char *eq = strchr(line, '='), *k = line;
      if (!eq) continue;
      *eq = 0;
      while (*k == ' ' || *k == '\t') k++;
      if (!strncmp(k, "VERSION", 7)) fwVer = (int)strtoul(eq + 1, NULL, 16);
      if (!strncmp(k, "TIMESTAMP", 9)) fwTs = (int)strtoul(eq + 1, NULL, 16);
    }
    fclose(f);
    fwLoaded = fwVer >= 0 && fwTs != -1;
  }
}
static int flashVersion(int s) { load_fw(); return s < 0 || s > 4 || !fwLoaded ? -1 : (s << 8) | (fwVer & 0xFF); }
static int flashTimestamp(int s) { load_fw(); return s < 0 || s > 4 || !fwLoaded ? -1 : fwTs; }

/* ------------------------------------------------------------------ */
/* Frame writer                                                        */
/* ------------------------------------------------------------------ */
typedef struct { uint8_t *p; long pos, lim; } W;
static int over;
static int room(W *w, int n) { if (w->pos + n > w->lim) { over = 1; return 0; } return 1; }
static void w8(W *w, int v) { if (room(w, 1)) w->p[w->pos++] = (uint8_t)v; }
static void wn(W *w, const void *v, int n) { if (room(w, n)) { memcpy(w->p + w->pos, v, n); w->pos += n; } }
static void w16(W *w, int v) { uint16_t x = (uint16_t)v; wn(w, &x, 2); }
static void w32(W *w, int32_t v) { wn(w, &v, 4); }
static void wf(W *w, float v) { wn(w, &v, 4); }
/* Writer over [a, a+sz) of the frame, clipped to the frame; nothing fits when a < 0. */
static W at(uint8_t *fr, long a, long sz) { W w = {fr, a, a + sz}; if (w.lim > M.F) w.lim = M.F; if (a < 0) w.pos = w.lim = 0; return w; }

/* Synthetic A-scan: two Gaussian-windowed sine echoes plus noise. */
static int sample(long n, int t, int shift) {
  double d = M.ts[t].depth > 0 ? M.ts[t].depth : 1000, c1 = 0.35 * d + 4 * sin(frameId * 0.05) + shift, c2 = 0.7 * d;
  double a1 = 24000 * (1 - 0.3 * t / (double)M.nts), x1 = (n - c1) / 6.0, x2 = (n - c2) / 8.0;
  double v = a1 * exp(-0.5 * x1 * x1) * sin(0.8 * (n - c1)) + 12000 * exp(-0.5 * x2 * x2) * sin(0.8 * (n - c2)) + noise();
  return v > 32767 ? 32767 : v < -32768 ? -32768 : (int)v;
}

static void shot_head(W *w, int idx, int count, int t, int type) {
  w16(w, idx); w16(w, count);
  for (int i = 0; i < 3; i++) w32(w, M.ts[t].g[i]);
  w16(w, type);
}

static void slot_head(W *w, int shots, int maxSal, int type) {
  w16(w, shots); w8(w, maxSal); w8(w, type < 0 ? M.nsal : type);
  for (int s = 0; s < maxSal; s++) w16(w, type < 0 && s < M.nsal ? M.end[s] : 0);
  w16(w, type < 0 ? M.sat : 0);
}

static void std_slot(W *w) {
  slot_head(w, M.end[M.nsal - 1], MAXSAL, -1);
  for (int s = 0, t = 0; s < M.nsal; s++)
    for (int first = t; t < M.end[s] && t < M.nts && !over; t++) {
      TS *T = &M.ts[t];
      shot_head(w, t - first, M.sat ? T->maxw : T->depth, t, 0);
      w16(w, 0); w16(w, 0); w16(w, T->nsig + T->npk);
      for (int g = 0; g < T->nsig; g++) {
        Sig *S = &T->s[g];
        w16(w, 0); w16(w, S->id); w16(w, S->dec); w16(w, S->sync);
        w16(w, S->start); w16(w, S->rw); w16(w, 0); w16(w, 5);
        for (int i = 0; i < S->rw && !over; i++) w16(w, sample(S->start + (long)i * S->dec, t, 0));
      }
      for (int g = 0; g < T->npk; g++) {
        Peak *P = &T->h[g];
        int bi = -1, bv = 0;
        for (int n = P->start; n < P->start + P->width; n++) {
          int v = sample(n, t, 0);
          if (abs(v) > abs(bv) || bi < 0) bi = n, bv = v;
        }
        if (bi < 0 || abs(bv) < P->thr) bi = 0xFFFF, bv = 0;
        w16(w, 0); w16(w, P->id); w16(w, 0); w16(w, P->sync);
        w16(w, P->start); w16(w, P->width); w16(w, bi); w16(w, bv);
      }
      if (M.sat) { for (int i = 0; i < 8 + (T->maxw + 15) / 16 * 2; i++) w8(w, 0); }
      w16(w, 0x8000 | 100);                    /* HV on, 100 us */
    }
}

static void tfm_slot(W *w) {
  slot_head(w, M.nsal, MAXSAL, -1);
  for (int s = 0; s < M.nsal; s++) {
    int X = M.px[s], Z = M.pz[s], t = M.first[s];
    float *ex = malloc(sizeof(float) * (X + Z + 2)), *ez = ex + X + 1;
    for (int c = 0; c < X; c++) { double u = (c - X * (0.5 + 0.1 * sin(frameId * 0.03))) / (X / 12.0 + 1); ex[c] = exp(-0.5 * u * u); }
    for (int r = 0; r < Z; r++) { double u = (r - 0.4 * Z) / (Z / 15.0 + 1); ez[r] = exp(-0.5 * u * u); }
    shot_head(w, 0, M.ts[t].depth, t, 1);
    w16(w, 100); w16(w, X); w16(w, Z); w16(w, 5);
    for (int r = 0; r < Z && !over; r++)
      for (int c = 0; c < X; c++) w16(w, (int)(20000 * ex[c] * ez[r]) + abs(noise()));
    w16(w, 1);
    free(ex);
  }
}

static void fmc_slot(W *w) {
  int n = 0;
  for (int t = 0; t < M.nts; t++) n += M.ts[t].fmcCh > 0;
  slot_head(w, n, MAXSAL, 0);
  for (int t = 0; t < M.nts; t++) {
    TS *T = &M.ts[t];
    if (T->fmcCh <= 0) continue;
    shot_head(w, t, T->fmcN, t, 3); w16(w, T->fmcCh);
    for (int c = 0; c < T->fmcCh; c++) {
      w16(w, 0); w16(w, c);
      w16(w, 0); w16(w, T->fmcId); w16(w, 1); w16(w, 0);
      w16(w, 0); w16(w, T->fmcN); w16(w, 0); w16(w, 5);
      for (int i = 0; i < T->fmcN && !over; i++) w16(w, sample(i, t, c / 2));
      w16(w, 0x8000 | 100);
    }
  }
}

static void atfm_slot(W *w) {
  int cw = M.nc[0], rw = M.nr[0], cm = M.nc[1], rm = M.nr[1];
  slot_head(w, 1, 1, -1);
  shot_head(w, 0, M.ts[0].depth, 0, 2);
  w16(w, 100); w16(w, 0x1F);
  w16(w, cw); w16(w, rw);                      /* water (profile) image, interface at 30 % depth */
  for (int r = 0; r < rw && !over; r++)
    for (int c = 0; c < cw; c++) { double u = (r - 0.3 * rw) / (rw / 20.0 + 1); w32(w, (int)(30000 * exp(-0.5 * u * u)) + abs(noise())); }
  w16(w, cw); wf(w, 1.0f);
  for (int c = 0; c < cw; c++) wf(w, (float)(0.3 * rw));
  w16(w, cm); w16(w, rm);                      /* specimen (material) image, one reflector */
  for (int r = 0; r < rm && !over; r++)
    for (int c = 0; c < cm; c++) {
      double u = (c - 0.5 * cm) / (cm / 12.0 + 1), v = (r - 0.5 * rm) / (rm / 12.0 + 1);
      w32(w, (int)(20000 * exp(-0.5 * (u * u + v * v))) + abs(noise()));
    }
  for (int c = 0; c < cm; c++) { double u = (c - 0.5 * cm) / (cm / 12.0 + 1); w32(w, (int)(20000 * exp(-0.5 * u * u))); w16(w, rm / 2); w16(w, 0); }
  for (int r = 0; r < rm; r++) { double v = (r - 0.5 * rm) / (rm / 12.0 + 1); w32(w, (int)(20000 * exp(-0.5 * v * v))); w16(w, cm / 2); w16(w, 0); }
  w16(w, 1);
}

/* Writes one frame into the ring (mutex held). */
static void produce(void) {
  if (!M.ok || !RB || !streaming || M.F <= 0 || M.F > RBcap || RBcap % M.F) return;
  if (pending + M.F > RBcap || wr % M.F) return;   /* never over unconsumed frames, never off a k*F slot: drop */
  uint8_t *fr = RB + wr;
  tick();
  if (coderOn && acq) coder[0]++;
  memset(fr, 0, M.F);
  over = 0;
  W h = at(fr, 0, 76);
  w32(&h, (int32_t)0xFFCEACEA); w32(&h, M.F); w16(&h, 0); w16(&h, 12);              /* the layout written is version 12 */
  w16(&h, M.id & 0xFFFF); w16(&h, (M.id >> 16) & 0xFFFF); w32(&h, (int32_t)frameId);
  for (int i = 0; i < 6; i++) w32(&h, coder[i]);
  w32(&h, M.aShot); w32(&h, M.sShot); w32(&h, M.aFmc); w32(&h, M.sFmc); w32(&h, 0); w32(&h, 0);
  w32(&h, M.aFoot); w32(&h, M.sFoot);
  if (M.sShot > 0) {
    W d = at(fr, M.aShot, M.sShot);
    if (M.cat == C_STD) std_slot(&d); else if (M.cat == C_TFM) tfm_slot(&d); else atfm_slot(&d);
    if (d.pos != d.lim && !M.overflow) M.overflow = 1, LOG("data slot content: %ld of %d bytes", d.pos - M.aShot, M.sShot);
  }
  if (M.sFmc > 0 && M.cat == C_TFM) { W f = at(fr, M.aFmc, M.sFmc); fmc_slot(&f); }
  W ft = at(fr, M.aFoot, M.F - M.aFoot);
  w32(&ft, M.periodUs); w16(&ft, 0xCEAC);
  if (over && !M.overflow) M.overflow = 1, LOG("frame content exceeds the slot sizes given by the settings (frame %d bytes)", M.F);
  wr = (wr + M.F) % RBcap;
  pending += M.F; produced += M.F; frameId++;
  float u = 100.f * pending / RBcap;
  if (u > useStart) useStart = u;
  if (u > useLast) useLast = u;
}

static void *producer(void *arg) {     /* one frame per period, on absolute deadlines */
  struct timespec next;
  clock_gettime(CLOCK_MONOTONIC, &next);
  for (;;) {
    pthread_mutex_lock(&mx);
    if (acq && !paused) produce();
    long us = M.ok ? M.periodUs : 4000;
    pthread_mutex_unlock(&mx);
    double late = now_s() - (next.tv_sec + next.tv_nsec * 1e-9);
    if (late > 0.1) clock_gettime(CLOCK_MONOTONIC, &next);   /* far behind: restart the clock */
    next.tv_nsec += us * 1000;
    next.tv_sec += next.tv_nsec / 1000000000; next.tv_nsec %= 1000000000;
    clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
  }
  return NULL;
}

static void start_producer(void) {
  pthread_t th;
  if (producerUp) return;
  producerUp = pthread_create(&th, NULL, producer, NULL) == 0;
  if (producerUp) pthread_detach(th);
}

/* ------------------------------------------------------------------ */
/* JNI entry points: the native methods of DataProviderC the HAL calls */
/* ------------------------------------------------------------------ */
#define LOCKED(ret, ...) { ret r_; pthread_mutex_lock(&mx); __VA_ARGS__; pthread_mutex_unlock(&mx); return r_; }

JF(jint, openSession, jint pid, jint slot, jint platformId, jint cpuRev, jboolean simulation)
LOCKED(jint, sessionSlot = slot; acq = paused = streaming = 0; frameId = 0; r_ = 0)
JF(jboolean, closeSession) LOCKED(jboolean, acq = streaming = 0; sessionSlot = -1; r_ = JNI_TRUE)
JF(jboolean, startAcquisition) LOCKED(jboolean, tick(); acq = 1; start_producer(); r_ = JNI_TRUE)
JF(jboolean, stopAcquisition) LOCKED(jboolean, tick(); acq = 0; r_ = JNI_TRUE)
JF(jint, timerAcquisition) LOCKED(jint, tick(); r_ = coder[3])
JF(jboolean, triggerAcquisition) LOCKED(jboolean, produce(); r_ = JNI_TRUE)

JF(jboolean, getCoderValues, jobject bb) {
  int32_t *p = (*env)->GetDirectBufferAddress(env, bb);
  long n = p ? (*env)->GetDirectBufferCapacity(env, bb) / 4 : 0;
  LOCKED(jboolean, tick(); for (long i = 0; i < n && i < 6; i++) p[i] = coder[i]; r_ = p != NULL)
}
JF(jboolean, setCoderValues, jobject bb, jint mask) {
  int32_t *p = (*env)->GetDirectBufferAddress(env, bb);
  long n = p ? (*env)->GetDirectBufferCapacity(env, bb) / 4 : 0;
  LOCKED(jboolean, tick(); for (long i = 0; i < n && i < 6; i++) if (mask >> i & 1) coder[i] = p[i]; r_ = p != NULL)
}
JF(jboolean, resetCoder, jint mask) LOCKED(jboolean, tick(); for (int i = 0; i < 6; i++) if (mask >> i & 1) coder[i] = 0; r_ = JNI_TRUE)
JF(jboolean, incrementCoder, jint c, jint v) LOCKED(jboolean, if (c >= 0 && c < 6) coder[c] += v; r_ = c >= 0 && c < 6)
JF(jboolean, decrementCoder, jint c, jint v) LOCKED(jboolean, if (c >= 0 && c < 6) coder[c] -= v; r_ = c >= 0 && c < 6)
JF(jboolean, startStopCoder, jboolean on) LOCKED(jboolean, coderOn = on; r_ = JNI_TRUE)
JF(jboolean, startStopTimer, jboolean on) LOCKED(jboolean, tick(); timerOn = on; r_ = JNI_TRUE)
JF(jboolean, isAcquisitionPaused) LOCKED(jboolean, r_ = paused ? JNI_TRUE : JNI_FALSE)
JF(jboolean, setAcquisitionPause, jboolean on) LOCKED(jboolean, paused = on; r_ = JNI_TRUE)
JF(jboolean, setAcquisitionPauseResumeFromCoderEnable, jboolean on) { return JNI_TRUE; }

JF(jboolean, updateSettings, jobject full, jint size, jint valid, jobject cs, jint csize, jint cvalid, jobject tx, jint nsize, jint tvalid) {
  uint8_t *p = full ? (*env)->GetDirectBufferAddress(env, full) : NULL;
  long cap = p ? (*env)->GetDirectBufferCapacity(env, full) : 0, len = valid > 0 && valid <= cap ? valid : cap;
  uint8_t *q = len > 0 ? malloc(len) : NULL;   /* the HAL passes (buffer, 0, capacity) */
  if (!q) return JNI_FALSE;
  memcpy(q, p, len);
  LOCKED(jboolean, free(SET); SET = q; SETlen = len; compile(sessionSlot); r_ = JNI_TRUE)
}

JF(jboolean, beginStream, jobject bb) {
  uint8_t *p = bb ? (*env)->GetDirectBufferAddress(env, bb) : NULL;
  long cap = p ? (*env)->GetDirectBufferCapacity(env, bb) : 0;
  LOCKED(jboolean, RB = p; RBcap = cap; wr = pending = 0; streaming = p != NULL; produced = producedMon = 0;
         tBegin = tMon = now_s(); peakStart = useStart = useLast = 0; start_producer(); r_ = streaming ? JNI_TRUE : JNI_FALSE)
}
JF(jboolean, endStream) LOCKED(jboolean, streaming = 0; RB = NULL; r_ = JNI_TRUE)
JF(jint, updateStream, jint consumed) LOCKED(jint, if (!streaming) r_ = 0; else { if (consumed > 0) pending -= consumed > pending ? pending : consumed; r_ = (jint)pending; })
JF(jint, checkStream) LOCKED(jint, r_ = streaming ? 0 : -1)
JF(jboolean, monitorStream, jobject fb) {
  float *v = fb ? (*env)->GetDirectBufferAddress(env, fb) : NULL;
  if (!v || (*env)->GetDirectBufferCapacity(env, fb) < 6) return JNI_FALSE;
  LOCKED(jboolean, double t = now_s();
    float avg = (float)(produced / 1024.0 / (t - tBegin + 1e-9)), last = (float)((produced - producedMon) / 1024.0 / (t - tMon + 1e-9));
    if (last > peakStart) peakStart = last;
    v[0] = avg; v[1] = last; v[2] = peakStart; v[3] = last; v[4] = useStart; v[5] = useLast;
    producedMon = produced; tMon = t; useLast = RBcap ? 100.f * pending / RBcap : 0; r_ = JNI_TRUE)
}

JF(jint, getFlashVersion, jint s) LOCKED(jint, r_ = flashVersion(s))
JF(jint, getFlashTimestamp, jint s) LOCKED(jint, r_ = flashTimestamp(s))

/* Nothing writes the EEPROM here: every read fails (the HAL then uses the Calibration CSVs). */
JF(jboolean, readEprom, jint tgt, jobject bb, jint addr, jint size) { return JNI_FALSE; }

/* Salamander K7 bring-up: always succeeds. */
JF(jboolean, K7Reset) LOCKED(jboolean, k7Ready = 0; r_ = JNI_TRUE)
JF(jboolean, K7Configure) LOCKED(jboolean, k7Ready = 1; r_ = JNI_TRUE)
JF(jboolean, isK7Ready) LOCKED(jboolean, r_ = k7Ready ? JNI_TRUE : JNI_FALSE)
