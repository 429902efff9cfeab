package com.zentevo.template;

import static org.junit.Assert.*;

import com.prinofen.util.control.IControl;
import com.prinofen.util.control.TestFactory;
import com.zentevo.data.IData;
import com.zentevo.framework.Configurator;
import com.zentevo.framework.server.Handler;
import com.zentevo.orb.space.Subscriber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlcServiceTest {

  private static Configurator config() {
    Configurator cfg = new Configurator();
    cfg.setString("type", "plc");
    cfg.setString("NAME", "simu");
    cfg.setString("extension", "plc");
    Configurator dev = new Configurator();
    dev.setString("ADDRESS", "localhost");
    dev.setString("DRIVER", "SIMUXWAY");
    dev.setString("PROTOCOL", "SIMU_MODBUS");
    dev.setString("BASE_RATE", "20");
    dev.setString("RATE_NUMBER", "2");
    cfg.setData("Device", dev);
    Configurator counter = new Configurator();
    counter.setString("ADDRESS", "40001");
    Configurator controls = new Configurator();
    controls.setData("counter", counter);
    cfg.setData("CONTROLS", controls);
    Configurator values = new Configurator();
    values.setString("mode", "auto");
    cfg.setData("VALUE", values);
    return cfg;
  }

  /**
   * Polls up to 200 times, 20 ms apart (about 4 s), for an OK-quality value other than the given
   * one, and fails if none comes.
   */
  private static short waitForChange(PlcService plc, String name, short from) throws Exception {
    for (int i = 0; i < 200; i++) {
      IData v = plc.getDataValue(name);
      if (v != null && v.getQuality() == IData.QUALITY_OK && v.getShort() != from) return v.getShort();
      Thread.sleep(20);
    }
    fail(name + " never changed from " + from);
    return 0;
  }

  @Test
  public void subscribedControlIsPolledUntilUnsubscribed() throws Exception {
    TestFactory.load();
    final Thread caller = Thread.currentThread();
    final List publishedInCall = new ArrayList();
    // Records only what is published on the test thread, that is, within subscribe itself.
    PlcService plc = new PlcService() {
      public void publishValue(IControl aControl) {
        if (Thread.currentThread() == caller) publishedInCall.add(aControl.getName());
        super.publishValue(aControl);
      }
    };
    Handler handler = new Handler();
    handler.setService(plc, config());
    handler.init();
    handler.start();

    // A control named by its address is created and polled for its subscriber.
    Subscriber subscriber = new Subscriber("localhost", 6011);
    plc.subscribe(new String[] {"40020"}, 1, subscriber);
    short first = waitForChange(plc, "40020", (short) 0);
    // A second change shows the control is read repeatedly, not just once.
    waitForChange(plc, "40020", first);

    // A new subscriber gets the steady value read already at once; an unread one comes with a
    // poll, here at a period of 40 ms (rate id 2).
    Subscriber other = new Subscriber("localhost", 6011);
    plc.subscribe(new String[] {"40020", "40030"}, 40, other);
    // Only 40020 already had a read value, so only it is published during the call.
    assertEquals(Arrays.asList(new String[] {"40020"}), publishedInCall);
    waitForChange(plc, "40030", (short) 0);
    plc.unSubscribe(other, new String[] {"40020", "40030"});

    // A control subscribed by its address alone goes with its last subscriber.
    IData value = plc.getDataValue("40020");
    plc.unSubscribe(subscriber, new String[] {"40020"});
    assertNull(plc.getDataValue("40020"));
    // The first pause lets a read in progress finish; the value must then stay the same for 600
    // ms.
    Thread.sleep(100);
    short last = value.getShort();
    Thread.sleep(600);
    assertEquals(last, value.getShort());

    // The configured control is written through the protocol; other names are named values.
    plc.setStringValue("counter", "7");
    plc.setStringValue("mode", "manual");
    assertEquals("manual", plc.getStringValue("mode"));
    assertNull(plc.getDataValue("nothing"));
    handler.stop();
  }
}
