/*
 * Serves remote calls on a SimpleStatefulObject for the HORB runtime: dispatch takes a method
 * number, picks the matching private stub, and that stub reads any argument from the IOCI
 * connection, calls the target and writes a status back (and, for getState, the result). Every
 * dispatched stub follows one protocol, where a local status value records how far the call got,
 * so a failure reports whether it came while reading arguments or inside the target. The target is
 * set once through setObject and shared by the stubs and both hooks. getMethodInfo publishes a
 * table whose method numbers match the dispatch cases.
 */
package com.zentevo.operatingmode;

import horb.orb.Goldberg;
import horb.orb.HORBException;
import horb.orb.HORBServer;
import horb.orb.HasClientEndHook;
import horb.orb.HasObjectReleasedHook;
import horb.orb.IOCI;
import horb.orb.Loopy;
import horb.orb.Skeleton;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implements the HORB Skeleton contract, so the runtime drives it through setObject, dispatch,
 * createObject and the two hooks rather than calling the stubs directly.
 */
public class SimpleStatefulObject_Skeleton
        implements Skeleton
{
  /**
   * Reported unchanged by getMajorVersion and getMinorVersion.
   */
  public static final short major = 0; 
  public static final short minor = 0; 

  /**
   * Not read anywhere in this class; createObject's parameter of the same name shadows it.
   */
  protected short classNo = 1;
  /**
   * Holds the value dispatch returns; dispatch resets it to false on entry and no code here sets
   * it to true.
   */
  private boolean constructorFail;
  /**
   * Package-private and typed to the concrete class, so the stubs can call its methods after
   * casting the result of getObject.
   */
  SimpleStatefulObject target;

  /**
   * Each row holds return type, method name, parameter type and method number, for example
   * {"void", "replay", "int", "1007"} means replay takes one int and is reached through dispatch
   * case 1007.
   */
  private static String[][] methodInfo = { 
      {"void", "init", "void", "1011" },
	{"void", "reset", "void", "1010" },
	{"void", "replay", "int", "1007" },
	{"void", "removeDegradation", "void", "1006" },
	{"void", "removeError", "void", "1005" },
	{"void", "addDegradation", "java.lang.String", "1004" },
	{"void", "addError", "java.lang.String", "1003" },
	{"com.zentevo.operatingmode.State", "getState", "void", "1001" },
	{"void", "remove", "void", "1015" },
	{"void", "stop", "void", "1014" },
	{"void", "start", "void", "1013" },
	{"void", "dispose", "void", "1012" }
  };

  /**
   * Constant versions of this skeleton, taken from the static fields above.
   */
  public short getMajorVersion() { return major; }
  public short getMinorVersion() { return minor; }

  /**
   * Gets the target object of the skeleton.
   */
  public Object getObject() { return target; }

  /**
   * Sets the target object of the skeleton.
   */
  public void setObject(Object o) throws HORBException { 
    // Only the first non-null object is kept; later calls are ignored, and a
    // non-SimpleStatefulObject argument fails here with a ClassCastException.
    if (target == null) {
      target = (SimpleStatefulObject)o; 
    }
  }

  // Skeleton for getState
  private void stub1001(IOCI ioci) throws IOException
  {
    // Status stays 4 until every argument has been read, so a failure in argument reading is
    // reported as 4.
    int status = 4;

    try
    {
      // No argument to read, so the status moves straight to 3, meaning any failure from now on
      // comes from the target call.
      status = 3;
      com.zentevo.operatingmode.State ret_value;
      // If setObject was never called, getObject returns null and this line throws a
      // NullPointerException, which the outer catch reports with status 3 through sendException.
      ret_value = (com.zentevo.operatingmode.State)(((SimpleStatefulObject )this.getObject()).getState());
      // Set only after the target returned normally; the success status is written before the
      // result value so the caller reads them in that order.
      status = 0;
      try {
        ioci.sendStatus((short) status);
        // The State result is serialized as an object of the named class, using a new Loopy
        // instance for this single send.
        ioci.sendObject(ret_value, "com.zentevo.operatingmode.State", new Loopy());
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      // The status written first tells the caller which kind of error payload follows.
      ioci.sendStatus((short) status);

      // With status 4 the call failed before reaching the target, so only the exception's text is
      // sent and the trace is always printed.
      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        // Failures from the target are printed only when the server is in debug mode, and the
        // exception object itself is sent back.
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      // Flushes the error reply; the IOException that any of these sends can throw leaves the stub
      // and propagates out of dispatch.
      ioci.kick(); 
      return;
    }
  }

  // Skeleton for addError
  private void stub1003(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      java.lang.String arg0;
      // Reading the single String argument is the only step that can fail while status is still 4.
      arg0 = (java.lang.String)ioci.recvString();
      // From here a failure means the argument was read and the target call or reply failed.
      status = 3;
      ((SimpleStatefulObject )this.getObject()).addError(arg0);
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for addDegradation
  private void stub1004(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      java.lang.String arg0;
      // Same argument protocol as addError: one String read, then the status moves to 3 before
      // calling the target.
      arg0 = (java.lang.String)ioci.recvString();
      status = 3;
      ((SimpleStatefulObject )this.getObject()).addDegradation(arg0);
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for removeError
  private void stub1005(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      // No argument to read, so status goes to 3 before the call; the reply is a bare status with
      // no payload.
      status = 3;
      ((SimpleStatefulObject )this.getObject()).removeError();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for removeDegradation
  private void stub1006(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).removeDegradation();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for replay
  private void stub1007(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      int arg0;
      // Reads one int for replay; a failed read leaves status at 4 and the error goes back as
      // text.
      arg0 = (int)ioci.recvInt();
      status = 3;
      ((SimpleStatefulObject )this.getObject()).replay(arg0);
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for writeExternal
  private void stub1008(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {

      ObjectOutput arg0;
      arg0 = (ObjectOutput)ioci.recvObject("java.io.ObjectOutput", new Goldberg());
      status = 3;
      ((SimpleStatefulObject )this.getObject()).writeExternal(arg0);
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for readExternal
  private void stub1009(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {

      ObjectInput arg0;
      arg0 = (ObjectInput)ioci.recvObject("java.io.ObjectInput", new Goldberg());
      status = 3;
      ((SimpleStatefulObject )this.getObject()).readExternal(arg0);
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for reset
  private void stub1010(IOCI ioci) throws IOException
  {
    // Same no-argument pattern: status 4, then 3 around the target call, then 0 with no return
    // value sent.
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).reset();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for init
  private void stub1011(IOCI ioci) throws IOException
  {
    // init follows the no-argument pattern, and a failure inside the target is sent back as the
    // exception object.
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).init();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for dispose
  private void stub1012(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).dispose();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for start
  private void stub1013(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).start();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for stop
  private void stub1014(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).stop();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for remove
  private void stub1015(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).remove();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for preStart
  private void stub1018(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).preStart();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  // Skeleton for doRemove
  private void stub1021(IOCI ioci) throws IOException
  {
    int status = 4;

    try
    {
      status = 3;
      ((SimpleStatefulObject )this.getObject()).doRemove();
      status = 0;
      try {
        ioci.sendStatus((short) status);
        ioci.kick();
          }
      catch (Exception e3) {
        e3.printStackTrace();
      }
    }
    catch (Throwable e) {
      ioci.sendStatus((short) status);

      if (status == 4) {
        e.printStackTrace();
        ioci.sendString(e.toString());
      }
      else {
        if (HORBServer.debugging())
          e.printStackTrace();
        ioci.sendException(e);
      }

      ioci.kick(); 
      return;
    }
  }

  /**
   * Dispatches a call from the rpc loop
   */
  public boolean dispatch(IOCI ioci, short objno, short methodno) throws IOException {
    // Cleared on every call, so a value set during an earlier dispatch cannot carry over to this
    // one.
    constructorFail = false;

    switch (methodno) {
      // Replies with success status 0 without touching the target, so it works even before
      // setObject has been called.
      case 999:
        ioci.sendStatus((short) 0);
        ioci.kick();
        break;



      // Each case number matches the fourth column of methodInfo and calls the stub of the same
      // number.
      case 1001:
        stub1001(ioci);
        break;



      case 1003:
        stub1003(ioci);
        break;



      case 1004:
        stub1004(ioci);
        break;



      case 1005:
        stub1005(ioci);
        break;



      case 1006:
        stub1006(ioci);
        break;



      case 1007:
        stub1007(ioci);
        break;



      case 1010:
        stub1010(ioci);
        break;



      case 1011:
        stub1011(ioci);
        break;



      case 1012:
        stub1012(ioci);
        break;



      case 1013:
        stub1013(ioci);
        break;



      case 1014:
        stub1014(ioci);
        break;



      case 1015:
        stub1015(ioci);
        break;



      // Any number without a case, including numbers in the 1000 range that no case lists, gets
      // status 2 and no payload.
      default:
        ioci.sendStatus((short)2);
        ioci.kick();
    }

    // Returns the flag reset at the top, which nothing in the switch changes.
    return constructorFail;
  }

  /**
   * Ignores both the class number and the connection and returns null, so no object is created
   * through this skeleton.
   */
  public Object createObject(short classNo, IOCI ioci) throws IOException {

    return null;
  }


	/**
	 * Synchronized on the skeleton, so this hook and objectReleasedHook never run at the same
	 * time; the hook is forwarded only when the target implements HasClientEndHook.
	 */
	synchronized public void clientEndHook(String client)
	{
		try 
		{
			// Any Throwable from the target's hook is caught below and dropped, so hook failures
			// never reach the runtime that called this method.
			if(target != null && (target instanceof HasClientEndHook))
				((HasClientEndHook)target)._clientEndHook(client);
		}
		catch(Throwable t) 
		{
		}
	}


	/**
	 * Forwarded only when a target is set and implements HasObjectReleasedHook; as with
	 * clientEndHook, every Throwable is swallowed.
	 */
	synchronized public void objectReleasedHook()
	{
		try 
		{
			if(target != null && (target instanceof HasObjectReleasedHook))
				((HasObjectReleasedHook)target)._objectReleasedHook();
		}
		catch(Throwable t) 
		{
		}
	}

	/**
	 * Returns the static array itself, not a copy, so a caller that edits a row changes the table
	 * for every user of this class.
	 */
	public static String[][] getMethodInfo() { return methodInfo; }
};
