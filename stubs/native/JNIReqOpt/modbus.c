/*
 * Stand-in for the Modbus part of the native read-request optimiser library JNIReqOpt
 * (System.loadLibrary("JNIReqOpt") in com.prinofen.util.control.modbus.Modbus), written from what
 * Modbus.getOptimizedMessages passes and what Modbus.updateValues/updateControl then decode.
 *
 * GetReadModbusOptMsg gets one entry per control (pRangeId = reference type 0 coil, 1 discrete
 * input, 3 input register, 4 holding register; pAddr = 1-based offset; pQty = elements;
 * pTypeSize = bytes per element: 0 bit, 1 byte, 2 word, 4 double word) and groups neighbouring
 * controls of the same kind into read requests (FC 1, 2, 4, 3), each at most MX_NUMBER_REGS
 * registers (and 125) or MX_NUMBER_COILS coils (and 2000). An array larger than that is split over
 * several requests at element boundaries (never leaving a one-element part, which updateControl
 * would take for a scalar). It returns the number of requests and overwrites pAddr[i] with the
 * number of control parts in request i and pQty[i] with the quantity the request reads.
 *
 * GetNextModbusRequest, called once per request right after, writes the request PDU at req[1..]
 * (req[0] unused; the caller shifts it out), returns the PDU length + 1, and fills, for each part:
 *   CtrlId       index of the control in the array given to getOptimizedMessages
 *   OffsetData   registers: byte offset of the part in the response data as updateValues leaves
 *                it (each register low byte first, data from the byte after the function code);
 *                coils/inputs: bit offset of the part in the response data
 *   SizeData     registers: 2 bytes per word/byte element, 4 per double word; coils: bit count
 *   OffsetItem   index of the part's first element in the control's array
 *   OffsetStatus 0 (Modbus replies carry no per-item status)
 * Wire addresses are the 1-based offsets minus one, as Modbus.getMessage sends them.
 *
 * Symbolic (UNLOCATED, reference type 2) controls need FC 42 requests, which this stand-in does
 * not build: they are left out of the requests (a line on stderr says so). MaxBufferSize,
 * OffsetRequest, NoS1000Dev, Concept25, Time, Date and AppliName only concern those requests and
 * are not used. The requests of one call are kept per thread until the next call.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* one control, or the part of a split array control, that a request reads */
typedef struct {
    int ctrl;       /* index in the caller's control array */
    int fc;         /* function code of the kind */
    int unitStart;  /* wire address of its first register / coil */
    int unitLen;    /* registers / coils it covers */
    int elemStart;  /* OffsetItem */
    int sizeData;   /* SizeData */
} Part;

typedef struct {
    int fc;
    int start;      /* wire address */
    int qty;        /* registers / coils */
    int first;      /* first part (index in parts) */
    int count;      /* number of parts */
} Request;

typedef struct {
    Part *parts;
    int nparts;
    Request *reqs;
    int nreqs;
    int next;       /* next request GetNextModbusRequest hands out */
} State;

static __thread State state;

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = (*env)->FindClass(env, cls);
    if (c != NULL)
        (*env)->ThrowNew(env, c, msg);
}

static int cmpPart(const void *a, const void *b)
{
    const Part *x = (const Part *) a, *y = (const Part *) b;
    if (x->fc != y->fc)
        return x->fc - y->fc;
    if (x->unitStart != y->unitStart)
        return x->unitStart - y->unitStart;
    if (x->ctrl != y->ctrl)
        return x->ctrl - y->ctrl;
    return x->elemStart - y->elemStart;
}

static int fcOf(int rangeId)
{
    switch (rangeId) {
    case 0: return 1;
    case 1: return 2;
    case 3: return 4;
    case 4: return 3;
    default: return 0;
    }
}

static void addPart(int ctrl, int fc, int start, int typeSize, int e0, int n)
{
    Part *p = &state.parts[state.nparts++];
    p->ctrl = ctrl;
    p->fc = fc;
    p->elemStart = e0;
    switch (typeSize) {
    case 4:
        p->unitStart = start + 2 * e0;
        p->unitLen = 2 * n;
        p->sizeData = 4 * n;
        break;
    case 1:
        p->unitStart = start + e0 / 2;
        p->unitLen = (n + 1) / 2;
        p->sizeData = 2 * n;
        break;
    case 0: /* bits */
        p->unitStart = start + e0;
        p->unitLen = n;
        p->sizeData = n;
        break;
    default: /* 2: word, or a bit of a register */
        p->unitStart = start + e0;
        p->unitLen = n;
        p->sizeData = 2 * n;
        break;
    }
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_control_modbus_Modbus_GetReadModbusOptMsg(
        JNIEnv *env, jobject self, jint MaxBufferSize, jint OffsetRequest, jint MxNumberRegs,
        jint MxNumberCoils, jint BIsS1000Dev, jint NoS1000Dev, jint Concept25, jint Time, jint Date,
        jbyteArray AppliName, jint Qty, jintArray pType, jintArray pAddr, jintArray pRangeId,
        jintArray pTypeSize, jintArray pOffset, jshortArray pQty)
{
    int maxRegs = MxNumberRegs > 125 ? 125 : MxNumberRegs;
    int maxCoils = MxNumberCoils > 2000 ? 2000 : MxNumberCoils;
    jint *addr, *range, *tsize;
    jshort *qty;
    int i, j, nparts, skipped = 0;

    (void) self; (void) MaxBufferSize; (void) OffsetRequest; (void) BIsS1000Dev; (void) NoS1000Dev;
    (void) Concept25; (void) Time; (void) Date; (void) AppliName; (void) pType; (void) pOffset;

    if (maxRegs < 2)
        maxRegs = 2; /* room for one double word */
    if (maxCoils < 1)
        maxCoils = 1;
    free(state.parts);
    free(state.reqs);
    memset(&state, 0, sizeof(state));

    if (Qty <= 0)
        return 0;
    if (Qty > (*env)->GetArrayLength(env, pAddr) || Qty > (*env)->GetArrayLength(env, pRangeId)
            || Qty > (*env)->GetArrayLength(env, pTypeSize) || Qty > (*env)->GetArrayLength(env, pQty)) {
        throwNew(env, "java/lang/ArrayIndexOutOfBoundsException", "JNIReqOpt: more controls than tag slots");
        return 0;
    }
    addr = malloc(Qty * sizeof(jint));
    range = malloc(Qty * sizeof(jint));
    tsize = malloc(Qty * sizeof(jint));
    qty = malloc(Qty * sizeof(jshort));
    (*env)->GetIntArrayRegion(env, pAddr, 0, Qty, addr);
    (*env)->GetIntArrayRegion(env, pRangeId, 0, Qty, range);
    (*env)->GetIntArrayRegion(env, pTypeSize, 0, Qty, tsize);
    (*env)->GetShortArrayRegion(env, pQty, 0, Qty, qty);

    /* count the parts first */
    nparts = 0;
    for (j = 0; j < Qty; j++) {
        int n = qty[j] < 1 ? 1 : qty[j];
        int ts = tsize[j];
        int units = ts == 0 ? maxCoils : maxRegs;
        int per = ts == 4 ? units / 2 : ts == 1 ? units * 2 : units;
        nparts += (n + per - 1) / per;
    }
    state.parts = malloc((nparts > 0 ? nparts : 1) * sizeof(Part));

    for (j = 0; j < Qty; j++) {
        int fc = fcOf(range[j]);
        int n = qty[j] < 1 ? 1 : qty[j];
        int ts = tsize[j];
        int start = addr[j] - 1;
        int units, per, step, e0;

        if (fc == 0) {
            skipped++;
            continue;
        }
        if (fc <= 2)
            ts = 0;
        else if (ts != 1 && ts != 4)
            ts = 2;
        units = ts == 0 ? maxCoils : maxRegs;
        per = ts == 4 ? units / 2 : ts == 1 ? units * 2 : units; /* elements per request */
        step = ts == 1 ? 2 : 1;                                   /* elements per unit boundary */
        if (start < 0 || start + (ts == 4 ? 2 * n : ts == 1 ? (n + 1) / 2 : n) > 65536) {
            fprintf(stderr, "JNIReqOpt: control %d: Modbus address %d (x%d) outside the protocol range, not read\n",
                    j, addr[j], n);
            continue;
        }
        for (e0 = 0; e0 < n; ) {
            int c = n - e0 > per ? per : n - e0;
            /* an array part of one element would be decoded as a scalar: keep at least two */
            if (n > 1 && c < n - e0 && n - e0 - c == 1 && c - step >= 2)
                c -= step;
            addPart(j, fc, start, ts, e0, c);
            e0 += c;
        }
    }
    if (skipped > 0)
        fprintf(stderr, "JNIReqOpt: %d symbolic (UNLOCATED) control(s) not read: FC 42 not built by this stand-in\n",
                skipped);
    free(addr);
    free(range);
    free(tsize);
    free(qty);

    /* group neighbours of the same kind */
    qsort(state.parts, state.nparts, sizeof(Part), cmpPart);
    state.reqs = malloc((state.nparts > 0 ? state.nparts : 1) * sizeof(Request));
    for (i = 0; i < state.nparts; i++) {
        Part *p = &state.parts[i];
        Request *r = state.nreqs > 0 ? &state.reqs[state.nreqs - 1] : NULL;
        int max = p->fc <= 2 ? maxCoils : maxRegs;
        int end = p->unitStart + p->unitLen;
        if (r != NULL && r->fc == p->fc && end - r->start <= max) {
            if (end > r->start + r->qty)
                r->qty = end - r->start;
            r->count++;
        } else {
            r = &state.reqs[state.nreqs++];
            r->fc = p->fc;
            r->start = p->unitStart;
            r->qty = p->unitLen;
            r->first = i;
            r->count = 1;
        }
    }

    if (state.nreqs > (*env)->GetArrayLength(env, pAddr) || state.nreqs > (*env)->GetArrayLength(env, pQty)) {
        throwNew(env, "java/lang/ArrayIndexOutOfBoundsException", "JNIReqOpt: more requests than tag slots");
        return 0;
    }
    for (i = 0; i < state.nreqs; i++) {
        jint count = state.reqs[i].count;
        jshort q = (jshort) state.reqs[i].qty;
        (*env)->SetIntArrayRegion(env, pAddr, i, 1, &count);
        (*env)->SetShortArrayRegion(env, pQty, i, 1, &q);
    }
    return state.nreqs;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_control_modbus_Modbus_GetNextModbusRequest(
        JNIEnv *env, jobject self, jbyteArray aszRequest, jshortArray CtrlId, jshortArray OffsetData,
        jshortArray SizeData, jshortArray OffsetItem, jshortArray OffsetStatus)
{
    Request *r;
    jbyte pdu[6];
    jshort *ids, *ofs, *size, *item, *status;
    int k;

    (void) self;
    if (state.next >= state.nreqs) {
        throwNew(env, "java/lang/IllegalStateException", "JNIReqOpt: no more Modbus requests");
        return 0;
    }
    r = &state.reqs[state.next++];
    if ((*env)->GetArrayLength(env, aszRequest) < 6) {
        throwNew(env, "java/lang/ArrayIndexOutOfBoundsException", "JNIReqOpt: request buffer too small");
        return 0;
    }
    if ((*env)->GetArrayLength(env, CtrlId) < r->count || (*env)->GetArrayLength(env, OffsetData) < r->count
            || (*env)->GetArrayLength(env, SizeData) < r->count || (*env)->GetArrayLength(env, OffsetItem) < r->count
            || (*env)->GetArrayLength(env, OffsetStatus) < r->count) {
        throwNew(env, "java/lang/ArrayIndexOutOfBoundsException",
                 "JNIReqOpt: OptimizedMessage arrays shorter than the element count");
        return 0;
    }

    pdu[0] = 0; /* unused first byte */
    pdu[1] = (jbyte) r->fc;
    pdu[2] = (jbyte) (r->start >> 8);
    pdu[3] = (jbyte) r->start;
    pdu[4] = (jbyte) (r->qty >> 8);
    pdu[5] = (jbyte) r->qty;
    (*env)->SetByteArrayRegion(env, aszRequest, 0, 6, pdu);

    ids = malloc(r->count * sizeof(jshort));
    ofs = malloc(r->count * sizeof(jshort));
    size = malloc(r->count * sizeof(jshort));
    item = malloc(r->count * sizeof(jshort));
    status = calloc(r->count, sizeof(jshort));
    for (k = 0; k < r->count; k++) {
        Part *p = &state.parts[r->first + k];
        int rel = p->unitStart - r->start;
        ids[k] = (jshort) p->ctrl;
        ofs[k] = (jshort) (r->fc <= 2 ? rel : 2 * rel);
        size[k] = (jshort) p->sizeData;
        item[k] = (jshort) p->elemStart;
    }
    (*env)->SetShortArrayRegion(env, CtrlId, 0, r->count, ids);
    (*env)->SetShortArrayRegion(env, OffsetData, 0, r->count, ofs);
    (*env)->SetShortArrayRegion(env, SizeData, 0, r->count, size);
    (*env)->SetShortArrayRegion(env, OffsetItem, 0, r->count, item);
    (*env)->SetShortArrayRegion(env, OffsetStatus, 0, r->count, status);
    free(ids);
    free(ofs);
    free(size);
    free(item);
    free(status);
    return 6;
}
