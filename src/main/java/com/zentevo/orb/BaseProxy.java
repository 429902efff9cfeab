package com.zentevo.orb;

import horb.orb.AsyncMethodHandler;
import horb.orb.Goldberg;
import horb.orb.HORB;
import horb.orb.HORBException;
import horb.orb.HorbURL;
import horb.orb.IOCI;
import horb.orb.Loopy;
import horb.orb.NetException;
import horb.orb.Proxy;
import horb.orb.RemoteException;
import horb.orb.transport.HORBObjectInputStream;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.UnknownHostException;

/**
 * Client-side proxy that keeps one IOCI connection to a remote object and wraps its call protocol.
 */
public abstract class BaseProxy implements Proxy {

    public static final short major = 0;
    public static final short minor = 0;

    protected short connectionType = 1;
    protected short classNo = 0;
    protected Loopy loopy = new Loopy();

    protected transient IOCI ioci;

    /**
     * Object URL.
     */
    protected HorbURL horbUrl;

    /**
     * Constructor of BaseProxy Constructor without any information,
     * so you should have to set the connecton information using
     * <code>Proxy._connect</code>.
     * 
     * @see Proxy
     * @see Proxy#_connect
     */
    public BaseProxy() {
    }

    /**
     * Constructor of BaseProxy
     * 
     * @param url URL of the remote object
     * @exception HORBException there are many reason to throw this
     *            exception. check out the internal exception for more detail
     */
    public BaseProxy(String url) throws HORBException {
        init(url);
    }

    /**
     * Connect to the remote object.
     * 
     * @param url URL of the remote object
     * @exception HORBException there are many reason to throw this exception.
     *            check out the internal exception to more detail
     */
    private void init(String url) throws HORBException {
        try {
            // An exception during connect is turned by handleException into the server-side
            // exception.
            _connect(new HorbURL(url), null, null);
        } catch (RemoteException e) {
            throw handleException(e);
        }
    }

    /**
     * Only a flag for callers; nothing in this class reads it.
     */
    private boolean connectionFailed=false;

    /**Set if the connection to the remote object can be processed or not.
     * 
     *
     * @param cf true if failed, false otherwise
     */
    public void setConnectionFailed(boolean cf){
    	connectionFailed=cf;
    }
    
    /**Return if the connection to the remote object has failed or not*/
    public boolean isConnectionFailed(){
    	return connectionFailed;
    }
    

    public short _getMajorVersion() {
        return major;
    }

    public short _getMinorVersion() {
        return minor;
    }

    /**
     * get IOCI
     */
    public synchronized IOCI _getIOCI() {
        return ioci;
    }

    /**
     * set IOCI
     */
    public synchronized void _setIOCI(IOCI ioci) {
        this.ioci = ioci;
    }

    /**
     * Get URL of the remote object.
     */
    public HorbURL _getObjectURL() {
        return horbUrl;
    }

    public String getURL() {
        if (horbUrl != null) {
            return horbUrl.getURL();
        } else {
            return null;
        }
    }

    /**
     * Connect to the remote object. the fix URL information for the remote
     * object is initialized. to communicate with the remote object, you must
     * call {@link #_connect(HorbURL, String, Object) _connect()} first.
     * 
     * @param url URL of the remote object.
     * @param name user name.
     * @param option optional data send to server when the object connectiong
     *                 has established first time.
     * 
     * @exception HORBException something wrong
     */
    abstract public void _connect(HorbURL url, String name, Object option)
            throws HORBException;

    /**
     * Set up the method call type.
     * 
     * @see #getConnectionType
     * @param  type   the connection type
     */
    public void setConnectionType(short type) {
        // Type 0 opens a method call on the IOCI right away, so ioci must already be connected.
        connectionType = type;
        if (connectionType == 0) {
            try {
                ioci.methodStart();
            } catch (IOException e) {
                throw new NetException(e);
            }
        }
    }

    /**
     * Get the attribute of this connection
     * 
     * @see #setConnectionType
     * @return the connection type
     */
    public short getConnectionType() {
        return connectionType;
    }

    /**
     * receive the object data.
     * 
     * @param classname the class name
     */
    public Object receiveObject(String classname) {

        // Steps must run in this order: send the request, read the status, then read the object.
        // methodEnd in finally releases the call even on failure.
        try {
            ioci.kick();
            ioci.recvStatus();
            return ioci.recvObject(classname, new Goldberg());
        } catch (RemoteException e) {
            throw handleException(e);
        } catch (IOException e) {
            throw new NetException(e);
        } finally {
            ioci.methodEnd();
        }
    }

    /**
     * handle the exceptions that was thrown by the remote sever. use
     * RemoteException to wrap an exception the remote server threw.
     * 
     * @return RemoteException an exception the remote server threw.
     */
    public RemoteException handleException(RemoteException e)
            throws NetException, RemoteException {

        // Reads the exception the server sent. A null one is thrown at once, a SecurityException
        // is rethrown as is, and anything else is returned so the caller throws it.
        Throwable exception = null;

        try {
            exception = ioci.recvException();
        } catch (IOException ie) {
            throw new NetException(ie);
        }

        if (exception == null) {
            throw new RemoteException("remote exception occured.");
        } else {
            if (exception instanceof SecurityException) {
                throw (SecurityException) exception;
            } else {
                return new RemoteException(exception.toString());
            }
        }
    }

    /**
     * make the connection bloody.
     */
    public void kick() throws IOException {
        ioci.kick();
    }

    /**
     * start a function call.
     * 
     * @exception IOException connection failed, or disconected.
     */
    public void methodStart() throws IOException, UnknownHostException {
        if (ioci == null) {
            throw new IOException("Object released");
        }
        ioci.methodStart();
    }

    /** 
     * Establlish a connection with the remote server.
     * 
     * @param url URL of the remote object.
     * @param name user name.
     * @param pass password.
     * @param option optional data send to server when the object connection
     *                has established first time.
     * 
     * @exception HORBException all kind of HORB exceptions occure.
     */
    public synchronized void _connect(HorbURL url, String name, String pass,
            Object option) throws HORBException {

        /*
         * protocol factory
         */
        try {
            // The existing IOCI is reused; a new one is created only after _release or on first
            // connect.
            if (ioci == null)
                ioci = HORB.getFactory(url.getProtocol()).createIOCI();
        } catch (Exception e) {
            throw new HORBException("can't create IOCI: " + e);
        }

        // The URL the IOCI returns replaces the one passed in.
        horbUrl = ioci.connect(url, name, major, minor, pass, option,
                connectionType, null);
    }

    /**
     * before garbage collect, release the connection this object is not
     * accessible after this is called.
     */
    protected void finalize() throws Throwable {
        _release();
    }

    /**
     * release the connection. after this is called, this object is not
     * accessible.
     */
    public synchronized void _release() {

        // The finally block clears ioci even if the release calls throw, so the object stays
        // unusable afterwards.
        try {
            if (ioci != null) {
                ioci.releaseObject();

                ioci.release();
            }
        } finally {

            ioci = null;
        }
    }

    /**
     * read a serialized object.
     * this method is created to reconnect the object automatically, 
     * after that the object has lost the connection, and deseralized 
     * from an object stream.
     */
    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        // After the fields are read, the proxy reconnects at once. User and identification come
        // from a HORB stream; otherwise empty strings are used.
        ois.defaultReadObject();


        /*
         * reconnect
         */

        String user = "";
        Object pass = "";

        if (ois instanceof HORBObjectInputStream) {
            HORBObjectInputStream hois = (HORBObjectInputStream) ois;
            user = hois.username;
            pass = hois.identification;
        }

        _connect(horbUrl,user, pass);
    }

    /**
     * equals.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        else {
            // Same class and same "host:pid:id" string means the same remote object. A null obj
            // throws NullPointerException.
            if (obj.getClass().getName().equals(getClass().getName())) {
                return (this.toString().equals(obj.toString()));
            } else {
                return false;
            }
        }
    }

    /**
     * return the hash code of this object.
     */
    public int hashCode() {
        if (horbUrl != null)
            return horbUrl.getObjectHashCode();
        else
            return super.hashCode();
    }

    /**
     * Transient cache; it is built on the first toString call once horbUrl is set.
     */
    private transient String stringValue = null;

    /**
     * make string expression of this object.
     * 
     * @return host address, process id and object id in string expression.
     */
    public String toString() {
        if (stringValue != null) {
            return stringValue;
        } else if (horbUrl != null) {

            stringValue = horbUrl.getObjectHostAddress() + ":"
                    + horbUrl.getObjectProcessID() + ":"
                    + horbUrl.getObjectID();

            return stringValue;
        } else {
            return super.toString();
        }
    }

    /**
     * Throws NullPointerException if called before connect.
     */
    public String getHost() {
        return horbUrl.getObjectHostAddress();
    }

    public int getPort() {
        return horbUrl.getPort();
    }

    //AsynchMethod
    public boolean _available() {
        return false;
    }

    public synchronized boolean _wait(long milli) throws InterruptedException {
        return false;
    }

    public void _setHandler(AsyncMethodHandler h, int mid) {
    }

    /**
     * Let a server know that the client still uses this proxy.
     * Call this method periodically to keep the connection alive
     * when there are few other method calls.
     */
    public synchronized void alive() {
        // If the request cannot be sent, the method call is ended here, because the second try
        // never runs.
        try {
            methodStart();
            // 999 selects the alive method
            ioci.selectMethod(classNo + 1, 999);
            kick();
        } catch (IOException e) {
            ioci.methodEnd();
            throw new NetException(e);
        }

        try {
            ioci.recvStatus();
        } catch (RemoteException e) {
            throw handleException(e);
        } catch (IOException e) {
            throw new NetException(e);
        } finally {
            ioci.methodEnd();
        }
    }
}
