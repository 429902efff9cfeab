/*
 * Server-side HORB skeleton that turns incoming calls on an IChannelRemote into calls on its
 * target object. dispatch routes by method number: 999 is a liveness check that calls alive() when
 * the target is ALive. Numbers 1000 to 1004 each go to a stub that reads the arguments from the
 * IOCI stream, invokes the matching target method and replies with a status. Any other number gets
 * status 2. The target is created by name in createObject or bound once through setObject, and the
 * client-end and release hooks are forwarded to it when it implements the matching interface.
 */
package com.zentevo.orb.space;

import com.zentevo.orb.ALive;

import horb.orb.Goldberg;
import horb.orb.HORBException;
import horb.orb.HORBServer;
import horb.orb.HasClientEndHook;
import horb.orb.HasObjectReleasedHook;
import horb.orb.IOCI;
import horb.orb.Skeleton;

import java.io.IOException;

public class IChannelRemote_Skeleton implements Skeleton {
	public static final short major = 0;
	public static final short minor = 0;
	protected short classNo = 1;
	private boolean constructorFail;

	IChannelRemote target;

	/**
	 * Each row gives return type, method name, parameter types and the method number that dispatch
	 * routes to that method.
	 */
	private static String[][] methodInfo = {
		{"void", "__connect", "java.lang.String,int", "1000" },
		{"void", "__subscribeToDataObj", "java.lang.String[],int,com.zentevo.orb.space.ISubscriber,boolean", "1004" },
		{"void", "__unsubscribeToCtrlObj", "com.zentevo.orb.space.ISubscriber,java.lang.String[],boolean", "1003" },
		{"void", "remotePublish_OneWay", "byte[]", "1002" },
		{"void", "__disconnect", "java.lang.String,int", "1001" },

	};


	public short getMajorVersion() { return major; }

	public short getMinorVersion() { return minor; }

	public Object getObject() { return (Object) target; }

	/**
	 * Binding happens once; later calls are ignored while a target is set.
	 */
	public void setObject(Object obj) throws HORBException {
		if (this.target != null) {
			return;
		}
		this.target = (IChannelRemote) obj;
	}

	private void stub1000(IOCI ioci) throws IOException {
		// stage records how far the call got: 4 while reading arguments, 3 while the target method
		// runs, 0 after success. The catch sends it as the status, followed by the exception text
		// as a string for stage 4 and by the exception object otherwise.
		int stage = 4;
		try {
			// Arguments are read in parameter order, which must match the order in which the
			// caller wrote them.
			String ar_0 = ioci.recvString();
			int ar_1 = ioci.recvInt();
			stage = 3; ((IChannelRemote) this.getObject()).__connect(ar_0, ar_1);
			stage = 0;
			try {
				ioci.sendStatus((short) stage);
				ioci.kick();
			} catch (Exception e0) {
				e0.printStackTrace();
			}
		} catch (Throwable e1) {
			ioci.sendStatus((short) stage);
			if (stage == 4) {
				e1.printStackTrace();
				ioci.sendString(e1.toString());
			} else {
				if (HORBServer.debugging()) e1.printStackTrace();
				ioci.sendException(e1);
			}
			ioci.kick();
		}
	}

	private void stub1001(IOCI ioci) throws IOException {
		int stage = 4;
		try {
			String ar_0 = ioci.recvString();
			int ar_1 = ioci.recvInt();
			stage = 3; ((IChannelRemote) this.getObject()).__disconnect(ar_0, ar_1);
			stage = 0;
			try {
				ioci.sendStatus((short) stage);
				ioci.kick();
			} catch (Exception e0) {
				e0.printStackTrace();
			}
		} catch (Throwable e1) {
			ioci.sendStatus((short) stage);
			if (stage == 4) {
				e1.printStackTrace();
				ioci.sendString(e1.toString());
			} else {
				if (HORBServer.debugging()) e1.printStackTrace();
				ioci.sendException(e1);
			}
			ioci.kick();
		}
	}

	private void stub1002(IOCI ioci) throws IOException {
		// One-way call: no status or reply is written, so a failure is only printed and the caller
		// is never told.
		int stage = 4;
		try {
			byte[] ar_0 = (byte[]) null;
			ar_0 = ioci.recvByteArray();
			stage = 3;
			((IChannelRemote) this.getObject()).remotePublish_OneWay(ar_0);
		} catch (Throwable e0) {
			if (stage == 4) {
				e0.printStackTrace();
			} else {
				if (HORBServer.debugging()) e0.printStackTrace();
			}
		}
	}

	private void stub1003(IOCI ioci) throws IOException {
		int stage = 4;
		try {
			com.zentevo.orb.space.ISubscriber ar_0 = (com.zentevo.orb.space.ISubscriber) ioci.recvObject("com.zentevo.orb.space.ISubscriber", new Goldberg());
			String[] ar_1 = (String[]) null;
			ar_1 = ioci.recvStringArray();
			boolean ar_2 = ioci.recvBoolean();
			stage = 3; ((IChannelRemote) this.getObject()).__unsubscribeToCtrlObj(ar_0, ar_1, ar_2);
			stage = 0;
			try {
				ioci.sendStatus((short) stage);
				ioci.kick();
			} catch (Exception e0) {
				e0.printStackTrace();
			}
		} catch (Throwable e1) {
			ioci.sendStatus((short) stage);
			if (stage == 4) {
				e1.printStackTrace();
				ioci.sendString(e1.toString());
			} else {
				if (HORBServer.debugging()) e1.printStackTrace();
				ioci.sendException(e1);
			}
			ioci.kick();
		}
	}

	private void stub1004(IOCI ioci) throws IOException {
		int stage = 4;
		try {
			String[] ar_0 = (String[]) null;
			ar_0 = ioci.recvStringArray();
			int ar_1 = ioci.recvInt();
			com.zentevo.orb.space.ISubscriber ar_2 = (com.zentevo.orb.space.ISubscriber) ioci.recvObject("com.zentevo.orb.space.ISubscriber", new Goldberg());
			boolean ar_3 = ioci.recvBoolean();
			stage = 3; ((IChannelRemote) this.getObject()).__subscribeToDataObj(ar_0, ar_1, ar_2, ar_3);
			stage = 0;
			try {
				ioci.sendStatus((short) stage);
				ioci.kick();
			} catch (Exception e0) {
				e0.printStackTrace();
			}
		} catch (Throwable e1) {
			ioci.sendStatus((short) stage);
			if (stage == 4) {
				e1.printStackTrace();
				ioci.sendString(e1.toString());
			} else {
				if (HORBServer.debugging()) e1.printStackTrace();
				ioci.sendException(e1);
			}
			ioci.kick();
		}
	}

	public boolean dispatch(IOCI ioci, short objectNo, short methodNo) throws IOException {
		// The flag is reset here and never set to true anywhere in this class, so dispatch always
		// returns false.
		this.constructorFail = false;

		switch (methodNo) {
		case (short) 999: {
			if (target != null && target instanceof ALive)
				((ALive) target).alive();
			ioci.sendStatus((short) 0);
			ioci.kick();
			break;
		}

		case (short) 1000 : stub1000(ioci); break;
		case (short) 1001 : stub1001(ioci); break;
		case (short) 1002 : stub1002(ioci); break;
		case (short) 1003 : stub1003(ioci); break;
		case (short) 1004 : stub1004(ioci); break;

		default: ioci.sendStatus((short) (short) 2); ioci.kick(); }

		return this.constructorFail;
	}

	public Object createObject(short cn, IOCI ioci) throws IOException {

		try {
			// Builds the implementation class by name through its no-argument constructor. On
			// failure it sends status 11 and the exception, and target keeps its previous value,
			// which is what gets returned (null if none was set).
			target = (IChannelRemote) Class.forName("com.zentevo.orb.space.IChannelRemote_Impl").newInstance();
		} catch (Throwable err) {
			ioci.sendStatus((short) 11);
			if (HORBServer.debugging()) err.printStackTrace();
			ioci.sendException(err);
			ioci.kick();
		}

		return target;
	}

	public synchronized void clientEndHook(String client) {
		try {
			// Throwables from the hook are swallowed so they never propagate out of this method.
			if (target != null && target instanceof HasClientEndHook) {
				((HasClientEndHook) target)._clientEndHook(client);
			}
		} catch (Throwable err) {}
	}

	public synchronized void objectReleasedHook() {
		try {
			if (target != null && target instanceof HasObjectReleasedHook) {
				((HasObjectReleasedHook) target)._objectReleasedHook();
			}
		} catch (Throwable err) {}
	}

	public static String[][] getMethodInfo() {
		return methodInfo;
	}
}
