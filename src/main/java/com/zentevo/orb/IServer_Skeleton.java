/*
 * Server-side HORB skeleton for IServer. It reads a method number, runs the matching IServer call
 * and writes the outcome back on the same IOCI channel. dispatch picks a stub by method number.
 * Each stub reads its arguments, calls the object held in server, and replies with a status and
 * then either the result or the failure. The server object is created by reflection in
 * createObject or supplied once through setObject. Client-end and release notifications are
 * forwarded to it only when it implements the matching HORB hook interface. The stubs write in the
 * order IServer_Proxy reads.
 */
package com.zentevo.orb;

import java.io.IOException;

public class IServer_Skeleton implements horb.orb.Skeleton
{
  /**
   * Reported by getMajorVersion, and minor by getMinorVersion.
   */
  public static final short major=0;
  public static final short minor=0;
  protected short classNo = 1;
  /**
   * Cleared to false at the start of each dispatch, and dispatch returns its value.
   */
  private boolean constructorFail;
  /**
   * Represents the server implementation
   */
  IServer server;

  public short getMajorVersion() { return major; }
  public short getMinorVersion() { return minor; }
  public Object getObject() { return server; }
  /**
   * Only the first object is kept; later calls leave server unchanged. An object that is not an
   * IServer fails the cast with ClassCastException.
   */
  public void setObject(Object p) throws horb.orb.HORBException{
    if( server==null ) server = (IServer)p;
  }
  /**
   * __ret follows the progress of the call: 4 before the server method is reached, 3 while it
   * runs, 0 once it returns. The same value is sent as the status on failure. Here __ret becomes 3
   * before anything can throw, so a failure takes the exception branch and the client sees status
   * 3 and the exception object.
   */
  private void stub1000(horb.orb.IOCI ioci) throws IOException {
    String __v=null;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getURL();
        __ret=0;
      // A failure while writing the success reply is only printed. It does not fall into the outer
      // catch, which would otherwise send a second status on the same channel.
      try {
        ioci.sendStatus(__ret);
        ioci.sendString(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      // The status sent is whatever stage __ret had reached when the throwable arose.
      ioci.sendStatus(__ret);
      // Stage 4 means the arguments could not be read, so only the throwable's text is sent and
      // the stack trace is always printed. Later stages send the exception itself and print only
      // when debugging.
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      // Pushes the error reply out so the waiting proxy can finish recvStatus.
      ioci.kick();
    }
  }
  /**
   * Same flow as stub1000 for getProtocol, replying with a string.
   */
  private void stub1001(horb.orb.IOCI ioci) throws IOException {
    String __v=null;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getProtocol();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendString(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Replies with sendInt, so the client must read with recvInt.
   */
  private void stub1002(horb.orb.IOCI ioci) throws IOException {
    int __v=0;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getPort();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendInt(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Same flow as stub1000 for getHostAddress.
   */
  private void stub1003(horb.orb.IOCI ioci) throws IOException {
    String __v=null;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getHostAddress();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendString(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * The argument is read while __ret is still 4. Example: if recvObject throws, the client
   * receives status 4 followed by the throwable's text rather than an exception object.
   */
  private void stub1004(horb.orb.IOCI ioci) throws IOException {
    short __ret=4;
    try {
      Boolean p0=null;p0 = (Boolean)ioci.recvObject("java.lang.Boolean",new horb.orb.Goldberg());
      // Set only after the argument is in hand, so a failure inside setDNSAddressing reports
      // status 3.
      __ret=3;
        ((IServer)getObject()).setDNSAddressing(p0);
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Writes the result with sendObject and the class name, which the proxy reads with recvObject.
   */
  private void stub1005(horb.orb.IOCI ioci) throws IOException {
    Boolean __v=null;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getDNSAddressing();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendObject(__v,"java.lang.Boolean",new horb.orb.Loopy());
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Same flow as stub1000 for getHostName.
   */
  private void stub1006(horb.orb.IOCI ioci) throws IOException {
    String __v=null;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getHostName();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendString(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Same flow as stub1000 for getHostIP.
   */
  private void stub1007(horb.orb.IOCI ioci) throws IOException {
    String __v=null;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getHostIP();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendString(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Reads the int argument before moving to stage 3, as stub1004 does.
   */
  private void stub1008(horb.orb.IOCI ioci) throws IOException {
    short __ret=4;
    try {
      int p0=0;p0 = (int)ioci.recvInt();
      __ret=3;
        ((IServer)getObject()).setPort(p0);
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Reads the string argument before moving to stage 3.
   */
  private void stub1009(horb.orb.IOCI ioci) throws IOException {
    short __ret=4;
    try {
      String p0=null;p0 = (String)ioci.recvString();
      __ret=3;
        ((IServer)getObject()).setProtocol(p0);
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * A void call: on success only status 0 is sent, with no value after it.
   */
  private void stub1010(horb.orb.IOCI ioci) throws IOException {
    short __ret=4;
    try {
      __ret=3;
        ((IServer)getObject()).init();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Same flow as stub1010 for start.
   */
  private void stub1011(horb.orb.IOCI ioci) throws IOException {
    short __ret=4;
    try {
      __ret=3;
        ((IServer)getObject()).start();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Same flow as stub1010 for stop.
   */
  private void stub1012(horb.orb.IOCI ioci) throws IOException {
    short __ret=4;
    try {
      __ret=3;
        ((IServer)getObject()).stop();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Same flow as stub1010 for dispose.
   */
  private void stub1013(horb.orb.IOCI ioci) throws IOException {
    short __ret=4;
    try {
      __ret=3;
        ((IServer)getObject()).dispose();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Reads the string argument, calls getClassName and sends the string result. A failed read gives
   * status 4, and a failure inside getClassName gives status 3.
   */
  private void stub1014(horb.orb.IOCI ioci) throws IOException {
    String __v=null;short __ret=4;
    try {
      String p0=null;p0 = (String)ioci.recvString();
      __ret=3;
        __v = ((IServer)getObject()).getClassName(p0);
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendString(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }
  /**
   * Sends the whole result array in one sendStringArray call.
   */
  private void stub1015(horb.orb.IOCI ioci) throws IOException {
    String[] __v=null;short __ret=4;
    try {
      __ret=3;
        __v = ((IServer)getObject()).getObjects();
        __ret=0;
      try {
        ioci.sendStatus(__ret);
        ioci.sendStringArray(__v);
        ioci.kick();
      } catch (Exception e) {
          e.printStackTrace();
      }
    } catch (Throwable t) {
      ioci.sendStatus(__ret);
      if (__ret==4) {
        t.printStackTrace();
        ioci.sendString(t.toString());
      } else {
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
      }
      ioci.kick();
    }
  }

  /**
   * Chooses the stub by methodNo alone. Each case hands the same ioci to one stub, which writes
   * its own reply. Example: methodNo 1002 runs stub1002 and the client gets status 0 and an int.
   */
  public boolean dispatch(horb.orb.IOCI ioci,short classNo,short methodNo)
      throws IOException
  {
    constructorFail = false;

    switch(methodNo) {
      case 1012: stub1012(ioci);break;
      case 1013: stub1013(ioci);break;
      case 1011: stub1011(ioci);break;
      case 1010: stub1010(ioci);break;
      case 1009: stub1009(ioci);break;
      case 1008: stub1008(ioci);break;
      case 1007: stub1007(ioci);break;
      case 1006: stub1006(ioci);break;
      case 1005: stub1005(ioci);break;
      case 1004: stub1004(ioci);break;
      case 1003: stub1003(ioci);break;
      case 1002: stub1002(ioci);break;
      case 1001: stub1001(ioci);break;
      case 1000: stub1000(ioci);break;
      case 1015: stub1015(ioci);break;
      case 1014: stub1014(ioci);break;
      // Answers with status 0 without calling the server object, so it works even when server is
      // null.
      case 999: // hidden ping method
          ioci.sendStatus((short)0);
          ioci.kick();
          break;
      default:
        // Any number not listed, for example 1016, gets status 2 and no value.
        ioci.sendStatus((short)2); // send Error
        ioci.kick();
        break;
    }
    return constructorFail;
  }
  /**
   * Builds IServer_Impl through its no-argument constructor by reflection. If that fails, status
   * 11 and the exception go to the client, and the previous value of server, null unless setObject
   * ran, is returned.
   */
  public Object createObject(short classno,horb.orb.IOCI ioci)
    throws IOException
  {
    try {
      server=(IServer)java.lang.Class.forName("com.zentevo.orb.IServer_Impl").newInstance();
    } catch (Throwable t) {
        ioci.sendStatus((short)11);
        if (horb.orb.HORBServer.debugging()) t.printStackTrace();
        ioci.sendException(t);
        ioci.kick();
    }
    // The caller receives the same reference the stubs will use.
    return server; 
  }

  /**
   * Passes the connection text to the server only if it implements HasClientEndHook. Any throwable
   * from the hook is swallowed so it cannot reach the caller.
   */
  public synchronized void clientEndHook (String connectionInfo) {
    try {
       if (server!=null && server instanceof horb.orb.HasClientEndHook) {
        ((horb.orb.HasClientEndHook)server)._clientEndHook(connectionInfo);
       }
    } catch (Throwable t) { /* ignore exception */ }
  }

  /**
   * Forwards the release notice only to servers implementing HasObjectReleasedHook, again
   * swallowing any throwable.
   */
  public synchronized void objectReleasedHook() {
     try {
        if (server!=null && server instanceof horb.orb.HasObjectReleasedHook) {
           ((horb.orb.HasObjectReleasedHook)server)._objectReleasedHook();
        }
     } catch (Throwable t) { /* ignore exception */ }
  }
  /**
   * Returns the static table itself, so changes made by a caller are shared.
   */
  public static String[][] getMethodInfo() { return methodInfo; }

    /**
     * Same rows as in IServer_Proxy: return type, name, parameter type and method number. Each
     * number here has a case in dispatch.
     */
    private static String[][] methodInfo = {{"void","start","void","1011"},{"void","init","void","1010"},{"void","setProtocol","java.lang.String","1009"},{"void","setPort","int","1008"},{"java.lang.String","getHostIP","void","1007"},{"java.lang.String","getHostName","void","1006"},{"java.lang.Boolean","getDNSAddressing","void","1005"},{"void","setDNSAddressing","java.lang.Boolean","1004"},{"java.lang.String","getHostAddress","void","1003"},{"int","getPort","void","1002"},{"java.lang.String","getProtocol","void","1001"},{"java.lang.String","getURL","void","1000"},{"java.lang.String[]","getObjects","void","1015"},{"java.lang.String","getClassName","java.lang.String","1014"},{"void","dispose","void","1013"},{"void","stop","void","1012"}};
}
