/*
 * Client-side HORB proxy for IServer. Each interface method becomes a numbered remote call over
 * the ioci channel held by BaseProxy, and the reply is read back into a Java value. Every call
 * runs in two phases. The first phase runs methodStart, selectMethod with this class number and
 * the method's number, then any arguments, then kick. The second phase reads recvStatus and then
 * the typed result. ioci.methodEnd runs on both the send-failure path and the reply path. The
 * public calls are synchronized on the proxy, so one exchange at a time uses the channel.
 * IServer_Skeleton writes the status and value in the same order this class reads them.
 */
package com.zentevo.orb;

import horb.orb.HorbURL;

import java.io.IOException;

public class IServer_Proxy extends BaseProxy implements IServer {
   /**
    * Hides BaseProxy's classNo with a value one above it, and every selectMethod call here sends
    * this field rather than the inherited one.
    */
   protected short classNo = (short)(super.classNo+1);
   /**
    * Each row holds the return type, method name, parameter type ("void" when there is none) and
    * the method number as text. The numbers match the constants passed to selectMethod below, for
    * example getPort is 1002.
    */
   private static String[][] methodInfo = {{"void","start","void","1011"},{"void","init","void","1010"},{"void","setProtocol","java.lang.String","1009"},{"void","setPort","int","1008"},{"java.lang.String","getHostIP","void","1007"},{"java.lang.String","getHostName","void","1006"},{"java.lang.Boolean","getDNSAddressing","void","1005"},{"void","setDNSAddressing","java.lang.Boolean","1004"},{"java.lang.String","getHostAddress","void","1003"},{"int","getPort","void","1002"},{"java.lang.String","getProtocol","void","1001"},{"java.lang.String","getURL","void","1000"},{"java.lang.String[]","getObjects","void","1015"},{"java.lang.String","getClassName","java.lang.String","1014"},{"void","dispose","void","1013"},{"void","stop","void","1012"}};
   public IServer_Proxy(){ super(); }
   /**
    * The object id is handed unchanged to BaseProxy.
    */
   public IServer_Proxy(String oid) { super(oid); }
   @Override
   public synchronized void _connect(HorbURL horbUrl, String objectId, Object param){
      _connect( horbUrl, "com.zentevo.orb.IServer", objectId, param );
   }
   /**
    * Remote call number 1000 with no arguments. If an IOException hits while sending, the finally
    * block below has not been entered yet, so methodEnd is called by hand before it is wrapped in
    * NetException. Once kick has gone out, the status is read first and then the string.
    */
   public synchronized String getURL()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1000);
         kick();
      } catch (IOException e) {
         // Releases the call state here because the second try's finally is not reached when
         // sending fails.
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         // Must come before recvString, because the skeleton writes the status ahead of the value.
         // A non-zero status shows up as horb.orb.RemoteException.
         ioci.recvStatus();
         String __v=null;
              __v = ioci.recvString();
         return __v;
      } catch (horb.orb.RemoteException e) {
         // The exception that handleException returns is thrown, which lets the BaseProxy logic
         // decide what the caller sees.
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         // Runs whether the reply was read, failed remotely or failed on I/O, so the channel is
         // released after every reply phase.
         ioci.methodEnd();
      }
   }
   /**
    * Same two-phase exchange as getURL, using method number 1001.
    */
   public synchronized String getProtocol()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1001);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         String __v=null;
              __v = ioci.recvString();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Example: selectMethod(classNo, 1002) makes the skeleton run stub1002, which sends status 0
    * and then an int. recvStatus consumes the status and recvInt the port.
    */
   public synchronized int getPort()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1002);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         // Starts at 0 only so the variable is definitely assigned. The value actually returned
         // always comes from recvInt.
         int __v=0;
              __v = ioci.recvInt();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Method number 1003. The reply is read as a status followed by a string.
    */
   public synchronized String getHostAddress()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1003);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         String __v=null;
              __v = ioci.recvString();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * The only argument is written between selectMethod and kick, so it travels in the same
    * request. stub1004 reads it back with recvObject using the same "java.lang.Boolean" class
    * name.
    */
   public synchronized void setDNSAddressing(Boolean p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1004);
         ioci.sendObject(p0,"java.lang.Boolean",new horb.orb.Loopy());
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      // A void call still waits for the status, so remote failures surface here instead of being
      // lost.
      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * The result comes back as an object typed by class name, not as a primitive, which mirrors
    * sendObject in stub1005.
    */
   public synchronized Boolean getDNSAddressing()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1005);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         Boolean __v=null;
              __v = (Boolean)ioci.recvObject("java.lang.Boolean",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Method number 1006, read back as a string.
    */
   public synchronized String getHostName()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1006);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         String __v=null;
              __v = ioci.recvString();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Method number 1007, read back as a string.
    */
   public synchronized String getHostIP()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1007);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         String __v=null;
              __v = ioci.recvString();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * The int is written with sendInt and read on the other side by recvInt in stub1008. The reply
    * carries only a status.
    */
   public synchronized void setPort(int p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1008);
         ioci.sendInt(p0);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Sends the protocol text as the single argument of method 1009.
    */
   public synchronized void setProtocol(String p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1009);
         ioci.sendString(p0);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Nothing in this body throws the declared OperatingModeException or TechnicalException itself.
    * They can reach the caller only through the exception that handleException returns.
    */
   public synchronized void init() throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1010);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Method number 1011, with no arguments and only a status in the reply.
    */
   public synchronized void start() throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1011);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Method number 1012. Structure is identical to start.
    */
   public synchronized void stop() throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1012);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Method number 1013. Structure is identical to start.
    */
   public synchronized void dispose() throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1013);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * The only call with both an argument and a result. The string is sent before kick, and after
    * the status a string comes back, matching stub1014.
    */
   public synchronized String getClassName(String p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1014);
         ioci.sendString(p0);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         String __v=null;
              __v = ioci.recvString();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * The result arrives as a whole string array through recvStringArray, paired with
    * sendStringArray in stub1015.
    */
   public synchronized String[] getObjects() throws com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1015);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         String[] __v=null;
              __v = ioci.recvStringArray();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public void _sendInstance(horb.orb.IOCI p0,Object p1,horb.orb.Loopy p2,byte p3)
      throws horb.orb.HORBException,IOException
    {  }
   public Object _recvInstance(horb.orb.IOCI p0,Object p1,boolean p2,horb.orb.Goldberg p3,byte p4)
      throws horb.orb.HORBException,IOException
   { return null; }
   /**
    * Returns the static table itself, so any change a caller makes to it is seen by every later
    * caller.
    */
   public static String[][] getMethodInfo() { return methodInfo; }
}
