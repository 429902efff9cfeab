package com.prinofen.util.control;

import java.io.File;
import java.io.FileWriter;

/**
 * Loads the driver/protocol factory, once per JVM, from a DC.properties naming the drivers and
 * protocols the tests use.
 */
public class TestFactory {

  static final String DC =
      "[BEGINDRIVER]\n"
      + "SIMUNET com.prinofen.util.control.xway.SimuXwayNet\n"
      + "FAILNET com.prinofen.util.control.ComKernelTest$FailingDriver\n"
      + "ETG com.prinofen.util.control.modbus.ETGTCPIP 5\n"
      + "[ENDDRIVER]\n"
      + "[BEGINPROTOCOL]\n"
      + "MODBUS com.prinofen.util.control.modbus.ModbusNoOptETG\n"
      + "SIMU com.prinofen.util.control.modbus.SimuModbusProt\n"
      + "UNITE_SIMULATION com.prinofen.util.control.xway.SimuXwayProt\n"
      + "UMAS_SIMULATION com.prinofen.util.control.umas.SimuUmasProt\n"
      + "[ENDPROTOCOL]\n";

  private static boolean loaded = false;

  static synchronized void load() throws Exception {
    if (loaded) return;
    File file = File.createTempFile("DC-", ".properties");
    file.deleteOnExit();
    FileWriter w = new FileWriter(file);
    w.write(DC);
    w.close();
    DriverProtocolFactory.InitFactory(file);
    loaded = true;
  }
}
