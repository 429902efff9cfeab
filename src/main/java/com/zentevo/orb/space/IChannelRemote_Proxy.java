package com.zentevo.orb.space;

import com.zentevo.orb.BaseProxy;

import horb.orb.HorbURL;

import java.io.IOException;

/**
 * Client stub for IChannelRemote: each call writes a method number and arguments through ioci,
 * then reads a status. The numbers must match IChannelRemote_Skeleton.dispatch.
 */
public class IChannelRemote_Proxy extends BaseProxy implements IChannelRemote {
   /**
    * Inheritance level of IChannelRemote, sent with every call.
    */
   protected short classNo = (short)(super.classNo+1);
   /**
    * Each row is {return type, method name, parameter types, method number}, as in the skeleton.
    */
   private static String[][] methodInfo = {{"void","__connect","java.lang.String,int","1000"},{"void","__subscribeToDataObj","java.lang.String[],int,com.zentevo.orb.space.ISubscriber,boolean","1004"},{"void","__unsubscribeToCtrlObj","com.zentevo.orb.space.ISubscriber,java.lang.String[],boolean","1003"},{"void","remotePublish_OneWay","byte[]","1002"},{"void","__disconnect","java.lang.String,int","1001"}};
   public IChannelRemote_Proxy(){ super(); }
   public IChannelRemote_Proxy(String oid) { super(oid); }
   /**
    * Supplies the remote interface name, so the caller only gives the URL, object id and
    * parameter.
    */
   public synchronized void _connect(HorbURL horbUrl, String objectId, Object param){
      _connect( horbUrl, "com.zentevo.orb.space.IChannelRemote", objectId, param );
   }
   public synchronized void __connect(String p0, int p1) throws com.zentevo.framework.TechnicalException
   {
      try {
         // Each call is synchronized, so only one request uses ioci at a time.
         methodStart();
         // Method 1000 must equal the number in methodInfo and in the skeleton's dispatch; the
         // sends below follow the parameter order.
         ioci.selectMethod(classNo, (short)1000);
         ioci.sendString(p0);
         ioci.sendInt(p1);
         kick();
      } catch (IOException e) {
         // The status try below is never reached on this path, so the method is ended here before
         // the failure is raised.
         ioci.methodEnd();
         throw new horb.orb.NetException(e);
      }

      try {
         // Reads the skeleton's status; a remote exception is rethrown through handleException,
         // and the finally always ends the method.
         ioci.recvStatus();
      } catch (horb.orb.RemoteException e) {
         throw handleException(e);
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void __disconnect(String p0, int p1)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1001);
         ioci.sendString(p0);
         ioci.sendInt(p1);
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
    * One-way: the skeleton sends no status, so the call ends once the request is sent.
    */
   public synchronized void remotePublish_OneWay(byte[] p0)
   {
      // No methodEnd in the catch: the finally ends the method on both paths, since no status is
      // read.
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1002);
         ioci.sendByteArray(p0);
         kick();
      } catch (IOException e) {
         throw new horb.orb.NetException(e);
      } finally {
         ioci.methodEnd();
      }
   }
   public synchronized void __unsubscribeToCtrlObj(ISubscriber p0, String[] p1, boolean p2)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1003);
         ioci.sendObject(p0,"com.zentevo.orb.space.ISubscriber",new horb.orb.Loopy());
         ioci.sendStringArray(p1);
         ioci.sendBoolean(p2);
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
   public synchronized void __subscribeToDataObj(String[] p0, int p1, ISubscriber p2, boolean p3)
   {
      try {
         methodStart();
         ioci.selectMethod(classNo, (short)1004);
         // The write order must be the order in which the skeleton reads the arguments for 1004.
         ioci.sendStringArray(p0);
         ioci.sendInt(p1);
         ioci.sendObject(p2,"com.zentevo.orb.space.ISubscriber",new horb.orb.Loopy());
         ioci.sendBoolean(p3);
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
    * Returns the shared static table, not a copy; a caller changing it changes it for every proxy.
    */
   public static String[][] getMethodInfo() { return methodInfo; }
}
