/*
 * Stand-in for the X-Way SDK library XwayJava (System.loadLibrary("XwayJava") in
 * com.prinofen.util.sdkxway.JNIAccess.XwayAccess), for machines that have neither the SDK nor an
 * X-Way network. It provides the 14 natives XwayAccess declares, written from what XwayAccess and
 * XwayDriver pass and read, and carries each datagram over TCP to an X-Way device (the stand-in
 * stubs/devices/XwayDevice.java, or an ETY module), the way X-Way travels over TCP/IP: an MBAP
 * header (transaction id, protocol id 1, length, unit id 0), the X-Way network header, then the
 * datagram; the reply's datagram (after its MBAP and network headers) is handed back.
 *
 * Device: 127.0.0.1:502, or the environment variable XWAYJAVA_DEVICE as "host" or "host:port".
 *
 * - NNetOpen(driver, timeout) returns a token (0..MAX_NETS-1), or -1 for a driver code outside
 *   0..11 or when all tokens are open. The timeout (seconds) bounds the TCP connect.
 * - NNetAttach(token, socket, delayRcv, delayAck, delayRetry, address, protocol) takes socket -1
 *   as "any free socket" (0x10 and above) and returns the socket, or -1. The address is the hex X-Way
 *   locator of XwayString, 3 to 6 levels: network, station, gate (levels past the third, module
 *   and channel of a bridge, are kept but not carried). It becomes the destination of the network
 *   header: F0 srcStation srcNetwork dstStation dstNetwork, or F1 ... srcGate dstGate when the gate
 *   is not 0; the source is this station, LOCAL_NETWORK.LOCAL_STATION. delayRcv (ms) bounds the
 *   wait for a reply. The TCP connection is made at the first datagram, and made again after a
 *   broken one.
 * - NNetSndRcv sends a datagram and returns the length of the reply written to the receive buffer;
 *   replies to earlier requests (other transaction id) are dropped. NNetSnd sends only; NNetQuery
 *   returns 1 with the reply in the buffer when one has come, 0 when not yet.
 * - NNetGetLocalInfo describes the token; for a token that is not open it returns the text
 *   XwayDriver polls on ("GetLocalInfo : net_localinfo() access error").
 * - MPS (FIP periodic variables) has no network here: each token keeps 128-byte blocks, local and
 *   far, in memory; a write is read back.
 * On an error a native returns -1 (token, socket) or NOK and sets the Java fields XwayAccess reads:
 * IsNetError/NetErrorMsg (link: no device, bad token or address) or IsDtgrError/DtgrErrorMsg
 * (datagram: no reply in time, reply too long; "EREMOTENACK" when the device closed the link
 * instead of replying, which XwayDriver retries on a new connection). Each call clears both flags
 * first.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <unistd.h>

#define OK 1
#define NOK (-1)
#define NONE (-1)

#define MAX_NETS 16
#define NB_DRIVERS 12
#define PROTOCOL_S7 0
#define PROTOCOL_MPS 6
#define FIRST_DYNAMIC_SOCKET 0x10
#define MAX_LEVELS 6
#define MAX_DTGR 256
#define MPS_BLOCKS 64
#define MPS_SIZE 128

#define LOCAL_NETWORK 1
#define LOCAL_STATION 0x3F
#define DEFAULT_HOST "127.0.0.1"
#define DEFAULT_PORT "502"
#define DEFAULT_DELAY_RCV 3000

static const char *DRIVER_NAMES[NB_DRIVERS] = {
    "TSXPC01", "UNTLW01", "MAPWAY01", "MAPWAY02", "FIP01", "FIP02",
    "ETHWAY01", "ETHWAY02", "ISAWAY01", "ISAWAY02", "XIP01", "XIP02"
};

/** One open token. */
typedef struct {
    int used;
    int driver;
    int timeout;                /* seconds, for the TCP connect */
    int s7;                     /* attached S7 socket or NONE */
    int mps;                    /* attached MPS socket or NONE */
    int addr[MAX_LEVELS];       /* destination of the S7 socket */
    int levels;
    int delayRcv;               /* ms */
    int fd;                     /* TCP connection to the device or -1 */
    unsigned short xact;        /* MBAP transaction id of the last request */
    int pending;                /* requests sent by NNetSnd, not yet answered */
    unsigned char mpsLoc[MPS_BLOCKS][MPS_SIZE];
    unsigned char mpsFar[MPS_BLOCKS][MPS_SIZE];
    pthread_mutex_t lock;       /* one exchange at a time on the connection */
} Net;

static Net nets[MAX_NETS];
static unsigned char socketUsed[256];
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;

/* ------------------------------------------------------------------ errors */

static void setField(JNIEnv *env, jobject self, const char *flag, const char *text, const char *msg)
{
    jclass c = (*env)->GetObjectClass(env, self);
    jfieldID f = (*env)->GetFieldID(env, c, flag, "Z");
    jfieldID t = (*env)->GetFieldID(env, c, text, "Ljava/lang/String;");
    if (f == NULL || t == NULL)
        return; /* NoSuchFieldError pending */
    (*env)->SetBooleanField(env, self, f, msg != NULL ? JNI_TRUE : JNI_FALSE);
    (*env)->SetObjectField(env, self, t, (*env)->NewStringUTF(env, msg != NULL ? msg : "No error"));
}

static void clearErrors(JNIEnv *env, jobject self)
{
    setField(env, self, "IsDtgrError", "DtgrErrorMsg", NULL);
    setField(env, self, "IsNetError", "NetErrorMsg", NULL);
}

static void netError(JNIEnv *env, jobject self, const char *msg)
{
    setField(env, self, "IsNetError", "NetErrorMsg", msg);
}

static void dtgrError(JNIEnv *env, jobject self, const char *msg)
{
    setField(env, self, "IsDtgrError", "DtgrErrorMsg", msg);
}

/** The open token aNet, or NULL with a net error. */
static Net *getNet(JNIEnv *env, jobject self, jint aNet)
{
    clearErrors(env, self);
    if (aNet < 0 || aNet >= MAX_NETS || !nets[aNet].used) {
        char msg[80];
        snprintf(msg, sizeof msg, "ENOTOKEN: network token %d is not open", (int) aNet);
        netError(env, self, msg);
        return NULL;
    }
    return &nets[aNet];
}

/* ------------------------------------------------------------------ addresses */

/** Copies a 3..6 level address with levels 0..255 into out; returns the level count or -1. */
static int readAddress(JNIEnv *env, jobject self, jintArray aAddr, int *out)
{
    jint v[MAX_LEVELS];
    int n, i;
    if (aAddr == NULL) {
        netError(env, self, "EBADADDR: no address");
        return -1;
    }
    n = (*env)->GetArrayLength(env, aAddr);
    if (n < 3 || n > MAX_LEVELS) {
        netError(env, self, "EBADADDR: an address has 3 to 6 levels");
        return -1;
    }
    (*env)->GetIntArrayRegion(env, aAddr, 0, n, v);
    for (i = 0; i < n; i++) {
        if (v[i] < 0 || v[i] > 0xFF) {
            char msg[80];
            snprintf(msg, sizeof msg, "EBADADDR: level %d (%d) outside 0..ff", i, (int) v[i]);
            netError(env, self, msg);
            return -1;
        }
    }
    for (i = 0; i < MAX_LEVELS; i++)
        out[i] = i < n ? v[i] : 0;
    return n;
}

/** Host and port of the device, from XWAYJAVA_DEVICE or the defaults. */
static void deviceAddress(char *host, size_t hostLen, char *port, size_t portLen)
{
    const char *env = getenv("XWAYJAVA_DEVICE");
    const char *colon;
    snprintf(host, hostLen, "%s", DEFAULT_HOST);
    snprintf(port, portLen, "%s", DEFAULT_PORT);
    if (env == NULL || *env == '\0')
        return;
    colon = strrchr(env, ':');
    if (colon == NULL) {
        snprintf(host, hostLen, "%s", env);
    } else {
        snprintf(host, hostLen, "%.*s", (int) (colon - env), env);
        snprintf(port, portLen, "%s", colon + 1);
    }
}

/* ------------------------------------------------------------------ TCP */

static long long nowMs(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (long long) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

static void closeLink(Net *n)
{
    if (n->fd >= 0)
        close(n->fd);
    n->fd = -1;
    n->pending = 0;
}

/** Connects the token to the device; 0, or -1 with a net error. */
static int openLink(JNIEnv *env, jobject self, Net *n)
{
    char host[256], port[32], msg[400];
    struct addrinfo hints, *res, *ai;
    int fd = -1, rc, one = 1;

    deviceAddress(host, sizeof host, port, sizeof port);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    rc = getaddrinfo(host, port, &hints, &res);
    if (rc != 0) {
        snprintf(msg, sizeof msg, "ENODEVICE: %s:%s: %s", host, port, gai_strerror(rc));
        netError(env, self, msg);
        return -1;
    }
    errno = 0;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        struct pollfd p;
        int err = 0;
        socklen_t len = sizeof err;
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd < 0)
            continue;
        fcntl(fd, F_SETFL, O_NONBLOCK);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0)
            break;
        if (errno == EINPROGRESS) {
            p.fd = fd;
            p.events = POLLOUT;
            rc = poll(&p, 1, n->timeout * 1000);
            if (rc == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0)
                break;
            errno = rc == 0 ? ETIMEDOUT : err;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0) {
        snprintf(msg, sizeof msg, "ENODEVICE: no X-Way device at %s:%s (%s)", host, port, strerror(errno));
        netError(env, self, msg);
        return -1;
    }
    fcntl(fd, F_SETFL, 0);
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    n->fd = fd;
    n->pending = 0;
    return 0;
}

/** Reads len bytes before the deadline: 0, -1 on timeout (errno ETIMEDOUT) or a broken link. */
static int readFully(int fd, unsigned char *buf, int len, long long deadline)
{
    int got = 0;
    while (got < len) {
        struct pollfd p;
        long long left = deadline - nowMs();
        int rc;
        if (left <= 0) {
            errno = ETIMEDOUT;
            return -1;
        }
        p.fd = fd;
        p.events = POLLIN;
        rc = poll(&p, 1, (int) left);
        if (rc < 0 && errno == EINTR)
            continue;
        if (rc == 0) {
            errno = ETIMEDOUT;
            return -1;
        }
        if (rc < 0)
            return -1;
        rc = (int) read(fd, buf + got, len - got);
        if (rc == 0) {
            errno = ECONNRESET;
            return -1;
        }
        if (rc < 0) {
            if (errno == EINTR)
                continue;
            return -1;
        }
        got += rc;
    }
    return 0;
}

/** Sends a datagram (MBAP + network header + data); 0, or -1 with an error set. */
static int sendDatagram(JNIEnv *env, jobject self, Net *n, jbyteArray aBuffer, jshort aLgth)
{
    unsigned char frame[7 + 7 + 32768];
    int hdr, len, p = 0, sent = 0;
    int gate = n->addr[2];

    if (aBuffer == NULL || aLgth <= 0 || aLgth > (*env)->GetArrayLength(env, aBuffer)) {
        dtgrError(env, self, "EBADLENGTH: length outside the buffer");
        return -1;
    }
    if (n->s7 == NONE) {
        netError(env, self, "ENOSOCKET: no S7 socket attached");
        return -1;
    }
    if (n->fd < 0 && openLink(env, self, n) < 0)
        return -1;

    hdr = gate == 0 ? 5 : 7;
    len = 1 + hdr + aLgth;
    n->xact++;
    frame[p++] = (unsigned char) (n->xact >> 8);
    frame[p++] = (unsigned char) n->xact;
    frame[p++] = 0;
    frame[p++] = 1;                       /* protocol id: X-Way */
    frame[p++] = (unsigned char) (len >> 8);
    frame[p++] = (unsigned char) len;
    frame[p++] = 0;                       /* unit id */
    frame[p++] = hdr == 5 ? 0xF0 : 0xF1;
    frame[p++] = LOCAL_STATION;
    frame[p++] = LOCAL_NETWORK;
    frame[p++] = (unsigned char) n->addr[1];
    frame[p++] = (unsigned char) n->addr[0];
    if (hdr == 7) {
        frame[p++] = 0;
        frame[p++] = (unsigned char) gate;
    }
    (*env)->GetByteArrayRegion(env, aBuffer, 0, aLgth, (jbyte *) frame + p);
    p += aLgth;
    while (sent < p) {
        int rc = (int) send(n->fd, frame + sent, p - sent, MSG_NOSIGNAL);
        if (rc < 0 && errno == EINTR)
            continue;
        if (rc <= 0) {
            char msg[200];
            snprintf(msg, sizeof msg, "EREMOTENACK: link to the device broken (%s)", strerror(errno));
            closeLink(n);
            dtgrError(env, self, msg);
            return -1;
        }
        sent += rc;
    }
    return 0;
}

/**
 * Reads the reply to transaction xact (earlier ones are dropped) into aBuffer; its length, or -1
 * with an error set.
 */
static int receiveDatagram(JNIEnv *env, jobject self, Net *n, unsigned short xact, jbyteArray aBuffer)
{
    unsigned char mbap[7], body[65536];
    char msg[200];
    long long deadline = nowMs() + n->delayRcv;

    while (1) {
        int len, hdr, size;
        if (readFully(n->fd, mbap, 7, deadline) < 0
                || readFully(n->fd, body, (len = (mbap[4] << 8) | mbap[5]) - 1, deadline) < 0) {
            if (errno == ETIMEDOUT) {
                snprintf(msg, sizeof msg, "ETIMEOUT: no reply within %d ms", n->delayRcv);
                /* a late reply would be taken for the next one's: start again on a new link */
                closeLink(n);
            } else {
                snprintf(msg, sizeof msg, "EREMOTENACK: the device closed the link (%s)", strerror(errno));
                closeLink(n);
            }
            dtgrError(env, self, msg);
            return -1;
        }
        hdr = len < 2 ? -1 : body[0] == 0xF0 ? 5 : body[0] == 0xF1 ? 7 : -1;
        if (mbap[2] != 0 || mbap[3] != 1 || hdr < 0 || len - 1 < hdr) {
            closeLink(n);
            dtgrError(env, self, "EBADREPLY: not an X-Way reply");
            return -1;
        }
        if (((mbap[0] << 8) | mbap[1]) != xact)
            continue;
        size = len - 1 - hdr;
        if (aBuffer == NULL || size > (*env)->GetArrayLength(env, aBuffer)) {
            snprintf(msg, sizeof msg, "EBADLENGTH: reply of %d bytes longer than the buffer", size);
            dtgrError(env, self, msg);
            return -1;
        }
        (*env)->SetByteArrayRegion(env, aBuffer, 0, size, (jbyte *) body + hdr);
        return size;
    }
}

/* ------------------------------------------------------------------ natives */

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_Nothing
    (JNIEnv *env, jobject self, jshort aSock)
{
    (void) env;
    (void) self;
    (void) aSock;
    return OK;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetOpen
    (JNIEnv *env, jobject self, jbyte aType, jshort TimeOut)
{
    int i;
    clearErrors(env, self);
    if (aType < 0 || aType >= NB_DRIVERS) {
        char msg[80];
        snprintf(msg, sizeof msg, "EBADDRIVER: no driver %d", (int) aType);
        netError(env, self, msg);
        return NONE;
    }
    pthread_mutex_lock(&tableLock);
    for (i = 0; i < MAX_NETS; i++) {
        if (!nets[i].used) {
            Net *n = &nets[i];
            memset(n, 0, sizeof *n);
            n->used = 1;
            n->driver = aType;
            n->timeout = TimeOut > 0 ? TimeOut : 10;
            n->s7 = NONE;
            n->mps = NONE;
            n->fd = -1;
            n->delayRcv = DEFAULT_DELAY_RCV;
            pthread_mutex_init(&n->lock, NULL);
            pthread_mutex_unlock(&tableLock);
            return i;
        }
    }
    pthread_mutex_unlock(&tableLock);
    netError(env, self, "ENOTOKEN: all network tokens are open");
    return NONE;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetClose
    (JNIEnv *env, jobject self, jint aNet)
{
    Net *n = getNet(env, self, aNet);
    if (n == NULL)
        return NOK;
    pthread_mutex_lock(&tableLock);
    pthread_mutex_lock(&n->lock);
    closeLink(n);
    if (n->s7 != NONE)
        socketUsed[n->s7] = 0;
    if (n->mps != NONE)
        socketUsed[n->mps] = 0;
    n->used = 0;
    pthread_mutex_unlock(&n->lock);
    pthread_mutex_destroy(&n->lock);
    pthread_mutex_unlock(&tableLock);
    return OK;
}

JNIEXPORT jshort JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetAttach
    (JNIEnv *env, jobject self, jint aNet, jshort aSockReq, jshort aDelayRcv, jshort aDelayAck,
     jshort aDelayRetry, jintArray aAddr, jint aProtocol)
{
    int addr[MAX_LEVELS], levels, sock = NONE, i;
    char msg[80];
    Net *n = getNet(env, self, aNet);
    (void) aDelayAck;
    (void) aDelayRetry;
    if (n == NULL)
        return NONE;
    if (aProtocol != PROTOCOL_S7 && aProtocol != PROTOCOL_MPS) {
        snprintf(msg, sizeof msg, "EBADPROTOCOL: protocol %d", (int) aProtocol);
        netError(env, self, msg);
        return NONE;
    }
    if ((aProtocol == PROTOCOL_S7 ? n->s7 : n->mps) != NONE) {
        netError(env, self, "EINUSE: a socket of this protocol is already attached to the token");
        return NONE;
    }
    levels = readAddress(env, self, aAddr, addr);
    if (levels < 0)
        return NONE;
    pthread_mutex_lock(&tableLock);
    if (aSockReq == NONE) {
        for (i = FIRST_DYNAMIC_SOCKET; i < 0xFF && sock == NONE; i++)
            if (!socketUsed[i])
                sock = i;
        if (sock == NONE)
            snprintf(msg, sizeof msg, "ENOSOCKET: no free socket");
    } else if (aSockReq < 0 || aSockReq > 0xFF) {
        snprintf(msg, sizeof msg, "EBADSOCKET: socket %d outside 0..ff", (int) aSockReq);
    } else if (socketUsed[aSockReq]) {
        snprintf(msg, sizeof msg, "EINUSE: socket %x already attached", (int) aSockReq);
    } else {
        sock = aSockReq;
    }
    if (sock != NONE)
        socketUsed[sock] = 1;
    pthread_mutex_unlock(&tableLock);
    if (sock == NONE) {
        netError(env, self, msg);
        return NONE;
    }
    pthread_mutex_lock(&n->lock);
    if (aProtocol == PROTOCOL_S7) {
        n->s7 = sock;
        memcpy(n->addr, addr, sizeof addr);
        n->levels = levels;
        n->delayRcv = aDelayRcv > 0 ? aDelayRcv : DEFAULT_DELAY_RCV;
        closeLink(n); /* the next datagram goes to the new destination on a new link */
    } else {
        n->mps = sock;
    }
    pthread_mutex_unlock(&n->lock);
    return (jshort) sock;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetDetach
    (JNIEnv *env, jobject self, jint aNet, jshort aSock)
{
    Net *n = getNet(env, self, aNet);
    if (n == NULL)
        return NOK;
    pthread_mutex_lock(&n->lock);
    if (aSock != NONE && aSock == n->s7) {
        n->s7 = NONE;
        closeLink(n);
    } else if (aSock != NONE && aSock == n->mps) {
        n->mps = NONE;
    } else {
        pthread_mutex_unlock(&n->lock);
        netError(env, self, "EBADSOCKET: socket not attached to the token");
        return NOK;
    }
    pthread_mutex_unlock(&n->lock);
    pthread_mutex_lock(&tableLock);
    socketUsed[aSock] = 0;
    pthread_mutex_unlock(&tableLock);
    return OK;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetNewDstAddr
    (JNIEnv *env, jobject self, jint aNet, jintArray afupaQueueInfos)
{
    int addr[MAX_LEVELS], levels;
    Net *n = getNet(env, self, aNet);
    if (n == NULL)
        return NOK;
    levels = readAddress(env, self, afupaQueueInfos, addr);
    if (levels < 0)
        return NOK;
    pthread_mutex_lock(&n->lock);
    memcpy(n->addr, addr, sizeof addr);
    n->levels = levels;
    pthread_mutex_unlock(&n->lock);
    return OK;
}

JNIEXPORT jstring JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetGetLocalInfo
    (JNIEnv *env, jobject self, jint atarNetConfig)
{
    char host[256], port[32], info[400];
    Net *n = getNet(env, self, atarNetConfig);
    if (n == NULL)
        return (*env)->NewStringUTF(env, "GetLocalInfo : net_localinfo() access error");
    deviceAddress(host, sizeof host, port, sizeof port);
    snprintf(info, sizeof info, "driver %s, local station %x.%x, device %s:%s",
             DRIVER_NAMES[n->driver], LOCAL_NETWORK, LOCAL_STATION, host, port);
    return (*env)->NewStringUTF(env, info);
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetSnd
    (JNIEnv *env, jobject self, jint aNet, jshort aLgth, jbyteArray aBuffer)
{
    int rc;
    Net *n = getNet(env, self, aNet);
    if (n == NULL)
        return NOK;
    pthread_mutex_lock(&n->lock);
    rc = sendDatagram(env, self, n, aBuffer, aLgth);
    if (rc == 0)
        n->pending++;
    pthread_mutex_unlock(&n->lock);
    return rc == 0 ? OK : NOK;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetSndRcv
    (JNIEnv *env, jobject self, jint aNet, jshort aLgth, jbyteArray aBufferSnd, jbyteArray aBufferRcv)
{
    int rc;
    Net *n = getNet(env, self, aNet);
    if (n == NULL)
        return NOK;
    pthread_mutex_lock(&n->lock);
    rc = sendDatagram(env, self, n, aBufferSnd, aLgth);
    if (rc == 0)
        rc = receiveDatagram(env, self, n, n->xact, aBufferRcv);
    pthread_mutex_unlock(&n->lock);
    return rc < 0 ? NOK : rc;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetQuery
    (JNIEnv *env, jobject self, jint aNet, jshort aLgth, jbyteArray aBufferRcv)
{
    struct pollfd p;
    int rc = 0;
    Net *n = getNet(env, self, aNet);
    (void) aLgth;
    if (n == NULL)
        return NOK;
    pthread_mutex_lock(&n->lock);
    if (n->pending > 0 && n->fd >= 0) {
        p.fd = n->fd;
        p.events = POLLIN;
        if (poll(&p, 1, 0) == 1) {
            /* replies come in order: the oldest pending request is answered first */
            rc = receiveDatagram(env, self, n, (unsigned short) (n->xact - n->pending + 1), aBufferRcv);
            if (rc >= 0) {
                n->pending--;
                rc = OK;
            }
        }
    }
    pthread_mutex_unlock(&n->lock);
    return rc < 0 ? NOK : rc;
}

/** Copies MPS block aIdx of a token from or to the Java buffer; MPS_SIZE, or NOK. */
static jint mps(JNIEnv *env, jobject self, jint aNet, jshort aIdx, jshort aLgth, jbyteArray aBuffer,
                int far, int write)
{
    unsigned char *block;
    int len = write ? aLgth : MPS_SIZE;
    Net *n = getNet(env, self, aNet);
    if (n == NULL)
        return NOK;
    if (n->mps == NONE) {
        netError(env, self, "ENOSOCKET: no MPS socket attached");
        return NOK;
    }
    if (aIdx < 0 || aIdx >= MPS_BLOCKS) {
        dtgrError(env, self, "EBADBLOCK: block index outside 0..63");
        return NOK;
    }
    if (aBuffer == NULL || len <= 0 || len > MPS_SIZE || len > (*env)->GetArrayLength(env, aBuffer)) {
        dtgrError(env, self, "EBADLENGTH: length outside the buffer or the block");
        return NOK;
    }
    pthread_mutex_lock(&n->lock);
    block = far ? n->mpsFar[aIdx] : n->mpsLoc[aIdx];
    if (write)
        (*env)->GetByteArrayRegion(env, aBuffer, 0, len, (jbyte *) block);
    else
        (*env)->SetByteArrayRegion(env, aBuffer, 0, len, (jbyte *) block);
    pthread_mutex_unlock(&n->lock);
    return write ? OK : MPS_SIZE;
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetMpsReadLoc
    (JNIEnv *env, jobject self, jint aNet, jshort aIdxBlock, jbyteArray aBuffRead)
{
    return mps(env, self, aNet, aIdxBlock, 0, aBuffRead, 0, 0);
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetMpsReadFar
    (JNIEnv *env, jobject self, jint aNet, jshort aIdxBlock, jbyteArray aBuffRead)
{
    return mps(env, self, aNet, aIdxBlock, 0, aBuffRead, 1, 0);
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetMpsWriteLoc
    (JNIEnv *env, jobject self, jint aNet, jshort aIdxBlock, jshort aLgth, jbyteArray aBuffWrite)
{
    return mps(env, self, aNet, aIdxBlock, aLgth, aBuffWrite, 0, 1);
}

JNIEXPORT jint JNICALL Java_com_prinofen_util_sdkxway_JNIAccess_XwayAccess_NNetMpsWriteFar
    (JNIEnv *env, jobject self, jint aNet, jshort aIdxBlock, jshort aLgth, jbyteArray aBuffWrite)
{
    return mps(env, self, aNet, aIdxBlock, aLgth, aBuffWrite, 1, 1);
}
