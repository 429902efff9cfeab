/*
 * Stand-in for the HORB ORB library: the per-connection call interface that generated proxies
 * and skeletons use to send and receive a remote call over one TCP connection.
 */
package horb.orb;

import java.io.IOException;
import java.net.Socket;

/**
 * One end of a connection to a remote object. The client end connects, opens a call, selects the
 * method, sends the arguments, kicks the request out and reads the status and the result; the
 * server end reads the same items in the same order and answers with a status and a result.
 */
public interface IOCI extends IOCIService {

    /**
     * Connects to the object named by the URL and returns the object's URL as the server knows it.
     *
     * @param url URL of the remote object (horb://host:port/objectID)
     * @param className interface name the client expects
     * @param major major version of the proxy
     * @param minor minor version of the proxy
     * @param passwd password, may be null
     * @param option optional data sent with the connection, may be null
     * @param connectionType connection type of the proxy
     * @param reserved unused
     * @return the object's URL, with the server's host address and process ID
     * @exception HORBException connection failed or the object is unknown
     */
    HorbURL connect(HorbURL url, String className, short major, short minor,
            String passwd, Object option, short connectionType, Object reserved)
            throws HORBException;

    /**
     * Opens a method call; reconnects if the connection was lost.
     */
    void methodStart() throws IOException;

    /**
     * Writes the class number and the method number of the call.
     */
    void selectMethod(int classNo, int methodNo) throws IOException;

    /**
     * Sends what was written so far.
     */
    void kick() throws IOException;

    /**
     * Reads the status of a call. Returns normally on success.
     *
     * @exception RemoteException the implementation threw; read it with recvException
     * @exception HORBException the server refused the call
     */
    short recvStatus() throws IOException;

    /**
     * Reads the exception the server sent after a failure status.
     */
    Throwable recvException() throws IOException;

    /**
     * Ends a method call (also after a failure).
     */
    void methodEnd();

    /**
     * Tells the server that the client releases the object.
     */
    void releaseObject();

    /**
     * Closes the connection.
     */
    void release();

    /**
     * Server side: sets the connection the IOCI serves.
     */
    void setSession(Socket session) throws IOException;

    /**
     * Server side: writes the status of a call.
     */
    void sendStatus(short status) throws IOException;

    /**
     * Server side: writes the exception an implementation threw.
     */
    void sendException(Throwable t) throws IOException;

    void sendInt(int v) throws IOException;

    int recvInt() throws IOException;

    void sendBoolean(boolean v) throws IOException;

    boolean recvBoolean() throws IOException;

    void sendString(String v) throws IOException;

    String recvString() throws IOException;

    void sendStringArray(String[] v) throws IOException;

    String[] recvStringArray() throws IOException;

    void sendByteArray(byte[] v) throws IOException;

    byte[] recvByteArray() throws IOException;

    /**
     * Writes an object by value.
     *
     * @param o the object, may be null
     * @param declaredClass declared type of the argument or result
     * @param loopy loop detection state
     */
    void sendObject(Object o, String declaredClass, Loopy loopy) throws IOException;

    /**
     * Reads an object written by sendObject.
     *
     * @param declaredClass declared type of the argument or result
     * @param goldberg loop detection state
     */
    Object recvObject(String declaredClass, Goldberg goldberg) throws IOException;
}
