package com.prinofen.util.control.xway;

import static org.junit.Assert.*;

import com.prinofen.util.control.Device;
import com.prinofen.util.control.DriverException;
import com.prinofen.util.control.DriverProtocolFactory;
import com.prinofen.util.control.IControl;
import com.prinofen.util.control.IControlPublisher;
import com.prinofen.util.control.NetworkEntity;
import com.prinofen.util.control.TestFactory;
import com.zentevo.data.Data;
import com.zentevo.data.MultiData;

import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * XwayDriver over the XwayJava stand-in (stubs/native, on java.library.path), which carries the
 * datagrams to the X-Way device stand-in started here on 127.0.0.1:502.
 */
public class XwayDriverTest {

  /**
   * The device is shared by the tests of this class.
   */
  private static XwayDeviceRun device;

  @BeforeClass
  public static void startDevice() throws Exception {
    device = new XwayDeviceRun(new String[0]);
  }

  @AfterClass
  public static void stopDevice() throws Exception {
    if (device != null) device.stop();
  }

  /** The factory's XWAY driver, from settings/DC.properties. */
  private static String xway() throws Exception {
    // Loading the factory is what resolves the name XWAY.
    TestFactory.load();
    return "XWAY";
  }

  private static String text(Map values) {
    synchronized (values) {
      return values.toString();
    }
  }

  @Test
  public void deviceWritesAndPollsThroughTheSdkDriver() throws Exception {
    MultiData conf = new MultiData();
    MultiData dev = new MultiData();
    dev.setString("ADDRESS", "0.2.0");
    dev.setString("DRIVER", xway());
    dev.setString("PROTOCOL", "UNITE");
    // a kernel of its own: ComKernelTest counts the devices of the rate 20 kernel
    dev.setString("BASE_RATE", "25");
    dev.setString("RATE_NUMBER", "2");
    conf.setData(Device.DEVICE, dev);
    conf.setData("CONTROLS", new MultiData());
    final Map values = new TreeMap();
    // Without the second argument, controls are polled only once subscribed.
    Device plc = new Device(conf);
    plc.setPublisher(new IControlPublisher() {
      public void publishValue(IControl c) {
        synchronized (values) {
          // Values are published as shorts here, not as strings.
          values.put(c.getName(), c.getDataValue().getQuality() + ":" + c.getDataValue().getShort());
        }
      }
    });
    device.command("set %MW11 77");
    try {
      plc.start();
      // the mirror test at connect measured the datagram size
      assertEquals(239, plc.getDriver().getDatagramLength(plc.getHandle(), "0.2.0"));
      plc.subscribe(new String[] {"%MW10", "%MW11"}, this, 1);
      Data d = new Data();
      d.setShort((short) 1234);
      plc.write(d, plc.getProtocol().getParser().parse("%MW10"));
      String expected = "{%MW10=1:1234, %MW11=1:77}";
      // This waits up to 300 tries of 10 ms, about 3 s.
      for (int i = 0; i < 300 && !expected.equals(text(values)); i++) Thread.sleep(10);
      assertEquals(expected, text(values));
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void reconnectingReleasesTheNativeToken() throws Exception {
    NetworkEntity plc = new NetworkEntity("0.2.0", xway(), "UNITE", null);
    // the native stand-in has 16 tokens: one left open per connect would run out
    for (int i = 0; i < 20; i++) {
      plc.connect();
      plc.disconnect();
    }
  }

  @Test
  public void anUnknownDriverNameIsReported() {
    try {
      new XwayDriver("ETHWAY1").Connect("0.2.0");
      fail("connected");
    } catch (DriverException e) {
      assertTrue(e.getMessage(), e.getMessage().indexOf("Bad Driver Name") != -1);
    }
  }
}
