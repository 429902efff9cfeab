/*
 * Stand-in for the X-Way (UNI-TE) part of the native read-request optimiser library JNIReqOpt
 * (System.loadLibrary("JNIReqOpt") in com.prinofen.util.control.xway.Unite), written from what
 * Unite.getOptimizedMessages passes and what Unite.updateValues (updateValuesStd, updateValuesForRDMI,
 * updateValuesForRIOCH) and updateControl then decode.
 *
 * GetReadXwayOptMsg gets one entry per control: pType = object token (AddressUnite.ofsType),
 * pAddr = reference (I/O: rack * 100 + module), pSize = quantity, pIOClass = I/O class found by
 * the 0x49 validation (0-2 digital module, 3 and above channel objects; 4 when not validated),
 * pulParam2 = channel, pulParam3 = reference of an I/O object; FIPIO I/O: pAddr = rack * 100 +
 * module in device, pulParam2 = channel in module, pulParam4/5/6 = module, channel, device (0xFF
 * when unused). It groups the controls into requests, returns their number and overwrites pAddr[i]
 * with the number of control parts in request i and pSize[i] with its number of read operations
 * (OptimizedMessage.NbReadOperations, checked against the count in the reply).
 *
 * GetNextXwayRequest, called once per request right after, writes the request at
 * req[offsetRequestRead..] (the caller puts F9 <xact> in the first two bytes), returns the whole
 * length, and fills CtrlId (index of the control in the caller's array), OffsetData, SizeData,
 * OffsetItem (index of the part's first element in the control's array) and OffsetStatus.
 *
 * Three kinds of request (all bytes after the F9 <xact> prefix; 16-bit values low byte first):
 *
 * - read object list, for %M/%S bits and %MB/%KB, %MW/%KW/%SW, %MD/%KD/%SD, %MF/%KF:
 *     38 07 n {segment type ref(2) qty(2)} x n
 *   Each operation reads a run of bits (segment 64, type 05 %M or 06 %S) or of words (type 07) of
 *   one word segment (68 %M, 69 %K, 6A %S); bytes, double words and reals are taken from the
 *   words they overlay (%MDi = %MWi low word, %MWi+1 high word; %MBi = byte i of the %MW area), so
 *   neighbouring %MW, %MD and %MF controls share one operation.
 *   Reply: 68 07 00 n {status data} x n: status 0, then the bits packed from bit 0 of the first
 *   byte (ceil(qty / 8) bytes) or the words, low byte first (2 * qty bytes).
 *   Parts: SizeData = element count, negated on the first part of each operation (the sign tells
 *   updateValuesStd that the operation's status byte comes first); OffsetData = bit offset (bits) or
 *   byte offset (others) of the part in the operation's data; OffsetStatus[k] = distance from the
 *   status byte of operation k to the one of operation k + 1 (1 + data length).
 *
 * - read digital module image, for %I/%Q bits of a module of class 0, 1 or 2:
 *     49 07 00 02 rack module 01      (FIPIO: 49 07 00 05 rack module channel device modInDev 01)
 *   the request Unite.getMessageToValidate sends; one request per module, all its bit controls
 *   as parts (SizeData = quantity; updateValuesForRDMI finds the bits from the channel itself).
 *
 * - read I/O channel objects, for %IW/%QW and for %I/%Q bits of other classes:
 *     43 07 n {03 rack module channel objType ref} x n
 *     (FIPIO: {06 rack module channel device modInDev chanInMod objType ref})
 *   objType as in the write 0x48 (01 input bit, 02 output bit, 03 input word, 04 output word).
 *   Reply: 73 00 07 n 00 {objType rc len value} x n, rc 0, len 1 (bit) or 2 (word, low byte first).
 *   Parts: one operation each; OffsetStatus = position of its record minus 4, OffsetData 3,
 *   SizeData 1.
 *
 * A request and its reply stay within MAX_DTGR bytes (an X-Way datagram is 256 bytes with its
 * network header; lenRequestRead, the template's length, if smaller), at most MAX_OPS operations. A control too big for one request is split over
 * several, at element boundaries, never leaving a one-element part of an array (updateControl
 * would take it for a scalar). Double word and real I/O objects are not readable (AddressUnite
 * refuses them): such controls, if any, are left out with a line on stderr. The requests of one
 * call are kept per thread until the next call. xwayVersion and pdwBitNumber are not used.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* object tokens, as AddressUnite.ofsType */
#define TOK_MBi 0x01CD
#define TOK_KBi 0x01B9
#define TOK_MXi 0x01D0
#define TOK_SXi 0x023F
#define TOK_MWi 0x0156
#define TOK_SWi 0x023E
#define TOK_KWi 0x01BC
#define TOK_MDi 0x01CE
#define TOK_SDi 0x023C
#define TOK_KDi 0x01BA
#define TOK_MFi 0x01CF
#define TOK_KFi 0x01BB
#define TOK_IWi 0x01B2
#define TOK_IXi 0x01B3
#define TOK_IXi_ERR 0x01B4
#define TOK_QXi 0x0217
#define TOK_QWi 0x0216

#define NO_PARAM 0xFF
#define MAX_DTGR 240   /* request or reply bytes, F9/F0 prefix included */
#define MAX_OPS 100    /* operations per request (the reply count is read as a signed byte) */
#define GAP_BYTES 8    /* unused bytes read rather than starting a new operation */

enum { KIND_ROL, KIND_RDMI, KIND_RIOCH };

/* one control, or the part of a split array control */
typedef struct {
    int ctrl;
    int kind;
    int seg, type;   /* read object list: operation segment and type (05, 06 bits; 07 words) */
    int lo, hi;      /* bits: [lo, hi) bit numbers; words: [lo, hi) byte numbers */
    int elemStart;   /* OffsetItem */
    int elemCount;   /* SizeData */
    int addr[6];     /* I/O: rack, module, then channel, device, module in device (FIPIO) */
    int naddr;       /* 2 or 5 */
    int channel;     /* I/O channel (channel in module for FIPIO) */
    int objType;     /* I/O channel object type */
    int ref;         /* I/O object reference */
} XPart;

/* one read operation of a read object list */
typedef struct {
    int seg, type;
    int lo, hi;      /* as in XPart; words: hi rounded up to the word */
    int first, count;
} XOp;

typedef struct {
    unsigned char body[MAX_DTGR];   /* never more than limit - offset bytes */
    int len;         /* body length, prefix excluded */
    int nOps;
    int nElts;
    jshort *ctrl, *ofsData, *size, *item, *status;
} XMsg;

typedef struct {
    XPart *parts;
    int nparts;
    XMsg *msgs;
    int nmsgs;
    int next;
    int offset;      /* offsetRequestRead */
    int limit;       /* bytes a request or a reply may take, prefix included */
} XState;

static __thread XState xstate;

static void xwayThrow(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static void xwayFree(void)
{
    int i;
    for (i = 0; i < xstate.nmsgs; i++) {
        free(xstate.msgs[i].ctrl);
        free(xstate.msgs[i].ofsData);
        free(xstate.msgs[i].size);
        free(xstate.msgs[i].item);
        free(xstate.msgs[i].status);
    }
    free(xstate.msgs);
    free(xstate.parts);
    memset(&xstate, 0, sizeof(xstate));
}

static XMsg *xwayNewMsg(int cap)
{
    XMsg *m = &xstate.msgs[xstate.nmsgs++];
    memset(m, 0, sizeof(*m));
    m->ctrl = calloc(cap, sizeof(jshort));
    m->ofsData = calloc(cap, sizeof(jshort));
    m->size = calloc(cap, sizeof(jshort));
    m->item = calloc(cap, sizeof(jshort));
    m->status = calloc(cap, sizeof(jshort));
    return m;
}

static void xwayAddElt(XMsg *m, int ctrl, int ofsData, int size, int item)
{
    m->ctrl[m->nElts] = (jshort) ctrl;
    m->ofsData[m->nElts] = (jshort) ofsData;
    m->size[m->nElts] = (jshort) size;
    m->item[m->nElts] = (jshort) item;
    m->nElts++;
}

/* read object list: operation (segment, type) and element size in bytes (0 = bit) of a token */
static int xwayMemObject(int tok, int *seg, int *type, int *esize)
{
    switch (tok) {
    case TOK_MXi: *seg = 0x64; *type = 0x05; *esize = 0; return 1;
    case TOK_SXi: *seg = 0x64; *type = 0x06; *esize = 0; return 1;
    case TOK_MBi: *seg = 0x68; *type = 0x07; *esize = 1; return 1;
    case TOK_KBi: *seg = 0x69; *type = 0x07; *esize = 1; return 1;
    case TOK_MWi: *seg = 0x68; *type = 0x07; *esize = 2; return 1;
    case TOK_KWi: *seg = 0x69; *type = 0x07; *esize = 2; return 1;
    case TOK_SWi: *seg = 0x6A; *type = 0x07; *esize = 2; return 1;
    case TOK_MDi:
    case TOK_MFi: *seg = 0x68; *type = 0x07; *esize = 4; return 1;
    case TOK_KDi:
    case TOK_KFi: *seg = 0x69; *type = 0x07; *esize = 4; return 1;
    case TOK_SDi: *seg = 0x6A; *type = 0x07; *esize = 4; return 1;
    default: return 0;
    }
}

/* operation data length in bytes */
static int xwayOpData(int type, int lo, int hi)
{
    if (type == 0x07)
        return 2 * ((hi + 1) / 2 - lo / 2);
    return (hi - lo + 7) / 8;
}

static int xwayCmpPart(const void *a, const void *b)
{
    const XPart *x = (const XPart *) a, *y = (const XPart *) b;
    if (x->kind != y->kind)
        return x->kind - y->kind;
    if (x->kind == KIND_ROL) {
        if (x->seg != y->seg)
            return x->seg - y->seg;
        if (x->type != y->type)
            return x->type - y->type;
        if (x->lo != y->lo)
            return x->lo - y->lo;
    } else {
        int i;
        if (x->naddr != y->naddr)
            return x->naddr - y->naddr;
        for (i = 0; i < x->naddr; i++)
            if (x->addr[i] != y->addr[i])
                return x->addr[i] - y->addr[i];
        if (x->channel != y->channel)
            return x->channel - y->channel;
    }
    if (x->ctrl != y->ctrl)
        return x->ctrl - y->ctrl;
    return x->elemStart - y->elemStart;
}

static int xwaySameModule(const XPart *x, const XPart *y)
{
    int i;
    if (x->naddr != y->naddr)
        return 0;
    for (i = 0; i < x->naddr; i++)
        if (x->addr[i] != y->addr[i])
            return 0;
    return 1;
}

/* bytes of one read I/O channel operation in the request, and of its record in the reply */
static int xwayRiochReq(const XPart *p) { return p->naddr == 5 ? 9 : 6; }
static int xwayRiochRsp(const XPart *p) { return p->objType <= 2 ? 4 : 5; }

static void xwayBuildRol(int from, int to)
{
    XOp *ops = malloc((to - from > 0 ? to - from : 1) * sizeof(XOp));
    int nops = 0, i, k;
    int dataCap = xstate.limit - 6 - 1; /* one operation alone in a reply */

    /* operations: neighbouring parts of the same segment and type */
    for (i = from; i < to; i++) {
        XPart *p = &xstate.parts[i];
        XOp *o = nops > 0 ? &ops[nops - 1] : NULL;
        if (o != NULL && o->seg == p->seg && o->type == p->type && p->lo <= o->hi + (p->type == 0x07 ? GAP_BYTES : 8 * GAP_BYTES)
                && xwayOpData(o->type, o->lo, p->hi > o->hi ? p->hi : o->hi) <= dataCap) {
            if (p->hi > o->hi)
                o->hi = p->hi;
            o->count++;
        } else {
            o = &ops[nops++];
            o->seg = p->seg;
            o->type = p->type;
            o->lo = p->lo;
            o->hi = p->hi;
            o->first = i;
            o->count = 1;
        }
    }

    /* requests: as many operations as fit in request and reply */
    for (k = 0; k < nops; ) {
        int reqLen = 3, rspLen = 6, n = 0, cap = 0, j;
        XMsg *m;
        for (j = k; j < nops; j++) {
            int d = xwayOpData(ops[j].type, ops[j].lo, ops[j].hi);
            if (n > 0 && (n >= MAX_OPS || xstate.offset + reqLen + 6 > xstate.limit || rspLen + 1 + d > xstate.limit))
                break;
            reqLen += 6;
            rspLen += 1 + d;
            cap += ops[j].count;
            n++;
        }
        m = xwayNewMsg(cap);
        m->body[0] = 0x38;
        m->body[1] = 0x07;
        m->body[2] = (unsigned char) n;
        m->len = 3;
        m->nOps = n;
        for (j = k; j < k + n; j++) {
            XOp *o = &ops[j];
            int ref, qty, base, e;
            if (o->type == 0x07) {
                ref = o->lo / 2;
                qty = (o->hi + 1) / 2 - ref;
                base = 2 * ref;
            } else {
                ref = o->lo;
                qty = o->hi - o->lo;
                base = o->lo;
            }
            m->body[m->len++] = (unsigned char) o->seg;
            m->body[m->len++] = (unsigned char) o->type;
            m->body[m->len++] = (unsigned char) ref;
            m->body[m->len++] = (unsigned char) (ref >> 8);
            m->body[m->len++] = (unsigned char) qty;
            m->body[m->len++] = (unsigned char) (qty >> 8);
            m->status[j - k] = (jshort) (1 + xwayOpData(o->type, o->lo, o->hi));
            for (e = 0; e < o->count; e++) {
                XPart *p = &xstate.parts[o->first + e];
                xwayAddElt(m, p->ctrl, p->lo - base, e == 0 ? -p->elemCount : p->elemCount, p->elemStart);
            }
        }
        k += n;
    }
    free(ops);
}

static void xwayBuildRdmi(int from, int to)
{
    int i = from;
    while (i < to) {
        int j = i, e;
        XPart *p = &xstate.parts[i];
        XMsg *m;
        while (j < to && xwaySameModule(p, &xstate.parts[j]))
            j++;
        m = xwayNewMsg(j - i);
        m->body[0] = 0x49;
        m->body[1] = 0x07;
        m->body[2] = 0x00;
        m->body[3] = (unsigned char) (p->naddr == 5 ? 0x05 : 0x02);
        m->len = 4;
        for (e = 0; e < p->naddr; e++)
            m->body[m->len++] = (unsigned char) p->addr[e];
        m->body[m->len++] = 0x01;
        m->nOps = 1;
        for (e = i; e < j; e++)
            xwayAddElt(m, xstate.parts[e].ctrl, 0, xstate.parts[e].elemCount, 0);
        i = j;
    }
}

static void xwayBuildRioch(int from, int to)
{
    int i = from;
    while (i < to) {
        int reqLen = 3, rspLen = 7, j, e;
        XMsg *m;
        for (j = i; j < to; j++) {
            XPart *p = &xstate.parts[j];
            if (j > i && (j - i >= MAX_OPS || xstate.offset + reqLen + xwayRiochReq(p) > xstate.limit
                    || rspLen + xwayRiochRsp(p) > xstate.limit))
                break;
            reqLen += xwayRiochReq(p);
            rspLen += xwayRiochRsp(p);
        }
        m = xwayNewMsg(j - i);
        m->body[0] = 0x43;
        m->body[1] = 0x07;
        m->body[2] = (unsigned char) (j - i);
        m->len = 3;
        m->nOps = j - i;
        rspLen = 7;
        for (e = i; e < j; e++) {
            XPart *p = &xstate.parts[e];
            int a;
            m->body[m->len++] = (unsigned char) (p->naddr == 5 ? 0x06 : 0x03);
            for (a = 0; a < p->naddr; a++)
                m->body[m->len++] = (unsigned char) p->addr[a];
            m->body[m->len++] = (unsigned char) p->channel;
            m->body[m->len++] = (unsigned char) p->objType;
            m->body[m->len++] = (unsigned char) p->ref;
            xwayAddElt(m, p->ctrl, 3, 1, 0);
            m->status[m->nElts - 1] = (jshort) (rspLen - 4);
            rspLen += xwayRiochRsp(p);
        }
        i = j;
    }
}

/* parts of a read object list control, split to fit one operation in a request */
static int xwayRolParts(int ctrl, int seg, int type, int esize, int ref, int n, XPart *out)
{
    int dataCap = xstate.limit - 6 - 1 - 2; /* 2: slack for the word alignment of %MB parts */
    int per = esize == 0 ? 8 * dataCap : dataCap / esize;
    int e0, count = 0;
    for (e0 = 0; e0 < n; ) {
        int c = n - e0 > per ? per : n - e0;
        if (n > 1 && c < n - e0 && n - e0 - c == 1 && c > 2)
            c--; /* no one-element last part */
        if (out != NULL) {
            XPart *p = &out[count];
            memset(p, 0, sizeof(*p));
            p->ctrl = ctrl;
            p->kind = KIND_ROL;
            p->seg = seg;
            p->type = type;
            p->elemStart = e0;
            p->elemCount = c;
            if (esize == 0) {
                p->lo = ref + e0;
                p->hi = p->lo + c;
            } else {
                p->lo = (esize == 1 ? ref : 2 * ref) + e0 * esize;
                p->hi = p->lo + c * esize;
            }
        }
        count++;
        e0 += c;
    }
    return count;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_control_xway_Unite_GetReadXwayOptMsg(
        JNIEnv *env, jobject self, jint xwayVersion, jint lenRequestRead, jint offsetRequestRead,
        jint nbMaxElt, jintArray pType, jintArray pAddr, jshortArray pSize, jintArray pIOClass,
        jintArray pdwBitNumber, jintArray pulParam2, jintArray pulParam3, jintArray pulParam4,
        jintArray pulParam5, jintArray pulParam6)
{
    jint *type, *addr, *ioc, *p2, *p3, *p4, *p5, *p6;
    jshort *qty;
    int i, n, nparts = 0, skipped = 0, start;

    (void) self; (void) xwayVersion; (void) pdwBitNumber;
    xwayFree();
    xstate.offset = offsetRequestRead;
    xstate.limit = lenRequestRead < MAX_DTGR ? lenRequestRead : MAX_DTGR;
    if (nbMaxElt <= 0)
        return 0;
    if (offsetRequestRead < 0 || xstate.limit < offsetRequestRead + 32) {
        xwayThrow(env, "java/lang/IllegalArgumentException", "JNIReqOpt: request buffer too small for X-Way reads");
        return 0;
    }
    if (nbMaxElt > (*env)->GetArrayLength(env, pType) || nbMaxElt > (*env)->GetArrayLength(env, pAddr)
            || nbMaxElt > (*env)->GetArrayLength(env, pSize) || nbMaxElt > (*env)->GetArrayLength(env, pIOClass)
            || nbMaxElt > (*env)->GetArrayLength(env, pulParam2) || nbMaxElt > (*env)->GetArrayLength(env, pulParam3)
            || nbMaxElt > (*env)->GetArrayLength(env, pulParam4) || nbMaxElt > (*env)->GetArrayLength(env, pulParam5)
            || nbMaxElt > (*env)->GetArrayLength(env, pulParam6)) {
        xwayThrow(env, "java/lang/ArrayIndexOutOfBoundsException", "JNIReqOpt: more controls than tag slots");
        return 0;
    }
    n = nbMaxElt;
    type = malloc(n * sizeof(jint));
    addr = malloc(n * sizeof(jint));
    ioc = malloc(n * sizeof(jint));
    p2 = malloc(n * sizeof(jint));
    p3 = malloc(n * sizeof(jint));
    p4 = malloc(n * sizeof(jint));
    p5 = malloc(n * sizeof(jint));
    p6 = malloc(n * sizeof(jint));
    qty = malloc(n * sizeof(jshort));
    (*env)->GetIntArrayRegion(env, pType, 0, n, type);
    (*env)->GetIntArrayRegion(env, pAddr, 0, n, addr);
    (*env)->GetShortArrayRegion(env, pSize, 0, n, qty);
    (*env)->GetIntArrayRegion(env, pIOClass, 0, n, ioc);
    (*env)->GetIntArrayRegion(env, pulParam2, 0, n, p2);
    (*env)->GetIntArrayRegion(env, pulParam3, 0, n, p3);
    (*env)->GetIntArrayRegion(env, pulParam4, 0, n, p4);
    (*env)->GetIntArrayRegion(env, pulParam5, 0, n, p5);
    (*env)->GetIntArrayRegion(env, pulParam6, 0, n, p6);

    /* count the parts, then make them */
    for (i = 0; i < n; i++) {
        int seg, t, es, q = qty[i] < 1 ? 1 : qty[i];
        nparts += xwayMemObject(type[i], &seg, &t, &es) ? xwayRolParts(i, seg, t, es, addr[i], q, NULL) : 1;
    }
    xstate.parts = malloc(nparts * sizeof(XPart));
    for (i = 0; i < n; i++) {
        int seg, t, es, q = qty[i] < 1 ? 1 : qty[i];
        XPart *p;
        if (xwayMemObject(type[i], &seg, &t, &es)) {
            xstate.nparts += xwayRolParts(i, seg, t, es, addr[i], q, &xstate.parts[xstate.nparts]);
            continue;
        }
        p = &xstate.parts[xstate.nparts];
        memset(p, 0, sizeof(*p));
        p->ctrl = i;
        p->elemCount = q;
        p->ref = p3[i] & 0xFF;
        switch (type[i]) {
        case TOK_IXi:
        case TOK_IXi_ERR: p->objType = 0x01; break;
        case TOK_QXi: p->objType = 0x02; break;
        case TOK_IWi: p->objType = 0x03; break;
        case TOK_QWi: p->objType = 0x04; break;
        default:
            skipped++;
            continue;
        }
        p->kind = p->objType <= 2 && ioc[i] >= 0 && ioc[i] <= 2 ? KIND_RDMI : KIND_RIOCH;
        p->addr[0] = addr[i] / 100;
        if ((p6[i] & 0xFF) != NO_PARAM) { /* FIPIO */
            p->addr[1] = p4[i];
            p->addr[2] = p5[i];
            p->addr[3] = p6[i];
            p->addr[4] = addr[i] % 100;
            p->naddr = 5;
        } else {
            p->addr[1] = addr[i] % 100;
            p->naddr = 2;
        }
        p->channel = p2[i];
        xstate.nparts++;
    }
    if (skipped > 0)
        fprintf(stderr, "JNIReqOpt: %d X-Way control(s) of an unreadable object type (I/O double word or real) not read\n",
                skipped);
    free(type); free(addr); free(ioc); free(p2); free(p3); free(p4); free(p5); free(p6); free(qty);

    qsort(xstate.parts, xstate.nparts, sizeof(XPart), xwayCmpPart);
    xstate.msgs = malloc((xstate.nparts > 0 ? xstate.nparts : 1) * sizeof(XMsg));
    for (start = 0; start < xstate.nparts; ) {
        int end = start, kind = xstate.parts[start].kind;
        while (end < xstate.nparts && xstate.parts[end].kind == kind)
            end++;
        if (kind == KIND_ROL)
            xwayBuildRol(start, end);
        else if (kind == KIND_RDMI)
            xwayBuildRdmi(start, end);
        else
            xwayBuildRioch(start, end);
        start = end;
    }

    for (i = 0; i < xstate.nmsgs; i++) {
        jint count = xstate.msgs[i].nElts;
        jshort ops = (jshort) xstate.msgs[i].nOps;
        (*env)->SetIntArrayRegion(env, pAddr, i, 1, &count);
        (*env)->SetShortArrayRegion(env, pSize, i, 1, &ops);
    }
    return xstate.nmsgs;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_control_xway_Unite_GetNextXwayRequest(
        JNIEnv *env, jobject self, jbyteArray tRespRequest, jshortArray tCtrlId, jshortArray tOffsetData,
        jshortArray tSizeData, jshortArray tOffsetItem, jshortArray tOffsetStatus)
{
    XMsg *m;
    int n;

    (void) self;
    if (xstate.next >= xstate.nmsgs) {
        xwayThrow(env, "java/lang/IllegalStateException", "JNIReqOpt: no more X-Way requests");
        return 0;
    }
    m = &xstate.msgs[xstate.next++];
    n = m->nElts;
    if ((*env)->GetArrayLength(env, tRespRequest) < xstate.offset + m->len) {
        xwayThrow(env, "java/lang/ArrayIndexOutOfBoundsException", "JNIReqOpt: request buffer too small");
        return 0;
    }
    if ((*env)->GetArrayLength(env, tCtrlId) < n || (*env)->GetArrayLength(env, tOffsetData) < n
            || (*env)->GetArrayLength(env, tSizeData) < n || (*env)->GetArrayLength(env, tOffsetItem) < n
            || (*env)->GetArrayLength(env, tOffsetStatus) < n) {
        xwayThrow(env, "java/lang/ArrayIndexOutOfBoundsException",
                  "JNIReqOpt: OptimizedMessage arrays shorter than the element count");
        return 0;
    }
    (*env)->SetByteArrayRegion(env, tRespRequest, xstate.offset, m->len, (const jbyte *) m->body);
    (*env)->SetShortArrayRegion(env, tCtrlId, 0, n, m->ctrl);
    (*env)->SetShortArrayRegion(env, tOffsetData, 0, n, m->ofsData);
    (*env)->SetShortArrayRegion(env, tSizeData, 0, n, m->size);
    (*env)->SetShortArrayRegion(env, tOffsetItem, 0, n, m->item);
    (*env)->SetShortArrayRegion(env, tOffsetStatus, 0, n, m->status);
    return xstate.offset + m->len;
}
