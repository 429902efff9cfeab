package com.prinofen.util.control.xway;

import static org.junit.Assert.*;

import com.prinofen.util.control.DataBuffer;
import com.prinofen.util.control.Device;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The network-free simulators through Device and its kernel: nothing answers, the values change.
 */
public class SimulatorDeviceTest {

  /** Polls %MW10 and %M5 until %MW10 reads 3; then writes them in a block if asked. */
  private static String poll(String driver, String protocol, boolean writeBlock) throws Exception {
    Map values = new TreeMap();
    Device plc = XwayDeviceRun.plc("localhost", driver, protocol, null, values);
    try {
      plc.start();
      // Any object will do as the subscriber.
      plc.subscribe(new String[] {"%MW10", "%M5"}, new Object(), 1);
      String got = "";
      // This gives up after 300 tries of 10 ms, about 3 s, and the assert then shows the last
      // snapshot.
      for (int i = 0; i < 300 && got.indexOf("%MW10=1:3") == -1; i++) {
        Thread.sleep(10);
        synchronized (values) {
          got = values.toString();
        }
      }
      if (writeBlock) {
        // the simulator takes the whole block in one request
        plc.writeBlock(new DataBuffer[] {
            new DataBuffer(plc.getControl("%MW10").getParsedAddress(), plc.getControl("%MW10").getDataValue()),
            new DataBuffer(plc.getControl("%M5").getParsedAddress(), plc.getControl("%M5").getDataValue())});
      }
      return got;
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  private static void assertPolled(String got) {
    // %M5 flips, so it may be 0 or 1, and only %MW10 is pinned.
    assertTrue(got, got.matches("\\{%M5=1:[01], %MW10=1:3\\}"));
  }

  @Test(timeout = 30000)
  public void uniteSimulatorChangesItsValuesOnBothSimulatedDrivers() throws Exception {
    // numbers start at 1 and go up, bits flip, every tenth poll
    assertPolled(poll("SIMUXWAY", "UNITE_SIMULATION", true));
    // Only the first run writes a block back.
    assertPolled(poll("SIMUXWAYASYNC", "UNITE_SIMULATION", false));
  }
}
