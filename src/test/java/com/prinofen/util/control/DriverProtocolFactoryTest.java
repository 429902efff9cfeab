package com.prinofen.util.control;

import static org.junit.Assert.*;

import com.prinofen.util.control.modbus.ETGTCPIP;
import com.prinofen.util.control.modbus.ModbusNoOptETG;
import com.prinofen.util.control.xway.SimuXwayNet;
import com.prinofen.util.control.xway.SimuXwayProt;

import org.junit.Test;

public class DriverProtocolFactoryTest {

  @Test
  public void readsDriversAndProtocolsFromTheConfigurationFile() throws Exception {
    // The factory is loaded once per JVM, shared by all tests.
    TestFactory.load();
    String[] drivers = DriverProtocolFactory.getDriverList();
    // The list has 15 slots and the last is null, so readers must skip nulls.
    assertEquals(15, drivers.length);
    assertEquals("ETG", drivers[0]);
    assertEquals("SIMUXWAY", drivers[5]);
    assertNull(drivers[14]);

    IDriver etg = DriverProtocolFactory.getDriver("ETG");
    assertTrue(etg instanceof ETGTCPIP);
    // A driver is one shared instance per name.
    assertSame(etg, DriverProtocolFactory.getDriver("ETG"));
    // A driver line's parameter is handed to the driver; without one the driver keeps its own.
    assertEquals("ETHWAY01", DriverProtocolFactory.getDriver("XWAY").getDriverParameters());
    assertEquals("XWAY_SIMULATOR", DriverProtocolFactory.getDriver("SIMUXWAY").getDriverParameters());

    IProtocol p = DriverProtocolFactory.getNewProtocol("MODBUS");
    assertTrue(p instanceof ModbusNoOptETG);
    // A protocol is a new instance per call.
    assertNotSame(p, DriverProtocolFactory.getNewProtocol("MODBUS"));

    try {
      DriverProtocolFactory.getDriver("NONE");
      fail("unknown driver returned");
    } catch (DriverException e) {
      assertTrue(e.getExplanation().indexOf("NONE") != -1);
    }

    // a line naming a class that is not there is left out, the next ones are read
    DriverProtocolFactory.DriverParser("[BEGINDRIVER]\nGONE com.prinofen.Gone\nSIMU2 "
        + SimuXwayNet.class.getName() + "\n[ENDDRIVER]");
    // Protocol lines follow the same rule as driver lines.
    DriverProtocolFactory.ProtocolParser("[BEGINPROTOCOL]\nGONE com.prinofen.Gone\nSIMU2 "
        + SimuXwayProt.class.getName() + "\n[ENDPROTOCOL]");
    // SIMU2 joins the loaded lists and stays there for later tests in the JVM.
    assertTrue(DriverProtocolFactory.getDriver("SIMU2") instanceof SimuXwayNet);
    assertTrue(DriverProtocolFactory.getProtocol("SIMU2") instanceof SimuXwayProt);
  }
}
