/*
 * Stand-in for the HORB ORB library: the TCP socket implementation of the call interface, used
 * by client proxies and, after serverAccept, by the server's request servers.
 */
package horb.orb;

import horb.orb.transport.HORBObjectInputStream;
import horb.orb.transport.HORBTransport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.apache.log4j.Category;

/**
 * Call interface over one TCP connection.
 * <p>
 * Wire format: every request starts with an int kind. CONNECT carries the object ID, interface
 * name, versions, password, option and connection type, and is answered by a short (0, then the
 * server's address and process ID; 1, then a message). CALL carries the class number and the
 * method number as ints, then the arguments; the skeleton answers with a short status and the
 * result, or nothing for a one-way method. RELEASE and CLOSE have no answer. Ints, booleans and
 * shorts are written in network order; strings as a presence flag, a length and UTF-8 bytes;
 * arrays as a length (-1 for null) and their elements; objects and exceptions as a length and
 * their Java serialization.
 */
class HORBIOCI implements IOCI {

    private final static Category cat = Category.getInstance(HORBIOCI.class.getName());

    static final int REQUEST_CONNECT = 0;
    static final int REQUEST_CALL = 1;
    static final int REQUEST_RELEASE = 2;
    static final int REQUEST_CLOSE = 3;

    static final short CONNECT_OK = 0;
    static final short CONNECT_REFUSED = 1;

    static final short STATUS_OK = 0;
    static final short STATUS_NO_METHOD = 2;
    static final short STATUS_EXCEPTION = 3;
    static final short STATUS_ARGUMENT_ERROR = 4;
    static final short STATUS_CREATE_FAILED = 11;

    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    /** Set when the connection failed or a message was only partly written. */
    private volatile boolean broken = false;
    private boolean serverSide = false;

    /* What connect was given, kept to reconnect. Null once released. */
    private HorbURL url;
    private String className;
    private short major;
    private short minor;
    private String passwd;
    private Object option;
    private short connectionType;

    private final Object callLock = new Object();
    private Thread caller = null;

    HORBIOCI() {
    }

    /**
     * Connects to the object named by the URL.
     */
    public HorbURL connect(HorbURL url, String className, short major, short minor,
            String passwd, Object option, short connectionType, Object reserved)
            throws HORBException {
        this.url = url;
        this.className = className;
        this.major = major;
        this.minor = minor;
        this.passwd = passwd;
        this.option = option;
        this.connectionType = connectionType;
        try {
            return open();
        } catch (IOException e) {
            throw new HORBException("can't connect to " + url.getURL() + ": " + e);
        }
    }

    /**
     * Opens the connection and names the object; returns the URL with the server's address and
     * process ID.
     */
    private HorbURL open() throws IOException {
        closeSocket();
        attach(HORBTransport.createClientSession(url.getHost(), url.getPort(),
                HORBServer.getClientTimeout()));
        short status;
        String address;
        String processID;
        try {
            sendInt(REQUEST_CONNECT);
            sendString(url.getObjectID());
            sendString(className);
            sendInt(major);
            sendInt(minor);
            sendString(passwd);
            sendObject(option, "java.lang.Object", null);
            sendInt(connectionType);
            kick();
            status = in.readShort();
            if (status != CONNECT_OK) {
                String message = recvString();
                closeSocket();
                throw new NoObjectException(message);
            }
            address = recvString();
            processID = recvString();
        } catch (IOException e) {
            closeSocket();
            throw e;
        }
        if (cat.isDebugEnabled()) {
            cat.debug("connected to " + url.getURL() + " at " + address + ":" + processID);
        }
        return url.resolved(address, processID);
    }

    /**
     * Server side: serves the given connection.
     */
    public void setSession(Socket session) throws IOException {
        serverSide = true;
        attach(session);
    }

    private void attach(Socket s) throws IOException {
        socket = s;
        broken = false;
        in = new DataInputStream(new BufferedInputStream(new WatchedInput(s.getInputStream())));
        out = new DataOutputStream(new BufferedOutputStream(new WatchedOutput(s.getOutputStream())));
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                cat.debug("close: " + e);
            }
        }
        socket = null;
    }

    /**
     * Tells whether the connection failed or holds a partly written message.
     */
    boolean isBroken() {
        return broken || socket == null;
    }

    /**
     * Opens a call: waits until no other thread has a call open on this connection, then
     * reconnects if the connection was lost.
     */
    public void methodStart() throws IOException {
        synchronized (callLock) {
            Thread me = Thread.currentThread();
            while (caller != null && caller != me) {
                try {
                    callLock.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted while waiting for the connection");
                }
            }
            caller = me;
        }
        if (isBroken()) {
            if (url == null || serverSide) {
                methodEnd();
                throw new IOException("connection closed");
            }
            try {
                cat.debug("reconnecting to " + url.getURL());
                open();
            } catch (IOException e) {
                methodEnd();
                throw e;
            } catch (HORBException e) {
                methodEnd();
                throw new IOException(e.toString());
            }
        }
    }

    /**
     * Ends the call the current thread opened; does nothing for another thread.
     */
    public void methodEnd() {
        synchronized (callLock) {
            if (caller == Thread.currentThread()) {
                caller = null;
                callLock.notifyAll();
            }
        }
    }

    public void selectMethod(int classNo, int methodNo) throws IOException {
        checkOpen();
        out.writeInt(REQUEST_CALL);
        out.writeInt(classNo);
        out.writeInt(methodNo);
    }

    private void checkOpen() throws IOException {
        if (socket == null) {
            throw new IOException("connection closed");
        }
    }

    public void kick() throws IOException {
        checkOpen();
        out.flush();
    }

    /**
     * Reads the status of a call.
     *
     * @return 0
     * @exception RemoteException status 3 or 11: an exception follows, read it with recvException
     * @exception NoMethodException status 2: the object has no such method
     * @exception HORBException status 4 (the server could not read the arguments) or unknown
     */
    public short recvStatus() throws IOException {
        checkOpen();
        short status = in.readShort();
        switch (status) {
        case STATUS_OK:
            return status;
        case STATUS_EXCEPTION:
        case STATUS_CREATE_FAILED:
            throw new RemoteException("remote exception (status " + status + ")");
        case STATUS_ARGUMENT_ERROR:
            throw new HORBException("server could not read the arguments: " + recvString());
        case STATUS_NO_METHOD:
            throw new NoMethodException("no such method");
        default:
            broken = true;
            throw new HORBException("unknown status " + status);
        }
    }

    public void sendStatus(short status) throws IOException {
        checkOpen();
        out.writeShort(status);
    }

    /**
     * Writes the exception; one that cannot be serialized is sent as a RemoteException holding
     * its text.
     */
    public void sendException(Throwable t) throws IOException {
        byte[] b;
        try {
            b = serialize(t);
        } catch (IOException e) {
            b = serialize(new RemoteException(t.toString()));
        }
        writeBlock(b);
    }

    /**
     * Reads the exception sent after status 3 or 11.
     *
     * @return the exception, or null if something else was sent
     */
    public Throwable recvException() throws IOException {
        Object o;
        try {
            o = deserialize(readBlock());
        } catch (ClassNotFoundException e) {
            return new RemoteException("remote exception of an unknown class: " + e.getMessage());
        }
        if (o instanceof Throwable) {
            return (Throwable) o;
        }
        return null;
    }

    public void releaseObject() {
        if (serverSide || isBroken()) {
            return;
        }
        try {
            out.writeInt(REQUEST_RELEASE);
            out.flush();
        } catch (IOException e) {
            cat.debug("releaseObject: " + e);
        }
    }

    /**
     * Closes the connection; a client tells the server first.
     */
    public void release() {
        if (!serverSide && !isBroken()) {
            try {
                out.writeInt(REQUEST_CLOSE);
                out.flush();
            } catch (IOException e) {
                cat.debug("release: " + e);
            }
        }
        closeSocket();
        url = null;
    }

    public void sendInt(int v) throws IOException {
        checkOpen();
        out.writeInt(v);
    }

    public int recvInt() throws IOException {
        checkOpen();
        return in.readInt();
    }

    public void sendBoolean(boolean v) throws IOException {
        checkOpen();
        out.writeBoolean(v);
    }

    public boolean recvBoolean() throws IOException {
        checkOpen();
        return in.readBoolean();
    }

    public void sendString(String v) throws IOException {
        checkOpen();
        out.writeBoolean(v != null);
        if (v != null) {
            byte[] b = v.getBytes("UTF-8");
            out.writeInt(b.length);
            out.write(b);
        }
    }

    public String recvString() throws IOException {
        checkOpen();
        if (!in.readBoolean()) {
            return null;
        }
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    public void sendStringArray(String[] v) throws IOException {
        checkOpen();
        out.writeInt(v == null ? -1 : v.length);
        if (v != null) {
            for (int i = 0; i < v.length; i++) {
                sendString(v[i]);
            }
        }
    }

    public String[] recvStringArray() throws IOException {
        checkOpen();
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        String[] v = new String[n];
        for (int i = 0; i < n; i++) {
            v[i] = recvString();
        }
        return v;
    }

    public void sendByteArray(byte[] v) throws IOException {
        writeBlock(v);
    }

    public byte[] recvByteArray() throws IOException {
        return readBlock();
    }

    /**
     * Writes the object by Java serialization. If it cannot be serialized nothing is written, but
     * the message under way is incomplete, so the connection is given up.
     */
    public void sendObject(Object o, String declaredClass, Loopy loopy) throws IOException {
        byte[] b;
        try {
            b = serialize(o);
        } catch (IOException e) {
            broken = true;
            throw e;
        }
        writeBlock(b);
    }

    public Object recvObject(String declaredClass, Goldberg goldberg) throws IOException {
        try {
            return deserialize(readBlock());
        } catch (ClassNotFoundException e) {
            throw new IOException("class not found: " + e.getMessage());
        }
    }

    private void writeBlock(byte[] b) throws IOException {
        checkOpen();
        out.writeInt(b == null ? -1 : b.length);
        if (b != null) {
            out.write(b);
        }
    }

    private byte[] readBlock() throws IOException {
        checkOpen();
        int n = in.readInt();
        if (n < 0) {
            return null;
        }
        byte[] b = new byte[n];
        in.readFully(b);
        return b;
    }

    private static byte[] serialize(Object o) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(o);
        oos.close();
        return bos.toByteArray();
    }

    private static Object deserialize(byte[] b) throws IOException, ClassNotFoundException {
        if (b == null) {
            return null;
        }
        HORBObjectInputStream ois = new HORBObjectInputStream(new ByteArrayInputStream(b));
        try {
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    /**
     * Returns the address and port of the other end.
     */
    public String toString() {
        Socket s = socket;
        if (s == null) {
            return "unconnected";
        }
        return s.getInetAddress().getHostAddress() + ":" + s.getPort();
    }

    /**
     * Marks the connection broken when reading from the socket fails or ends.
     */
    private class WatchedInput extends FilterInputStream {

        WatchedInput(InputStream in) {
            super(in);
        }

        public int read() throws IOException {
            try {
                int c = super.read();
                if (c < 0) {
                    broken = true;
                }
                return c;
            } catch (IOException e) {
                broken = true;
                throw e;
            }
        }

        public int read(byte[] b, int off, int len) throws IOException {
            try {
                int n = super.read(b, off, len);
                if (n < 0) {
                    broken = true;
                }
                return n;
            } catch (IOException e) {
                broken = true;
                throw e;
            }
        }
    }

    /**
     * Marks the connection broken when writing to the socket fails.
     */
    private class WatchedOutput extends FilterOutputStream {

        WatchedOutput(OutputStream out) {
            super(out);
        }

        public void write(int b) throws IOException {
            try {
                out.write(b);
            } catch (IOException e) {
                broken = true;
                throw e;
            }
        }

        public void write(byte[] b, int off, int len) throws IOException {
            try {
                out.write(b, off, len);
            } catch (IOException e) {
                broken = true;
                throw e;
            }
        }

        public void flush() throws IOException {
            try {
                out.flush();
            } catch (IOException e) {
                broken = true;
                throw e;
            }
        }
    }
}
