package com.prinofen.util.control.umas;

import static org.junit.Assert.*;

import com.prinofen.util.control.Control;
import com.prinofen.util.control.Device;
import com.prinofen.util.control.NetworkEntity;
import com.prinofen.util.control.ProtocolException;
import com.prinofen.util.control.TestFactory;
import com.prinofen.util.control.xway.XwayDeviceRun;
import com.zentevo.data.Data;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UMAS over X-Way over TCP (ETYTCPIP, SIMUETYTCPIP) to the device stand-in started here, through
 * Device. Its application signature is 1 2 3 4 5 (checksum 4 + 5).
 */
public class UmasEtyTest {

  /**
   * One device process serves every test here, so a test that changes the signature puts it back
   * before it ends.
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

  @Test
  public void connectReadsMapAndSignatureThenWritesAndPolls() throws Exception {
    Map values = new TreeMap();
    // The address is host:destination;source, with station 0.2 as the destination and 1.10 as the
    // source.
    Device plc = XwayDeviceRun.plc("127.0.0.1:0.2;1.10", "ETY", "UMAS", null, values);
    device.command("set %MW11 77");
    device.command("set %IW3 33");
    try {
      // the object map gives each area its block, the signature the checksum of every request
      plc.start();
      plc.subscribe(new String[] {"%MW10", "%MD12", "%MF14", "%M5", "%IW3"}, this, 1);
      // the slowest rate too, whose requests are built again after the application change
      plc.subscribe("%MW11", this, 2);
      XwayDeviceRun.write(plc, "%MW10", "1234");
      XwayDeviceRun.write(plc, "%MD12", "-100000");
      XwayDeviceRun.write(plc, "%MF14", "2.5");
      XwayDeviceRun.write(plc, "%M5", "1");
      device.expect("%MW10", "1234");
      device.expect("%MD12", "-100000");
      device.expect("%MF14", "2.5");
      device.expect("%M5", "1");
      // The TreeMap sorts the names, so toString gives one fixed text to compare, with each entry
      // as name=quality:value.
      XwayDeviceRun.await(values, "{%IW3=1:33, %M5=1:1, %MD12=1:-100000, %MF14=1:2.5, %MW10=1:1234, %MW11=1:77}");

      // an online change of the application: the old checksum is refused, the device reconnects
      device.command("sig 1 2 3 4 6");
      device.command("set %MW11 78");
      XwayDeviceRun.await(values, "{%IW3=1:33, %M5=1:1, %MD12=1:-100000, %MF14=1:2.5, %MW10=1:1234, %MW11=1:78}");
      XwayDeviceRun.write(plc, "%MW10", "4321");
      device.expect("%MW10", "4321");
    } finally {
      // This restores 1 2 3 4 5 even if the test failed, so the next test's checksum matches.
      device.command("sig 1 2 3 4 5");
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void applicationChangeRebuildsTheRequestsOfAutoSubscribedControls() throws Exception {
    Map values = new TreeMap();
    Device plc = XwayDeviceRun.plc("127.0.0.1:0.2;1.10", "ETY", "UMAS", null, values, new String[] {"%MW30"});
    device.command("set %MW30 1");
    try {
      plc.start();
      XwayDeviceRun.await(values, "{%MW30=1:1}");
      // the requests built before the change carry the old checksum: they are built again
      device.command("sig 1 2 3 4 6");
      device.command("set %MW30 2468");
      XwayDeviceRun.await(values, "{%MW30=1:2468}");
    } finally {
      device.command("sig 1 2 3 4 5");
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void theSignatureSettingGivesThePlcChecksum() throws Exception {
    // name, then the five signature words
    Map values = new TreeMap();
    // The five words match the device's 1 2 3 4 5, so the configured checksum agrees with it and
    // the write is accepted.
    Device plc = XwayDeviceRun.plc("127.0.0.1:0.2;1.10", "ETY", "UMAS", "APP/1/2/3/4/5", values);
    try {
      plc.start();
      plc.subscribe("%MW20", this, 1);
      XwayDeviceRun.write(plc, "%MW20", "5");
      device.expect("%MW20", "5");
      XwayDeviceRun.await(values, "{%MW20=1:5}");
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void plcSimulatorLayoutKeepsAreasInTheirOwnBlocks() throws Exception {
    Map values = new TreeMap();
    // SimuUmas: %M in block 25, %MW in block 28, both numbered from 1
    Device plc = XwayDeviceRun.plc("0.2", "SIMUETY", "UMAS_SIMUPLC", null, values);
    // This sets bit 0 of block 25, which is %M1 in this layout, so the await below sees %M1=1:1.
    device.command("set B25.0:X 1");
    try {
      plc.start();
      plc.subscribe(new String[] {"%MW1", "%M1"}, this, 1);
      XwayDeviceRun.write(plc, "%MW1", "2");
      device.expect("B28.0", "2");
      // %MW0 is outside the %MW range of this layout: refused, not written over %MW1
      Data d = new Data();
      d.setShort((short) 9);
      try {
        plc.write(d, plc.getProtocol().getParser().parse("%MW0"));
        fail("%MW0 written");
      } catch (ProtocolException e) {
      }
      // The block still holds 2, so the refused %MW0 write left %MW1 alone.
      device.expect("B28.0", "2");
      XwayDeviceRun.await(values, "{%M1=1:1, %MW1=1:2}");
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void aOneElementPartOfASplitArrayFillsThatElement() throws Exception {
    // The factory has to be loaded before a NetworkEntity can resolve ETY and UMAS.
    TestFactory.load();
    NetworkEntity ety = new NetworkEntity("127.0.0.1:0.2;1.10", "ETY", "UMAS", null);
    ety.init();
    Control words = new Control("w", "%MW40:3");
    Control dwords = new Control("d", "%MD50:3");
    words.init(ety, null);
    dwords.init(ety, null);
    // the last element of each array, alone in the response slice
    ((Umas) ety.getProtocol()).updateControl(words, 0, new byte[] {7, 0}, 0, 0, 2, 2);
    ((Umas) ety.getProtocol()).updateControl(dwords, 0, new byte[] {9, 0, 0, 0}, 0, 0, 4, 2);
    // The slices {7, 0} and {9, 0, 0, 0} read as 7 and 9, so the bytes are little-endian, and
    // elements 0 and 1 keep their zero.
    assertEquals("[0, 0, 7]", Arrays.toString(words.getDataValue().getShortArray()));
    assertEquals("[0, 0, 9]", Arrays.toString(dwords.getDataValue().getIntArray()));
  }
}
