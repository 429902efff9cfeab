package com.zentevo.framework.server;

import com.zentevo.framework.IHandler;
import com.zentevo.orb.BaseProxy;

import horb.orb.HorbURL;

import java.io.IOException;

/**
 * Client stub for a remote Handler: each call writes a class number, a method number and the
 * arguments through ioci, then reads a status and a result. Handler_Skeleton serves the methods of
 * its own level (classNo 2) and hands a lower class number to SimpleStatefulObject_Skeleton
 * (classNo 1); the numbers must match both dispatch methods.
 */
public class Handler_Proxy extends BaseProxy implements IHandler {
   /**
    * Level of SimpleStatefulObject, for the methods only SimpleStatefulObject_Skeleton serves.
    */
   protected short superClassNo = (short)(super.classNo+1);
   /**
    * Level of Handler, for the methods Handler_Skeleton serves itself.
    */
   protected short classNo = (short)(super.classNo+2);
   public Handler_Proxy(){ super(); }
   public Handler_Proxy(String oid) { super(oid); }
   /**
    * Supplies the remote class name, so the caller only gives the URL, object id and parameter.
    */
   public synchronized void _connect(HorbURL horbUrl, String objectId, Object param){
      // The class name must be the server class that Handler_Skeleton serves. Another name would
      // bind a different skeleton with different numbering.
      _connect( horbUrl, "com.zentevo.framework.server.Handler", objectId, param );
   }
   /**
    * Every call is synchronized because all of them share the one ioci stream. Two calls
    * interleaved on one proxy would mix their requests and replies.
    */
   public synchronized com.zentevo.operatingmode.State getState()
   {
      try {
         // The send has its own try. If it fails no reply follows, so the method is ended here and
         // the receive block is never entered.
         methodStart();
         // Level 1, method 1001: getState is served by SimpleStatefulObject_Skeleton.
         ioci.selectMethod(superClassNo, (short)1001);
         // kick follows the last argument. The remote side reads the arguments in the order they
         // are written between selectMethod and kick.
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         // getState declares no exception, so NetException must be unchecked. It wraps the
         // IOException for the caller.
         throw new horb.orb.NetException(e);
      }

      try {
         // recvStatus turns a remote failure into a RemoteException before any result is read, so
         // the result is read only on success.
         ioci.recvStatus();
         com.zentevo.operatingmode.State __v=null;
              // The class name given must match the type the skeleton writes for this method.
              __v = (com.zentevo.operatingmode.State)ioci.recvObject("com.zentevo.operatingmode.State",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         // handleException returns the exception to throw. Throwing it here ends the method
         // without a return value on this path.
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         // The finally ends the method on every path of the receive, success or failure, so the
         // next call on this proxy can start.
         ioci.methodEnd();
      }
   }
   public synchronized void addError(String p0) throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         // 1003 at level 1 is addError, while the same number at level 2 is stop. The numbers of
         // the two levels overlap, so the level alone decides which method runs.
         ioci.selectMethod(superClassNo, (short)1003);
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
   public synchronized void addDegradation(String p0) throws com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(superClassNo, (short)1004);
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
   public synchronized void removeError() throws com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(superClassNo, (short)1005);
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
   public synchronized void removeDegradation() throws com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(superClassNo, (short)1006);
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
   public synchronized void replay(int p0) throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(superClassNo, (short)1007);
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
   public synchronized void init() throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         // 1011 at level 1 is init; at level 2 the same number is isDesignTime.
         ioci.selectMethod(superClassNo, (short)1011);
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
   public synchronized void dispose() throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         ioci.selectMethod(superClassNo, (short)1012);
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
   public synchronized void remove() throws com.zentevo.operatingmode.OperatingModeException,com.zentevo.framework.TechnicalException
   {
      try {
         methodStart();
         // remove() is 1015 at level 1, while the two-argument remove is 1027 at level 2.
         ioci.selectMethod(superClassNo, (short)1015);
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
    * Handler's own start (level 2), not SimpleStatefulObject's 1013.
    */
   public synchronized void start() throws com.zentevo.framework.TechnicalException,com.zentevo.operatingmode.OperatingModeException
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
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   /**
    * Handler's own stop (level 2), not SimpleStatefulObject's 1014.
    */
   public synchronized void stop() throws com.zentevo.framework.TechnicalException,com.zentevo.operatingmode.OperatingModeException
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
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized com.zentevo.framework.IHandler getContext()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1004);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         com.zentevo.framework.IHandler __v=null;
              __v = (com.zentevo.framework.IHandler)ioci.recvObject("com.zentevo.framework.IHandler",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized String getName()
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
   public synchronized String getTopic()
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
   public synchronized com.zentevo.framework.IService getService()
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
         com.zentevo.framework.IService __v=null;
              __v = (com.zentevo.framework.IService)ioci.recvObject("com.zentevo.framework.IService",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void setService(com.zentevo.framework.IService p0, com.zentevo.framework.Configurator p1) throws com.zentevo.framework.TechnicalException,com.zentevo.operatingmode.OperatingModeException
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1008);
         // The service is written before the configuration, and the skeleton must read them in
         // this same order.
         ioci.sendObject(p0,"com.zentevo.framework.IService",new horb.orb.Loopy());
         ioci.sendObject(p1,"com.zentevo.framework.Configurator",new horb.orb.Loopy());
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         // The declared TechnicalException and OperatingModeException reach the caller only
         // through handleException.
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void resolve(com.zentevo.framework.IHandler p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1009);
         ioci.sendObject(p0,"com.zentevo.framework.IHandler",new horb.orb.Loopy());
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
   public synchronized void save()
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
   public synchronized boolean isDesignTime()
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
         // The initial false is never returned, because a failed receive throws instead.
         boolean __v=false;
              __v = ioci.recvBoolean();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void setDesignTime(boolean p0)
   {
      try {
         methodStart();
         // Numbers at this level are not contiguous: 1012, 1013 and 1015 to 1018 have no method in
         // this proxy. Reusing one needs the skeleton's dispatch to agree.
         ioci.selectMethod(classNo, (short)1014);
         ioci.sendBoolean(p0);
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
    * Handler's own reset (level 2), not SimpleStatefulObject's 1010.
    */
   public synchronized void reset() throws com.zentevo.framework.TechnicalException,com.zentevo.operatingmode.OperatingModeException
   {
      try {
         methodStart();
         // 1020 to 1022 are also unused here, and the numbering resumes at 1023 with getConfig.
         ioci.selectMethod(classNo, (short)1019);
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
   public synchronized com.zentevo.framework.Configurator getConfig()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1023);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         com.zentevo.framework.Configurator __v=null;
              __v = (com.zentevo.framework.Configurator)ioci.recvObject("com.zentevo.framework.Configurator",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void setConfig(com.zentevo.framework.Configurator p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1024);
         // The whole configuration tree goes as a single object argument.
         ioci.sendObject(p0,"com.zentevo.framework.Configurator",new horb.orb.Loopy());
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
   public synchronized void addStatistic(int p0, String p1, String p2)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1025);
         // Arguments go in declaration order, the int and then the two strings, and the skeleton
         // must read them the same way.
         ioci.sendInt(p0);
         ioci.sendString(p1);
         ioci.sendString(p2);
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
   public synchronized void add(Object p0, Object p1)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1026);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         ioci.sendObject(p1,"java.lang.Object",new horb.orb.Loopy());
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
   public synchronized void remove(Object p0, Object p1)
   {
      try {
         methodStart();
         // This overloads the no-argument remove, and only the level and the number tell the two
         // apart on the wire.
         ioci.selectMethod(classNo, (short)1027);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         ioci.sendObject(p1,"java.lang.Object",new horb.orb.Loopy());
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
   public synchronized boolean contains(Object p0, Object p1)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1028);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         ioci.sendObject(p1,"java.lang.Object",new horb.orb.Loopy());
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         boolean __v=false;
              __v = ioci.recvBoolean();
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized Object getObject(Object p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1029);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         Object __v=null;
              __v = (Object)ioci.recvObject("java.lang.Object",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void setObject(Object p0, Object p1)
   {
      try {
         methodStart();
         // The two- and three-argument setObject differ on the wire only by their numbers, 1030
         // and 1031.
         ioci.selectMethod(classNo, (short)1030);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         ioci.sendObject(p1,"java.lang.Object",new horb.orb.Loopy());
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
   public synchronized void setObject(Object p0, Object p1, Object p2)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1031);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         ioci.sendObject(p1,"java.lang.Object",new horb.orb.Loopy());
         ioci.sendObject(p2,"java.lang.Object",new horb.orb.Loopy());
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
   public synchronized com.zentevo.data.IData getData(Object p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1032);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         com.zentevo.data.IData __v=null;
              __v = (com.zentevo.data.IData)ioci.recvObject("com.zentevo.data.IData",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void setData(Object p0, com.zentevo.data.IData p1)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1033);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         ioci.sendObject(p1,"com.zentevo.data.IData",new horb.orb.Loopy());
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
   public synchronized String getStringValue(String p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1034);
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
   public synchronized com.zentevo.data.IData getDataValue(String p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1035);
         ioci.sendString(p0);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         com.zentevo.data.IData __v=null;
              __v = (com.zentevo.data.IData)ioci.recvObject("com.zentevo.data.IData",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void setStringValue(String p0, String p1)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1036);
         ioci.sendString(p0);
         ioci.sendString(p1);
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
   public synchronized void setDataValue(String p0, com.zentevo.data.IData p1)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1037);
         ioci.sendString(p0);
         ioci.sendObject(p1,"com.zentevo.data.IData",new horb.orb.Loopy());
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
   public synchronized String[] getNamedValues()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1038);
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
   public synchronized java.util.Map getMap()
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1039);
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         java.util.Map __v=null;
              __v = (java.util.Map)ioci.recvObject("java.util.Map",new horb.orb.Goldberg());
         return __v;
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized java.util.Map getMap(Object p0)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1040);
         ioci.sendObject(p0,"java.lang.Object",new horb.orb.Loopy());
         kick();
      } catch (IOException e) {
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         ioci.recvStatus();
         java.util.Map __v=null;
              __v = (java.util.Map)ioci.recvObject("java.util.Map",new horb.orb.Goldberg());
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
    * Both arrays are sent with sendStringArray, as the skeleton's stub1041 reads them.
    */
   public synchronized void setBlockValue(String[] p0, String[] p1)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1041);
         ioci.sendStringArray(p0);
         ioci.sendStringArray(p1);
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
}
