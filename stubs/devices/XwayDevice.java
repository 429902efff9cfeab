/*
 * XwayDevice: a stand-in for an X-Way PLC reached over TCP/IP through an ETY module, for runs and
 * tests on a machine that has no PLC. It speaks UNI-TE and UMAS (UNI-TE code 5A) carried in
 * X-Way frames over TCP, as the drivers TCPIP/xway.ETYTCPIP and the protocols xway.Unite and
 * umas.Umas write and read them. It is a JDK single-file program, no build and no dependencies:
 *
 *     java stubs/devices/XwayDevice.java [--port N] [--host ADDR] [--module RM:CLASS[:N]]...
 *                                        [--signature W0,W1,W2,W3,W4] [--count[=REFS]] [--quiet]
 *
 * It listens on 127.0.0.1:502 (the port the drivers fix) and serves several connections at once
 * (one thread each; ETYTCPIP opens two, one for reads and one for writes), answering from its own
 * memory, all zero at start: a write changes it, a read returns it. Each request and reply is
 * logged in hex on stdout with the connection number.
 *
 * Frame, both ways: MBAP header (7 bytes: transaction id 2, protocol id 2 = 0001, length 2 =
 * the bytes that follow + 1, unit id 1), X-Way network header (NetworkProtocolXWAY: F0 srcStation
 * srcNetwork dstStation dstNetwork, or F1 ... srcGate dstGate when a gate is not 0), then the
 * request. The reply echoes transaction, protocol and unit id, and carries the network header
 * with source and destination swapped.
 * A request may start with F9 <xact>; the reply then starts with F0 <xact>. 16/32-bit values are
 * low byte first everywhere below.
 *
 * Memory:
 *   %Mi bits, %Si bits              65536 each (one byte each, bit 0 the value, as UMAS reads EBOOLs)
 *   %MWi, %SWi, %KWi words          65536 each; %MDi/%MFi (%SD, %KD/%KF) are the words i (low) and
 *                                   i+1 (high); %MBi is byte i of the %MW area
 *   %Ii bits, %IWi words            65536 each, flat, for UMAS (%I0, %IW3); a %I bit takes two
 *                                   bytes, the first holding the value (Umas steps %I by 2 bytes)
 *   I/O modules (UNI-TE)            by rack.module, RM = rack * 100 + module as in %I102.3: a class
 *                                   (0, 1, 2 digital module, 3 and above channel objects; default 0),
 *                                   N channels (8, 16, 24 or 32; default 16), per channel a bit (%I
 *                                   or %Q RM.c: one value; it is an output once written or set as
 *                                   %Q, an input once set as %I) and words %IW/%QW RM.c.r
 *   other UMAS blocks               64 KiB each, made on first use (symbol addresses)
 * %K constants are written only from stdin; UNI-TE and UMAS writes to them are refused.
 *
 * UNI-TE requests (segment 64 bits: type 05 %M, 06 %S; word segments 68 %M, 69 %K, 6A %S, 6B %I;
 * types 04 byte, 07 word, 08 double word, 09 real, double words/reals counted in words by ref):
 *   36 07 seg type ref(2) qty(2)            read objects -> 66 type data (bits: from the byte
 *                                           holding ref, ref at bit ref % 8, as Unite.getValue reads)
 *   37 07 seg type ref(2) qty(2) data       write objects (bits packed from bit 0) -> FE, or FD
 *   38 07 n {seg type ref(2) qty(2)} x n    read object list -> 68 07 00 n {status data} x n,
 *                                           status 0 (1: outside the memory, data zero), bits
 *                                           packed from bit 0, words low byte first
 *   43 07 n {len addr(len) objType ref} x n read I/O channel objects -> 73 00 07 n 00
 *                                           {objType rc len value} x n; addr = rack module channel
 *                                           (len 3) or rack module channel device modInDev
 *                                           chanInMod (len 6); objType 01 input bit, 02 output
 *                                           bit, 03 input word, 04 output word; rc 0
 *   48 07 len addr(len) 01 objType 00 01 00 ref 00 vlen value
 *                                           write I/O channel object -> 78 00
 *   49 07 00 len addr(len) 01               read digital module image (addr = rack module, or
 *                                           rack module channel device modInDev) -> 79 07 00 01
 *                                           class, then for class 0/1: 00 N mask(N/8: 1 = output)
 *                                           N values(N/8); class 2: N 01 01 00, an input block
 *                                           {N mask(s) values(s) 0(5s)} and an output block alike
 *                                           (s = 1 + N/8, + 1 if N % 8; mask 1 = input / output);
 *                                           other classes: nothing more
 *   4A 07 00 len addr(len) 01 00 channel image
 *                                           write digital module image: image bit 4 = value,
 *                                           bit 0 = output -> 7A 07 00
 *   FA 07 pattern                           mirror -> FB pattern
 *   anything else                           -> FD
 * UMAS requests (5A 00 code ...; block/offset as Umas writes them):
 *   5A 00 03 04                 object map -> 5A 00 FE 07 {nb(4) base(2) block(2) offset(4)} x 7 for
 *                               %S, %SW, %M, %MW, %KW, %I, %IW: blocks 1 to 7, base 0, offset 0,
 *                               65536 objects; a byte offset in a block is element * size
 *                               (%I: element * 2)
 *   5A 00 04                    application signature -> 5A 00 FE 00 00 00 05 {word(4)} x 5; the
 *                               checksum is word 3 + word 4 (default words 1 2 3 4 5: checksum 9)
 *   5A 00 22 chk(4) n {type block(2) offset(4) [count(2)]} x n
 *                               read -> 5A 00 FE data (each object count * size bytes); type low
 *                               nibble 0 EBOOL, 1 byte, 2 word, 3 double word, 4 eight bytes,
 *                               + 10 with a count (JNIReqOpt's umas.c builds these)
 *   5A 00 23 chk(4) n {type block(2) offset(4) [count(2)] value} x n
 *                               write -> 5A 00 FE
 *   a read or write whose chk is not the checksum -> 5A 00 FD A1 A1 (application changed); a
 *   block or offset outside the memory, a %KW write, another code -> 5A 00 FD 01 00
 *
 * Options:
 *   --port N               TCP port (default 502)
 *   --host ADDR            address to listen on (default 127.0.0.1)
 *   --module RM:CLASS[:N]  class and channel count of an I/O module (repeatable)
 *   --signature W0,...,W4  the five application signature words (default 1,2,3,4,5)
 *   --count[=REFS]         every second add 1 to each listed word, double word or real and toggle
 *                          each listed bit; REFS is a comma list as for set (default %MW0,%M0)
 *   --quiet                do not log the frames
 *
 * Commands on stdin, one a line, while it runs:
 *   set REF VALUE      REF: %Mi %Si %MWi %MDi %MFi %SWi %SDi %KWi %KDi %KFi %Ii %IWi (flat),
 *                      %IRM.c %QRM.c (module channel bit), %IWRM.c.r %QWRM.c.r (module words),
 *                      Bblock.offset[:X|:W|:D|:F] (UMAS block, byte offset; a word by default:
 *                      e.g. B28.0 is %MW1 for the PLC-simulator layout of umas.SimuUmas)
 *                      VALUE decimal, negative, 0x hex, or a real for %MF/%KF
 *   get REF            print the value
 *   module RM CLASS [N]  set a module's class and channel count
 *   sig W0 W1 W2 W3 W4 change the application signature (later UMAS requests with the old
 *                      checksum are answered FD A1 A1, as after an online change)
 *   quit               stop the program
 */

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class XwayDevice {

    /**
     * Every area holds 65536 objects whatever is asked for, so reads and writes succeed up to that
     * limit. A real PLC limits %M, %MW and the other areas to the sizes set in its configuration
     * and refuses addresses past them.
     */
    static final int SIZE = 65536;

    /* UMAS blocks of the direct-address areas, in the order of the object map */
    static final int BLOCK_S = 1, BLOCK_SW = 2, BLOCK_M = 3, BLOCK_MW = 4, BLOCK_KW = 5, BLOCK_I = 6, BLOCK_IW = 7;

    /** Memory; every access holds the lock of this object. */
    final byte[] mBits = new byte[SIZE];
    final byte[] sBits = new byte[SIZE];
    final byte[] iBits = new byte[2 * SIZE];
    final byte[] mw = new byte[2 * SIZE];
    final byte[] sw = new byte[2 * SIZE];
    final byte[] kw = new byte[2 * SIZE];
    final byte[] iw = new byte[2 * SIZE];
    final Map blocks = new HashMap();
    final Map modules = new HashMap();
    final Map fipioModules = new HashMap();
    int[] signature = { 1, 2, 3, 4, 5 };
    final boolean quiet;
    int connections = 0;

    /** An I/O module image. */
    static class Module {
        int cls = 0;
        int nb = 16;
        final boolean[] value = new boolean[256];
        final boolean[] output = new boolean[256];
        final short[][] inWords = new short[256][];
        final short[][] outWords = new short[256][];

        short[] words(int channel, boolean out) {
            short[][] w = out ? outWords : inWords;
            if (w[channel] == null)
                w[channel] = new short[256];
            return w[channel];
        }
    }

    XwayDevice(boolean quiet) {
        this.quiet = quiet;
    }

    public static void main(String[] args) throws Exception {
        int port = 502;
        String host = "127.0.0.1";
        boolean quiet = false;
        String count = null;
        List moduleOpts = new ArrayList();
        String sig = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--host")) {
                host = args[++i];
            } else if (a.equals("--module")) {
                moduleOpts.add(args[++i]);
            } else if (a.equals("--signature")) {
                sig = args[++i];
            } else if (a.equals("--count")) {
                count = "%MW0,%M0";
            } else if (a.startsWith("--count=")) {
                count = a.substring(8);
            } else if (a.equals("--quiet")) {
                quiet = true;
            } else {
                System.err.println("unknown option " + a + " (see the header of XwayDevice.java)");
                System.exit(2);
            }
        }
        final XwayDevice device = new XwayDevice(quiet);
        for (int i = 0; i < moduleOpts.size(); i++) {
            String[] f = ((String) moduleOpts.get(i)).split(":");
            device.configureModule(Integer.parseInt(f[0]), Integer.parseInt(f[1]), f.length > 2 ? Integer.parseInt(f[2]) : 16);
        }
        if (sig != null)
            device.setSignature(sig.split(","));
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        System.out.println("XwayDevice (X-Way PLC behind an ETY module, UNI-TE + UMAS) listening on " + host + ":" + port);
        System.out.flush();
        if (count != null)
            device.startCounter(count.split(","));
        device.startConsole();
        while (true) {
            final Socket s = server.accept();
            final int n;
            synchronized (device) {
                n = ++device.connections;
            }
            Thread t = new Thread(new Runnable() {
                public void run() {
                    device.serve(s, n);
                }
            }, "conn-" + n);
            t.setDaemon(true);
            t.start();
        }
    }

    /** Serves one connection: MBAP + X-Way frames in, MBAP + X-Way frames out, until the peer closes. */
    void serve(Socket s, int n) {
        log("[" + n + "] connected from " + s.getRemoteSocketAddress());
        try {
            s.setTcpNoDelay(true);
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] mbap = new byte[7];
            while (true) {
                try {
                    in.readFully(mbap);
                } catch (EOFException e) {
                    break;
                }
                int len = ((mbap[4] & 0xff) << 8) | (mbap[5] & 0xff);
                int proto = ((mbap[2] & 0xff) << 8) | (mbap[3] & 0xff);
                if (len < 2) {
                    log("[" + n + "] bad MBAP length " + len + ", closing");
                    break;
                }
                byte[] body = new byte[len - 1];
                in.readFully(body);
                int hdr = body[0] == (byte) 0xF0 ? 5 : body[0] == (byte) 0xF1 ? 7 : -1;
                if (proto != 1 || hdr < 0 || body.length < hdr + 1) {
                    log("[" + n + "] not an X-Way frame (protocol id " + proto + "): " + hex(body, 0, body.length) + ", closing");
                    break;
                }
                byte[] req = new byte[body.length - hdr];
                System.arraycopy(body, hdr, req, 0, req.length);
                if (!quiet)
                    log("[" + n + "] rx npdu " + hex(body, 0, hdr) + " | " + hex(req, 0, req.length));
                byte[] rsp;
                synchronized (this) {
                    rsp = answer(req);
                }
                byte[] npdu = new byte[hdr];
                npdu[0] = body[0];
                npdu[1] = body[3];
                npdu[2] = body[4];
                npdu[3] = body[1];
                npdu[4] = body[2];
                if (hdr == 7) {
                    npdu[5] = body[6];
                    npdu[6] = body[5];
                }
                if (!quiet)
                    log("[" + n + "] tx npdu " + hex(npdu, 0, hdr) + " | " + hex(rsp, 0, rsp.length));
                // MBAP + header + reply in one write: the drivers read each part with a single read
                byte[] frame = new byte[7 + hdr + rsp.length];
                System.arraycopy(mbap, 0, frame, 0, 4);
                frame[4] = (byte) ((hdr + rsp.length + 1) >> 8);
                frame[5] = (byte) (hdr + rsp.length + 1);
                frame[6] = mbap[6];
                System.arraycopy(npdu, 0, frame, 7, hdr);
                System.arraycopy(rsp, 0, frame, 7 + hdr, rsp.length);
                out.write(frame);
                out.flush();
            }
        } catch (IOException e) {
            log("[" + n + "] " + e);
        } finally {
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
            log("[" + n + "] closed");
        }
    }

    /** Builds the reply to a request (after the network header). */
    byte[] answer(byte[] req) {
        ByteArrayOutputStream r = new ByteArrayOutputStream();
        int p = 0;
        if (req.length >= 2 && req[0] == (byte) 0xF9) {
            r.write(0xF0);
            r.write(req[1]);
            p = 2;
        }
        if (p >= req.length) {
            r.write(0xFD);
            return r.toByteArray();
        }
        try {
            Req q = new Req(req, p);
            int code = q.u8();
            switch (code) {
            case 0x36: readObjects(q, r); break;
            case 0x37: writeObjects(q, r); break;
            case 0x38: readObjectList(q, r); break;
            case 0x43: readIoChannels(q, r); break;
            case 0x48: writeIoChannel(q, r); break;
            case 0x49: readModuleImage(q, r); break;
            case 0x4A: writeModuleImage(q, r); break;
            case 0x5A: umas(q, r); break;
            case 0xFA:
                q.u8();
                r.write(0xFB);
                r.write(req, q.p, req.length - q.p);
                break;
            default:
                r.write(0xFD);
            }
        } catch (RuntimeException e) {
            // short or malformed request
            ByteArrayOutputStream nak = new ByteArrayOutputStream();
            nak.write(r.toByteArray(), 0, p);
            if (p < req.length && req[p] == 0x5A) {
                nak.write(0x5A);
                nak.write(0x00);
                nak.write(0xFD);
                nak.write(0x01);
                nak.write(0x00);
            } else {
                nak.write(0xFD);
            }
            log("bad request: " + e);
            return nak.toByteArray();
        }
        return r.toByteArray();
    }

    /** Reads a request. */
    static class Req {
        final byte[] b;
        int p;

        Req(byte[] b, int p) {
            this.b = b;
            this.p = p;
        }

        int u8() {
            if (p >= b.length)
                throw new IllegalArgumentException("request too short");
            return b[p++] & 0xff;
        }

        int u16() {
            int lo = u8();
            return lo | (u8() << 8);
        }

        int u32() {
            int lo = u16();
            return lo | (u16() << 16);
        }

        int left() {
            return b.length - p;
        }
    }

    // ---------------------------------------------------------------- UNI-TE memory objects

    /** Bit area of segment 64 / type, or null. */
    byte[] bitArea(int seg, int type) {
        if (seg != 0x64)
            return null;
        return type == 5 ? mBits : type == 6 ? sBits : null;
    }

    /** Word area of a word segment, or null. */
    byte[] wordArea(int seg) {
        switch (seg) {
        case 0x68: return mw;
        case 0x69: return kw;
        case 0x6A: return sw;
        case 0x6B: return iw;
        default: return null;
        }
    }

    /** Byte position and length in a word area of qty objects of a type from ref, or null. */
    static int[] span(int type, int ref, int qty) {
        switch (type) {
        case 4: return new int[] { ref, qty };
        case 7: return new int[] { 2 * ref, 2 * qty };
        case 8:
        case 9: return new int[] { 2 * ref, 4 * qty };
        default: return null;
        }
    }

    void readObjects(Req q, ByteArrayOutputStream r) {
        q.u8();
        int seg = q.u8(), type = q.u8(), ref = q.u16(), qty = q.u16();
        byte[] bits = bitArea(seg, type);
        byte[] words = wordArea(seg);
        if (bits != null && qty > 0 && ref + qty <= SIZE) {
            r.write(0x66);
            r.write(type);
            int first = ref - ref % 8;
            packBits(bits, first, ref + qty - first, r);
        } else if (bits == null && words != null && span(type, ref, qty) != null && qty > 0
                && span(type, ref, qty)[0] + span(type, ref, qty)[1] <= words.length) {
            int[] s = span(type, ref, qty);
            r.write(0x66);
            r.write(type);
            r.write(words, s[0], s[1]);
        } else {
            r.write(0xFD);
        }
    }

    void writeObjects(Req q, ByteArrayOutputStream r) {
        q.u8();
        int seg = q.u8(), type = q.u8(), ref = q.u16(), qty = q.u16();
        byte[] bits = bitArea(seg, type);
        byte[] words = wordArea(seg);
        if (bits != null && qty > 0 && ref + qty <= SIZE && q.left() >= (qty + 7) / 8) {
            for (int i = 0; i < qty; i++)
                bits[ref + i] = (byte) ((q.b[q.p + i / 8] >> (i % 8)) & 1);
            r.write(0xFE);
        } else if (bits == null && words != null && words != kw && words != iw && span(type, ref, qty) != null && qty > 0
                && span(type, ref, qty)[0] + span(type, ref, qty)[1] <= words.length
                && q.left() >= span(type, ref, qty)[1]) {
            int[] s = span(type, ref, qty);
            System.arraycopy(q.b, q.p, words, s[0], s[1]);
            r.write(0xFE);
        } else {
            r.write(0xFD);
        }
    }

    void readObjectList(Req q, ByteArrayOutputStream r) {
        q.u8();
        int n = q.u8();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int k = 0; k < n; k++) {
            int seg = q.u8(), type = q.u8(), ref = q.u16(), qty = q.u16();
            byte[] bits = bitArea(seg, type);
            byte[] words = wordArea(seg);
            if (bits != null) {
                boolean ok = qty > 0 && ref + qty <= SIZE;
                data.write(ok ? 0 : 1);
                if (ok)
                    packBits(bits, ref, qty, data);
                else
                    data.write(new byte[(qty + 7) / 8], 0, (qty + 7) / 8);
            } else {
                int[] s = span(type, ref, qty);
                int len = s == null ? 0 : s[1];
                boolean ok = words != null && s != null && qty > 0 && s[0] + s[1] <= words.length;
                data.write(ok ? 0 : 1);
                if (ok)
                    data.write(words, s[0], s[1]);
                else
                    data.write(new byte[len], 0, len);
            }
        }
        r.write(0x68);
        r.write(0x07);
        r.write(0x00);
        r.write(n);
        r.write(data.toByteArray(), 0, data.size());
    }

    /** Packs n bits (one byte each, bit 0 the value) from bit 0 of the first byte. */
    static void packBits(byte[] bits, int from, int n, ByteArrayOutputStream out) {
        for (int i = 0; i < n; i += 8) {
            int v = 0;
            for (int b = 0; b < 8 && i + b < n; b++)
                if ((bits[from + i + b] & 1) != 0)
                    v |= 1 << b;
            out.write(v);
        }
    }

    // ---------------------------------------------------------------- UNI-TE I/O

    void configureModule(int rm, int cls, int nb) {
        if (nb < 8 || nb > 32 || nb % 8 != 0)
            throw new IllegalArgumentException("channel count must be 8, 16, 24 or 32");
        Module m = module(rm / 100, rm % 100);
        m.cls = cls;
        m.nb = nb;
    }

    Module module(int rack, int slot) {
        Integer key = Integer.valueOf(rack * 100 + slot);
        Module m = (Module) modules.get(key);
        if (m == null) {
            m = new Module();
            modules.put(key, m);
        }
        return m;
    }

    /** The module of an address: rack module, or rack module channel device modInDev (FIPIO). */
    Module module(int[] addr) {
        if (addr.length == 2)
            return module(addr[0], addr[1]);
        StringBuilder k = new StringBuilder();
        for (int i = 0; i < addr.length; i++)
            k.append(addr[i]).append('.');
        Module m = (Module) fipioModules.get(k.toString());
        if (m == null) {
            m = new Module();
            fipioModules.put(k.toString(), m);
        }
        return m;
    }

    static int[] addr(Req q, int len) {
        int[] a = new int[len];
        for (int i = 0; i < len; i++)
            a[i] = q.u8();
        return a;
    }

    /** Channel object address: len 3 (rack module channel) or 6 (rack module channel device modInDev chanInMod). */
    Object[] channelObject(Req q) {
        int len = q.u8();
        if (len != 3 && len != 6)
            throw new IllegalArgumentException("channel address length " + len);
        int[] a = addr(q, len);
        int[] mod = new int[len == 3 ? 2 : 5];
        System.arraycopy(a, 0, mod, 0, mod.length);
        return new Object[] { module(mod), Integer.valueOf(a[len - 1]) };
    }

    void readIoChannels(Req q, ByteArrayOutputStream r) {
        q.u8();
        int n = q.u8();
        r.write(0x73);
        r.write(0x00);
        r.write(0x07);
        r.write(n);
        r.write(0x00);
        for (int k = 0; k < n; k++) {
            Object[] o = channelObject(q);
            Module m = (Module) o[0];
            int ch = ((Integer) o[1]).intValue();
            int objType = q.u8(), ref = q.u8();
            r.write(objType);
            switch (objType) {
            case 1:
            case 2:
                r.write(0);
                r.write(1);
                r.write(m.value[ch] ? 1 : 0);
                break;
            case 3:
            case 4:
                short v = m.words(ch, objType == 4)[ref];
                r.write(0);
                r.write(2);
                r.write(v);
                r.write(v >> 8);
                break;
            default:
                r.write(1);
                r.write(0);
            }
        }
    }

    void writeIoChannel(Req q, ByteArrayOutputStream r) {
        q.u8();
        Object[] o = channelObject(q);
        Module m = (Module) o[0];
        int ch = ((Integer) o[1]).intValue();
        q.u8();
        int objType = q.u8();
        q.u8();
        q.u16();
        int ref = q.u8();
        q.u8();
        int vlen = q.u8();
        int v = vlen == 2 ? q.u16() : q.u8();
        r.write(0x78);
        switch (objType) {
        case 1:
        case 2:
            m.value[ch] = v != 0;
            m.output[ch] = objType == 2;
            r.write(0);
            break;
        case 3:
        case 4:
            m.words(ch, objType == 4)[ref] = (short) v;
            r.write(0);
            break;
        default:
            r.write(1);
        }
    }

    void readModuleImage(Req q, ByteArrayOutputStream r) {
        q.u8();
        q.u8();
        int len = q.u8();
        if (len != 2 && len != 5)
            throw new IllegalArgumentException("module address length " + len);
        Module m = module(addr(q, len));
        r.write(0x79);
        r.write(0x07);
        r.write(0x00);
        r.write(0x01);
        r.write(m.cls);
        int nb = m.nb;
        if (m.cls == 0 || m.cls == 1) {
            r.write(0x00);
            r.write(nb);
            image(m, nb, nb / 8, 0, r);           // 1 = output
            r.write(nb);
            image(m, nb, nb / 8, 2, r);
        } else if (m.cls == 2) {
            int s = 1 + nb / 8 + (nb % 8 != 0 ? 1 : 0);
            r.write(nb);
            r.write(1);
            r.write(1);
            r.write(0);
            for (int block = 0; block < 2; block++) {
                r.write(nb);
                image(m, nb, s, block == 0 ? 1 : 0, r); // 1 = input / 1 = output
                image(m, nb, s, 2, r);
                r.write(new byte[5 * s], 0, 5 * s);
            }
        }
    }

    /** Writes a bit image of the channels in size bytes: what 0 output flags, 1 input flags, 2 values. */
    static void image(Module m, int nb, int size, int what, ByteArrayOutputStream r) {
        byte[] b = new byte[size];
        for (int c = 0; c < nb; c++) {
            boolean bit = what == 0 ? m.output[c] : what == 1 ? !m.output[c] : m.value[c];
            if (bit)
                b[c / 8] |= (byte) (1 << (c % 8));
        }
        r.write(b, 0, size);
    }

    void writeModuleImage(Req q, ByteArrayOutputStream r) {
        q.u8();
        q.u8();
        int len = q.u8();
        if (len != 2 && len != 5)
            throw new IllegalArgumentException("module address length " + len);
        Module m = module(addr(q, len));
        q.u8();
        q.u8();
        int ch = q.u8(), image = q.u8();
        m.value[ch] = (image & 0x10) != 0;
        m.output[ch] = (image & 0x01) != 0;
        r.write(0x7A);
        r.write(0x07);
        r.write(0x00);
    }

    // ---------------------------------------------------------------- UMAS

    int checksum() {
        return signature[3] + signature[4];
    }

    void setSignature(String[] w) {
        if (w.length != 5)
            throw new IllegalArgumentException("the signature has 5 words");
        int[] s = new int[5];
        for (int i = 0; i < 5; i++)
            s[i] = (int) parseLong(w[i]);
        signature = s;
    }

    /** The bytes of a UMAS block, or null when it cannot exist. */
    byte[] block(int id) {
        switch (id) {
        case BLOCK_S: return sBits;
        case BLOCK_SW: return sw;
        case BLOCK_M: return mBits;
        case BLOCK_MW: return mw;
        case BLOCK_KW: return kw;
        case BLOCK_I: return iBits;
        case BLOCK_IW: return iw;
        default:
            byte[] b = (byte[]) blocks.get(Integer.valueOf(id));
            if (b == null) {
                b = new byte[SIZE];
                blocks.put(Integer.valueOf(id), b);
            }
            return b;
        }
    }

    static int elementSize(int type) {
        switch (type & 0x0F) {
        case 0:
        case 1: return 1;
        case 2: return 2;
        case 3: return 4;
        case 4: return 8;
        default: throw new IllegalArgumentException("UMAS type " + type);
        }
    }

    void umas(Req q, ByteArrayOutputStream r) {
        q.u8();
        int code = q.u8();
        r.write(0x5A);
        r.write(0x00);
        switch (code) {
        case 0x03: {
            int[] ids = { BLOCK_S, BLOCK_SW, BLOCK_M, BLOCK_MW, BLOCK_KW, BLOCK_I, BLOCK_IW };
            r.write(0xFE);
            r.write(ids.length);
            for (int i = 0; i < ids.length; i++) {
                // The map always reports 65536 objects per area, at base 0 and offset 0. A PLC's
                // map follows the memory sizes of its configuration instead.
                le(r, SIZE, 4);
                le(r, 0, 2);
                le(r, ids[i], 2);
                le(r, 0, 4);
            }
            return;
        }
        case 0x04:
            r.write(0xFE);
            r.write(0);
            r.write(0);
            r.write(0);
            r.write(signature.length);
            for (int i = 0; i < signature.length; i++)
                le(r, signature[i], 4);
            return;
        case 0x22:
        case 0x23: {
            int chk = q.u32();
            if (chk != checksum()) {
                r.write(0xFD);
                r.write(0xA1);
                r.write(0xA1);
                return;
            }
            int n = q.u8();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (int k = 0; k < n; k++) {
                int type = q.u8(), id = q.u16(), offset = q.u32();
                int count = (type & 0x10) != 0 ? q.u16() : 1;
                int len = count * elementSize(type);
                byte[] b = block(id);
                if (offset < 0 || offset + len > b.length || (code == 0x23 && b == kw)) {
                    r.write(0xFD);
                    r.write(0x01);
                    r.write(0x00);
                    return;
                }
                if (code == 0x22) {
                    data.write(b, offset, len);
                } else {
                    if (q.left() < len)
                        throw new IllegalArgumentException("value too short");
                    System.arraycopy(q.b, q.p, b, offset, len);
                    q.p += len;
                }
            }
            r.write(0xFE);
            r.write(data.toByteArray(), 0, data.size());
            return;
        }
        default:
            r.write(0xFD);
            r.write(0x01);
            r.write(0x00);
        }
    }

    static void le(ByteArrayOutputStream r, long v, int n) {
        for (int i = 0; i < n; i++)
            r.write((int) (v >> (8 * i)));
    }

    // ---------------------------------------------------------------- stdin and counter

    /** A memory reference given on stdin or to --count. */
    class Ref {
        byte[] area;      // bits: one byte each; words: two bytes each
        int index;        // bit index or byte offset
        int kind;         // 0 bit, 2 word, 4 double word, 5 real
        Module module;    // module channel object
        int channel, ref;
        boolean out;

        long get() {
            if (module != null)
                return kind == 0 ? (module.value[channel] ? 1 : 0) : module.words(channel, out)[ref];
            switch (kind) {
            case 0: return area[index] & 1;
            case 2: return (short) ((area[index] & 0xff) | (area[index + 1] << 8));
            default:
                return (area[index] & 0xff) | (area[index + 1] & 0xff) << 8 | (area[index + 2] & 0xff) << 16 | area[index + 3] << 24;
            }
        }

        void set(long v) {
            if (module != null) {
                if (kind == 0) {
                    module.value[channel] = v != 0;
                    module.output[channel] = out;
                } else {
                    module.words(channel, out)[ref] = (short) v;
                }
                return;
            }
            if (kind == 0) {
                area[index] = (byte) (v != 0 ? 1 : 0);
            } else {
                for (int i = 0; i < (kind == 2 ? 2 : 4); i++)
                    area[index + i] = (byte) (v >> (8 * i));
            }
        }

        String text() {
            return kind == 5 ? Float.toString(Float.intBitsToFloat((int) get())) : Long.toString(get());
        }

        void setText(String v) {
            if (kind == 5)
                set(Float.floatToIntBits(Float.parseFloat(v)));
            else
                set(parseLong(v));
        }

        void count() {
            if (kind == 0)
                set(get() == 0 ? 1 : 0);
            else if (kind == 5)
                set(Float.floatToIntBits(Float.intBitsToFloat((int) get()) + 1.0f));
            else
                set(get() + 1);
        }
    }

    static long parseLong(String v) {
        if (v.startsWith("0x") || v.startsWith("0X"))
            return Long.parseLong(v.substring(2), 16);
        return Long.parseLong(v);
    }

    Ref ref(String s) {
        String t = s.trim().toUpperCase();
        if (t.startsWith("B")) {
            // UMAS block object: Bblock.offset[:X|:W|:D|:F]
            String[] f = t.substring(1).split("[.:]");
            Ref r = new Ref();
            String kind = f.length > 2 ? f[2] : "W";
            r.kind = kind.equals("X") ? 0 : kind.equals("W") ? 2 : kind.equals("D") ? 4 : kind.equals("F") ? 5 : -1;
            int block = f.length < 2 ? -1 : Integer.parseInt(f[0]);
            r.index = f.length < 2 ? -1 : Integer.parseInt(f[1]);
            if (f.length > 3 || r.kind < 0 || block < 0 || block > 0xFFFF)
                throw new IllegalArgumentException("bad block reference " + s + " (Bblock.offset[:X|:W|:D|:F])");
            r.area = block(block);
            if (r.index < 0 || r.index + (r.kind == 0 ? 1 : r.kind == 2 ? 2 : 4) > r.area.length)
                throw new IllegalArgumentException("offset outside block " + block);
            return r;
        }
        if (t.length() < 3 || t.charAt(0) != '%')
            throw new IllegalArgumentException("bad reference " + s);
        char area = t.charAt(1);
        char size = Character.isDigit(t.charAt(2)) ? 'X' : t.charAt(2);
        String num = t.substring(size == 'X' ? 2 : 3);
        Ref r = new Ref();
        if (num.indexOf('.') >= 0) {
            // module channel object: RM.c or RM.c.r
            String[] f = num.split("\\.");
            if ((area != 'I' && area != 'Q') || (size == 'X' && f.length != 2) || (size == 'W' && f.length != 3)
                    || (size != 'X' && size != 'W'))
                throw new IllegalArgumentException("bad I/O reference " + s + " (%IRM.c, %QRM.c, %IWRM.c.r, %QWRM.c.r)");
            int rm = Integer.parseInt(f[0]);
            r.module = module(rm / 100, rm % 100);
            r.channel = Integer.parseInt(f[1]);
            r.ref = size == 'W' ? Integer.parseInt(f[2]) : 0;
            r.out = area == 'Q';
            r.kind = size == 'W' ? 2 : 0;
            if (r.channel < 0 || r.channel > 255 || r.ref < 0 || r.ref > 255)
                throw new IllegalArgumentException("channel and reference are 0..255");
            return r;
        }
        int i = Integer.parseInt(num);
        if (i < 0 || i >= SIZE)
            throw new IllegalArgumentException("number outside 0.." + (SIZE - 1));
        switch (size) {
        case 'X':
            r.kind = 0;
            r.area = area == 'M' ? mBits : area == 'S' ? sBits : area == 'I' ? iBits : null;
            r.index = area == 'I' ? 2 * i : i;
            break;
        case 'W':
        case 'D':
        case 'F':
            r.kind = size == 'W' ? 2 : size == 'D' ? 4 : 5;
            r.area = area == 'M' ? mw : area == 'S' ? sw : area == 'K' ? kw : area == 'I' ? iw : null;
            r.index = 2 * i;
            if (r.kind != 2 && i == SIZE - 1)
                throw new IllegalArgumentException("double word past the end");
            if (r.kind == 5 && area != 'M' && area != 'K')
                r.area = null;
            break;
        default:
            r.area = null;
        }
        if (r.area == null)
            throw new IllegalArgumentException("bad reference " + s);
        return r;
    }

    /** Every second adds 1 to the listed numbers and toggles the listed bits. */
    void startCounter(final String[] refs) {
        final Ref[] r = new Ref[refs.length];
        for (int i = 0; i < refs.length; i++)
            r[i] = ref(refs[i]); // fail at start on a bad reference
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (XwayDevice.this) {
                        for (int i = 0; i < r.length; i++)
                            r[i].count();
                    }
                }
            }
        }, "counter");
        t.setDaemon(true);
        t.start();
    }

    /** Reads the stdin commands. */
    void startConsole() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                try {
                    while ((line = in.readLine()) != null) {
                        String[] w = line.trim().split("\\s+");
                        if (w[0].length() == 0)
                            continue;
                        try {
                            synchronized (XwayDevice.this) {
                                if (w[0].equals("set") && w.length == 3) {
                                    Ref r = ref(w[1]);
                                    r.setText(w[2]);
                                    log(w[1] + " = " + r.text());
                                } else if (w[0].equals("get") && w.length == 2) {
                                    log(w[1] + " = " + ref(w[1]).text());
                                } else if (w[0].equals("module") && (w.length == 3 || w.length == 4)) {
                                    configureModule(Integer.parseInt(w[1]), Integer.parseInt(w[2]), w.length == 4 ? Integer.parseInt(w[3]) : 16);
                                    log("module " + w[1] + ": class " + w[2]);
                                } else if (w[0].equals("sig") && w.length == 6) {
                                    setSignature(new String[] { w[1], w[2], w[3], w[4], w[5] });
                                    log("application signature changed, checksum " + checksum());
                                } else if (w[0].equals("quit")) {
                                    System.exit(0);
                                } else {
                                    log("commands: set REF VALUE | get REF | module RM CLASS [N] | sig W0 W1 W2 W3 W4 | quit");
                                }
                            }
                        } catch (RuntimeException e) {
                            log("error: " + e.getMessage());
                        }
                    }
                } catch (IOException e) {
                    log("stdin: " + e);
                }
            }
        }, "console");
        t.setDaemon(true);
        t.start();
    }

    static String hex(byte[] b, int from, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < from + n; i++) {
            if (i > from)
                sb.append(' ');
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }

    static void log(String s) {
        synchronized (System.out) {
            System.out.println(s);
            System.out.flush();
        }
    }
}
