package com.zentevo.orb;

import static org.junit.Assert.*;

import com.zentevo.framework.IHandler;
import com.zentevo.framework.IService;
import com.zentevo.framework.server.Handler;
import com.zentevo.orb.space.IChannelRemote;
import com.zentevo.orb.space.ISubscriber;
import com.zentevo.orb.space.Subscriber;

import horb.orb.HORBServer;
import horb.orb.RemoteException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote calls through the proxies to objects of an ORB Server over a loopback socket.
 */
public class RemoteCallTest {

  private static Server server;
  private static int port;

  @BeforeClass
  public static void startServer() throws Exception {
    // Binding and then closing a socket on port 0 gives a free port.
    ServerSocket probe = new ServerSocket(0);
    port = probe.getLocalPort();
    probe.close();
    server = new Server();
    server.setPort(port);
    server.init();
  }

  @AfterClass
  public static void stopServer() {
    server.dispose();
  }

  @Test
  public void serverAnswersAndRemoteExceptionComesBack() throws Exception {
    // Connects with an explicit interface name.
    IServer remote = (IServer) Registry.connect("127.0.0.1", port, Server.ORB_SERVER, IServer.class.getName());
    assertEquals(port, remote.getPort());
    assertEquals(server.getHostName(), remote.getHostName());
    ((BaseProxy) remote).alive();
    try {
      // An exception thrown on the server comes back as a RemoteException whose message names the
      // original class.
      remote.setDNSAddressing(null);
      fail("no exception");
    } catch (RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("IllegalArgumentException") >= 0);
    }
    // The proxy still works after a remote exception.
    assertEquals(port, remote.getPort());
  }

  @Test
  public void handlerProxyReachesBothSkeletonLevels() throws Exception {
    Handler handler = new Handler();
    handler.setService(service(), null);
    // Registered under a name, so connecting by that name alone gives an IHandler proxy.
    Registry.register(Handler.class.getName(), handler, "test.handler");
    IHandler remote = Registry.connect("127.0.0.1", port, "test.handler");
    // init is answered by the SimpleStatefulObject skeleton and getStringValue by the Handler
    // skeleton.
    remote.init();                                   // SimpleStatefulObject level
    assertTrue(remote.getState().isInitialized());
    assertEquals("value of A", remote.getStringValue("A")); // Handler level
  }

  /**
   * The timeout turns a call that never returns into a failure.
   */
  @Test(timeout = 10000)
  public void handlerExceptionComesBackWithDebuggingOff() throws Exception {
    // With HORBServer logging raised to INFO, the handler's exception must still come back.
    Category.getInstance(HORBServer.class.getName()).setLevel(Level.INFO);
    Handler handler = new Handler();
    handler.setService(service(), null);
    Registry.register(Handler.class.getName(), handler, "test.block");
    IHandler remote = Registry.connect("127.0.0.1", port, "test.block");
    try {
      remote.setBlockValue(new String[] {"B"}, new String[] {"1"});
      fail("no exception");
    } catch (RemoteException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("no value B") >= 0);
    }
    // The same proxy still works after the failure.
    assertEquals("value of A", remote.getStringValue("A"));
  }

  /** A service that answers getStringValue, refuses setBlockValue and does nothing else. */
  private static IService service() {
    return (IService) java.lang.reflect.Proxy.newProxyInstance(IService.class.getClassLoader(),
        new Class[] {IService.class}, new InvocationHandler() {
          public Object invoke(Object p, Method m, Object[] args) {
            if (m.getName().equals("getStringValue")) return "value of " + args[0];
            if (m.getName().equals("setBlockValue")) throw new IllegalArgumentException("no value " + ((String[]) args[0])[0]);
            // Methods returning boolean need a non-null value, because null would fail when
            // unboxed. All other methods get null.
            return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
          }
        });
  }

  /** Records the calls it receives. */
  static class RecordingChannel implements IChannelRemote {
    final List calls = new ArrayList();
    public void __connect(String host, int port) { calls.add("connect " + host + ":" + port); }
    public void __disconnect(String host, int port) { calls.add("disconnect " + host + ":" + port); }
    public void remotePublish_OneWay(byte[] data) { calls.add("publish " + data.length); }
    public void __unsubscribeToCtrlObj(ISubscriber s, String[] topics, boolean local) { calls.add("unsubscribe " + topics[0]); }
    public void __subscribeToDataObj(String[] topics, int mode, ISubscriber s, boolean local) {
      calls.add("subscribe " + topics[0] + " " + mode + " " + s.getHost() + ":" + s.getPort() + " " + local
          + " " + ((Subscriber) s).isSubscriber("plc.p1.b"));
    }
  }

  @Test
  public void channelProxyKeepsOneWayCallsInStep() throws Exception {
    RecordingChannel channel = new RecordingChannel();
    Registry.register("com.zentevo.orb.space.IChannelRemote", channel, "test.channel");
    IChannelRemote remote = (IChannelRemote) Registry.connect("127.0.0.1", port, "test.channel",
        "com.zentevo.orb.space.IChannelRemote");
    // One-way calls must arrive in call order, ahead of the calls made after them.
    remote.remotePublish_OneWay(new byte[] {1, 2, 3});
    Subscriber all = new Subscriber("10.0.0.9", 6011);
    all.subscribe("*"); // its copy on the other side still takes every topic
    remote.__subscribeToDataObj(new String[] {"plc.p1.a"}, 1, all, false);
    remote.__disconnect("10.0.0.9", 6011);
    // "true" shows that the "*" subscription reached the other side, since plc.p1.b was never
    // named.
    assertEquals("[publish 3, subscribe plc.p1.a 1 10.0.0.9:6011 false true, disconnect 10.0.0.9:6011]",
        channel.calls.toString());
  }
}
