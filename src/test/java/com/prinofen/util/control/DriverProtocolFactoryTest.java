package com.prinofen.util.control;

import static org.junit.Assert.*;

import com.prinofen.util.control.modbus.ETGTCPIP;
import com.prinofen.util.control.modbus.ModbusNoOptETG;

import org.junit.Test;

public class DriverProtocolFactoryTest {

  @Test
  public void readsDriversAndProtocolsFromTheConfigurationFile() throws Exception {
    TestFactory.load();
    String[] drivers = DriverProtocolFactory.getDriverList();
    assertEquals(15, drivers.length);
    assertEquals("SIMUNET", drivers[0]);
    assertEquals("ETG", drivers[2]);
    assertNull(drivers[3]);

    IDriver etg = DriverProtocolFactory.getDriver("ETG");
    assertTrue(etg instanceof ETGTCPIP);
    assertSame(etg, DriverProtocolFactory.getDriver("ETG"));
    assertEquals("5", etg.getDriverParameters());

    IProtocol p = DriverProtocolFactory.getNewProtocol("MODBUS");
    assertTrue(p instanceof ModbusNoOptETG);
    assertNotSame(p, DriverProtocolFactory.getNewProtocol("MODBUS"));

    try {
      DriverProtocolFactory.getDriver("NONE");
      fail("unknown driver returned");
    } catch (DriverException e) {
      assertTrue(e.getExplanation().indexOf("NONE") != -1);
    }
  }
}
