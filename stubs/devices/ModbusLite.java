/*
 * ModbusLite: a stand-in for the ModbusLite process of an ETG module (the local Modbus/TCP server
 * that shares the variables of the HMI runtime), for runs on a machine that has none. It is a JDK
 * single-file program, no build and no dependencies:
 *
 *     java stubs/devices/ModbusLite.java [--sst NAMES] [--unsst NAMES] [--upd NAME=VALUE[,NAME=VALUE..]]
 *
 * Start it before the server (ServerProcess with modbuslite=true and hardware=ETG in its settings
 * file): the server sends ADD once, when it starts.
 *
 * Port 4001 (it listens on 127.0.0.1): the server's ModbusClientNotifier connects and sends ADD
 * (every variable of namespace.dat: name, kind, Modbus address), UPD (a subscribed value changed:
 * name, kind, value) and REM (names). Each frame is answered as NotificationProtocol expects: a
 * 2-byte count N, then N status bytes, all 1 (done).
 *
 * Port 4002 (it connects to 127.0.0.1, retrying every half second until the server listens, then
 * waits one second for the server to finish starting): it sends the frames of the options, in
 * their order, then those typed on stdin. SST subscribes (state 1) or unsubscribes (state 0) the
 * named values, UPD writes values. The server answers with a 2-byte count N and one status byte
 * per symbol (1 done, 0 failed).
 *
 * A frame: code (3 ASCII bytes), length (2 bytes: the number of bytes after it), number of symbols
 * (2 bytes), then per symbol its name, a 0 byte and: for SST a state byte; for UPD a kind byte
 * (0: 1-byte value, 1: 2-byte register, 2: 4-byte double register) and the value; for ADD a kind
 * byte and a 2-byte address; for REM nothing. Integers are big-endian and signed.
 * A value sent by UPD takes the kind that the ADD frame gave its name, else 2 (4 bytes).
 *
 * Every frame received or sent is printed decoded, then its bytes in hex.
 *
 * Commands on stdin, one a line, while it runs (at the end of stdin it goes on answering):
 *   sst NAME[,NAME..]               subscribe
 *   unsst NAME[,NAME..]             unsubscribe
 *   upd NAME=VALUE[,NAME=VALUE..]   write values
 *   quit                            stop the program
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

public class ModbusLite {

    /** Kind of each name, as the ADD frames gave it. */
    private static final Map<String, Integer> kinds = new HashMap<String, Integer>();

    public static void main(String[] args) throws Exception {
        List<String> commands = new ArrayList<String>();
        for (int i = 0; i < args.length; i++) {
            if ((args[i].equals("--sst") || args[i].equals("--unsst") || args[i].equals("--upd")) && i + 1 < args.length) {
                commands.add(args[i].substring(2) + " " + args[++i]);
            } else {
                System.err.println("usage: java ModbusLite.java [--sst NAMES] [--unsst NAMES] [--upd NAME=VALUE,..]");
                System.exit(2);
            }
        }
        // Only the notification and command ports are served. No Modbus/TCP server is started
        // here, so unlike the ModbusLite process, no Modbus client can read or write the variables
        // that ADD names.
        final ServerSocket listener = new ServerSocket(4001, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:4001");
        Thread acceptor = new Thread("accept 4001") {
            public void run() {
                try {
                    while (true) {
                        final Socket s = listener.accept();
                        System.out.println("4001: connection from " + s.getRemoteSocketAddress());
                        Thread t = new Thread("4001 " + s.getPort()) {
                            public void run() {
                                serve(s);
                            }
                        };
                        t.setDaemon(true);
                        t.start();
                    }
                } catch (IOException e) {
                    if (!listener.isClosed()) {
                        System.out.println("4001: " + e);
                    }
                }
            }
        };
        acceptor.setDaemon(true);
        acceptor.start();

        Socket server = null;
        while (server == null) {
            try {
                server = new Socket("127.0.0.1", 4002);
            } catch (IOException e) {
                Thread.sleep(500);
            }
        }
        System.out.println("4002: connected");
        Thread.sleep(1000);
        DataInputStream in = new DataInputStream(server.getInputStream());
        OutputStream out = server.getOutputStream();
        for (String c : commands) {
            command(c, in, out);
        }
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; !"quit".equals(line = stdin.readLine());) {
            if (line == null) {
                // no more commands: go on answering on port 4001
                acceptor.join();
            } else if (line.trim().length() > 0) {
                command(line.trim(), in, out);
            }
        }
        server.close();
        listener.close();
        System.exit(0);
    }

    /** Sends the frame of one command to port 4002 and prints the answer. */
    private static void command(String line, DataInputStream in, OutputStream out) throws IOException {
        String[] words = line.split("\\s+", 2);
        if (words.length < 2 || !(words[0].equals("sst") || words[0].equals("unsst") || words[0].equals("upd"))) {
            System.out.println("? sst NAME[,NAME..] | unsst NAME[,NAME..] | upd NAME=VALUE[,NAME=VALUE..] | quit");
            return;
        }
        String[] items = words[1].split(",");
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        boolean upd = words[0].equals("upd");
        try {
            for (String item : items) {
                if (upd) {
                    int eq = item.indexOf('=');
                    String name = item.substring(0, eq).trim();
                    long value = Long.decode(item.substring(eq + 1).trim());
                    Integer kind;
                    synchronized (kinds) {
                        kind = kinds.get(name);
                    }
                    int k = (kind == null) ? 2 : kind.intValue();
                    payload.write(name.getBytes("ISO-8859-1"));
                    payload.write(0);
                    payload.write(k);
                    int width = (k == 0) ? 1 : (k == 1) ? 2 : 4;
                    for (int b = width - 1; b >= 0; b--) {
                        payload.write((int) (value >> (8 * b)));
                    }
                } else {
                    payload.write(item.trim().getBytes("ISO-8859-1"));
                    payload.write(0);
                    payload.write(words[0].equals("sst") ? 1 : 0);
                }
            }
        } catch (RuntimeException e) {
            System.out.println("? bad value in '" + line + "': " + e);
            return;
        }
        byte[] body = payload.toByteArray();
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write((upd ? "UPD" : "SST").getBytes("ISO-8859-1"));
        write16(frame, body.length + 2);
        write16(frame, items.length);
        frame.write(body);
        byte[] bytes = frame.toByteArray();
        System.out.println("4002 -> " + decode(bytes));
        System.out.println("        " + hex(bytes, bytes.length));
        out.write(bytes);
        out.flush();
        int n = in.readUnsignedShort();
        byte[] status = new byte[n];
        in.readFully(status);
        StringBuilder text = new StringBuilder("4002 <- " + n + " status bytes:");
        for (int i = 0; i < n; i++) {
            text.append(' ').append(status[i]);
        }
        System.out.println(text);
    }

    /** Reads the frames of one connection on port 4001 and answers each. */
    private static void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                byte[] head = new byte[5];
                in.readFully(head);
                int length = ((head[3] & 0xFF) << 8) | (head[4] & 0xFF);
                byte[] frame = new byte[5 + length];
                System.arraycopy(head, 0, frame, 0, 5);
                in.readFully(frame, 5, length);
                System.out.println("4001 <- " + decode(frame));
                System.out.println("        " + hex(frame, frame.length));
                int n = (length < 2) ? 0 : ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                write16(reply, n);
                for (int i = 0; i < n; i++) {
                    reply.write(1);
                }
                byte[] bytes = reply.toByteArray();
                out.write(bytes);
                out.flush();
                System.out.println("4001 -> " + n + " status bytes 1: " + hex(bytes, bytes.length));
            }
        } catch (EOFException e) {
            System.out.println("4001: connection closed");
        } catch (IOException e) {
            System.out.println("4001: " + e);
        }
    }

    /** The frame as text: code, count and the symbols. */
    private static String decode(byte[] f) {
        String code = new String(f, 0, 3);
        int length = ((f[3] & 0xFF) << 8) | (f[4] & 0xFF);
        int n = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
        StringBuilder text = new StringBuilder(code + " length=" + length + " symbols=" + n + ":");
        int pos = 7;
        int end = Math.min(f.length, 5 + length);
        for (int i = 0; i < n && pos < end; i++) {
            int start = pos;
            while (pos < end && f[pos] != 0) {
                pos++;
            }
            String name = new String(f, start, pos - start);
            pos++;
            text.append(' ').append(name);
            if (code.equals("SST")) {
                text.append(pos < end && f[pos] == 1 ? " subscribe" : " unsubscribe");
                pos++;
            } else if (code.equals("ADD") || code.equals("UPD")) {
                if (pos >= end) {
                    text.append(" (cut)");
                    break;
                }
                int kind = f[pos++];
                text.append(" kind=").append(kind);
                if (code.equals("ADD")) {
                    synchronized (kinds) {
                        kinds.put(name, Integer.valueOf(kind));
                    }
                    text.append(" address=").append(pos + 2 <= end ? ((f[pos] & 0xFF) << 8) | (f[pos + 1] & 0xFF) : -1);
                    pos += 2;
                } else {
                    int width = (kind == 0) ? 1 : (kind == 1) ? 2 : (kind == 2) ? 4 : 0;
                    if (width == 0 || pos + width > end) {
                        text.append(" (bad value)");
                        break;
                    }
                    long value = f[pos];
                    for (int b = 1; b < width; b++) {
                        value = (value << 8) | (f[pos + b] & 0xFF);
                    }
                    pos += width;
                    text.append(" value=").append(value);
                }
            }
            text.append(i + 1 < n ? ";" : "");
        }
        return text.toString();
    }

    private static void write16(ByteArrayOutputStream out, int value) {
        out.write(value >> 8);
        out.write(value);
    }

    private static String hex(byte[] b, int n) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < n; i++) {
            text.append(String.format("%02x", b[i] & 0xFF)).append(i + 1 < n ? " " : "");
        }
        return text.toString();
    }
}
