package com.prinofen.util.control.xway;

import static org.junit.Assert.*;

import com.prinofen.util.control.Control;
import com.prinofen.util.control.Device;
import com.prinofen.util.control.IMessage;
import com.prinofen.util.control.NetworkEntity;
import com.prinofen.util.control.TCPIP;
import com.prinofen.util.control.TestFactory;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * UNI-TE over X-Way over TCP (ETYTCPIP) to the device stand-in started here, through Device.
 */
public class UniteEtyTest {

  /**
   * One device process with the modules below serves every test in this class.
   */
  private static XwayDeviceRun device;

  @BeforeClass
  public static void startDevice() throws Exception {
    // module 1: a digital module (class 0), module 2: channel objects (class 3)
    device = new XwayDeviceRun(new String[] {"--module", "1:0", "--module", "2:3"});
  }

  @AfterClass
  public static void stopDevice() throws Exception {
    if (device != null) device.stop();
  }

  @Test
  public void writesLandAtTheirObjectsAndThePollFollowsTheDevice() throws Exception {
    Map values = new TreeMap();
    Device plc = XwayDeviceRun.plc("127.0.0.1:0.2;1.10", "ETY", "UNITE", null, values);
    device.command("set %MW11 77");
    device.command("set %I1.3 1");
    // The device names the channel object %IW2.0.0, while the control subscribes to %IW2.0 and
    // reads it as 321.
    device.command("set %IW2.0.0 321");
    try {
      plc.start();
      plc.subscribe(new String[] {"%MW10", "%MW11", "%MD12", "%MF14", "%M5", "%I1.3", "%Q1.4", "%IW2.0"}, this, 1);
      XwayDeviceRun.write(plc, "%MW10", "1234");
      XwayDeviceRun.write(plc, "%MD12", "-100000");
      XwayDeviceRun.write(plc, "%MF14", "2.5");
      XwayDeviceRun.write(plc, "%M5", "1");
      XwayDeviceRun.write(plc, "%Q1.4", "1");
      device.expect("%MW10", "1234");
      device.expect("%MD12", "-100000");
      device.expect("%MF14", "2.5");
      device.expect("%M5", "1");
      device.expect("%Q1.4", "1");
      XwayDeviceRun.await(values, "{%I1.3=1:1, %IW2.0=1:321, %M5=1:1, %MD12=1:-100000, %MF14=1:2.5, "
          + "%MW10=1:1234, %MW11=1:77, %Q1.4=1:1}");
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void withoutSourceTheMirrorTestFindsAStation() throws Exception {
    Map values = new TreeMap();
    // host:dest: the source station is scanned down from 63 by mirror requests
    Device plc = XwayDeviceRun.plc("127.0.0.1:0.2", "ETY", "UNITE", null, values);
    device.command("set %MW40 40");
    try {
      plc.start();
      // the whole 254-byte pattern came back
      assertEquals(255, plc.getDriver().getDatagramLength(plc.getHandle(), null));
      plc.subscribe("%MW40", this, 1);
      XwayDeviceRun.await(values, "{%MW40=1:40}");
    } finally {
      plc.stop();
      plc.disconnect();
    }
  }

  @Test
  public void aSingleReadDecodesTheReplyAfterItsTransactionNumber() throws Exception {
    TestFactory.load();
    NetworkEntity plc = new NetworkEntity("127.0.0.1:0.2;1.10", "ETY", "UNITE", null);
    device.command("set %MW21 1234");
    device.command("set %M13 1");
    // An answer to this get means the device has already taken both sets above, so the reads below
    // see them.
    device.expect("%M13", "1");
    plc.connect();
    try {
      Unite unite = (Unite) plc.getProtocol();
      String[] refs = {"%MW21", "%M13"};
      for (int i = 0; i < refs.length; i++) {
        Control c = new Control(refs[i], refs[i]);
        c.init(plc, null);
        // Each request is built on the driver's own message for the connection handle.
        IMessage m = unite.getMessage(c.getParsedAddress(), true, plc.getDriver().getMessage(plc.getHandle(), null));
        plc.getDriver().SendReceive(plc.getHandle(), m, 5000);
        unite.getValue(c, m);
        // The first reference is a word and the second a bit, hence 1234 and then 1.
        assertEquals(refs[i], i == 0 ? "1234" : "1", c.getDataValue().getString());
      }
    } finally {
      plc.disconnect();
    }
  }

  @Test
  public void aReplyArrivingInTwoPiecesIsReadWhole() throws Exception {
    ETYTCPIP ety = new ETYTCPIP();
    TCPIP.IOCB iocb = ety.new IOCB(false);
    // The network header is 5 bytes, and resplen 9 is those 5 plus a 4-byte reply.
    iocb.NetHdr = new byte[5];
    iocb.resplen = 9;
    // a part of the network header, its rest and the first two reply bytes, then the last two
    iocb.input = new SequenceInputStream(new SequenceInputStream(new ByteArrayInputStream(new byte[3]),
        new ByteArrayInputStream(new byte[4])), new ByteArrayInputStream(new byte[] {3, 4}));
    byte[] reply = new byte[16];
    // Only the reply counts, so 9 - 5 = 4, and its last byte, 4, ends up at index 3.
    assertEquals(4, ety.readResponse(iocb, reply));
    assertEquals(4, reply[3]);
  }
}
