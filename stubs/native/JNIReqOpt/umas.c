/*
 * Stand-in for the UMAS part of the native read-request optimiser library JNIReqOpt
 * (System.loadLibrary("JNIReqOpt") in com.prinofen.util.control.umas.Umas), written from what
 * Umas.getOptimizedMessages passes and what Umas.updateValues/updateControl then decode.
 *
 * The arguments follow the call, not the names of the native declaration (which names the 5th to
 * 8th aAddr, aAddrType, aQty, aAddrLocated): GetReadUmasOptMsg(aMaxSize, aXact, chks, aLength,
 * pType, pAddr, pQty, pAccessMode, pBool, pBlock, pBaseOffset, pSizeItem, pNumberItem), one entry
 * per control: pType = object type (not used), pAddr = never filled (not used), pQty = quantity,
 * pAccessMode = 0x10 direct address or 1 symbol (not used: both come as block + byte offset),
 * pBool = EBOOL, pBlock = data block, pBaseOffset = byte offset of the first element in the
 * block, pSizeItem = bytes per element (1, 2, 4 or 8), pNumberItem = quantity.
 * It groups the controls into read requests, returns their number and overwrites pNumberItem[i]
 * with the number of control parts in request i and pBlock[i] with the number of objects it reads
 * (OptimizedMessage(nbElts, x) takes them).
 *
 * GetNextUmasRequest, called once per request right after, writes the request at
 * req[aXact..] (the caller puts F9 <xact> in the first two bytes) and returns the whole length:
 *     5A 00 22 chk(4) n {type block(2) offset(4) [count(2)]} x n
 * 16/32-bit values low byte first; chk = the low 32 bits of the application checksum the caller
 * passes (chks, as the write 0x23 carries it); type = element kind as in the write 0x23 (0 EBOOL,
 * 1 byte, 2 word, 3 double word, 4 eight bytes), + 0x10 with a count when more than one element.
 * Reply: 5A 00 FE data, the objects' bytes one after the other (count * element size each).
 * Parts (fills CtrlId = index of the control in the caller's array, OffsetStatus = position of the
 * object's data after the FE byte, OffsetData = position of the part in the object's data,
 * SizeData = bytes of the part, OffsetItem = index of its first element in the control's array).
 *
 * Neighbouring controls of one block (at most GAP_BYTES unused bytes between them) share one
 * object, read with their element kind when they all have the same size and alignment, else as
 * bytes. Request and reply stay within aMaxSize bytes (prefix included), at most 255 objects; a
 * control too big for one request is split over several at element boundaries, never leaving a
 * one-element part of an array. The requests of one call are kept per thread until the next call.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define UMAS_MAX_BUF 256
#define UMAS_GAP_BYTES 8
#define UMAS_MAX_OBJECTS 255

/* one control, or the part of a split array control */
typedef struct {
    int ctrl;
    int block;
    int lo, hi;      /* byte range in the block */
    int esize;
    int ebool;
    int elemStart;
} UPart;

/* one object of a read request */
typedef struct {
    int block;
    int lo, hi;
    int esize;       /* element size read: the parts' one if common, else 1 */
    int kind;        /* wire type, without the 0x10 array flag */
    int first, count;
} UObj;

typedef struct {
    unsigned char body[UMAS_MAX_BUF];
    int len;
    int nObjs;
    int nElts;
    jshort *ctrl, *ofsData, *size, *item, *status;
} UMsg;

typedef struct {
    UPart *parts;
    int nparts;
    UMsg *msgs;
    int nmsgs;
    int next;
    int offset;      /* aXact */
} UState;

static __thread UState ustate;

static void umasThrow(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static void umasFree(void)
{
    int i;
    for (i = 0; i < ustate.nmsgs; i++) {
        free(ustate.msgs[i].ctrl);
        free(ustate.msgs[i].ofsData);
        free(ustate.msgs[i].size);
        free(ustate.msgs[i].item);
        free(ustate.msgs[i].status);
    }
    free(ustate.msgs);
    free(ustate.parts);
    memset(&ustate, 0, sizeof(ustate));
}

static int umasCmpPart(const void *a, const void *b)
{
    const UPart *x = (const UPart *) a, *y = (const UPart *) b;
    if (x->block != y->block)
        return x->block - y->block;
    if (x->lo != y->lo)
        return x->lo - y->lo;
    if (x->ctrl != y->ctrl)
        return x->ctrl - y->ctrl;
    return x->elemStart - y->elemStart;
}

static int umasKind(int esize, int ebool)
{
    switch (esize) {
    case 1: return ebool ? 0 : 1;
    case 2: return 2;
    case 4: return 3;
    case 8: return 4;
    default: return 1;
    }
}

/* element size and wire type that read all the parts of an object */
static void umasObjKind(UObj *o)
{
    int k, es = ustate.parts[o->first].esize, eb = 1;
    for (k = o->first; k < o->first + o->count; k++) {
        UPart *p = &ustate.parts[k];
        if (es != 0 && (p->esize != es || (p->lo - o->lo) % es != 0))
            es = 0;
        if (!p->ebool)
            eb = 0;
    }
    if (es == 0 || (o->hi - o->lo) % es != 0)
        es = 1, eb = 0;
    o->esize = es;
    o->kind = umasKind(es, eb);
}

static int umasObjReq(const UObj *o) { return (o->hi - o->lo) / o->esize > 1 ? 9 : 7; }

JNIEXPORT jint JNICALL Java_com_prinofen_util_control_umas_Umas_GetReadUmasOptMsg(
        JNIEnv *env, jobject self, jint aMaxSize, jint aXact, jlong chks, jint aLength,
        jintArray pType, jintArray pAddr, jshortArray pQty, jintArray pAccessMode,
        jbooleanArray pBool, jshortArray pBlock, jintArray pBaseOffset, jintArray pSizeItem,
        jintArray pNumberItem)
{
    int limit = aMaxSize < UMAS_MAX_BUF ? aMaxSize : UMAS_MAX_BUF;
    int dataCap = limit - aXact - 3;            /* reply bytes after 5A 00 FE */
    int n = aLength, i, k, nparts = 0, nobjs = 0;
    jshort *qty, *block;
    jint *base, *esz;
    jboolean *eb;
    UObj *objs;

    (void) self; (void) pType; (void) pAddr; (void) pAccessMode;
    umasFree();
    ustate.offset = aXact;
    if (n <= 0)
        return 0;
    if (aXact < 0 || dataCap < 16) {
        umasThrow(env, "java/lang/IllegalArgumentException", "JNIReqOpt: request buffer too small for UMAS reads");
        return 0;
    }
    if (n > (*env)->GetArrayLength(env, pQty) || n > (*env)->GetArrayLength(env, pBool)
            || n > (*env)->GetArrayLength(env, pBlock) || n > (*env)->GetArrayLength(env, pBaseOffset)
            || n > (*env)->GetArrayLength(env, pSizeItem) || n > (*env)->GetArrayLength(env, pNumberItem)) {
        umasThrow(env, "java/lang/ArrayIndexOutOfBoundsException", "JNIReqOpt: more controls than tag slots");
        return 0;
    }
    qty = malloc(n * sizeof(jshort));
    block = malloc(n * sizeof(jshort));
    base = malloc(n * sizeof(jint));
    esz = malloc(n * sizeof(jint));
    eb = malloc(n * sizeof(jboolean));
    (*env)->GetShortArrayRegion(env, pQty, 0, n, qty);
    (*env)->GetShortArrayRegion(env, pBlock, 0, n, block);
    (*env)->GetIntArrayRegion(env, pBaseOffset, 0, n, base);
    (*env)->GetIntArrayRegion(env, pSizeItem, 0, n, esz);
    (*env)->GetBooleanArrayRegion(env, pBool, 0, n, eb);

    /* parts: a control, split when one request cannot hold it */
    for (i = 0; i < n; i++) {
        int es = esz[i] > 0 ? esz[i] : 1, q = qty[i] < 1 ? 1 : qty[i];
        int per = dataCap / es;
        nparts += (q + per - 2) / (per - 1) + 1; /* upper bound */
    }
    ustate.parts = malloc(nparts * sizeof(UPart));
    for (i = 0; i < n; i++) {
        int es = esz[i] > 0 ? esz[i] : 1, q = qty[i] < 1 ? 1 : qty[i];
        int per = dataCap / es, e0;
        for (e0 = 0; e0 < q; ) {
            int c = q - e0 > per ? per : q - e0;
            UPart *p = &ustate.parts[ustate.nparts++];
            if (q > 1 && c < q - e0 && q - e0 - c == 1 && c > 2)
                c--; /* no one-element last part */
            p->ctrl = i;
            p->block = block[i] & 0xFFFF;
            p->esize = es;
            p->ebool = eb[i] ? 1 : 0;
            p->elemStart = e0;
            p->lo = base[i] + e0 * es;
            p->hi = p->lo + c * es;
            e0 += c;
        }
    }
    free(qty); free(block); free(base); free(esz); free(eb);

    /* objects: neighbours in one block */
    qsort(ustate.parts, ustate.nparts, sizeof(UPart), umasCmpPart);
    objs = malloc((ustate.nparts > 0 ? ustate.nparts : 1) * sizeof(UObj));
    for (i = 0; i < ustate.nparts; i++) {
        UPart *p = &ustate.parts[i];
        UObj *o = nobjs > 0 ? &objs[nobjs - 1] : NULL;
        int hi = o != NULL && p->hi < o->hi ? o->hi : p->hi;
        if (o != NULL && o->block == p->block && p->lo <= o->hi + UMAS_GAP_BYTES && hi - o->lo <= dataCap) {
            o->hi = hi;
            o->count++;
        } else {
            o = &objs[nobjs++];
            o->block = p->block;
            o->lo = p->lo;
            o->hi = p->hi;
            o->first = i;
            o->count = 1;
        }
    }
    for (i = 0; i < nobjs; i++)
        umasObjKind(&objs[i]);

    /* requests: as many objects as fit in request and reply */
    ustate.msgs = malloc((nobjs > 0 ? nobjs : 1) * sizeof(UMsg));
    for (k = 0; k < nobjs; ) {
        int reqLen = aXact + 8, rspLen = aXact + 3, cnt = 0, cap = 0, j;
        UMsg *m;
        for (j = k; j < nobjs; j++) {
            if (cnt > 0 && (cnt >= UMAS_MAX_OBJECTS || reqLen + umasObjReq(&objs[j]) > limit
                    || rspLen + objs[j].hi - objs[j].lo > limit))
                break;
            reqLen += umasObjReq(&objs[j]);
            rspLen += objs[j].hi - objs[j].lo;
            cap += objs[j].count;
            cnt++;
        }
        m = &ustate.msgs[ustate.nmsgs++];
        memset(m, 0, sizeof(*m));
        m->ctrl = calloc(cap, sizeof(jshort));
        m->ofsData = calloc(cap, sizeof(jshort));
        m->size = calloc(cap, sizeof(jshort));
        m->item = calloc(cap, sizeof(jshort));
        m->status = calloc(cap, sizeof(jshort));
        m->nObjs = cnt;
        m->body[m->len++] = 0x5A;
        m->body[m->len++] = 0x00;
        m->body[m->len++] = 0x22;
        m->body[m->len++] = (unsigned char) chks;
        m->body[m->len++] = (unsigned char) (chks >> 8);
        m->body[m->len++] = (unsigned char) (chks >> 16);
        m->body[m->len++] = (unsigned char) (chks >> 24);
        m->body[m->len++] = (unsigned char) cnt;
        rspLen = 0;
        for (j = k; j < k + cnt; j++) {
            UObj *o = &objs[j];
            int count = (o->hi - o->lo) / o->esize, e;
            m->body[m->len++] = (unsigned char) (o->kind | (count > 1 ? 0x10 : 0));
            m->body[m->len++] = (unsigned char) o->block;
            m->body[m->len++] = (unsigned char) (o->block >> 8);
            m->body[m->len++] = (unsigned char) o->lo;
            m->body[m->len++] = (unsigned char) (o->lo >> 8);
            m->body[m->len++] = (unsigned char) (o->lo >> 16);
            m->body[m->len++] = (unsigned char) (o->lo >> 24);
            if (count > 1) {
                m->body[m->len++] = (unsigned char) count;
                m->body[m->len++] = (unsigned char) (count >> 8);
            }
            for (e = o->first; e < o->first + o->count; e++) {
                UPart *p = &ustate.parts[e];
                m->ctrl[m->nElts] = (jshort) p->ctrl;
                m->status[m->nElts] = (jshort) rspLen;
                m->ofsData[m->nElts] = (jshort) (p->lo - o->lo);
                m->size[m->nElts] = (jshort) (p->hi - p->lo);
                m->item[m->nElts] = (jshort) p->elemStart;
                m->nElts++;
            }
            rspLen += o->hi - o->lo;
        }
        k += cnt;
    }
    free(objs);

    for (i = 0; i < ustate.nmsgs; i++) {
        jint count = ustate.msgs[i].nElts;
        jshort objects = (jshort) ustate.msgs[i].nObjs;
        (*env)->SetIntArrayRegion(env, pNumberItem, i, 1, &count);
        (*env)->SetShortArrayRegion(env, pBlock, i, 1, &objects);
    }
    return ustate.nmsgs;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_control_umas_Umas_GetNextUmasRequest(
        JNIEnv *env, jobject self, jbyteArray aBuf, jshortArray aCtrlId, jshortArray aOffsetData,
        jshortArray aSizeData, jshortArray aOffsetItem, jshortArray aOffsetStatus)
{
    UMsg *m;
    int n;

    (void) self;
    if (ustate.next >= ustate.nmsgs) {
        umasThrow(env, "java/lang/IllegalStateException", "JNIReqOpt: no more UMAS requests");
        return 0;
    }
    m = &ustate.msgs[ustate.next++];
    n = m->nElts;
    if ((*env)->GetArrayLength(env, aBuf) < ustate.offset + m->len) {
        umasThrow(env, "java/lang/ArrayIndexOutOfBoundsException", "JNIReqOpt: request buffer too small");
        return 0;
    }
    if ((*env)->GetArrayLength(env, aCtrlId) < n || (*env)->GetArrayLength(env, aOffsetData) < n
            || (*env)->GetArrayLength(env, aSizeData) < n || (*env)->GetArrayLength(env, aOffsetItem) < n
            || (*env)->GetArrayLength(env, aOffsetStatus) < n) {
        umasThrow(env, "java/lang/ArrayIndexOutOfBoundsException",
                  "JNIReqOpt: OptimizedMessage arrays shorter than the element count");
        return 0;
    }
    (*env)->SetByteArrayRegion(env, aBuf, ustate.offset, m->len, (const jbyte *) m->body);
    (*env)->SetShortArrayRegion(env, aCtrlId, 0, n, m->ctrl);
    (*env)->SetShortArrayRegion(env, aOffsetData, 0, n, m->ofsData);
    (*env)->SetShortArrayRegion(env, aSizeData, 0, n, m->size);
    (*env)->SetShortArrayRegion(env, aOffsetItem, 0, n, m->item);
    (*env)->SetShortArrayRegion(env, aOffsetStatus, 0, n, m->status);
    return ustate.offset + m->len;
}
