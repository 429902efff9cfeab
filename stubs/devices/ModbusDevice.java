/*
 * ModbusDevice: a stand-in for a Modbus TCP PLC (a plain slave/server), for runs and tests on a
 * machine that has no PLC. It is a JDK single-file program, no build and no dependencies:
 *
 *     java stubs/devices/ModbusDevice.java [--port N] [--host ADDR] [--size N] [--count[=REFS]] [--quiet]
 *
 * It listens on 127.0.0.1:502 (the port the drivers fix) and answers every unit id, several
 * connections at once (one thread each), from its own memory of four tables: coils (0xxxx),
 * discrete inputs (1xxxx), input registers (3xxxx) and holding registers (4xxxx), all zero at start.
 * A write changes the memory, a read returns it.
 *
 * Function codes: 1 read coils, 2 read discrete inputs, 3 read holding registers, 4 read input
 * registers, 5 write single coil, 6 write single register, 16 write multiple registers, 22 mask
 * write register (result = (current AND and_mask) OR (or_mask AND NOT and_mask)).
 * Exception responses (function code + 0x80): 01 unknown function code, 02 address outside the
 * memory, 03 bad quantity, byte count or coil value.
 * Each request and response PDU is logged in hex on stdout, with the connection number and unit id.
 *
 * Options:
 *   --port N       TCP port (default 502)
 *   --host ADDR    address to listen on (default 127.0.0.1)
 *   --size N       entries per table (default 10000: wire addresses 0..9999)
 *   --count[=REFS] every second add 1 to each listed register and toggle each listed bit;
 *                  REFS is a comma list of references (default 40001,30001,00001,10001)
 *   --quiet        do not log the PDUs
 *
 * References are 1-based, as a PLC address book writes them: the first digit is the table
 * (0 coil, 1 discrete input, 3 input register, 4 holding register), the rest is the number from 1:
 * 40001 is holding register 0 on the wire, 00003 is coil 2.
 *
 * Commands on stdin, one a line, while it runs:
 *   set REF VALUE   set a register (decimal, negative or 0x hex; kept as 16 bits) or a bit (0/1)
 *   get REF         print the value
 *   quit            stop the program
 */

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class ModbusDevice {

    /** Memory of the device; every access holds the lock of this object. */
    private final boolean[] coils;
    private final boolean[] inputs;
    private final short[] inputRegisters;
    private final short[] holdingRegisters;
    private final boolean quiet;
    private int connections = 0;

    ModbusDevice(int size, boolean quiet) {
        coils = new boolean[size];
        inputs = new boolean[size];
        inputRegisters = new short[size];
        holdingRegisters = new short[size];
        this.quiet = quiet;
    }

    public static void main(String[] args) throws Exception {
        int port = 502;
        String host = "127.0.0.1";
        int size = 10000;
        boolean quiet = false;
        String count = null;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--host")) {
                host = args[++i];
            } else if (a.equals("--size")) {
                size = Integer.parseInt(args[++i]);
            } else if (a.equals("--count")) {
                count = "40001,30001,00001,10001";
            } else if (a.startsWith("--count=")) {
                count = a.substring(8);
            } else if (a.equals("--quiet")) {
                quiet = true;
            } else {
                System.err.println("unknown option " + a + " (see the header of ModbusDevice.java)");
                System.exit(2);
            }
        }
        if (size < 1 || size > 65536) {
            System.err.println("--size must be 1..65536");
            System.exit(2);
        }
        final ModbusDevice device = new ModbusDevice(size, quiet);
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName(host));
        System.out.println("ModbusDevice listening on " + host + ":" + port + ", " + size + " entries per table");
        System.out.flush();
        if (count != null) {
            device.startCounter(count.split(","));
        }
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

    /** Serves one connection: MBAP frames in, MBAP frames out, until the peer closes. */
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
                if (len < 2 || len > 254) {
                    log("[" + n + "] bad MBAP length " + len + ", closing");
                    break;
                }
                byte[] pdu = new byte[len - 1];
                in.readFully(pdu);
                int unit = mbap[6] & 0xff;
                if (!quiet) {
                    log("[" + n + "] unit=" + unit + " req: " + hex(pdu, pdu.length));
                }
                byte[] rsp = answer(pdu);
                if (!quiet) {
                    log("[" + n + "] unit=" + unit + " rsp: " + hex(rsp, rsp.length));
                }
                // MBAP + PDU in one write: the drivers read header and body with one read each
                byte[] frame = new byte[7 + rsp.length];
                // The protocol identifier is not checked. Modbus TCP sets it to 0, but other
                // values are answered here like Modbus frames.
                System.arraycopy(mbap, 0, frame, 0, 4); // transaction and protocol id echoed
                frame[4] = (byte) ((rsp.length + 1) >> 8);
                frame[5] = (byte) (rsp.length + 1);
                frame[6] = mbap[6];
                System.arraycopy(rsp, 0, frame, 7, rsp.length);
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

    /** Builds the response PDU for a request PDU. */
    synchronized byte[] answer(byte[] req) {
        int fc = req[0] & 0xff;
        switch (fc) {
        case 1:
        case 2:
            return readBits(req, fc == 1 ? coils : inputs);
        case 3:
        case 4:
            return readRegisters(req, fc == 3 ? holdingRegisters : inputRegisters);
        case 5:
            return writeCoil(req);
        case 6:
            return writeRegister(req);
        case 16:
            return writeRegisters(req);
        case 22:
            return maskWrite(req);
        // Modbus also defines other codes, such as 15 (write multiple coils); this device answers
        // all of them with exception 01.
        default:
            return exception(fc, 1);
        }
    }

    private static int word(byte[] b, int i) {
        return ((b[i] & 0xff) << 8) | (b[i + 1] & 0xff);
    }

    private static byte[] exception(int fc, int code) {
        return new byte[] { (byte) (fc | 0x80), (byte) code };
    }

    private byte[] readBits(byte[] req, boolean[] table) {
        int fc = req[0] & 0xff;
        if (req.length != 5)
            return exception(fc, 3);
        int addr = word(req, 1);
        int qty = word(req, 3);
        if (qty < 1 || qty > 2000)
            return exception(fc, 3);
        if (addr + qty > table.length)
            return exception(fc, 2);
        int nbytes = (qty + 7) / 8;
        byte[] rsp = new byte[2 + nbytes];
        rsp[0] = (byte) fc;
        rsp[1] = (byte) nbytes;
        for (int i = 0; i < qty; i++) {
            if (table[addr + i])
                rsp[2 + i / 8] |= (byte) (1 << (i % 8));
        }
        return rsp;
    }

    private byte[] readRegisters(byte[] req, short[] table) {
        int fc = req[0] & 0xff;
        if (req.length != 5)
            return exception(fc, 3);
        int addr = word(req, 1);
        int qty = word(req, 3);
        if (qty < 1 || qty > 125)
            return exception(fc, 3);
        if (addr + qty > table.length)
            return exception(fc, 2);
        byte[] rsp = new byte[2 + qty * 2];
        rsp[0] = (byte) fc;
        rsp[1] = (byte) (qty * 2);
        for (int i = 0; i < qty; i++) {
            rsp[2 + i * 2] = (byte) (table[addr + i] >> 8);
            rsp[3 + i * 2] = (byte) table[addr + i];
        }
        return rsp;
    }

    private byte[] writeCoil(byte[] req) {
        if (req.length != 5)
            return exception(5, 3);
        int addr = word(req, 1);
        int val = word(req, 3);
        if (val != 0xff00 && val != 0)
            return exception(5, 3);
        if (addr >= coils.length)
            return exception(5, 2);
        coils[addr] = val == 0xff00;
        return req.clone();
    }

    private byte[] writeRegister(byte[] req) {
        if (req.length != 5)
            return exception(6, 3);
        int addr = word(req, 1);
        if (addr >= holdingRegisters.length)
            return exception(6, 2);
        holdingRegisters[addr] = (short) word(req, 3);
        return req.clone();
    }

    private byte[] writeRegisters(byte[] req) {
        if (req.length < 6)
            return exception(16, 3);
        int addr = word(req, 1);
        int qty = word(req, 3);
        int nbytes = req[5] & 0xff;
        if (qty < 1 || qty > 123 || nbytes != qty * 2 || req.length != 6 + nbytes)
            return exception(16, 3);
        if (addr + qty > holdingRegisters.length)
            return exception(16, 2);
        for (int i = 0; i < qty; i++)
            holdingRegisters[addr + i] = (short) word(req, 6 + i * 2);
        byte[] rsp = new byte[5];
        System.arraycopy(req, 0, rsp, 0, 5);
        return rsp;
    }

    private byte[] maskWrite(byte[] req) {
        if (req.length != 7)
            return exception(22, 3);
        int addr = word(req, 1);
        int and = word(req, 3);
        int or = word(req, 5);
        if (addr >= holdingRegisters.length)
            return exception(22, 2);
        int cur = holdingRegisters[addr] & 0xffff;
        holdingRegisters[addr] = (short) ((cur & and) | (or & ~and));
        return req.clone();
    }

    /** Every second adds 1 to the listed registers and toggles the listed bits. */
    void startCounter(final String[] refs) {
        for (int i = 0; i < refs.length; i++)
            ref(refs[i].trim()); // fail at start on a bad reference
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (ModbusDevice.this) {
                        for (int i = 0; i < refs.length; i++) {
                            int[] r = ref(refs[i].trim());
                            set(r, isBit(r) ? (get(r) == 0 ? 1 : 0) : get(r) + 1);
                        }
                    }
                }
            }
        }, "counter");
        t.setDaemon(true);
        t.start();
    }

    /** Reads set/get/quit commands from stdin. */
    void startConsole() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
                String line;
                try {
                    while ((line = r.readLine()) != null) {
                        String[] w = line.trim().split("\\s+");
                        if (w[0].length() == 0)
                            continue;
                        try {
                            if (w[0].equals("set") && w.length == 3) {
                                int[] ref = ref(w[1]);
                                String v = w[2];
                                int val = v.startsWith("0x") ? Integer.parseInt(v.substring(2), 16) : Integer.parseInt(v);
                                synchronized (ModbusDevice.this) {
                                    set(ref, val);
                                    log(w[1] + " = " + get(ref));
                                }
                            } else if (w[0].equals("get") && w.length == 2) {
                                int[] ref = ref(w[1]);
                                synchronized (ModbusDevice.this) {
                                    log(w[1] + " = " + get(ref));
                                }
                            } else if (w[0].equals("quit")) {
                                System.exit(0);
                            } else {
                                log("commands: set REF VALUE | get REF | quit");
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

    /** Parses a 1-based reference into {table digit, wire address}. */
    int[] ref(String s) {
        if (s.length() < 2)
            throw new IllegalArgumentException("bad reference " + s);
        int table = s.charAt(0) - '0';
        if (table != 0 && table != 1 && table != 3 && table != 4)
            throw new IllegalArgumentException("bad table in " + s + " (0, 1, 3 or 4)");
        int n = Integer.parseInt(s.substring(1));
        if (n < 1 || n > coils.length)
            throw new IllegalArgumentException("reference " + s + " outside 1.." + coils.length);
        return new int[] { table, n - 1 };
    }

    private static boolean isBit(int[] r) {
        return r[0] == 0 || r[0] == 1;
    }

    private int get(int[] r) {
        switch (r[0]) {
        case 0:
            return coils[r[1]] ? 1 : 0;
        case 1:
            return inputs[r[1]] ? 1 : 0;
        case 3:
            return inputRegisters[r[1]];
        default:
            return holdingRegisters[r[1]];
        }
    }

    private void set(int[] r, int v) {
        switch (r[0]) {
        case 0:
            coils[r[1]] = v != 0;
            break;
        case 1:
            inputs[r[1]] = v != 0;
            break;
        case 3:
            inputRegisters[r[1]] = (short) v;
            break;
        default:
            holdingRegisters[r[1]] = (short) v;
        }
    }

    private static String hex(byte[] b, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0)
                sb.append(' ');
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }

    private static void log(String s) {
        synchronized (System.out) {
            System.out.println(s);
            System.out.flush();
        }
    }
}
