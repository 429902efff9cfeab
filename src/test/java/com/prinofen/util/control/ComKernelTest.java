package com.prinofen.util.control;

import static org.junit.Assert.*;

import com.prinofen.util.control.xway.SimuXwayNet;
import com.zentevo.data.MultiData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ComKernelTest {

  /** The simulated driver, failing its exchanges while failing is set. */
  public static class FailingDriver extends SimuXwayNet {
    /**
     * Static and volatile: the test thread switches it while the kernel thread reads it, on the
     * one instance the factory holds.
     */
    static volatile boolean failing = false;

    public void SendReceive(Object handle, IMessage msg, int timeout) {
      // This exception is what the kernel must report as quality 0.
      if (failing) throw new DriverException("link down");
      super.SendReceive(handle, msg, timeout);
    }
  }

  /**
   * Filled by the kernel thread; every access locks the list.
   */
  private final List published = new ArrayList();

  private int waitFor(int count) throws Exception {
    // At most 300 rounds of 10 ms, about 3 seconds.
    for (int i = 0; i < 300; i++) {
      synchronized (published) {
        if (published.size() >= count) return published.size();
      }
      Thread.sleep(10);
    }
    fail("published only " + published);
    return 0;
  }

  @Test
  public void kernelPollsASubscribedControlAndReportsLinkFailures() throws Exception {
    TestFactory.load();
    MultiData conf = new MultiData();
    MultiData dev = new MultiData();
    dev.setString("ADDRESS", "plc1");
    dev.setString("DRIVER", "FAILNET");
    dev.setString("PROTOCOL", "UMAS_SIMULATION");
    // Rate 20 is kept for this test; ModbusTcpTest uses 30 to get a kernel of its own.
    dev.setString("BASE_RATE", "20");
    dev.setString("RATE_NUMBER", "2");
    conf.setData(Device.DEVICE, dev);
    conf.setData("CONTROLS", new MultiData());

    Device device = new Device(conf);
    device.setPublisher(new IControlPublisher() {
      public void publishValue(IControl c) {
        synchronized (published) {
          published.add(new int[] {c.getDataValue().getQuality(), c.getDataValue().getShort()});
        }
      }
    });
    device.start();
    device.subscribe(new String[] {"%MW10"}, this, 1);

    int n = waitFor(3);
    synchronized (published) {
      for (int i = 0; i < n; i++) {
        int[] v = (int[]) published.get(i);
        // Every poll is expected with quality 1, the values counting up from 1.
        assertEquals(1, v[0]);
        assertEquals(i + 1, v[1]);
      }
    }

    FailingDriver.failing = true;
    try {
      for (int i = 0; i < 300; i++) {
        synchronized (published) {
          // Waits until the last published quality turns 0.
          if (((int[]) published.get(published.size() - 1))[0] == 0) break;
        }
        Thread.sleep(10);
      }
      synchronized (published) {
        assertEquals(0, ((int[]) published.get(published.size() - 1))[0]);
      }
      String[][] stats = device.getStatistics();
      assertEquals("plc1", stats[0][0]);
      assertEquals("20", stats[0][1]);
      // Column 3 must be positive once exchanges have failed.
      assertTrue(Integer.parseInt(stats[0][3]) > 0);

      // the control created for a name alone goes with its last listener
      device.unSubscribe("%MW10", this);
      assertNull(device.getControl("%MW10"));
      // the same layout through setParam: the rates come from the "Device" entry
      Device other = new Device();
      other.setParam(conf);
      assertEquals(2, other.getRateId(2));
    } finally {
      // Reset in finally, as later tests share this driver instance.
      FailingDriver.failing = false;
      device.stop();
    }
  }
}
