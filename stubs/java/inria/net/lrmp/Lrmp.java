/*
 * Stand-in for the LRMP reliable multicast library (inria.net.lrmp): a session on a multicast
 * group, over java.net.MulticastSocket, with per-sender sequence numbers, negative
 * acknowledgements and retransmission.
 */
package inria.net.lrmp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * A session on a multicast group. Each member sends with its own random ID and numbers its data
 * packets. A receiver delivers each sender's packets in order; on a gap it asks the sender again
 * (NACK) and the sender repeats the packets it still holds. A sender announces its last number
 * every second and on flush, so a lost tail is noticed too. Packets the sender no longer holds,
 * or that stay missing after several requests, are reported as UNRECOVERABLE_SEQUENCE_ERROR and
 * skipped. A sender that says goodbye or is silent for SENDER_TIMEOUT ms is reported as
 * END_OF_SEQUENCE. A member does not receive its own packets.
 * <p>
 * Header (HEADER_LENGTH bytes, big-endian): magic (2), type (1), unused (1), sender ID (4), then
 * three ints: DATA seq; HEARTBEAT and BYE last seq; NACK target ID, first and last seq.
 */
public class Lrmp {

    private static final int MAGIC = 0x4c52;
    private static final int DATA = 1;
    private static final int HEARTBEAT = 2;
    private static final int NACK = 3;
    private static final int BYE = 4;

    /** Period of heartbeats and of the sender check, ms. */
    static final int HEARTBEAT_PERIOD = 1000;
    /** Wait between two requests for the same gap, ms. */
    static final int NACK_PERIOD = 200;
    /** Requests for a gap before it is given up. */
    static final int NACK_TRIES = 10;
    /** Silence after which a sender is gone, ms. */
    static final int SENDER_TIMEOUT = 10000;

    private InetAddress group;
    private int port;
    private MulticastSocket socket;
    private LrmpProfile profile;
    private LrmpEventHandler handler;
    private int id;

    /* sending */
    private int nextSeq = 0;
    /** Sent datagrams by sequence number, at most sendWindowSize. */
    private Hashtable history = new Hashtable();
    private long nextSendTime = 0;
    private long lastHeartbeat = 0;

    /* receiving, used by the receiver thread only */
    private Hashtable senders = new Hashtable();

    private Thread receiver = null;
    private volatile boolean running = false;

    /**
     * Joins the group.
     *
     * @param addr multicast group address
     * @param port UDP port
     * @param ttl time to live of sent packets
     * @param profile settings and event handler
     * @exception LrmpException the group cannot be joined
     */
    public Lrmp(String addr, int port, int ttl, LrmpProfile profile) throws LrmpException {
        this.profile = profile;
        this.handler = profile.getEventHandler();
        this.port = port;
        Random random = new Random();
        do {
            id = random.nextInt();
        } while (id == 0);
        try {
            group = InetAddress.getByName(addr);
            if (!group.isMulticastAddress()) {
                throw new LrmpException(addr + " is not a multicast address");
            }
            socket = new MulticastSocket(port);
            socket.setTimeToLive(ttl);
            socket.joinGroup(group);
            socket.setSoTimeout(NACK_PERIOD);
        } catch (IOException e) {
            if (socket != null) {
                socket.close();
            }
            throw new LrmpException("can't join " + addr + ":" + port + ": " + e);
        }
    }

    /**
     * Starts receiving.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        receiver = new Thread("LRMP receiver " + group.getHostAddress() + ":" + port) {
            public void run() {
                receive();
            }
        };
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Says goodbye, stops receiving and leaves the group.
     */
    public void stop() {
        synchronized (this) {
            if (socket.isClosed()) {
                return;
            }
            running = false;
            try {
                transmit(BYE, nextSeq - 1, 0, 0);
            } catch (IOException e) {
                // the others notice the silence instead
            }
        }
        if (receiver != null && receiver != Thread.currentThread()) {
            try {
                receiver.join(2 * NACK_PERIOD);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        try {
            socket.leaveGroup(group);
        } catch (IOException e) {
            // closing leaves it as well
        }
        socket.close();
    }

    /**
     * Sends a data packet, waiting as long as the rate limit requires.
     *
     * @exception LrmpException the session is closed or sending failed
     */
    public synchronized void send(LrmpPacket packet) throws LrmpException {
        if (socket.isClosed()) {
            throw new LrmpException("session closed");
        }
        int length = LrmpPacket.HEADER_LENGTH + packet.getDataLength();
        long wait = nextSendTime - System.currentTimeMillis();
        if (wait > 0) {
            try {
                wait(wait);
            } catch (InterruptedException e) {
                throw new LrmpException("interrupted");
            }
        }
        int seq = nextSeq++;
        byte[] datagram = new byte[length];
        System.arraycopy(packet.getDataBuffer(), LrmpPacket.HEADER_LENGTH, datagram,
                LrmpPacket.HEADER_LENGTH, packet.getDataLength());
        writeHeader(datagram, DATA, seq, 0, 0);
        history.put(Integer.valueOf(seq), datagram);
        history.remove(Integer.valueOf(seq - Math.max(profile.sendWindowSize, 1)));
        try {
            socket.send(new DatagramPacket(datagram, length, group, port));
        } catch (IOException e) {
            throw new LrmpException("send failed: " + e);
        }
        long bytesPerSecond = Math.max(profile.maxRate, 1) * 1000L / 8;
        nextSendTime = Math.max(nextSendTime, System.currentTimeMillis())
                + length * 1000L / bytesPerSecond;
    }

    /**
     * Announces the last packet sent, so that receivers ask for a lost tail at once.
     */
    public synchronized void flush() {
        if (nextSeq == 0 || socket.isClosed()) {
            return;
        }
        try {
            transmit(HEARTBEAT, nextSeq - 1, 0, 0);
            lastHeartbeat = System.currentTimeMillis();
        } catch (IOException e) {
            // the next heartbeat announces it again
        }
    }

    private void writeHeader(byte[] b, int type, int a, int c, int d) {
        putInt(b, 0, (MAGIC << 16) | (type << 8));
        putInt(b, 4, id);
        putInt(b, 8, a);
        putInt(b, 12, c);
        putInt(b, 16, d);
    }

    /**
     * Sends a control packet.
     */
    private void transmit(int type, int a, int c, int d) throws IOException {
        byte[] b = new byte[LrmpPacket.HEADER_LENGTH];
        writeHeader(b, type, a, c, d);
        socket.send(new DatagramPacket(b, b.length, group, port));
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    private static int getInt(byte[] b, int off) {
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /**
     * Receiver thread: reads datagrams and runs the timers between them.
     */
    private void receive() {
        byte[] buffer = new byte[LrmpPacket.MTU];
        DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
        while (running) {
            try {
                dp.setLength(buffer.length);
                socket.receive(dp);
                handle(buffer, dp.getLength());
            } catch (SocketTimeoutException e) {
                // time for the timers
            } catch (IOException e) {
                if (running) {
                    try {
                        Thread.sleep(NACK_PERIOD);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
            } catch (RuntimeException e) {
                // a failing handler must not end the session
                e.printStackTrace();
            }
            if (running) {
                timers();
            }
        }
    }

    private void handle(byte[] b, int length) throws IOException {
        if (length < LrmpPacket.HEADER_LENGTH) {
            return;
        }
        int word = getInt(b, 0);
        if ((word >>> 16) != MAGIC) {
            return;
        }
        int type = (word >>> 8) & 0xff;
        int source = getInt(b, 4);
        if (source == id) {
            return;
        }
        int a = getInt(b, 8);
        switch (type) {
        case DATA: {
            byte[] copy = new byte[length];
            System.arraycopy(b, 0, copy, 0, length);
            Sender s = sender(source, a);
            s.data(a, copy, length);
            break;
        }
        case HEARTBEAT:
            sender(source, a + 1).announced(a);
            break;
        case BYE: {
            Sender s = (Sender) senders.get(Integer.valueOf(source));
            if (s != null) {
                s.announced(a);
                s.gone();
            }
            break;
        }
        case NACK:
            if (a == id) {
                repeat(getInt(b, 12), getInt(b, 16));
            }
            break;
        default:
            break;
        }
    }

    /**
     * Returns the state of a sender, created when first heard with the given next number.
     */
    private Sender sender(int source, int first) {
        Integer key = Integer.valueOf(source);
        Sender s = (Sender) senders.get(key);
        if (s == null) {
            s = new Sender(new LrmpEntity(source), first);
            senders.put(key, s);
        }
        s.lastHeard = System.currentTimeMillis();
        return s;
    }

    /**
     * Sends again the asked packets that are still held; receivers give up the others after
     * NACK_TRIES requests.
     */
    private void repeat(int first, int last) {
        synchronized (this) {
            for (int seq = first; seq <= last; seq++) {
                byte[] datagram = (byte[]) history.get(Integer.valueOf(seq));
                if (datagram != null) {
                    try {
                        socket.send(new DatagramPacket(datagram, datagram.length, group, port));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }
    }

    private void timers() {
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (nextSeq > 0 && now - lastHeartbeat >= HEARTBEAT_PERIOD) {
                try {
                    transmit(HEARTBEAT, nextSeq - 1, 0, 0);
                } catch (IOException e) {
                    // tried again next period
                }
                lastHeartbeat = now;
            }
        }
        Vector all = new Vector(senders.values());
        for (Enumeration e = all.elements(); e.hasMoreElements();) {
            Sender s = (Sender) e.nextElement();
            if (now - s.lastHeard > SENDER_TIMEOUT) {
                s.gone();
            } else {
                s.checkGap(now);
            }
        }
    }

    /**
     * Receive state of one sender.
     */
    private class Sender {

        LrmpEntity entity;
        /** Next number to deliver. */
        int expected;
        /** Highest number known to be sent. */
        int highest;
        /** Early packets by number. */
        Hashtable early = new Hashtable();
        long lastHeard;
        long lastNack = 0;
        int nackTries = 0;

        Sender(LrmpEntity entity, int first) {
            this.entity = entity;
            this.expected = first;
            this.highest = first - 1;
        }

        void data(int seq, byte[] datagram, int length) {
            if (seq < expected) {
                return;
            }
            highest = Math.max(highest, seq);
            if (seq == expected) {
                deliver(datagram, length);
                expected++;
                nackTries = 0;
                drain();
            } else if (seq - expected < Math.max(profile.rcvWindowSize, 1)) {
                early.put(Integer.valueOf(seq), datagram);
            }
            checkGap(System.currentTimeMillis());
        }

        void announced(int last) {
            highest = Math.max(highest, last);
            checkGap(System.currentTimeMillis());
        }

        /**
         * Asks for the missing packets; gives them up after NACK_TRIES requests.
         */
        void checkGap(long now) {
            if (highest < expected || now - lastNack < NACK_PERIOD) {
                return;
            }
            if (nackTries >= NACK_TRIES) {
                skip();
                return;
            }
            int last = expected;
            while (last < highest && !early.containsKey(Integer.valueOf(last + 1))) {
                last++;
            }
            try {
                transmit(NACK, entity.getID(), expected, last);
            } catch (IOException e) {
                // asked again next time
            }
            lastNack = now;
            nackTries++;
        }

        /**
         * Gives up the missing packets before the next early one (or all announced ones).
         */
        void skip() {
            int next = highest + 1;
            for (Enumeration e = early.keys(); e.hasMoreElements();) {
                next = Math.min(next, ((Integer) e.nextElement()).intValue());
            }
            expected = next;
            nackTries = 0;
            if (handler != null) {
                handler.processEvent(LrmpEventHandler.UNRECOVERABLE_SEQUENCE_ERROR,
                        new LrmpErrorEvent(entity));
            }
            drain();
        }

        void drain() {
            byte[] next;
            while ((next = (byte[]) early.remove(Integer.valueOf(expected))) != null) {
                deliver(next, next.length);
                expected++;
            }
        }

        void deliver(byte[] datagram, int length) {
            if (handler != null) {
                handler.processData(new LrmpPacket(datagram,
                        length - LrmpPacket.HEADER_LENGTH, entity));
            }
        }

        void gone() {
            senders.remove(Integer.valueOf(entity.getID()));
            if (handler != null) {
                handler.processEvent(LrmpEventHandler.END_OF_SEQUENCE, entity);
            }
        }
    }
}
