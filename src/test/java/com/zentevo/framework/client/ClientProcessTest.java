package com.zentevo.framework.client;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zentevo.data.Data;
import com.zentevo.data.IData;
import com.zentevo.framework.FCHMIConfig;
import com.zentevo.framework.IHandler;
import com.zentevo.framework.server.Handler_Proxy;
import com.zentevo.framework.server.ServerRun;
import com.zentevo.orb.space.AbstractListener;
import com.zentevo.orb.space.Channel;
import com.zentevo.util.Queue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A client process in the test JVM, built as an applet's is (its settings come over HTTP from the
 * server's folder), against ServerProcess in a second JVM. One client per JVM: the methods run in
 * name order, the last one stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ClientProcessTest {

  private static ServerRun server;
  private static HttpServer http;
  private static AppletProcess client;
  private static Properties saved;

  @BeforeClass
  public static void start() throws Exception {
    // The properties are shared by the whole JVM, so stop restores this copy.
    saved = (Properties) FCHMIConfig.getProperties().clone();
    Map files = new HashMap();
    // keep-alive pings every 2 s, a silent server is noticed at the next 10 s check after 6 s;
    // the PLC polls a control only for a subscriber, so a value shows IPlc.subscribe was reached
    files.put("factorycast.properties", new String(Files.readAllBytes(new File("settings/factorycast.properties").toPath()))
        .replace("timeout.horb.server=60000", "timeout.horb.server=6000")
        .replace("fchmi.autosubscribe=true", "fchmi.autosubscribe=false"));
    server = new ServerRun(files);
    // The client is built only once the service has started.
    server.waitFor("START DONE for Service :simu", 30000);
    // Port 0 lets the system choose a free port, which the client reads from getAddress.
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) throws IOException {
        // This serves files from the server's temporary root, so the client gets the same changed
        // settings as the server. Anything else is a 404 with no body.
        File f = new File(server.root, x.getRequestURI().getPath());
        byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        x.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
        if (b != null) x.getResponseBody().write(b);
        x.close();
      }
    });
    http.start();
    client = new AppletProcess("127.0.0.1", Integer.valueOf(http.getAddress().getPort()));
    client.start();
  }

  @AfterClass
  public static void stop() throws Exception {
    if (server != null) server.stop();
    if (http != null) http.stop(0);
    if (client != null) {
      client.stop();
      client.dispose();
    }
    // Clearing first also drops keys the tests added.
    FCHMIConfig.getProperties().clear();
    FCHMIConfig.getProperties().putAll(saved);
  }

  private static Vector listen(String topic) {
    final Vector got = new Vector();
    client.getChannel().subscribe(topic, new AbstractListener() {
      public void notify(Object message, String t) {
        got.add(message instanceof IData ? ((IData) message).getString() : message);
      }
    });
    return got;
  }

  private static void waitFor(Vector got, Object value, long millis) throws Exception {
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
      // A null value waits for any message at all.
      if (value == null ? !got.isEmpty() : got.contains(value)) return;
    }
    fail("received " + got + ", not " + value);
  }

  @Test
  public void a_subscriptionFinderAndRemoteCallReachTheServer() throws Exception {
    // Autosubscribe is off, so any counter value proves that the client's subscription reached the
    // PLC.
    waitFor(listen("plc.simu.counter"), null, 10000);

    assertTrue(Arrays.asList(client.getFinder().getObjects()).contains("plc.simu"));
    assertNull(client.getFinder().getObject("plc.none"));

    IHandler simu = client.getFinder().getObject("plc.simu");
    assertTrue(simu instanceof Handler_Proxy);
    assertEquals("auto", simu.getStringValue("mode"));
    simu.setStringValue("mode", "manual");
    assertEquals("manual", simu.getStringValue("mode"));
  }

  @Test
  public void b_lostServerIsPublishedAsDisconnected() throws Exception {
    Vector got = listen("channel.channel");
    // The field is cleared first so @AfterClass does not stop the server a second time.
    ServerRun s = server;
    server = null;
    assertEquals(0, s.stop());
    // 25 s covers the 6 s server timeout, the next 10 s check and some margin.
    waitFor(got, "DISCONNECTED", 25000);
  }

  /** An event queue as a neighbor channel sends it. */
  private static byte[] queueOf(Object event, String topic) throws IOException {
    Queue queue = new Queue(2);
    queue.put(event, topic);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    ObjectOutputStream out = new ObjectOutputStream(bytes);
    out.writeObject(queue);
    out.close();
    return bytes.toByteArray();
  }

  @Test
  public void c_receivedQueueHoldsOnlyWhatChannelsPublish() throws Exception {
    Vector got = listen("test.queue");
    Data data = new Data();
    data.setString("data");
    ((Channel) client.getChannel()).remotePublish_OneWay(queueOf(new ArrayList(), "test.queue"));
    ((Channel) client.getChannel()).remotePublish_OneWay(queueOf(data, "test.queue"));
    // The ArrayList event is dropped and only the Data is delivered.
    waitFor(got, "data", 5000);
    // Exactly one message arrived.
    assertEquals("[data]", got.toString());
  }

  @Test
  public void d_settingsComeFromAnyUrlAndMissingOnesFailTheClient() throws Exception {
    // Binding and then closing a port gives one nobody listens on, so fetching the settings fails.
    ServerSocket probe = new ServerSocket(0);
    int nothing = probe.getLocalPort();
    probe.close();
    try {
      new AppletProcess("127.0.0.1", Integer.valueOf(nothing));
      fail("built without settings");
    } catch (InstantiationException expected) {
    }
    // configure also takes a file: URL, not only HTTP.
    assertTrue(FCHMIConfig.configure(new File("settings/factorycast.properties").toURI().toURL()));
    assertEquals("6010", FCHMIConfig.getProperty("server.port"));
  }
}
