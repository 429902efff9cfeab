package com.prinofen.util.control.modbus;

import static org.junit.Assert.*;

import com.prinofen.util.control.Device;
import com.prinofen.util.control.DriverException;
import com.prinofen.util.control.DriverProtocolFactory;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IControlPublisher;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.NetworkEntity;
import com.prinofen.util.control.TCPIP;
import com.prinofen.util.control.TestFactory;
import com.zentevo.data.Data;
import com.zentevo.data.MultiData;

import java.io.File;
import java.io.OutputStreamWriter;
import java.io.OutputStream;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ETG driver and the Modbus protocols against the Modbus TCP device stand-in started here on
 * 127.0.0.1:502; MODBUSOPT and MODBUSTCP group their reads with the JNIReqOpt stand-in
 * (stubs/native, on java.library.path).
 */
public class ModbusTcpTest {

  private static Process device;
  private static Writer console;
  private static File log;

  @BeforeClass
  public static void startDevice() throws Exception {
    TestFactory.load();
    // The device's output goes to this file, which the console helpers read.
    log = File.createTempFile("modbusdevice-", ".log");
    log.deleteOnExit();
    String java = System.getProperty("java.home") + "/bin/java";
    // port 502 may be held by another run for a while: start again until this device listens
    for (int i = 0; i < 120; i++) {
      // Running a .java file directly needs a JDK with single-file launch.
      device = new ProcessBuilder(java, "stubs/devices/ModbusDevice.java", "--quiet")
          .redirectErrorStream(true).redirectOutput(log).start();
      while (device.isAlive() && !logHas("listening on")) Thread.sleep(100);
      // A device that exited, its port still busy, is started again after a second; 120 tries are
      // about 2 minutes.
      if (device.isAlive()) {
        // Console commands go to the device's standard input.
        console = new OutputStreamWriter(device.getOutputStream());
        return;
      }
      Thread.sleep(1000);
    }
    fail("no device on 127.0.0.1:502: " + new String(Files.readAllBytes(log.toPath())));
  }

  @AfterClass
  public static void stopDevice() throws Exception {
    if (device != null) {
      device.destroy();
      // Waiting for the exit frees the port before startDevice runs again.
      device.waitFor();
    }
  }

  private static boolean logHas(String s) throws Exception {
    return log().indexOf(s) != -1;
  }

  private static String log() throws Exception {
    return new String(Files.readAllBytes(log.toPath()));
  }

  /** Runs console commands of the device and returns what it printed meanwhile. */
  private static String console(String commands) throws Exception {
    // Only output after this offset belongs to these commands.
    int from = log().length();
    // The answer to "get 49999" marks that all earlier commands have run.
    console.write(commands + "\nget 49999\n");
    console.flush();
    // At most 300 rounds of 10 ms, about 3 seconds.
    for (int i = 0; i < 300 && log().indexOf("49999 = ", from) == -1; i++) Thread.sleep(10);
    assertTrue(log(), log().indexOf("49999 = ", from) != -1);
    return log().substring(from);
  }

  /** The value of a reference in the device's memory. */
  private static String memory(String ref) throws Exception {
    String text = console("get " + ref);
    // Plus 3 skips " = ".
    int at = text.indexOf(ref + " = ") + ref.length() + 3;
    return text.substring(at, text.indexOf('\n', at));
  }

  private static Device device(String protocol, final Map values) {
    MultiData conf = new MultiData();
    MultiData dev = new MultiData();
    dev.setString("ADDRESS", "127.0.0.1:1");
    dev.setString("DRIVER", "ETG");
    dev.setString("PROTOCOL", protocol);
    // a kernel of its own: ComKernelTest counts the devices of the rate 20 kernel
    dev.setString("BASE_RATE", "30");
    dev.setString("RATE_NUMBER", "1");
    conf.setData(Device.DEVICE, dev);
    conf.setData("CONTROLS", new MultiData());
    Device plc = new Device(conf);
    plc.setPublisher(new IControlPublisher() {
      public void publishValue(IControl c) {
        Object v = c.getDataValue().getObject();
        // Called from the kernel thread; the map's own lock guards it, as in text().
        synchronized (values) {
          values.put(c.getName(), c.getDataValue().getQuality() + ":"
              + (v instanceof short[] ? Arrays.toString((short[]) v) : c.getDataValue().getString()));
        }
      }
    });
    return plc;
  }

  private static void waitFor(Map values, String expected) throws Exception {
    for (int i = 0; i < 300 && !expected.equals(text(values)); i++) Thread.sleep(10);
    assertEquals(expected, text(values));
  }

  private static String text(Map values) {
    synchronized (values) {
      return values.toString();
    }
  }

  /**
   * Writes through the protocol as the PLC service does, checks the device's memory, polls every
   * kind of control and reads one back.
   */
  private void writesPollsAndReads(String protocol, int n) throws Exception {
    // Sorted keys give the expected text a fixed order.
    Map values = new TreeMap();
    Device plc = device(protocol, values);
    // Presets the memory that is only polled; 40010 starts at 0x0101, which is 257.
    console("set 40007 " + n + "\nset 40008 -2\nset 40009 3\nset 40010 0x0101\n"
        + "set 00002 1\nset 00003 0\nset 00011 1\nset 00012 1");
    try {
      plc.start();
      String[] names = {"40001", "40003;DINT", "40005;REAL", "00001", "40010.3;BOOL", "40007:3", "00002:10"};
      plc.subscribe(names, this, 1);
      // Values differ per protocol run, so one left by an earlier run cannot pass.
      String[] written = {"" + (1000 + n), "" + (70000 + n), n + ".5", "" + (n % 2), "1"};
      for (int i = 0; i < written.length; i++) {
        IControl c = plc.getControl(names[i]);
        Data d = (Data) ((Data) c.getDataValue()).clone();
        d.setString(written[i]);
        plc.write(d, c.getParsedAddress());
      }
      assertEquals("" + (1000 + n), memory("40001"));
      // DINT is stored low word first: 70001 is 65536 + 4465, so 40003 holds 4465 and 40004 holds
      // 1.
      assertEquals("" + (70000 + n - 65536), memory("40003"));
      assertEquals("1", memory("40004"));
      assertEquals("" + (n % 2), memory("00001"));
      // function 22 sets bit 3, keeping the others
      assertEquals("265", memory("40010"));

      // From 00002, ten coils reach 00011: 00002 and 00011 are 1, giving 1000000001; bit 3 set in
      // 257 gives 265.
      waitFor(values, "{00001=1:" + (n % 2) + ", 00002:10=1:1000000001, 40001=1:" + (1000 + n)
          + ", 40003;DINT=1:" + (70000 + n) + ", 40005;REAL=1:" + n + ".5, 40007:3=1:[" + n + ", -2, 3]"
          + ", 40010.3;BOOL=1:1}");

      // read asks the device directly, apart from the polling.
      assertEquals(70000 + n, plc.read("40003;DINT").getInt());
      assertEquals(-2, plc.read("40008").getShort());
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void eachProtocolWritesPollsAndReadsTheDevice() throws Exception {
    writesPollsAndReads("MODBUS", 1);
    writesPollsAndReads("MODBUSOPT", 2);
    writesPollsAndReads("MODBUSTCP", 3);
    writesPollsAndReads("MODBUSNOOPT", 4);
  }

  @Test
  public void aStoppedDeviceGivesBadQualityUntilItIsBack() throws Exception {
    Map values = new TreeMap();
    Device plc = device("MODBUS", values);
    console("set 40020 0");
    try {
      plc.start();
      plc.subscribe("40020", this, 1);
      waitFor(values, "{40020=1:0}");
      // Ends the device process to break the link; startDevice restarts it.
      stopDevice();
      // Quality 0 keeps the last value.
      waitFor(values, "{40020=0:0}");
      try {
        // A separate connect checks that a refused connection fails at once.
        new NetworkEntity("127.0.0.1:1", "ETG", "MODBUS", null).connect();
        fail("connected to a stopped device");
      } catch (DriverException e) {
        // refused: an error, not a retry without end
      }
      startDevice();
      waitFor(values, "{40020=1:0}");
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  /** Sets the local port range of the ETG driver's sockets, from its start. */
  private static void localPorts(int min, int max) throws Exception {
    String[] names = {"MIN_LOCAL_PORT", "MAX_LOCAL_PORT", "clientPort"};
    int[] values = {min, max, 0};
    for (int i = 0; i < names.length; i++) {
      // Static fields: the change holds for every ETG socket in the JVM until the finally restores
      // it.
      Field f = TCPIP.class.getDeclaredField(names[i]);
      f.setAccessible(true);
      f.setInt(null, values[i]);
    }
  }

  @Test
  public void theDriverReadsSplitResponsesAndEndsItsConnects() throws Exception {
    final TCPIP etg = (TCPIP) DriverProtocolFactory.getDriver("ETG");
    // Port 0 picks a free port.
    ServerSocket server = new ServerSocket(0);
    try {
      // a response in two segments is read whole
      TCPIP.IOCB iocb = etg.new IOCB(true);
      iocb.connect("127.0.0.1", server.getLocalPort(), (short) 0, (short) 0);
      Socket peer = server.accept();
      // No delay, so the first part leaves as a segment of its own.
      peer.setTcpNoDelay(true);
      OutputStream out = peer.getOutputStream();
      // Header: transaction 0, protocol 0, length 5, unit 1; then function 3, count 2; the two
      // data bytes follow 200 ms later.
      out.write(new byte[] {0, 0, 0, 0, 0, 5, 1, 3, 2});
      out.flush();
      Thread.sleep(200);
      out.write(new byte[] {0, 42});
      out.flush();
      etg.readResponseHeader(iocb);
      // After the 7-byte header: function, count and two data bytes, 4 in all.
      assertEquals(4, etg.readResponse(iocb, new byte[256]));
      iocb.Disconnect();
      peer.close();

      // every local port of the range taken: an error, not a retry without end
      localPorts(server.getLocalPort(), server.getLocalPort() + 1);
      try {
        etg.new IOCB(false).connect("127.0.0.1", server.getLocalPort(), (short) 0, (short) 0);
        fail("connected from a port taken");
      } catch (DriverException e) {
        // Address already in use
      } finally {
        // Restores the range 1024 to 3072.
        localPorts(1024, 3072);
      }
    } finally {
      server.close();
    }

    // a dropped connection reconnects while another thread holds the driver, as Connect does
    final Object handle = etg.Connect("127.0.0.1:1");
    final IMessage msg = etg.getMessage(handle, null);
    // Function 3, start 0, quantity 1.
    System.arraycopy(new byte[] {3, 0, 0, 0, 1}, 0, msg.getRequest(), 0, 5);
    msg.setRequestLen(5);
    ((TCPIP.TCPIPHANDLE) handle).IocbRead.Disconnect();
    Thread reader = new Thread() {
      public void run() {
        etg.SendReceive(handle, msg, 0);
      }
    };
    try {
      // The test holds the driver's lock; a reconnect needing it would block the reader and
      // outlast the join.
      synchronized (etg) {
        reader.start();
        reader.join(5000);
        assertFalse("the reconnect waits for the driver", reader.isAlive());
      }
      // 7 header bytes, then function, count and two data bytes.
      assertEquals(7 + 4, msg.getResponseLen());
    } finally {
      etg.Disconnect(handle);
    }
  }
}
