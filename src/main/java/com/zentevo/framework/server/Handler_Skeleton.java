/*
 * Serves remote calls on one Handler for the HORB ORB. dispatch receives a connection, a class
 * number and a method number; it hands lower class numbers to the parent skeleton and otherwise
 * picks the stub for that method number. Each stub reads its arguments from the connection, calls
 * the matching method on the Handler held in the object field, then writes a status and any
 * result, and ends the reply with kick(). The Handler must exist first: createObject builds it
 * through stub1000, or setObject installs one while the field is still empty. Status values mark
 * where a call ended: 0 when done, 4 while reading arguments, 3 during the Handler call, 11 during
 * construction and 2 for an unknown method number.
 */
package com.zentevo.framework.server;

import com.zentevo.framework.FCHMIConfig;
import com.zentevo.operatingmode.SimpleStatefulObject_Skeleton;

import horb.orb.Skeleton;

import java.io.IOException;
import java.net.SocketException;

/**
 * skeleton class for Handler. Direct calls all public constructor and methods.
 */
public class Handler_Skeleton extends SimpleStatefulObject_Skeleton implements Skeleton {
/**
 * Version pair reported through getMajorVersion and getMinorVersion. Both are compile-time
 * constants, so every instance of this skeleton reports 0 and 0, and changing the reported version
 * means editing these two fields.
 */
public static final short major = 0;
public static final short minor = 0;

public short getMajorVersion() {
    return major;
}

public short getMinorVersion() {
    return minor;
}
/**
 * This field shadows the parent's classNo. Inside this initializer, super.classNo reads the parent
 * skeleton's field, so this skeleton's number is exactly one higher, and dispatch routes any class
 * number below it to the parent. For example, if the parent's number were 1, this one is 2, and
 * calls with c equal to 0 or 1 go to super.dispatch while c equal to 2 is handled here.
 */
protected short classNo = (short)(super.classNo + 1);

/**
 * Returns the held Handler typed as Object. It is null before createObject or setObject has run,
 * and after a failed construction. Stubs cast it to Handler and call through it, so with no target
 * the call fails with a NullPointerException that the stub reports with status 3; stub1002 instead
 * logs it and still answers 0.
 */
public Object getObject() {
  return object;
}
    /**
     * Installs the target only while none is held, so the first object wins and any later call
     * leaves the field unchanged without an error. The cast sits inside the if, so a non-Handler
     * argument throws ClassCastException only when the field is still null.
     */
    public void setObject(Object object) throws horb.orb.HORBException {
        if (this.object == null)
            this.object = (Handler)object;
  }
/**
 * The single target that every stub acts on. stub1000 and setObject write it, and stub1000 clears
 * it when construction fails. getObject and both lifecycle hooks read it.
 */
Handler object;

    /**
     * Runs Handler's no-argument constructor for createObject. A successful construction writes
     * nothing to the connection and leaves the new instance in object for createObject to return.
     * A failure sends status 11 and the exception, then clears the target.
     */
    private void stub1000(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            // The starting 4 is overwritten before anything can throw. A failed construction
            // therefore always reports 11 and always takes the exception-sending path, never the
            // text-only stage-4 reply the other stubs use.
            task = 11;
            object = new Handler();
            // allocation complete
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (horb.orb.HORBServer.debugging())
                throwable.printStackTrace();
            // The exception object itself is sent back. Its stack trace is printed here only when
            // the ORB server reports that debugging is on.
            ioci.sendException(throwable);
            ioci.kick();
            // Cleared after the error reply is written. This also drops any earlier target, so
            // createObject returns null for a failed construction instead of a stale Handler.
            object = null;
            return;
        }
    }

    private void stub1001(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        com.zentevo.framework.IService service = (com.zentevo.framework.IService)ioci.recvObject("com.zentevo.framework.IService", new horb.orb.Goldberg());

            task = 11;
            object = new Handler(service);
            // allocation complete
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1002(horb.orb.IOCI ioci) throws java.io.IOException {
        // task records how far the call got: 4 until the arguments are read, 3 once the Handler
        // method is running, and 0 once the reply is being written. The outer catch sends
        // whichever value it holds, so the client can tell a bad request from a failing Handler
        // call. This stub reads no arguments, so it never reports 4.
        int task = 4;
        try {
            task = 3;

      // The target is held in a final local so the anonymous Thread subclass below can capture it.
      // A null target is not caught here; it surfaces as a NullPointerException inside run, where
      // it is logged like any other Exception.
      final Handler target = (Handler)getObject();
      // The Thread object only wraps the call. run() is invoked directly below instead of start(),
      // so Handler.start executes on the dispatching thread, and the status reply is not written
      // until it returns.
      Thread t = new Thread("startMethod") {
    	  public void run() {
			try {
				target.start();
			} catch (Exception e) {
				// An Exception from Handler.start is logged here and swallowed, so the client
				// still receives status 0. Only an Error escapes run; it reaches the outer catch
				// and is reported with status 3.
				Handler_Skeleton.cat.error("DBug[000-00] " +
						e);
				return;
			}
    	  }
      };
      t.setPriority(Thread.NORM_PRIORITY);
      // runs synchronously in the calling thread
      t.run();

            // On success, status 0 is always written first, then the return value if the method
            // has one, and kick() ends the reply.
            task = 0;
            // Failures while writing the reply are printed and stop here. They never reach the
            // outer catch, so no second status is written on the same connection for this call.
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            // Error reply: the status says which stage failed. At stage 4, the stack trace is
            // always printed and only the exception's text is sent. At later stages, the exception
            // object itself is sent, and the trace is printed only when the ORB server is in
            // debugging mode.
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1003(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).stop();
            // After stop returns, the auto-load setting for the handler's topic is cleared, but
            // only when it is currently set. If stop throws, this step is skipped and the client
            // gets status 3 with the setting left as it was. getTopic is read again for both the
            // check and the update.
            if (FCHMIConfig.isAutoLoad(((Handler)getObject()).getTopic()))
               FCHMIConfig.setAutoLoad(((Handler)getObject()).getTopic(), false);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1004(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // The result is fetched while task is 3, so a failure in getContext is reported as a
            // Handler failure. The result is then written as an object declared as IHandler. Every
            // object result in this skeleton is sent with a new Loopy helper, and every object
            // argument is received with a new Goldberg helper.
            com.zentevo.framework.IHandler __result = ((Handler)getObject()).getContext();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "com.zentevo.framework.IHandler", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1005(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // getName's String is passed to sendString unchanged after status 0. stub1006 and
            // stub1034 use the same single-String reply.
            String __result = ((Handler)getObject()).getName();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendString(__result);
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1006(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // This is the same topic that stub1003 consults when it clears the auto-load setting,
            // so a client can read here which topic a stop would affect.
            String __result = ((Handler)getObject()).getTopic();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendString(__result);
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1007(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // The service is sent back declared as IService, the interface name. stub1008 is the
            // setter that goes with it, and it also takes a Configurator.
            com.zentevo.framework.IService __result = ((Handler)getObject()).getService();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "com.zentevo.framework.IService", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1008(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Both arguments are read before task moves to 3, service first and config second, so the
        // caller must write them in that order. A failure in either read or cast is reported at
        // stage 4 with only the exception text, and setService is not called.
        com.zentevo.framework.IService service = (com.zentevo.framework.IService)ioci.recvObject("com.zentevo.framework.IService", new horb.orb.Goldberg());
        com.zentevo.framework.Configurator config = (com.zentevo.framework.Configurator)ioci.recvObject("com.zentevo.framework.Configurator", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).setService(service, config);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1009(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // The context arrives as an object declared as IHandler. If the received object is not
        // one, the cast throws ClassCastException while task is still 4, so the client gets status
        // 4 and resolve is never reached.
        com.zentevo.framework.IHandler context = (com.zentevo.framework.IHandler)ioci.recvObject("com.zentevo.framework.IHandler", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).resolve(context);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1010(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            // Like stub1012, stub1013 and stub1015 through stub1020, this stub takes no arguments
            // and returns nothing. The client learns only whether the Handler call returned
            // (status 0) or threw (status 3). With nothing to read, task is 3 before anything can
            // throw, so these stubs never report status 4.
            task = 3;

            ((Handler)getObject()).save();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1011(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // The flag from isDesignTime is written with sendBoolean after status 0. stub1014 is
            // its setter.
            boolean __result = ((Handler)getObject()).isDesignTime();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendBoolean(__result);
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1012(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).doInit();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1013(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).doDispose();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1014(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // The single boolean is read while task is 4. If the read fails, the client gets status 4,
        // setDesignTime is not called, and the design-time flag keeps its previous value.
        boolean designTime = ioci.recvBoolean();

            task = 3;

            ((Handler)getObject()).setDesignTime(designTime);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1015(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).doStart();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1016(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).doRemove();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1017(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).doStop();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1018(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).modificationNotify();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1019(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).reset();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1020(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;

            ((Handler)getObject()).preStart();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1023(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // getConfig's result goes back as an object declared as Configurator. stub1024
            // replaces it, and stub1008 passes a Configurator along with a service.
            com.zentevo.framework.Configurator __result = ((Handler)getObject()).getConfig();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "com.zentevo.framework.Configurator", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1024(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Only the config is read here. A receive or cast failure is reported at stage 4, and the
        // Handler's configuration is left untouched because setConfig is never reached.
        com.zentevo.framework.Configurator config = (com.zentevo.framework.Configurator)ioci.recvObject("com.zentevo.framework.Configurator", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).setConfig(config);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1025(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Arguments are read in the order int, String, String, so the caller has to write them in
        // exactly that order. statusId, title and value are passed on without any range or null
        // check in this stub.
        int statusId = ioci.recvInt();
        String title = ioci.recvString();
        String value = ioci.recvString();

            task = 3;

            ((Handler)getObject()).addStatistic(statusId, title, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1026(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Key and value are both received as java.lang.Object, and no type check is made before
        // add is called. Any object the ORB can transfer is accepted, and type problems can only
        // surface inside the Handler as status 3.
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());
        Object value = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).add(key, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1027(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Reads the same key-and-value pair as stub1026, in the same order, and passes both to
        // remove.
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());
        Object value = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).remove(key, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1028(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Reads a key and a value, then answers with the boolean from contains, written with
        // sendBoolean after status 0.
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());
        Object value = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;
            boolean __result = ((Handler)getObject()).contains(key, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendBoolean(__result);
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1029(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Only the key is read. The result is sent back as a plain java.lang.Object.
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;
            // This calls Handler's one-argument getObject with the received key. It is a different
            // method from this skeleton's own no-argument getObject, which only supplies the
            // target.
            Object __result = ((Handler)getObject()).getObject(key);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "java.lang.Object", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1030(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // The two values read here go to Handler's two-argument setObject. That is a different
        // method from this skeleton's setObject, which installs the target and takes one argument.
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());
        Object value = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).setObject(key, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1031(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Three objects are read in the order key, old value, new value, and they must arrive in
        // that order. They feed Handler's three-argument setObject, which stub1030's two-argument
        // form does not reach.
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());
        Object oldValue = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());
        Object newValue = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).setObject(key, oldValue, newValue);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1032(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // The key is a plain Object. The answer is sent back as an object declared as IData, the
        // same type stub1033 writes.
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;
            com.zentevo.data.IData __result = ((Handler)getObject()).getData(key);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "com.zentevo.data.IData", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1033(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());
        // The key is received as a plain Object and the value as IData. A value of another type
        // fails the cast at stage 4, before setData runs.
        com.zentevo.data.IData value = (com.zentevo.data.IData)ioci.recvObject("com.zentevo.data.IData", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).setData(key, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1034(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // The key here is a String read with recvString, unlike the Object keys of stub1026 to
        // stub1033. The value comes back as a String.
        String key = ioci.recvString();

            task = 3;
            String __result = ((Handler)getObject()).getStringValue(key);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendString(__result);
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1035(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Takes the same String key as stub1034 but returns an IData object instead of a String.
        String key = ioci.recvString();

            task = 3;
            com.zentevo.data.IData __result = ((Handler)getObject()).getDataValue(key);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "com.zentevo.data.IData", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1036(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // Key and value are both read with recvString, key first. A failure in either read is
        // reported at stage 4, and setStringValue is not called.
        String key = ioci.recvString();
        String value = ioci.recvString();

            task = 3;

            ((Handler)getObject()).setStringValue(key, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1037(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        // A String key followed by an IData value, read in that order. This stub is the setter
        // counterpart to stub1035.
        String key = ioci.recvString();
        com.zentevo.data.IData value = (com.zentevo.data.IData)ioci.recvObject("com.zentevo.data.IData", new horb.orb.Goldberg());

            task = 3;

            ((Handler)getObject()).setDataValue(key, value);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1038(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // The names come back as a String array, written with sendStringArray after status 0.
            String[] __result = ((Handler)getObject()).getNamedValues();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendStringArray(__result);
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1039(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
            task = 3;
            // Takes no arguments and returns the whole map, sent as an object declared as
            // java.util.Map. stub1040 takes a key and returns a map chosen by it.
            java.util.Map __result = ((Handler)getObject()).getMap();

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "java.util.Map", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1040(horb.orb.IOCI ioci) throws java.io.IOException {
        int task = 4;
        try {
        Object key = ioci.recvObject("java.lang.Object", new horb.orb.Goldberg());

            task = 3;
            // Same reply type as stub1039, but a key argument is read first, so this stub can
            // report status 4 and stub1039 cannot.
            java.util.Map __result = ((Handler)getObject()).getMap(key);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                ioci.sendObject(__result, "java.util.Map", new horb.orb.Loopy());
                ioci.kick();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                throwable.printStackTrace();
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            return;
        }
    }
    private void stub1041(horb.orb.IOCI ioci) throws java.io.IOException {

        int task = 4;
        try {
            // Two String arrays are read in the order names, then datas. Both must be sent in that
            // order before setBlockValue is called with them.
            String[] names = ioci.recvStringArray();
            String[] datas = ioci.recvStringArray();

            task = 3;

            ((Handler)getObject()).setBlockValue(names, datas);

            task = 0;
            try {
                // all done, return to client
                ioci.sendStatus((short)task);
                // task 0 requires no return values
                ioci.kick();
            }
            catch (Exception e) {
                // A failure while writing the reply is logged through cat with this stub's name,
                // rather than printed. It is not rethrown.
                cat.error("\n stub1041 : " + e);
            }
        }
        catch (java.lang.Throwable throwable) {
            ioci.sendStatus((short)task);
            if (task == 4) {
                // At stage 4 this stub sends only the exception text and, unlike the other stubs,
                // prints no stack trace.
                ioci.sendString(throwable.toString());
            }
            else {
                if (horb.orb.HORBServer.debugging())
                    throwable.printStackTrace();
                ioci.sendException(throwable);
            }
            ioci.kick();
            // After the error reply, this stub throws an IOException that carries the failure's
            // text. dispatch calls it outside any try, so the exception passes out of dispatch to
            // its caller; the other stubs return normally after an error reply.
            throw new java.io.IOException("stub1041 : " + throwable);
        }
    }
    /**
     * Routes one request, either to the parent skeleton or to a stub chosen by method number m.
     * The return value is the constructorFail flag: only the parent's dispatch can set it to true,
     * and calls handled here always return false.
     */
    public boolean dispatch(horb.orb.IOCI ioci, short c, short m) throws java.io.IOException {
        // Reset on every call, so a value left by an earlier delegated call is never returned for
        // a call handled here.
        constructorFail = false;
        // Class numbers below classNo belong to the parent skeleton. The method number is passed
        // on unchanged, and this skeleton's switch is skipped entirely.
        if (c < classNo) {
            try {
                // SocketException is caught before IOException because it is a subclass. Every
                // failure from the parent is logged and swallowed, so constructorFail stays false
                // and dispatch returns normally.
                constructorFail = super.dispatch(ioci, c, m);
            }
            catch ( SocketException e ) {
                cat.error("dispatch socket exception: " + e);
            }
            catch ( IOException e ) {
                cat.error("dispatch io exception: " + e);
            }
            catch ( RuntimeException e ) {
                cat.error("dispatch runtime exception: " + e);
            }
            catch ( Exception e ) {
                cat.error("dispatch exception: " + e);
            }
            return constructorFail;
        }
        // Each number in methodInfo's last column except the constructor's 1000 has a case here;
        // construction goes through createObject. A number with no case, such as 1021, falls to
        // default and gets status 2.
        switch (m)
        {
            case 1002:
                stub1002(ioci);
                return constructorFail;

            case 1003:
                stub1003(ioci);
                return constructorFail;

            case 1004:
                stub1004(ioci);
                return constructorFail;

            case 1005:
                stub1005(ioci);
                return constructorFail;

            case 1006:
                stub1006(ioci);
                return constructorFail;

            case 1007:
                stub1007(ioci);
                return constructorFail;

            case 1008:
                stub1008(ioci);
                return constructorFail;

            case 1009:
                stub1009(ioci);
                return constructorFail;

            case 1010:
                stub1010(ioci);
                return constructorFail;

            case 1011:
                stub1011(ioci);
                return constructorFail;

            case 1012:
                stub1012(ioci);
                return constructorFail;

            case 1013:
                stub1013(ioci);
                return constructorFail;

            case 1014:
                stub1014(ioci);
                return constructorFail;

            case 1015:
                stub1015(ioci);
                return constructorFail;

            case 1016:
                stub1016(ioci);
                return constructorFail;

            case 1017:
                stub1017(ioci);
                return constructorFail;

            case 1018:
                stub1018(ioci);
                return constructorFail;

            case 1019:
                stub1019(ioci);
                return constructorFail;

            case 1020:
                stub1020(ioci);
                return constructorFail;

            case 1023:
                stub1023(ioci);
                return constructorFail;

            case 1024:
                stub1024(ioci);
                return constructorFail;

            case 1025:
                stub1025(ioci);
                return constructorFail;

            case 1026:
                stub1026(ioci);
                return constructorFail;

            case 1027:
                stub1027(ioci);
                return constructorFail;

            case 1028:
                stub1028(ioci);
                return constructorFail;

            case 1029:
                stub1029(ioci);
                return constructorFail;

            case 1030:
                stub1030(ioci);
                return constructorFail;

            case 1031:
                stub1031(ioci);
                return constructorFail;

            case 1032:
                stub1032(ioci);
                return constructorFail;

            case 1033:
                stub1033(ioci);
                return constructorFail;

            case 1034:
                stub1034(ioci);
                return constructorFail;

            case 1035:
                stub1035(ioci);
                return constructorFail;

            case 1036:
                stub1036(ioci);
                return constructorFail;

            case 1037:
                stub1037(ioci);
                return constructorFail;

            case 1038:
                stub1038(ioci);
                return constructorFail;

            case 1039:
                stub1039(ioci);
                return constructorFail;

            case 1040:
                stub1040(ioci);
                return constructorFail;

            case 1041:
                stub1041(ioci);
                return constructorFail;

            // 999 is answered with status 0 and nothing else, without touching the Handler, so it
            // succeeds even when no target is held.
            case 999:
                ioci.sendStatus((short)0);
                ioci.kick();
                return constructorFail;

            default:
                // An unknown method number gets status 2, followed by no exception or other data.
                ioci.sendStatus((short)2);
                ioci.kick();
                return constructorFail;
        }
    }

    /**
     * Only constructor numbers 0 and 1000 are accepted, and both run the no-argument constructor.
     * The return value is whatever stub1000 left in object, which is null after a failed
     * construction; in that case status 11 has already been sent to the client.
     */
    public Object createObject(short ctor, horb.orb.IOCI ioci)
        throws java.io.IOException {
        switch (ctor) {
        case 0:
        case 1000:
            stub1000(ioci);
            return object;

        default:
            // Any other constructor number throws here without writing a status or anything else
            // to the connection.
            throw new horb.orb.NoMethodException("no such constructor");

        }
    }

    /**
     * Passes the client's id to the Handler, but only when the Handler implements the client-end
     * hook interface. Any Throwable, Errors included, is discarded so the hook never throws to its
     * caller. The method is synchronized on this skeleton, so it never overlaps
     * objectReleasedHook; dispatch and the stubs take no such lock.
     */
    public synchronized void clientEndHook(String id) {
        try {
            if (object != null && object instanceof horb.orb.HasClientEndHook)
                ((horb.orb.HasClientEndHook)object)._clientEndHook(id);
        }
        catch (java.lang.Throwable t) {
        }
    }

    /**
     * Notifies the Handler that the ORB released it, but only when the Handler implements the
     * release-hook interface. As in clientEndHook, every Throwable from the hook is discarded.
     */
    public synchronized void objectReleasedHook() {
        try {
            if (object != null && object instanceof horb.orb.HasObjectReleasedHook)
                ((horb.orb.HasObjectReleasedHook)object)._objectReleasedHook();
        }
        catch (java.lang.Throwable t) {
        }
    }
    /**
     * Holds the parent's dispatch result for the current request. It belongs to the skeleton
     * instance rather than the call, and is reset at the top of every dispatch.
     */
    private boolean constructorFail;
    /**
     * Gives static access to the signature table. It returns the same array object on every call,
     * not a copy.
     */
    public static String[][] getMethodInfo()
    {
        return methodInfo;
    }
    /**
     * Logger used by dispatch, stub1041 and the start wrapper in stub1002. It is assigned in the
     * static initializer below, so it is set before any instance method can run.
     */
    static org.apache.log4j.Category cat;
    /** This matrix contains type info for class represented by this skeleton.
    * Used to programmatically query type information.
    */
    private static String[][] methodInfo = {
    { "void", "setData", "java.lang.Object,com.zentevo.data.IData", "1033", }, 
    { "com.zentevo.data.IData", "getData", "java.lang.Object", "1032", }, 
    { "void", "setObject", "java.lang.Object,java.lang.Object,java.lang.Object", "1031", }, 
    { "void", "setObject", "java.lang.Object,java.lang.Object", "1030", }, 
    { "java.lang.Object", "getObject", "java.lang.Object", "1029", }, 
    { "boolean", "contains", "java.lang.Object,java.lang.Object", "1028", }, 
    { "void", "remove", "java.lang.Object,java.lang.Object", "1027", }, 
    { "void", "add", "java.lang.Object,java.lang.Object", "1026", }, 
    { "void", "addStatistic", "int,java.lang.String,java.lang.String", "1025", }, 
    { "void", "setConfig", "com.zentevo.framework.Configurator", "1024", }, 
    { "com.zentevo.framework.Configurator", "getConfig", "void", "1023", }, 
    { "void", "reset", "void", "1019", }, 
    { "void", "setDesignTime", "boolean", "1014", }, 
    { "boolean", "isDesignTime", "void", "1011", }, 
    { "void", "save", "void", "1010", }, 
    { "void", "resolve", "com.zentevo.framework.IHandler", "1009", }, 
    { "void", "setService", "com.zentevo.framework.IService,com.zentevo.framework.Configurator", "1008", }, 
    { "com.zentevo.framework.IService", "getService", "void", "1007", }, 
    { "java.lang.String", "getTopic", "void", "1006", }, 
    { "java.lang.String", "getName", "void", "1005", }, 
    { "com.zentevo.framework.IHandler", "getContext", "void", "1004", }, 
    { "void", "stop", "void", "1003", }, 
    { "void", "start", "void", "1002", }, 
    { "", "Handler", "void", "1000", }, 
    { "java.util.Map", "getMap", "java.lang.Object", "1040", }, 
    { "java.util.Map", "getMap", "void", "1039", }, 
    { "java.lang.String[]", "getNamedValues", "void", "1038", }, 
    { "void", "setDataValue", "java.lang.String,com.zentevo.data.IData", "1037", }, 
    { "void", "setStringValue", "java.lang.String,java.lang.String", "1036", }, 
    { "com.zentevo.data.IData", "getDataValue", "java.lang.String", "1035", }, 
    { "java.lang.String", "getStringValue", "java.lang.String", "1034", }, 
    { "void", "setBlockValue", "java.lang.String,java.lang.String", "1041", }, 
    };
    /**
     * Caches this skeleton's Class object. The static block below fills it and uses it to name the
     * logger.
     */
    static Class handlerClass;
    static {
        Class c;
        // handlerClass has no initializer and is declared before this block, so it is still null
        // here. The lookup by name therefore runs exactly once, during class initialization.
        if ( ( c = handlerClass ) == null )
        {
            try {
                c = Class.forName("com.zentevo.framework.server.Handler_Skeleton");
            } catch (ClassNotFoundException e) {
                // A static initializer cannot throw the checked ClassNotFoundException, so it is
                // rethrown as NoClassDefFoundError, which makes class initialization fail.
                throw new NoClassDefFoundError(e.getMessage());
            }
            handlerClass = c;
        }
        // The logger is named after this class's fully qualified name, so log configuration for
        // the skeleton is keyed on that name.
        cat = org.apache.log4j.Category.getInstance(c.getName());
    }
}
